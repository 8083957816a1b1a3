/*
 * Public fields are read and written directly; isSelect starts false.
 */
package cn.dorreza.library.model;

/**
 * A recharge amount offered on the pay screen.
 */
public class Money {
    public String money;
    public boolean isSelect;
}
