/*
 * Describes where and when a watermark model is placed: its name, left and top offsets, layer, and
 * filters for page orientation, page side and paper sources. The constructor turns missing filters
 * into ANY and splits the paper-source list, match tests a page against the filters, and
 * toMTextString writes the placement back in its parenthesized text form. Equality and hashing
 * cover all seven fields.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class WatermarkDefinition implements IPropertyValue {
    
    public enum PageOrientation {
    	ANY, PORTRAIT, LANDSCAPE;
    	
    	/**
    	 * Null or empty gives ANY; other text is upper-cased and passed to valueOf, so "portrait"
    	 * gives PORTRAIT and an unknown word throws IllegalArgumentException.
    	 */
    	public static PageOrientation fromConfigString(String value) {
    		if (value == null  || value.length() == 0) {
    			return ANY;
    		}
    		else {
    			return PageOrientation.valueOf(value.toUpperCase());
    		}
    	}
    }

    public enum PageSide {
    	ANY, FRONT, BACK;

    	/**
    	 * Same rule as PageOrientation: "back" gives BACK, null or empty gives ANY, and an unknown
    	 * word throws.
    	 */
    	public static PageSide fromConfigString(String value) {
    		if (value == null  || value.length() == 0) {
    			return ANY;
    		}
    		else {
    			return PageSide.valueOf(value.toUpperCase());
    		}
    	}	
    }
    
    private final String mModelName;
    private final int mTop;
    private final int mLeft;
    private final WatermarkLayerType mLayer;
    private final PageOrientation mPageOrientation;
    private final PageSide mPageSide;
    /**
     * Upper-cased paper source names, or null when no sources were given; null means any paper
     * source matches.
     */
    private final List<String> mPaperSources;

	public WatermarkDefinition(String modelName, int left, int top, WatermarkLayerType layer) {
		this(modelName, left, top, layer, null, null, null);
	}

    public WatermarkDefinition(String modelName, int left, int top, WatermarkLayerType layer,
    		PageOrientation pageOrientation, PageSide pageSide, String paperSources) {
    	
        mModelName = modelName;
        mTop = top;
        mLeft = left;
        mLayer = layer;
        mPageOrientation = pageOrientation == null ? PageOrientation.ANY : pageOrientation;
        mPageSide = pageSide == null ? PageSide.ANY : pageSide;
        // StringTokenizer skips empty tokens but does not trim them, so "a,,b" gives A and B,
        // while "a, b" gives A and " B" with the leading space kept.
        if (paperSources == null  ||  paperSources.length() <= 0) {
        	mPaperSources = null;
        }
        else {
        	mPaperSources = new ArrayList<String>();
        	StringTokenizer tok = new StringTokenizer(paperSources, ",", false);
        	while (tok.hasMoreTokens()) {
        		mPaperSources.add(tok.nextToken().toUpperCase());
        	}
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
		result = prime * result + ((mLayer == null) ? 0 : mLayer.hashCode());
		result = prime * result + mLeft;
		result = prime * result
				+ ((mModelName == null) ? 0 : mModelName.hashCode());
		result = prime
				* result
				+ ((mPageOrientation == null) ? 0 : mPageOrientation.hashCode());
		result = prime * result
				+ ((mPageSide == null) ? 0 : mPageSide.hashCode());
		result = prime * result
				+ ((mPaperSources == null) ? 0 : mPaperSources.hashCode());
		result = prime * result + mTop;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		WatermarkDefinition other = (WatermarkDefinition) obj;
		if (mLayer != other.mLayer) {
			return false;
		}
		if (mLeft != other.mLeft) {
			return false;
		}
		if (mModelName == null) {
			if (other.mModelName != null) {
				return false;
			}
		}
		else if (!mModelName.equals(other.mModelName)) {
			return false;
		}
		if (mPageOrientation != other.mPageOrientation) {
			return false;
		}
		if (mPageSide != other.mPageSide) {
			return false;
		}
		if (mPaperSources == null) {
			if (other.mPaperSources != null) {
				return false;
			}
		}
		else if (!mPaperSources.equals(other.mPaperSources)) {
			return false;
		}
		if (mTop != other.mTop) {
			return false;
		}
		return true;
	}

	public boolean match(boolean portrait, boolean frontPage, String paperSource) {
		// A page passes only if it passes every filter in turn. For example, a PORTRAIT, BACK
		// definition with sources [TRAY1] fails a landscape page at once, fails a portrait front
		// page at the side check, and matches a portrait back page only if its source upper-cases
		// to TRAY1.
		if (mPageOrientation != null) {
			switch (mPageOrientation) {
			case LANDSCAPE:
				if (portrait) return false;
				break;

			case PORTRAIT: 
				if (portrait == false) return false;
				break;

			default:
			}
		}
		if (mPageSide != null) {
			switch (mPageSide) {
			case FRONT:
				if (frontPage == false) return false;
				break;

			case BACK:
				if (frontPage) return false;
				break;

			default:
			}
		}
		if (mPaperSources != null) {
			// A page without a paper source is treated as "NONE", so listing NONE in the
			// definition lets such pages match.
			if (paperSource == null  ||  paperSource.length() == 0) {
				paperSource = "NONE";
			}
			else {
				paperSource = paperSource.toUpperCase();
			}
			return mPaperSources.contains(paperSource);
		}
		else {
			return true;
		}
	}

	public String getAsString() {
        return toMTextString();
    }
	
	public String toString() {
	    return toMTextString();
	}
    
    public String toMTextString() {
        // The name "none" is written bare, with no coordinates and no layer.
        if ("none".equals(mModelName)) {
            return mModelName;
        }
        
        StringBuffer result = new StringBuffer();
        result.append("(");
        // A name containing a space is wrapped in single quotes, so "my logo" becomes 'my logo'.
        // The offsets are then written as internal unit values, and the layer follows only when it
        // is set.
        if (mModelName.indexOf(' ') > -1) {
            result.append("'");
            result.append(mModelName);
            result.append("'");
        }
        else {
            result.append(mModelName);
        }
        result.append(",");
        result.append(new UnitValue(mLeft, UnitValue.INTERNAL).toString());
        result.append(",");
        result.append(new UnitValue(mTop, UnitValue.INTERNAL).toString());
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
	
	public String getPaperSources() {
		// Rebuilds the comma-separated list from the stored upper-cased names and gives an empty
		// string when there are none; "a,b" passed to the constructor comes back as "A,B".
		StringBuilder result = new StringBuilder();
		if (mPaperSources != null) {
			for (String value : mPaperSources) {
				if (result.length() > 0) result.append(",");
				result.append(value);
			}
		}
		return result.toString();
	}

}
