/*
 * Keeps pairs of model start and end marks in a TreeSet ordered by the start mark's document
 * offset and answers position queries over them. Most queries walk the set from the lowest start
 * offset, add one to the end offset when the end mark is shifted, and test the resulting range
 * with AbstractDocumentPart.testIntervalIntersectionExact. Because entries compare only by start
 * offset, two pairs starting at the same offset count as one, and lookups by a start mark go
 * through tailSet with a key that has no end mark. The set is ordered by offsets read at
 * comparison time, so the marks it holds must keep their relative order while they are listed.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Liste zur Verwaltung von {@link ModelStartMark}- und {@link ModelEndMark}-Marken.
 */

class ModelList
{

	// ----------------------------------------------------------------------------
	// Data
	// ----------------------------------------------------------------------------

	/**
	 * Liste von ModelMarkInfo-Objekten, geordnet nach der Startposition.
	 */
	private final SortedSet<ModelMarkInfo> mList = new TreeSet<ModelMarkInfo>();

	// ----------------------------------------------------------------------------

	public String toString()
	{
		// Lists the entries in start-offset order, each followed by CRLF, so a non-empty result
		// always ends with a line break.
		Iterator i = mList.iterator();
		StringBuffer result = new StringBuffer();
		while (i.hasNext())
		{
			result.append(i.next().toString());
			result.append("\r\n");
		}
		return result.toString();
	}

	// ----------------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------------

	void addModel(ModelStartMark modelStart, ModelEndMark modelEnd)
	{
		// TreeSet.add drops the pair silently if an entry with the same start offset is already
		// present, since compareTo then returns 0.
		mList.add(new ModelMarkInfo(modelStart, modelEnd));
	}

	boolean removeModel(ModelStartMark model)
	{
		// Ab der Position des Startmarkers suchen ...
		ModelMarkInfo searchKey = new ModelMarkInfo(model, null);
		// The key's null end mark is harmless because compareTo reads only start offsets; the tail
		// begins at the first entry whose start offset is at least the mark's.
		SortedSet tail = mList.tailSet(searchKey);
		Iterator i = tail.iterator();
		while (i.hasNext())
		{
			ModelMarkInfo next = (ModelMarkInfo) i.next();
			// Identity is checked with equals on the start mark, so an entry that merely shares
			// the offset is not removed.
			if (next.getModelStart().equals(model))
			{
				// Korrekt gefunden
				mList.remove(next);
				return true;
			}
		}
		// Nicht gefunden
		return false;
	}

	List<ModelRange> getModelPositions(boolean includeImplicit)
	{
		ArrayList<ModelRange> result = new ArrayList<ModelRange>();
		Iterator i = mList.iterator();
		while (i.hasNext())
		{
			ModelMarkInfo next = (ModelMarkInfo) i.next();
			ModelStartMark modelStart = next.getModelStart();
			// Implicitly inserted models are skipped unless includeImplicit is set; the same
			// filter is applied in the range overload and in getModelIndex.
			if (includeImplicit || !modelStart.isImplicitlyInserted())
			{
				ModelEndMark modelEnd = next.getModelEnd();
				int end = modelEnd.getDocumentOffset();
				if (modelEnd.isShifted())
				{
					// A shifted end mark widens the range by one: an end mark at offset 10 gives a
					// range end of 11, which ModelRange.getOriginalY turns back into 10.
					end++;
				}
				// Here the required position comes from the end mark only, unlike the range
				// overload and getModelAt, which fall back to the start mark's position.
				ModelRange p = new ModelRange(modelStart.getDocumentOffset(), end, modelEnd.isShifted(), modelEnd.requiredPosition(), modelStart.getModelType());
				result.add(p);
			}
		}
		return result;
	}

	/**
	 * 
	 * @return Liste von ModelStartMarks, sortiert.
	 */

