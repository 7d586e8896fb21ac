/*
 * Configuration node for a paper source command: a default paper source name plus a map from
 * source names to target names.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.commands;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PaperSourceCommandConfiguration extends Node implements Serializable {

    private static final long serialVersionUID = 1L;

    
    /**
     * Both fields are package-private, so classes in this package can read them directly.
     */
    String defaultPaperSource;
    Map<String, String> paperSourceMappings = new HashMap<String, String>();
    
    
    public String getDefaultPaperSource() {
        return defaultPaperSource;
    }

    
    public void setDefaultPaperSource(String defaultPaperSource) {
        this.defaultPaperSource = defaultPaperSource;
    }

    
    public Map<String, String> getPaperSourceMappings() {
        return paperSourceMappings;
    }

    
    /**
     * Replaces the whole map with the caller's instance, and later addMapping calls write into
     * that instance. After a null here, addMapping throws NullPointerException.
     */
    public void setPaperSourceMappings(Map<String, String> paperSourceMappings) {
        this.paperSourceMappings = paperSourceMappings;
    }
    
    /**
     * A repeated source name overwrites its earlier target.
     */
    public void addMapping(String sourceName, String targetName){
        paperSourceMappings.put(sourceName, targetName);
    }

}
