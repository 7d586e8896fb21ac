/*
 * Shows a grid action, which holds a list of values, as an SWT table and writes cell edits back to
 * that action. GridWidgetFactory builds the table with one column per sub-action and keeps a list
 * of ModelItem rows in the table's data. applyValues rebuilds those rows from the action's VALUES
 * through the converter registered for the action code, which turns each value into a row and
 * back. A click on a cell opens a combo or spinner over it through TableMouseAdapter.
 * GridItemControlHandler then writes the edited text into the cell, rebuilds the row's value and
 * performs the action with it. The table-data keys for the store list and the clicked column are
 * state shared by these classes, so the store must be attached before any rows are added.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PropertiesFactory;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TabType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnderlineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue.Unit;
import de.dorrevia.mtext.tonic.editor.DocumentEditorUI;
import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.AbstractAction.Role;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.CaretFocusContext;
import de.dorrevia.mtext.tonic.ui.common.ComplexAction;
import de.dorrevia.mtext.tonic.ui.common.GridActionParameter;
import de.dorrevia.mtext.tonic.ui.common.UIElement;
import de.dorrevia.mtext.tonic.ui.common.UIElement.Property;
import de.dorrevia.mtext.tonic.ui.common.UIPropertyValue;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Keeps the table in step with the action: a change of VALUES rebuilds the rows, and selecting a
 * row publishes that row's key as the action's PARAMETER.
 */
public class GridActionAdapter extends AbstractWidgetActionAdapter
{
   /**
    * Maps one value type to a table row and back. setAction supplies the sub-actions, whose order
    * matches the column order, and setSpinnerLimits may narrow a cell spinner by neighbouring
    * rows.
    */
   private static interface TableItemConverter<V>
   {
      TableItem convert(V object, Table parent);

      V deconvert(TableItem item);

      void setAction(ComplexAction action);

      void setSpinnerLimits(UnitValueSpinner spinner,
                            List<ModelItem> itemStore,
                            int selectionIndex,
                            Unit limitUnit);

   }

   /**
    * Pairs one table row with the key of its value, which is the value's index in the action's
    * VALUES list, and with the converter that built the row. The TableItem is created in the
    * constructor, so rows are appended in the order items are made and a ModelItem's position in
    * the store equals its table row.
    */
   static class ModelItem<V>
   {
      private final int mKey;
      private final TableItemConverter<V> mConverter;

      private final TableItem mItem;

      public ModelItem(V value, int key, TableItemConverter<V> converter, Table parent)
      {
         mKey = key;
         mConverter = converter;
         mItem = mConverter.convert(value, parent);
      }

      public TableItemConverter<V> getConverter()
      {
         return mConverter;
      }

      /**
       * Reads the value back from the row's current cell texts, so it reflects edits already
       * written into the cells.
       */
      public V deconvert()
      {
         return mConverter.deconvert(mItem);
      }

      public int getKey()
      {
         return mKey;
      }

      public TableItem getTableItem()
      {
         return mItem;
      }
   }

   /**
    * Shows a tab as position, tab type and underline style; the type and style appear as display
    * names taken from sub-actions 1 and 2.
    */
   private static class TabItemConverter extends AbstractTableItemConverter<Tab>
   {
      @Override
      public TableItem convert(Tab value, Table parent)
      {
         TableItem item = new TableItem(parent, SWT.NONE);
         // The position is printed in the unit it carries, not converted to a common unit.
         String unitValue = value.getPosition().toString(value.getPosition().getUnit());
         String localized = UnitValueActionAdapter.localize(unitValue);
         item.setText(0, localized);
         item.setText(1, getValueName(value.getTabType(), 1));
         item.setText(2, getValueName(value.getUnderlineStyle(), 2));
         return item;
      }

      @Override
      public Tab deconvert(TableItem item)
      {
         // The first sub-action's first value only supplies the unit passed to the parse of the
         // position text.
         Action subAction = getActions().get(0);
         String unitValueText = UnitValueActionAdapter.delocalize(item.getText(0));
         UnitValue unitValue = getUnitValue(unitValueText, subAction);

         // A type or style name with no match among its sub-action's values becomes null here.
         return new Tab(unitValue,
               (TabType) getValue(item.getText(1), 1),
               (UnderlineStyle) getValue(item.getText(2), 2));
      }

