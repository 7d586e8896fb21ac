package de.dorrevia.mtext.editor.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stores a page header or footer definition and its instances.
 */
public class AbstractPageHeader implements IPropertyValue {

  /** Defines name of header/footer to use none */
  protected static String NONE_HEADER_FOOTER = "none";
  
  /**
   * Key of an instance: page number and section
   */
  public static class InstanceKey {
    
    private final int mPageNumber;
    private final DocumentSection mSection;

    public InstanceKey(int pageNumber, DocumentSection section) {
      super();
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
      // For page 2 and a null section the hash is (31 + 2) * 31 = 1023.
      result = prime * result + mPageNumber;
      result = prime * result + ((mSection == null) ? 0 : mSection.hashCode());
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
      InstanceKey other = (InstanceKey) obj;
      if (mPageNumber != other.mPageNumber) {
        return false;
      }
      // Sections are compared with equals, and two null sections are equal. The key therefore
      // identifies one instance per page and section.
      if (mSection == null) {
        if (other.mSection != null) {
          return false;
        }
      } else if (!mSection.equals(other.mSection)) {
        return false;
      }
      return true;
    }

    
  }
  
  /** holds model name */
  private final String mModelName;
  
  /** lines of a header/footer - if inline */
  private final char[] mLines; 
  
  /** All the instances assigned to the header */
  private Map mInstances;
  
  /**
   * Constructor 
   * @param modelName the model name of the header
   */
  AbstractPageHeader(String modelName) {
    super();
    mModelName = modelName;
    mLines = null;
    
    mInstances = new HashMap();
  }

  /**
   * Constructor 
   * @param lines lines of the header
   */
  AbstractPageHeader(char[] lines) {
    super();
    // Exactly one of model name and lines is set. A null model name marks the header as inline.
    mModelName = null;
    mLines = lines;
    
    mInstances = new HashMap();
  }
  
  /**
   * @return the modelName or null if this is an inline header or "none"
   */
  public String getModelName() {
    // A header named "none" is reported as null, just like an inline header; use isNone() or
    // isInline() to tell them apart.
    return NONE_HEADER_FOOTER.equals(mModelName) ? null : mModelName;
  }

  /**
   * @return the text of the header/footer
   */
  public char[] getLines() {
    return mLines;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + Arrays.hashCode(mLines);
    result = prime * result
        + ((mModelName == null) ? 0 : mModelName.hashCode());
    return result;
  }

  public boolean equals(String modelName, char[] lines) {
    boolean modelNameEquals = mModelName == null ? modelName == null : mModelName.equals(modelName);
    // Lines are compared by content, not by array identity.
    boolean linesEqual = mLines == null ? lines == null : Arrays.equals(mLines, lines);
    if (modelNameEquals && linesEqual) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof AbstractPageHeader) {
      AbstractPageHeader otherHeader = (AbstractPageHeader) other;
      // Equality and the hash code use only the model name and the line contents; the assigned
      // instances are ignored.
      return equals(otherHeader.mModelName, otherHeader.mLines);
    } else {
      // Any other type falls back to identity comparison, which is always false here.
      return super.equals(other);
    }
  }

  /**
   * Getter for an instance.
   * @param pageNumber the page to get the instance for
   * @param section the section to get the instance for
   * @return the instance for the given page or null, if none
   */
  public AbstractPageHeaderInstance getInstance(int pageNumber, DocumentSection section) {
    return (AbstractPageHeaderInstance) mInstances.get(new InstanceKey(pageNumber, section));
  }

  /**
   * Setter for an instance.
   * @param pageNumber the page to set the instance for
   * @param section the section to set the instance for
   * @param instance the instance for the given page
   */
  void setInstance(int pageNumber, DocumentSection section, AbstractPageHeaderInstance instance) {
    // An existing instance for the same page and section is replaced.
    mInstances.put(new InstanceKey(pageNumber, section), instance);
  }
  
  /**
   * Getter for the first instance.
   * @return the first instance found. Null if no one available
   */
  public AbstractPageHeaderInstance getFirstInstance() {
    // The instances live in a HashMap, so "first" means the first in hash iteration order, not the
    // lowest page number.
    Iterator iterator = mInstances.values().iterator();
    if (iterator.hasNext()) {
      return (AbstractPageHeaderInstance) iterator.next();
    } else {
      return null;
    }
  }

  /**
   * @return true, if this is an inline header
   */
  public boolean isInline() {
    if (mModelName == null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAsString() {
    return toMTextString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toMTextString() {
    // A "none" header is not inline, so it is written as the plain model name "none".
    return isInline() ? new String(getLines()) : mModelName; 
  }

  /**
   * @return true if the page header is "none"
   */
  public boolean isNone() {
    return NONE_HEADER_FOOTER.equals(mModelName);
  }
  
}
