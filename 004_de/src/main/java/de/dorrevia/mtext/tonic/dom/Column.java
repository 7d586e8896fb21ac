/*
 * Models a table column that is kept in its parent Table's column list and carries an optional
 * fixed index and a visibility condition script. Its Builder registers the new column with the
 * table unless told not to, and copying also carries over the visibility script. Property changes
 * and dynamic style reference changes return operations positioned at the parent table that still
 * report this column as their element through IColumnOperation. Undo and redo of a property change
 * apply the stored value to the held column object, not to one found through the dom argument.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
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

public class Column extends
  LeafContentElement<Table, Column, ColumnStyle, Table> {

  public static class Builder extends
    ContentElement.Builder<Column, Builder, Table> {

    /**
     * When false, the built column is not registered with the parent table.
     */
    private boolean mAddToTable = true;

    private Builder(Table parent) {
      super(parent);
    }

    private Builder(Table parent, boolean addToTable) {
      super(parent);
      mAddToTable = addToTable;
    }

    @Override
    public void addToParent(Column builtInstance) {
      if (mParent != null && mAddToTable) {
        mParent.addColumn(builtInstance);
      }
    }

    @Override
    protected Column createInstance() {
      return new Column(mParent);
    }

    /**
     * A fixed index takes priority over the table lookup in getIndex.
     */
    public Builder setIndex(int index) {
      getBuiltInstance().mIndex = index;
      return this;
    }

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

  public Integer mIndex;
  private Script mVisibleIf;

  private Column() {
    this(null);
  }

  protected Column(Table parent) {
    super(parent);
  }

  @Override
  public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData)
    throws DOMVisitorException {

    return visitor.visitColumnStart(this, userData);
  }

  @Override
  public DOMVisitorResult endVisit(
    DOMVisitor visitor,
    DOMVisitorResult currentResult) throws DOMVisitorException {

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

  @Override
  public int getIndex() {
    // A fixed index wins. Otherwise the result is this column's position in the parent table's
    // column list, which requires a parent table.
    if (mIndex != null) {
      return mIndex;
    }

    Table parent = getParent();

    return parent.getColumns().indexOf(this);
  }

  /**
   * Returns null when nothing changes, that is when both values are null or the new value equals
   * the original. Example: null to "x" and "x" to null both yield an operation, while "x" to "x"
   * yields null.
   */
  @Override
  protected <V> SetPropertyOperation<Column, V> setProperty(
    V originalValue,
    V value,
    PropertySetter<Column, V> setter) {

    if ((originalValue != null || value != null)
      && (value == null || !value.equals(originalValue))) {

      // The operation is positioned at the parent table, and the column itself is handed over
      // separately.
      return new SetColumnPropertyOperation<V>(
        new TreePosition(getParent()),
        originalValue,
        value,
        setter,
        this);
    }
    return null;
  }

  @Override
  public AbstractDynamicStyleRefOperation addDynamicStyleRef(
    TreePosition position,
    DynamicStyleRef ref) {

    // The given position is ignored. Adding passes inverted as false, and removal below uses the
    // same class with true.
    return new AddColumnDynamicStyleRefOperation(false, ref);
  }

  @Override
  public AbstractDynamicStyleRefOperation removeDynamicStyleRef(
    TreePosition position,
    DynamicStyleRef ref) {

    return new AddColumnDynamicStyleRefOperation(true, ref);
  }

  @Override
  public Builder getBuilder(Table parent) {
    return builder(parent);
  }

  private class AddColumnDynamicStyleRefOperation extends
    AddDynamicStyleRefOperation
    implements
    IColumnOperation {

    protected AddColumnDynamicStyleRefOperation(
      boolean inverted,
      DynamicStyleRef dynamicStyleRef) {
      super(inverted, new TreePosition(Column.this.getParent()), dynamicStyleRef);
    }

    @Override
    public AbstractElement getElement() {
      return Column.this;
    }
  }

  /**
   * Undo and redo ignore the dom argument, modify the stored column directly, and return the
   * operation's table position.
   */
  private class SetColumnPropertyOperation<V> extends
    SetPropertyOperation<Column, V>
    implements
    IColumnOperation {

    private Column mColumn;

    private SetColumnPropertyOperation(
      TreePosition position,
      V originalValue,
      V value,
      PropertySetter propertySetter,
      Column column) {

      super(position, originalValue, value, propertySetter);
      mColumn = column;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected TreePosition doUndo(Element dom) throws OperationFailedException {
      TreePosition position = getPosition();
      doModify(mColumn, getOriginalValue());
      return position;
    }

    @SuppressWarnings("unchecked")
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

  public static Builder builder(Table parent) {
    return new Builder(parent);
  }

  public static Builder builder(Table parent, boolean addToTable) {
    return new Builder(parent, addToTable);
  }

  @Override
  public Undelete<Column> createUndelete() {
    // Columns supply no undelete object.
    return null;
  }

  @Override
  protected Builder createCopyBuilder(Table parent) {
    return builder(parent);
  }

  /**
   * Raw script text, or null when no condition is set.
   */
  public String getVisibleIf() {
    return mVisibleIf == null ? null : mVisibleIf.getScript();
  }

  @Attribute(name = "visibleIf")
  public Script getVisibleIfScript() {
    return mVisibleIf;
  }

  public static final String VISIBLE_IF_PROPERTY = "Column.VisibleIf";

  /**
   * Typed on String, because setVisibleIf compares script texts; the setter turns the text back
   * into a Script.
   */
  private static final PropertySetter VISIBLE_IF_SETTER =
    new PropertySetter<Column, String>() {

      @Override
      public void setProperty(Column element, String value) {
        element.mVisibleIf = Script.fromString(value);
      }

      @Override
      public String getPropertyName() {
        return VISIBLE_IF_PROPERTY;
      }
    };

  public Operation setVisibleIf(String visibleIf) {
    return setProperty(getVisibleIf(), visibleIf, VISIBLE_IF_SETTER);
  }
}
