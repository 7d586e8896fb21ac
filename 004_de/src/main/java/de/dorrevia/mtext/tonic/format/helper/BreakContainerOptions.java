package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.view.propgroup.ElementProperties;
import de.dorrevia.mtext.tonic.view.proptypes.ColumnsWidths;
import de.dorrevia.mtext.tonic.view.proptypes.ElementType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Options used before, within and after a break of a container element.
 *
 */
public class BreakContainerOptions {
    /**
     * Key under which an instance is stored in the formatter data map.
     */
    public static final String BREAK_CONTAINER_OPTIONS = "BreakContainerOptions";

    // Each flag is stored as one bit of mFlags, selected by its ordinal.
    private enum Flags {
        /** Table: Option to avoid breaking after row containing this attribute */
        KeepWithPrevious,

        /** Par: True, if the break is a partial break within a par element. */
        ParPartialBreak,

        /**
         * True, if the break occurred while formatting is "in the middle of a partial
         * format process after a container was already broken so that at least parts of
         * the second instance will be formatted/broken".
         */
        PartialFormattingBreak,

        /**
         * Set when formatting the current page continues with the element, but requests
         * the formatter to not apply a spacing-before.
         */
        ShouldOmitSpacingBefore,

        /**
         * Remember that a widow broke has been performed. In this case there is no need
         * to check for widows any more.
         */
        WidowHandled,

        /**
         * Activate / deactivate automatic run content re-formating.
         */
        ColumnReformatting,

        /** Break is rowspan-break. (Remain in same column) */
        RowspanBreak,

        /** If application requested an element action. */
        ElementActionProvided,

        /**
         * For paragraph before the current broken paragraph, should the application request remaining before and after actions / infos?
         */
        ForwardAlternativeActions,

        /** The part is an empty content region and should therefore be avoided if not the first part on a page. */
        EmptyRegion,

        /** Was break caused by a forced page break? */
        ForcedBreak,

        /** Was the break a manual / user defined break to align start of part on a new page. */
        ManualPageBreak,

        /**
         * true = This part should be placed on a front page.
         */
        ForceFrontPage,

        /** true = This part should be placed on a back page. */
        ForceBackPage,

        /**
         * true, if the break is a partial break above or within a container (e.g.
         * table, group, ...) element.
         */
        PartialFormattingContainerBreak,
        
        /**
         * Run content flow properties should be applied before the run content before the break
         */
        RunContentFlowPropertiesBefore;
    }

    /**
     * The mask is an int shift, so each flag owns a distinct bit of mFlags only while its ordinal
     * stays at 30 or below.
     */
    private void set(Flags option, boolean value) {
        int mask = 1 << option.ordinal();
        if (value)
            mFlags |= mask;
        else
            mFlags &= ~mask;
    }

    private boolean get(Flags option) {
        int mask = 1 << option.ordinal();
        return (mFlags & mask) != 0 ? true : false;
    }

    /**
     * One bit per Flags constant, chosen by ordinal. Zero means every flag is false. Reordering
     * the enum moves flags to other bits.
     */
    private long mFlags;
    private int mBrokenLineHeight;

    private ElementType mElementType;
    private ColumnsWidths mColumnWidths;

    // Information which elements were already continued on this page.
    private Set<Long> mContinuedElements;

    /**
     * The continued-element ids are not checked here. Options holding only such ids count as
     * empty, and toFormatterData removes them from the map.
     */
    public boolean isEmpty() {
        if (mFlags == 0 && mColumnWidths == null && mElementType == null && mBrokenLineHeight == 0) {
            return true;
        }
        return false;
    }

    public boolean isKeepWithPrevious() {
        return get(Flags.KeepWithPrevious);
    }

    public void setKeepWithPrevious(boolean keepWithPrevious) {
        set(Flags.KeepWithPrevious, keepWithPrevious);
    }

    public boolean isPartialBreak() {
        return get(Flags.ParPartialBreak);
    }

    public void setIsPartialBreak(boolean isPartialBreak) {
        set(Flags.ParPartialBreak, isPartialBreak);
    }

    public boolean isShouldOmitSpacingBefore() {
        return get(Flags.ShouldOmitSpacingBefore);
    }

    public void setShouldOmitSpacingBefore(boolean shouldOmitSpacingBefore) {
        set(Flags.ShouldOmitSpacingBefore, shouldOmitSpacingBefore);
    }

    public boolean isWidowHandled() {
        return get(Flags.WidowHandled);
    }

    public void setIsWidowHandled(boolean isWidowHandled) {
        set(Flags.WidowHandled, isWidowHandled);
    }

    public boolean isColumnReformatting() {
        return get(Flags.ColumnReformatting);
    }

    public void setIsColumnReformatting(boolean isColumnReformatting) {
        set(Flags.ColumnReformatting, isColumnReformatting);
    }

    public int getBrokenLineHeight() {
        return mBrokenLineHeight;
    }

    public void setBrokenLineHeight(int brokenLineHeight) {
        mBrokenLineHeight = brokenLineHeight;
    }

    public void setIsRowspanBreak(boolean isRowspanBreak) {
        set(Flags.RowspanBreak, isRowspanBreak);
    }

    public boolean isRowspanBreak() {
        return get(Flags.RowspanBreak);
    }

