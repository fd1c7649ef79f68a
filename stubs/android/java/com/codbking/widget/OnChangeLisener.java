package com.codbking.widget;

import java.util.Date;

/** Stands in for the date picker's (com.codbking.widget) change listener. */
public interface OnChangeLisener {
    void onChanged(Date date);
}
