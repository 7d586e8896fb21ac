package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.Border.BorderType;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.TableBorderStyle;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.dialogs.MTextColorSelector;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

/**
 * This class provides the contents for the border line editor. The editor can be used in a dialog (modal) or inside
 * another control tree (inline).<br/>
 * The composite created by {@link #createEditorComposite(Composite)} is the top-level component of the editor but it
 * is not the direct parent of child elements because it has two columns. First column contains width, color and
 * margin, second contains the style table.<br/>
 * The editor table in the right column allows selection of line styles. The left column contains:
 * <ul>
 * <li>width - a spin box</li>
 * <li>color - a color selector</li>
 * <li>margin - a table with one cell and a simple cell editor for UnitValue</li>
 * </ul>
 */
public class BorderLinePropertyEditorContents {

  private Display mDisplay = null;

  private Border mBorder;

  private Integer mHorizontalInset;

  private Integer mVerticalInset;

  private boolean mIsSingleBorder;

  private Integer mResultWidth = null;

  private Color mResultColor = null;

  private List<BorderType> mLineStyles;

  private Map<BorderType, Image> mStyleImages;

  private MTextColorSelector mColorSelector;

  private Spinner mSpinner;

  private TableViewer mViewer;

  private BorderType mSelectedStyle;

  private InsetInput mInsetInput1;

  private InsetInput mInsetInput2;

  private boolean mRunningVistaAndNewer;

  /**
   * A helper class used to represent data for one row of inset editors.
   */
  private static class InsetInput {
    private UnitValue mValue;

    InsetInput(UnitValue value) {
      mValue = value;
    }

    UnitValue getValue() {
      return mValue;
    }

    void setValue(UnitValue value) {
      mValue = value;
    }
  }

  /**
   * Create shape editor contents for a border.
   */
  public BorderLinePropertyEditorContents(Display display, Border hBorder, Border vBorder, boolean horizontalMain) {
    // Passes false so the single-border inset branch in the delegated constructor does not run;
    // the insets are set below, after it returns.
    this(display, horizontalMain ? hBorder : vBorder, false);
    mIsSingleBorder = false;
    // The insets are crossed: the horizontal inset comes from vBorder and the vertical one from
    // hBorder. Both borders must have a non-null inset. A value equal to the table default becomes
    // null, which leaves the editor cell empty.
    mHorizontalInset = vBorder.getInset().intValue() == Constants.DEFAULT_TABLE_INSET_HORIZONTAL ? null
        : vBorder.getInset();
    mVerticalInset = hBorder.getInset().intValue() == Constants.DEFAULT_TABLE_INSET_VERTICAL ? null : hBorder
        .getInset();
  }

  /**
   * Create shape editor contents for a border.
   */
  public BorderLinePropertyEditorContents(Display display, Border input, boolean isSingleBorder) {

    // We need a display for resource loading and releasing
    mDisplay = display;

    // Border to edit
    this.mBorder = input;

    // Detect Windows and Vista and newer to handle transparency color on alpha image correctly
    try {
      // Windows with os.version 6.0 or higher gets transparent previews. A version string that
      // does not parse as a float falls back to the opaque images.
      if (System.getProperty("os.name").contains("Windows") //$NON-NLS-1$
          && Float.parseFloat(System.getProperty("os.version")) >= 6.0) { //$NON-NLS-1$
        mRunningVistaAndNewer = true;
      } else {
        mRunningVistaAndNewer = false;
      }
    } catch (NumberFormatException e) {
      mRunningVistaAndNewer = false;
    }

    // Handle single border or table border
    mIsSingleBorder = isSingleBorder;
    if (mIsSingleBorder) {
      // Only a single border takes its inset from the border itself.
      mHorizontalInset = mBorder.getInset();
    }

    // List of properties for visual style editor (line draw examples)
    mLineStyles = Arrays.asList(new BorderType[] { BorderType.NONE, BorderType.SIMPLE, BorderType.LINES, BorderType.DOTTED, BorderType.DOUBLE_LINE });

  }

