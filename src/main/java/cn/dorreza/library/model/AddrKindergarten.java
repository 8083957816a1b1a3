/*
 * Public fields read as given; LimitDisposit is kept as a string and RechargeType as an int.
 */
package cn.dorreza.library.model;

/**
 * A kindergarten, as the address lists return it.
 */
public class AddrKindergarten {
    public String SysNo;
    public String Name;
    public String LimitDisposit;
    public int RechargeType;
}
