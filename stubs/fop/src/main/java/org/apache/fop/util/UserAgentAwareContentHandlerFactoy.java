package org.apache.fop.util;

import org.apache.fop.apps.FOUserAgent;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * a content handler factory that the intermediate format parser gives its user agent before it
 * asks for a content handler.
 */
public interface UserAgentAwareContentHandlerFactoy {

    /** @param userAgent the user agent of the document being parsed */
    void setUserAgent(FOUserAgent userAgent);
}
