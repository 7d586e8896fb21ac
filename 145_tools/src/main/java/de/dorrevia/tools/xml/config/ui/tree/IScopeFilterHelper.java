package de.dorrevia.tools.xml.config.ui.tree;

public interface IScopeFilterHelper<T>
{
	public String getName();
	
	public String getLabel();
	
	/**
	 * @param element
	 * @return true when this element is within scope for this
	 */
	public boolean isElementInScope(T element);
	
	/**
	 * Text the filter pattern is matched against; null falls back to the viewer label.
	 */
	public String getElementFilterValue(T element);

}
