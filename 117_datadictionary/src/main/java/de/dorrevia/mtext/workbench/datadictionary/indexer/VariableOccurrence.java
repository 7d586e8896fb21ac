package de.dorrevia.mtext.workbench.datadictionary.indexer;

import org.eclipse.core.resources.IFile;

/**
 * Occurrence of a variable at a position in a file.
 * 
 */
public class VariableOccurrence {

	/**
	 * Variable name.
	 */
	private final String mVariableName;

	/**
	 * Variable ID which is variable name plus owning project.
	 */
	private final String mVariableID;

	/**
	 * File that contains the variable occurrence.
	 */
	private final IFile mFile;

	/**
	 * Line number of the occurrence.
	 */
	private final int mLineNumber;

	/**
	 * Column in the line.
	 */
	private final int mPosition;

	/**
	 * Available constructor.
	 * 
	 * @param file owning file.
	 * @param lineNumber number in the file.
	 * @param position column in the file.
	 * @param variableName variable name.
	 * @param homeProject project (name) the variable is owned by.
	 */
	public VariableOccurrence(IFile file, int lineNumber, int position, String variableName, String homeProject) {
		mFile = file;
		mLineNumber = lineNumber;
		mPosition = position;
		mVariableName = variableName;
		// Name and home project joined, e.g. "foo" and "P" give "foo - P".
		mVariableID = variableName + " - " + homeProject; //$NON-NLS-1$
	}

	/**
	 * @return the variable name.
	 */
	public String getVariableName() {
		// Strips exactly one leading "*" marker. For example, "*x" gives "x" and "**x" gives "*x".
		if (mVariableName.startsWith("*")) //$NON-NLS-1$
			return mVariableName.substring(1);
		else
			return mVariableName;
	}
	
	/**
	 * @return the variable name with <code>*</code> markers.
	 */
	public String getMTextVariableName() {
		return mVariableName;
	}

	/**
	 * @return the file.
	 */
	public IFile getFile() {
		return mFile;
	}

	/**
	 * @return the lineNumber
	 */
	public int getLineNumber() {
		return mLineNumber;
	}

	/**
	 * @return the position.
	 */
	public int getPosition() {
		return mPosition;
	}

	/**
	 * @return the combined variable name with the home project (to identify the variable).
	 */
	public String getVariableID() {
		return mVariableID;
	}

	public boolean isEquivalent(VariableOccurrence occ) {
		// Compares the raw name including "*" markers, the file by reference identity, and the
		// line and position. The home project in the ID is not compared.
		if (occ.getMTextVariableName().compareTo(mVariableName) == 0 && occ.getFile() == mFile
			&& occ.getLineNumber() == mLineNumber && occ.getPosition() == mPosition)
			return true;
		else
			return false;
	}

}
