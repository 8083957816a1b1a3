/*
 * Holds one wallet library account: its number, name, notice text, recharge type and several
 * amounts kept as strings, so any arithmetic on the amounts happens outside this class. Identity
 * is the pair LibraryNo and LibraryName. Both equals and hashCode use only these two, so equal
 * objects always get equal hash codes in hash-based collections.
 */
package cn.dorreza.library.model;

/**
 * 钱包账户中包含的实体
 */

public class Library {

    /**
     * LibraryNo : 5125
     * LibraryName : 除了库名称
     * Attention : Hello
     */

    private String LockAmount;
    private int LibraryNo;
    private String LibraryName;
    private String Attention;
    private String Balance;
    private String FrozenAmount;
    private String LimitDisposit;
    private int RechargeType;
    public int getRechargeType() {
        return RechargeType;
    }

    public void setRechargeType(int rechargeType) {
        RechargeType = rechargeType;
    }
    public String getLimitDisposit() {
        return LimitDisposit;
    }

    public void setLimitDisposit(String limitDisposit) {
        LimitDisposit = limitDisposit;
    }
    public String getFrozenAmount() {
        return FrozenAmount;
    }

    public void setFrozenAmount(String frozenAmount) {
        FrozenAmount = frozenAmount;
    }
    public int getLibraryNo() {
        return LibraryNo;
    }

    public String getLockAmount() {
        return LockAmount;
    }

    public void setLockAmount(String lockAmount) {
        LockAmount = lockAmount;
    }

    public String getBalance() {
        return Balance;
    }

    public void setBalance(String balance) {
        Balance = balance;
    }

    public void setLibraryNo(int libraryNo) {
        LibraryNo = libraryNo;
    }

    public String getLibraryName() {
        return LibraryName;
    }

    public void setLibraryName(String libraryName) {
        LibraryName = libraryName;
    }

    public String getAttention() {
        return Attention;
    }

    public void setAttention(String attention) {
        Attention = attention;
    }

    /**
     * Returns true for the same reference. Otherwise the other object must be a Library with the
     * same number and an equal name. Balance and the other amounts are ignored, so two snapshots
     * of one account with different balances compare equal.
     */
    @Override
    public boolean equals(Object o) {

        boolean result = true;
        if (this == o) {
            return true;
        }

        if (o instanceof Library) {
            Library other = (Library) o;
            if (LibraryNo != other.getLibraryNo() || !LibraryName.equals(other.getLibraryName())) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Example: LibraryNo 5125 with a null name gives 31 * 5125 + 0 = 158875. A non-null name
        // adds its String hash, and overflow wraps as in normal int arithmetic.
        return 31 * LibraryNo + (LibraryName != null ? LibraryName.hashCode() : 0);
    }
}
