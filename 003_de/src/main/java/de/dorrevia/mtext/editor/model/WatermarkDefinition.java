/*
 * Holds an immutable watermark setting: a model name, a left/top offset, an optional layer, and
 * three page filters. The filters are orientation, page side and a list of paper sources. match()
 * applies the three filters in turn and rejects the page at the first one that fails.
 * toMTextString() writes the name, offsets and layer in parenthesised form, and getPaperSources()
 * joins the stored sources back into a comma list. equals and hashCode use all seven fields, so
 * two definitions differing only in a filter are distinct.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Definition of a watermark (name, position, layer).
 *
 */
public class WatermarkDefinition implements IPropertyValue {

	/**
	 * The value "none" makes toMTextString() write the bare name instead of the parenthesised
	 * form.
	 */
	private final String mModelName;
	private final int mTop;
	private final int mLeft;
	private final WatermarkLayerType mLayer;
	private final PageOrientation mPageOrientation;
	private final PageSide mPageSide;
	/**
	 * Null means no paper-source filter, so every source matches; otherwise it holds upper-cased
	 * names.
	 */
	private final List<String> mPaperSources;

	public WatermarkDefinition(String modelName, int left, int top, WatermarkLayerType layer) {
		// With no filters given, orientation and side become ANY and the paper-source list stays
		// null.
		this(modelName, left, top, layer, null, null, null);
	}

	public WatermarkDefinition(String modelName, int left, int top, WatermarkLayerType layer,
			  PageOrientation pageOrientation, PageSide pageSide, String paperSources) {
		mModelName = modelName;
		mTop = top;
		mLeft = left;
		mLayer = layer;
		// Null orientation or side is stored as ANY, so these fields are never null after
		// construction.
		mPageOrientation = (pageOrientation == null ? PageOrientation.ANY : pageOrientation);
		mPageSide = (pageSide == null ? PageSide.ANY : pageSide);
		// A null or empty string leaves the list null rather than empty, so match() accepts any
		// paper source.
		if (paperSources != null && paperSources.length() > 0) {
			mPaperSources = new ArrayList<>();
			// StringTokenizer skips empty tokens and does not trim, so "a,,b" gives [A, B].
			StringTokenizer tok = new StringTokenizer(paperSources, ",", false);
			while (tok.hasMoreTokens()) {
				mPaperSources.add(tok.nextToken().toUpperCase());
			}
		}
		else {
			mPaperSources = null;
		}
	}

	public String getModelName() {
		return mModelName;
	}

	public int getTop() {
		return mTop;
	}

	public int getLeft() {
		return mLeft;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same seven fields as equals, keeping equal objects' hashes equal.
		result = prime * result + ((mLayer == null) ? 0 : mLayer.hashCode());
		result = prime * result + mLeft;
		result = prime * result + ((mModelName == null) ? 0 : mModelName.hashCode());
		result = prime * result + ((mPageOrientation == null) ? 0 : mPageOrientation.hashCode());
		result = prime * result + ((mPageSide == null) ? 0 : mPageSide.hashCode());
		result = prime * result + ((mPaperSources == null) ? 0 : mPaperSources.hashCode());
		result = prime * result + mTop;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		WatermarkDefinition other = (WatermarkDefinition) obj;
		// Layer, orientation and side are enums, so identity comparison is enough.
		if (mLayer != other.mLayer) return false;
		if (mLeft != other.mLeft) return false;
		if (mModelName == null) {
			if (other.mModelName != null) return false;
		} else if (!mModelName.equals(other.mModelName)) return false;
		if (mPageOrientation != other.mPageOrientation) return false;
		if (mPageSide != other.mPageSide) return false;
		if (mPaperSources == null) {
			if (other.mPaperSources != null) return false;
		} else if (!mPaperSources.equals(other.mPaperSources)) return false;
		if (mTop != other.mTop) return false;
		return true;
	}

	/**
	 * Check whether this watermark definition matches the given page properties.
	 * @param portrait true, if the page is in portrait orientation.
	 * @param frontPage true, if this is the front page of a sheet.
	 * @param paperSource paper source or null if none is set (then matched as "NONE")
	 * @return true, if the watermark is configured for printing onto this page configuration.
	 */
	public boolean match(boolean portrait, boolean frontPage, String paperSource) {
		if (mPageOrientation != null) {
			switch (mPageOrientation) {
			case PORTRAIT:
				if (!portrait) {
					return false;
				}
				break;

			// A portrait page is rejected; landscape pages reach the empty default branch and
			// pass.
			case LANDSCAPE:
				if (portrait) {
					return false;
				}

			default:
				// don't do anything else
			}
		}
		if (mPageSide != null) {
			switch (mPageSide) {
			case FRONT:
				if (!frontPage) {
					return false;
				}
				break;

			case BACK:
				if (frontPage) {
					return false;
				}
				break;

			default:
				// don't do anything else
			}
		}
		// The source check runs only when a list was configured; it returns the final verdict
		// directly.
		if (mPaperSources != null) {
			if (paperSource == null || paperSource.length() == 0) {
				// A missing source is compared as "NONE", so a list built from "tray1,none"
				// matches a page with no source.
				paperSource = "NONE";
			}
			else {
				// Upper-casing matches the constructor's normalisation, so "Tray1" matches a
				// configured "tray1".
				paperSource = paperSource.toUpperCase();
			}
			return mPaperSources.contains(paperSource);
		}
		return true;
	}

	@Override
	public String getAsString() {
		return toMTextString();
	}

	@Override
	public String toString() {
		return toMTextString();
	}

	@Override
	public String toMTextString() {
		if ("none".equals(mModelName)) {
			return mModelName;
		}
		StringBuffer result = new StringBuffer();
		result.append("(");
		// A name containing a space (char 32) is wrapped in single quotes, e.g. ('My
		// Mark',<left>,<top>,<layer>).
		if (mModelName.indexOf(32) > -1) {
			result.append("'");
			result.append(mModelName);
			result.append("'");
		} else {
			result.append(mModelName);
		}
		result.append(",");
		result.append(new UnitValue(mLeft, UnitValue.INTERNAL).toString());
		result.append(",");
		result.append(new UnitValue(mTop, UnitValue.INTERNAL).toString());
		// The layer part, including its comma, is left out when no layer is set.
		if (mLayer != null) {
			result.append(",");
			result.append(mLayer.toMTextString());
		}
		result.append(")");

		return result.toString();
	}

	public WatermarkLayerType getLayer() {
		return mLayer;
	}

	public PageOrientation getOrientation() {
		return mPageOrientation;
	}

	public PageSide getPageSide() {
		return mPageSide;
	}

	/**
	 * Returns "" when there is no filter; passing that back to the constructor again yields a null
	 * list.
	 */
	public String getPaperSources() {
		StringBuilder result = new StringBuilder();
		if (mPaperSources != null) {
			for (String value : mPaperSources) {
				if (result.length() > 0) {
					result.append(",");
				}
				result.append(value);
			}
		}
		return result.toString();
	}

	public enum PageOrientation {
		ANY, PORTRAIT, LANDSCAPE;

		public static PageOrientation fromConfigString(String value) {
			// An empty value maps to ANY; the name is matched case-insensitively, and an unknown
			// name makes valueOf throw IllegalArgumentException.
			return (value == null || value.length() == 0 ? ANY : valueOf(value.toUpperCase()));
		}
	}

	public enum PageSide {
		ANY, FRONT, BACK;

		public static PageSide fromConfigString(String value) {
			return (value == null || value.length() == 0 ? ANY : valueOf(value.toUpperCase()));
		}
	}
}
