package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;

import java.util.List;

/**
 * Interface for objects that can store list of {@link OutputSettingsInstance}s associated with
 * them.
 * 
 */
public interface OutputSettingsInstancesHolder
{
    /**
     * Returns list of output settings instances associated with this object.
     * @return list of attached os instances
     */
    public List<OutputSettingsInstance> getOutputSettingsInstances();

    /**
     * Adds the given os instance to list of os instances.
     * @param osInstance the os instance to be added (not <code>null</code>)
     */
    public void addOutputSettingsInstance(OutputSettingsInstance osInstance);
    
    /**
     * Removes all output settings instances.
     */
    public void clearOutputSettingsInstances();
}
