package de.dorrevia.mtext.workbench.common.property;

/**
 * Callbacks do nothing; subclasses override only the ones they need.
 */
public class ModelPropertyChangeAdapter
    implements ModelPropertyChangeListener
{

    @Override
    public void propertyChange(String propertyName, String value, String oldValue)
    {
        // default implementation for adapter does nothing
    }

    @Override
    public void reloaded()
    {
        // default implementation for adapter does nothing
    }

}
