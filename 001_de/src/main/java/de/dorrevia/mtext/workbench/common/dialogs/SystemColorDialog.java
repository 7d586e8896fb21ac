/*
 * Lets the user pick a color, either from a sorted list of named colors or as a custom RGB value.
 * The caller calls setColor before opening. createDialogArea then builds the widgets in initialize
 * and sets their state from that color in updateDialogFromValue. Two radio buttons switch the mode
 * through activateComponents, which enables either the table or the color selector and its RGB
 * label. On OK, updateValueFromDialog writes the chosen color back into mValue, and getColor reads
 * it. Because mValue is only overwritten on OK, a cancelled dialog returns whatever setColor
 * stored.
 */
package de.dorrevia.mtext.workbench.common.dialogs;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class SystemColorDialog extends Dialog 
{
  /**
   * Color passed in by setColor and returned by getColor; it is replaced only in
   * updateValueFromDialog.
   */
  private Color mValue;
  private Table table = null;
  private TableViewer tableViewer = null;
  private Button radioSystemColors = null;
  private Button radioCustomColor = null;
  private ColorSelector buttonRGBColor = null;
  private Label labelRGBText = null;

  public SystemColorDialog(Shell parent) 
  {
    super(parent);
    setShellStyle(SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
  }

  /**
   * Passes a preferred size of 380 by 255 to DialogUtils, which computes the starting size of the
   * dialog.
   */
  protected Point getInitialSize() 
  {
    return DialogUtils.computeDefaultSize(getShell(), new Point(380, 255));
  }

  protected void configureShell(Shell newShell) 
  {
    super.configureShell(newShell);
    newShell.setText(Messages.getString("SystemColorDialog.HEADLINE"));
  }

  /**
   * Draws each named color row as a colored swatch next to its name. Swatch images are shared
   * through a static registry.
   */
  private static class LabelProvider extends BaseLabelProvider implements ITableLabelProvider 
  {
    private static final int DEFAULT_EXTENT = 10;
    /**
     * Static, so it is shared by every LabelProvider instance; dispose empties it for all of them.
     */
    private static ImageRegistry IMAGE_REGISTRY = new ImageRegistry();

    /**
     * Creates the image data of a small square in the given color with a black border.
     * The images built from it are kept in an ImageRegistry and disposed when the
     * LabelProvider is disposed.
     */
    public ImageData createImage(Color color) 
    {
      // With an extent of 10 the image is 16 wide (10 + 6) and 14 high (10 + 5 - 1). The square is
      // drawn at x 3..12 and y 4..13.
      int olength = DEFAULT_EXTENT;
      int t = 6;
      int ulength = olength + t;
      int width = ulength;
      int height = olength;
      int xoffset = t / 2;
      // The first term is always 0 because height equals olength, so yoffset is 10 / 2 - 1 = 4.
      int yoffset = (height - olength) / 2 + (height) / 2 - 1;
      RGB black = new RGB(0, 0, 0);
      // Palette index 0 is the transparent background, 1 is the black border and 2 is the fill
      // color. Indices 0 and 1 are both black, so only the transparency setting below tells them
      // apart.
      PaletteData dataPalette = new PaletteData(new RGB[] { black, black, new RGB(color.r(), color.g(), color.b())});
      ImageData data = new ImageData(width, height + height / 2 - 1, 4, dataPalette);
      data.transparentPixel = 0;
      int end = olength - 1;
      for (int y = 0; y < olength; y++) 
      {
        for (int x = 0; x < olength; x++) 
        {
          // Pixels on the outer ring of the 10x10 square form the border; all others are filled.
          if (x == 0 || y == 0 || x == end || y == end) 
          {
            data.setPixel(x + xoffset, y + yoffset, 1);
          } 
          else 
          {
            data.setPixel(x + xoffset, y + yoffset, 2);
          }
        }
      }
      return data;
    }

    /**
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
     */
    public Image getColumnImage(Object element, int columnIndex) 
    {
      if (element == null) 
      {
        return null;
      }

      // The image is cached under the color's string form, so colors whose strings match share one
      // Image. The ImageData is built on every call but is only used when no cached image exists
      // yet.
      if (element instanceof NamedColor) 
      {
        Color rgb = ((NamedColor) element).mColor;
        ImageData id = createImage(rgb);
        Image image = IMAGE_REGISTRY.get(rgb.toString());
        if (image == null) 
        {
          image = new Image(Display.getDefault(), id, id.getTransparencyMask());
          IMAGE_REGISTRY.put(rgb.toString(), image);
        }
        return image;
      }

      return null;
    }

    /**
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
     */
    public String getColumnText(Object element, int columnIndex) 
    {
      // The table has a single column, so only index 0 gets text, the color's name.
      switch (columnIndex) 
      {
        case 0:
          return ((NamedColor) element).toString();
        default:
          return null;
      }
    }

    public void dispose() 
    {
      // Disposes every cached swatch. Because the registry is static, any later lookup hits a
      // disposed registry.
      IMAGE_REGISTRY.dispose();
      super.dispose();
    }
  }

  protected Control createDialogArea(Composite parent) 
  {
    // The FillLayout set here is replaced by a two-column GridLayout at the end of initialize.
    Composite composite = (Composite) super.createDialogArea(parent);
    FillLayout fillLayout = new FillLayout();
    fillLayout.marginHeight = 5;
    fillLayout.marginWidth = 5;
    composite.setLayout(fillLayout);
    initialize(composite);
    // Must run after initialize because it works on the widgets created there.
    updateDialogFromValue(mValue);
    return composite;
  }

  /**
   * Creates the controls of the dialog.
   *    
   */
  private void initialize(Composite composite) 
  {
    // Grid layout: row 1 holds the two radio buttons. Below them, the table spans two rows in
    // column 0, while column 1 holds the color selector and then the RGB label.
    final GridData labelLayoutData = new GridData();
    labelLayoutData.horizontalAlignment = GridData.CENTER;
    labelLayoutData.verticalAlignment = GridData.BEGINNING;
    final GridData radioCustomLayoutData = new GridData();
    radioCustomLayoutData.horizontalAlignment = GridData.FILL;
    radioCustomLayoutData.widthHint = 100;
    radioCustomLayoutData.verticalAlignment = GridData.CENTER;

    final GridData spacerLayoutData = new GridData();
    spacerLayoutData.widthHint = 40;
    spacerLayoutData.verticalAlignment = GridData.BEGINNING;
    spacerLayoutData.horizontalAlignment = GridData.BEGINNING;

    final GridData radioSystemLayoutData = new GridData();
    radioSystemLayoutData.widthHint = 120;

    final GridLayout gridLayout = new GridLayout(2, false);
    gridLayout.verticalSpacing = 10;
    gridLayout.marginWidth = 10;
    gridLayout.horizontalSpacing = 20;

    final GridData tableLayoutData = new GridData();
    tableLayoutData.horizontalAlignment = GridData.FILL;
    tableLayoutData.grabExcessVerticalSpace = true;
    tableLayoutData.grabExcessHorizontalSpace = true;
    tableLayoutData.verticalSpan = 2;
    tableLayoutData.verticalAlignment = GridData.FILL;

    radioSystemColors = new Button(composite, SWT.RADIO);
    radioSystemColors.setText(Messages.getString("SystemColorDialog.SYSTEM_COLOR_CAPTION"));
    radioSystemColors.setLayoutData(radioSystemLayoutData);
    // Radio buttons are switched programmatically through activateComponents, which also enables
    // or disables the controls of the other mode.
    radioSystemColors.addSelectionListener(new SelectionAdapter() 
                                           {
                                             public void widgetSelected(SelectionEvent e) 
                                             {
                                               activateComponents(true);
                                             }
                                           });

    radioCustomColor = new Button(composite, SWT.RADIO);
    radioCustomColor.setText(Messages.getString("SystemColorDialog.CUSTOM_COLOR_CAPTION"));
    radioCustomColor.setLayoutData(radioCustomLayoutData);
    radioCustomColor.addSelectionListener(new SelectionAdapter() 
                                          {
                                            public void widgetSelected(SelectionEvent e) 
                                            {
                                              activateComponents(false);
                                            }
                                          });
    table = new Table(composite, SWT.FULL_SELECTION|SWT.BORDER);
    table.setHeaderVisible(false);
    table.setLayoutData(tableLayoutData);
    table.setLinesVisible(true);

    buttonRGBColor = new ColorSelector(composite);
    // Default custom color; the label text below is set to the same values.
    buttonRGBColor.setColorValue(new RGB(236, 233, 216));
    buttonRGBColor.addListener(new IPropertyChangeListener() 
                               {
                                 // Keeps the RGB label in step with every color the user picks.
                                 public void propertyChange(PropertyChangeEvent event) 
                                 {
                                   RGB color = buttonRGBColor.getColorValue();
                                   actualizeCustomColorLabelText(color);
                                 }
                               });
    labelRGBText = new Label(composite, SWT.NONE);
    labelRGBText.setText("RGB (236,233,216)");
    labelRGBText.setLayoutData(labelLayoutData);
    final TableColumn colorColumn = new TableColumn(table, SWT.LEFT);
    colorColumn.setResizable(false);
    // Initial width; the resize listener below keeps the column 20 pixels narrower than the table.
    colorColumn.setWidth(table.getSize().x - 20);
    tableViewer = new TableViewer(table);
    tableViewer.setLabelProvider(new LabelProvider());
    tableViewer.setContentProvider(new IStructuredContentProvider() 
                                   {
                                     public Object[] getElements(Object inputElement) 
                                     {
                                       // The input set below is an Object array of NamedColor,
                                       // returned as is.
                                       return (Object[]) inputElement;
                                     }

                                     public void dispose() 
                                     {
                                     }

                                     public void inputChanged(Viewer viewer, Object oldInput, Object newInput) 
                                     {
                                     }
                                   });
    // No cell can be edited; the modifier only reports a row's name.
    tableViewer.setCellModifier(new ICellModifier() 
                                {
                                  public boolean canModify(Object element, String property)
                                  {
                                    return false;
                                  }

                                  public Object getValue(Object element, String property) 
                                  {
                                    return ((NamedColor) element).toString();
                                  }

                                  public void modify(Object element, String property, Object value)
                                  {
                                    return;
                                  }
                                });
    tableViewer.setColumnProperties(new String[] {"COLOR"});
    table.addControlListener(new ControlAdapter() 
                             {
                               public void controlResized(ControlEvent e) 
                               {
                                 final int tableWidth = table.getSize().x;
                                 final int newWidth = tableWidth - 20;
                                 colorColumn.setWidth(newWidth);
                               }
                             });

    // Sorted by name ignoring case. Two names that are equal ignoring case keep only the first one
    // added.
    final SortedSet<NamedColor> namedSystemColors = new TreeSet<NamedColor>(new Comparator<NamedColor>()
    {
      public int compare(NamedColor o1, NamedColor o2)
      {
        return o1.mName.compareToIgnoreCase(o2.mName);
      }
    });
    for (Iterator<String> it = Color.listColorNames(); it.hasNext();)
    {
      final String colorName = it.next();
      namedSystemColors.add(new NamedColor(Color.colorByName(colorName), colorName));
    }
    tableViewer.setInput(namedSystemColors.toArray());
    // Replaces the FillLayout so that the GridData set on each child takes effect.
    composite.setLayout(gridLayout);
  }

  /**
   * Table row pairing a color with the name it was listed under; the name is also the row text.
   */
  private class NamedColor
  {
    Color mColor;
    String mName;
    NamedColor(Color color, String name)
    {
      mColor = color;
      mName = name;
    }
    public String toString()
    {
      return mName;
    }
  }

  private void actualizeCustomColorLabelText(RGB color) 
  {
    labelRGBText.setText("RGB (" + color.red + "," + color.green + "," + color.blue + ")");
  }

  private void activateComponents(boolean system) 
  {
    // Both radio selections are set explicitly so that calls from code, not just clicks, leave
    // exactly one selected.
    radioSystemColors.setSelection(system);
    // Selects the first row when entering system mode with no selection, so that
    // updateValueFromDialog finds a selected row.
    if (system && table.getSelection().length == 0) 
    {
      table.setSelection(0);
    }
    table.setEnabled(system);
    radioCustomColor.setSelection(! system);
    buttonRGBColor.setEnabled(! system);
    labelRGBText.setEnabled(! system);
  }

  private void updateDialogFromValue(Color value) 
  {
    // With no color set, the dialog starts in system mode with the first named color.
    if (value == null) 
    {
      activateComponents(true);
      table.select(0);
      return;
    }    
    // A nonzero ident marks one of the named colors: the table is searched for a matching row.
    // Otherwise the value is treated as a custom RGB color.
    if (value.getIdent()!=0) 
    {
      activateComponents(true);
      // Scans every row; if several rows match, the last one stays selected.
      for (int i = 0; i<table.getItemCount(); i++)
      {
        Color item = ((NamedColor)table.getItem(i).getData()).mColor;
        if (item.equals(mValue))
          table.setSelection(i);
      }
      return;
    }
    activateComponents(false);
    final RGB rgb = new RGB(value.r(), value.g(), value.b());
    buttonRGBColor.setColorValue(rgb);
    actualizeCustomColorLabelText(rgb);
  }

  protected void okPressed() 
  {
    // Must run before super.okPressed closes the dialog, because it reads the widgets.
    updateValueFromDialog();
    super.okPressed();
  }

  private void updateValueFromDialog() 
  {
    if (radioSystemColors.getSelection()) 
    {
      // Takes the first selected row; system mode relies on activateComponents having selected
      // one.
      mValue = ((NamedColor)table.getSelection()[0].getData()).mColor;
    }
    else
    {
      final RGB customColor = buttonRGBColor.getColorValue();
      // A custom pick always yields a new Color from the selector's RGB components.
      mValue = new Color(customColor.red, customColor.green, customColor.blue);
    }
  }

  public void setColor(Color value) 
  {
    mValue = value;
  }

  public Color getColor() 
  {
    return mValue;
  }

}
