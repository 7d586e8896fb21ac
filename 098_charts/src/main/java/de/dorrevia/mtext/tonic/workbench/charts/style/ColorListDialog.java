/*
 * A modal dialog for editing an ordered list of colors, which is shown as a one-column table of
 * swatches and text. The dialog's own copy of the array, mColors, is the data being edited, and
 * the viewer's TableInput points at that same array. Insert and remove build a new array and must
 * hand it to TableInput again. Edit and move change the shared array in place, so a refresh or
 * update is enough. Keys, buttons and the popup menu all call the same five operations. These need
 * createDialogArea to have run first, since they read mColorTable.
 */
package de.dorrevia.mtext.tonic.workbench.charts.style;

import de.dorrevia.mtext.swtcomponents.colorpicker.ColorPickerColor;
import de.dorrevia.mtext.swtcomponents.colorpicker.ColorPickerDialog;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.workbench.charts.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StylePropertyValueLabelProvider;

import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ColorListDialog extends Dialog
{
    /**
     * Viewer input that exposes rows as positions in the array rather than as Color objects, so
     * two equal colors still become two separate rows.
     */
    private static class TableInput
    {
        private Color[] mContent;

        public TableInput(final Color[] content)
        {
            this.mContent = content;
        }

        /**
         * Returns Integer 0..n-1 for an array of length n. An empty array gives no rows.
         */
        public Object[] getElements()
        {
            final Object[] result = new Object[this.mContent.length];
            for (int i = 0; i < result.length; i++)
            {
                result[i] = Integer.valueOf(i);
            }
            return result;
        }

        /**
         * Looks up the color at the row's index. A non-Integer element gives null, which the label
         * provider shows as an empty cell.
         */
        public Color getColor(final Object element)
        {
            if (element instanceof Integer)
            {
                final Integer index = (Integer) element;
                return this.mContent[index.intValue()];
            }
            else
            {
                return null;
            }
        }

        /**
         * Must be called whenever the dialog replaces its array, or the rows will keep reading the
         * old one.
         */
        public void setColors(final Color[] content)
        {
            this.mContent = content;
        }
    }

    /**
     * Unwraps a TableInput into its index rows. Any other input is shown as a single row holding
     * that object.
     */
    private static class TableContentProvider implements IStructuredContentProvider
    {
        public void dispose()
        {
        }

        @Override
        public Object[] getElements(final Object inputElement)
        {
            if (inputElement instanceof TableInput)
            {
                return ((TableInput) inputElement).getElements();
            }
            else
            {
                return new Object[]
                { inputElement };
            }
        }

        @Override
        public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput)
        {
        }
    }

    /**
     * Draws each row as a color swatch plus the color's toString text, creating swatch images
     * lazily.
     */
    private static class TableLabelProvider extends CellLabelProvider
    {
        /**
         * Keyed by the Color through its equals and hashCode, so equal colors share one image.
         * Every image is released in dispose.
         */
        private final HashMap<Object, Image> mImageCache = new HashMap<Object, Image>();
        private final TableViewer mTableViewer;

        public TableLabelProvider(final TableViewer tableViewer)
        {
            this.mTableViewer = tableViewer;
        }

        @Override
        public void dispose()
        {
            super.dispose();
            for (final Image image : this.mImageCache.values())
            {
                image.dispose();
            }
            this.mImageCache.clear();
        }

        /**
         * On a cache miss, builds image data for a one-element color array and wraps it in an
         * Image on the current display. The image stays cached until the provider is disposed.
         */
        public Image getImage(final Color element)
        {
            Image result = this.mImageCache.get(element);
            if (result == null)
            {
                final ImageData imageData = StylePropertyValueLabelProvider.createColorImage(2, 32, 32,
                        new Color[]
                        { element });
                result = new Image(Display.getCurrent(), imageData);

                this.mImageCache.put(element, result);
            }
            return result;
        }

        @Override
        public void update(final ViewerCell cell)
        {
            final Object element = cell.getElement();

            // Reads the viewer's input at each update rather than holding it, so rows see the
            // array that insert or remove last set.
            final TableInput input = (TableInput) this.mTableViewer.getInput();
            final Color color = input.getColor(element);

            if (color != null)
            {
                cell.setImage(this.getImage(color));
                final StyledString text = new StyledString(color.toString());
                cell.setStyleRanges(text.getStyleRanges());
                cell.setText(text.getString());
            }
            else
            {
                cell.setImage(null);
                cell.setText("");
            }
        }
    }

    /**
     * The list being edited. It is a copy of the caller's array, so edits never reach the caller's
     * array; getResult returns this field.
     */
    private Color[] mColors;

    private TableViewer mColorTable;

    private ColorPickerColor[] mPaletteColors = null;

    public ColorListDialog(final Shell parentShell, final Color[] colors)
    {
        super(parentShell);
        // A null argument becomes an empty list, so later code never needs a null check.
        this.mColors = colors == null ? new Color[0] : Arrays.copyOf(colors, colors.length, Color[].class);
    }

    @Override
    protected boolean isResizable()
    {
        return false;
    }

    @Override
    protected Control createDialogArea(final Composite parent)
    {
        this.getShell().setText(Messages.getString("ColorListDialog.DialogTitle"));
        final FormToolkit formToolkit = new FormToolkit(this.getShell().getDisplay());
        // The toolkit is disposed together with the shell, because each dialog area creates a new
        // one.
        this.getShell().addDisposeListener(e -> formToolkit.dispose());

        final Composite result = (Composite) super.createDialogArea(parent);

        formToolkit.adapt(result);
        final GridLayout layout = (GridLayout) result.getLayout();
        layout.numColumns = 1;

        this.mColorTable = new TableViewer(result, SWT.FULL_SELECTION);

        final Table table = this.mColorTable.getTable();
        final GridData tableLayoutData = new GridData(GridData.FILL_BOTH);
        tableLayoutData.heightHint = 160;
        table.setLayoutData(tableLayoutData);
        table.setHeaderVisible(false);
        this.mColorTable.setContentProvider(new TableContentProvider());

        final TableViewerColumn col = new TableViewerColumn(this.mColorTable, SWT.LEFT, 0);

        col.setLabelProvider(new TableLabelProvider(this.mColorTable));

        // Keeps the single column a fixed 17 pixels narrower than the table each time the table is
        // resized.
        table.addControlListener(
                ControlListener.controlResizedAdapter(c -> col.getColumn().setWidth((table.getSize()).x - 17)));

        this.mColorTable.setInput(new TableInput(this.mColors));
        // Insert, Delete and F2 only fire with no modifier held. Up and Down need exactly Ctrl.
        table.addKeyListener(KeyListener.keyPressedAdapter(c ->
        {
            if (c.keyCode == SWT.INSERT && c.stateMask == 0)
            {
                this.insertColor();

            }
            else if (c.keyCode == SWT.DEL && c.stateMask == 0)
            {
                this.removeColor();

            }
            else if (c.keyCode == SWT.F2 && c.stateMask == 0)
            {
                this.editColor();

            }
            else if (c.keyCode == SWT.ARROW_UP && c.stateMask == SWT.CONTROL)
            {
                // Clears doit so the table does not also move its selection on the arrow key.
                // Otherwise moveUpColor's new selection would be overridden.
                c.doit = false;
                this.moveUpColor();

            }
            else if (c.keyCode == SWT.ARROW_DOWN && c.stateMask == SWT.CONTROL)
            {
                c.doit = false;
                this.moveDownColor();
            }
        }));

        // Five equal-width columns put the five buttons in a single row.
        final Composite buttonPanel = formToolkit.createComposite(result, SWT.NONE);
        buttonPanel.setLayoutData(new GridData(GridData.BEGINNING));
        final GridLayout toolbarLayout = new GridLayout();
        toolbarLayout.numColumns = 5;
        toolbarLayout.makeColumnsEqualWidth = true;
        buttonPanel.setLayout(toolbarLayout);

        final SelectionListener editListener = SelectionListener.widgetSelectedAdapter(c -> ColorListDialog.this.editColor());

        final SelectionListener insertListener = SelectionListener.widgetSelectedAdapter(c -> ColorListDialog.this.insertColor());

        final SelectionListener removeListener = SelectionListener.widgetSelectedAdapter(c -> ColorListDialog.this.removeColor());

        final SelectionListener upListener = SelectionListener.widgetSelectedAdapter(c -> ColorListDialog.this.moveUpColor());

        final SelectionListener downListener = SelectionListener.widgetSelectedAdapter(c -> ColorListDialog.this.moveDownColor());

        final GridData buttonLayoutData = new GridData(GridData.BEGINNING);
        buttonLayoutData.widthHint = 95;

        final Button editButton = formToolkit.createButton(buttonPanel,
                Messages.getString("ColorListDialog.EditButton"), SWT.PUSH);
        editButton.addSelectionListener(editListener);
        editButton.setLayoutData(buttonLayoutData);

        final Button addButton = formToolkit.createButton(buttonPanel,
                Messages.getString("ColorListDialog.InsertButton"), SWT.PUSH);
        addButton.addSelectionListener(insertListener);
        addButton.setLayoutData(buttonLayoutData);

        final Button removeButton = formToolkit.createButton(buttonPanel,
                Messages.getString("ColorListDialog.RemoveButton"), SWT.PUSH);
        removeButton.addSelectionListener(removeListener);
        removeButton.setLayoutData(buttonLayoutData);

        final Button upButton = formToolkit.createButton(buttonPanel, Messages.getString("ColorListDialog.UpButton"),
                SWT.PUSH);
        upButton.addSelectionListener(upListener);
        upButton.setLayoutData(buttonLayoutData);

        final Button downButton = formToolkit.createButton(buttonPanel,
                Messages.getString("ColorListDialog.DownButton"), SWT.PUSH);
        downButton.addSelectionListener(downListener);
        downButton.setLayoutData(buttonLayoutData);

        final Menu popup = new Menu(table);

        // The tab plus shortcut text only shows the key next to the label. The keys themselves
        // work through the key listener above.
        this.createMenuItem(popup, editListener, Messages.getString("ColorListDialog.EditMenuItem") + "\tF2");
        this.createMenuItem(popup, insertListener, Messages.getString("ColorListDialog.InsertMenuItem") + "\tInsert");
        this.createMenuItem(popup, removeListener, Messages.getString("ColorListDialog.RemoveMenuItem") + "\tDelete");
        this.createMenuItem(popup, upListener, Messages.getString("ColorListDialog.UpMenuItem") + "\tCtrl+Up");
        this.createMenuItem(popup, downListener, Messages.getString("ColorListDialog.DownMenuItem") + "\tCtrl+Down");

        table.setMenu(popup);

        table.setFocus();
        // Selects the first row so the keyboard actions have a target at once. An empty list is
        // left without a selection.
        if (this.mColors.length > 0)
        {
            table.setSelection(0);
        }

        result.pack();
        return result;
    }

    /**
     * Used for every menu item, not just Edit; the listener is whatever operation the caller
     * passes.
     */
    private void createMenuItem(final Menu popup, final SelectionListener editListener, final String label)
    {
        final MenuItem editMenu = new MenuItem(popup, SWT.NONE);
        editMenu.setText(label);
        editMenu.addSelectionListener(editListener);
    }

    /**
     * Returns a new provider that is not attached to this dialog's table.
     */
    public IContentProvider getContentProvider()
    {
        return new TableContentProvider();
    }

    public Color[] getResult()
    {
        return this.mColors;
    }

    /**
     * Opens the picker starting at opaque white. If the picker is cancelled, nothing changes.
     */
    void insertColor()
    {
        final Color newColor = this.showColorPicker(Color.fromRGBA(255, 255, 255, 255));
        if (newColor == null)
        {
            return;
        }

        final Table table = this.mColorTable.getTable();
        final int sel = table.getSelectionIndex();

        // insert after the selected element, or at the start if nothing is selected
        final Color[] newValue = new Color[this.mColors.length + 1];
        // With nothing selected, sel is -1, so the color goes to position 0. Example: for [A,B,C]
        // with row 1 selected, insertPos is 2, the first copy takes A,B and the second takes C,
        // giving [A,B,X,C].
        final int insertPos = sel + 1;
        System.arraycopy(this.mColors, 0, newValue, 0, insertPos);
        newValue[insertPos] = newColor;
        System.arraycopy(this.mColors, insertPos, newValue, insertPos + 1, this.mColors.length - insertPos);

        this.mColors = newValue;

        final TableInput input = (TableInput) this.mColorTable.getInput();
        // The array was replaced, so TableInput has to be pointed at it before the refresh.
        input.setColors(this.mColors);

        this.mColorTable.refresh();

        this.selectColor(table, insertPos);
    }

    /**
     * Selects the row, scrolls it into view and returns focus to the table, which may have moved
     * to a button or the picker.
     */
    private void selectColor(final Table table, final int insert)
    {
        table.setSelection(insert);
        table.showSelection();
        table.setFocus();
    }

    void removeColor()
    {
        final Table table = this.mColorTable.getTable();
        final int sel = table.getSelectionIndex();
        if (sel < 0)
        {
            return;
        }

        // The early return means at least one element exists here, so the new length is never
        // negative.
        final Color[] newValue = new Color[this.mColors.length - 1];

        // copy original elements until removed element
        if (sel > 0)
        {
            System.arraycopy(this.mColors, 0, newValue, 0, sel);
        }

        // copy elements after removed element
        if (sel < newValue.length)
        {
            System.arraycopy(this.mColors, sel + 1, newValue, sel, newValue.length - sel);
        }

        this.mColors = newValue;

        final TableInput input = (TableInput) this.mColorTable.getInput();
        input.setColors(this.mColors);

        this.mColorTable.refresh();

        // select the element now at the removed position, or the last one
        if (sel < this.mColors.length)
        {
            this.selectColor(table, sel);
        }
        else if (this.mColors.length > 0)
        {
            this.selectColor(table, this.mColors.length - 1);
        }
    }

    void editColor()
    {
        final Table table = this.mColorTable.getTable();
        final int sel = table.getSelectionIndex();
        if (sel < 0)
        {
            return;
        }

        // The picker starts at the current color. The array is shared with TableInput, so
        // replacing the entry in place is enough.
        final Color newColor = this.showColorPicker(this.mColors[sel]);
        if (newColor != null)
        {
            // changed value
            this.mColors[sel] = newColor;
            // The boxed sel equals the row's Integer element, so only that row is relabeled.
            this.mColorTable.update(sel, null);
        }
        // Runs even if the picker was cancelled, so focus comes back to the table either way.
        this.selectColor(table, sel);
    }

    /**
     * Converts between the model color and the picker's color in both directions, keeping RGB or
     * CMYK as it was. Returns null when the dialog is not closed with OK.
     */
    private Color showColorPicker(final Color color)
    {
        // Stays null for a null color, so the picker opens without a starting color.
        ColorPickerColor defaultColor = null;
        if (color != null)
        {
            if (color.isRGB())
            {
                defaultColor = new ColorPickerColor(color.getR(), color.getG(),
                        color.getB(), color.getAlpha());
            }
            else
            {
                defaultColor = new ColorPickerColor(color.getC(), color.getM(),
                        color.getY(), color.getK(), color.getAlpha());
            }
        }
        final ColorPickerDialog dlg = new ColorPickerDialog(this.getShell(), defaultColor, this.mPaletteColors, false,
                false, true);
        if (dlg.open() == Window.OK)
        {
            final ColorPickerColor result = dlg.getColor();
            Color tonicColor = null;
            // The picker's return type decides the model color space. CMYK uses the float
            // components together with the alpha value; anything else is treated as RGB.
            if (result.getReturnType() == ColorPickerColor.ReturnType.CMYK)
            {
                tonicColor = Color.fromCMYKFloatIntAlpha(result.getCmyk()[0], result.getCmyk()[1], result.getCmyk()[2],
                        result.getCmyk()[3], result.getAlpha());
            }
            else
            {
                tonicColor = Color.fromRGBA(result.getRgb()[0], result.getRgb()[1], result.getRgb()[2],
                        result.getAlpha());
            }
            return tonicColor;
        }
        else
        {
            return null;
        }
    }

    void moveUpColor()
    {
        final Table table = this.mColorTable.getTable();
        final int sel = table.getSelectionIndex();
        // A sel below 1 covers both no selection (-1) and the first row, which cannot move up.
        if (sel < 1)
        {
            return;
        }

        // Swaps in place, so no new array is needed for TableInput. Example: sel 2 in [A,B,C]
        // gives [A,C,B], and row 1 is then selected.
        final Color c = this.mColors[sel - 1];
        this.mColors[sel - 1] = this.mColors[sel];
        this.mColors[sel] = c;
        this.mColorTable.refresh();

        this.selectColor(table, sel - 1);
    }

    void moveDownColor()
    {
        final Table table = this.mColorTable.getTable();
        final int sel = table.getSelectionIndex();
        // Returns when nothing is selected, when there are fewer than two colors, or when the last
        // row is selected.
        if (sel < 0 || this.mColors.length < 2 || sel >= this.mColors.length - 1)
        {
            return;
        }

        final Color c = this.mColors[sel];
        this.mColors[sel] = this.mColors[sel + 1];
        this.mColors[sel + 1] = c;
        this.mColorTable.refresh();

        this.selectColor(table, sel + 1);
    }
}
