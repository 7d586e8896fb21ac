package org.apache.fop.render.bake;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.Objects;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * the key of a baked image (an image already converted for an output format) in the baked image
 * cache: the image's URI, the size and rotation it was baked for, and data of the baker's own.
 */
public final class BakeKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String uri;
    private final Dimension dimension;
    private final Integer rotation;
    private final Serializable customData;

    public BakeKey(String uri, Dimension dimension, Integer rotation, Serializable customData) {
        this.uri = uri;
        this.dimension = dimension == null ? null : new Dimension(dimension);
        this.rotation = rotation;
        this.customData = customData;
    }

    public String getURI() {
        return uri;
    }

    public Dimension getDimension() {
        return dimension == null ? null : new Dimension(dimension);
    }

    public Integer getRotation() {
        return rotation;
    }

    public Serializable getCustomData() {
        return customData;
    }

    public BakeKey deriveWithURI(String newUri) {
        return new BakeKey(newUri, dimension, rotation, customData);
    }

    public BakeKey deriveWithDimension(Dimension newDimension) {
        return new BakeKey(uri, newDimension, rotation, customData);
    }

    public BakeKey deriveWithRotation(Integer newRotation) {
        return new BakeKey(uri, dimension, newRotation, customData);
    }

    public BakeKey deriveWithCustomData(Serializable newCustomData) {
        return new BakeKey(uri, dimension, rotation, newCustomData);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BakeKey)) {
            return false;
        }
        BakeKey other = (BakeKey) obj;
        return Objects.equals(uri, other.uri) && Objects.equals(dimension, other.dimension)
                && Objects.equals(rotation, other.rotation) && Objects.equals(customData, other.customData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, dimension, rotation, customData);
    }

    @Override
    public String toString() {
        return "BakeKey[" + uri + ", " + dimension + ", " + rotation + ", " + customData + "]";
    }
}
