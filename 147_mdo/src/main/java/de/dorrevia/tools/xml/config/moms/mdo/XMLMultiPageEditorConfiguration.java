package de.dorrevia.tools.xml.config.moms.mdo;

/**
 * Configuration class to hold xml multi page editor parameters.
 * 
 */
public class XMLMultiPageEditorConfiguration extends de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditorConfiguration
{
    /**
     * Every editor using this configuration gets the up/down buttons.
     */
    public boolean isShowUpDownButtons()
    {
        return true;
    }
}
