/*
 * Caches the left offset, width and logical page height of one column of a document section, and
 * computes them on demand. Each cached value has its own flag, so -1 stays a valid "not yet known"
 * result. A getter applies the override taken from the last page header to the outermost section,
 * asks the section for the value, and then clears that override. The constructor registers this
 * object with the FormattedState it is given. Callers pair init with dispose, and the listener and
 * setColumnIdx both clear the caches so the next getter call recomputes its value.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.AbstractDocumentSection;
import de.dorrevia.mtext.editor.model.AbstractPageHeaderInstance;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.DocumentSectionProperty;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.prop.Property;
import de.dorrevia.mtext.editor.model.prop.PropertyChangeListener;
import de.dorrevia.mtext.editor.model.prop.PropertyValue;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;

public class ColumnInsetState {

    /**
     * The formatting state that supplies the last page header, which is the source of the margin
     * and page height overrides.
     */
    private final FormattedState mState;
    private final AbstractDocumentSection mSection;

    /**
     * The column whose geometry is cached; changing it through setColumnIdx clears every cache.
     */
    private int mColumnIdx;
    private int mColumnLeft = -1;
    private boolean mColumnLeftCached;
    private int mColumnWidth = -1;
    private boolean mColumnWidthCached;
    private int mLogicalPageHeight = -1;
    private boolean mLogicalPageHeightCached;
    /**
     * Held so that dispose can unregister the same instance that init registered; it is null
     * before init, after dispose, and whenever the section is not a DocumentSection.
     */
    private PropertyChangeListener mPropertyListener;

    public ColumnInsetState(FormattedState state, AbstractDocumentSection section) {
        super();
        this.mState = state;
        this.mSection = section;
        mState.setColumnInsetState(this);
    }


    public void init(){
        if(mSection instanceof DocumentSection){
            // The listener discards all three caches whenever one of the three watched properties
            // changes, because a change to any inset or the page height can move the column.
            mPropertyListener = new PropertyChangeListener(){
                @Override
                public <T> void propertyChanged(Property<T> prop, PropertyValue<T> newValue) {
                    resetCaches();
                }
            };
            PropertyValues properties = ((DocumentSection)mSection).getProperties();
            // The listener is registered at the AFTER stage, so a recomputation triggered by the
            // reset sees the new property values.
            properties.addPropertyChangeListener(DocumentSectionProperty.LEFT_INSET, mPropertyListener, PropertyValues.PropertyChangeStage.AFTER);
            properties.addPropertyChangeListener(DocumentSectionProperty.RIGHT_INSET, mPropertyListener, PropertyValues.PropertyChangeStage.AFTER);
            properties.addPropertyChangeListener(DocumentSectionProperty.LOGICAL_PAGE_HEIGHT, mPropertyListener, PropertyValues.PropertyChangeStage.AFTER);
        }
    }

    public void dispose(){
        if(mSection instanceof DocumentSection && mPropertyListener != null){
            PropertyValues properties = ((DocumentSection)mSection).getProperties();
            properties.removePropertyChangeListener(mPropertyListener);
            properties.removePropertyChangeListener(mPropertyListener);
            properties.removePropertyChangeListener(mPropertyListener);
            mPropertyListener = null;
        }
    }

    /**
     * Any change of the column index clears all caches, even when the index is unchanged.
     */
    public void setColumnIdx(int currentColumnIdx) {
        this.mColumnIdx = currentColumnIdx;
        resetCaches();
    }

    void resetCaches() {
        mColumnLeftCached = false;
        mColumnWidthCached = false;
        mLogicalPageHeightCached = false;
    }

    public int getColumnLeft(){
        if(!mColumnLeftCached){
            // The header override is in force only for the duration of the query; the finally
            // block clears it again even when the section throws.
            setMarginOverride();
            try {
                int columnInset = mSection.getInnerColumnLeft(mColumnIdx);
                // For a nested section the outer left is subtracted, so the result is relative to
                // the parent. For example, an inner column left of 1800 and an outer left of 600
                // give 1200.
                if(mSection.getParent() != null) {
                    columnInset -= mSection.getOuterLeft();
                }
                mColumnLeft = columnInset;
                mColumnLeftCached = true;
            }
            finally {
                resetMarginOverride();
            }
        }
        return mColumnLeft;
    }

    public int getColumnWidth(){
        if(!mColumnWidthCached){
            setMarginOverride();
            try {
                mColumnWidth = mSection.getInnerColumnWidth(mColumnIdx);
                mColumnWidthCached = true;
            }
            finally {
                resetMarginOverride();
            }
        }
        return mColumnWidth;
    }


    /**
     * Only a DocumentSection can supply a page height. For any other section the flag never
     * becomes true, so every call re-runs the override steps and returns the initial -1.
     */
    public int getLogicalPageHeight(){
        if(!mLogicalPageHeightCached){
            setLogicalPageHeightOverride();
            try {
                if(mSection instanceof DocumentSection) {
                    mLogicalPageHeight = ((DocumentSection)mSection).getPageHeight();
                    mLogicalPageHeightCached = true;
                }
            }
            finally {
                resetLogicalPageHeightOverride();
            }
        }
        return mLogicalPageHeight;
    }

    /**
     * Returns the left margin override of the last child of the last header, but only when that
     * child is a DocumentSection with the override set. Otherwise it returns -1, the same value
     * the reset step writes.
     */
    private int getHeaderLeftMarginOverride(){
       AbstractPageHeaderInstance lastHeader = this.mState.getLastHeader();
       if(lastHeader != null){
           Element lastHeaderChild = lastHeader.getChild(lastHeader.getChildCount() - 1);
           if(lastHeaderChild instanceof DocumentSection && ((DocumentSection)lastHeaderChild).isLeftMarginOverrideSet()){
               return ((DocumentSection)lastHeaderChild).getLeftMarginOverride();
           }
       }
       return -1;
    }

    /**
     * Works like getHeaderLeftMarginOverride but reads the logical page height, with -1 when there
     * is no header or no override.
     */
    private int getHeaderLogicalPageHeightOverride(){
        AbstractPageHeaderInstance lastHeader = this.mState.getLastHeader();
        if(lastHeader != null){
            Element lastHeaderChild = lastHeader.getChild(lastHeader.getChildCount() - 1);
            if(lastHeaderChild instanceof DocumentSection && ((DocumentSection)lastHeaderChild).isLogicalPageHeightOverrideSet()){
                return ((DocumentSection)lastHeaderChild).getLogicalPageHeight();
            }
        }
        return -1;
    }

    /**
     * Walks up to the outermost section. Each parent in the chain must be an
     * AbstractDocumentSection, otherwise the cast fails.
     */
    private AbstractDocumentSection getTopSection(){
        AbstractDocumentSection result = mSection;
        while(result.getParent() != null){
            result = (AbstractDocumentSection)result.getParent();
        }
        return result;
    }

    /**
     * The override goes on the outermost section rather than on mSection, and only when that
     * section is a DocumentSection.
     */
    private void setMarginOverride(){
        AbstractDocumentSection top = getTopSection();
        if(top instanceof DocumentSection){
            ((DocumentSection)top).setCurrentLeftMarginOverride(this.getHeaderLeftMarginOverride());
        }
    }

    private void resetMarginOverride(){
        AbstractDocumentSection top = getTopSection();
        if(top instanceof DocumentSection){
            ((DocumentSection)top).setCurrentLeftMarginOverride(-1);
        }
    }

    private void setLogicalPageHeightOverride(){
        AbstractDocumentSection top = getTopSection();
        if(top instanceof DocumentSection){
            ((DocumentSection)top).setCurrentLogicalPageHeightOverride(this.getHeaderLogicalPageHeightOverride());
        }
    }

    private void resetLogicalPageHeightOverride(){
        AbstractDocumentSection top = getTopSection();
        if(top instanceof DocumentSection){
            ((DocumentSection)top).setCurrentLogicalPageHeightOverride(-1);
        }
    }

    public AbstractDocumentSection getSection() {
        return mSection;
    }
}
