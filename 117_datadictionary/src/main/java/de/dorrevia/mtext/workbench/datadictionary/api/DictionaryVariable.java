/*
 * Holds one data dictionary variable definition with its type, maximum length, required flag,
 * optional item list and optional dialog field, on top of the name, file and description kept by
 * DictionaryVariableBase. Unset values are filled in when read rather than when stored.
 */
package de.dorrevia.mtext.workbench.datadictionary.api;

import de.dorrevia.mtext.resource.VariableType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;

/**
 * Class representing a variable definition.
 */
public class DictionaryVariable extends DictionaryVariableBase
{
	private Integer maxLength = null;
	private boolean mRequired;
	private VariableType type;
	private ArrayList<String> items;
	private DialogField dialogField = null;
	/**
	 * The name string exactly as passed to the constructor, used as the label source for a default
	 * dialog field.
	 */
	private final String mDefaultFieldName;

	public DictionaryVariable(String name, IFile definitionFile, String description)
	{
		super(name, definitionFile, description);
		mDefaultFieldName = name;
	}

	public Integer getMaxLength()
	{
		if (maxLength == null)
			return VariableFactory.DEFAULT_MAXLENGTH;

		return maxLength;
	}

	public void setMaxLength(Integer newMaxLength)
	{
		maxLength = newMaxLength;
	}

	void setRequired(boolean req)
	{
		mRequired = req;
	}

	public boolean isRequired()
	{
		return mRequired;
	}

	public Iterator<String> getItems()
	{
		// With no item added yet, an empty iterator is returned rather than null.
		return items == null ? Collections.EMPTY_LIST.iterator() : items.iterator();
	}

	public String[] getItemsArray()
	{
		return items == null ? new String[0] : items.toArray(new String[items.size()]);
	}

	public void addItem(String newItem)
	{
		if (items == null)
			items = new ArrayList<String>();

		items.add(newItem);
	}

	public VariableType getType()
	{
		return type;
	}

	public void setType(VariableType newType)
	{
		type = newType;
	}
	
	public DialogField getDialogField(boolean allowNull)
	{
		if (dialogField == null && ! allowNull)
		{
			// The default field is built anew on each call and not stored, so changes to it are
			// not kept; setDialogField must be used to keep one.
			return VariableFactory.createDefaultDialogField(mDefaultFieldName);
		}
		return dialogField;
	}
	
	public void setDialogField(DialogField dialog)
	{
		dialogField = dialog;
	}
}