    /**
     * Lists every flag and the broken line height. Element type, column widths and continued
     * elements are not printed.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(BreakContainerOptions.class.getSimpleName()).append(" [");
        boolean first = true;
        for (Flags o : Flags.values()) {
            if (!first)
                result.append(", ");
            else
                first = false;
            result.append(o.name()).append("=").append(get(o));
        }
        result.append(", mBrokenLineHeight=").append(mBrokenLineHeight).append("]");
        return result.toString();
    }

    public boolean isPartialFormattingBreak() {
        return get(Flags.PartialFormattingBreak);
    }

    public void setIsPartialFormattingBreak(boolean isPartialFormattingBreak) {
        set(Flags.PartialFormattingBreak, isPartialFormattingBreak);
    }

    public boolean isElementActionProvided() {
        return get(Flags.ElementActionProvided);
    }

    public void setIsElementActionProvided(boolean isElementActionProvided) {
        set(Flags.ElementActionProvided, isElementActionProvided);
    }

    public ElementType getElementType() {
        return mElementType;
    }

    public void setElementType(ElementType elementType) {
        mElementType = elementType;
    }

    /**
     * The set is created lazily on the first id. A null set and an empty set both mean nothing was
     * continued.
     */
    public void addContinuedElement(long elementId) {
        if (mContinuedElements == null)
            mContinuedElements = new HashSet<Long>();
        mContinuedElements.add(elementId);
    }

    public void removeContinuedElement(long elementId) {
        if (mContinuedElements != null)
            mContinuedElements.remove(elementId);
    }

    /**
     * Adds the other instance's continued ids to this one. Nothing happens when from is null or
     * holds no ids.
     */
    public void addContinuedElements(BreakContainerOptions from) {
        if (from != null && from.mContinuedElements != null) {
            if (mContinuedElements == null)
                mContinuedElements = new HashSet<Long>();
            mContinuedElements.addAll(from.mContinuedElements);
        }
    }

    public boolean isContinuedElement(long elementId) {
        return (mContinuedElements != null && mContinuedElements.contains(elementId)) ? true : false;
    }

    public boolean isForwardAlternativeActions() {
        return get(Flags.ForwardAlternativeActions);
    }

    public void setForwardAlternativeActions(boolean forwardAlternativeActions) {
        set(Flags.ForwardAlternativeActions, forwardAlternativeActions);
    }

    public boolean isEmptyRegion() {
        return get(Flags.EmptyRegion);
    }

    /**
     * This flag can only be switched on. The same holds for the forced, manual and partial
     * container break setters, and none of them has a clearing counterpart.
     */
    public void setEmptyRegion() {
        set(Flags.EmptyRegion, true);
    }

    public boolean isForcedPageBreak() {
        return get(Flags.ForcedBreak);
    }

    public void setForcedPageBreak() {
        set(Flags.ForcedBreak, true);
    }

    public boolean isManualPageBreak() {
        return get(Flags.ManualPageBreak);
    }

    public void setManualPageBreak() {
        set(Flags.ManualPageBreak, true);
    }

    public ColumnsWidths getColumnWidths() {
        return mColumnWidths;
    }

    public void setColumnWidths(ColumnsWidths columnWidths) {
        mColumnWidths = columnWidths;
    }

    public boolean isPartialFormattingContainerBreak() {
        return get(Flags.PartialFormattingContainerBreak);
    }

    public void setPartialFormattingContainerBreak() {
        set(Flags.PartialFormattingContainerBreak, true);
    }

    /**
     * Empty or null options remove the stored entry and return the map unchanged, which may be
     * null. Otherwise a map is created when needed and the options are stored in it.
     */
    public static Map toFormatterData(Map formatterData, BreakContainerOptions options) {
        if (options == null || options.isEmpty()) {
            if (formatterData != null)
                formatterData.remove(BREAK_CONTAINER_OPTIONS);
            return formatterData;
        }

        if (formatterData == null)
            formatterData = new HashMap();

        // add/merge already continued elements
        options.addContinuedElements((BreakContainerOptions) formatterData.get(BREAK_CONTAINER_OPTIONS));
        // This replaces the previous options. Their continued ids were merged in just above, so
        // elements already continued on this page stay recorded.
        formatterData.put(BREAK_CONTAINER_OPTIONS, options);

        // TYPE is only overwritten when a type is set. Otherwise an earlier TYPE entry stays in
        // the map.
        if (options.getElementType() != null)
            formatterData.put(ElementProperties.TYPE, options.getElementType());

        return formatterData;
    }

    /**
     * Returns null when the map is null or has no entry. Anything else stored under the key causes
     * a ClassCastException.
     */
    public static BreakContainerOptions fromFormatterData(Map formatterData) {
        return formatterData == null ? null : (BreakContainerOptions) formatterData.get(BREAK_CONTAINER_OPTIONS);
    }

    public boolean isForceFrontPage() {
        return get(Flags.ForceFrontPage);
    }

    public void setForceFrontPage(boolean value) {
        set(Flags.ForceFrontPage, value);
    }

    public boolean isForceBackPage() {
        return get(Flags.ForceBackPage);
    }

    public void setForceBackPage(boolean value) {
        set(Flags.ForceBackPage, value);
    }

    public boolean isRunContentFlowPropertiesBefore() {
        return get(Flags.RunContentFlowPropertiesBefore);
    }

    public void setRunContentFlowPropertiesBefore(boolean runContentFlowPropertiesBefore) {
        set(Flags.RunContentFlowPropertiesBefore, runContentFlowPropertiesBefore);
    }
}
