/*
 * Models a table column as a leaf element whose own data are an optional explicit index and a
 * visibility script. Property changes go through setProperty, which skips changes that alter
 * nothing and wraps the rest in an operation positioned at the parent table but bound to the
 * column object itself, so undo and redo write straight into that column. Dynamic style references
 * are added and removed through one operation class that differs only by its inverted flag.
 * Columns are created through Builder, which by default registers the built column with its parent
 * table.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.EmptyListElement;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.AbstractDynamicStyleRefOperation;
import de.dorrevia.mtext.tonic.dom.style.ColumnStyle;
import de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.Map;

/**
 * Represents a column of a {@link Table table element}.
 */
public class Column extends LeafContentElement<Table, Column, ColumnStyle, Table> {

    /**
     * Table column index starting with 0.
     */
    public Integer mIndex;

    /**
     * script that decides whether the column is visible
     */
    private Script mVisibleIf;

    /**
     * Parentless constructor; a column made this way has no table, so getIndex can only answer if
     * an explicit index was set.
     */
    private Column() {
        this(null);
    }

    protected Column(Table parent) {
        super(parent);
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitColumnStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitColumnEnd(this, currentResult);
    }

    @Override
    protected ColumnStyle createEmptyStyle() {
        return ColumnStyle.builder().setElement(this).build();
    }

    @Override
    public Class<ColumnStyle> getStyleType() {
        return ColumnStyle.class;
    }

    /**
     * An explicit index set through the builder wins. Otherwise the position in the parent table's
     * column list is used, e.g. the third entry gives 2; indexOf yields -1 for a column that is
     * not in that list, such as one built with addToTable false.
     */
    @Override
    public int getIndex() {
        if (mIndex != null) {
            return mIndex;
        }

        Table parent = getParent();
        return parent.getColumns().indexOf(this);
    }

    /**
     * Returns null instead of an operation when nothing would change: both values null, or the new
     * value equals the old. Example: visibleIf "a" set to "a" gives null, so callers must handle a
     * null result. The position is the parent table's, and the column is passed separately so undo
     * and redo can reach it.
     */
    @Override
    protected <V> SetPropertyOperation<Column, V> setProperty(V originalValue, V value, PropertySetter<Column, V> setter) {
        if ((originalValue == null && value == null) || (value != null && value.equals(originalValue))) {
            return null;
        }
        return new SetColumnPropertyOperation<>(new TreePosition(getParent()), originalValue, value, setter, this);
    }

    /**
     * The given position is not used; the operation is always positioned at the parent table.
     */
    @Override
    public AbstractDynamicStyleRefOperation addDynamicStyleRef(TreePosition position, DynamicStyleRef ref) {
        return new AddColumnDynamicStyleRefOperation(false, ref);
    }

    /**
     * Removal reuses the add operation class with inverted set to true rather than a separate
     * remove class.
     */
    @Override
    public AbstractDynamicStyleRefOperation removeDynamicStyleRef(TreePosition position, DynamicStyleRef ref) {
        return new AddColumnDynamicStyleRefOperation(true, ref);
    }

    /**
     * Marks the operation as a column operation and exposes the column via getElement, since its
     * tree position points only at the table.
     */
    private class AddColumnDynamicStyleRefOperation
            extends ContentElement<Table, EmptyListElement, Column, ColumnStyle, Table>.AddDynamicStyleRefOperation
            implements IColumnOperation {

        protected AddColumnDynamicStyleRefOperation(boolean inverted, DynamicStyleRef dynamicStyleRef) {
            super(inverted, new TreePosition(Column.this.getParent()), dynamicStyleRef);
        }

        @Override
        public AbstractElement getElement() {
            return Column.this;
        }
    }

    @Override
    public Builder getBuilder(Table parent) {
        return builder(parent);
    }

    public static Builder builder(Table parent) {
        return new Builder(parent);
    }

