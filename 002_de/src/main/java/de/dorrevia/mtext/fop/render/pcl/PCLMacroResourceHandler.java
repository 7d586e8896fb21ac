/*
 * Reads PCL macro resources from configuration into a map from name to an inner map from
 * invocation type to accessor, and answers lookups by name alone or by name and invocation. Each
 * item must have a name and exactly one of base-uri or id. An invocation of "overlay", in any
 * letter case, selects overlay; any other value or none selects call. A later item with the same
 * name and invocation replaces the earlier one.
 */
package de.dorrevia.mtext.fop.render.pcl;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.fop.apps.FOURIResolver;
import org.apache.fop.apps.FOUserAgent;

/**
 * Handles and groups PCL macro id resources
 */
public class PCLMacroResourceHandler extends PCLAbstractResourceHandler {
	
	/** fill mapping types */
	private static class AccessorMap extends HashMap<Integer, PCLDefaultResourceAccessor> {
	}
	
	/**
	 * Create new handler to manage macro ids.
	 */
	public PCLMacroResourceHandler() {
		// The MACRO type supplies the configuration element name that configure reads.
		super(PCLResourceType.MACRO);
	}
	
	public boolean containsResource(String resourceName) {
		return mMapping.containsKey(resourceName);
	}

	public boolean containsResource(String resourceName, int invocation) {
		// The cast relies on configure storing an AccessorMap as every value.
		AccessorMap accessorMap = (AccessorMap) mMapping.get(resourceName);
		if (accessorMap != null) {
			// The int is boxed to an Integer key; true only if that invocation type was configured
			// for the name.
			return accessorMap.containsKey(invocation);
		}
		return false;
	}

	/**
	 * Reads the macro resources, grouped by name and invocation type.
	 */
	@Override
	public void configure(Configuration resources, FOUserAgent userAgent, Log log) throws ConfigurationException {
		String typeName = this.mType.getConfigurationName();
		Configuration[] items = resources.getChildren(typeName);
		for (Configuration item : items) {
			String name = item.getAttribute("name", null);
			if (null == name) {
				throw new ConfigurationException(typeName + " configuration attribute 'name=' is missing");
			}
			String uri = item.getAttribute("base-uri", null);
			String macroID = item.getAttribute("id", null);
			// The two attributes exclude each other, and one of them is required; each case stops
			// configuration with an exception.
			if (uri != null && macroID != null) { 
				throw new ConfigurationException(typeName + " configuration attributes 'base-uri=' and  'id' cannot be used together");
			}
			if (uri == null && macroID == null) {
				throw new ConfigurationException(typeName + " configuration attributes 'base-uri=' or  'id' are missing");
			}
			String ext = item.getAttribute("ext", null);
			String invoc = item.getAttribute("invocation", null);
			// Values such as "execute" or "call" are not checked and end up as call.
			Integer invocationType = PCLMacroResource.MACRO_INVOCATION_CALL;
			if (invoc != null && invoc.compareToIgnoreCase("overlay") == 0) {
				invocationType = PCLMacroResource.MACRO_INVOCATION_OVERLAY;
			}
			URI baseURI = null;
			if (uri != null) {
				// append trailing slash
				uri = FOURIResolver.appendTrailingSlash(uri);
				try {
					baseURI = new URI(uri);
				} catch (URISyntaxException e) {
					log.error("Invalid URI: " + e.getMessage());
					// An invalid URI stops configuration with an error.
					throw new ConfigurationException(typeName + " configuration attribute 'base-uri' has wrong value", e);
				}
			}
			Integer id = null;
			if (macroID != null) {
				try {
					// The text must parse as an int; no range check is made here.
					id = Integer.valueOf(macroID);
				} catch (NumberFormatException e) {
					throw new ConfigurationException(typeName + " configuration attribute 'id' has wrong value", e);
				}
			}
            // Either baseURI or id is null here, depending on which attribute the item used.
            PCLMacroResourceAccessor accessor = new PCLMacroResourceAccessor(userAgent, userAgent.getBaseURL(), baseURI, ext, id, invocationType);
            AccessorMap innerMap = (AccessorMap) mMapping.get(name);
            if (innerMap == null) {
            	innerMap = new AccessorMap();
            	mMapping.put(name, innerMap);
            }
            // Put replaces any earlier accessor for the same name and invocation.
            innerMap.put(invocationType, accessor);
		}
	}

	/**
	 * Returns the accessor for a macro name and invocation type, or null if none is configured.
	 */
	public PCLDefaultResourceAccessor getResourceUrl(String name, int invocation) {
		AccessorMap innerMap = (AccessorMap) getResourceObject(name);
		if (innerMap == null) {
			return null;
		}
		// Returns null when the name exists but has no accessor for this invocation type.
		return innerMap.get(invocation);
	}
}
