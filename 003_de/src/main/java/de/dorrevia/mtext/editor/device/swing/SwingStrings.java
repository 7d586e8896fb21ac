/*
 * Keeps an ordered list of strings that also serves as the Swing list and combo-box model, so a
 * JList or JComboBox can display it directly. Every insertion or removal fires the matching
 * interval event over exactly the affected rows, so attached views repaint in step. The selected
 * item is held apart from the list and fires a contents-changed event with indices -1,-1 only when
 * it actually changes. Lookups by text support four matching modes, which getCompareType chooses
 * and compare applies.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IStrings;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.ListModel;

public class SwingStrings extends AbstractListModel implements IStrings, ListModel, ComboBoxModel
{
	private static final long serialVersionUID = -8463986347023098434L;
	private ArrayList mStrings;
	Object mSelectedItem;
	
	public SwingStrings()
	{
		mStrings = new ArrayList();
	}
	
	public void add(String value, boolean bypassValidation)
	{
		// bypassValidation is ignored
		add(value);
	}
	
	public void add(String value) 
	{
		mStrings.add(value);
		// The appended string sits at size - 1, so a list that grows to 3 reports the single row
		// interval [2,2].
		int size = mStrings.size() -1;
		this.fireIntervalAdded(this, size, size);
	}
	
	public void add(int index, String value, boolean bypassValidation) 
	{
		// bypassValidation is ignored
		add(index, value);
	}
	
	public void add(int index, String value) 
	{
		mStrings.add(index, value);
		this.fireIntervalAdded(this, index, index);
	}
	
	public String get(int index) 
	{
		return (String)mStrings.get(index);
	}
	
	public String[] getAll()
	{
		return (String[])mStrings.toArray(new String[mStrings.size()]);
	}
	
	public void remove(int index) 
	{
		mStrings.remove(index);
		this.fireIntervalRemoved(this, index, index);
	}
	
	public int getCount()
	{
		return mStrings.size();
	}

	public int getSize()
	{ 
		// Interface ListModel
		return mStrings.size();
	}
	
	public Object getElementAt(int index)
	{
		// Interface ListModel
		return mStrings.get(index);
	}
	
	public int indexOf(String value) 
	{
		return mStrings.indexOf(value);
	}
	
	/**
	 * Encodes the two flags as bits, with case-sensitive adding 1 and partial adding 2; for
	 * example caseSensitive=false and partial=true gives 2, the case-insensitive prefix branch of
	 * compare.
	 */
	static int getCompareType(boolean caseSensitive, boolean partial)
	{
		int method = 0;
		if (caseSensitive)
			method++;
		if (partial)
			method += 2;
		return method;
	}
	
	static boolean compare(int method, String searchedString, String value)
	{
		switch (method)
		{
		case 0: 
			return searchedString.equalsIgnoreCase(value);
		case 1: 
			return searchedString.equals(value);
		case 2: 
			// Only the list value is uppercased here, so the search term must already be
			// uppercase, which indexOf arranges before its loop.
			return value.toUpperCase().startsWith(searchedString);
		case 3: 
			return value.startsWith(searchedString);
		}
		return false;
	}

	public int indexOf(String value, boolean caseSensitive, boolean partial) 
	{	
		// An exact case-sensitive search is plain equals matching, so ArrayList.indexOf gives the
		// same first index as the loop would.
		if ((caseSensitive)&&(partial == false))
			return mStrings.indexOf(value);
		else 
		{
			int cnt = mStrings.size();
			int method = 0;
			// Uppercasing the term once lets the prefix mode compare it against each uppercased
			// list value; the loop returns the first matching index, or -1 when none matches.
			if ((caseSensitive == false)&&(partial))
				value = value.toUpperCase();

			method = getCompareType(caseSensitive, partial);
			for (int i = 0; i < cnt; i++)
			{
				String val = (String)mStrings.get(i);
				if (compare(method, value, val))
					return i;
			}
		}
		return -1;
	}

	public Object getSelectedItem() 
	{
		return mSelectedItem;
	}

	public void setSelectedItem(Object value)
	{
		setSelectedItem(value,true);
	}

	public void setSelectedItem(Object value, boolean fireEvents)
	{
		// An empty string selects nothing unless "" is really a list element, so it is turned into
		// null.
		if (("".equals(value))&&(mStrings.contains("")==false))
			value = null;
		// Storing and firing happen only when old and new values differ; setting an equal value,
		// or null over null, fires no event.
		if (((mSelectedItem != null)&&(!mSelectedItem.equals(value)))||((mSelectedItem==null)
				&&(value!=null)))
		{
			mSelectedItem = value;
			if (fireEvents)
				fireContentsChanged(this, -1, -1);
		}
	}

	/**
	 * Both update brackets do nothing, so each mutation still fires its own event.
	 */
	public void beginUpdate() 
	{
	}

	public void endUpdate() 
	{
	}

	public void addAll(Iterator it) 
	{
		// The old size is the first new index; adding 3 strings to a list of 2 reports [2,4], and
		// an empty iterator leaves endIndex below beginIndex and fires nothing.
		int beginIndex = getCount();
		while (it.hasNext())
		{
			mStrings.add(it.next());
		}

		int endIndex = getCount() - 1;
		if (endIndex >= beginIndex)
		{
			this.fireIntervalAdded(this, beginIndex, endIndex);
		}
	}

	public void addAll(int index, Iterator it) 
	{
		int beginIndex = index;
		int i=0;
		while (it.hasNext())
		{
			// Strings go to index, index+1 and onward, so they keep the iterator's order ahead of
			// the elements that were at index.
			mStrings.add(index + i,it.next());
			i++;
		}

		int endIndex = beginIndex + i - 1;
		if (endIndex >= beginIndex)
		{
			this.fireIntervalAdded(this, beginIndex, endIndex);
		}
	}

	public void clear() 
	{
		// Nothing to remove, no event
		int size = getCount();
		if (size == 0)
			return;
		mStrings.clear();
		// The size is read before clearing, so the event covers every removed row from 0 to
		// size-1.
		this.fireIntervalRemoved(this, 0, size-1);
	}
}
