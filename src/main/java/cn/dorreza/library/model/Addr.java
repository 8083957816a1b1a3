/*
 * Public fields only; callers set and read them directly.
 */
package cn.dorreza.library.model;

/**
 * One row of the address chooser: an id and a name, whatever the level.
 */
public class Addr {
    public String addrId;
    public String addrName;
}