      @Override
      public void setSpinnerLimits(UnitValueSpinner spinner,
                                   List<ModelItem> itemStore,
                                   int selectionIndex,
                                   Unit limitUnit)
      {
         // The first tab has no lower neighbour and the last no upper one, so those bounds are
         // left as the spinner had them; a single tab gets neither.
         if (selectionIndex > 0)
         {
            spinner.setMinimum(getSpinnerLimit(-1, itemStore, selectionIndex, limitUnit));
         }
         if (selectionIndex < itemStore.size() - 1)
         {
            spinner.setMaximum(getSpinnerLimit(1, itemStore, selectionIndex, limitUnit));
         }
      }

      /**
       * Direction -1 reads the previous tab and +1 the next one. Subtracting direction times the
       * step moves one step inward from the neighbour, so tabs cannot meet or cross. For example,
       * with neighbours at 2 and 5 and a step of 0.5 in the target unit, the middle tab may range
       * from 2.5 to 4.5; the result is never below 0.
       */
      private static UnitValue getSpinnerLimit(int direction,
                                               List<ModelItem> modelItems,
                                               int selectionIndex,
                                               UnitValue.Unit targetUnit)
      {
         ModelItem modelItem = modelItems.get(selectionIndex + direction);
         UnitValue adjacent = ((Tab) modelItem.deconvert()).getPosition();

         double step = direction * DocumentEditorUI.getSpinnerStep(targetUnit);
         double limit = Math.max(0, adjacent.getValue(targetUnit) - step);
         return UnitValue.valueOf(limit, targetUnit);
      }
   }

   /**
    * Shows a column definition as its number, width and gap, keeping the rule line style in the
    * row's data because it has no cell.
    */
   private static class ColumnItemConverter extends AbstractTableItemConverter<ColumnDefinition>
   {
      @Override
      public TableItem convert(ColumnDefinition definition, Table parent)
      {
         TableItem item = new TableItem(parent, SWT.NONE);
         // The item was just added, so the item count gives a 1-based column number; deconvert
         // ignores this cell.
         item.setText(0, String.valueOf(parent.getItemCount()));
         String widthText;
         UnitValue value = definition.getWidth();
         if (value != null)
         {
            widthText = UnitValueActionAdapter.localize(value.toString(value.getUnit()));
         }
         else
         {
            // A null width shows as a dash; deconvert yields null whenever the cell text does not
            // parse.
            widthText = "-";
         }
         item.setText(1, widthText);

         String gapText;
         value = definition.getGap();
         if (value != null)
         {
            gapText = UnitValueActionAdapter.localize(value.toString(value.getUnit()));
         }
         else
         {
            gapText = "-";
         }
         item.setText(2, gapText);
         item.setData("rule", definition.getRule());
         return item;
      }

      @Override
      public ColumnDefinition deconvert(TableItem item)
      {
         String widthText = UnitValueActionAdapter.delocalize(item.getText(1));
         UnitValue width = null;
         try
         {
            // Parsed with no default unit; on failure the width stays null.
            width = UnitValue.parse(widthText, null);
         }
         catch (ParseException e)
         {
            // no width definition
         }

         String gapText = UnitValueActionAdapter.delocalize(item.getText(2));
         UnitValue gap = null;
         try
         {
            gap = UnitValue.parse(gapText, null);
         }
         catch (ParseException e)
         {
            // no gap definition
         }

         // The rule comes from the row data set in convert, not from any cell.
         return PropertiesFactory.createColumnDefinition(width, gap, (LineStyle) item.getData("rule"));
      }

   }

   /**
    * Holds a copy of the current sub-action list, indexed by column, and maps between values and
    * the display names those sub-actions offer.
    */
   private static abstract class AbstractTableItemConverter<V> implements TableItemConverter<V>
   {
      private List<Action> mActions;

      @Override
      public void setAction(ComplexAction action)
      {
         // Cleared first so that a null action leaves no sub-actions from an earlier grid; the
         // list is copied rather than kept.
         mActions = null;
         if (action != null)
         {
            mActions = new ArrayList<Action>();
            mActions.addAll(action.getActions());
         }
      }

      protected List<Action> getActions()
      {
         return mActions;
      }

