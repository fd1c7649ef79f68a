package com.wk.mobilesignaar.utils.check.http;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Blocking form posts on the httpclient stack (the callers run them off the main thread).
 */
public class HttpUtil {
    /** Posts the form and gives the answer's body; throws on a status other than 200. */
    public static String httpClientPost(String url, Map<String, String> form) throws Exception {
        List<NameValuePair> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : form.entrySet()) {
            pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new Exception("HTTP " + response.getStatusLine().getStatusCode());
            }
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        }
    }
}
