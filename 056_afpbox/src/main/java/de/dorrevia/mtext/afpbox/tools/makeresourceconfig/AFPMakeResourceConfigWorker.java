/*
 * Collects filenames into an AFPResourceConfig, one item per filename, each taking its match and
 * ext from FilenameUtil and sharing the base URI given to the constructor.
 */
package de.dorrevia.mtext.afpbox.tools.makeresourceconfig;

import de.dorrevia.mtext.afpbox.internal.io.FilenameUtil;

import java.util.List;

public class AFPMakeResourceConfigWorker
{
    private String mBaseURI;

    private AFPResourceConfig mResult;

    /**
     * Throws IllegalArgumentException on a null base URI, so every item added later carries a
     * non-null base URI.
     */
    public AFPMakeResourceConfigWorker(String baseURI)
    {
        mResult = new AFPResourceConfig();
        
        if (baseURI == null) {
            throw new IllegalArgumentException("Null is not allowed here.");
        }
        mBaseURI = baseURI;
    }
    
    public void addResources(List<String> filenames)
    {
        for (String filename: filenames) {
            addResource(filename);
        }
    }
    
    public void addResource(String filename)
    {
        String match = FilenameUtil.removeExtension(filename);
        String ext = FilenameUtil.getExtension(filename);
        
        mResult.mItems.add(new AFPResourceConfig.AFPResourceConfigItem(match, mBaseURI, ext));
    }
    
    /**
     * Returns the same object the worker keeps filling, so later addResource calls still change
     * it.
     */
    public AFPResourceConfig getResult()
    {
        return mResult;
    }
}