	List<ModelStartMark> getModels()
	{
		// Returned in ascending start-offset order, and implicit models are included.
		ArrayList<ModelStartMark> result = new ArrayList<ModelStartMark>();
		Iterator i = mList.iterator();
		while (i.hasNext())
		{
			ModelMarkInfo next = (ModelMarkInfo) i.next();
			result.add(next.getModelStart());
		}
		return result;
	}

	List<ModelRange> getModelPositions(int from, int to, boolean includeImplicit)
	{
		// Abgleich, ob Model innerhalb der Range from - to liegt. Bei Schnittmenge
		// > 0 Model mit aufnehmen ...
		if (mList.isEmpty())
		{
			// The shared empty list is immutable and unchecked, so callers must not add to the
			// result when the set is empty.
			return Collections.EMPTY_LIST;
		}
		else
		{
			ArrayList<ModelRange> result = new ArrayList<ModelRange>();
			Iterator i = mList.iterator();
			while (i.hasNext())
			{
				ModelMarkInfo next = (ModelMarkInfo) i.next();
				ModelStartMark modelStart = next.getModelStart();
				if (includeImplicit || !modelStart.isImplicitlyInserted())
				{
					int start = next.getStartOffset();
					ModelEndMark modelEnd = next.getModelEnd();
					int end = modelEnd.getDocumentOffset();
					if (modelEnd.isShifted())
					{
						end++;
					}
					// Whether an entry qualifies is decided entirely by
					// testIntervalIntersectionExact on the query range and the entry's range, with
					// the end already adjusted for shifting.
					if (AbstractDocumentPart.testIntervalIntersectionExact(from, to, start, end))
					{
						// Required-Position aus Start- oder Endmarker übernehmen
						// (der Startmarker hat Vorrang, wenn er nicht ANY ist) ...
						ElementPosition required = ElementPosition.ANY;
						// The start mark takes precedence: its position is used unless it is ANY,
						// then the end mark's, and ANY remains when both are ANY.
						if (!ElementPosition.ANY.equals(modelStart.requiredPosition()))
						{
							required = modelStart.requiredPosition();
						}
						else
						{
							if (!ElementPosition.ANY.equals(modelEnd.requiredPosition()))
							{
								required = modelEnd.requiredPosition();
							}
						}
						result.add(new ModelRange(start, end, modelEnd.isShifted(), required, modelStart.getModelType()));
					}
				}
			}
			return result;
		}
	}

	ModelRange getModelAt(int position)
	{
		// Erstes Model suchen, das die Position enthält ...
		if (mList.isEmpty())
		{
			return null;
		}
		else
		{
			Iterator i = mList.iterator();
			while (i.hasNext())
			{
				ModelMarkInfo next = (ModelMarkInfo) i.next();
				int start = next.getStartOffset();
				ModelEndMark modelEnd = next.getModelEnd();
				int end = modelEnd.getDocumentOffset();
				if (modelEnd.isShifted())
				{
					end++;
				}
				// A point query with from equal to to; the walk runs in start-offset order, so
				// when several ranges contain the position, the entry with the lowest start offset
				// wins.
				if (AbstractDocumentPart.testIntervalIntersectionExact(position, position, start, end))
				{
					// Ist die Required-Position des Endmarkers ANY, wird die des
					// Startmarkers verwendet ...
					ElementPosition requiredPosition = modelEnd.requiredPosition();
					ModelStartMark modelStart = next.getModelStart();
					// Reverse precedence of the range overload: the end mark's position is
					// preferred and the start mark's is used only when the end mark has ANY.
					if (ElementPosition.ANY.equals(requiredPosition))
					{
						requiredPosition = modelStart.requiredPosition();
					}
					return new ModelRange(start, end, modelEnd.isShifted(), requiredPosition, modelStart.getModelType());
				}
			}
			return null;
		}
	}