      /**
       * Looks up the display name of obj among the VALUES of the sub-action for the column,
       * comparing with equals. With no sub-actions or no match it falls back to obj.toString().
       */
      protected String getValueName(Object obj, int column)
      {
         if (mActions == null)
         {
            return obj.toString();
         }
         Action subAction = mActions.get(column);
         List<Object> values = subAction.getProperty(Action.VALUES);
         for (Object value : values)
         {
            UIPropertyValue propValue = (UIPropertyValue) value;
            if (propValue.getPropertyValue().equals(obj))
            {
               return propValue.getPropertyName();
            }
         }
         return obj.toString();
      }

      /**
       * Reverse of getValueName, matching by display name; returns null when there are no
       * sub-actions or no name matches.
       */
      protected Object getValue(String valueName, int column)
      {
         if (mActions == null)
         {
            return null;
         }
         Action subAction = mActions.get(column);
         List<Object> values = subAction.getProperty(Action.VALUES);
         for (Object value : values)
         {
            UIPropertyValue propValue = (UIPropertyValue) value;
            if (propValue.getPropertyName().equals(valueName))
            {
               return propValue.getPropertyValue();
            }
         }
         return null;
      }

      /**
       * Parses cell text into a unit value, taking the default unit from the action's first value;
       * text that does not parse gives null.
       */
      protected UnitValue getUnitValue(String text, Action action)
      {
         // determine unit from the first value of the action...
         Unit unit = ((UnitValue) action.getProperty(Action.VALUES).get(0)).getUnit();

         // determine UnitValue from cell text...
         UnitValue result;
         try
         {
            result = UnitValue.parse(text, unit);
         }
         catch (ParseException e)
         {
            result = null;
         }
         return result;
      }

      /**
       * No limits by default; only tabs constrain a cell by its neighbours.
       */
      @Override
      public void setSpinnerLimits(UnitValueSpinner spinner,
                                   List<ModelItem> itemStore,
                                   int selectionIndex,
                                   Unit limitUnit)
      {
      // empty
      }
   }

   /**
    * Table-data key under which mouseDown stores the clicked column index for
    * GridItemControlHandler.
    */
   private static final String TABLE_DATA_COLUMN = "column";
   /**
    * Table-data key of the ModelItem list, whose order matches the table rows.
    */
   private static final String TABLE_DATA_MODEL_ITEM_LIST = "store";

   /**
    * There is one converter instance per action code, shared by every grid with that code.
    * setAction replaces its sub-actions, so all such tables see the action of the last one still
    * open, or null once all of them are disposed. Only tabs and columns have converters.
    */
   private static final Map<ActionCode, TableItemConverter> ITEM_CONVERTERS = new EnumMap<ActionCode, TableItemConverter>(
         ActionCode.class);

   /**
    * Converters are looked up by the grid action's code in initColumns and getGridModelItem.
    */
   static
   {
      ITEM_CONVERTERS.put(ActionCode.CHANGE_PAR_TABS, new TabItemConverter());
      ITEM_CONVERTERS.put(ActionCode.CHANGE_COLUMNS, new ColumnItemConverter());
   };

   /**
    * The grid actions currently open per action code, in the order their tables were created.
    */
   private static final Map<ActionCode, List<ComplexAction>> OPEN_ACTIONS = new EnumMap<ActionCode, List<ComplexAction>>(
         ActionCode.class);

   /**
    * Builds the table for a grid action; the store list is attached before the columns and editors
    * so that later code can rely on it.
    */
   public static class GridWidgetFactory extends AbstractWidgetActionAdapter.AbstractWidgetFactory
   {
      GridWidgetFactory(Composite parent)
      {
         super(parent);
      }

