package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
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

/**
 * Represents a cell within a {@link Row}.
 */
public class Cell extends NonLeafContentElement<RowElement, Container, Cell, CellStyle, Row>
        implements ContainerParent<RowElement, Container>, RowChild<RowElement, Container>, ContainerParentContentElement {

    /**
     * Raw column span as stored. It may be a literal number or an expression. Null means a span of
     * 1.
     */
    private Script mColSpan;

    private Script mRowSpan;

    /**
     * -1 means no computed index has been set. getComputedIndex then derives one from the index
     * and the colSpan offset.
     */
    private int mComputedIndex = -1;

    /**
     * ids of header cells that are referenced
     */
    private String[] mHeaderCellIds;

    protected Cell(RowElement parent) {
        super(parent);
    }

    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitCellStart(this, userData);
    }

    @Override
    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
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

    /**
     * Returns the value for cell span calculations.
     * @return the value for column span calculations
     */
    @Attribute(name = "colSpan")
    public Script getColSpanScript() {
        return mColSpan;
    }

    /**
     * Returns the value for cell span calculations. If it is an expression, it will not be evaluated.
     * Use the instance-dependent method for that!
     * @return the value for column span calculations or null if no such value is set. Note that the default value
     * is 1 if this method returns null
     */
    public String getColSpan() {
        return mColSpan == null ? null : mColSpan.getScript();
    }

    /**
     * Returns the value that is set in the "colSpan" attribute. If that attribute is not set then the default value
     * of 1 is returned.
     * @param instance        the part instance for which the value needs to be resolved or null if the raw value shall
     *                        be returned
     * @return the value of the colspan attribute or 1 if it is not set
     */
    public int getColSpan(AbstractPartInstance<?> instance) {
        // Defaults to 1 when no value is set. Without an instance, a raw value that is not a plain
        // integer (such as an expression) throws NumberFormatException, which is swallowed, so it
        // also counts as 1.
        int result = 1;
        if (instance != null) {
            // Evaluation for the instance is left to the part instance. The script passed may be
            // null.
            result = instance.getExpressionCellSpanValue(getColSpanScript(), ScriptIdPostfix.COL_SPAN,
                    this::generateScriptId);
        } else if (mColSpan != null) {
            try {
                result = Integer.parseInt(getColSpan());
            } catch (NumberFormatException nfe) {}
        }

        // Spans below 1 are clamped. For example "0" or "-2" gives 1, and "3" gives 3.
        return result > 0 ? result : 1;
    }

    String generateScriptId(ScriptIdPostfix idPostfix) {
        return AbstractPartInstance.generateScriptID(this, null, null, idPostfix);
    }

    /**
     * Returns the value for cell span calculations.
     * @return the value for rowspan calculations
     */
    @Attribute(name = "rowSpan")
    public Script getRowSpanScript() {
        // An empty or "1" script is reported as null, so the default is left out of the serialized
        // attribute. Builder.setElement and UndeleteImpl copy through this getter, so a copy holds
        // null instead of "1", which is the same span.
        return (mRowSpan != null && !mRowSpan.getScript().isEmpty() && !"1".equals(mRowSpan.getScript()))
            ? mRowSpan : null;
    }

    /**
     * Returns the value for cell span calculations.
     * @return the calculation script for row span calculations or null if no such value is set. Note that the default
     * value is 1 if this method returns null
     */
    public String getRowSpan() {
        return mRowSpan == null ? null : mRowSpan.getScript();
    }

    /**
     * Returns the value that is set in the "rowSpan" attribute. If that attribute is not set then the default value
     * of 1 is returned.
     * @param instance        the part instance for which the value needs to be resolved or null if the raw value shall
     *                        be returned
     * @return the value of the rowspan attribute or 1 if it is not set
     */
    public int getRowSpan(AbstractPartInstance<?> instance) {
        int result = 1;
        if (instance != null) {
            // Receives the filtered script, so a raw "1" reaches the instance as null.
            result = instance.getExpressionCellSpanValue(getRowSpanScript(), ScriptIdPostfix.ROW_SPAN,
                    this::generateScriptId);
        } else if (mRowSpan != null) {
            try {
                result = Integer.parseInt(getRowSpan());
            } catch (NumberFormatException nfe) {}
        }

        // Same clamp as for colSpan: anything below 1 becomes 1.
        return result > 0 ? result : 1;
    }

    /**
     * Returns the ids of header cells. This reference to the cell ids may be null if columns do not refer to header cells.
     * @return cell ids or null
     */
    public String[] getHeaderCellIds() {
        return mHeaderCellIds;
    }

    /**
     * Returns the parent table.
     * @return the parent table or null
     */
    public Table getParentTable() {
        return Table.getParentTable(this);
    }

    /**
     * Returns the offset of this index within the row when colSpans are used.
     * @return offset when colSpans are used or 0.
     */
    public int getColSpanOffset() {
        // A cell at index 0 has no preceding cells, so its offset is 0 without scanning.
        if (getIndex() <= 0) {
            return 0;

        } else {
            // A cached value comes from IndexAndSpanShiftVisitor and reflects spans resolved per
            // instance. The fallback countColSpans uses raw values only.
            IndexAndColSpanOffset cached = (IndexAndColSpanOffset) getCachedIndex();
            return (cached != null) ? cached.getSpanShift() : countColSpans();
        }
    }

    /**
     * Sets the computed index value.
     * @param value the computed index value
     */
    public void setComputedIndex(int value) {
        this.mComputedIndex = value;
    }

    /**
     * Returns the value of the computed index of this cell. If no computed index has been set, the index plus the
     * colSpan offset is returned.
     *
     * <p>Note that the index is zero-based.</p>
     * @return zero-based computed index
     */
    @Override
    public int getComputedIndex() {
        // Example: siblings with colspans 2, 3 and 1. The third cell has index 2 and offset
        // (2-1)+(3-1)=3, so its computed index is 5.
        return mComputedIndex > -1 ? mComputedIndex : getIndex() + getColSpanOffset();
    }

    /**
     * Returns true if a computed index has been set. The computed index has been set by
     * {@link #setComputedIndex(int)}.
     * @return true if this Cell has a computed index
     */
    public boolean hasComputedIndex() {
        // Checks for exactly -1. getComputedIndex instead falls back for any value below 0.
        return mComputedIndex != -1;
    }

    @Override
    protected int getIndexValue(Object indexCacheValue) {
        // The cache value is always created by IndexAndSpanShiftVisitor.getIndexCacheValue, so
        // this cast holds.
        return ((IndexAndColSpanOffset) indexCacheValue).getIndex();
    }

    @Override
    protected IndexVisitor createIndexVisitor(PartInstancePath instancePath, int parentPartCount, PartInstancePath elementInstancePath) {
        return new IndexAndSpanShiftVisitor(instancePath, parentPartCount, elementInstancePath);
    }

    /**
     * Sets the colspan script using an {@link Operation}.
     * @param value the value
     * @return the operation that was applied
     */
    public Operation setColSpan(String value) {
        // The old value is kept in the operation so it can be undone. The string goes through
        // Script.fromString, while the int overload builds a STRING script.
        return new SetPropertyOperation<>(new TreePosition(this), mColSpan, Script.fromString(value), COLSPAN_SETTER);
    }

    /**
     * Sets the rowspan script using an {@link Operation}.
     * @param value the value
     * @return the operation that was applied
     */
    public Operation setRowSpan(String value) {
        return new SetPropertyOperation<>(new TreePosition(this), mRowSpan, Script.fromString(value), ROWSPAN_SETTER);
    }

    /**
     * Sets the colspan script using an {@link Operation}.
     * @param value the value
     * @return the operation that was applied
     */
    public Operation setColSpan(int value) {
        return new AbstractElement.SetPropertyOperation<>(new TreePosition(this), mColSpan,
                new Script(String.valueOf(value), null, ScriptType.STRING), COLSPAN_SETTER);
    }

    /**
     * Sets the rowspan script using an {@link AbstractElement.SetPropertyOperation}.
     * @param value the value
     * @return the operation that was applied
     */
    public Operation setRowSpan(int value) {
        return new SetPropertyOperation<>(new TreePosition(this), mRowSpan,
                new Script(String.valueOf(value), null, ScriptType.STRING), ROWSPAN_SETTER);
    }

    /**
     * Sets the headers IDs and applies an {@link Operation}.
     * @param value the value
     * @return the operation that was applied
     */
    public Operation setHeaderCellIds(String[] value) {
        // Unlike Builder.setHeaderCellIds, this stores the array as given, without trimming or
        // filtering.
        return new SetPropertyOperation<>(new TreePosition(this), mHeaderCellIds, value, HEADERS_SETTER);
    }

    /**
     * Sums the extra columns taken by the sibling cells before this one, using raw spans only, so
     * an expression span counts as 1. Non-cell siblings are skipped. Example: preceding spans 1, 4
     * and 2 give 0+3+1=4.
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
        } else {
            return 0;
        }
    }

    @Override
    public Builder getBuilder(RowElement parent) {
        return builder(parent);
    }


    public static Builder builder(RowElement parent) {
        return new Builder(parent);
    }

    @Override
    protected Builder createCopyBuilder(RowElement parent) {
        return builder(parent);
    }

    /**
     * Builder class for this element.
     */
    public static class Builder extends NonLeafContentElement.Builder<Cell, Builder, RowElement> {

        private Builder(RowElement parent) {
            super(parent);
        }

        @Override
        protected Cell createInstance() {
            return new Cell(mParent);
        }

        public Builder setColSpanScript(Script value) {
            return setColSpan(value);
        }

        public Builder setColSpanScript(String value) {
            return setColSpan(value);
        }

        /**
         * A null string leaves the current value in place, whereas setColSpan(Script) with null
         * clears it.
         */
        public Builder setColSpan(String value) {
            if (value != null) {
                getBuiltInstance().mColSpan = new Script(value, null, ScriptType.STRING);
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
         * A null string leaves the current value in place, whereas setRowSpan(Script) with null
         * clears it.
         */
        public Builder setRowSpan(String value) {
            if (value != null) {
                getBuiltInstance().mRowSpan = new Script(value, null, ScriptType.STRING);
            }
            return this;
        }

        public Builder setRowSpan(Script value) {
            getBuiltInstance().mRowSpan = value;
            return this;
        }

        public Builder setHeaderCellIds(String[] value) {


            // The first pass only detects entries that are null or blank after trimming. A copy is made
            // only if one is found. Otherwise the caller's array is stored itself, untrimmed.
            if (value != null) {
                boolean needCopy = false;
                for (int i = 0; i < value.length; i++) {
                    String val = value[i];
                    if (val == null || val.trim().length() == 0) {
                        needCopy = true;
                    }
                }
                if (needCopy) {

                    // Null-values or empty values not allowed for this array attribute, so we have to fix it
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

                // An empty result is stored as null, so "no headers" always reads as null.
                if (value.length == 0) {
                    value = null;
                }
            }

            getBuiltInstance().mHeaderCellIds = value;
            return this;
        }

        @Override
        public Builder setElement(Cell element) {
            super.setElement(element);
            // The header id array is shared with the source element, not copied.
            getBuiltInstance().mColSpan = element.getColSpanScript();
            getBuiltInstance().mRowSpan = element.getRowSpanScript();
            getBuiltInstance().mHeaderCellIds = element.getHeaderCellIds();
            return this;
        }
    }

    /**
     * {@link IndexVisitor} implementation that shifts the index based on the colSpan value of encountered cells.
     */
    private class IndexAndSpanShiftVisitor extends IndexVisitor {

        /**
         * Accumulates the extra width (span minus 1) of every cell counted before the searched
         * one, resolved for the current instance.
         */
        private int mColSpan;

        public IndexAndSpanShiftVisitor(PartInstancePath searchedInstancePath, int parentPartCount, PartInstancePath elementInstancePath) {
            super(searchedInstancePath, parentPartCount, elementInstancePath);
        }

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
            // Stores the plain index and the span shift together, so getIndexValue and
            // getColSpanOffset read the same visit.
            return new IndexAndColSpanOffset(getIndex(), mColSpan);
        }
    }

    /**
     * Container for the index (when colSpans have not been applied) and the offset when colSpans have been applied.
     */
    private static class IndexAndColSpanOffset {
        private final int mIndex;
        private final int mColSpanOffset;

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

    @Override
    public Undelete<Cell> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    private static class UndeleteImpl extends NonLeafContentElementUndeleteImpl<Cell, Builder> {

        protected UndeleteImpl(Cell element, Element parent) {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder() {
            // The builder starts without a parent.
            return builder(null);
        }

        @Override
        protected void initializeBuilder(Cell element, Builder builder) {
            super.initializeBuilder(element, builder);
            builder.setColSpanScript(element.getColSpanScript());
            builder.setRowSpanScript(element.getRowSpanScript());
        }
    }

    /**
     * Property name for setting the colspan property.
     */
    public static final String COLSPAN_PROPERTY = "Cell.ColSpan";

    /**
     * The setters write the fields directly, without the Builder's filtering. The
     * SetPropertyOperation instances created above use them when applying or undoing a change.
     */
    private static final PropertySetter COLSPAN_SETTER = new PropertySetter<Cell, Script>() {

        @Override
        public void setProperty(Cell element, Script value) {
            element.mColSpan = value;
        }

        @Override
        public String getPropertyName() {
            return COLSPAN_PROPERTY;
        }
    };

    /**
     * Property name for setting the rowspan property.
     */
    public static final String ROWSPAN_PROPERTY = "Cell.RowSpan";

    private static final PropertySetter ROWSPAN_SETTER = new PropertySetter<Cell, Script>() {

        @Override
        public void setProperty(Cell element, Script value) {
            element.mRowSpan = value;
        }

        @Override
        public String getPropertyName() {
            return ROWSPAN_PROPERTY;
        }
    };

    /**
     * Property name for setting the headers property.
     */
    public static final String HEADERS_PROPERTY = "Cell.Headers";

    private static final PropertySetter HEADERS_SETTER = new PropertySetter<Cell, String[]>() {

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
