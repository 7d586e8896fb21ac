/*
 * Contract for selecting an element identified by an XPath string.
 */
package de.dorrevia.mtext.workbench.common.util;

public interface IXMLEditorSelection {

	public void selectElementByXPath(String xPath);
}
