/*
 * Holds the backend's answer to the login calls. Status and message come from MainBean, and this
 * class adds one data object describing the logged-in user. SyncUtils.login and autoLogin build it
 * from the parsed JSON. Unlike the public-field beans, its fields are private with getters and
 * setters.
 */
package com.wk.mobilesignaar.bean;

/** The backend's answer to login, autologin and wx/login: status, msg and the user. */
public class LoginBean extends MainBean {
    /**
     * Private, so from outside it can only be filled through setData.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        /**
         * Every field is a String, even the flag iscompany; SyncUtils.isCo treats only "1" as a
         * company, so any other value, null included, counts as a person.
         */
        private String userIdentity, userId, passCode, name, idCard, iscompany, companyName, wxid, phoneNumber;

        public String getUserIdentity() {
            return userIdentity;
        }

        public void setUserIdentity(String userIdentity) {
            this.userIdentity = userIdentity;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        /**
         * The key that SyncUtils.autoLogin and syncCertAndSeal post as "passCode" to act for this
         * user without the password.
         */
        public String getPassCode() {
            return passCode;
        }

        public void setPassCode(String passCode) {
            this.passCode = passCode;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIdCard() {
            return idCard;
        }

        public void setIdCard(String idCard) {
            this.idCard = idCard;
        }

        public String getIscompany() {
            return iscompany;
        }

        public void setIscompany(String iscompany) {
            this.iscompany = iscompany;
        }

        public String getCompanyName() {
            return companyName;
        }

        public void setCompanyName(String companyName) {
            this.companyName = companyName;
        }

        public String getWxid() {
            return wxid;
        }

        public void setWxid(String wxid) {
            this.wxid = wxid;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
    }
}
