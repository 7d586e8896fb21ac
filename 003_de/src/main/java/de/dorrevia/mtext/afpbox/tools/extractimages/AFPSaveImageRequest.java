/*
 * Holds the context and format of one extracted image, which SaveTo passes to its output stream
 * factory so the factory can choose where to write. SaveTo fills the resource name and leaves the
 * page fields null inside a resource, or leaves the resource name null and fills the page fields
 * otherwise. Equality and hashing cover all seven fields, so two requests match only when context,
 * index and format all agree.
 */
package de.dorrevia.mtext.afpbox.tools.extractimages;

import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;

import java.util.Objects;

/**
 * Encapsulates parameters used to select the destination of the image to be
 * persisted and the format as it is selected by the engine.
 */
public final class AFPSaveImageRequest
{
	// context parameters
	public final String mResourceName;
	public final String mPageGroupName;
	public final String mPageName;
	/**
	 * Integer rather than int so that both page numbers can be null, as they are for images inside
	 * a resource.
	 */
	public final Integer mPageNumber;
	public final Integer mPageNumberInGroup;
	// information about the requested output document, file type and data
	public final int mImageIndexInParent;
	public final String mFormatName;

	public AFPSaveImageRequest(
		String resourceName,
		String pageGroupName,
		String pageName,
		Integer pageNumber,
		Integer pageNumberInGroup,
		int imageIndexInParent,
		String formatName)
	{
		super();
		mResourceName = resourceName;
		mPageGroupName = pageGroupName;
		mPageName = pageName;
		mPageNumber = pageNumber;
		mPageNumberInGroup = pageNumberInGroup;
		mImageIndexInParent = imageIndexInParent;
		mFormatName = formatName;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(mResourceName,
			mPageGroupName, mPageName,
			mPageNumber, mPageNumberInGroup,
			mImageIndexInParent,
			mFormatName);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		AFPSaveImageRequest other = (AFPSaveImageRequest) obj;
		if (!Objects.equals(mResourceName, other.mResourceName)) return false;
		if (!Objects.equals(mPageGroupName, other.mPageGroupName)) return false;
		if (!Objects.equals(mPageName, other.mPageName)) return false;
		if (!Objects.equals(mPageNumber, other.mPageNumber)) return false;
		if (!Objects.equals(mPageNumberInGroup, other.mPageNumberInGroup)) return false;
		// Compared with != because the field is a primitive int, while the Integer fields use
		// Objects.equals so that two nulls count as equal.
		if (mImageIndexInParent != other.mImageIndexInParent) return false;
		if (!Objects.equals(mFormatName, other.mFormatName)) return false;
		return true;
	}

	@Override
	public String toString()
	{
		return "AFPSaveImageRequest [resourceName=" + FormatUtil.formatString(mResourceName)
			+ ", pageGroupName=" + FormatUtil.formatString(mPageGroupName)
			+ ", pageName=" + FormatUtil.formatString(mPageName)
			+ ", pageNumber=" + mPageNumber
			+ ", pageNumberInGroup=" + mPageNumberInGroup
			+ ", imageIndexInParent=" + mImageIndexInParent
			+ ", formatName=" + FormatUtil.formatString(mFormatName)
			+ "]";
	}
}
