/*
 * Holds one page of the authorisations the user granted. Next to status and message it carries a
 * separate total and a list of entries. Each entry has its own id, status and start and end
 * strings, plus three nested objects: the seal (name, serial, picture), the person it was granted
 * to, and a seal detail that tracks the use count. Fields are public. Only the two status fields
 * have setters.
 */
package com.wk.mobilesignaar.bean;

import java.util.List;

/**
 * The authorisations the user granted (mseal/getMySealAuth.do).
 */
public class MyAuthorizationBean {
    public int status;
    public String msg;
    /**
     * Read apart from the list, so it need not equal data's size when the answer is a single page.
     */
    public int total;
    public List<DataBean> data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public int getTotal() {
        return total;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        public String id;
        /**
         * Not the answer's status at the top level; it is the state of this one authorisation, and
         * its setter lets a caller change it locally.
         */
        public int status;
        /**
         * Plain strings; WKUtils.GetDateString can parse them when they are in "yyyy-MM-dd HH:mm"
         * form, with or without seconds.
         */
        public String authStart;
        public String authEnd;
        public SealBean seal;
        public ToUserBean toUser;
        /**
         * The getter is getTSealDetail, with a capital T, while the field starts with a lower-case
         * t.
         */
        public TSealDetailBean tSealDetail;

        public String getId() {
            return id;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getAuthStart() {
            return authStart;
        }

        public String getAuthEnd() {
            return authEnd;
        }

        public SealBean getSeal() {
            return seal;
        }

        public ToUserBean getToUser() {
            return toUser;
        }

        public TSealDetailBean getTSealDetail() {
            return tSealDetail;
        }

        public static class SealBean {
            public String id;
            public String sealName;
            public String sealSN;
            public String picPath;

            public String getId() {
                return id;
            }

            public String getSealName() {
                return sealName;
            }

            public String getSealSN() {
                return sealSN;
            }

            public String getPicPath() {
                return picPath;
            }
        }

        public static class ToUserBean {
            public String id;
            public String name;
            public String phoneNumber;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getPhoneNumber() {
                return phoneNumber;
            }
        }

        public static class TSealDetailBean {
            public String id;
            /**
             * Spelled sealSn here but sealSN in SealBean; each field matches only its own key.
             */
            public String sealSn;
            /**
             * An int, so it reads 0 when the answer omits the count.
             */
            public int useCount;

            public String getId() {
                return id;
            }

            public String getSealSn() {
                return sealSn;
            }

            public int getUseCount() {
                return useCount;
            }
        }
    }
}
