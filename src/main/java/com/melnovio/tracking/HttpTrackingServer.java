/*
 * Reports one conversion as a GET request. The configuration supplies the URI and headers, and the
 * transport sends them. A response that is not ok becomes an IOException carrying the status line.
 * Only a successful request is logged, at info level.
 */
package com.melnovio.tracking;

import com.melnovio.http.HttpHeaders;
import com.melnovio.http.HttpResponse;
import com.melnovio.http.HttpTransport;
import com.melnovio.platform.DeviceIdentifier;
import com.melnovio.util.Log;

import java.io.IOException;
import java.net.URI;

final class HttpTrackingServer implements TrackingServer
{
    private final HttpConfiguration myHttpConfiguration;
    private final HttpTransport myHttpTransport;
    private final Log myLog;

    public HttpTrackingServer(HttpConfiguration aHttpConfiguration, HttpTransport aHttpTransport, Log aLog) {
        myHttpConfiguration = aHttpConfiguration;
        myHttpTransport = aHttpTransport;
        myLog = aLog;
    }

    public final void conversion(DeviceIdentifier aDeviceIdentifier, ConversionId aConversionId) throws Exception {
        URI conversionUri = myHttpConfiguration.createConversionUri(aConversionId);
        HttpHeaders conversionHeaders = myHttpConfiguration.createMelnovioHeaders(aDeviceIdentifier);

        HttpResponse response = myHttpTransport.get(conversionUri, conversionHeaders);

        // Throwing here keeps BasicMelnovioTracking from recording the conversion as tracked.
        if (!response.isOk()) {
            throw new IOException("failed tracking conversion: " + response.getStatusLine());
        }

        myLog.info("tracked conversion using %s", conversionUri);
    }
}
