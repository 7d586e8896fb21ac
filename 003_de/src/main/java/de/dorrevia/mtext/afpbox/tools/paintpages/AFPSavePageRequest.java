/*
 * Immutable value describing one page to save: its named page group, page name, absolute and
 * in-group page numbers, and image format. It is passed to the output stream factory to choose
 * where the page goes, and it has value equality.
 */
package de.dorrevia.mtext.afpbox.tools.paintpages;

import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;

import java.util.Objects;

public final class AFPSavePageRequest {
	/**
	 * Null when the page is outside any named page group.
	 */
	public final String mGroupName;
	public final String mPageName;
	public final int mPageNumber;
	/**
	 * Equals mPageNumber when the page is outside any named page group.
	 */
	public final int mPageNumberInGroup;
	public final String mFormatName;
	
	public AFPSavePageRequest(String groupName, String pageName, int pageNumber, int pageNumberInGroup, String formatName) {
		mGroupName = groupName;
		mPageName = pageName;
		mPageNumber = pageNumber;
		mPageNumberInGroup = pageNumberInGroup;
		mFormatName = formatName;
	}
	
	@Override
	public int hashCode() {
		// Uses the same five fields as equals, so equal requests hash alike and can serve as map
		// keys.
		return Objects.hash(
			mGroupName, mPageName, mPageNumber, mPageNumberInGroup, mFormatName);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Exact class comparison; a null or differently typed object is never equal.
		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}
		AFPSavePageRequest other = (AFPSavePageRequest)obj;
		if(Objects.equals(mGroupName, other.mGroupName) 
			&& Objects.equals(mPageName, other.mPageName)
			&& (mPageNumber == other.mPageNumber)
			&& (mPageNumberInGroup == other.mPageNumberInGroup)
			&& Objects.equals(mFormatName, other.mFormatName)) {
			return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		return "AFPSavePageRequest [groupName=" + FormatUtil.formatString(mGroupName) + ", pageName=" + FormatUtil.formatString(mPageName) 
			+ ", pageNumber=" + mPageNumber + ", pageNumberInGroup=" + mPageNumberInGroup + ", formatName=" 
			+ FormatUtil.formatString(mFormatName) + "]";
	}
}