  /**
   * Creates the editor contents. No OK or Cancel buttons are created, no dispose code is called when dispose event is
   * received, the contents only contains the vertical composite.
   * 
   * @param parent The parent control for the editor composite.
   * @return the new created editor composite.
   */
  protected Control createEditorComposite(Composite parent) {
    Composite comp = new Composite(parent, SWT.NONE);
    GridLayout gridLayout = new GridLayout(2, false);
    gridLayout.marginHeight = 0;
    comp.setLayout(gridLayout);
    comp.setLayoutData(new GridData(GridData.FILL_BOTH));
    Composite leftComp = new Composite(comp, SWT.NONE);
    leftComp.setLayout(new GridLayout());
    leftComp.setLayoutData(new GridData(GridData.FILL_BOTH));
    // now add controls for width, color and border inset
    createWidthSpinner(leftComp);
    // color selector for border
    createColorSelector(leftComp);

    // Recover inset values
    initInsets();
    // initInsets must run first: each inset editor binds to the InsetInput object created there,
    // and getResult later reads the same objects.
    if (mIsSingleBorder) {
      // single border, only recover inset from border instance
      createInsetEditor(leftComp, Messages.getString("BorderPropertyCellEditor.Inset"), mInsetInput1); //$NON-NLS-1$
    } else {
      // table border, recover horizontal and vertical insets from border instance
      createInsetEditor(leftComp, Messages.getString("BorderPropertyCellEditor.HorizontalInset"), mInsetInput1); //$NON-NLS-1$
      createInsetEditor(leftComp, Messages.getString("BorderPropertyCellEditor.VerticalInset"), mInsetInput2); //$NON-NLS-1$
    }

    // Create border styles selection table
    Composite rightComp = new Composite(comp, SWT.NONE);
    rightComp.setLayout(new GridLayout());
    rightComp.setLayoutData(new GridData(GridData.FILL_BOTH));
    createStyleSelector(rightComp);

    // Recover style selection
    int index = -1;
    if (mSelectedStyle != null) {
      index = mLineStyles.indexOf(mSelectedStyle);
    }
    // Index -1 clears the selection when no style is set or the style is not in the list.
    this.mViewer.getTable().setSelection(index);
    return comp;
  }

  /**
   * Initialize inset 1 and 2.
   */
  private void initInsets() {
    if (mHorizontalInset != null) {
      // Insets are stored as integer millipoints.
      mInsetInput1 = new InsetInput(new UnitValue(mHorizontalInset.intValue(), UnitValue.MILLIPOINT));
    } else {
      mInsetInput1 = new InsetInput(null);
    }
    if (!mIsSingleBorder) {
      if (mVerticalInset != null) {
        mInsetInput2 = new InsetInput(new UnitValue(mVerticalInset.intValue(), UnitValue.MILLIPOINT));
      } else {
        mInsetInput2 = new InsetInput(null);
      }
    } else {
      // A single border still gets a second input, with no editor attached; getResult ignores it.
      mInsetInput2 = new InsetInput(null);
    }
  }

