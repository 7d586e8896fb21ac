package de.dorrevia.mtext.clientserver;

/**
  * Filter that is called to find out if a given document should be selected.
  * The decision is based on the full document name.
  */
public abstract class DocumentFilter {
	/** Constant for wildcard signalling in folder and name filters */
	public static final String WILDCARD_MARK = "*";

	/**
	  * Called to find out if a given document should be selected.
	  */
	public abstract boolean isDocumentSatisfying(String documentFullName);
	
	/**
	  * Calls {@link #isDocumentSatisfying(String)} with the full name made up
	  * from folder and document name as parameters.
	  */
	public boolean isDocumentSatisfying(String documentFolder, String documentName) {
		return isDocumentSatisfying(getFullName(documentFolder, documentName));
	}

	/**
	 * Wraps the folder in backslashes and appends the name: folder "a", name "x" gives "\a\x";
	 * folder "\" gives "\x". A null name leaves just the folder with a trailing backslash. The
	 * folder must not be null.
	 */
	protected String getFullName(String documentFolder, String documentName) {
		StringBuffer fullName = new StringBuffer();
		if (!documentFolder.startsWith("\\"))
			fullName.append("\\");
		fullName.append(documentFolder);
		if (!documentFolder.endsWith("\\"))
			fullName.append("\\");
		if (documentName != null)
			fullName.append(documentName);
		return fullName.toString();
	}
}
