/*
 * Turns the icon/text combo into a multi-check list: its popup table rows carry check boxes, and
 * the edit field shows the texts of the checked rows, joined by ", ". A row is checked either by a
 * check event from the table or by a mouse-up on the row's text. Either way, the other rows of any
 * registered index group containing that row are cleared and the edit text is rebuilt. In the edit
 * field, Up/Down moves a single check by one row and Alt+Up/Alt+Down toggles the drop-down.
 * checkSelection matches item data values, while groups hold table row indexes.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

public class CheckIconTextCombo extends IconTextCombo
{
	/**
	 * Each inner list holds popup-table row indexes that exclude each other: checking one row
	 * unchecks the rest of its group. A row may sit in several groups, and every group containing
	 * it is applied.
	 */
	private List<List<Integer>> mIdGroups = new ArrayList<List<Integer>> ();
	private Listener mCheckListener;
	private Listener mTextKeyListener;

	/**
	 * Constructor.
	 */
	public CheckIconTextCombo (Composite parent, int style, boolean usedAsTreeEditor)
	{
		super (parent, style, usedAsTreeEditor, true);
	}
	
	public int getStyle ()
	{
		return super.getStyle () | SWT.CHECK;
	}
	
	public ArrayList<Integer> getCheckedElements ()
	{
		TableItem[] children = getTableItems ();
		ArrayList<Integer> checkedResources = new ArrayList<Integer> (children.length);
		for (TableItem item : children)
		{
			Object data = item.getData ();
			// Rows without data are skipped even when checked; the data of checked rows is cast,
			// so it is expected to be an Integer.
			if (data != null)
			{
				if (item.getChecked ())
					checkedResources.add ((Integer)data);
			}
		}
		return checkedResources;
	}

	public ArrayList<String> getCheckedElementStrings ()
	{
		TableItem[] children = getTableItems ();
		ArrayList<String> checkedStrings = new ArrayList<String> (children.length);
		for (TableItem item : children)
		{
			Object data = item.getData ();
			// Uses the same filter as getCheckedElements, so both lists come out in the same table
			// order and length.
			if (data != null)
			{
				if (item.getChecked ())
					checkedStrings.add (item.getText ());
			}
		}
		return checkedStrings;
	}
	
	public void checkSelection (List<Integer> selection)
	{
		List<String> strings = new ArrayList<String> ();
		// Only sets checks and never clears them: rows checked earlier stay checked but drop out
		// of the edit text. A null or empty selection sets the text to "".
		if ((selection != null) && (!selection.isEmpty ()))
		{
			TableItem[] children = getTableItems ();
			for (TableItem item : children)
			{
				Object data = item.getData ();
				// contains compares with equals, so an Integer data value matches an equal Integer
				// in the selection; the texts are collected in table order, not selection order.
				if (selection.contains (data))
				{
					item.setChecked (true);
					strings.add (item.getText ());
				}
			}
		}
		setText (strings);
	}
	
	protected void installListListeners ()
	{
		int[] listEvents = {
				SWT.Traverse, SWT.KeyDown, SWT.KeyUp, SWT.FocusIn, SWT.FocusOut, SWT.Dispose,
			};
			installListListeners (listEvents);

			mCheckListener = new Listener ()
			{
				public void handleEvent (Event event)
				{
					// A click on a row's check box arrives as Selection with detail CHECK after
					// the state has flipped, so the new state is read here rather than toggled.
					if ((event.type == SWT.Selection) && (event.detail == SWT.CHECK))
					{
						// check or uncheck selected item
						TableItem item = (TableItem)event.item;
						boolean checked = item.getChecked ();
						handleCheckItem(item, checked);
						setText (getCheckedElementStrings ());				
					} else if (event.type == SWT.MouseUp)
					{
						// if the click was to do the check on one of the items in the list
						// we handle the selection
						Point pt = new Point (event.x, event.y);
						TableItem item = mPopupTable.getItem (pt);
						if (item != null)
						{
							Rectangle textBounds = item.getTextBounds (0);							
							// Only a click inside the text bounds of column 0 toggles the row
							// here; other clicks do nothing in this branch.
							if (textBounds.contains(pt))
							{
								boolean checked = item.getChecked ();
								item.setChecked (!checked);
								handleCheckItem(item, !checked);
								setText (getCheckedElementStrings ());
							}							
						}
					}
				}
			};
			int[] additionalListEvents = {SWT.Selection, SWT.MouseUp};
			instalListListeners (additionalListEvents, mCheckListener);
	}
		
	protected void installTextListeners ()
	{
		int[] textEvents = {
				SWT.DefaultSelection, SWT.KeyUp, SWT.MenuDetect, SWT.Modify, SWT.MouseDown, SWT.MouseUp, SWT.MouseDoubleClick, SWT.MouseWheel, SWT.Traverse, SWT.FocusIn, SWT.Verify
			};
			installTextListeners (textEvents);
			
			mTextKeyListener = new Listener ()
			{
				public void handleEvent (Event event)
				{
					switch (event.type)
					{
					case SWT.KeyDown:
						// First of all we forward the event
						Event e1 = new Event ();
						e1.time = event.time;
						e1.character = event.character;
						e1.keyCode = event.keyCode;
						e1.stateMask = event.stateMask;
						// The key is first re-sent to this combo's own KeyDown listeners; if one
						// clears doit, the Up/Down handling below is skipped.
						notifyListeners (SWT.KeyDown, e1);
						
						if (isDisposed ())
							return;
						event.doit = e1.doit;
						if (!event.doit)
							return;
					
						// Up/Down moves from the first checked row and leaves exactly one row
						// checked. Example: rows 2 and 5 checked, Down gives selectAndCheck(3).
						// With nothing checked (-1), both keys target row 0; with an empty table,
						// Down gives min(0, -1) = -1, which clears the text.
						if ((event.keyCode == SWT.ARROW_UP) || (event.keyCode == SWT.ARROW_DOWN))
						{
							// Clearing doit keeps the edit field from handling the arrow key
							// itself.
							event.doit = false;
							if ((event.stateMask & SWT.ALT) != 0) 
							{
								// for Alt+Up / Alt+Down we pop-down / pop-up the list
								boolean dropped = isDropped ();
								mEditField.selectAll ();
								if (!dropped)
									setFocus ();
								asyncDropDown (!dropped);
							} else
							{
								// Detect if we change selection
								int oldIndex = getFirstCheckedIndex ();
								
								// for Up/Down we change selection with 1 entry only
								if (event.keyCode == SWT.ARROW_UP)
									selectAndCheck (Math.max (oldIndex - 1, 0));
								else
									selectAndCheck (Math.min (oldIndex + 1, getItemCount () - 1));
								
								// If there was actually a change we notify listeners
								if (oldIndex != getFirstCheckedIndex ())
								{
									// for selection or deselection we forward the event for Up/Down key press
									Event e = new Event ();
									// Selection is sent only when the first checked index changes,
									// so Up on row 0 notifies nothing.
									e.time = event.time;
									e.stateMask = event.stateMask;
									notifyListeners (SWT.Selection, e);
								}								
							}
							// Listeners of the forwarded events may have disposed the combo.
							if (isDisposed ())
								return;
						}
						
						break;
					}
				}
			};
			int[] additionalTextEvents = {SWT.KeyDown};
			installTextListeners (additionalTextEvents, mTextKeyListener);
	}
	
	protected void selectAndCheck (int index)
	{
		// -1 clears the table selection and the text but leaves the checks. Indexes out of range
		// are ignored, and an index that is already the first checked row changes nothing, even if
		// other rows are checked too.
		if (index == -1)
		{
			mPopupTable.deselectAll ();
			mEditField.setText ("");			
		} else if ((index >= 0) && (index < mPopupTable.getItemCount ()))
		{
			if (index != getFirstCheckedIndex ())
			{
				TableItem item = mPopupTable.getItem (index);
				// Unlike setText(List), the field shows only this row's text.
				mEditField.setText (item.getText ());
				mEditField.selectAll ();				 
				mPopupTable.setSelection (index);
				// Unchecks every other row, without consulting the groups.
				checkItem (index);
				mPopupTable.showSelection ();
			}
		}				
	}
	
    public void setText (String string)
    {
        checkWidget();
        // SWT.error with ERROR_NULL_ARGUMENT throws an IllegalArgumentException.
        if (string == null) 
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        mEditField.setText (string);
    }
    
    private void setText (List<String> checkedElementStrings)
    {
    	String text = "";
    	for (String string : checkedElementStrings)
    	{
    		// Example: ["A", "B", "C"] gives "A, B, C". While text is still empty no separator is
    		// added, so an empty first string leaves the next one without ", ".
    		text += (text.isEmpty () ? string : ", " + string);
    	}
    	setText (text);
   }
	
	private void handleCheckItem (TableItem item, boolean checked)
	{		
		// Only checking clears peers; unchecking touches no other row. Example: group [1, 2, 4],
		// checking row 2 unchecks rows 1 and 4.
		if (checked)
		{
			Integer tableItemIndex = mPopupTable.indexOf(item);
			for (List<Integer> group: mIdGroups)
			{
				if (group.contains(tableItemIndex))
				{
					for (Integer index: group)
					{
						// Compares int values, because Integer identity would not be reliable for
						// boxed values.
						if (index.intValue () != tableItemIndex.intValue ())
						{
							mPopupTable.getItem(index).setChecked(false);
						}
					}
				}
			}
		}			
	}
	
	private void checkItem (int index)
	{
		TableItem[] items = mPopupTable.getItems ();
		for (int i = 0; i < items.length; i++)
		{
			boolean checked = false;
			if (i == index)
				checked = true;
			items[i].setChecked (checked);
		}
	}
	
	public void addGroup (List<Integer> group)
	{
		// Keeps the caller's list itself, and its indexes are read each time a row is checked.
		mIdGroups.add(group);
	}
	
	private int getFirstCheckedIndex ()
	{
		TableItem[] items = mPopupTable.getItems ();
		for (int i = 0; i < items.length; i++)
		{
			if (items[i].getChecked ())
				return i;
		}
		// -1 also results for an empty table, which is why selectAndCheck treats -1 as "clear".
		return -1;
	}
	
}
