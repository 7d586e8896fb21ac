/*
 * Dialog model item for a radio group bound to a variable. It collects ListItem entries until it
 * is prepared or given a value, and converts between the variable's text and the selected button.
 * With the return-index flag set, the text is the 1-based button number. Otherwise it is the
 * selected label with ampersand mnemonics removed. getControlText reads the selection from the
 * bound IRadioGroup control, and setControlText writes it back through getButtonIndex.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.IRadioGroup;
import de.dorrevia.mtext.editor.device.swing.MnemonicsParser;
import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogListItems;
import de.dorrevia.mtext.editor.model.IDialogRadioGroup;
import de.dorrevia.mtext.editor.model.VariableName;

import java.util.ArrayList;

public class RadioGroup extends VariableDialogItem implements
		IDialogListItems, IDialogRadioGroup
{
	private String mCaption;

	private DialogUnitValue mWidth;

	private DialogUnitValue mHeight;

	private boolean mReturnIndex;

	private int mColumns;

	/**
	 * Once cleared by prepare or setControlText, addItem and therefore setItems ignore new items
	 * without any error.
	 */
	private boolean mAcceptItems = true;

	private int mFontIndex;

	/**
	 * Raw list of ListItem objects, recreated by addItem if null.
	 */
	ArrayList mItems = new ArrayList();

	public RadioGroup(DialogUnitValue row, DialogUnitValue column,
			DialogUnitValue width, DialogUnitValue height, VariableName variable,
			boolean returnIndex, int colCount, int fontIndex, String caption, String value)
	{
		super(row, column, variable, value);
		mCaption = caption;
		mWidth = width;
		mHeight = height;
		mColumns = colCount;
		mReturnIndex = returnIndex;
		mFontIndex = fontIndex;
	}

	public String getCaption()
	{
		return mCaption;
	}

	public DialogFieldType getId()
	{
		return DialogFieldType.RADIOGROUP;
	}

	/**
	 * No selection, which is a negative index, gives an empty string; with return index on, the
	 * second button yields "2".
	 */
	String getControlText()
	{
		IRadioGroup rg = (IRadioGroup) mControl;
		int idx = rg.getSelectedIndex();
		if (idx < 0)
		{
			return "";
		}
		if (mReturnIndex)
		{
			return Integer.toString(idx + 1);
		}
		else
		{
			return unescape(rg.getItems().get(idx));
		}
	}

	/**
	 * Labels containing & are run through MnemonicsParser to get the label without the marker;
	 * other labels are returned unchanged.
	 */
	private String unescape(String value)
	{
		if (value.indexOf('&') > -1)
		{
			MnemonicsParser parser = new MnemonicsParser(value);
			return parser.getLabel();
		}
		return value;
	}

	public DialogUnitValue getWidth()
	{
		return mWidth;
	}

	public DialogUnitValue getHeight()
	{
		return mHeight;
	}

	public int getColumns()
	{
		return mColumns;
	}

	/**
	 * Inverse of getControlText. With return index on, "2" maps to 1 and non-numeric text maps to
	 * -1. Otherwise items are compared by return value, unescaped unless the item has an explicit
	 * display value; the first match wins and no match gives -1.
	 */
	public int getButtonIndex(String value)
	{
		if (mReturnIndex)
		{
			try
			{
				return Integer.parseInt(value) - 1;
			}
			catch (Throwable e)
			{
				return -1;
			}
		}
		for (int i = 0; i < getItemCount(); i++)
		{
			ListItem item = getItem(i);
			String itemValue = item.isExplicitDisplayValue() ? item
					.getReturnValue() : unescape(item.getReturnValue());
			if (itemValue.equals(value))
			{
				return i;
			}
		}
		return -1;
	}

	void setControlText(String value)
	{
		super.setControlText(value);
		// Item intake closes here even before a control exists. Once a control is bound, the
		// matching index, or -1, is selected.
		mAcceptItems = false;
		if (mControl == null)
		{
			// Too early to set the control text
			return;
		}
		IRadioGroup rg = (IRadioGroup) mControl;
		int idx = getButtonIndex(value);
		rg.setSelectedIndex(idx);
	}

	public void addItem(ListItem item)
	{
		if (mAcceptItems)
		{
			if (mItems == null)
			{
				mItems = new ArrayList();
			}
			mItems.add(item);
		}
	}

	public int getItemCount()
	{
		return mItems == null ? 0 : mItems.size();
	}

	public ListItem getItem(int index)
	{
		if (mItems == null)
		{
			throw new IndexOutOfBoundsException("No radiogroup items");
		}
		return (ListItem) mItems.get(index);
	}

	public void prepare()
	{
		mAcceptItems = false;
	}

	public boolean isReturnIndex()
	{
		return mReturnIndex;
	}

	public void setReturnIndex(boolean returnIndex)
	{
		mReturnIndex = returnIndex;
	}

	public void setCaption(String caption)
	{
		mCaption = caption;
	}

	public void setWidth(DialogUnitValue width)
	{
		mWidth = width;
	}

	public void setHeight(DialogUnitValue height)
	{
		mHeight = height;
	}

	/**
	 * Unlike getItemCount and getItem, this assumes mItems is not null.
	 */
	public void clearItems()
	{
		mItems.clear();
	}

	public void setColumns(int value)
	{
		mColumns = value;
	}

	public DialogUnitPoint getSize()
	{
		return new DialogUnitPoint(getWidth(), getHeight());
	}

	public void setSize(DialogUnitPoint size)
	{
		setWidth(size.getX());
		setHeight(size.getY());
	}

	/**
	 * The list is cleared first, but items are added only while intake is open, so after prepare
	 * this leaves the group empty.
	 */
	public void setItems(ListItem[] items)
	{
		clearItems();
		for (int i = 0; i < items.length; i++)
		{
			addItem(items[i]);
		}
	}

	public int getFontIndex()
	{
		return mFontIndex;
	}

	public void setFontIndex(int fontIndex)
	{
		mFontIndex = fontIndex;
	}

}
