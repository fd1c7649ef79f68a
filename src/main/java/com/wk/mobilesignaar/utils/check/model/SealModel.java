/*
 * Wraps one seal detail from the user's seal list with a checked flag, so a list screen can track
 * which rows are picked.
 */
package com.wk.mobilesignaar.utils.check.model;

import com.wk.mobilesignaar.bean.SealDetailByUserBean;

/**
 * One of the user's seals in a list, picked or not.
 */
public class SealModel {
    public SealDetailByUserBean.DataBean.SealDetail dataBean;
    /**
     * Starts false by Java default; only setChecked or a direct write to the public field changes
     * it.
     */
    public boolean checked;

    public SealDetailByUserBean.DataBean.SealDetail getDataBean() {
        return dataBean;
    }

    public void setDataBean(SealDetailByUserBean.DataBean.SealDetail dataBean) {
        this.dataBean = dataBean;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
