package de.dorrevia.mtext.tonic.swt.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;

/**
 * A combo box whose items carry an icon and a data object: an icon field, an edit field and an
 * arrow button, with the items in a table in a popup shell. The icon of the selected item is shown
 * before the text. It sends Selection when the arrow keys move the selection, DefaultSelection when
 * an item is chosen in the list or on Return in the edit field, Modify when the text changes, and
 * FocusIn/FocusOut for the combo as a whole. Subclasses choose the events that reach the edit field
 * and the item table by overriding {@link #installTextListeners()} and
 * {@link #installListListeners()}; a style with SWT.CHECK gives the item table check boxes.
 */
public class IconTextCombo extends Composite {

    /**
     * Text, icon and data of one item.
     */
    public static class ItemData {
        public final String name;
        public final Image image;
        public final Object data;

        public ItemData(String name, Image image, Object data) {
            this.name = name;
            this.image = image;
            this.data = data;
        }
    }

    protected Text mEditField;
    protected Label mIconField;
    protected Button mArrowButton;
    protected Shell mPopup;
    protected Table mPopupTable;
    protected Listener mListener;
    /** The icon of the selected item, null when there is none. */
    protected Image mCurrentIcon;

    /** In a tree or table cell editor, leaving the edit field for the open popup is no FocusOut. */
    private final boolean mUsedAsTreeEditor;
    /** The popup is as wide as its widest item when that is wider than the combo. */
    private final boolean mPopupFitsItems;
    private int mVisibleItemCount = 5;
    private boolean mHasFocus;
    private Listener mFocusFilter;
    /** SWT.CHECK when the item table has check boxes, else 0. */
    private final int mCheckStyle;
    /** The shell that the Deactivate listener was added to. */
    private final Shell mDeactivateShell;

    /**
     * @param parent the parent
     * @param style SWT.BORDER, SWT.FLAT, SWT.READ_ONLY and SWT.CHECK are used
     * @param usedAsTreeEditor true when the combo is the control of a cell editor
     * @param popupFitsItems true to widen the popup to its widest item, false to keep it as wide
     *            as the combo
     */
    public IconTextCombo(Composite parent, int style, boolean usedAsTreeEditor, boolean popupFitsItems) {
        super(parent, style & (SWT.BORDER | SWT.FLAT));
        mUsedAsTreeEditor = usedAsTreeEditor;
        mPopupFitsItems = popupFitsItems;
        mCheckStyle = (style | getStyle()) & SWT.CHECK;
        mIconField = new Label(this, SWT.NONE);
        mEditField = new Text(this, SWT.SINGLE | (style & SWT.READ_ONLY));
        mArrowButton = new Button(this, SWT.ARROW | SWT.DOWN | (style & SWT.FLAT));
        mListener = new Listener() {
            public void handleEvent(Event event) {
                if (isDisposed()) {
                    return;
                }
                if (event.widget == mPopup) {
                    popupEvent(event);
                } else if (event.widget == mEditField) {
                    textEvent(event);
                } else if (event.widget == mPopupTable) {
                    listEvent(event);
                } else if (event.widget == mArrowButton) {
                    arrowEvent(event);
                } else if (event.widget == IconTextCombo.this) {
                    comboEvent(event);
                } else if (event.widget == getShell() && event.type == SWT.Deactivate
                        && getDisplay().getActiveShell() != mPopup) {
                    // The popup taking the focus deactivates the combo's shell too; only another window closes it.
                    dropDown(false);
                }
            }
        };
        for (int type : new int[] { SWT.Dispose, SWT.Move, SWT.Resize }) {
            addListener(type, mListener);
        }
        installTextListeners();
        for (int type : new int[] { SWT.Selection, SWT.FocusIn }) {
            mArrowButton.addListener(type, mListener);
        }
        mDeactivateShell = getShell();
        mDeactivateShell.addListener(SWT.Deactivate, mListener);
        createPopup();
        internalLayout(false);
    }

