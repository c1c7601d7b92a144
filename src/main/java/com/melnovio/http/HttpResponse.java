/*
 * A read-only view of an HTTP reply: its status, decoded body and charset.
 */
package com.melnovio.http;

public interface HttpResponse {
    boolean isOk();
    String getStatusLine();
    String body();
    String encoding();
}
