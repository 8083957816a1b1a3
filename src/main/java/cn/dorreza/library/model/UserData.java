/*
 * Holds a status Code and Message together with a Result that carries one user's profile.
 * ResultEntity has contact, identity and profile fields, a list of photo paths and a nested
 * AddressEntity. All three classes are Serializable, so Java serialization can write the whole
 * tree once it is filled in. Setters store references as given and getters return them. The one
 * exception is getPersonalProfile, which turns a missing profile into an empty string.
 */
package cn.dorreza.library.model;

import java.io.Serializable;
import java.util.ArrayList;

public class UserData implements Serializable {

    /**
     * Code : 0000
     * Message : 执行成功
     */

    private String Code;
    private String Message;
    /**
     * Null until setResult is called, so callers that read profile fields through getResult must
     * handle a null result.
     */
    private ResultEntity Result;

    public void setCode(String Code) {
        this.Code = Code;
    }

    public void setMessage(String Message) {
        this.Message = Message;
    }

    public void setResult(ResultEntity Result) {
        this.Result = Result;
    }

    public String getCode() {
        return Code;
    }

    public String getMessage() {
        return Message;
    }

    public ResultEntity getResult() {
        return Result;
    }

    /**
     * Static so it can be created and serialized without a UserData instance. Serializing it also
     * writes Address, and AddressEntity being Serializable keeps that from throwing
     * NotSerializableException when an address is set.
     */
    public static class ResultEntity implements Serializable {
        /**
         * Binder : 0
         * Birthday : 2000-01-01
         * FancyId : 0001
         * Gender : 1
         * LastLoginDate : 2017-02-11 21:31:33
         * UserPhotos : ["uploads/20170203/1486101703201618.jpg"]
         */

        private AddressEntity Address;
        private int Binder;
        /**
         * Birthday and LastLoginDate are kept exactly as received strings; nothing here parses or
         * validates them.
         */
        private String Birthday;
        private String Email;
        private String FancyId;
        /**
         * Gender and Binder are plain int codes whose meanings are not defined in this class, and
         * both default to 0 until set.
         */
        private int Gender;
        private String LastLoginDate;
        private String Mobile;
        private String NickName;
        private String PersonalProfile;
        private String Portrait;
        private String RealName;
        /**
         * Declared as ArrayList rather than List, so setUserPhotos accepts only that type. The
         * list is stored and returned by reference.
         */
        private ArrayList<String> UserPhotos;

        public void setFancyId(String FancyId) {
            this.FancyId = FancyId;
        }

        public void setMobile(String Mobile) {
            this.Mobile = Mobile;
        }

        public void setEmail(String Email) {
            this.Email = Email;
        }

        public void setNickName(String NickName) {
            this.NickName = NickName;
        }

        public void setRealName(String RealName) {
            this.RealName = RealName;
        }

        public void setGender(int Gender) {
            this.Gender = Gender;
        }

        public void setBirthday(String Birthday) {
            this.Birthday = Birthday;
        }

        public void setPortrait(String Portrait) {
            this.Portrait = Portrait;
        }

        public void setLastLoginDate(String LastLoginDate) {
            this.LastLoginDate = LastLoginDate;
        }

        public void setBinder(int Binder) {
            this.Binder = Binder;
        }

        public void setUserPhotos(ArrayList<String> userPhotos) {
            UserPhotos = userPhotos;
        }

        public void setPersonalProfile(String personalProfile) {
            PersonalProfile = personalProfile;
        }

        public void setAddress(AddressEntity Address) {
            this.Address = Address;
        }

        public String getFancyId() {
            return FancyId;
        }

        public String getMobile() {
            return Mobile;
        }

        public String getEmail() {
            return Email;
        }

        public String getNickName() {
            return NickName;
        }

        public String getRealName() {
            return RealName;
        }

        public int getGender() {
            return Gender;
        }

        public String getBirthday() {
            return Birthday;
        }

        public String getPortrait() {
            return Portrait;
        }

        public String getLastLoginDate() {
            return LastLoginDate;
        }

        public int getBinder() {
            return Binder;
        }

        public ArrayList<String> getUserPhotos() {
            return UserPhotos;
        }

        public String getPersonalProfile() {
            // The only getter with a fallback: a null profile becomes an empty string, so callers
            // can show it or take its length without a null check. setPersonalProfile still stores
            // null if given null.
            return PersonalProfile == null ? "" : PersonalProfile;
        }

        public AddressEntity getAddress() {
            return Address;
        }

        /**
         * Holds a postal address split into province, city, district, street text and zip code,
         * all strings with no format checks and null until set.
         */
        public static class AddressEntity implements Serializable {
            /**
             * ZipCode : 123456
             */

            private String Address;
            private String City;
            private String District;
            private String Province;
            private String ZipCode;

            public void setProvince(String Province) {
                this.Province = Province;
            }

            public void setCity(String City) {
                this.City = City;
            }

            public void setDistrict(String District) {
                this.District = District;
            }

            public void setZipCode(String ZipCode) {
                this.ZipCode = ZipCode;
            }

            public void setAddress(String Address) {
                this.Address = Address;
            }

            public String getProvince() {
                return Province;
            }

            public String getCity() {
                return City;
            }

            public String getDistrict() {
                return District;
            }

            public String getZipCode() {
                return ZipCode;
            }

            public String getAddress() {
                return Address;
            }
        }
    }
}