    private void createPopup() {
        mPopup = new Shell(getShell(), SWT.NO_TRIM | SWT.ON_TOP);
        mPopupTable = new Table(mPopup, SWT.SINGLE | SWT.V_SCROLL | SWT.FULL_SELECTION | mCheckStyle);
        mPopupTable.setFont(getFont());
        for (int type : new int[] { SWT.Close, SWT.Deactivate }) {
            mPopup.addListener(type, mListener);
        }
        installListListeners();
    }

    // ----- listeners of the parts -----

    /**
     * Adds the listener of the combo to the events of the edit field that it handles.
     */
    protected void installTextListeners() {
        installTextListeners(new int[] { SWT.DefaultSelection, SWT.KeyDown, SWT.KeyUp, SWT.Modify, SWT.MouseDown,
                SWT.Traverse, SWT.FocusIn });
    }

    protected void installTextListeners(int[] events) {
        installTextListeners(events, mListener);
    }

    protected void installTextListeners(int[] events, Listener listener) {
        for (int type : events) {
            mEditField.addListener(type, listener);
        }
    }

    /**
     * Adds the listener of the combo to the events of the item table that it handles.
     */
    protected void installListListeners() {
        installListListeners(new int[] { SWT.MouseUp, SWT.DefaultSelection, SWT.Traverse, SWT.KeyDown,
                SWT.FocusIn, SWT.FocusOut });
    }

    protected void installListListeners(int[] events) {
        instalListListeners(events, mListener);
    }

    protected void instalListListeners(int[] events, Listener listener) {
        for (int type : events) {
            mPopupTable.addListener(type, listener);
        }
    }

    // ----- items -----

    public void add(String item, Image image, Object data) {
        add(item, image, data, mPopupTable.getItemCount());
    }

    /**
     * Inserts an item at the index.
     */
    public void add(String item, Image image, Object data, int index) {
        checkWidget();
        TableItem tableItem = new TableItem(mPopupTable, SWT.NONE, index);
        tableItem.setText(item);
        tableItem.setImage(image);
        tableItem.setData(data);
    }

    public void remove(int index) {
        checkWidget();
        boolean selected = index == mPopupTable.getSelectionIndex();
        mPopupTable.remove(index);
        if (selected) {
            updateIcon(null);
        }
    }

    public void removeAll() {
        checkWidget();
        mPopupTable.removeAll();
        updateIcon(null);
    }

    public String getItem(int index) {
        checkWidget();
        return mPopupTable.getItem(index).getText();
    }

    public Image getImage(int index) {
        checkWidget();
        return mPopupTable.getItem(index).getImage();
    }

    public Object getData(int index) {
        checkWidget();
        return mPopupTable.getItem(index).getData();
    }

    public int getItemCount() {
        checkWidget();
        return mPopupTable.getItemCount();
    }

    protected TableItem[] getTableItems() {
        return mPopupTable.getItems();
    }

    /**
     * @return the width of the widest item image, 0 without images
     */
    public int getMaxImageWidth() {
        checkWidget();
        int result = 0;
        for (TableItem item : mPopupTable.getItems()) {
            Image image = item.getImage();
            if (image != null && !image.isDisposed()) {
                result = Math.max(result, image.getBounds().width);
            }
        }
        return result;
    }

    // ----- selection and text -----

    /**
     * Selects the item at the index and shows its text and icon; an index out of range clears the
     * selection. No Selection event is sent.
     */
    public void select(int index) {
        checkWidget();
        if (index >= 0 && index < mPopupTable.getItemCount()) {
            mPopupTable.setSelection(index);
            TableItem item = mPopupTable.getItem(index);
            mEditField.setText(item.getText());
            updateIcon(item.getImage());
        } else {
            mPopupTable.deselectAll();
            updateIcon(null);
        }
    }

    /**
     * Returns the index of the item that the text shows, -1 if the text is no item.
     */
    public int getSelectionIndex() {
        checkWidget();
        int index = mPopupTable.getSelectionIndex();
        String text = mEditField.getText();
        if (index >= 0 && mPopupTable.getItem(index).getText().equals(text)) {
            return index;
        }
        return indexOf(text);
    }

    public String getText() {
        checkWidget();
        return mEditField.getText();
    }

