/*
 * Tracks one partial reformat run of paragraphs. init records which element ids must be
 * reformatted, the dimensions stored for them, pending page-break entries and the previously
 * formatted document, and it turns the manager on. During formatting, callers look up dimensions
 * and pop break info per element. They confirm each processed element until isAllProcessed sees as
 * many confirmations as init received orders. cleanAfterReformat empties the per-run state so the
 * instance can be initialized again, but it leaves the enabled flag, the original document and the
 * optional-containers flag as they were.
 */
package de.dorrevia.mtext.tonic.format.partial;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParReformatManager implements ReformatManager<Par> {

    /**
     * While false, getDimensionsFor answers null even when dimensions are stored; the other
     * lookups do not check it.
     */
    private boolean mIsEnabled;

    /**
     * Kept free of duplicates by addReformatElement. getReformatIds hands out this list itself, so
     * callers see later additions and the clear in cleanAfterReformat.
     */
    private List<String> mReformatElementId = new ArrayList<String>();

    /**
     * Grows once per confirmElementProcessed call for a listed id, so confirming the same id twice
     * counts twice.
     */
    private int mProcessedCounter;

    private boolean mInStaticContainer;

    private int mRequestCounter;

    private Map<String, DimensionsContainer> mDimensions;

    private List<BreakInfo> mPageBreak = new ArrayList<BreakInfo>();

    private DocumentView mOriginalFormattedDoc;

    private boolean mOptionalContainers;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(List<ReformatOrder> reformatOrders, Collection<BreakInfo> pageBreaks,
            Map<String, DimensionsContainer> images, DocumentView originalFormattedDoc) {
        enable();
        // Counts orders, not distinct ids. Two orders for the same id give 2 here but only one
        // entry in the id list, so isAllProcessed then needs two confirmations.
        mRequestCounter = reformatOrders.size();
        if (pageBreaks != null) {
            mPageBreak.addAll(pageBreaks);
        }
        for (ReformatOrder order : reformatOrders) {
            addReformatOrder(order);
        }
        // Runs after the orders have been added, and put replaces existing entries, so an image
        // entry wins over an order's dimensions stored under the same key.
        for (Map.Entry<String, DimensionsContainer> image : images.entrySet()) {
            getDimensions().put(image.getKey(), image.getValue());
        }
        mOriginalFormattedDoc = originalFormattedDoc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enable() {
        mIsEnabled = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void disable() {
        mIsEnabled = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<String> getReformatIds() {
        return mReformatElementId;
    }

    /**
     * Adds element to reformat using {@link String} as identifier.
     * 
     * @param elementId , element identifier
     */
    public void addReformatElement(final String elementId) {
        if (!mReformatElementId.contains(elementId)) {
            mReformatElementId.add(elementId);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsElement(String elementGeneratedId) {
        return mReformatElementId.contains(elementGeneratedId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean confirmElementProcessed(String elementId) {
        if (mReformatElementId.contains(elementId)) {
            mProcessedCounter++;
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAllProcessed() {
        if (mProcessedCounter == mRequestCounter) {
            return true;
        }
        return false;
    }

    /**
     * Registers the order's id and ORs its static-container flag into the run-wide flag, so a
     * single order inside a static container marks the whole run. Order dimensions are stored only
     * when the id has none yet, so the first order for an id keeps its value.
     */
    private void addReformatOrder(final ReformatOrder order) {
        String elementId = order.getElementGeneratedId();
        addReformatElement(elementId);
        mInStaticContainer |= order.isInStaticContainer();
        DimensionsContainer orderDimensions = order.getDimensions();
        if (orderDimensions != null) {
            Map<String, DimensionsContainer> dimensions = getDimensions();
            if (!dimensions.containsKey(elementId)) {
                dimensions.put(elementId, orderDimensions);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DimensionsContainer getDimensionsFor(String elementGeneratedId) {
        if (mIsEnabled)
            return getDimensions().get(elementGeneratedId);
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BreakInfo popPageBreakInfoFor(String elementGeneratedId) {
        // Only the first entry with a matching id is removed. Returning right after remove keeps
        // the for-each loop from stepping over the changed list, which would throw
        // ConcurrentModificationException. The result is null when nothing matches.
        for (BreakInfo breakInfo : mPageBreak) {
            if (breakInfo.getElementGeneratedId().equals(elementGeneratedId)) {
                mPageBreak.remove(breakInfo);
                return breakInfo;
            }
        }
        return null;
    }

    /**
     * Created on first use so that every path, including getDimensionsFor before init, gets a map
     * instead of null.
     */
    private Map<String, DimensionsContainer> getDimensions() {
        if (mDimensions == null) {
            mDimensions = new HashMap<String, DimensionsContainer>();
        }
        return mDimensions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanAfterReformat() {
        getDimensions().clear();
        mReformatElementId.clear();
        mProcessedCounter = 0;
        mRequestCounter = 0;
        mPageBreak.clear();
        mInStaticContainer = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PageView getOriginalPageViewAtIndex(int index) {
        // Needs init to have run first; before that the field is null and this call throws
        // NullPointerException.
        return mOriginalFormattedDoc.getChild(index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInStaticContainer() {
        return mInStaticContainer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasOptionalContainers() {
        return mOptionalContainers;
    }

    public void setOptionalContainers(boolean optionalContainers) {
        this.mOptionalContainers = optionalContainers;
    }

}
