/*
 * Public fields; amount is a double and paymentDate a long.
 */
package cn.dorreza.library.model;

/**
 * A wallet bill: order number, amount, kind of order and payment time.
 */
public class Bill {
    public String serialNo;
    public double amount;
    public String orderType;
    public long paymentDate;
}
