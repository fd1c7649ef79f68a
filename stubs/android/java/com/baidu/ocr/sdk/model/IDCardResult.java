package com.baidu.ocr.sdk.model;

/**
 * Stands in for the cloud OCR SDK's (Baidu) ID-card answer: the card's fields.
 */
public class IDCardResult {
    private Word name, idNumber, address, gender, ethnic, birthday;

    public Word getName() {
        return name;
    }

    public Word getIdNumber() {
        return idNumber;
    }

    public Word getAddress() {
        return address;
    }

    public Word getGender() {
        return gender;
    }

    public Word getEthnic() {
        return ethnic;
    }

    public Word getBirthday() {
        return birthday;
    }
}