	ModelMarkInfo getModelInfoAt(int position)
	{
		// Erstes Model suchen, das die Position enthält ...
		if (mList.isEmpty())
		{
			return null;
		}
		else
		{
			Iterator i = mList.iterator();
			while (i.hasNext())
			{
				ModelMarkInfo next = (ModelMarkInfo) i.next();
				int start = next.getStartOffset();
				ModelEndMark modelEnd = next.getModelEnd();
				int end = modelEnd.getDocumentOffset();
				if (modelEnd.isShifted())
				{
					end++;
				}
				if (AbstractDocumentPart.testIntervalIntersectionExact(position, position, start, end))
				{
					// Returns the stored pair itself rather than a ModelRange, found with the same
					// first-match rule as getModelAt.
					return next;
				}
			}
			return null;
		}
	}

	// ----------------------------------------------------------------------------

	/**
	 * Alle Models durchgehen und prüfen, ob eines die angegebenen Grenzen
	 * schneidet. Wenn ja, dann ist Ergebnis true.
	 */

	boolean checkRangeContainsModels(int from, int to)
	{
		Iterator i = mList.iterator();
		while (i.hasNext())
		{
			ModelMarkInfo next = (ModelMarkInfo) i.next();
			int start = next.getStartOffset();
			ModelEndMark modelEnd = next.getModelEnd();
			int end = modelEnd.getDocumentOffset();
			if (modelEnd.isShifted())
			{
				end++;
			}
			// Unlike the position queries, implicitly inserted models are never filtered out here,
			// so they count as well.
			if (AbstractDocumentPart.testIntervalIntersectionExact(from, to, start, end))
			{
				return true;
			}
		}
		return false;
	}

	// ----------------------------------------------------------------------------

	int findModelEnd(ModelStartMark model)
	{
		ModelMarkInfo searchKey = new ModelMarkInfo(model, null);
		SortedSet tail = mList.tailSet(searchKey);
		if (!tail.isEmpty())
		{
			// The first tail entry has the lowest start offset not below the mark's, which is the
			// mark's own entry when it is listed; its end offset is returned unadjusted for
			// shifting.
			ModelMarkInfo result = (ModelMarkInfo) tail.first();
			return result.getModelEnd().getDocumentOffset();
		}
		else
		{
			// -1 means no entry starts at or after the mark's offset.
			return -1;
		}
	}

	int getModelIndex(ModelStartMark model, boolean includeImplicit)
	{
		Iterator i = mList.iterator();
		int index = 0;
		while (i.hasNext())
		{
			ModelMarkInfo modelInfo = (ModelMarkInfo) i.next();
			// Counts entries before the match; with entries [A implicit, B, C], asking for C with
			// includeImplicit false gives 1, with true gives 2. The target itself is found even
			// when it is implicit.
			if (modelInfo.getModelStart().equals(model))
			{
				return index;
			}
			else
			{
				if (includeImplicit || !modelInfo.getModelStart().isImplicitlyInserted())
				{
					// Only counted entries advance the index, so skipped implicit models do not
					// shift the positions of later models.
					index++;
				}
			}
		}
		return -1;
	}

	List<ModelMarkInfo> getModelInfos()
	{
		// A fresh list, so later changes to the set do not alter it, though the entries themselves
		// are shared.
		ArrayList<ModelMarkInfo> result = new ArrayList<ModelMarkInfo>();
		Iterator i = mList.iterator();
		while (i.hasNext())
		{
			ModelMarkInfo next = (ModelMarkInfo) i.next();
			result.add(next);
		}
		return result;
	}

	// ----------------------------------------------------------------------------

	int count()
	{
		return mList.size();
	}

	Iterator<ModelMarkInfo> iterator()
	{
		// A live iterator over the set; changing the set through the other methods while iterating
		// makes the TreeSet iterator throw ConcurrentModificationException on a best-effort basis.
		return mList.iterator();
	}

	void clear()
	{
		mList.clear();
	}

	/**
	 * Liefert das letzte Modell.
	 * @return Das letzte Modell, <b>null</b> wenn es keines gibt.
	 */
	ModelMarkInfo getLastModel()
	{
		// The last entry is the one with the highest start offset.
		return mList.size() == 0 ? null : mList.last();
	}
 }
