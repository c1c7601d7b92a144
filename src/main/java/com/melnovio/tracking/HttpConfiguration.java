/*
 * Declares how a conversion request is addressed: the URI for a conversion id and the headers for
 * a device.
 */
package com.melnovio.tracking;

import com.melnovio.http.HttpHeaders;
import com.melnovio.platform.DeviceIdentifier;

import java.net.URI;
import java.net.URISyntaxException;

interface HttpConfiguration {

    public URI createConversionUri(ConversionId aConversionId) throws URISyntaxException;

    public HttpHeaders createMelnovioHeaders(DeviceIdentifier aDeviceIdentifier);
}
