package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.resource.DocumentName;

/**
 * Encapsulates information about the location in a resource where an error occurred.
 */
public class ResourceLocation {
	/**
	 * The source line is kept for display only. equals and hashCode use only the resource name and
	 * the line number.
	 */
	private final String mResourceName;
	private final String mSourceLine;
	private final int mLineNumber;

	public ResourceLocation(String resourceName, String sourceLine, int lineNumber) {
		mResourceName = resourceName;
		mSourceLine = sourceLine;
		mLineNumber = lineNumber;
	}
	/**
	 * Returns the resource name.
	 * @return a String.
	 */
	public String getResourceName() {
		return mResourceName;
	}
	/**
	 * Returns the source line where the problem occurred.
	 * @return the line with the error.
	 */
	public String getSourceLine() {
		return mSourceLine;
	}
	/**
	 * Returns the line number, where the problem occurred.
	 * @return the line number with the error.
	 */
	public int getLineNumber() {
		return mLineNumber;
	}
	/**
	 * Returns the DocumentName for the resource.
	 * @return a document name.
	 */
	public DocumentName getResourceDocumentName() {
		return DocumentName.fromPath(mResourceName);
	}
	/**
	 * Creates an informative string with the information in this object.
	 * @return a String.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		// Example: "   at Foo(12): text". Without a resource name the line number is left out as
		// well.
		result.append("   at ");
		if (mResourceName != null) {
			result.append(mResourceName);
			result.append("(");
			result.append(mLineNumber);
			result.append(")");
		}
		if (mSourceLine != null) {
			result.append(": ");
			result.append(mSourceLine);
		}
		return result.toString();
	}
	
    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Uses the same two fields as equals, so equal locations hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + mLineNumber;
        result = prime
                * result
                + ((mResourceName == null) ? 0 : mResourceName.hashCode());
        return result;
    }
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ResourceLocation other = (ResourceLocation) obj;
        if (mLineNumber != other.mLineNumber)
            return false;
        if (mResourceName == null) {
            if (other.mResourceName != null)
                return false;
        } else if (!mResourceName.equals(other.mResourceName))
            return false;
        return true;
    }
}
