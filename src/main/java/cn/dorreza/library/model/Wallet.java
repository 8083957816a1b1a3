/*
 * Public, serializable fields; balance and lockAmount are doubles while requestAmount is a String,
 * so it needs parsing before any arithmetic.
 */
package cn.dorreza.library.model;

import java.io.Serializable;

/**
 * The user's wallet at one institution; requestAmount is the amount being recharged.
 */
public class Wallet implements Serializable {
    public String eduSysNo;
    public String eduName;
    public double balance;
    public double lockAmount;
    public String requestAmount;
}
