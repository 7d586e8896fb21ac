/*
 * Describes one problem marker on a workspace file and ties it to a reference count, so several
 * identical reports share a single Eclipse marker. createErrorMarker creates the marker only on
 * the first reference, and deleteErrorMarker removes it when the count drops back to zero.
 * findMarker locates the live marker of this info's type whose attributes match exactly.
 * compare(TonicErrorMarkerInfo) decides which reports count as the same problem, while
 * compareAttributes and updateAttribute keep the stored positions in step with a marker that
 * moved.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.ErrorMarkerInfo;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class TonicErrorMarkerInfo extends ErrorMarkerInfo
{
    public static final String TONIC_VALIDATOR_MARKER = "de.dorrevia.mtext.tonic.workbench.common.TonicSyntaxCheckCompiler";

    private final String mMarkerId;
    private IFile mFile;
    /**
     * Number of reports currently sharing this marker; reset sets it to zero without touching the
     * workspace.
     */
    private int mReferenceCount = 0;

    public TonicErrorMarkerInfo(IFile file, int line, int startPosition, int endPosition, String message,
            Integer severity, String markerId)
    {
        super(line, startPosition, endPosition, message, severity);
        mFile = file;
        this.mMarkerId = markerId;
    }

    /**
     * @return the file
     */
    public IFile getFile()
    {
        return this.mFile;
    }

    public void createErrorMarker()
    {
        mReferenceCount++;

        // Example: three identical reports raise the count to 3 but create the marker once, and it
        // is deleted only after the third deleteErrorMarker.
        if (mReferenceCount == 1)
            super.createErrorMarker(mFile, this.mMarkerId);
    }

    public void deleteErrorMarker() throws CoreException
    {
        mReferenceCount--;

        if (mReferenceCount == 0)
            removeErrorMarker();
    }

    public void removeErrorMarker() throws CoreException
    {
        IMarker marker = findMarker();
        if (marker != null)
            marker.delete();
    }

    public IMarker findMarker()
    {
        // Returns null when the file is inaccessible, when no marker of this type or its subtypes
        // matches exactly, or when the search fails; failures are logged.
        if (mFile.isAccessible())
        {
            try
            {
                IMarker[] markers = this.mFile.findMarkers(mMarkerId, true, IResource.DEPTH_INFINITE);

                for (IMarker marker : markers)
                {
                    if (compare(marker, true))
                        return marker;
                }
                return null;
            }
            catch (CoreException e)
            {
                CommonPlugin.logError(getClass(), e.getMessage(), e);
            }
        }
        return null;
    }

    @Override
    public boolean compare(IMarker marker, boolean exact)
    {
        String type;
        try
        {
            type = marker.getType();
        }
        catch (CoreException e)
        {
            return false;
        }
        // The type must equal the marker id exactly, even though findMarkers also returns
        // subtypes; the remaining attribute checks are inherited.
        if (type.equals(mMarkerId))
            return super.compare(marker, exact);
        else
            return false;
    }

    /**
     * Two reports are the same problem when line number, trimmed message, severity and file all
     * match. Character positions are ignored, so a report that moved within its line still
     * matches.
     */
    public boolean compare(TonicErrorMarkerInfo other)
    {
        if (other == null)
            return false;
        if (this.mLineNumber != other.mLineNumber)
            return false;
        if (this.mMessage == null)
        {
            if (other.mMessage != null)
                return false;
        }
        else if (!trimmedMessage().equals(other.trimmedMessage()))
            return false;
        if (this.mSeverity == null)
        {
            if (other.mSeverity != null)
                return false;
        }
        else if (!this.mSeverity.equals(other.mSeverity))
            return false;
        if (this.mFile == null)
        {
            if (other.mFile != null)
                return false;
        }
        else if (!this.mFile.equals(other.mFile))
            return false;
        return true;
    }

    public String trimmedMessage()
    {
        return this.mMessage == null ? null : this.mMessage.trim();
    }

    /**
     * Adds the file to the inherited hash so that hashCode agrees with equals.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (this.mFile == null ? 0 : this.mFile.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        TonicErrorMarkerInfo other = (TonicErrorMarkerInfo) obj;
        if (this.mFile == null)
        {
            if (other.mFile != null)
                return false;
        }
        else if (!this.mFile.equals(other.mFile))
            return false;
        return true;
    }

    /**
     * True only while more than one report holds this marker; deleting one report of a shared
     * marker leaves the marker in place.
     */
    public boolean isShared()
    {
        if (mReferenceCount > 1)
            return true;
        else
            return false;
    }

    public void reset()
    {
        mReferenceCount = 0;
    }

    /**
     * Checks a marker attribute map against the stored values. Missing line or position attributes
     * count as -1, and messages are compared untrimmed, unlike compare.
     */
    public boolean compareAttributes(Map<String, Object> attributes)
    {
        Object ln = attributes.get("lineNumber");
        int lineNumber = ln != null ? (Integer) ln : -1;

        if (lineNumber != mLineNumber)
            return false;

        Object chs = attributes.get("charStart");
        int startPosition = chs != null ? (Integer) chs : -1;

        if (startPosition != mStartPosition)
            return false;

        Object che = attributes.get("charEnd");
        int endPosition = che != null ? (Integer) che : -1;

        if (endPosition != mEndPosition)
            return false;

        String message = (String) attributes.get("message");

        if (mMessage == null)
        {
            if (message != null)
                return false;
        }
        else if (!mMessage.equals(message))
            return false;

        // The severity attribute is unboxed directly, so the map must contain it.
        int severity = (Integer) attributes.get("severity");

        if (mSeverity != severity)
            return false;

        return true;
    }

    /**
     * Only the line and character positions can change; any other id is ignored.
     */
    public void updateAttribute(String id, Object value)
    {
        switch (id)
        {
            case "lineNumber":
                mLineNumber = (Integer) value;
                break;

            case "charStart":
                mStartPosition = (Integer) value;
                break;

            case "charEnd":
                mEndPosition = (Integer) value;
                break;
        }
    }

    /**
     * Recreates the workspace marker if it has gone while reports still hold it, for example after
     * removeErrorMarker cleared it during a save.
     */
    public void updateErrorMarker()
    {
        IMarker marker = findMarker();
        if (marker == null && mReferenceCount > 0)
            super.createErrorMarker(mFile, mMarkerId);
    }
}
