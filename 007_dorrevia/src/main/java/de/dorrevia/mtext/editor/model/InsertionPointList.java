package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class InsertionPointList extends SortedObjectList<InsertionPoint>
{
	/**
	 * List of start/end pairs of insertion point list.
	 */
	List<InsertionPointRange> getInsertionPointRanges()
	{
		if (isEmpty())
			return Collections.EMPTY_LIST;
		
		ArrayList<InsertionPointRange> result = new ArrayList<InsertionPointRange>();
		
		InsertionPointStart start = null;
		// Points are visited in sorted order. Each start pairs with whichever point follows it, of
		// any kind, so its range ends at that point's offset.
		for (Iterator<InsertionPoint> it = iterator(); it.hasNext();)
		{
			final InsertionPoint next = it.next();
			if (start != null)
			{
				result.add(new InsertionPointRange(start.getDocumentOffset(), next
					.getDocumentOffset(), start));
			}
			if (next instanceof InsertionPointStart)
				start = (InsertionPointStart) next;
			else
				start = null;
		}
		
		// A start with no point after it gets Integer.MAX_VALUE as an open end.
		if (start != null)
			result.add(new InsertionPointRange(start.getDocumentOffset(), Integer.MAX_VALUE, start));
		
		return result;
	}
	
	/**
	 * The insertion point range the document position is located in.
	 * 
	 * @param documentPosition The position in the document.
	 * @return The insertion point range. Null if the document position is not located in a
	 * insertion point.
	 */
	InsertionPointRange getInsertionPointAt(int documentPosition)
	{
		if (isEmpty())
			return null;
		
		InsertionPointStart start = null;
		for (Iterator<InsertionPoint> it = iterator(); it.hasNext();)
		{
			final InsertionPoint next = it.next();
			
			final int pos = next.getDocumentOffset();
			// The first point at or past the position closes the search. E.g. start 10, end 20:
			// position 15 or 20 gives 10..20, while 10 and 25 give null.
			if (pos >= documentPosition)
			{
				if (start == null)
					return null;
				return new InsertionPointRange(start.getDocumentOffset(), pos, start);
			}
			
			if (next instanceof InsertionPointStart)
				start = (InsertionPointStart) next;
			else
				start = null;
		}
		if (start == null)
			return null;
		return new InsertionPointRange(start.getDocumentOffset(), Integer.MAX_VALUE, start);
	}
	
}
