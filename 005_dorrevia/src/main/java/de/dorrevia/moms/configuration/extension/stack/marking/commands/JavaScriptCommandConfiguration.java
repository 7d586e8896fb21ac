/*
 * Describes a script-driven marking command as a configuration node: the base script configuration
 * plus three lists that name the MOMS parameters to select, the runtime parameters to request and
 * the requested resources. The lists have getters only, so callers fill them by adding to the list
 * they get back.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.jsextension.JavaScriptBaseConfiguration;
import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JavaScriptCommandConfiguration extends Node implements Serializable {
    private static final long serialVersionUID = 1L;

    private JavaScriptBaseConfiguration javaScriptBaseConfiguration;
    /**
     * Each list starts empty, never null, and its getter returns this same list object, so changes
     * made through it are stored here.
     */
    private List<String> momsParametersToSelect = new ArrayList<String>();
    private List<String> runtimeParametersToRequest = new ArrayList<String>();
    private List<String> requestedResourceNames = new ArrayList<String>();
    
    public JavaScriptBaseConfiguration getJavaScriptBaseConfiguration() {
        return javaScriptBaseConfiguration;
    }
    public void setJavaScriptBaseConfiguration(JavaScriptBaseConfiguration javaScriptBaseConfiguration) {
        this.javaScriptBaseConfiguration = javaScriptBaseConfiguration;
    }
    public List<String> getMomsParametersToSelect() {
        return momsParametersToSelect;
    }
    public List<String> getRuntimeParametersToRequest() {
        return runtimeParametersToRequest;
    }
	public List<String> getRequestedResourceNames() {
		return requestedResourceNames;
	}
}
