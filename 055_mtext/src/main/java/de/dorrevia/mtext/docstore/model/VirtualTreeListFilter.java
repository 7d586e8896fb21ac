package de.dorrevia.mtext.docstore.model;

import java.util.Iterator;

/**
 * This list filter is used to handle complex filters for the virtual tree resource listings.
 * It contains a list filter and a facets filter.
 *
 */
public class VirtualTreeListFilter extends ComplexListFilter
{
  // **************************************************************** //
  //                     Attributes
  // **************************************************************** //
  
  /**
   * Contains the facets filter for the virtual tree facets 
   */
  private FacetsListFilter mFacetsFilter = new FacetsListFilter();
  
  /**
   * Custom filter can be added for a special virtual tree view.   
   */
  private ListFilter mCustomFilter;
  
  /**
   * Inherit flag
   */
  private boolean mInherit;
  
  // **************************************************************** //
  //                     Constructors
  // **************************************************************** //
  
  /**
   * Constructor with initialization
   * 
   * @param customFilter custom list filter 
   *                     or <code>null</code> for no restrictions
   */
  public VirtualTreeListFilter(ListFilter customFilter)
  {
    // A null custom filter means no restriction; isEmpty treats it as empty.
    this.mCustomFilter = customFilter;
  }

  /**
   * Constructor with no custom filter
   */
  public VirtualTreeListFilter()
  {
    this(null);
  }
  
  // **************************************************************** //
  //      Custom filter methods
  // **************************************************************** //  
  
  public ListFilter getCustomFilter()
  {
    return mCustomFilter;
  }
  
  /**
   * Accepts null, which removes the custom restriction.
   */
  public void setCustomFilter(ListFilter filter)
  {
    this.mCustomFilter = filter;
  }
  
  // **************************************************************** //
  //      Facets methods
  // **************************************************************** //  
  
  public FacetsListFilter getFacetsFilter() 
  {
    // Returns the live facets filter, so changes through it affect this filter.
    return mFacetsFilter;
  }

  public void addFacet(String name, String value) {
    mFacetsFilter.addFacet(name, value);
  }

  public void addFacet(String name) {
    mFacetsFilter.addFacet(name);
  }
  
  public void addFacetValue(String value) {
    mFacetsFilter.addFacetValue(value);
  }

  public String[] getFacets(){
    return mFacetsFilter.getFacets();
  }

  public String[] getFacetValues(){
    return mFacetsFilter.getFacetValues();
  }

  public Iterator<String> getFacetsIterator() {
    return mFacetsFilter.getFacetsIterator();
  }

  public Iterator<String> getFacetValuesIterator() {
    return mFacetsFilter.getFacetValuesIterator();
  }  
  
  // **************************************************************** //
  //                     Methods based on object
  // **************************************************************** //

  public Object clone()
  {
    // The facets and custom filters are cloned so that the copy shares no mutable filter state
    // with the original.
    VirtualTreeListFilter result = (VirtualTreeListFilter)super.clone();
    result.mFacetsFilter = (FacetsListFilter)mFacetsFilter.clone();
    result.mCustomFilter = mCustomFilter == null ? null : (ListFilter)mCustomFilter.clone();
    return result;
  }  
  
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + (mInherit ? 1 : 0);
    result = prime * result + ((mCustomFilter == null) ? 0 : mCustomFilter.hashCode());
    result = prime * result + ((mFacetsFilter == null) ? 0 : mFacetsFilter.hashCode());
    return result;
  }
  
  public boolean equals(Object object) {
    if (this == object)
      return true;
    if (!super.equals(object))
      return false;
    VirtualTreeListFilter other = (VirtualTreeListFilter)object;
    return mInherit == other.mInherit && isEqual(mCustomFilter, other.mCustomFilter)
      && isEqual(mFacetsFilter, other.mFacetsFilter);
  }

  // **************************************************************** //
  //                     ListFilter methods
  // **************************************************************** //
  
  @Override
  public boolean isEmpty()
  {
    // Empty only when both parts are empty; a missing custom filter counts as empty.
    boolean isCustomFilter = mCustomFilter == null ? true : mCustomFilter.isEmpty(); 
    return isCustomFilter && mFacetsFilter.isEmpty();
  }
  
  // **************************************************************** //
  //                     Special methods
  // **************************************************************** //  
  
  public boolean hasCustomFilter()
  {
    // True for any non-null custom filter, even an empty one.
    return mCustomFilter == null ? false : true; 
  }
  
  public boolean hasFacets()
  {
    return !mFacetsFilter.isEmpty(); 
  }  
  
  public boolean isInherit()
  {
    return mInherit;
  }  

  public void setInherit(boolean inherit)
  {
    this.mInherit = inherit;
  }

  /**
   * Return true if this filter contains the given facet.
   * 
   * @param facet facet to look for
   * @return true if the facet is contained, else false
   */
  public boolean containsFacet(String facet) {
    return mFacetsFilter.contains(facet);
  }  

  /**
   * Returns a human readable string of this object.
   * 
   * @return a string describing this object
   */
  public String toString() {
    StringBuilder result = new StringBuilder();
    
    // mFacetsFilter is never null in this class. A space is added only when facets text precedes
    // the custom filter.
    if (mFacetsFilter != null) {
      result.append(mFacetsFilter);
    }
    if (mCustomFilter != null)
    {
      if (result.length() > 0) {
        result.append(" ");
      }
      result.append(mCustomFilter);
    }
    return result.toString();
  }
  
}
