package de.dorrevia.tools.xml.config.moms.mdo.nodeeditor;

/**
 * Offers mm, cm and m as the unit choices. A value without a recognised unit selects mm.
 */
public class DimensionUnitNodeEditor extends BasicUnitNodeEditor
{
    private static final String[] UNITS = new String[]
    { "mm", "cm", "m" };  //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$


    @Override
    public String[] getUnits()
    {
        return UNITS;
    }


    @Override
    public String getDefaultUnit()
    {
       
        return "mm"; //$NON-NLS-1$
    }
    

}
