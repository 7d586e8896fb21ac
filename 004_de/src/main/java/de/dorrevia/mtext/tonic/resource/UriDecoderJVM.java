/*
 * Decodes a URI string: backslashes become slashes, then the scheme, the decoded scheme-specific
 * part and the decoded fragment are rejoined, so file:a%20b#x%41 gives file:a b#xA.
 */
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
            URI parsed = new URI(uri.replace('\\', '/'));
            return (parsed.getScheme() != null ? parsed.getScheme() + ":" : "")
                    + parsed.getSchemeSpecificPart()
                    + (parsed.getFragment() != null ? "#" + parsed.getFragment() : "");
        } catch (URISyntaxException e)
        {
            // Parse failures surface as IllegalArgumentException wrapping the URISyntaxException.
            throw new IllegalArgumentException(e);
        }
    }
}
