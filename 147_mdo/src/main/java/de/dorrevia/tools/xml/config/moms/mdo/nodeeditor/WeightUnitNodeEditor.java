package de.dorrevia.tools.xml.config.moms.mdo.nodeeditor;

/**
 * Offers mg, g, kg and t as weight units. A value without a recognised unit selects g.
 */
public class WeightUnitNodeEditor extends BasicUnitNodeEditor
{
    private static final String[] UNITS = new String[]
    { "mg", "g", "kg", "t" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$


    @Override
    public String[] getUnits()
    {
        return UNITS;
    }


    @Override
    public String getDefaultUnit()
    {
        return "g"; //$NON-NLS-1$
    }
    
}
