package de.dorrevia.extension;

import org.w3c.dom.Element;

/**
 * The basic extension interface every extension has to implement.
 *
 */
public interface Extension {

    /**
     * Supplies the context the extension uses to read and write user data and to add result
     * entries.
     */
    void setContext(ExtensionContext aContext) throws ExtensionException;

    /**
     * Enables the extension to configure itself according to a given extension
     * configuration XML DOM element.
     */
    void configure(Element aConfigunrationElement) throws ExtensionException;

}
