package de.dorrevia.mtext.clientserver.userprops;

import de.dorrevia.mtext.clientserver.StreamParseable;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * the KeyBasedProperty is supposed be the the base class of all user properties which contain more then one keyed element.<br/>
 * <p>e.g. all Properties which represents several other element via a GUID.</p>
 * 
 */
public class KeyBasedProperty implements StreamParseable
{

	/**
	 * LinkedHashMap keeps insertion order, and sortElements relies on that to hold its sorted
	 * result.
	 */
	Map<Object, Object> mElements = new LinkedHashMap<Object, Object>();
	//Elements which have been dialog edited.E.g: If the attributes of a user are edited, the HashSet might contain
	//attribute GUIDs whose values are edited.
	HashSet mDirtyElements = new HashSet();
	
	/**
	 * Constructor
	 * 
	 */
	public KeyBasedProperty()
	{
	}

	/**
	 * Get the elements.
	 * 
	 * @return
	 */
	public Map<Object, Object> getElements()
	{
		// This is the live map, so callers' changes go straight into this object.
		return(mElements);
	}

	/**
	 * Get the keys of the elements which have been edited.
	 * 
	 * @return
	 */
	public HashSet getDirtyElements()
	{
		// This is the live set, so adding or removing keys here changes the dirty state directly.
		return(mDirtyElements);
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.clientserver.StreamParseable#readFromStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
	 */
	@Override
	public void readFromStreamParser(StreamParser parser)throws StreamParserException
	{
		// Replaces the whole map but leaves the dirty set alone, so dirty keys may name elements
		// that are no longer present.
		mElements = parser.readHashMapData(new LinkedHashMap<Object, Object>());
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.clientserver.StreamParseable#writeToStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
	 */
	@Override
	public void writeToStreamParser(StreamParser parser)throws StreamParserException
	{
		 parser.writeMixedHashMapData(mElements);
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.clientserver.StreamParseable#getStreamParseableId()
	 */
	@Override
	public int getStreamParseableId()
	{
		return(31);
	}

	/**
	 * Set all elements which are found in keyBasedProperty as dirty in this.
	 * 
	 * @param keyBasedProperty
	 * @param onlyDirty        if true, only elements from keyBasedProperty are merged, which have been edited (dirty)
	 */
	public void mergeDirtyValues(KeyBasedProperty keyBasedProperty, boolean onlyDirty)
	{
		if(keyBasedProperty != null)
		{
			for(Map.Entry<Object, Object> entry : keyBasedProperty.mElements.entrySet())
			{
				// With onlyDirty false, every element is copied. Existing keys are overwritten,
				// and this object's dirty set is not changed.
				if(onlyDirty == false || keyBasedProperty.mDirtyElements.contains(entry.getKey()))
				{
					mElements.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Check if this is filled with elements
	 * 
	 * @return
	 */
	public boolean isEmpty()
	{
		return(mElements.isEmpty());	
	}
	
	/**
	 * Adds/overwrites an entry in elementEntries with 'key' and the value 'elementValue'.
	 * If addToDirty == true, the element is put into the dirty-Set. The function return true if the entry has been changes,
	 * false otherwise.
	 * 
	 * @param key
	 * @param elementValue
	 * @param addToDirty
	 */
	public boolean setElement(Object key, Object elementValue, boolean addToDirty)
	{
		//If an element is found under the GUID 'key'...
		Object elem = mElements.get(key);
		
		// A stored null counts as no entry, so storing under such a key always reports a change.
		// Otherwise equals on the stored value decides, and a null elementValue against a non-null
		// stored value counts as a change.
		if((elem==null)||((elem!=null)&&(!elem.equals(elementValue))))
		{
			//add the new attribute to the attribute-list
			mElements.put(key, elementValue);
			
			//..and add the key to the set of dirty elements, if requested.
			if(addToDirty == true)
			{
				mDirtyElements.add(key);
			}
			
			return(true);
		}
		return(false);
	}

	/**
	 * clears the dirty set.
	 */
	public void clearDirtySet()
	{
		mDirtyElements.clear();
	}
	
	/**
	 * checks whether the element is dirty.
	 * 
	 * @param element
	 * @return
	 */
	public boolean isElemDirty(Object element)
	{
		// Checks for null and then membership.
		return(mDirtyElements!=null && mDirtyElements.contains(element));
	}

	/**
	 * sort the property elements by their values.
	 * 
	 */
	public void sortElements() 
	{
		if(mElements != null)
		{
			List<Map.Entry<Object, Object>> list = new LinkedList<Map.Entry<Object, Object>>(mElements.entrySet());
	
			Collections.sort(list, new Comparator<Map.Entry<Object, Object>>() 
			{
				@Override
				public int compare(Map.Entry<Object, Object> o1, Map.Entry<Object, Object> o2) 
				{
					// Every value must be a String. Any other type throws ClassCastException, and
					// a null value throws NullPointerException.
					return ((String) o1.getValue()).compareTo((String) o2.getValue());
	           }
			});
		
			// Re-inserting into the cleared map stores the sorted order. Entries with equal values
			// keep their relative order because Collections.sort is stable.
			mElements.clear();
			for (Map.Entry<Object, Object> entry : list) 
			{
				mElements.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * update the element, which has the old ID to the newID.
	 * 
	 * @param oldKey
	 * @param newKey
	 */
	public void updateReferences(Object oldKey, Object newKey)
	{
		if(mElements.containsKey(oldKey))
		{
			// The value is read before the old key is removed. A newKey that is already present
			// gets its value overwritten; otherwise the entry moves to the end of the order.
			mElements.put(newKey, mElements.get(oldKey));
			mElements.remove(oldKey);
		}
		// Dirty state follows the key to its new ID.
		if(mDirtyElements.contains(oldKey))
		{
			mDirtyElements.remove(oldKey);
			mDirtyElements.add(newKey);
		}
	}
}