    /**
     * Sets the text; the item with that text, if any, becomes the selection.
     */
    public void setText(String text) {
        checkWidget();
        int index = indexOf(text);
        if (index >= 0) {
            mPopupTable.setSelection(index);
            updateIcon(mPopupTable.getItem(index).getImage());
        } else {
            mPopupTable.deselectAll();
            updateIcon(null);
        }
        mEditField.setText(text);
    }

    /**
     * @return the index of the first item with the text, -1 if there is none
     */
    public int indexOf(String text) {
        checkWidget();
        for (int i = 0; i < mPopupTable.getItemCount(); i++) {
            if (mPopupTable.getItem(i).getText().equals(text)) {
                return i;
            }
        }
        return -1;
    }

    public void setEditable(boolean editable) {
        checkWidget();
        mEditField.setEditable(editable);
    }

    private void updateIcon(Image icon) {
        boolean changed = mCurrentIcon != icon;
        mCurrentIcon = icon;
        mIconField.setImage(icon);
        if (changed) {
            internalLayout(false);
        }
    }

    // ----- popup -----

    public boolean isDropped() {
        return mPopup != null && !mPopup.isDisposed() && mPopup.getVisible();
    }

    /**
     * Opens or closes the popup once the events that are being handled are done.
     */
    protected void asyncDropDown(final boolean drop) {
        getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (!isDisposed()) {
                    dropDown(drop);
                }
            }
        });
    }

    /**
     * Opens the popup below the combo (above it where the screen has no room), or closes it.
     */
    protected void dropDown(boolean drop) {
        if (drop == isDropped()) {
            return;
        }
        if (!drop) {
            mPopup.setVisible(false);
            if (!isDisposed() && isFocusControl()) {
                mEditField.setFocus();
            }
            return;
        }
        if (getShell() != mPopup.getParent()) {
            // The combo has moved to another shell, so the popup follows it.
            TableItem[] oldItems = mPopupTable.getItems();
            ItemData[] items = new ItemData[oldItems.length];
            boolean[] checked = new boolean[oldItems.length];
            for (int i = 0; i < oldItems.length; i++) {
                items[i] = new ItemData(oldItems[i].getText(), oldItems[i].getImage(), oldItems[i].getData());
                checked[i] = oldItems[i].getChecked();
            }
            int selection = mPopupTable.getSelectionIndex();
            mPopup.dispose();
            createPopup();
            for (int i = 0; i < items.length; i++) {
                TableItem item = new TableItem(mPopupTable, SWT.NONE);
                item.setText(items[i].name);
                item.setImage(items[i].image);
                item.setData(items[i].data);
                item.setChecked(checked[i]);
            }
            if (selection >= 0) {
                mPopupTable.setSelection(selection);
            }
        }
        int itemHeight = mPopupTable.getItemHeight();
        int visible = Math.max(1, Math.min(mVisibleItemCount, mPopupTable.getItemCount()));
        Point tableSize = mPopupTable.computeSize(SWT.DEFAULT, visible * itemHeight, false);
        Rectangle comboBounds = getDisplay().map(getParent(), null, getBounds());
        int width = mPopupFitsItems ? Math.max(comboBounds.width, tableSize.x) : comboBounds.width;
        mPopupTable.setBounds(0, 0, width, tableSize.y);
        int index = getSelectionIndex();
        if (index >= 0) {
            mPopupTable.setSelection(index);
        } else {
            mPopupTable.deselectAll();
        }
        Rectangle screen = getMonitor().getClientArea();
        int y = comboBounds.y + comboBounds.height;
        if (y + tableSize.y > screen.y + screen.height) {
            y = comboBounds.y - tableSize.y;
        }
        int x = Math.max(screen.x, Math.min(comboBounds.x, screen.x + screen.width - width));
        mPopup.setBounds(x, y, width, tableSize.y);
        mPopup.setVisible(true);
        mPopupTable.setFocus();
    }

    private void choose(int index, int eventType) {
        dropDown(false);
        if (index >= 0) {
            select(index);
            notifyListeners(eventType, new Event());
        }
    }

    // ----- layout -----

    /**
     * Lays out the icon, the edit field and the arrow button on one row; the icon slot is as wide
     * as the icon and zero wide without an icon.
     */
    protected void internalLayout(boolean changed) {
        if (isDropped()) {
            dropDown(false);
        }
        Rectangle rect = getClientArea();
        Point arrowSize = mArrowButton.computeSize(SWT.DEFAULT, rect.height, changed);
        int iconWidth = mCurrentIcon == null || mCurrentIcon.isDisposed() ? 0 : mCurrentIcon.getBounds().width;
        mIconField.setBounds(0, 0, iconWidth, rect.height);
        mEditField.setBounds(iconWidth, 0, Math.max(0, rect.width - arrowSize.x - iconWidth), rect.height);
        mArrowButton.setBounds(rect.width - arrowSize.x, 0, arrowSize.x, rect.height);
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        checkWidget();
        int textWidth = 0;
        int spacer;
        GC gc = new GC(mEditField);
        try {
            spacer = gc.stringExtent(" ").x; //$NON-NLS-1$
            textWidth = gc.stringExtent(mEditField.getText()).x;
            for (TableItem item : mPopupTable.getItems()) {
                textWidth = Math.max(gc.stringExtent(item.getText()).x, textWidth);
            }
        } finally {
            gc.dispose();
        }
        Point textSize = mEditField.computeSize(SWT.DEFAULT, SWT.DEFAULT, changed);
        Point arrowSize = mArrowButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, changed);
        int border = getBorderWidth();
        int width = wHint != SWT.DEFAULT ? wHint : textWidth + 2 * spacer + arrowSize.x + getMaxImageWidth();
        int height = hHint != SWT.DEFAULT ? hHint : Math.max(textSize.y, arrowSize.y);
        return new Point(width + 2 * border, height + 2 * border);
    }

    // ----- events -----

    protected void comboEvent(Event event) {
        switch (event.type) {
        case SWT.Dispose:
            if (!mDeactivateShell.isDisposed()) {
                mDeactivateShell.removeListener(SWT.Deactivate, mListener);
            }
            if (mFocusFilter != null) {
                getDisplay().removeFilter(SWT.FocusIn, mFocusFilter);
                mFocusFilter = null;
            }
            if (mPopup != null && !mPopup.isDisposed()) {
                mPopup.dispose();
            }
            break;
        case SWT.Move:
            dropDown(false);
            break;
        case SWT.Resize:
            internalLayout(false);
            break;
        }
    }

    private void arrowEvent(Event event) {
        switch (event.type) {
        case SWT.FocusIn:
            handleFocus(SWT.FocusIn);
            break;
        case SWT.Selection:
            dropDown(!isDropped());
            break;
        }
    }

    private void textEvent(Event event) {
        switch (event.type) {
        case SWT.FocusIn:
            handleFocus(SWT.FocusIn);
            break;
        case SWT.MouseDown:
            // A read-only combo opens its list on a click into the text.
            if ((mEditField.getStyle() & SWT.READ_ONLY) != 0 && event.button == 1) {
                dropDown(!isDropped());
            }
            break;
        case SWT.DefaultSelection:
            dropDown(false);
            notifyListeners(SWT.DefaultSelection, copy(event));
            break;
        case SWT.Modify:
            notifyListeners(SWT.Modify, copy(event));
            break;
        case SWT.KeyDown: {
            Event forwarded = copy(event);
            notifyListeners(SWT.KeyDown, forwarded);
            if (isDisposed() || !forwarded.doit) {
                event.doit = false;
                return;
            }
            if (event.keyCode == SWT.ARROW_UP || event.keyCode == SWT.ARROW_DOWN) {
                event.doit = false;
                if ((event.stateMask & SWT.ALT) != 0) {
                    dropDown(!isDropped());
                } else {
                    int old = getSelectionIndex();
                    int index = event.keyCode == SWT.ARROW_UP ? Math.max(old - 1, 0)
                            : Math.min(old + 1, getItemCount() - 1);
                    if (index != old && index >= 0) {
                        choose(index, SWT.Selection);
                    }
                }
            }
            break;
        }
        case SWT.KeyUp:
            notifyListeners(SWT.KeyUp, copy(event));
            break;
        case SWT.Traverse: {
            Event forwarded = copy(event);
            notifyListeners(SWT.Traverse, forwarded);
            event.doit = forwarded.doit;
            event.detail = forwarded.detail;
            break;
        }
        }
    }

    private void listEvent(Event event) {
        switch (event.type) {
        case SWT.MouseUp:
            if (event.button == 1) {
                choose(mPopupTable.getSelectionIndex(), SWT.DefaultSelection);
            }
            break;
        case SWT.DefaultSelection:
            choose(mPopupTable.getSelectionIndex(), SWT.DefaultSelection);
            break;
        case SWT.Traverse:
            if (event.detail == SWT.TRAVERSE_ESCAPE || event.detail == SWT.TRAVERSE_RETURN) {
                event.doit = false;
            }
            break;
        case SWT.KeyDown:
            if (event.character == SWT.ESC) {
                dropDown(false);
            }
            break;
        case SWT.FocusIn:
            handleFocus(SWT.FocusIn);
            break;
        case SWT.FocusOut:
            handleFocus(SWT.FocusOut);
            break;
        }
    }

    private void popupEvent(Event event) {
        switch (event.type) {
        case SWT.Close:
            event.doit = false;
            dropDown(false);
            break;
        case SWT.Deactivate:
            // Clicking the arrow deactivates the popup first; the arrow then closes it itself.
            Point cursor = getDisplay().getCursorLocation();
            Rectangle arrow = getDisplay().map(this, null, mArrowButton.getBounds());
            if (!arrow.contains(cursor)) {
                dropDown(false);
            }
            break;
        }
    }

    /**
     * Tracks the focus of the combo as a whole: FocusIn when the first of its parts gets the focus,
     * FocusOut when the focus moves to a control outside it.
     */
    protected void handleFocus(int type) {
        if (isDisposed()) {
            return;
        }
        switch (type) {
        case SWT.FocusIn:
            if (mHasFocus) {
                return;
            }
            mHasFocus = true;
            mFocusFilter = new Listener() {
                public void handleEvent(Event event) {
                    if (!isDisposed() && !isPart(event.widget)) {
                        handleFocus(SWT.FocusOut);
                    }
                }
            };
            getDisplay().addFilter(SWT.FocusIn, mFocusFilter);
            notifyListeners(SWT.FocusIn, new Event());
            break;
        case SWT.FocusOut:
            if (!mHasFocus) {
                return;
            }
            Control focusControl = getDisplay().getFocusControl();
            if (isPart(focusControl) || (mUsedAsTreeEditor && isDropped())) {
                return;
            }
            mHasFocus = false;
            getDisplay().removeFilter(SWT.FocusIn, mFocusFilter);
            mFocusFilter = null;
            notifyListeners(SWT.FocusOut, new Event());
            break;
        }
    }

    private boolean isPart(Object widget) {
        return widget == mEditField || widget == mArrowButton || widget == mPopupTable || widget == mIconField;
    }

    private static Event copy(Event event) {
        Event result = new Event();
        result.time = event.time;
        result.character = event.character;
        result.keyCode = event.keyCode;
        result.keyLocation = event.keyLocation;
        result.stateMask = event.stateMask;
        result.detail = event.detail;
        result.doit = event.doit;
        return result;
    }

    // ----- listeners and appearance -----

    public void addSelectionListener(SelectionListener listener) {
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        TypedListener typedListener = new TypedListener(listener);
        addListener(SWT.Selection, typedListener);
        addListener(SWT.DefaultSelection, typedListener);
    }

    @Override
    public boolean isFocusControl() {
        checkWidget();
        return mEditField.isFocusControl() || mArrowButton.isFocusControl() || mPopupTable.isFocusControl()
                || super.isFocusControl();
    }

    @Override
    public boolean setFocus() {
        checkWidget();
        return mEditField.setFocus();
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        mEditField.setFont(font);
        mPopupTable.setFont(font);
        internalLayout(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mEditField.setEnabled(enabled);
        mArrowButton.setEnabled(enabled);
        if (!enabled) {
            dropDown(false);
        }
    }

    @Override
    public void setBackground(Color color) {
        super.setBackground(color);
        mEditField.setBackground(color);
        mIconField.setBackground(color);
    }
}
