/*
 * Holds the parsed activity log: a status, a message, and a data object wrapping the list of log
 * records that NewsAdapter shows row by row.
 */
package com.wk.mobilesign.bean;

import java.util.List;

/**
 * The backend's activity log (getLogList): the records addLog wrote, newest first.
 */
public class NewsBean {
    private int status;
    private String msg;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        /**
         * The very list NewsAdapter is built with; getLogs hands it out without a copy, so a
         * change made through either side shows in both.
         */
        private List<LogsBean> logs;

        public List<LogsBean> getLogs() {
            return logs;
        }

        public void setLogs(List<LogsBean> logs) {
            this.logs = logs;
        }

        /** One record: what was done (type), to what (descript), when (createDate, millis). */
        public static class LogsBean {
            /**
             * Shown as the row's first text, with descript as its second; both go straight to
             * TextView.setText.
             */
            private String type;
            private String descript;
            /**
             * Milliseconds since the epoch, as WKUtils.isToday reads it; 0 when never set.
             */
            private long createDate;

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getDescript() {
                return descript;
            }

            public void setDescript(String descript) {
                this.descript = descript;
            }

            public long getCreateDate() {
                return createDate;
            }

            public void setCreateDate(long createDate) {
                this.createDate = createDate;
            }
        }
    }
}