    /**
     * Returns a builder for this column where you can specify whether you want to automatically add the column to
     * its parent table if built.
     * @param parent the parent table for the builder
     * @param addToTable true if you want the column to be automatically added to the table
     * @return the builder
     * @see #getBuilder(Table)
     * @see #builder(Table)
     */
    public static Builder builder(Table parent, boolean addToTable) {
        return new Builder(parent, addToTable);
    }

    /**
     * Builder for column.
     */
    public static class Builder extends ContentElement.Builder<Column, Builder, Table> {
        /**
         * Defaults to true, so builder(Table) and getBuilder(Table) add the built column to the
         * table.
         */
        private boolean mAddToTable = true;

        private Builder(Table parent) {
            super(parent);
        }

        private Builder(Table parent, boolean addToTable) {
            super(parent);
            this.mAddToTable = addToTable;
        }

        /**
         * The column is added only when a parent exists and mAddToTable is set; builder(parent,
         * false) leaves the table's column list unchanged.
         */
        @Override
        public void addToParent(Column builtInstance) {
            if (mParent != null) {
                if (mAddToTable) {
                    mParent.addColumn(builtInstance);
                }
            }
        }

        @Override
        protected Column createInstance() {
            return new Column(mParent);
        }

        public Builder setIndex(int index) {
            getBuiltInstance().mIndex = index;
            return this;
        }

        /**
         * visibleIf is copied on top of what the base builder copies; the same Script object is
         * assigned, not a new one.
         */
        @Override
        public Builder copyFrom(Column instanceToCopy) {
            super.copyFrom(instanceToCopy);
            setVisibleIfScript(instanceToCopy.mVisibleIf);
            return this;
        }

        public Builder setVisibleIfScript(String visibleIf) {
            getBuiltInstance().mVisibleIf = Script.fromString(visibleIf);
            return this;
        }

        public Builder setVisibleIfScript(Script visibleIf) {
            getBuiltInstance().mVisibleIf = visibleIf;
            return this;
        }
    }

    @Override
    public Undelete<Column> createUndelete() {
        return null;
    }

    @Override
    protected Builder createCopyBuilder(Table parent) {
        return builder(parent);
    }

    /**
     * Keeps the column directly because its position identifies only the table; undo and redo
     * ignore the dom argument and apply the stored values to that column.
     */
    private class SetColumnPropertyOperation<V> extends SetPropertyOperation<Column, V> implements IColumnOperation {

        private Column mColumn;

        private SetColumnPropertyOperation(TreePosition position, V originalValue, V value, PropertySetter propertySetter, Column column) {
            super(position, originalValue, value, propertySetter);
            mColumn = column;
        }

        /**
         * Restores the original value and reports the table position as the changed place.
         */
        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            TreePosition position = getPosition();
            doModify(mColumn, getOriginalValue());
            return position;
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            TreePosition position = getPosition();
            doModify(mColumn, getValue());
            return position;
        }

        @Override
        public AbstractElement getElement() {
            return mColumn;
        }
    }

    @Attribute(name="visibleIf")
    public Script getVisibleIfScript() {
        return mVisibleIf;
    }

    public String getVisibleIf() {
        return mVisibleIf == null ? null : mVisibleIf.getScript();
    }

    /**
     * Takes the value as a String and converts it with Script.fromString, matching setVisibleIf,
     * which compares plain script text; its property name has the same text as
     * VISIBLE_IF_PROPERTY.
     */
    private static final PropertySetter VISIBLE_IF_SETTER = new PropertySetter<Column, String>() {

        @Override
        public void setProperty(Column element, String value) {
            element.mVisibleIf = Script.fromString(value);
        }

        @Override
        public String getPropertyName() {
            return "Column.VisibleIf";
        }
    };

    /**
     * Property name for setting the visibleif property.
     */
    public static final String VISIBLE_IF_PROPERTY = "Column.VisibleIf";

    /**
     * Compares the current script text with the new text, so equal texts produce no operation and
     * a null return.
     */
    public Operation setVisibleIf(String visibleIf) {
        return setProperty(getVisibleIf(), visibleIf, VISIBLE_IF_SETTER);
    }
}
