/*
 * Models a ranking reply in three levels. The outer object holds Code, Message and a list of
 * results; each result is one named group with its SysNo and a list of items; each item is one
 * ranked child with borrow and praise counts. Every level only stores and returns values, and each
 * list is shared by reference, so changes made to a list after it is set show up through its
 * getter.
 */
package cn.dorreza.library.model;

import java.util.List;

/**
 * The reading rankings: one result per class, each with its ranked children.
 */
public class Rank {
    /**
     * Code and Message are Strings stored as received; nothing here tests Code before Result is
     * read, so callers have to check it themselves.
     */
    private String Code;
    private String Message;
    private List<ResultEntity> Result;

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public List<ResultEntity> getResult() {
        return Result;
    }

    public void setResult(List<ResultEntity> result) {
        Result = result;
    }

    public static class ResultEntity {
        private String SysNo;
        private String Name;
        private List<ItemsEntity> Items;

        public String getSysNo() {
            return SysNo;
        }

        public void setSysNo(String sysNo) {
            SysNo = sysNo;
        }

        public String getName() {
            return Name;
        }

        public void setName(String name) {
            Name = name;
        }

        public List<ItemsEntity> getItems() {
            return Items;
        }

        public void setItems(List<ItemsEntity> items) {
            Items = items;
        }

        /**
         * One ranked child. SysNo is an int while KiddieSysNo is a String, and both are kept
         * exactly as given.
         */
        public static class ItemsEntity {
            private int SysNo;
            private String KiddieSysNo;
            private String KiddieName;
            private String KiddiePortrait;
            private int BorrowCount;
            private int PraiseCount;
            /**
             * MyPraise starts false, so a child that was never marked reads as not praised. It is
             * independent of PraiseCount, which this class never updates when MyPraise changes.
             */
            private boolean MyPraise;

            public int getSysNo() {
                return SysNo;
            }

            public void setSysNo(int sysNo) {
                SysNo = sysNo;
            }

            public String getKiddieSysNo() {
                return KiddieSysNo;
            }

            public void setKiddieSysNo(String kiddieSysNo) {
                KiddieSysNo = kiddieSysNo;
            }

            public String getKiddieName() {
                return KiddieName;
            }

            public void setKiddieName(String kiddieName) {
                KiddieName = kiddieName;
            }

            public String getKiddiePortrait() {
                return KiddiePortrait;
            }

            public void setKiddiePortrait(String kiddiePortrait) {
                KiddiePortrait = kiddiePortrait;
            }

            public int getBorrowCount() {
                return BorrowCount;
            }

            public void setBorrowCount(int borrowCount) {
                BorrowCount = borrowCount;
            }

            public int getPraiseCount() {
                return PraiseCount;
            }

            public void setPraiseCount(int praiseCount) {
                PraiseCount = praiseCount;
            }

            public boolean isMyPraise() {
                return MyPraise;
            }

            public void setMyPraise(boolean myPraise) {
                MyPraise = myPraise;
            }
        }
    }
}
