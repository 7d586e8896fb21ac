package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.editor.ui.dialog.SearchDialogOptions;

/**
 * Class defining search criteria a document must fulfill.
 */
public class DocumentListCondition
{
	/**
	 * Name to be used for satisfaction check.
	 */
	private String mName;
	
	/**
	 * Description to be used for satisfaction check.
	 */
	private String mDescription;
	
	/**
	 * Options for satisfaction check.
	 */
	private SearchDialogOptions mOptions;

	/**
	 * Constructs a predicate with undefined parameters.
	 */
	public DocumentListCondition()
	{
		
	}
	
	/**
	 * Constructs a predicate with given parameters.
	 * 
	 * @param name name to be used for satisfaction check.
	 * @param description description to be used for satisfaction check.
	 * @param options options for satisfaction check.
	 */
	public DocumentListCondition(String name, String description, SearchDialogOptions options)
	{
		// Values are stored as given. A null name or description turns off that part of the check.
		mName = name;
		mDescription = description;
		mOptions = options;
	}

	/**
	 * Return description to be used for satisfaction check.
	 * 
	 * @return description to be used for satisfaction check.
	 */
	public String getDesctiption()
	{
		return mDescription;
	}

	/**
	 * Sets description to be used for satisfaction check.
	 * 
	 * @param description new description to be used for satisfaction check.
	 */
	public void setDesctiption(String description)
	{
		mDescription = description;
	}

	/**
	 * Return name to be used for satisfaction check.
	 * 
	 * @return name to be used for satisfaction check.
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 * Sets name to be used for satisfaction check.
	 * 
	 * @param name new name to be used for satisfaction check.
	 */
	public void setName(String name)
	{
		mName = name;
	}

	/**
	 * Return options for satisfaction check.
	 * 
	 * @return options for satisfaction check.
	 */
	public SearchDialogOptions getOptions()
	{
		return mOptions;
	}

	/**
	 * Set options for satisfaction check.
	 * 
	 * @param options new options for satisfaction check.
	 */
	public void setOptions(SearchDialogOptions options)
	{
		this.mOptions = options;
	}
	
	/**
	 * Compares exactly or by containment, case sensitive or not.
	 */
	private boolean compareNames(String nameFromList, String name, boolean exactName, boolean caseSensitive)
	{
		boolean result = false;
		
			if (exactName)
			{
				if (caseSensitive)
				{
					if (nameFromList.equals(name)) result = true;
				}
				else
				{
					if (nameFromList.equalsIgnoreCase(name)) result = true;
				}
			}
			else
			{
				if (caseSensitive)
				{
					if (nameFromList.indexOf(name) > -1) result = true;
				}
				else
				{
					// toLowerCase() uses the default locale, so case-insensitive matching can vary
					// with the platform locale.
					if (nameFromList.toLowerCase().indexOf(name.toLowerCase()) > -1) result = true;
				}
			}
			
		return result;
	}

	/**
	 * Return true if this predicate is satisfied with an object
	 * represented by name and description.
	 * 
	 * @param name name of the object
	 * @param description description of the object
	 * @return true if name or description matches.
	 */
	public boolean approve(String name, String description)
	{
		// Without options, matching is by substring and ignores case. The whole-words option is
		// applied as equality of the entire string.
		boolean exactName = mOptions == null ? false : mOptions.isWholeWords();
		boolean caseSensitive = mOptions == null ? false : mOptions.isCaseSensitive();
		
		// Name and description are checked independently, and a match on either one approves. If
		// both criteria are null, nothing is approved.
		if (mName != null && name != null)
		{
			if (compareNames(name, mName, exactName, caseSensitive)) return true;
		}
		
		if (mDescription != null && description != null)
		{
			if (compareNames(description, mDescription, exactName, caseSensitive)) return true;
		}
		
		return false;
		
	}
	
	/**
	 * Return true if this predicate is satisfied with an object
	 * represented by the parameter.
	 * 
	 * @param doc document to check.
	 * @return true if predicate is satisfied with given document.
	 */
	public boolean approve(IDocumentInformation doc)
	{
		// doc.getName() is dereferenced directly, so it must not be null.
		return approve(doc.getName().getName(), doc.getDocumentDescription());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String toString()
	{
	    StringBuffer result = new StringBuffer();
	    
	    result.append("name: ");
	    result.append(mName);
	    
	    result.append(", desc: ");
	    result.append(mDescription);
	    
	    return result.toString();
	}
	
}
