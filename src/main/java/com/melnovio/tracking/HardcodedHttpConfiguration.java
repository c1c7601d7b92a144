/*
 * Builds the fixed conversion endpoint and headers. The conversion id fills the query parameter c,
 * and the headers carry the platform name android and the device identifier value.
 */
package com.melnovio.tracking;

import com.melnovio.http.HttpHeaders;
import com.melnovio.platform.DeviceIdentifier;

import java.net.URI;
import java.net.URISyntaxException;

final class HardcodedHttpConfiguration implements HttpConfiguration {

    private static final String PLATFORM_IDENTIFIER = "android";

    private static final String CONVERSION_URL_FORMAT = "http://tracking.vendor.example/1.0/UVconversion.php?c=%s";

    @Override
    public final URI createConversionUri(ConversionId aConversionId) throws URISyntaxException {
        // The id is inserted through toString without URL encoding, so characters not allowed in a
        // URI make this throw URISyntaxException.
        return new URI(String.format(CONVERSION_URL_FORMAT, aConversionId));
    }

    @Override
    public final HttpHeaders createMelnovioHeaders(DeviceIdentifier aDeviceIdentifier) {
        HttpHeaders headers = new HttpHeaders();
        headers.put("X-Tm-Platform", PLATFORM_IDENTIFIER);
        headers.put("X-Tm-Id", aDeviceIdentifier.value);
        return headers;
    }
}
