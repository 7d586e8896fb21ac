/*
 * Declares a single method that resolves an image reference against a base into a Source.
 */
package org.apache.xmlgraphics.util.uri;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

public interface ImageURIResolver {

    Source resolveImage(String href, String base) throws TransformerException;

}
