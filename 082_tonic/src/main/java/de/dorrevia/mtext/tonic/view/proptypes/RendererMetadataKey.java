/*
 * Key and value pair for renderer metadata with a KeyScope; all three fields are fixed at
 * construction.
 */
package de.dorrevia.mtext.tonic.view.proptypes;

import de.dorrevia.mtext.tonic.dom.oms.KeyScope;

public class RendererMetadataKey {
    private final String mKey;
    private final String mValue;
    private final KeyScope mScope;

    public RendererMetadataKey(String key, String value) {
        // Without an explicit scope the key gets KeyScope.DOCUMENT.
        this(key, value, KeyScope.DOCUMENT);
       }

    public RendererMetadataKey(String key, String value, KeyScope scope) {
        mKey = key;
        mValue = value;
        mScope = scope;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    public KeyScope getScope() {
        return mScope;
    }
}
