/*
 * Lets a painter report which rendering features, optionally for a given value, it cannot handle.
 */
package de.dorrevia.mtext.format.render;

public interface IFPainterFeatureInfo {
    enum Feature {
        IMAGE_ROTATION_ANY,
        IMAGE_ROTATION_90,
        COMBINING_CHARACTER_POSITIONING;
    }
        
    boolean isUnsupportedFeature(Feature feature);
    boolean isUnsupportedFeature(Feature feature, Object value);
}
