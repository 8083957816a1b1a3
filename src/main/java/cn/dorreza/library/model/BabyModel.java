/*
 * Wraps a list of per-institution entries, each with the institution's number, name, balance and
 * recharge type. There are only getters, so the fields are filled by reflection.
 */
package cn.dorreza.library.model;

import java.io.Serializable;
import java.util.List;

/**
 * The balances of the user's institutions, as "Wallet/GetUserBalance" returns them (read with Gson).
 */
public class BabyModel {
    private List<ResultEntity> Result;

    public List<ResultEntity> getResult() {
        return Result;
    }

    /**
     * Serializable on its own, unlike the wrapper that holds the list.
     */
    public static class ResultEntity implements Serializable {
        private String EduSysNo;
        private String EduName;
        private double Balance;
        private int RechargeType;

        public String getEduSysNo() {
            return EduSysNo;
        }

        public String getEduName() {
            return EduName;
        }

        public double getBalance() {
            return Balance;
        }

        public int getRechargeType() {
            return RechargeType;
        }
    }
}
