/*
 * Document-level WST format processor. It sends text nodes to the no-op TextNodeFormatter and
 * elements to the line-breaking ElementNodeFormatter, and copies preferences and the progress
 * monitor into both.
 */
package de.dorrevia.tools.util.xml;

import org.eclipse.wst.sse.core.internal.format.IStructuredFormatter;
import org.w3c.dom.Node;

/**
 * Formattiert ein DOM-Document nach den <i>wst-xml</i>-Regeln, setzt aber kleine schöne
 * Linebreaks, so dass Elemente in eigenen Linien stehen können.
 */
public class FormatProcessorXML extends org.eclipse.wst.xml.core.internal.provisional.format.FormatProcessorXML {
	
	@Override
    protected IStructuredFormatter getFormatter(Node node) {
        short nodeType = node.getNodeType();
        IStructuredFormatter formatter;
        switch (nodeType) {
          case Node.TEXT_NODE:
              formatter = new TextNodeFormatter();
              break;
          case Node.ELEMENT_NODE:
              formatter = new ElementNodeFormatter();
              break;
          // Other node types return the base formatter directly, so they skip the preference and
          // monitor assignment below.
          default:
        		formatter = super.getFormatter(node);
        		return formatter;
        }
        formatter.setFormatPreferences(getFormatPreferences());
        formatter.setProgressMonitor(fProgressMonitor);

        return formatter;
    }
	

}
