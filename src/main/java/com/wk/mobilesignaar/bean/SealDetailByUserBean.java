/*
 * Holds the answer listing the user's seals: a status, a message and a data object wrapping a list
 * of seal details. Each detail carries two separate ids (the detail's and the seal's), the serial,
 * the name and the picture path. Fields are public with getters only.
 */
package com.wk.mobilesignaar.bean;

import java.util.List;

/**
 * The user's seals (mseal/getSealDetailByUser).
 */
public class SealDetailByUserBean {
    public int status;
    public String msg;
    public DataBean data;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * Stays null when the answer has no such list.
         */
        public List<SealDetail> sealDetailList;

        public List<SealDetail> getSealDetailList() {
            return sealDetailList;
        }

        public static class SealDetail {
            /**
             * Identifies this detail record; sealId below identifies the seal it belongs to, and
             * the two are kept apart.
             */
            public String sealDetailId;
            public String sealId;
            public String sealSn;
            public String sealName;
            public String picPath;

            public String getSealDetailId() {
                return sealDetailId;
            }

            public String getSealId() {
                return sealId;
            }

            public String getSealSn() {
                return sealSn;
            }

            public String getSealName() {
                return sealName;
            }

            public String getPicPath() {
                return picPath;
            }
        }
    }
}
