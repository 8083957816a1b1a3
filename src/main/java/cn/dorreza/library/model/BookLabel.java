/*
 * Two public fields, read and written directly with no accessors.
 */
package cn.dorreza.library.model;

/**
 * A book category of the side menu.
 */
public class BookLabel {
    public String labelId;
    public String labelName;
}
