package de.dorrevia.mtext.format.datamapping;

/**
 * Interface for resources that have an associated script.
 */
public interface IScriptableResource {
    /**
     * Returns the name that identifies the resource.
     * 
     * @return the name that identifies the resource.
     */
    public String getRealResourceName();

    /**
     * Returns the complete name of the resource.
     * 
     * @return the complete name of the resource.
     */
    public String getResourceName();

    /**
     * Returns the name of the resource.
     * 
     * @return the name of the resource.
     */
    public String getName();

    /**
     * Returns the name of the script to use for this model node.
     * 
     * @return the name of the script to use for this model node.
     */
    public String getScriptName();

    /**
     * Returns if the script should be cached after it has been executed.
     * 
     * @return if the script should be cached after it has been executed.
     */
    public boolean cacheScriptable();
}
