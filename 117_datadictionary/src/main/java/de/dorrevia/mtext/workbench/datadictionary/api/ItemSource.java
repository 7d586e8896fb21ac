package de.dorrevia.mtext.workbench.datadictionary.api;

import java.util.ArrayList;

public abstract class ItemSource extends DialogField
{
	private String mDBName;
	/**
	 * Created eagerly, so the list is never null; getDFItems returns this live list, so caller
	 * changes alter the field's items.
	 */
	private ArrayList<String> mItems = new ArrayList<String>();

	ItemSource(String label, Integer length)
	{
		super(label, length);

		// An empty string means no database name is set.
		mDBName = "";
	}
	
	/**
	 * Get the list of pre-defined items.
	 *
	 * @return Returns a list of strings.
	 */
	public ArrayList<String> getDFItems()
	{
		return mItems;
	}
	
	/**
	 * Add an entry to the list of pre-defined items.
	 *
	 * @param newItem The item to be added.
	 */
	void addDBItem(String newItem)
	{
		mItems.add(newItem);
	}

	/**
	 * Get the database name; an empty string if no database name is set
	 *
	 * @return Returns the database name.
	 */
	public String getDBName()
	{
		return mDBName;
	}
	
	/**
	 * Set the database name.
	 *
	 * @param db The name of the database.
	 */
	void setDBName(String db)
	{
		mDBName = db;
	}
}
