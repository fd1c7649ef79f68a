package com.baidu.ocr.sdk.model;

/** Stands in for the cloud OCR SDK's (Baidu) access token: the token and its licence. */
public class AccessToken {
    private final String accessToken;
    private final String lic;

    public AccessToken(String accessToken, String lic) {
        this.accessToken = accessToken;
        this.lic = lic;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getLic() {
        return lic;
    }
}
