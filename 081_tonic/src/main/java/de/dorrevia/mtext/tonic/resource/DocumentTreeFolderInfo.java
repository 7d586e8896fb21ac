/*
 * Describes one folder in a document tree: name and description, both marked with @Attribute, plus
 * its dynamic queries. Only the query list is held in a mutable field.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.ArrayList;

public class DocumentTreeFolderInfo {
	
	private final String mName;
	private final String mDescription;
	private ArrayList<DynamicQuery> mDynamicQueries;
	
    public DocumentTreeFolderInfo(String name, String description, Iterable<DynamicQuery> dynamicQueries) {
		super();
		this.mName = name;
		this.mDescription = description;
		
		// dynamicQueries must be null or an ArrayList, since any other Iterable fails the cast
		// with ClassCastException. Null or empty gives a new empty list, and anything else is
		// copied, so later changes to the caller's list do not appear here.
		if(dynamicQueries != null && !((ArrayList<DynamicQuery>) dynamicQueries).isEmpty()){
			mDynamicQueries = new ArrayList<DynamicQuery>((ArrayList<DynamicQuery>)dynamicQueries);
		}else{
			mDynamicQueries = new ArrayList<DynamicQuery>();
		}
		
	}

	public Iterable<DynamicQuery> getDynamicQueries(){
		return mDynamicQueries;
	}
	
	@Attribute
	public String getName() {
		return mName;
	}

	@Attribute
	public String getDescription() {
		return mDescription;
	}

	@Override
	public String toString() {
		return "DocumentTreeFolderInfo [mName=" + mName + ", mDescription="
				+ mDescription + ", mDynamicQueries=" + mDynamicQueries + "]";
	}
	
}