      @Override
      public Widget createWidget(Action action, Composite parent)
      {
         ComplexAction gridAction = (ComplexAction) action;
         // NO_SCROLL leaves sizing to the surrounding layout, which layoutParentPage redoes when
         // the row count changes; FULL_SELECTION lets a click anywhere in a row select it.
         Table table = new Table(parent, SWT.NO_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
         table.setLinesVisible(true);
         table.setHeaderVisible(true);
         table.setData(TABLE_DATA_MODEL_ITEM_LIST, new ArrayList<ModelItem>());

         List<Action> actions = gridAction.getActions();

         initColumns(table, gridAction);

         // One editor per table: each click replaces the control it holds.
         TableEditor editor = new TableEditor(table);
         editor.horizontalAlignment = SWT.LEFT;
         editor.grabHorizontal = true;
         // grabHorizontal makes the editor fill the cell, with 50 pixels as its smallest width.
         editor.minimumWidth = 50;

         initEditors(table, editor, actions);
         return table;
      }

      private void initColumns(Table table, ComplexAction action)
      {
         ActionCode code = (ActionCode) action.getCode();
         TableItemConverter converter = ITEM_CONVERTERS.get(code);
         // The action is registered and the shared converter pointed at it before any rows are
         // converted, so names are looked up in this grid's sub-actions.
         List<ComplexAction> open = OPEN_ACTIONS.computeIfAbsent(code, c -> new ArrayList<ComplexAction>());
         open.add(action);
         converter.setAction(action);
         // When the table goes away, the shared converter gets the action of a grid still open, or
         // releases its action when none is left.
         table.addDisposeListener(e -> {
            open.remove(action);
            converter.setAction(open.isEmpty() ? null : open.get(open.size() - 1));
         });
         List<Action> actions = action.getActions();
         // Column order follows sub-action order, which the converters' column indexes rely on.
         for (Action subAction : actions)
         {
            TableColumn column = new TableColumn(table, SWT.NONE);
            column.setWidth(100);
            column.setText(subAction.getProperty(Action.TITLE));
         }
      }

      private void initEditors(Table table, TableEditor editor, List<Action> actions)
      {
         table.addMouseListener(new TableMouseAdapter(editor, actions));
      }
   }

   /**
    * Opens an editor over the clicked cell of the selected row, using the sub-action at that
    * column index.
    */
   static class TableMouseAdapter extends MouseAdapter
   {
      private final TableEditor mTableEditor;
      private final List<Action> mActions;

      public TableMouseAdapter(TableEditor tableEditor, List<Action> actions)
      {
         mTableEditor = tableEditor;
         mActions = actions;
      }

      @Override
      public void mouseDown(MouseEvent e)
      {
         Table table = (Table) e.widget;
         Point point = new Point(e.x, e.y);
         TableItem item = table.getItem(point);
         if (item == null)
         {
            // no item clicked
            return;
         }

         // Editing works on the selected row; the column comes from where the click fell within
         // it.
         int row = table.getSelectionIndex();
         if (row == -1)
         {
            // no row selected, editing not supported
            return;
         }

         int column = getColumn(table, point);
         // Stored so that GridItemControlHandler later knows which cell to write.
         table.setData(TABLE_DATA_COLUMN, column);
         Control cellEditor = mTableEditor.getEditor();
         if (cellEditor != null)
         {
            // Any earlier editor is disposed even when the new cell gets none, so at most one
            // editor exists per table.
            cellEditor.dispose();
         }
         cellEditor = createCellEditor(table, mActions.get(column), item.getText(column), row);
         if (cellEditor != null)
         {
            mTableEditor.setEditor(cellEditor, item, column);
            // Losing focus only hides the editor; applyValue shows it again after performing the
            // action.
            cellEditor.addFocusListener(new FocusAdapter()
            {
               @Override
               public void focusLost(FocusEvent fe)
               {
                  Control control = (Control) fe.widget;
                  control.setVisible(false);
               }
            });

            cellEditor.setFocus();
         }
      }

      /**
       * The column is found from the cell bounds of the first selected row.
       */
      private int getColumn(Table table, Point point)
      {
         // no cell selection supported, get currently selected row...
         TableItem item = table.getSelection()[0];
         return getColumn(item, point);
      }

      private int getColumn(TableItem item, Point point)
      {
         Table table = item.getParent();
         for (int i = 0; i < table.getColumnCount(); i++)
         {
            Rectangle rect = item.getBounds(i);
            if (rect.contains(point))
            {
               return i;
            }
         }
         // A point outside every cell, such as past the last column, falls back to column 0.
         return 0;
      }

      private Control createCellEditor(Table table, Action action, String text, int row)
      {
         // An unset ENABLED counts as enabled; only an explicit FALSE blocks editing.
         boolean enabled = !Boolean.FALSE.equals(action.getProperty(AbstractAction.ENABLED));
         if (!enabled)
         {
            // not editable...
            return null;
         }

         Control cellEditor;
         Role role = action.getRole();
         // LIST sub-actions get a combo and unit-value ones a spinner; labels and other roles
         // return null, so the click opens nothing.
         switch (role)
         {

         case LIST:
         {
            cellEditor = createCombo(table, action, text, row);
            break;
         }

         case UNIT_VALUE:
         case UNIT_VALUE_AND_RELATIVE:
         {
            cellEditor = createSpinner(table, action, text, row);
            break;
         }

         default:
            // no editor for label and not supported widget types
            return null;
         }

         return cellEditor;
      }

