/*
 * Performs a GET with the given headers and returns the reply.
 */
package com.melnovio.http;

import java.io.IOException;
import java.net.URI;

public interface HttpTransport {
    HttpResponse get(URI aURI, HttpHeaders aHeaders) throws IOException;
}
