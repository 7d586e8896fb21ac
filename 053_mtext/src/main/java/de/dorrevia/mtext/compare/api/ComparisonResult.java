package de.dorrevia.mtext.compare.api;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** result of a comparison operation: if difference between candidate and reference, on which pages candidate is different to reference */
@XmlAccessorType(XmlAccessType.NONE)

public class ComparisonResult
{
	/**
	 * Indices are kept in insertion order with duplicates dropped. The contains check makes each
	 * add linear in the list size.
	 */
	private List<Integer> mDifferentPagesIndicies=new ArrayList<Integer>();

    private final ComparisonRequest mRequest;
    private final Map<String, Object> mComparatorData=new HashMap<String, Object>();

    /** no-args-constructor needed for JAXB */
    public ComparisonResult(){
        // JAXB-created results have no request, so getRequest returns null.
        mRequest = null;
    }
    
    /** @param request the comparison request that precedes this result */
	public ComparisonResult(ComparisonRequest request) {
        mRequest = request;
    }
	
	/** adds an index, if the candidate page with this index is different to the corresponding page of the reference document;
	 * an index that was already added is ignored */
	public void addDifferentPageIndex(int index){
        Integer Index = Integer.valueOf(index);
        if (!mDifferentPagesIndicies.contains(Index))
        {
        	mDifferentPagesIndicies.add(Index);
        }
    }
	
	/** @return true, if at least one different page index was added */
	public boolean isDifferent(){
        return !mDifferentPagesIndicies.isEmpty();
    }
	
	/** @return the request used to calculate this result */
	public ComparisonRequest getRequest(){
        return mRequest;
      
    }
    
    /** @return the page indices of different pages; empty, if no difference or when method {@link #addDifferentPageIndex(int)} was not called  */
    public List<Integer> getDifferentPagesIndicies(){
        // This returns the live list, so changes made by callers alter isDifferent().
        return mDifferentPagesIndicies;
    }

    /**
	 * @return a map containing information that logically belongs to the compareResult, but is not used in the method where it is calculated. As this cannot be predicted, the map
	 * is provided with this interface to be evaluated by other methods
	 */
	public Map<String, Object> getComparatorData() {
    	// This returns the live map. CompareResultsRunnable stores the compared page count under
    	// "max_count_of_pages".
    	return this.mComparatorData;
    }
	
    /** helper method so comparers can add data to the comparator data map (the map always exists, so no NullPointerException here) */
    public void addComparatorData(String key, Object value){
        // An existing key is overwritten.
        this.mComparatorData.put(key, value);
    }
}
