/*
 * Models a table cell in the document tree that holds a column span, a row span and a list of
 * header cell ids, with both spans stored as Script values. The nested Builder writes these fields
 * straight into a new instance. The public set methods instead return SetPropertyOperation objects
 * that carry the old value, the new value and one of the static PropertySetter instances that
 * assign the field. A span resolves to an integer of at least 1, either by letting a part instance
 * evaluate the script or by parsing its text. The cell's column position adds the extra columns of
 * earlier sibling cells to its own index, read from the index cache that IndexAndSpanShiftVisitor
 * fills, or else counted directly.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.ArrayList;
import java.util.Map;

public class Cell extends
  NonLeafContentElement<RowElement, Container, Cell, CellStyle, Row>
  implements ContainerParent<RowElement, Container>,
  RowChild<RowElement, Container>, ContainerParentContentElement {

  /**
   * Each setter writes into the instance under construction and returns this builder so calls can
   * be chained.
   */
  public static class Builder extends
    NonLeafContentElement.Builder<Cell, Builder, RowElement> {

    private Builder(RowElement parent) {
      super(parent);
    }

    @Override
    protected Cell createInstance() {
      return new Cell((RowElement) mParent);
    }

    /**
     * The Script and String forms both delegate to the setColSpan overloads below, so they behave
     * the same.
     */
    public Builder setColSpanScript(Script value) {
      return setColSpan(value);
    }

    public Builder setColSpanScript(String value) {
      return setColSpan(value);
    }

    /**
     * A null string leaves any span already set unchanged, while the Script overload below stores
     * null and so clears it.
     */
    public Builder setColSpan(String value) {
      if (value != null) {
        getBuiltInstance().mColSpan =
          new Script(value, null, ScriptType.STRING);
      }
      return this;
    }

    public Builder setColSpan(Script value) {
      getBuiltInstance().mColSpan = value;
      return this;
    }

    public Builder setRowSpanScript(Script value) {
      return setRowSpan(value);
    }

    public Builder setRowSpanScript(String value) {
      return setRowSpan(value);
    }

    /**
     * Same null handling as for the column span: a null string keeps the current value, while a
     * null Script clears it.
     */
    public Builder setRowSpan(String value) {
      if (value != null) {
        getBuiltInstance().mRowSpan =
          new Script(value, null, ScriptType.STRING);
      }
      return this;
    }

    public Builder setRowSpan(Script value) {
      getBuiltInstance().mRowSpan = value;
      return this;
    }

    /**
     * A first pass only checks whether any non-null entry is blank after trimming. Only then is a
     * copy built that keeps the trimmed, non-empty entries. Otherwise the array is stored as
     * given, with untrimmed text and null entries. Example: {" a ", ""} becomes {"a"}, while {" a
     * ", null} is stored unchanged.
     */
    public Builder setHeaderCellIds(String[] value) {
      if (value != null) {
        boolean needCopy = false;
        for (int i = 0; i < value.length; i++) {
          String val = value[i];
          if (val != null) {
            val = val.trim();
            if (val.length() == 0) {
              needCopy = true;
              break;
            }
          }
        }
        if (needCopy) {
          ArrayList<String> copy = new ArrayList<>();
          for (int i = 0; i < value.length; i++) {
            String val = value[i];
            if (val != null) {
              val = val.trim();
              if (val.length() > 0) {
                copy.add(val);
              }
            }
          }
          value = copy.toArray(new String[copy.size()]);
        }
        // An empty input array and a copy with every entry filtered out both end up stored as
        // null.
        if (value.length == 0) {
          value = null;
        }
      }
      getBuiltInstance().mHeaderCellIds = value;
      return this;
    }

    /**
     * After the base class copies the common state, the span and header fields are copied. The row
     * span comes through getRowSpanScript, so a blank or "1" row span is copied as null.
     */
    @Override
    public Builder setElement(Cell element) {
      super.setElement(element);
      getBuiltInstance().mColSpan = element.getColSpanScript();
      getBuiltInstance().mRowSpan = element.getRowSpanScript();
      getBuiltInstance().mHeaderCellIds = element.getHeaderCellIds();
      return this;
    }
  }

  /**
   * Property names reported by the setters at the end of the class.
   */
  public static final String COLSPAN_PROPERTY = "Cell.ColSpan";
  public static final String ROWSPAN_PROPERTY = "Cell.RowSpan";

  private Script mColSpan;
  private Script mRowSpan;
  private String[] mHeaderCellIds;
  /**
   * -1 means no index was set explicitly, and getComputedIndex then derives one.
   */
  private int mComputedIndex = -1;

  protected Cell(RowElement parent) {
    super(parent);
  }

  @Override
  public DOMVisitorResult doStartVisit(
    DOMVisitor visitor,
    Map userData) throws DOMVisitorException {

    return visitor.visitCellStart(this, userData);
  }

  @Override
  public DOMVisitorResult doEndVisit(
    DOMVisitor visitor,
    DOMVisitorResult currentResult) throws DOMVisitorException {

    return visitor.visitCellEnd(this, currentResult);
  }

  @Override
  protected CellStyle createEmptyStyle() {
    return CellStyle.builder().setElement(this).build();
  }

  @Override
  public Class<CellStyle> getStyleType() {
    return CellStyle.class;
  }

  @Attribute(name = "colSpan")
  public Script getColSpanScript() {
    return mColSpan;
  }

  /**
   * Raw script text, or null when no column span is set.
   */
  public String getColSpan() {
    return mColSpan == null ? null : mColSpan.getScript();
  }

  /**
   * With a part instance, the instance evaluates the script under an id built from this cell and
   * the COL_SPAN postfix. Without one, the script text is parsed, and text that does not parse
   * keeps the default of 1. Any result below 1 becomes 1, so "0" and "abc" both give 1, and "3"
   * gives 3.
   */
  public int getColSpan(AbstractPartInstance<?> instance) {
    int result;

    result = 1;
    if (instance != null) {
      result =
        instance.getExpressionCellSpanValue(
          getColSpanScript(),
          ScriptIdPostfix.COL_SPAN,
          this::generateScriptId);
    }
    else if (mColSpan != null) {
      try {
        result = Integer.parseInt(getColSpan());
      }
      catch (NumberFormatException e) {
      }
    }

    return result > 0 ? result : 1;
  }

  /**
   * Passed as a method reference, so the part instance can build the script id on demand. Only
   * this element and the postfix are supplied, and the two middle arguments are null.
   */
  String generateScriptId(ScriptIdPostfix idPostfix) {
    return AbstractPartInstance.generateScriptID(this, null, null, idPostfix);
  }

  /**
   * Null, empty and literal "1" scripts all report no row span. This keeps the default out of the
   * rowSpan attribute, while getRowSpan below still returns the raw text.
   */
  @Attribute(name = "rowSpan")
  public Script getRowSpanScript() {
    return mRowSpan == null
        || mRowSpan.getScript().isEmpty()
        || "1".equals(mRowSpan.getScript())
      ? null
      : mRowSpan;
  }

  public String getRowSpan() {
    return mRowSpan == null ? null : mRowSpan.getScript();
  }

  /**
   * Resolves like getColSpan(instance), except that the part instance receives the filtered
   * script, so a stored "1" reaches it as null. The parse fallback uses the raw text.
   */
  public int getRowSpan(AbstractPartInstance<?> instance) {
    int result;

    result = 1;
    if (instance != null) {
      result =
        instance.getExpressionCellSpanValue(
          getRowSpanScript(),
          ScriptIdPostfix.ROW_SPAN,
          this::generateScriptId);
    }
    else if (mRowSpan != null) {
      try {
        result = Integer.parseInt(getRowSpan());
      }
      catch (NumberFormatException e) {
      }
    }

    return result > 0 ? result : 1;
  }

  public String[] getHeaderCellIds() {
    return mHeaderCellIds;
  }

  public Table getParentTable() {
    return Table.getParentTable(this);
  }

  /**
   * Returns the number of extra columns spanned by all previous cells of this cell.
   * @return the value for the column offset.
   */
  public int getColSpanOffset() {
    // A cell at index zero or below has no earlier cells, so its offset is 0.
    if (getIndex() <= 0) {
      return 0;
    }

    // The offset cached together with the index is preferred. Siblings are counted only when no
    // cache entry exists.
    IndexAndColSpanOffset cached = (IndexAndColSpanOffset) getCachedIndex();
    if (cached != null) {
      return cached.getSpanShift();
    }

    return countColSpans();
  }

  /**
   * An explicit value overrides the derived index, and passing -1 returns to derivation.
   */
  public void setComputedIndex(int value) {
    mComputedIndex = value;
  }

  @Override
  public int getComputedIndex() {
    // Example: a cell at index 2 that follows a cell spanning 3 columns gets 2 + (3 - 1) = 4.
    return mComputedIndex > -1
      ? mComputedIndex
      : getIndex() + getColSpanOffset();
  }

  public boolean hasComputedIndex() {
    if (mComputedIndex != -1) {
      return true;
    }
    return false;
  }

  /**
   * Cache entries are IndexAndColSpanOffset pairs, so the plain index is unpacked from them.
   */
  @Override
  protected int getIndexValue(Object indexCacheValue) {
    return ((IndexAndColSpanOffset) indexCacheValue).getIndex();
  }

  /**
   * Uses a visitor that also sums spans, so a single index pass fills both the index and the
   * column offset.
   */
  @Override
  protected IndexVisitor createIndexVisitor(
    PartInstancePath instancePath,
    int parentPartCount,
    PartInstancePath elementInstancePath) {

    return new IndexAndSpanShiftVisitor(
      instancePath,
      parentPartCount,
      elementInstancePath);
  }

  /**
   * The field is not changed here. The returned operation carries the current value, the new value
   * and the setter that assigns it.
   */
  public Operation setColSpan(String value) {
    return new SetPropertyOperation<Cell, Script>(
      new TreePosition(this),
      mColSpan,
      Script.fromString(value),
      COLSPAN_SETTER);
  }

  public Operation setRowSpan(String value) {
    return new SetPropertyOperation<Cell, Script>(
      new TreePosition(this),
      mRowSpan,
      Script.fromString(value),
      ROWSPAN_SETTER);
  }

  /**
   * The number is stored as its decimal text, so 0 or negative values are accepted here and become
   * 1 only when resolved.
   */
  public Operation setColSpan(int value) {
    return new SetPropertyOperation<Cell, Script>(
      new TreePosition(this),
      mColSpan,
      new Script(String.valueOf(value), null, ScriptType.STRING),
      COLSPAN_SETTER);
  }

  public Operation setRowSpan(int value) {
    return new SetPropertyOperation<Cell, Script>(
      new TreePosition(this),
      mRowSpan,
      new Script(String.valueOf(value), null, ScriptType.STRING),
      ROWSPAN_SETTER);
  }

  /**
   * Unlike the builder setter, the array is passed on without trimming or filtering.
   */
  public Operation setHeaderCellIds(String[] value) {
    return new SetPropertyOperation<Cell, String[]>(
      new TreePosition(this),
      mHeaderCellIds,
      value,
      HEADERS_SETTER);
  }

  /**
   * Walks the parent's children up to this cell and adds span minus one for each Cell, skipping
   * any other element. Spans are resolved without a part instance, so the text is parsed. Example:
   * earlier spans of 2 and 3 give 1 + 2 = 3.
   */
  private int countColSpans() {
    if (getParent() != null) {
      ElementList<? extends Element> children = getParent().getChildren();

      int result = 0;
      for (Element e : children) {
        if (e == this) {
          break;
        }

        if (e instanceof Cell) {
          int colSpan = ((Cell) e).getColSpan(null);
          if (colSpan > 1) {
            result += colSpan - 1;
          }
        }
      }
      return result;
    }
    // A cell without a parent has no siblings and so no offset.
    return 0;
  }

  @Override
  protected Builder createCopyBuilder(RowElement parent) {
    return builder(parent);
  }

  @Override
  public Builder getBuilder(RowElement parent) {
    return builder(parent);
  }

  /**
   * Rebuilds a deleted cell from a builder that has no parent, then copies the spans back. The row
   * span passes through getRowSpanScript, so "1" comes back as null.
   */
  private static class UndeleteImpl
    extends NonLeafContentElementUndeleteImpl<Cell, Builder> {

    protected UndeleteImpl(Cell element, Element parent) {
      super(element, parent);
    }

    @Override
    protected Builder createBuilder() {
      return builder(null);
    }

    @Override
    protected void initializeBuilder(Cell element, Builder builder) {
      super.initializeBuilder(element, builder);
      builder.setColSpanScript(element.getColSpanScript());
      builder.setRowSpanScript(element.getRowSpanScript());
    }
  }

  public static Builder builder(RowElement parent) {
    return new Builder(parent);
  }

  @Override
  public Undelete<Cell> createUndelete() {
    return new UndeleteImpl(this, getParent());
  }

  /**
   * For each cell that the base visitor adds to the index, adds its extra columns, using the span
   * evaluated for the part instance current at that point of the traversal. The index and the
   * running total are then packed into one cache value.
   */
  private class IndexAndSpanShiftVisitor extends IndexVisitor {

    /**
     * Running total of extra columns, starting at 0 for each visitor.
     */
    private int mColSpan;

    public IndexAndSpanShiftVisitor(
      PartInstancePath searchedInstancePath,
      int parentPartCount,
      PartInstancePath elementInstancePath) {

      super(searchedInstancePath, parentPartCount, elementInstancePath);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void addToIndex(ContentElement element) {
      super.addToIndex(element);

      if (element instanceof Cell) {
        int colSpan = ((Cell) element).getColSpan(getCurrentInstance());

        if (colSpan > 1) {
          mColSpan += colSpan - 1;
        }
      }
    }

    @Override
    protected Object getIndexCacheValue() {
      return new IndexAndColSpanOffset(getIndex(), mColSpan);
    }
  }

  /**
   * Immutable pair of the index and the span offset, stored as one index cache entry.
   */
  private static class IndexAndColSpanOffset {
    private final int mIndex, mColSpanOffset;

    IndexAndColSpanOffset(int index, int spanShift) {
      mIndex = index;
      mColSpanOffset = spanShift;
    }

    public int getIndex() {
      return mIndex;
    }

    public int getSpanShift() {
      return mColSpanOffset;
    }
  }

  /**
   * These static setters assign the private fields directly. The operations above carry them along
   * with a property name.
   */
  private static final PropertySetter COLSPAN_SETTER =
    new PropertySetter<Cell, Script>() {

      @Override
      public void setProperty(Cell element, Script value) {
        element.mColSpan = value;
      }

      @Override
      public String getPropertyName() {
        return COLSPAN_PROPERTY;
      }
    };

  private static final PropertySetter ROWSPAN_SETTER =
    new PropertySetter<Cell, Script>() {

      @Override
      public void setProperty(Cell element, Script value) {
        element.mRowSpan = value;
      }

      @Override
      public String getPropertyName() {
        return ROWSPAN_PROPERTY;
      }
    };

  public static final String HEADERS_PROPERTY = "Cell.Headers";

  private static final PropertySetter HEADERS_SETTER =
    new PropertySetter<Cell, String[]>() {

      @Override
      public void setProperty(Cell element, String[] value) {
        element.mHeaderCellIds = value;
      }

      @Override
      public String getPropertyName() {
        return HEADERS_PROPERTY;
      }
    };
}