      /**
       * Builds a unit spinner for the cell, bounded through the row's converter, then selects the
       * parsed cell value.
       */
      private UnitValueSpinner createSpinner(Table table, Action action, String text, int row)
      {
         GridUnitValueActionAdapter.GridSpinnerWidgetFactory factory = new GridUnitValueActionAdapter.GridSpinnerWidgetFactory(table, row);
         GridUnitValueActionAdapter adapter = new GridUnitValueActionAdapter(factory, action, null);
         UnitValueSpinner spinner = adapter.getUnitValueSpinner();

         // parse value from text representation in cell...
         UnitValue value;
         try
         {
            // The cell text is delocalized and parsed with no default unit; text that fails to
            // parse gives null.
            value = UnitValue.parse(UnitValueActionAdapter.delocalize(text), null);
         }
         catch (ParseException e)
         {
            value = null;
         }

         // Limits are computed in the cell's own unit, or in the spinner default unit when the
         // text did not parse.
         UnitValue.Unit limitUnit = value != null ? value.getUnit() : DocumentEditorUI.SPINNER_DEFAULT_UNIT;

         // establish limits by neighbors...
         int selectionIndex = table.getSelectionIndex();
         @SuppressWarnings("unchecked")
         final List<ModelItem> itemStore = (List<ModelItem>) table.getData(TABLE_DATA_MODEL_ITEM_LIST);
         // For tabs this bounds the value between the neighbouring tab positions; for columns it
         // leaves the spinner as created. Limits are applied before the selection.
         itemStore.get(selectionIndex).getConverter().setSpinnerLimits(spinner, itemStore, selectionIndex, limitUnit);

         spinner.setSelection(value);

         return spinner;
      }

      private IconTextCombo createCombo(Table table, Action action, String value, int row)
      {
         GridComboActionAdapter.GridComboWidgetFactory factory = new GridComboActionAdapter.GridComboWidgetFactory(table, row);
         GridComboActionAdapter adapter = new GridComboActionAdapter(factory, action, null);
         IconTextCombo combo = adapter.getCombo();
         // The combo starts from the cell's display name, not the underlying value.
         combo.setText(value);
         return combo;

      }

   }

   public GridActionAdapter(WidgetFactory widgetFactory,
                            Action action,
                            Class resourceAccessor)
   {
      super(widgetFactory, action, resourceAccessor);
   }

   @Override
   protected void initUI()
   {
      // Rows are filled from the action's current VALUES once the base setup has run.
      super.initUI();
      applyValues(getAction().getProperty(Action.VALUES));
   }

   @Override
   protected void applyEnabled(boolean value)
   {
      getTable().setEnabled(value);
   }

   Table getTable()
   {
      return findWidgetClass(getWidget(), Table.class);
   }

   @Override
   <T extends Widget> Class<T> getWidgetClass()
   {
      return (Class<T>) Table.class;
   }

   @SuppressWarnings("unchecked")
   @Override
   public <T> void propertyChange(UIElement action,
                                  Property<T> property,
                                  T oldValue,
                                  T newValue)
   {
      // Rows are rebuilt before the base class handles the change.
      if (Action.VALUES.equals(property))
      {
         List<Object> values = (List<Object>) newValue;
         applyValues(values);
      }
      super.propertyChange(action, property, oldValue, newValue);
   }

   /**
    * Rebuilds every row from values, giving each one the key of its index.
    */
   private void applyValues(List<Object> values)
   {
      Table table = getTable();
      // Clearing the selection first makes widgetSelected set PARAMETER to null, so no key of an
      // old row survives the rebuild.
      table.deselectAll();
      widgetSelected();
      table.removeAll();

      @SuppressWarnings("unchecked")
      List<ModelItem> itemStore = (List<ModelItem>) table.getData(TABLE_DATA_MODEL_ITEM_LIST);
      // Old row count, compared with the new one to decide whether the page needs layout.
      int itemCount = itemStore.size();
      int valueCount = 0;

      itemStore.clear();
      if (values != null)
      {
         valueCount = values.size();
         for (int i = 0; i < values.size(); i++)
         {
            ModelItem item = getGridModelItem((ActionCode) getAction().getCode(), values.get(i), table, i);
            itemStore.add(item);
         }
      }
      // Layout is redone only when the row count changes; 3 rows replaced by 3 skip it, 3 replaced
      // by 4 run it.
      if (itemCount != valueCount)
      {
         layoutParentPage(table.getParent());
      }
   }

