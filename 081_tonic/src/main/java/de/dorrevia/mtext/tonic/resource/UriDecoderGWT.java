/*
 * UriDecoder for the GWT platform, as marked by the Service annotation; decode delegates directly
 * to GWT's URL.decode.
 */
package de.dorrevia.mtext.tonic.resource;

import com.google.gwt.http.client.URL;

import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service(platform = Service.Platform.GWT)
public class UriDecoderGWT implements UriDecoder {

    @Override
    public String decode(String uri) throws IllegalArgumentException {
        return URL.decode(uri);
    }

}
