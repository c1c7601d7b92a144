package com.melnovio.http;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public final class HttpClientTransport implements HttpTransport {

    @Override
    public final HttpResponse get(final URI aURI, final HttpHeaders aHeaders) throws IOException {
        HttpGet get = new HttpGet(aURI);
        
        // setHeader replaces any header of the same name; values are sent as given.
        for (String key : aHeaders.keys()) {
            get.setHeader(key, aHeaders.value(key));
        }
        
        HttpParams parameters = new BasicHttpParams();
        // A fresh client per request, so no connections or cookies are shared between calls. Its
        // connections are closed once the reply has been read.
        HttpClient client = new DefaultHttpClient(parameters);
        try {
            return HttpClientResponse.createFrom(client.execute(get));
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
