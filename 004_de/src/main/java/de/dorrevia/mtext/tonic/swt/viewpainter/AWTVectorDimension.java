/*
 * Adapts a DimensionAffineTransform to the AbstractVectorDimension contract by passing coordinate
 * transforms and scales through to it and deriving stroke scales from its scale factors.
 */
package de.dorrevia.mtext.tonic.swt.viewpainter;

import de.dorrevia.mtext.tonic.ui.tool.AbstractVectorDimension;

/**
 * The awt implementation of a vector dimension. It 
 * delegates to its {@link DimensionAffineTransform} 
 * parameter.
 */
public class AWTVectorDimension extends AbstractVectorDimension {

    private final DimensionAffineTransform mTransform;
    
    AWTVectorDimension(DimensionAffineTransform transform) {
        this.mTransform = transform;
    }

    @Override
    protected float transformX(int x) {
        return mTransform.transformX(x);
    }

    @Override
    protected float transformY(int y) {
        return mTransform.transformY(y);
    }

    @Override
    protected float scaleX(int x) {
        // The transform's scaleX result is also assigned to int in the paint visitor, so any
        // fractional pixel is already lost before widening to float.
        return mTransform.scaleX(x);
    }

    @Override
    protected float scaleY(int y) {
        return mTransform.scaleY(y);
    }

    @Override
    protected float scaleStrokeX(int value) {
        // Multiplying by the raw scale factor keeps fractions, e.g. 750 × 0.01 gives 7.5 rather
        // than a rounded value.
        return (float)(value * mTransform.getScaleX());
    }

    @Override
    protected float scaleStrokeY(int value) {
        return (float)(value * mTransform.getScaleY());
    }
}
