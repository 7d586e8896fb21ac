/*
 * Wraps a list of renderer metadata keys, replaceable through the setter, with a readable
 * toString.
 */
package de.dorrevia.mtext.tonic.view.proptypes;

import java.util.List;
import java.util.StringJoiner;

public class RendererMetadata {
    private List<RendererMetadataKey> mRendererMetadataKeys;

    public RendererMetadata(List<RendererMetadataKey> rendererMetadataKeys) {
        mRendererMetadataKeys = rendererMetadataKeys;
    }

    public List<RendererMetadataKey> getRendererMetadataKeys() {
        return mRendererMetadataKeys;
    }

    public void setRendererMetadataKeys(List<RendererMetadataKey> rendererMetadataKeys) {
        mRendererMetadataKeys = rendererMetadataKeys;
    }

    public String toString() {
        StringJoiner res = new StringJoiner(", ");
        // Produces e.g. RendererMetadata [ a = 1, b = 2 ]; a null key list throws
        // NullPointerException here.
        for (RendererMetadataKey key : mRendererMetadataKeys) {
            res.add(key.getKey() + " = " + key.getValue());
        }
        return  "RendererMetadata [ " + res.toString() + " ]";
    }

}
