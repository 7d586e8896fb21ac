/*
 * Holds the state that a container break carries forward: sixteen boolean flags packed into one
 * bit field, plus a broken line height, an element type, column widths and a set of continued
 * element IDs. Each flag has a getter and a setter, and both go through the private set and get
 * helpers, which map the flag's ordinal to one bit of mFlags. The options travel in a formatter
 * data map under the BREAK_CONTAINER_OPTIONS key. toFormatterData stores them there, merging in
 * the continued IDs of any options already stored, and fromFormatterData reads them back.
 */
package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.view.propgroup.ElementProperties;
import de.dorrevia.mtext.tonic.view.proptypes.ColumnsWidths;
import de.dorrevia.mtext.tonic.view.proptypes.ElementType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BreakContainerOptions {
  /**
   * Map key under which toFormatterData stores the options and fromFormatterData reads them.
   */
  public static final String BREAK_CONTAINER_OPTIONS = "BreakContainerOptions";

  /**
   * Each constant's ordinal is its bit in mFlags; for example, ForcedBreak has ordinal 10 and bit
   * value 1024. The sixteen constants use bits 0 to 15, so inserting or reordering constants moves
   * the bit of every later flag.
   */
  private enum Flags {
    KeepWithPrevious, ParPartialBreak, PartialFormattingBreak, ShouldOmitSpacingBefore, WidowHandled, //
    ColumnReformatting, RowspanBreak, ElementActionProvided, ForwardAlternativeActions, //
    EmptyRegion, ForcedBreak, ManualPageBreak, ForceFrontPage, ForceBackPage // 
    , PartialFormattingContainerBreak, RunContentFlowPropertiesBefore
  }

  /**
   * Bit field of the Flags; zero means every flag is false, which isEmpty relies on.
   */
  private long mFlags;

  private int mBrokenLineHeight;

  private ElementType mElementType;

  private ColumnsWidths mColumnWidths;

  /**
   * IDs of continued elements; stays null until the first add, so every read treats null as an
   * empty set.
   */
  private Set<Long> mContinuedElements;

  // ------------------------------------------------------------------------------------------
  // FLAGS
  // ------------------------------------------------------------------------------------------

  private void set(Flags option, boolean value) {
    // Builds a one-bit mask from the flag's ordinal; clearing ANDs with the inverted mask so that
    // only this bit changes.
    int mask = 1 << option.ordinal();
    if (value) {
      mFlags |= mask;
    } else {
      mFlags &= ~mask;
    }
  }

  private boolean get(Flags option) {
    int mask = 1 << option.ordinal();
    return (mFlags & mask) != 0;
  }

  // ------------------------------------------------------------------------------------------
  // PUBLIC
  // ------------------------------------------------------------------------------------------

  /**
   * @return true if flags, column widths, element type and broken line height of this options are
   *         in their default state.
   */
  public boolean isEmpty() {
    // Continued element IDs are not checked, so options holding only such IDs count as empty and
    // toFormatterData drops them.
    return mFlags == 0 && mColumnWidths == null && mElementType == null && mBrokenLineHeight == 0;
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

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append("BreakContainerOptions [");
    boolean first = true;

    // Prints every flag in declaration order as name=value, then the broken line height; element
    // type, column widths and continued elements are not shown.
    for (Flags o : Flags.values()) {
      if (!first) {
        result.append(", ");
      } else {
        first = false;
      }
      result.append(o.name());
      result.append("=");
      result.append(get(o));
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

  public void addContinuedElement(long elementId) {
    if (mContinuedElements == null) {
      mContinuedElements = new HashSet<>();
    }
    // Because this is a set, adding the same ID twice keeps a single entry.
    mContinuedElements.add(elementId);
  }

  public void removeContinuedElement(long elementId) {
    if (mContinuedElements != null) {
      mContinuedElements.remove(elementId);
    }
  }

  public void addContinuedElements(BreakContainerOptions from) {
    // There is nothing to merge when the source or its set is missing, and in that case no empty
    // set is created here.
    if (from == null || from.mContinuedElements == null) {
      return;
    }

    if (mContinuedElements == null) {
      mContinuedElements = new HashSet<>();
    }

    mContinuedElements.addAll(from.mContinuedElements);
  }

  public boolean isContinuedElement(long elementId) {
    return mContinuedElements != null && mContinuedElements.contains(elementId);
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
   * This setter and the other argument-less setters below only turn their flag on; nothing in this
   * class turns those flags off again.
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

  public static Map toFormatterData(Map current, BreakContainerOptions options) {
    // Null or empty options remove any stored entry and return the map unchanged, which may still
    // be null.
    if (options == null || options.isEmpty()) {
      if (current != null) {
        current.remove(BREAK_CONTAINER_OPTIONS);
      }
      return current;
    }

    if (current == null) {
      current = new HashMap();
    }
    // Copies the continued IDs of the options already in the map into the new ones before
    // replacing them, so IDs accumulate across calls; a null stored entry is ignored by
    // addContinuedElements.
    options.addContinuedElements((BreakContainerOptions) current.get(BREAK_CONTAINER_OPTIONS));

    current.put(BREAK_CONTAINER_OPTIONS, options);

    // The type is written only when it is set, so a type stored by an earlier call stays in the
    // map when these options have none.
    if (options.getElementType() != null) {
      current.put(ElementProperties.TYPE, options.getElementType());
    }

    return current;
  }

  public static BreakContainerOptions fromFormatterData(Map formatterData) {
    // Returns null for a null map or when nothing is stored under the key; the cast fails if some
    // other kind of value is stored there.
    return formatterData == null ? null
        : (BreakContainerOptions) formatterData.get(BREAK_CONTAINER_OPTIONS);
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
