package com.codbking.widget;

import java.util.Date;

/** Stands in for the date picker's (com.codbking.widget) confirm listener. */
public interface OnSureLisener {
    void onSure(Date date);
}
