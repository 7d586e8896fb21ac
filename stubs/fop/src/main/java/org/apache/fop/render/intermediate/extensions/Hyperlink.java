package org.apache.fop.render.intermediate.extensions;

import java.net.URI;
import java.net.URISyntaxException;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
public class Hyperlink {

    private final String mLink;
    private final String mPtr;

    /**
     * @param link the link target
     * @param ptr the structure pointer of the link content, may be null
     */
    public Hyperlink(String link, String ptr) {
        mLink = link;
        mPtr = ptr;
    }

    public String getLink() {
        return mLink;
    }

    public String getPtr() {
        return mPtr;
    }

    /**
     * Returns the link as a normalized URI.
     *
     * @throws URISyntaxException if the link is no valid URI
     */
    public static String normalize(String link) throws URISyntaxException {
        return new URI(link.trim()).normalize().toString();
    }
}
