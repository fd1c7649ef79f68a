/*
 * Holds the parsed list of seals authorised to the user, in three levels. At the top are the
 * answer's status and message and a data object with a total and the authorisation list. Each
 * authorisation lists the seal details it covers, each with a serial and a certificate CN, and
 * fields are public with getters only, so nothing here validates or converts them.
 */
package com.wk.mobilesignaar.bean;

import java.util.List;

/**
 * Seals authorised to the user (mseal/getSealAuth1).
 */
public class GetSealAuthListBean {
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
         * A count sent alongside the list; nothing here ties it to the list's size.
         */
        public int total;
        public List<SealAuthListBean> sealAuthList;

        public int getTotal() {
            return total;
        }

        public List<SealAuthListBean> getSealAuthList() {
            return sealAuthList;
        }

        public static class SealAuthListBean {
            public String id;
            /**
             * The authorisation's own status, separate from the answer's status above.
             */
            public int status;
            /**
             * Start and end stay strings; any comparison with the current time has to parse them
             * first.
             */
            public String authStart;
            public String authEnd;
            public String companyName;
            public String sealName;
            public String sealId;
            public String picPath;
            public List<SealDetailAuthListBean> sealDetailAuthList;

            public String getId() {
                return id;
            }

            public int getStatus() {
                return status;
            }

            public String getAuthStart() {
                return authStart;
            }

            public String getAuthEnd() {
                return authEnd;
            }

            public String getCompanyName() {
                return companyName;
            }

            public String getSealName() {
                return sealName;
            }

            public String getSealId() {
                return sealId;
            }

            public String getPicPath() {
                return picPath;
            }

            public List<SealDetailAuthListBean> getSealDetailAuthList() {
                return sealDetailAuthList;
            }

            public static class SealDetailAuthListBean {
                public String sealDetailId;
                /**
                 * Spelt sealSn here but sealSN in AuthorizationUseBean, so the two beans' fields
                 * don't line up by name.
                 */
                public String sealSn;
                public String certCN;

                public String getSealDetailId() {
                    return sealDetailId;
                }

                public String getSealSn() {
                    return sealSn;
                }

                public String getCertCN() {
                    return certCN;
                }
            }
        }
    }
}
