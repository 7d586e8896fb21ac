/*
 * Holds immutable metadata for one stored document: its id, name, title, description, type,
 * version, change date and content hash. The constructor rewrites an absolute document folder that
 * lies under the given base folder into a path relative to that base, and the later name methods
 * join the base and that relative name back together. Equality and hashing use only the resource
 * type and the joined base-plus-name string, so two records that differ only in id, version or
 * hash compare equal.
 */
package de.dorrevia.mtext.resource;

import java.util.Date;

public class ResourceInfo
{
	/**
	 * Shared value put in place of a null description, so getDescription never returns null.
	 */
	static final String EMPTY_DESCRIPTION = String.valueOf("");

	public static String resourceDescription (String description)
	{
		return (description == null) ? EMPTY_DESCRIPTION : description;
	}

	private final FolderName mBase;
	private final DocumentName mName;
	private final String mDescription,
						 mTitle;
	private final ResourceType mResourceType;
	private final long mDocumentId,
					   mVersionNumber;
	private final Date mChangeDate;
	private final String mContentHash;
	
	public ResourceInfo (
			long documentId, FolderName base, DocumentName name, String title,
			String description, ResourceType resourceType, long versionNumber,
			Date changeDate, String contentHash)
	{
		this.mBase = base;
		this.mDocumentId = documentId;
		// Requires a non-null name, and only an absolute folder is a candidate for having the base
		// stripped.
		FolderName folderName = name.getFolderName ();
		if (this.mBase != null && folderName.isAbsolute ())
		{
			String fullFolderName = folderName.getName ().toLowerCase ();
			String baseFolderName = this.mBase.getName ().toLowerCase ();
			// Case-insensitive prefix match against the base folder, ending at a separator or at the
			// end of the folder. An empty base never strips anything, so the name stays as given.
			if (fullFolderName.startsWith (baseFolderName) && (baseFolderName.length () > 0)
					&& ((fullFolderName.length () == baseFolderName.length ())
						|| (fullFolderName.charAt (baseFolderName.length ()) == '\\')))
			{
				// The substring is cut from the original-case name, so its casing is kept, and the
				// extra one skips the separator. Example: base C:\Proj and folder C:\proj\docs
				// give docs, while a folder equal to the base becomes EMPTY.
				int baseFolderLength = baseFolderName.length ();
				if (fullFolderName.length () > baseFolderLength)
					folderName = FolderName.fromPath (folderName.getName ().substring (baseFolderLength + 1));
				else
					folderName = FolderName.EMPTY;
				name = new DocumentName (folderName, name.getName ());
			}
			
		}
		this.mName = name;
		this.mTitle = title;
		this.mDescription = resourceDescription (description);
		this.mResourceType = resourceType;
		this.mVersionNumber = versionNumber;
		this.mChangeDate = changeDate;
		this.mContentHash = contentHash;
	}

	public String getContentHash ()
	{
		return this.mContentHash;
	}

	public Date getChangeDate ()
	{
		return this.mChangeDate;
	}

	public FolderName getBase ()
	{
		return this.mBase;
	}

	public DocumentName getName ()
	{
		return this.mName;
	}

	public String getTitle ()
	{
		return this.mTitle;
	}
	
	public String getTitleOrName ()
	{
		// A null or empty title falls back to the bare document name.
		return ((this.mTitle == null) || (this.mTitle.length () == 0)) ? this.mName.getName () : this.mTitle;
	}

	public String getDescription ()
	{
		return this.mDescription;
	}

	public ResourceType getResourceType ()
	{
		return this.mResourceType;
	}

	@Override
	public String toString ()
	{
		return this.mBase + ":" + this.mName + ":" + this.mDescription + ":" + this.mResourceType;
	}

	public DocumentName getFullName ()
	{
		if (this.mBase == null)
			return this.mName;
		FolderName folder = this.mBase;
		folder = folder.addSubFolder (this.mName.getFolder ());
		return new DocumentName (folder, this.mName.getName ());
	}
	
	/**
	 * {@return the name of this resource in some form which is relative with
	 *     regard to the current project}
	 */
	public String getProjectRelativeName ()
	{
		// When a base is set, the stored name is taken as already relative and is returned
		// unchanged.
		if (this.mBase != null)
			return this.mName.getFullName ();
		FolderName fldr = this.mName.getFolderName ();
		if (fldr.isProjectSubfolder ())
			return new DocumentName (fldr.getProjectRelativePath (), this.mName.getName ()).getFullName ();
		return this.mName.getFullName ();
	}

	private String fullName ()
	{
		if (this.mBase == null)
			return this.mName.getFullName ();
		StringBuilder result = new StringBuilder (this.mBase.toString ());
		// Ensures exactly one backslash joins base and name: base a with name \b gives a\b, and
		// base a\ with name b also gives a\b.
		if ((result.length () == 0) || (result.charAt (result.length () - 1) != '\\'))
			result.append ('\\');
		String name = this.mName.toString ();
		if (name.startsWith ("\\"))
			result.append (name.substring (1));
		else
			result.append (name);
		return result.toString ();
	}

	public long getVersionNumber ()
	{
		return this.mVersionNumber;
	}

	public long getDocumentId ()
	{
		return this.mDocumentId;
	}

	@Override
	public int hashCode ()
	{
		final int prime = 31;
		int result = 1;
		result = (prime * result) + ((this.mResourceType == null) ? 0 : this.mResourceType.hashCode ());
		// Uses the same two inputs as equals, which keeps hash codes consistent with equality.
		result = (prime * result) + fullName ().hashCode ();
		return result;
	}

	@Override
	public boolean equals ( Object obj )
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass () != obj.getClass ())
			return false;
		ResourceInfo other = (ResourceInfo) obj;
		// Types are compared by reference, so equal records must share the same type instance.
		if (this.mResourceType != other.mResourceType)
			return false;
		return fullName ().equals (other.fullName ());
	}
}
