package com.codbking.widget.bean;

/** Stands in for the date picker's (com.codbking.widget) kinds: which fields are picked. */
public enum DateType {
    TYPE_ALL, TYPE_YMDHM, TYPE_YMDH, TYPE_YMD, TYPE_HM
}
