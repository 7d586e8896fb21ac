/*
 * Records a visibility override for one tree position, with a visible flag and a design-mode flag
 * that the serializer writes as attributes named "visible" and "designMode".
 */
package de.dorrevia.mtext.tonic.testcase;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

public class ForceVisibility {
    private ForceVisibilityTreePosition mPosition;
    /**
     * The flags are boxed Booleans set only in the constructor, so each may be null and its getter
     * returns it as is.
     */
    private Boolean mForceVisible;
    private Boolean mDesignMode;

    public ForceVisibility(ForceVisibilityTreePosition position, Boolean forceVisible, Boolean designMode) {
        mPosition = position;
        mForceVisible = forceVisible;
        mDesignMode = designMode;
    }

    public ForceVisibilityTreePosition getPosition() {
        return mPosition;
    }

    @Attribute(name = "visible")
    public Boolean getForceVisible() {
        return mForceVisible;
    }

    @Attribute(name = "designMode")
    public Boolean getDesignMode() {
        return mDesignMode;
    }


}
