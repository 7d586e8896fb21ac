/*
 * Object filter that selects the configuration extensions whose element name, as computed by
 * XMLEditorUtils.getElementName, equals the name given at construction.
 */
package de.dorrevia.tools.xml.config.ui.extension;

import de.dorrevia.mtext.workbench.common.util.IObjectFilter;
import de.dorrevia.tools.xml.config.ui.editors.XMLEditorUtils;

public class XMLConfiguratorExtensionElementNameFilter implements IObjectFilter<XMLConfigurationExtension>
{
    private String mElementName;

    public XMLConfiguratorExtensionElementNameFilter(String aElementName)
    {
        mElementName = aElementName;
    }

    @Override
    public boolean isSelected(XMLConfigurationExtension xmlConfigurationExtension)
    {
        String elementName = XMLEditorUtils.getElementName(xmlConfigurationExtension);
        // mElementName must be non-null. A null result from getElementName then simply does not
        // match.
        boolean result = mElementName.equals(elementName);
        return result;
    }
}
