/*
 * Pairs the start and end mark of one model and defines their order in ModelList's sorted set.
 * Ordering uses the start mark's document offset only, so the end mark can be null in search keys
 * and two pairs with the same start offset compare as equal. getShiftedEndOffset applies the same
 * one-past rule that ModelList uses for shifted end marks.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Start- und Endmarker eines Models.
 */

public class ModelMarkInfo implements Comparable
{

	// ----------------------------------------------------------------------------
	// Data
	// ----------------------------------------------------------------------------

	final ModelStartMark mModelStart;

	final ModelEndMark mModelEnd;

	// ----------------------------------------------------------------------------
	// Konstruktoren
	// ----------------------------------------------------------------------------

	ModelMarkInfo(ModelStartMark modelStart, ModelEndMark modelEnd)
	{
		mModelStart = modelStart;
		mModelEnd = modelEnd;
	}

	// ----------------------------------------------------------------------------
	// Comparable - Methods
	// ----------------------------------------------------------------------------

	public int compareTo(Object o)
	{
		// Reads offsets live from the marks; a pair without a start mark sorts with -1, so it
		// comes before every pair that has one.
		int p1 = getStartOffset();
		int p2 = ((ModelMarkInfo) o).getStartOffset();
		if (p1 < p2)
		{
			return -1;
		}
		else
		{
			if (p1 == p2)
			{
				// Equal start offsets give 0, so a TreeSet treats such pairs as duplicates even if
				// their end marks differ.
				return 0;
			}
			else
			{
				return 1;
			}
		}
	}
 	// ----------------------------------------------------------------------------
	// Own methods
	// ----------------------------------------------------------------------------

	/**
	 * @return Position des Startmarkers, -1 wenn kein Startmarker gesetzt ist.
	 */
	public int getStartOffset()
	{
		if (mModelStart == null)
		{
			// Lets search keys and comparisons work without a start mark; -1 sorts before any real
			// document offset.
			return -1;
		}
		else
		{
			return mModelStart.getDocumentOffset();
		}
	}

	public int getEndOffset()
	{
		// Requires an end mark, unlike getStartOffset, which tolerates a missing start mark.
		return mModelEnd.getDocumentOffset();
	}
	
	public int getShiftedEndOffset()
	{
		// A shifted end mark at offset 10 yields 11, the same adjustment ModelList makes before
		// its intersection tests.
		int result = getEndOffset();
		if (mModelEnd.isShifted())
		{
			result++;
		}
		return result;
	}

	public ModelStartMark getModelStart()
	{
		return mModelStart;
	}

	public ModelEndMark getModelEnd()
	{
		return mModelEnd;
	}

	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append('(');
		// Renders as "(name:start,end)" with the raw end offset; both marks must be present here.
		result.append(mModelStart.getResolvedModelName());
		result.append(':');
		result.append(mModelStart.getDocumentOffset());
		result.append(',');
		result.append(mModelEnd.getDocumentOffset());
		result.append(')');
		return result.toString();
	}
}
