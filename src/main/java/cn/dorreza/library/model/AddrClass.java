/*
 * Two public string fields, read and written directly with no logic.
 */
package cn.dorreza.library.model;

/**
 * A class of a kindergarten, as the address lists return it.
 */
public class AddrClass {
    public String SysNo;
    public String ClassName;
}
