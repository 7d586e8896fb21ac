/*
 * Holds a header or footer definition, given either as a model name or as inline character lines,
 * along with a cache of the rendered instance for each page and section. Each constructor sets one
 * of the name and the lines and leaves the other null, and isInline, getModelName and
 * toMTextString branch on whether the name is null. setInstance fills the cache, and getInstance
 * and getFirstInstance read it back. Equality and hashing use only the name and the lines, so
 * cached instances never affect them.
 */
package de.dorrevia.mtext.editor.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AbstractPageHeader implements IPropertyValue {
    /**
     * The model name "none" marks a suppressed header or footer: getModelName reports it as null
     * while isNone reports true.
     */
    protected static String NONE_HEADER_FOOTER = "none";
    private final String mModelName;
    private final char[] mLines;
    /**
     * Raw map from InstanceKey to AbstractPageHeaderInstance. Being a HashMap, it keeps no
     * insertion order.
     */
    private Map mInstances;
    
    /**
     * Value key made of page number and section. equals and hashCode use the same two fields, so a
     * fresh key built from the same page and section finds the stored entry. A null section is
     * allowed and equals only another null section.
     */
    public static class InstanceKey {
        private final int mPageNumber;
        private final DocumentSection mSection;
        
        public InstanceKey(int pageNumber, DocumentSection section) {
            mPageNumber = pageNumber;
            mSection = section;
        }
        
        public int getPageNumber() {
            return mPageNumber;
        }

        public DocumentSection getSection() {
            return mSection;
        }
        
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + mPageNumber;
            result = prime * result + ((mSection == null) ? 0 : mSection.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            InstanceKey other = (InstanceKey) obj;
            if (mPageNumber != other.mPageNumber) return false;
            if (mSection == null) {
                if (other.mSection != null) return false;
            } else if (!mSection.equals(other.mSection)) return false;
            return true;
        }        
    }

    AbstractPageHeader(String modelName) {
        mModelName = modelName;
        mLines = null;
        mInstances = new HashMap();
    }

    AbstractPageHeader(char[] lines) {
        mModelName = null;
        mLines = lines;
        mInstances = new HashMap();
    }

    public String getModelName() {
        // Returns null for both an inline header and a "none" header, so callers that need to tell
        // them apart must use isInline or isNone.
        return NONE_HEADER_FOOTER.equals(mModelName) ? null : mModelName;
    }

    public char[] getLines() {
        return mLines;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(mLines);
        result = prime * result + ((mModelName == null) ? 0 : mModelName.hashCode());
        return result;
    }
    
    /**
     * Compares by value: a null name equals only a null name, and Arrays.equals treats two null
     * line arrays as equal, so two headers match when both parts match.
     */
    public boolean equals(String modelName, char[] lines) {
        boolean modelNameEquals = mModelName == null ? (modelName == null) : mModelName.equals(modelName);
        boolean linesEqual = Arrays.equals(mLines, lines);
        return modelNameEquals && linesEqual;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof AbstractPageHeader) {
            AbstractPageHeader otherHeader = (AbstractPageHeader)other;
            return equals(otherHeader.mModelName, otherHeader.mLines);
        }
        // Any other type falls back to identity comparison.
        return super.equals(other);
    }
    
    public AbstractPageHeaderInstance getInstance(int pageNumber, DocumentSection section) {
        // Building a new key per lookup works because InstanceKey compares by value. The result is
        // null when no instance was stored for that page and section.
        return (AbstractPageHeaderInstance)mInstances.get(new InstanceKey(pageNumber, section));
    }

    void setInstance(int pageNumber, DocumentSection section, AbstractPageHeaderInstance instance) {
        mInstances.put(new InstanceKey(pageNumber, section), instance);
    }

    public AbstractPageHeaderInstance getFirstInstance() {
        // HashMap iteration order decides which instance counts as first; it is not necessarily
        // the earliest one stored. Returns null when the cache is empty.
        Iterator iterator = mInstances.values().iterator();
        if (iterator.hasNext()) {
            return (AbstractPageHeaderInstance)iterator.next();
        }
        return null;
    }

    public boolean isInline() {
        return mModelName == null;
    }

    @Override
	public String getAsString() {
		return toMTextString();
	}

    @Override
	public String toMTextString() {
        // Inline headers serialize as their lines turned into a String; named ones serialize as
        // the model name, including "none".
        return isInline() ? new String(getLines()) : mModelName;
	}

    public boolean isNone() {
        return NONE_HEADER_FOOTER.equals(mModelName);
    }
}
