/*
 * A modal, resizable JFace dialog that edits one row of values, with each value shown as its own
 * table column. Subclasses supply the array type, default values, cell editors and cell modifier.
 * The constructor builds the row array: it reserves mColumnShift leading slots, copies in the
 * input values, then adds new values until the row reaches the element's "columns" count.
 * createDialogArea builds one column per slot. The add and remove buttons rebuild the content,
 * column property and editor arrays together and re-set the viewer input. Editor focus and key
 * events keep mSelectedColumnIndex current and decide when the remove button is enabled.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.common.syntax.Values;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;

public abstract class ColumnValuesDialog extends Dialog {
  /**
   * Width returned by getPreferredColumnWidth unless a subclass overrides it.
   */
  protected static final int DEFAULT_COLUMN_PIXEL_WIDTH = 120;

  /**
   * Number of leading slots that show no input value: they get a blank header, the property name
   * "" and no cell editor. With a shift of 1, input value 0 sits in table column 1, labelled
   * "Column 1".
   */
  protected final int mColumnShift;

  TableViewer tableViewer;

  ICellModifier mCellModifier;

  /**
   * One name per slot, kept the same length as the content array: the slot index as a string for
   * editable slots, "" for shifted ones. The viewer passes this name to the cell modifier.
   */
  String[] columnProperties;

  /**
   * Parallel to columnProperties and the content array; null in the shifted slots.
   */
  CellEditor[] mCellEditors;

  Values mValues;

  /**
   * Wraps the array the viewer shows as its single row; add and remove replace it with a new
   * wrapper rather than resizing it.
   */
  private RootElement mInput;

  private Table table;

  /**
   * Index, read from the column's data, of the column whose editor last gained focus, and the
   * column the remove button deletes; -1 until any editor has gained focus.
   */
  private int mSelectedColumnIndex = -1;

  // Remove column button
  Button mRemoveButton;

  /**
   * True from an editor control's focus gain until its focus loss.
   */
  private boolean mEditorIsInFocus = false;

  /**
   * Set by the editor key listener so that the next focus loss disables the remove button;
   * editorDeactivated clears it.
   */
  private boolean mFocusLostByKeyboard = false;

  /**
   * Example: a "columns" property of 4, two input values and a shift of 1 give addColumns 2 and an
   * array of 5. Slots 1 and 2 get the input, slots 3 and 4 get createNewValue(3) and
   * createNewValue(4), and slot 0 keeps whatever getInputTypeArray put there. The abstract methods
   * run from this constructor before any subclass field initializers, so they must not rely on
   * subclass fields.
   */
  protected ColumnValuesDialog(Shell parentShell, Values input, ISyntaxElement syntaxElement, int columnShift) {
    super(parentShell);
    setShellStyle(SWT.APPLICATION_MODAL | SWT.MAX | SWT.MIN | SWT.CLOSE | SWT.RESIZE);
    int columns = getColumnsCount(syntaxElement);
    mColumnShift = columnShift;
    // A null input is treated as an empty one.
    Object[] data = input == null ? new Object[0] : input.toArray();
    int addColumns = 0;
    // Extra values are only ever added; an input longer than "columns" is kept whole.
    if (columns > data.length) {
      addColumns = columns - data.length;
    }
    Object[] tableData = getInputTypeArray(mColumnShift + data.length + addColumns);
    mInput = new RootElement(tableData);
    // RootElement holds this same array, so copying into it after wrapping still fills the row.
    System.arraycopy(data, 0, tableData, mColumnShift, data.length);
    // fill missing columns
    for (int i = mColumnShift + data.length; i < mColumnShift + data.length + addColumns; i++) {
      // Keeps any value getInputTypeArray already placed in the slot.
      if (tableData[i] == null) {
        tableData[i] = createNewValue(i);
      }
    }
    mCellModifier = getCellModifier();
  }

  /**
   * A missing or non-Integer "columns" value counts as 0, so no columns are added. The element
   * itself must not be null.
   */
  private int getColumnsCount(ISyntaxElement element) {
    Object columnsValue = element.getPropertyValue("columns");
    if (columnsValue == null || !(columnsValue instanceof Integer)) {
      return 0;
    }
    return (Integer) columnsValue;
  }

  /**
   * The fixed 700x200 size is set after super.create, so it replaces the size the shell computed.
   */
  public void create() {
    super.create();
    getShell().setText(getDialogTitle());
    getShell().setSize(700, 200);
  }

  protected Control createDialogArea(Composite parent) {
    Composite comp = new Composite(parent, SWT.NONE);
    comp.setLayout(new GridLayout());
    comp.setLayoutData(new GridData(GridData.FILL_BOTH));
    // Includes the shifted slots, so there is one column and one editor entry per array slot.
    int valuesSize = mInput.getLength();
    mCellEditors = new CellEditor[valuesSize];
    columnProperties = new String[valuesSize];
    tableViewer = new TableViewer(comp, SWT.FULL_SELECTION);
    table = tableViewer.getTable();
    table.setLayoutData(new GridData(GridData.FILL_BOTH));
    table.setHeaderVisible(true);
    // remove default listener
    Listener[] listeners = table.getListeners(SWT.MeasureItem);
    for (Listener listener : listeners) {
      table.removeListener(SWT.MeasureItem, listener);
    }
    
    // Show remove enabled button, if a table cell has a focus
    table.addMouseListener(new MouseListener() {
      public void mouseUp(MouseEvent e) {}

      // Uses the focus flag as it stands when the press arrives, so the button is enabled only
      // while a cell editor is focused.
      public void mouseDown(MouseEvent e) {
        if (mEditorIsInFocus) {
          mRemoveButton.setEnabled(true);
        } else {
          mRemoveButton.setEnabled(false);
        }
      }

      public void mouseDoubleClick(MouseEvent e) {}
    });

    for (int editorIndex = 0; editorIndex < valuesSize; editorIndex++) {
      createTableColumn(editorIndex);

      if (editorIndex < mColumnShift) {
        columnProperties[editorIndex] = "";
        mCellEditors[editorIndex] = null;
      }
      else {
        columnProperties[editorIndex] = String.valueOf(editorIndex);
        CellEditor cellEditor = getCellEditor(table);
        mCellEditors[editorIndex] = cellEditor;
        // The listener keeps the TableColumn, whose data holds the index that editorActivated
        // reads.
        setEditorListener(cellEditor, table.getColumn(editorIndex));

        cellEditor.getControl().addKeyListener(getCellEditorKeyListener());
      }
    }
    // Providers and column properties are set before setInput, which fills the table using them.
    tableViewer.setContentProvider(getContentProvider());
    tableViewer.setLabelProvider(getLabelProvider());
    tableViewer.setColumnProperties(columnProperties);
    tableViewer.setInput(mInput);

    if (mCellModifier != null) {
      tableViewer.setCellModifier(getCellModifier());
    }
    if (mCellEditors != null) {
      tableViewer.setCellEditors(mCellEditors);
    }
    createButtons(comp);
    return comp;
  }

  protected void createButtons(Composite parent) {
    Composite buttonsComp = new Composite(parent, SWT.NONE);
    // Two-column grid, aligned to the right end of the dialog.
    buttonsComp.setLayout(new GridLayout(2, false));
    GridData gd = new GridData();
    gd.horizontalAlignment = SWT.END;
    buttonsComp.setLayoutData(gd);

    createAddButton(buttonsComp);
    createRemoveButton(buttonsComp);
  }

  // Button to append a new column
  private void createAddButton(Composite parent) {
    Button addButton = new Button(parent, SWT.PUSH);
    addButton.setText(Messages.getString("ColumnValuesDialog.Insert_column"));
    addButton.setToolTipText(Messages.getString("ColumnValuesDialog.Insert_column_tooltip"));
    addButton.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent e) {}

      public void widgetSelected(SelectionEvent e) {
        // Example: with 5 slots, the new array has 6; slots 0 to 4 are copied and slot 5 gets
        // createNewValue(5). The content, property and editor arrays all grow by one, so an index
        // means the same slot in each.
        int max = mInput.getLength();
        RootElement newInput = new RootElement(getInputTypeArray(max + 1));
        System.arraycopy(mInput.getContent(), 0, newInput.getContent(), 0, max);
        newInput.getContent()[max] = createNewValue(max);
        mInput = newInput;

        // New columns are appended at the end, so the new column's table index equals max.
        createTableColumn(max);

        String[] newColumnProperties = new String[max + 1];
        System.arraycopy(columnProperties, 0, newColumnProperties, 0, max);
        newColumnProperties[max] = String.valueOf(max);
        columnProperties = newColumnProperties;

        CellEditor[] newEditors = new CellEditor[max + 1];
        System.arraycopy(mCellEditors, 0, newEditors, 0, max);
        CellEditor newEditor = getCellEditor(table);
        // The column must exist before this call because the listener is bound to
        // table.getColumn(max).
        setEditorListener(newEditor, table.getColumn(max));

        newEditor.getControl().addKeyListener(getCellEditorKeyListener());
        newEditors[max] = newEditor;
        mCellEditors = newEditors;

        tableViewer.setColumnProperties(columnProperties);
        tableViewer.setCellEditors(mCellEditors);

        tableViewer.setInput(mInput);
        tableViewer.getTable().setFocus();
        // Passes the content array itself, because that array, not the RootElement, is the row
        // element the content provider returns.
        tableViewer.editElement(newInput.getContent(), max);
        if (!mRemoveButton.getEnabled())
          mRemoveButton.setEnabled(true);
        // The new column becomes the remove target even before its editor reports focus.
        mSelectedColumnIndex = max;
      }
    });
  }

  /**
   * Turns a RootElement into a single row whose element is its array. Any other input becomes a
   * one-element row of itself.
   */
  static class ColumnValuesContentProvider implements IStructuredContentProvider {
    public Object[] getElements(Object inputElement) {
      if (inputElement instanceof RootElement) {
        return new Object[] { ((RootElement) inputElement).getContent() };
      }
      else {
        return new Object[] { inputElement };
      }
    }

    public void dispose() {}

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
  }

  /**
   * Returns the wrapped array itself, so writes through getContent or getInput change the row the
   * viewer shows.
   */
  private static class RootElement {
    private final Object[] mContent;

    public RootElement(Object[] content) {
      mContent = content;
    }

    public int getLength() {
      return mContent.length;
    }

    Object[] getContent() {
      return mContent;
    }
  }

  // Button to remove the selected column
  private void createRemoveButton(Composite parent) {
    mRemoveButton = new Button(parent, SWT.PUSH);
    mRemoveButton.setText(Messages.getString("ColumnValuesDialog.Remove_column"));
    mRemoveButton.setToolTipText(Messages.getString("ColumnValuesDialog.Remove_column_tooltip"));
    mRemoveButton.setEnabled(false);
    mRemoveButton.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent e) {}

      public void widgetSelected(SelectionEvent e) {
        // Example: with 5 slots and column 2 selected, newSize is 4, nextSelected 3 and restSize
        // 2. Slots 0 and 1 are copied, then slots 3 and 4 move to 2 and 3.
        int currLength = mInput.getLength();
        int newSize = mInput.getLength() - 1;
        int nextSelected = (mSelectedColumnIndex + 1);
        int restSize = (currLength - nextSelected);
        RootElement newInput = new RootElement(getInputTypeArray(newSize));
        String[] newColumnProperties = new String[newSize];
        CellEditor[] newEditors = new CellEditor[newSize];
        System.arraycopy(mInput.getContent(), 0, newInput.getContent(), 0, mSelectedColumnIndex);
        System.arraycopy(mCellEditors, 0, newEditors, 0, mSelectedColumnIndex);
        // When the last column is selected, restSize is 0 and nothing further is copied.
        if (nextSelected <= currLength) {
          System.arraycopy(mInput.getContent(), nextSelected, newInput.getContent(), mSelectedColumnIndex, restSize);
          System.arraycopy(mCellEditors, nextSelected, newEditors, mSelectedColumnIndex, restSize);
        }
        // Names depend only on position, so the first newSize names stay correct after the shift.
        System.arraycopy(columnProperties, 0, newColumnProperties, 0, newSize);
        mInput = newInput;
        columnProperties = newColumnProperties;
        mCellEditors = newEditors;
        table.getColumn(mSelectedColumnIndex).dispose();
        // renumber the remaining columns
        for (int i = mSelectedColumnIndex; i < newSize; i++) {
          TableColumn column = table.getColumn(i);
          column.setText(Messages.getString("ColumnValuesDialog.Column") + " " + (i + 1 - mColumnShift));
          column.setData(i);
        }
        tableViewer.setColumnProperties(columnProperties);
        tableViewer.setCellEditors(mCellEditors);
        tableViewer.setInput(mInput);
        // Stays disabled until an editor gains focus again; hookColumnDeleted receives the removed
        // index.
        mRemoveButton.setEnabled(false);
        hookColumnDeleted(mSelectedColumnIndex);
      }
    });
  }

  protected int getTableColumnStyle(int columnIndex) {
    return SWT.LEFT;
  }

  /**
   * Called for each initial slot and for each added column. A column is always appended at the
   * end, so columnIndex must equal the current column count for table.getColumn(columnIndex) to
   * refer to it. The Integer stored as column data is what editorActivated reads.
   */
  protected void createTableColumn(int columnIndex) {
    // Create column
    TableColumn tableColumn = new TableColumn(table, getTableColumnStyle(columnIndex));
    tableColumn.setData(columnIndex);
    if (columnIndex < mColumnShift) {
      tableColumn.setText("");
    }
    else {
      tableColumn.setText(Messages.getString("ColumnValuesDialog.Column") + " " + (columnIndex + 1 - mColumnShift));
    }
    tableColumn.setWidth(getPreferredColumnWidth(columnIndex));

    ControlListener listener = getColumnControlListener(tableColumn, columnIndex);
    if (listener != null) {
      tableColumn.addControlListener(listener);
    }
    // Add a selection listener
    tableColumn.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        mRemoveButton.setEnabled(false);
      }

      public void widgetDefaultSelected(SelectionEvent e) {}
    });
    // Add a column resize listener
    tableColumn.addControlListener(new ControlListener() {
      // A resize disables the button unless an editor currently has focus.
      public void controlResized(ControlEvent e) {
        // Disable if column is resized
        if (!mEditorIsInFocus) {
          mRemoveButton.setEnabled(false);
        }
      }

      public void controlMoved(ControlEvent e) {}
    });
    hookColumnCreated(columnIndex);
  }

  public abstract Values getResult();

  /**
   * Used as the background of the swatch images and marked as their transparent pixel, so the
   * background does not show.
   */
  private static final RGB TRANSPARENT_WHITE = new RGB(254, 254, 254);

  private static final Color TRANSPARENT_WHITE_COLOR = ResourceHelper.getColor(TRANSPARENT_WHITE);

  /**
   * Column text is the slot's toString. An image is drawn only when the row array is a device
   * Color array: a small swatch of that color.
   */
  class ColumnLabelProvider extends BaseLabelProvider implements ITableLabelProvider {
    private ImageRegistry mImageRegistry = JFaceResources.getImageRegistry();

    public Image getColumnImage(Object element, int columnIndex) {
      if (element instanceof de.dorrevia.mtext.editor.device.Color[]
          && columnIndex < ((de.dorrevia.mtext.editor.device.Color[]) element).length) {
        de.dorrevia.mtext.editor.device.Color c = ((de.dorrevia.mtext.editor.device.Color[]) element)[columnIndex];
        if (c == null) {
          return null;
        }
        // Cached in the shared JFace registry under the class name plus the color's string, so
        // each distinct color string is drawn only once.
        String key = ColumnValuesDialog.class.getName() + c.toString();
        Image image = mImageRegistry.get(key);
        if (image != null) {
          return image;
        }
        Display display = PlatformUI.getWorkbench().getDisplay();
        // The blank image only supplies ImageData with a palette. Its pixel for TRANSPARENT_WHITE
        // becomes the transparent pixel, the real image is built from that data, and the temporary
        // one is disposed.
        Image img = new Image(display, 14, 14);
        try {
          ImageData data = img.getImageData();
          data.transparentPixel = data.palette.getPixel(TRANSPARENT_WHITE);
          image = new Image(display, data);
        }
        finally {
          img.dispose();
        }
        GC gc = new GC(image);
        org.eclipse.swt.graphics.Color fillColor = new org.eclipse.swt.graphics.Color(display, new RGB(c.r(), c.g(),
            c.b()));
        try {
          gc.setBackground(TRANSPARENT_WHITE_COLOR);
          gc.fillRectangle(new Rectangle(0, 0, 14, 14));
          // drawRectangle outlines x 2 to 10 and y 3 to 11, one pixel past its width and height.
          // The fill at (3,4) of size 7x7 covers x 3 to 9 and y 4 to 10, which is exactly the
          // inside of that outline.
          Rectangle area = new Rectangle(2, 3, 8, 8);
          Rectangle fillArea = new Rectangle(3, 4, 7, 7);
          gc.setForeground(SystemColor.BLACK);
          gc.setBackground(fillColor);
          gc.drawRectangle(area);
          gc.fillRectangle(fillArea);
        }
        finally {
          gc.dispose();
          // The SWT color is created for each new swatch and disposed once drawing ends.
          fillColor.dispose();
        }
        mImageRegistry.put(key, image);
        return image;
      }
      return null;
    }

    public String getColumnText(Object element, int columnIndex) {
      // The element is the row array and columnIndex is the slot; an empty array or a null slot
      // gives no text.
      if (element instanceof Object[] && ((Object[]) element).length > 0) {
        Object value = ((Object[]) element)[columnIndex];
        if (value != null) {
          return value.toString();
        }
      }
      return null;
    }
  }

  /**
   * Default of null; createTableColumn then adds no extra listener.
   */
  public ControlListener getColumnControlListener(TableColumn column, int columnIndex) {
    return null;
  }

  public IContentProvider getContentProvider() {
    return new ColumnValuesContentProvider();
  }

  public ITableLabelProvider getLabelProvider() {
    return new ColumnLabelProvider();
  }

  protected Table getTable() {
    return table;
  }

  /**
   * Returns the live row array, not a copy.
   */
  protected Object[] getInput() {
    return mInput.getContent();
  }

  /**
   * Gaining focus marks the column as selected; losing focus runs editorDeactivated.
   */
  protected FocusListener getCellEditorFocusListener(TableColumn column) {
    return new FocusListener() {
      private TableColumn mColumn;

      {
        mColumn = column;
      }

      public void focusGained(FocusEvent e) {
        editorActivated(mColumn);
      }

      public void focusLost(FocusEvent e) {
        editorDeactivated();
      }
    };
  }

  protected KeyListener getCellEditorKeyListener() {
    return new KeyListener() {
      public void keyReleased(KeyEvent e) {}

      public void keyPressed(KeyEvent e) {
        // Enter, or the other key code tested here, marks the coming focus loss as
        // keyboard-driven; Escape disables the remove button at once.
        if (e.keyCode == SWT.CR || e.keyCode == 14) {
          mFocusLostByKeyboard = true;
        }
        if (e.keyCode == SWT.ESC) {
          mRemoveButton.setEnabled(false);
        }
      }
    };
  }

  public abstract String getDialogTitle();

  public abstract ICellModifier getCellModifier();

  public abstract CellEditor getCellEditor(Composite parent);

  /**
   * Must return an array of exactly the given length; it is used for every rebuild. Its runtime
   * type decides, for example, whether the label provider draws color swatches.
   */
  public abstract Object[] getInputTypeArray(int length);

  /**
   * Receives the table slot index, which counts the shifted slots.
   */
  public abstract Object createNewValue(int index);

  public int getPreferredColumnWidth(int columnIndex) {
    return DEFAULT_COLUMN_PIXEL_WIDTH;
  }

  public void setEditorListener(CellEditor editor, TableColumn column) {
    editor.getControl().addFocusListener(getCellEditorFocusListener(column));
  }

  /**
   * Only a keyboard-ended edit disables the button. When focus moves to the remove button by
   * mouse, the button stays enabled and its click can act on mSelectedColumnIndex.
   */
  protected void editorDeactivated() {
    mEditorIsInFocus = false;
    if (mFocusLostByKeyboard) {
      // disable button
      mRemoveButton.setEnabled(false);
      mFocusLostByKeyboard = false;
    }
  }

  protected void editorActivated(TableColumn column) {
    mEditorIsInFocus = true;
    // The column data is the Integer set by createTableColumn or by the renumbering after a
    // removal.
    int index = (Integer) column.getData();
    if (mSelectedColumnIndex != index) {
      mSelectedColumnIndex = index;
    }
  }
  
  /**
   * Hook called after a column has been created.
   * @param index
   */
  public void hookColumnCreated (int index) {
  }
  
  /**
   * Hook called after a column has been deleted.
   * @param index
   */
  public void hookColumnDeleted (int index) {
  }
}
