/*
 * The one transport SaasEdgeApi posts through: a JSON POST to the SaaS base URL plus a path, with
 * the Bearer token and the configured timeout for both connect and read, sent through the same
 * JSON POST that the view health check-ins use. The response body comes back as a string; any
 * status outside 2xx is an IOException naming the status and the path.
 */
package com.valsarix.connector.http;

import com.valsarix.connector.view.HealthHttp;

import java.io.IOException;

/**
 * HTTP client for the SaaS edge endpoints.
 */
public final class SaasEdgeHttpClient {

    private final String baseUrl;
    private final String token;
    private final int timeoutSec;

    /**
     * Trailing slashes of the base URL are dropped, so paths starting with "/" join cleanly; a URL
     * that is not http(s) fails construction.
     */
    public SaasEdgeHttpClient(String baseUrl, String token, int timeoutSec) {
        String b = baseUrl == null ? "" : baseUrl.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        if (!b.startsWith("http://") && !b.startsWith("https://")) {
            throw new IllegalArgumentException("saasBaseUrl must be an http(s) URL");
        }
        this.baseUrl = b;
        this.token = token == null ? "" : token.trim();
        this.timeoutSec = timeoutSec;
    }

    /** POSTs the JSON body to base URL + path and returns the response body. */
    public String post(String path, String jsonBody) throws IOException {
        HealthHttp.Response r = new HealthHttp(baseUrl + path, token, timeoutSec).post(jsonBody);
        if (r.status < 200 || r.status > 299) {
            throw new IOException("HTTP " + r.status + " from " + path);
        }
        return r.body;
    }
}
