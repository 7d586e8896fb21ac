/*
 * Keeps the models of a document as pairs of start and end marks in a set sorted by the ordering
 * ModelMarkInfo defines. Most queries walk the whole set in that order and turn each pair into a
 * ModelRange of document offsets; when the end mark is shifted, the range end is one past its
 * offset. removeModel and findModelEnd instead begin at the tail of the set, using a search key
 * that has only a start mark. Implicitly inserted models can be left out by passing
 * includeImplicit as false.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

class ModelList 
{
	/**
	 * As a TreeSet, this rejects a pair that compares equal to one already stored, and it iterates
	 * in sorted order, which the index and first-match lookups depend on.
	 */
	private final SortedSet<ModelMarkInfo> mList;
	
	ModelList()
	{
		mList = new TreeSet<ModelMarkInfo>();
	}
	
	/**
	 * Each pair's text is followed by CRLF, including the last one.
	 */
	public String toString()
	{
		Iterator<ModelMarkInfo> it = mList.iterator();
		StringBuffer result = new StringBuffer();
		while(it.hasNext())
		{
			result.append(it.next().toString());
			result.append("\r\n");
		}
		return result.toString();
	}
	
	void addModel(ModelStartMark modelStart,ModelEndMark modelEnd)
	{
		// If an equal-comparing pair is already stored, TreeSet.add leaves the set unchanged.
		mList.add(new ModelMarkInfo(modelStart,modelEnd));
	}
	
	boolean removeModel(ModelStartMark model)
	{
		// search start in ordered list and check model start
		ModelMarkInfo searchKey = new ModelMarkInfo(model,null);
		SortedSet<ModelMarkInfo> tail = mList.tailSet(searchKey);
		Iterator<ModelMarkInfo> it = tail.iterator();
		while(it.hasNext())
		{
			ModelMarkInfo next = it.next();
			// Starts are compared with equals, so a matching pair further along the tail is still
			// found.
			if(next.getModelStart().equals(model))
			{
				// Returning right after removing through mList keeps the iterator from being used
				// again after the set it walks has changed.
				mList.remove(next);
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Converts every stored pair, in set order, into a range; with includeImplicit false,
	 * implicitly inserted models are skipped.
	 */
	List<ModelRange> getModelPositions(boolean includeImplicit)
	{
		ArrayList<ModelRange> result = new ArrayList<ModelRange>();
		Iterator<ModelMarkInfo> it = mList.iterator();
		while(it.hasNext())
		{
			ModelMarkInfo next = it.next();
			ModelStartMark modelStart = next.getModelStart();
			if(!includeImplicit)
			{
				// skip implicit models
				if(modelStart.isImplicitlyInserted())
					continue;
			}
			
			ModelEndMark modelEnd = next.getModelEnd();
			
			// For example, a shifted end mark at offset 20 gives a range end of 21.
			int end = modelEnd.getDocumentOffset();
			if(modelEnd.isShifted())
				end++;
			
			// This overload takes the required position from the end mark only, whereas the
			// range-filtered overload below prefers the start mark's.
			ModelRange range = new ModelRange(modelStart.getDocumentOffset(),
				end,modelEnd.isShifted(),modelEnd.requiredPosition(),modelStart.getModelType());
			result.add(range);
		}
		return result;
	}
	
	List<ModelStartMark> getModels()
	{
		ArrayList<ModelStartMark> result = new ArrayList<ModelStartMark>();
		Iterator<ModelMarkInfo> it = mList.iterator();
		while(it.hasNext())
		{
			ModelMarkInfo next = it.next();
			result.add(next.getModelStart());
		}
		return result;
	}
	
	/**
	 * Same conversion as above, but it keeps only pairs whose range passes the exact intersection
	 * test against from..to.
	 */
	List<ModelRange> getModelPositions(int from,int to,boolean includeImplicit)
	{
		if(mList.isEmpty())
			return Collections.emptyList();
		
		ArrayList<ModelRange> result = new ArrayList<ModelRange>();
		Iterator<ModelMarkInfo> it = mList.iterator();
		while(it.hasNext())
		{
			ModelMarkInfo next = it.next();
			ModelStartMark modelStart = next.getModelStart();
			if(!includeImplicit)
			{
				// skip implicit models
				if(modelStart.isImplicitlyInserted())
					continue;
			}
			
			int start = next.getStartOffset();
			ModelEndMark modelEnd = next.getModelEnd();
			int end = modelEnd.getDocumentOffset();
			if(modelEnd.isShifted())
				end++;
			
			if(AbstractDocumentPart.testIntervalIntersectionExact(from,to,start,end))
			{
				// check for required position in both marks
				ElementPosition requiredPosition = ElementPosition.ANY;
				if(!ElementPosition.ANY.equals(modelStart.requiredPosition()))
					requiredPosition = modelStart.requiredPosition();
				else if(!ElementPosition.ANY.equals(modelEnd.requiredPosition()))
					requiredPosition = modelEnd.requiredPosition();
					
				ModelRange range = new ModelRange(start,end,modelEnd.isShifted(),requiredPosition,modelStart.getModelType());
				result.add(range);				
			}
		}
		return result;
	}
	
	/**
	 * Get the model range at a certain position
	 * 
	 * @param position
	 * @return the first model range which includes the search position or null if no model range exist at given position
	 */
	ModelRange getModelAt(int position)
	{
		if(mList.isEmpty())
			return null;
		
		Iterator<ModelMarkInfo> it = mList.iterator();
		while(it.hasNext())
		{
			ModelMarkInfo next = it.next();
			
			int start = next.getStartOffset();
			ModelEndMark modelEnd = next.getModelEnd();
			int end = modelEnd.getDocumentOffset();
			if(modelEnd.isShifted())
				end++;
			
			// The position is passed as both ends of the interval, so this tests one point against
			// the range.
			if(AbstractDocumentPart.testIntervalIntersectionExact(position,position,start,end))
			{
				// Here the end mark's required position is preferred and the start mark's is used
				// only when it is ANY, which is the reverse of getModelPositions(from,to,...).
				ElementPosition requiredPosition = modelEnd.requiredPosition();
				ModelStartMark modelStart = next.getModelStart();
				if(ElementPosition.ANY.equals(requiredPosition))
					requiredPosition = modelStart.requiredPosition();
					
				ModelRange range = new ModelRange(start,end,modelEnd.isShifted(),requiredPosition,modelStart.getModelType());
				return range;
			}
		}
		
		return null;
	}
	
	/**
	 * Same scan as getModelAt, but it returns the stored pair itself: the first one in set order
	 * that covers the position.
	 */
	ModelMarkInfo getModelInfoAt(int position)
	{
		if(mList.isEmpty())
			return null;
		
		Iterator<ModelMarkInfo> it = mList.iterator();
		while(it.hasNext())
		{
			ModelMarkInfo next = it.next();
			
			int start = next.getStartOffset();
			ModelEndMark modelEnd = next.getModelEnd();
			int end = modelEnd.getDocumentOffset();
			if(modelEnd.isShifted())
				end++;
			
			if(AbstractDocumentPart.testIntervalIntersectionExact(position,position,start,end))
				return next;
		}
		
		return null;
	}
	
	/**
	 * Stops at the first pair intersecting from..to; implicit models are counted here, since this
	 * method has no filter.
	 */
	boolean checkRangeContainsModels(int from,int to)
	{
		Iterator<ModelMarkInfo> it = mList.iterator();
		while(it.hasNext())
		{
			ModelMarkInfo next = it.next();
			
			int start = next.getStartOffset();
			ModelEndMark modelEnd = next.getModelEnd();
			int end = modelEnd.getDocumentOffset();
			if(modelEnd.isShifted())
				end++;
			
			if(AbstractDocumentPart.testIntervalIntersectionExact(from,to,start,end))
				return true;
		}
		
		return false;
	}
	
	int findModelEnd(ModelStartMark model)
	{
		// Unlike removeModel, this takes the first pair of the tail without checking that its
		// start equals model, and returns -1 only when the tail is empty.
		ModelMarkInfo searchKey = new ModelMarkInfo(model,null);
		SortedSet<ModelMarkInfo> tail = mList.tailSet(searchKey);
		if(!tail.isEmpty())
		{
			ModelMarkInfo result = tail.first();
			return result.getModelEnd().getDocumentOffset();
		}

		return -1;
	}
	
	/**
	 * Counts the pairs sorted before model. When includeImplicit is false, continue skips index++
	 * for implicit pairs, but the match test runs first. For example, with [A, B implicit, C], C
	 * gets index 1, and so does B itself.
	 */
	int getModelIndex(ModelStartMark model,boolean includeImplicit)
	{
		Iterator<ModelMarkInfo> it = mList.iterator();
		int index = 0;
		while(it.hasNext())
		{
			ModelMarkInfo modelInfo = it.next();
			if(modelInfo.getModelStart().equals(model))
				return index;
			else
			{
				if(!includeImplicit)
				{
					// skip implicit models
					if(modelInfo.getModelStart().isImplicitlyInserted())
						continue;
				}
			}
			index++;
		}
		
		return -1;  
	}
	
	/**
	 * Returns a new list, so later changes to the set do not change it, though the pairs in it are
	 * the same objects.
	 */
	List<ModelMarkInfo> getModelInfos()
	{
		ArrayList<ModelMarkInfo> result = new ArrayList<ModelMarkInfo>();
		Iterator<ModelMarkInfo> it = mList.iterator();
		while(it.hasNext())
		{
			ModelMarkInfo next = it.next();
			result.add(next);
		}
		return result;
	}
	
	int count() { return mList.size(); }
	
	/**
	 * The iterator walks the live set, so removing through it removes from this list.
	 */
	Iterator<ModelMarkInfo> iterator() { return mList.iterator(); }

	void clear()
	{
		mList.clear();
	}
	
	ModelMarkInfo getLastModel()
	{
		// Returns the pair sorted last, or null when the list is empty.
		return (mList.size() == 0) ? null : mList.last();
	}
}
