/*
 * Immutable record of a place in a resource: the resource name, the text of the source line and
 * its line number, printed by toString in a stack-trace-like form. Equality and hashing use only
 * the name and the line number, so two locations that differ only in source text are equal.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.resource.DocumentName;

public class ResourceLocation {

    private final String mResourceName;

    private final String mSourceLine;

    private final int mLineNumber;

    public ResourceLocation(String resourceName, String sourceLine, int lineNumber) {
        mResourceName = resourceName;
        mSourceLine = sourceLine;
        mLineNumber = lineNumber;
    }

    public String getResourceName() {
        return mResourceName;
    }

    public String getSourceLine() {
        return mSourceLine;
    }

    public int getLineNumber() {
        return mLineNumber;
    }

    public DocumentName getResourceDocumentName() {
        return DocumentName.fromPath(mResourceName);
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();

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

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The source line is left out here to match equals, which ignores it.
        result = prime * result + mLineNumber;
        result = prime * result + ((mResourceName == null) ? 0 : mResourceName.hashCode());
        return result;
    }

    @Override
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
        }
        else if (!mResourceName.equals(other.mResourceName))
            return false;
        return true;
    }
}
