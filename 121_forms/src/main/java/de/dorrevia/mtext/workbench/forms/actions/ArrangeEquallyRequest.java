package de.dorrevia.mtext.workbench.forms.actions;

import org.eclipse.gef.requests.ChangeBoundsRequest;

/**
 * A special GEF request to use in our application to apply an arrangement of equal distances
 * between objects. It contains special properties like orientation, distances, number of elements to
 * alter, positions etc. to be able to arrange everything in one run. A first request is fired in 
 * order to find out the various positions and sizes of the elements to arrange, a second run then
 * does the real arrangement by applying changes to the location of the corresponding elements.
 */
public class ArrangeEquallyRequest extends ChangeBoundsRequest {
    
    /**
     * This request's type.
     */
    public static final String REQUEST_TYPE = "arrange equally";
    
    /**
     * Describes, whether we arrange objects horizontally or vertically.
     */
    private final boolean mHorizontal;
    
    /**
     * The number of elements significant to the command (to find out, how to best handle locations
     * of the related elements).
     */
    private int mElementCount;
    
    /**
     * The index of the currently visited element to change positions for (first one is zero).
     */
    private int mElementIndex;
    
    
    /**
     * Stores the previous position to place the currently processed element relative to.
     * If the editpart manipulated with this request is the first one of all, we need to find the
     * start or end position to know where the first figure is to start the arrangement from. The
     * position may be relevant to apply on the manipulated part.
     */
    private double mPreviousPosition;
    
    /**
     * This property is used by the request initiator to inform the request handler, how much
     * distance to place between the elements.
     */
    private double mRequestedDistance;
    
    /**
     * Constructs a new instance.
     * 
     * @param horizontal orientation of the arrangement to create
     */
    public ArrangeEquallyRequest(boolean horizontal) {
        // The fixed type string lets handlers recognise this request by its type.
        super(REQUEST_TYPE);
        mHorizontal = horizontal;
    }

    /**
     * @return the elementCount
     */
    public int getElementCount() {
        return mElementCount;
    }

    /**
     * @param elementCount the elementCount to set
     */
    public void setElementCount(int elementCount) {
        // ArrangeEquallyAction sets this to the total number of parts, including the unmoved first
        // one.
        this.mElementCount = elementCount;
    }

    /**
     * @return the elementIndex
     */
    public int getElementIndex() {
        return mElementIndex;
    }

    /**
     * @param elementIndex the elementIndex to set
     */
    public void setElementIndex(int elementIndex) {
        // Values sent by ArrangeEquallyAction range from 1 to count - 1; index 0 is never sent.
        this.mElementIndex = elementIndex;
    }

    /**
     * @return a boolean value indicating whether to do a horizontal arrangement
     *         (when <code>true</code>) or a vertical one (iff <code>false</code>)
     */
    public boolean isHorizontal() {
        return mHorizontal;
    }

    /**
     * @return the previousPosition
     */
    public double getPreviousPosition() {
        return mPreviousPosition;
    }

    /**
     * @param previousPosition the previousPosition to set
     */
    public void setPreviousPosition(double previousPosition) {
        // ArrangeEquallyAction sets this only once, before the first getCommand call.
        this.mPreviousPosition = previousPosition;
    }

    /**
     * @return the requestedDistance
     */
    public double getRequestedDistance() {
        return mRequestedDistance;
    }

    /**
     * @param requestedDistance the requestedDistance to set
     */
    public void setRequestedDistance(double requestedDistance) {
        // Negative when the parts are larger than their span; 0 if the action found fewer than
        // three parts.
        this.mRequestedDistance = requestedDistance;
    }
    
}
