/*
 * Events a markup reader reports in document order; as SimpleMarkupDOMBuilder handles them, each
 * StartEnd method both opens and closes its block.
 */
package de.dorrevia.mtext.tonic.multilingual;

interface SimpleMarkupHandler {

    void onPartStart(String identifier);

    void onPartEnd();

    void onSpanStartEnd(String style);

    void onMarkerStartEnd(String name);

    void onText(String text);

    void onRef(String type, String name);

    void onData(String expression);

    void onFieldStartEnd(String field, String param);

}
