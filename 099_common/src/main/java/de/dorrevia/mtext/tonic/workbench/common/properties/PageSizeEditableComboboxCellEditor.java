/*
 * Edits a page size in a combo box that offers named sizes from its item list and also accepts
 * typed dimensions such as "21 x 29.7". doSetValue turns an incoming PageSize into a list index
 * when its name matches an item, and into text from PropertyPageSizeUtil otherwise. doGetValue
 * rebuilds a PageSize from the selected item name or by parsing the typed text. The landscape flag
 * is used both when formatting and when parsing, so the text round trip keeps one orientation.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.swt.controls.UnitValueActionAdapter;
import de.dorrevia.mtext.tonic.workbench.common.Messages;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class PageSizeEditableComboboxCellEditor extends ComboBoxCellEditor
{

    /**
     * Set by createControl; doSetValue and doGetValue read it, so they work only once the control
     * exists.
     */
    private CCombo mCombo;

    private boolean mPageLandscape;

    public PageSizeEditableComboboxCellEditor(Composite parent, String[] items, int style, boolean landscape)
    {
        super(parent, items, style);
        mPageLandscape = landscape;
    }

    @Override
    protected Control createControl(Composite parentControl)
    {
        mCombo = (CCombo) super.createControl(parentControl);

        mCombo.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(final KeyEvent e)
            {
                // Delete is handled by hand: doit is cleared to stop the widget's own handling,
                // then the selected range, or the one character after the caret, is cut out and
                // the caret is placed at the cut.
                if (e.character == SWT.DEL)
                {
                    if (e.widget instanceof CCombo)
                    {
                        e.doit = false;
                        CCombo t = (CCombo) e.widget;
                        Point sel = t.getSelection();
                        String text = t.getText();
                        int from = sel.x;
                        int to = sel.y;
                        // An empty selection means forward delete: for "21x29" with the caret at
                        // 2, to becomes 3 and the text becomes "2129" with the caret still at 2.
                        if (from == to)
                        {
                            to++;
                        }
                        // With the caret at the end, to would be one past the length and substring
                        // would throw, so nothing is deleted.
                        if (from < text.length())
                        {
                            text = text.substring(0, from) + text.substring(to);
                            t.setText(text);
                            t.setSelection(new Point(from, from));
                        }
                    }
                }

            }

        });

        mCombo.addListener(SWT.KeyUp, new Listener()
        {

            @Override
            public void handleEvent(Event event)
            {
                // Revalidates on every key release so the valid state follows the typed text. The
                // validator's message already names the current text.
                boolean oldValidState = PageSizeEditableComboboxCellEditor.this.isValueValid();
                boolean newValidState = isCorrect(mCombo.getText());
                valueChanged(oldValidState, newValidState);
            }
        });

        // A String is valid only when it parses into a PageSize, and a PageSize needs a positive
        // height and width in mpt; any other value passes.
        setValidator(new ICellEditorValidator()
        {

            @Override
            public String isValid(Object value)
            {
                if (value instanceof String && parseTextToPageSize((String) value) == null)
                {
                    return Messages.format("PageSizePropertySourceValidator.PAGE_SIZE_PROPERTY_INVALID", value.toString());
                }
                else if (value instanceof PageSize && (((PageSize) value).getHeight().getMpt() <= 0 || ((PageSize) value).getWidth().getMpt() <= 0))
                {
                    return Messages.getString("PageSizePropertySourceValidator.PAGE_SIZE_PROPERTY_INVALID_OUT_OF_RANGE");
                }
                return null;
            }
        });

        return mCombo;
    }

    @Override
    protected void doSetValue(Object value)
    {

        // propertyToEditor yields an item index, -1, or the string itself for "Custom"; only a
        // real index selects a list entry, and every other result shows text.
        Object index = propertyToEditor(value);

        if ((index instanceof Integer) && ((Integer) index).intValue() != -1)
        {
            super.doSetValue(index);
        }
        else
        {
            String text = "";
            // Null or empty values clear the text; any other value reaching this branch must be a
            // PageSize, because it is cast without a check.
            if (value == null || value.toString().equals(""))
            {
                mCombo.setText(text);
                return;
            }
            else
            {
                PageSize pageSize = (PageSize) value;
                text = PropertyPageSizeUtil.getPageSizeText(pageSize, mPageLandscape);
            }
            mCombo.setText(text);
        }

    }

    @Override
    protected Object doGetValue()
    {
        int idx = (Integer) super.doGetValue();
        // -1 means no list item is selected, so the typed text is parsed instead; the result is
        // null when that text does not parse.
        if (idx == -1)
        {
            return parseTextToPageSize(mCombo.getText());
        }
        else
        {
            return editorToProperty(idx);
        }
    }

    /**
     * This method transforms the property type into the editor type.
     * 
     * @param value property type value
     * @return editor type value
     */
    public Object propertyToEditor(Object value)
    {
        // Matches the value's toString against the items ignoring case, so a value printing as
        // "a4" finds an item "A4"; null and unmatched values give -1.
        if (value == null)
        {
            return -1;
        }
        else
        {
            if (!value.toString().equals("Custom"))
            {
                for (int i = 0; i < getItems().length; i++)
                {
                    if (getItems()[i].equalsIgnoreCase(value.toString()))
                    {
                        return i;
                    }
                }
            }
            else
            {
                return value.toString();
            }
        }

        return -1;
    }

    /**
     * This method transforms the editor type into the property type.
     * 
     * @param value editor type value
     * @return property type value
     */
    public Object editorToProperty(Object value)
    {
        // set PageSize according to PageSize standards (DIN, ANSI,...), taking into consideration the case when this value is selected from the list
        if (value instanceof Integer)
            return PageSize.fromName(getItems()[(Integer) value]);
        else
            return PageSize.DEFAULT;
    }

    /**
     * Splits on a lowercase x only, strips whitespace, passes each part through delocalize and
     * parses it with centimetres as the default unit. "21 x 29.7" gives 21 cm and 29.7 cm, and the
     * second value is handed to getPageSizeFromDimension first. Any part that fails to parse makes
     * the whole result null.
     */
    private PageSize parseTextToPageSize(String text)
    {
        // remove spaces and set the unit after the width and/or length - if it is not set
        String[] sizes = text.split("x");
        List<UnitValue> unitValueSizeList = new ArrayList<UnitValue>();
        for (String size : sizes)
        {
            size = size.replaceAll("\\s+", "");
            size = UnitValueActionAdapter.delocalize(size);
            try
            {
                unitValueSizeList.add(UnitValue.parse(size, UnitValue.Unit.CM));
            }
            catch (ParseException e)
            {
                return null;
            }
        }
        // Text without an x yields one part and is rejected; parts after the second are parsed but
        // ignored.
        if (unitValueSizeList.size() < 2)
        {
            return null;
        }
        return PropertyPageSizeUtil.getPageSizeFromDimension(unitValueSizeList.get(1), unitValueSizeList.get(0), mPageLandscape);
    }

}