  private void createColorSelector(Composite comp) {
    new Label(comp, SWT.NONE).setText(Messages.getString("BorderPropertyCellEditor.Color")); //$NON-NLS-1$
    this.mColorSelector = new MTextColorSelector(comp);

    // Populate color selector
    Color borderColor = mBorder.getColor();
    mColorSelector.setMTextColor(borderColor);

    mColorSelector.addListener(new IPropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent event) {
        Color newColor = (Color) event.getNewValue();
        Color oldColor = (Color) event.getOldValue();
        if (!newColor.equals(oldColor)) {
          mResultColor = newColor;
          // Previews are redrawn only for a single border. createLineImage reads the color from
          // the selector itself, not from mResultColor.
          if (mIsSingleBorder) {
            reloadImages();
            refreshViewer();
          }
        }
      }
    });
  }

  protected void createStyleSelector(Composite comp) {
    // The top label of the table
    new Label(comp, SWT.NONE).setText(Messages.getString("BorderPropertyCellEditor.Style")); //$NON-NLS-1$

    // Now the table
    Table table = new Table(comp, SWT.FULL_SELECTION | SWT.BORDER | SWT.NO_SCROLL);
    table.setLinesVisible(true);

    GridData gridData = new GridData();
    gridData.horizontalIndent = 0;
    table.setLayoutData(gridData);

    // initialize style selection from border instance
    BorderType type = mBorder.getType();
    if (type == null) {
      mSelectedStyle = null;
    } else {
      mSelectedStyle = type;
    }

    // selection listener
    table.addSelectionListener(new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent e) {
      }

      public void widgetSelected(SelectionEvent e) {
        TableItem item = (TableItem) e.item;
        // Each item's data is the BorderType supplied by the viewer's input array.
        mSelectedStyle = (BorderType) item.getData();
        refreshViewer();
      }
    });

    // We need a column of reasonable width so that the icon is recognizable
    TableColumn column = new TableColumn(table, SWT.CENTER);
    column.setWidth(100);

    // The viewer displays the styles table as images only, without text
    mViewer = new TableViewer(table);
    mViewer.setContentProvider(new IStructuredContentProvider() {
      public Object[] getElements(Object inputElement) {
        return (inputElement instanceof BorderType[]) ? (BorderType[]) inputElement : new BorderType[0];
      }

      public void dispose() {
      }

      public void inputChanged(Viewer v, Object oldInput, Object newInput) {
      }
    });
    mViewer.setLabelProvider(new StylesTableLabelProvider());
    loadImages();
    mViewer.setInput(mLineStyles.toArray(new BorderType[mLineStyles.size()]));
  }

  private void createWidthSpinner(Composite comp) {
    new Label(comp, SWT.NONE).setText(Messages.getString("BorderPropertyCellEditor.Width")); //$NON-NLS-1$
    mSpinner = new Spinner(comp, SWT.BORDER);
    // A border without width starts the spinner at 1.
    int width = mBorder.getWidth() != null ? mBorder.getWidth() : 1;
    // Range 0 to 6, no digits, increment 1, page increment 2
    mSpinner.setValues(width, 0, 6, 0, 1, 2);
    mSpinner.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        // Any change, even back to the original value, makes mResultWidth override the border
        // width in getLineWidth.
        mResultWidth = mSpinner.getSelection();
        if (mIsSingleBorder) {
          reloadImages();
          refreshViewer();
        }
      }
    });
  }

  /**
   * Create the image for a given style including current line width and color.
   */
  private Image createLineImage(BorderType style) {

    // We may have to retrieve the display if this method is
    // accessed early at start up.
    if (this.mDisplay == null) {
      this.mDisplay = PlatformUI.getWorkbench().getDisplay();
    }

    // Create the line example
    Image img = new Image(this.mDisplay, 92, 30);
    // NONE leaves the image blank, so that row shows an empty preview.
    if (BorderType.NONE.getId() != style.getId()) {
      org.eclipse.swt.graphics.Color color = null;
      GC gc = new GC(img);
      try {
        gc.setLineStyle(getSWTLineStyle(style));
        Integer lineWidthValue = getLineWidth();
        final int DEFAULT_LINE_WITH = 1;
        int lineWidth = lineWidthValue == null ? DEFAULT_LINE_WITH : lineWidthValue;
        gc.setLineWidth(lineWidth);
        RGB rgb = mColorSelector.getColorValue();
        if (rgb != null) {
          // Lookup color for selected line style
          color = ResourceHelper.getColor(mDisplay, rgb);
          gc.setForeground(color);
        }
        Rectangle area = img.getBounds();
        int height = area.height;
        int width = area.width;
        // The second stroke of a double line sits 2 * lineWidth below the centre. With height 30
        // and width 3, the lines are at y=15 and y=21.
        gc.drawLine(2, height / 2, width, height / 2);
        if (BorderType.DOUBLE_LINE.getId() == style.getId()) {
          gc.drawLine(2, (height / 2) + (2 * lineWidth), width, (height / 2) + (2 * lineWidth));
        }
      } finally {
        if (color != null) {
          // ask resource manager to release the resource
          ResourceHelper.destroyColor(color);
          color = null;
        }
        gc.dispose();
      }
    }
    return img;
  }

  /**
   * Create the image for a given style including current line width and color with transparent background.
   */
  private Image createLineImageTransparent(BorderType style) {

    // We may have to retrieve the display if this method is
    // accessed early at start up.
    if (this.mDisplay == null) {
      this.mDisplay = PlatformUI.getWorkbench().getDisplay();
    }

    // Create base line example image with transparent white background
    Image img = new Image(this.mDisplay, 92, 30);
    ImageData data = img.getImageData();
    // Marks white as the transparent pixel. The image is rebuilt from the data because the
    // transparency setting takes effect when the image is constructed.
    int pixel = data.palette.getPixel(new RGB(255, 255, 255));
    data.transparentPixel = pixel;
    img = new Image(mDisplay, data);

    if (BorderType.NONE.getId() != style.getId()) {
      GC gc = new GC(img);
      org.eclipse.swt.graphics.Color color = null;
      try {
        Rectangle area = img.getBounds();
        gc.setLineStyle(getSWTLineStyle(style));
        Integer lineWidthValue = getLineWidth();
        final int DEFAULT_LINE_WITH = 1;
        // Unlike the opaque variant, a width of 0 is drawn as 1 here, so the preview never
        // disappears.
        int lineWidth = (lineWidthValue != null) && (lineWidthValue != 0) ? lineWidthValue : DEFAULT_LINE_WITH;
        gc.setLineWidth(lineWidth);
        RGB rgb = mColorSelector.getColorValue();
        if (rgb != null) {
          // Lookup color for selected line style
          color = ResourceHelper.getColor(mDisplay, rgb);
          gc.setForeground(color);
        }
        int height = area.height;
        int width = area.width;
        gc.drawLine(0, height / 2, width, height / 2);
        if (BorderType.DOUBLE_LINE.getId() == style.getId()) {
          gc.drawLine(0, (height / 2) + (2 * lineWidth), width, (height / 2) + (2 * lineWidth));
        }
      } finally {
        if (color != null) {
          // ask resource manager to release the resource
          ResourceHelper.destroyColor(color);
          color = null;
        }
        gc.dispose();
      }
    }
    return img;
  }

  /**
   * Returns the SWT line style value for a given MText border style.
   */
  private int getSWTLineStyle(BorderType style) {
    // Cases follow BorderType.getId(). Id 5 (double) is drawn as a solid line that the image code
    // then doubles; id 4 and unknown ids map to 0.
    switch (style.getId()) {
      case 0:
        return 0;
      case 1:
        return SWT.LINE_SOLID;
      case 2:
        return SWT.LINE_DASH;
      case 3:
        return SWT.LINE_DOT;
      case 5:
        return SWT.LINE_SOLID;
      default:
        return 0;
    }
  }

  private void loadImages() {
    if (this.mLineStyles != null) {
      mStyleImages = new HashMap<BorderType, Image>(mLineStyles.size());
      if (mRunningVistaAndNewer) {
        // Create style images with transparent background on Vista and newer
        for (int i = 0; i < mLineStyles.size(); i++) {
          mStyleImages.put(mLineStyles.get(i), createLineImageTransparent(mLineStyles.get(i)));
        }
      } else {
        // Otherwise create style images with colored background
        for (int i = 0; i < mLineStyles.size(); i++) {
          mStyleImages.put(mLineStyles.get(i), createLineImage(mLineStyles.get(i)));
        }
      }
    }
  }

  protected void disposeImages() {
    if (mStyleImages != null) {
      for (Image img : mStyleImages.values()) {
        if (img != null) {
          img.dispose();
        }
      }
      // Clearing the map makes the label provider return null images until the next load.
      mStyleImages.clear();
    }
  }

  private void reloadImages() {
    // The old images are disposed before new ones are made, and callers refresh the viewer right
    // after, so the table never paints a disposed image.
    disposeImages();
    loadImages();
  }

  private void createInsetEditor(Composite comp, String label, final InsetInput insetInput) {
    new Label(comp, SWT.NONE).setText(label);
    final String[] properties = new String[] { "inset" }; //$NON-NLS-1$
    Table editorTable = new Table(comp, SWT.FULL_SELECTION | SWT.BORDER | SWT.SINGLE | SWT.HIDE_SELECTION
        | SWT.NO_SCROLL);
    TableColumn column = new TableColumn(editorTable, SWT.NONE);
    column.setWidth(80);
    final TableViewer insetViewer = new TableViewer(editorTable);
    UnitValueCellEditor insetEditor = new UnitValueCellEditor(editorTable);
    // Accepted insets range from 0 to 100 cm.
    insetEditor.setValidator(new UnitValueCellEditorValidator(new UnitValue(0.0, UnitValue.CM), new UnitValue(100.0,
        UnitValue.CM), true, null));
    insetViewer.setCellEditors(new CellEditor[] { insetEditor });
    insetViewer.setCellModifier(new ICellModifier() {
      public boolean canModify(Object element, String property) {
        return true;
      }

      public Object getValue(Object element, String property) {
        InsetInput data = (InsetInput) element;
        UnitValue value = data.getValue();
        // A missing inset is edited and shown as an empty string.
        return value == null ? "" : value.toString(UnitValue.CM); //$NON-NLS-1$
      }

      public void modify(Object element, String property, Object value) {
        // Writes to the captured input; the content provider returns only this object, so it is
        // the same as element.
        insetInput.setValue((UnitValue) value);
        insetViewer.refresh();
      }
    });
    insetViewer.setContentProvider(new IStructuredContentProvider() {
      public Object[] getElements(Object inputElement) {
        return new InsetInput[] { insetInput };
      }

      public void dispose() {
      }

      public void inputChanged(Viewer v, Object oldInput, Object newInput) {
      }
    });
    ColumnLabelProvider labelProvider = new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        InsetInput data = (InsetInput) element;
        UnitValue value = data.getValue();
        return value == null ? "" : value.toString(UnitValue.CM); //$NON-NLS-1$
      }
    };
    insetViewer.setLabelProvider(labelProvider);
    insetViewer.setColumnProperties(properties);
    // The content provider ignores the input, so any non-null object works.
    insetViewer.setInput(this);
  }

  private Integer getInset(InsetInput insetInput) {
    if (insetInput == null) {
      return null;
    }
    UnitValue value = insetInput.getValue();
    if (value != null) {
      double millipointValue = value.getValue(UnitValue.MILLIPOINT, 0);
      String numberText = String.valueOf(millipointValue);
      // String.valueOf on a double always has a decimal point here, and only the digits before it
      // are kept, so 2834.6 millipoints becomes 2834, truncated toward zero.
      String millipointText = numberText.substring(0, numberText.indexOf(".")); //$NON-NLS-1$

      return Integer.valueOf(millipointText);
    } else {
      return null;
    }
  }

  private Integer getLineWidth() {
    // An edited width takes precedence over the border's own width; the same rule applies to color
    // below.
    if (this.mResultWidth != null) {
      return mResultWidth;
    } else {
      return mBorder.getWidth();
    }
  }

  private Color getLineColor() {
    if (this.mResultColor != null) {
      return mResultColor;
    } else {
      return mBorder.getColor();
    }
  }

  protected Object getResult() {
    return getResult(null);
  }

  /**
   * styleName must be non-null when this is not a single border, and a style must be selected. The
   * text takes the form "(width,color,style[,inset1][,inset2])". With only inset2 set, it becomes
   * "(w,c,s,,v)", so the second inset keeps its position.
   */
  protected Object getResult(StringBuffer styleName) {
    if (mIsSingleBorder) {
      return Border.getBorder(getLineWidth(), mSelectedStyle, getLineColor(), getInset(mInsetInput1));
    } else {
      styleName.append('(');
      styleName.append(getLineWidth());
      styleName.append(',');
      styleName.append(getLineColor());
      styleName.append(',');
      styleName.append(mSelectedStyle.getName());
      Integer inset1 = getInset(mInsetInput1);
      Integer inset2 = getInset(mInsetInput2);
      if ((inset1 != null) || (inset2 != null)) {
        styleName.append(',');
        if (inset1 != null) {
          styleName.append(String.valueOf(Constants.twipsToMGraf(inset1)));
        }
        if (inset2 != null) {
          styleName.append(',');
          styleName.append(String.valueOf(Constants.twipsToMGraf(inset2)));
        }
      }
      styleName.append(')');
      return TableBorderStyle.forName(styleName.toString());
    }
  }

  private void refreshViewer() {
    if (mViewer != null) {
      mViewer.refresh();
    }
  }

  /**
   * Label provider for style selection table in border editor.
   */
  private class StylesTableLabelProvider implements ILabelProvider {

    public void addListener(ILabelProviderListener listener) {
    }

    public void dispose() {
    }

    public Image getImage(Object element) {
      // Returns null for a style whose image was not loaded or was already disposed.
      if (element instanceof BorderType) {
        return mStyleImages.get(element);
      }
      return null;
    }

    public String getText(Object element) {
      return null;
    }

    public boolean isLabelProperty(Object element, String property) {
      return false;
    }

    public void removeListener(ILabelProviderListener listener) {
    }
  }

}
