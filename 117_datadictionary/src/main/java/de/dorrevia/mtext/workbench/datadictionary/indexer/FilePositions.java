/*
 * Records character positions grouped by line number. addLocation finds a line's entry by a linear
 * scan and either appends the position to that entry or adds a new entry. Entries keep insertion
 * order, not line order. The getters take an entry index from 0 to size()-1 and read that entry's
 * line, its count of positions, or one position within it.
 */
package de.dorrevia.mtext.workbench.datadictionary.indexer;

import java.util.ArrayList;

public class FilePositions
{

	/**
	 * Holds one line and its positions; mPositions may be longer than mSize, and only the first
	 * mSize slots are valid.
	 */
	private static class SingleEntry implements Comparable
	{
		private final int mLine;
		private int[] mPositions;
		private int mSize;

		SingleEntry(int line, int position)
		{
			mLine = line;
			mPositions = new int[]
			{ position };
			mSize = 1;
		}

		int getPosition(int index)
		{
			return mPositions[index];
		}

		int size()
		{
			return mSize;
		}

		void addPosition(int position)
		{
			mSize++;
			if (mSize > mPositions.length)
			{
				int[] old = mPositions;
				// Grows by three slots at a time: the second position on a fresh entry takes the
				// array from length 1 to 4.
				mPositions = new int[mPositions.length + 3];
				System.arraycopy(old, 0, mPositions, 0, old.length);
			}
			mPositions[mSize - 1] = position;
		}

		int getLine()
		{
			return mLine;
		}

		public int compareTo(Object o)
		{
			SingleEntry other = (SingleEntry) o;
			return mLine - other.mLine;
		}
	}

	/**
	 * Null when empty, a single SingleEntry while one line is held, and an ArrayList of entries
	 * once a second line is added.
	 */
	private Object mPositions = null;

	@SuppressWarnings("unchecked")
	private SingleEntry getLineEntry(int line)
	{
		if (mPositions == null)
		{
			return null;
		}

		if (mPositions instanceof SingleEntry)
		{
			SingleEntry entry = (SingleEntry) mPositions;
			if (entry.getLine() == line)
			{
				return entry;
			}
			return null;
		}

		ArrayList<SingleEntry> positions = (ArrayList<SingleEntry>) mPositions;
		int cnt = positions.size();
		// Each line has at most one entry, since addLocation adds an entry only when this lookup
		// finds none.
		for (int i = 0; i < cnt; i++)
		{
			SingleEntry e = positions.get(i);
			if (e.getLine() == line)
			{
				return e;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private void putLineEntry(int line, int position)
	{
		SingleEntry newEntry = new SingleEntry(line, position);
		if (mPositions == null)
		{
			mPositions = newEntry;
		}
		else if (mPositions instanceof SingleEntry)
		{
			ArrayList<SingleEntry> list = new ArrayList<SingleEntry>();
			SingleEntry prevEntry = (SingleEntry) mPositions;
			list.add(prevEntry);
			list.add(newEntry);
			mPositions = list;
		}
		else
		{
			ArrayList<SingleEntry> list = (ArrayList<SingleEntry>) mPositions;
			list.add(newEntry);
		}
	}

	public void addLocation(int line, int position)
	{
		SingleEntry current = getLineEntry(line);
		if (current == null)
		{
			putLineEntry(line, position);
		}
		else
		{
			current.addPosition(position);
		}
	}

	@SuppressWarnings("unchecked")
	int size()
	{
		if (mPositions == null)
		{
			return 0;
		}
		if (mPositions instanceof SingleEntry)
		{
			return 1;
		}
		ArrayList<SingleEntry> list = (ArrayList<SingleEntry>) mPositions;
		return list.size();
	}

	@SuppressWarnings("unchecked")
	private SingleEntry get(int index)
	{
		if (mPositions == null)
		{
			throw new IndexOutOfBoundsException("getNumberOfOccurrences index " + index + " size 0");
		}
		if (mPositions instanceof SingleEntry)
		{
			if (index != 0)
			{
				throw new IndexOutOfBoundsException("getNumberOfOccurrences index " + index + " size 1");
			}
			return (SingleEntry) mPositions;
		}
		ArrayList<SingleEntry> list = (ArrayList<SingleEntry>) mPositions;
		return list.get(index);
	}

	public int getNumberOfOccurrences(int index)
	{
		SingleEntry entry = get(index);
		return entry.size();
	}

	public int getOccurrencePosition(int index, int indexInLine)
	{
		SingleEntry entry = get(index);
		// indexInLine must be below getNumberOfOccurrences(index); slots past it are only spare
		// capacity.
		return entry.getPosition(indexInLine);
	}

	public int getOccurrenceLineNumber(int index)
	{
		SingleEntry entry = get(index);
		return entry.getLine();
	}
}
