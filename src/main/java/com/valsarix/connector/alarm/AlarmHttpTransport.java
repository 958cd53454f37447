/*
 * The outbox's one seam to the portal: a single HTTP exchange against the configured base URL,
 * answering the status code, the response body and the raw Retry-After header. A status of any
 * kind is a Response; only a failed exchange is an IOException.
 */
package com.valsarix.connector.alarm;

import java.io.IOException;

interface AlarmHttpTransport {
    /** body is null for requests that carry none. */
    Response call(String base, String token, String method, String path, byte[] body) throws IOException;

    final class Response {
        final int code; final String body, retryAfter;
        Response(int code, String body, String retryAfter) { this.code = code; this.body = body == null ? "" : body; this.retryAfter = retryAfter; }
    }
}
