/*
 * Describes a simple value type by name and its schema-style facets (bounds, lengths, digits,
 * pattern, whitespace, enumeration), and checks raw XML text against it.
 */
package de.dorrevia.tools.xml.model;

import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;

public interface INodeTypeDefinition {

	public String getName();

	public boolean isValid(String anXmlValue);

	/**
	 * Bounds come back as strings, while length and digit facets are Integer objects.
	 */
	public String getMin();

	public String getMax();

	public Integer getLength();

	public Integer getMinLength();

	public Integer getMaxLength();

	public Object getEnumeration();

	public Integer getFractionDigits();

	public Integer getTotalDigits();

	public String getPattern();

	public Object getWhiteSpace();

	public String getValidValueTooltip();

	public NameValuePair[] getEnumerationValues();

}