   /**
    * Lays out each composite from the given one upward, stopping below the first ScrolledComposite
    * or at the top of the tree.
    */
   private void layoutParentPage(Composite element)
   {
      while (element != null && !(element instanceof ScrolledComposite))
      {
         element.layout();
         element = element.getParent();
      }

   }

   /**
    * Returns null when the code has no converter.
    */
   private ModelItem getGridModelItem(ActionCode code, Object object, Table table, int index)
   {
      ModelItem item = null;
      TableItemConverter converter = ITEM_CONVERTERS.get(code);
      if (converter != null)
      {
         item = new ModelItem(object, index, converter, table);
      }
      return item;
   }

   /**
    * Publishes the selected row's key as the action's PARAMETER, or null when no row is selected.
    */
   @Override
   protected void widgetSelected()
   {
      Table table = getTable();
      ModelItem item = null;
      int row = table.getSelectionIndex();
      if (row != -1)
      {
         List<ModelItem> store = (List<ModelItem>) table.getData(TABLE_DATA_MODEL_ITEM_LIST);
         item = store.get(row);
      }
      getAction().setProperty(Action.PARAMETER, item == null ? null : item.getKey());
   }

   /**
    * Supplies the editor's current text to be written into the cell.
    */
   interface GridItemStringValueProvider
   {
      String getValue();
   }

   /**
    * Writes an editor's value into its cell and performs the action with the rebuilt row value.
    */
   static class GridItemControlHandler implements AbstractWidgetActionAdapter.ActionValueUpdater
   {
      private final Control mControl;
      private final Action mAction;
      private final GridItemStringValueProvider mValueProvider;
      /**
       * Counts nested update calls so that isUpdatingValue reports true during any of them.
       */
      private int mIsUpdating;
      /**
       * Row fixed at construction; a negative value means the current selection is used instead.
       */
      private final int mGridRow;

      public GridItemControlHandler(Control control, Action action, int gridRow, GridItemStringValueProvider valueProvider)
      {
         mControl = control;
         mAction = action;
         mGridRow = gridRow;
         mValueProvider = valueProvider;
         mIsUpdating = 0;
      }

      private void applyValue()
      {
         Table table = (Table) mControl.getParent();
         // The column recorded by the last mouseDown on this table.
         int column = (Integer) table.getData(TABLE_DATA_COLUMN);
         int row = mGridRow > -1 ? mGridRow : table.getSelectionIndex();
         if (row != -1)
         {
            @SuppressWarnings("unchecked")
            List<ModelItem> itemStore = (List<ModelItem>) table.getData(TABLE_DATA_MODEL_ITEM_LIST);
            ModelItem item = itemStore.get(row);
            TableItem tableItem = item.getTableItem();
            tableItem.setText(column, mValueProvider.getValue());
            // The whole row is deconverted, so the parameter carries the full edited value paired
            // with the row's key.
            GridActionParameter parameter = new GridActionParameter(item.getKey(), item.deconvert());

            mAction.setProperty(Action.PARAMETER, parameter);
            // The caret focus context stays pushed only while the action runs; the pop in finally
            // keeps pushes and pops paired even when perform throws.
            ContextRegistry.getInstance().push(CaretFocusContext.class, CaretFocusContext.INSTANCE);
            try
            {
               mAction.perform();
            }
            finally
            {
               ContextRegistry.getInstance().pop(CaretFocusContext.class);
            }
            // The editor was hidden when it lost focus, so it is shown and focused again after the
            // action.
            mControl.setVisible(true);
            mControl.setFocus();
         }
      }

      @Override
      public void update()
      {
         // Counted rather than flagged so that a nested update does not clear the state of the
         // outer one.
         mIsUpdating++;
         try
         {
            applyValue();
         }
         finally
         {
            mIsUpdating--;
         }
      }

      @Override
      public boolean isUpdatingValue()
      {
         if (mIsUpdating > 0)
         {
            return true;
         }
         return false;
      }
   }

}
