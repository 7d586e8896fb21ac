package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Interface for designer elements that can have a data provider.
 */
public interface IDataProviderDesignerObject
{
	/**
	 * Alias of the data provider; the implementations here return an empty string when none is
	 * set.
	 */
	public String getAlias();

	public void setAlias(String value);

	/**
	 * Get the data provider reference of the element.
	 */
	public String getDataProvider();

	/**
	 * Set the data provider attribute
	 */
	public void setDataProvider(String text);

	/**
	 * Underlying element providing the alias and data provider
	 */
	public ISyntaxElement getElement();
}
