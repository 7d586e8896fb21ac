/*
 * Records one problem marker: its line, character range, message and severity. It can compare
 * itself with an existing workspace marker, build the attribute map used to create a marker, and
 * create that marker on a resource. equals and hashCode cover all five fields, so instances can be
 * used in sets and maps to find duplicates.
 */
package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.texteditor.MarkerUtilities;

/**
 * Error marker.
 */
public class ErrorMarkerInfo
{
	protected int mLineNumber;
	protected int mStartPosition;
	protected int mEndPosition;
	protected final String mMessage;
	protected final Integer mSeverity;

	/**
	 * Create the marker info.
	 * @param lineNumber line number
	 * @param startPosition start position
	 * @param endPosition end position
	 * @param message marker message
	 * @param severity marker severity
	 */
	public ErrorMarkerInfo(
		int lineNumber,
		int startPosition,
		int endPosition,
		String message,
		Integer severity)
	{
		mLineNumber = lineNumber;
		mStartPosition = startPosition;
		mEndPosition = endPosition;
		// translate new-line characters into spaces
		mMessage = message.replace('\n', ' ');
		mSeverity = severity;
	}

	/**
	 * Get the line number.
	 * @return line number
	 */
	public int getLineNumber()
	{
		return mLineNumber;
	}

	/**
	 * Get the start position.
	 * @return start position
	 */
	public int getStartPosition()
	{
		return mStartPosition;
	}

	/**
	 * Get the end position.
	 * @return end position
	 */
	public int getEndPosition()
	{
		return mEndPosition;
	}

	/**
	 * Get the marker message.
	 * @return marker message
	 */
	public String getMessage()
	{
		return mMessage;
	}

	/**
	 * Get the marker severity.
	 * @return marker severity
	 */
	public Integer getSeverity()
	{
		return mSeverity;
	}

	/**
	 * Tells whether the marker matches this info. With exact false, only the message and severity
	 * are compared; with exact true, the line number and character range must match as well.
	 */
	public boolean compare(IMarker marker, boolean exact)
	{
		if (exact)
		{
			// compare line number
			int lineNumber = MarkerUtilities.getLineNumber(marker);
			if (lineNumber != mLineNumber)
				return false;

			// compare start position
			int startPosition = MarkerUtilities.getCharStart(marker);
			if (startPosition != mStartPosition)
				return false;

			// compare end position
			int endPosition = MarkerUtilities.getCharEnd(marker);
			if (endPosition != mEndPosition)
				return false;
		}

		// compare marker message
		String message = MarkerUtilities.getMessage(marker);
		if (mMessage == null)
		{
			if (message != null)
				return false;
		}
		else if (!mMessage.equals(message))
			return false;

		// compare marker severity
		int severity = MarkerUtilities.getSeverity(marker);
		// Unboxing requires a non-null severity.
		if (mSeverity.intValue() != severity)
			return false;

		// compare location
		if (marker.getAttribute("location", "").length() > 0)
			return false;

		return true;
	}

	protected Map getMarkerAttributes()
	{
		Map attributes = new HashMap();
		MarkerUtilities.setMessage(attributes, mMessage);
		// A position of -1 is treated as absent: the attribute is left unset instead of being
		// stored as -1.
		if (mStartPosition != -1)
			MarkerUtilities.setCharStart(attributes, mStartPosition);
		if (mEndPosition != -1)
			MarkerUtilities.setCharEnd(attributes, mEndPosition);
		MarkerUtilities.setLineNumber(attributes, mLineNumber);
		// The severity is stored as the Integer itself, so a null severity ends up as a null
		// attribute value.
		attributes.put(IMarker.SEVERITY, mSeverity);

		return attributes;
	}

	public IMarker createErrorMarker(IResource file, String markerId)
	{
		// For a resource that is not accessible, no marker is created and null is returned. A
		// CoreException is logged and also results in null.
		if (file.isAccessible())
		{
			try
			{
				Map markerAttributes = getMarkerAttributes();
				IMarker marker = file.createMarker(markerId, markerAttributes);
				return marker;
			}
			catch (CoreException ex)
			{
				CommonPlugin.logError(getClass(), ex.getMessage(), ex);
			}
		}
		return null;
	}

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Uses the same five fields as equals, so equal infos always have equal hash codes.
        result = prime * result + mEndPosition;
        result = prime * result + mLineNumber;
        result = prime * result + ((mMessage == null) ? 0 : mMessage.hashCode());
        result = prime * result + ((mSeverity == null) ? 0 : mSeverity.hashCode());
        result = prime * result + mStartPosition;
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // An exact class match is required, so an instance of a subclass never equals a plain
        // ErrorMarkerInfo.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        ErrorMarkerInfo other = (ErrorMarkerInfo) obj;
        if (mEndPosition != other.mEndPosition)
        {
            return false;
        }
        if (mLineNumber != other.mLineNumber)
        {
            return false;
        }
        if (mMessage == null)
        {
            if (other.mMessage != null)
            {
                return false;
            }
        }
        else if (!mMessage.equals(other.mMessage))
        {
            return false;
        }
        if (mSeverity == null)
        {
            if (other.mSeverity != null)
            {
                return false;
            }
        }
        else if (!mSeverity.equals(other.mSeverity))
        {
            return false;
        }
        if (mStartPosition != other.mStartPosition)
        {
            return false;
        }
        return true;
    }
}
