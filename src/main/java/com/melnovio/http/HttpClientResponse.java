/*
 * An immutable snapshot of an Apache HttpClient reply. The factory reads the status line and the
 * whole body in one go, then decodes the body. Later calls therefore do no further I/O.
 */
package com.melnovio.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.StatusLine;

final class HttpClientResponse implements HttpResponse {

    private static final String HARDCODED_DEFAULT_UTF_8_ENCODING = "utf-8";
    
    private final StatusLine myStatusLine;
    private final String myEncoding;
    private final String myBody;
    
    public static HttpClientResponse createFrom(org.apache.http.HttpResponse aHttpResponse) throws IOException {
        StatusLine statusLine = aHttpResponse.getStatusLine();
        
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The whole body is buffered in memory before decoding; a reply without one has an empty
        // body.
        if (aHttpResponse.getEntity() != null) {
            aHttpResponse.getEntity().writeTo(buffer);
        }
        
        // Decoding always uses UTF-8, whatever charset the reply declares, and encoding() reports
        // that same fixed name.
        String body = new String(buffer.toByteArray(), HARDCODED_DEFAULT_UTF_8_ENCODING);
        
        return new HttpClientResponse(statusLine, HARDCODED_DEFAULT_UTF_8_ENCODING, body);
    }
    
    public final boolean isOk() {
        // Only status 200 counts as OK; other 2xx codes such as 201 or 204 give false.
        return myStatusLine.getStatusCode() == 200;
    }

    public final String getStatusLine() {
        return myStatusLine.toString();
    }
    
    public final String body() {
        return myBody;
    }

    public final String encoding() {
        return myEncoding;
    }
    
    private HttpClientResponse(final StatusLine aStatusLine, final String aEncoding, final String aBody) {
        myStatusLine = aStatusLine;
        myEncoding = aEncoding;
        myBody = aBody;
    }

}
