package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.tonic.utils.shared.service.Service;

import java.net.URI;
import java.net.URISyntaxException;

@Service(platform = Service.Platform.JVM)
public class UriDecoderJVM implements UriDecoder
{
    @Override
    public String decode(String uri) throws IllegalArgumentException {
        try
        {
            return new URI(uri.replace('\\', '/')).toString();
        } catch (URISyntaxException e)
        {
            throw new IllegalArgumentException(e);
        }
    }
}
