/*
 * Holds the answer listing the people seals were granted to: a status, a message and a list whose
 * entries each wrap one recipient, with that recipient's name and phone number nested in
 * ToUserBean.
 */
package com.wk.mobilesignaar.bean;

import java.util.List;

/**
 * The people seals were granted to (mseal/getContextPerson).
 */
public class GetSealUseRecordBean {
    public int status;
    public String msg;
    /**
     * Has no initialiser, so it stays null unless the answer fills it; callers walking getData()
     * must handle null.
     */
    public List<DataBean> data;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        public ToUserBean toUser;

        public ToUserBean getToUser() {
            return toUser;
        }

        public static class ToUserBean {
            public String name;
            public String phoneNumber;

            public String getName() {
                return name;
            }

            public String getPhoneNumber() {
                return phoneNumber;
            }
        }
    }
}
