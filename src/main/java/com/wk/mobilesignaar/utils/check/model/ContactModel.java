/*
 * Holds one contact's name and mobile number as public fields with matching getters and setters;
 * nothing checks or normalises either value.
 */
package com.wk.mobilesignaar.utils.check.model;

/**
 * A contact: name and mobile number.
 */
public class ContactModel {
    public String name;
    public String mobile;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
