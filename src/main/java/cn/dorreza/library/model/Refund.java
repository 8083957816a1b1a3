/*
 * Carries one refund record: the order number, a name, bank and account details, the amount as a
 * double, a modify timestamp, and integer status and source codes. Each setter stores its argument
 * and each getter returns it unchanged, with no validation or formatting.
 */
package cn.dorreza.library.model;

/**
 * 退款信息
 *
 */

public class Refund {
    /**
     * OrderNo : 2312312312312312
     * EduName : 放学罢了啊
     * Account : 100
     * ModifyDate : 2017
     * RefundStatus : 1
     * SourceType : 1
     */

    private String OrderNo;
    private String EduName;
    private String BankName;
    private String AccountType;
    private String AccountNum;
    /**
     * The amount is a binary floating-point double, so a value such as 0.1 is held only
     * approximately.
     */
    private double Account;
    /**
     * This is a boxed Long, so it is null until set and getModifyDate then returns null. Unboxing
     * that result to a long throws a NullPointerException.
     */
    private Long ModifyDate;
    private int RefundStatus;
    private int SourceType;

    public String getBankName() {
        return BankName;
    }

    public void setBankName(String bankName) {
        BankName = bankName;
    }
    public String getAccountType() {
        return AccountType;
    }

    public void setAccountType(String accountType) {
        AccountType = accountType;
    }

    public String getAccountNum() {
        return AccountNum;
    }

    public void setAccountNum(String accountNum) {
        AccountNum = accountNum;
    }
    public void setOrderNo(String OrderNo) {
        this.OrderNo = OrderNo;
    }

    public void setEduName(String EduName) {
        this.EduName = EduName;
    }

    public void setAccount(double Account) {
        this.Account = Account;
    }

    public void setModifyDate(Long ModifyDate) {
        this.ModifyDate = ModifyDate;
    }

    public void setRefundStatus(int RefundStatus) {
        this.RefundStatus = RefundStatus;
    }

    public void setSourceType(int SourceType) {
        this.SourceType = SourceType;
    }

    public String getOrderNo() {
        return OrderNo;
    }

    public String getEduName() {
        return EduName;
    }

    public double getAccount() {
        return Account;
    }

    public Long getModifyDate() {
        return ModifyDate;
    }

    public int getRefundStatus() {
        return RefundStatus;
    }

    public int getSourceType() {
        return SourceType;
    }
}
