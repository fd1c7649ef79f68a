package com.wk.mobilesignaar.bean;

/**
 * A QR code's order: its serviceNo.
 */
public class ServiceNoBean {
    public String serviceNo;

    public String getServiceNo() {
        return serviceNo;
    }
}
