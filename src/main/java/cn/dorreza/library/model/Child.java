/*
 * Public fields with no accessors; it implements Serializable, and since every field is a String
 * or an int, an instance can be written whole with Java serialization.
 */
package cn.dorreza.library.model;

import java.io.Serializable;

/**
 * A child of the family, as the family list returns it.
 */
public class Child implements Serializable {
    public String nickname;
    public String portrait;
    public String className;
    public String eduName;
    public String sysNo;
    public String realName;
    /** 1 男, 2 女, 0 not set. */
    public int gender;
    /** yyyy-MM-dd */
    public String birthday;
}
