/*
 * Maps configured image aliases to AFP resources: page segments, overlays and object containers.
 * isOurConfigurationItem claims an item only when the base mapper accepts it and its type
 * attribute names one of these three, compared case-insensitively. createResourceSetup then builds
 * one setup per item. It builds a container setup when the type is container, which also resolves
 * the object type through FOP's Registry, and a plain alias setup otherwise. The inner setup
 * classes are non-static, so they are created through a mapper instance.
 */
package de.dorrevia.mtext.fop.render.afp.resource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.fop.render.AliasImageResourceMapper;
import de.dorrevia.mtext.format.extensions.afp.pageobject.AfpResourceType;
import de.dorrevia.mtext.format.render.resource.ImageResourceMapper;

import org.apache.fop.afp.modca.Registry;

public class AfpAliasImageResourceMapper extends AliasImageResourceMapper {

	public AfpAliasImageResourceMapper() {
	}

	/**
	 * @see de.dorrevia.mtext.format.render.resource.ImageResourceMapper#createResourceSetup(Configuration,String)
	 */
	public ImageResourceMapper.ResourceSetup createResourceSetup(Configuration cfg, String attrUrl)
		throws ConfigurationException {
		
		String type = cfg.getAttribute(ATTR_TYPE, null);
		
		// equalsIgnoreCase(null) is false, so a missing type falls to the else branch, where
		// AfpAliasResourceSetup rejects it with a ConfigurationException.
		if (AfpResourceType.CONTAINER.getConfigurationName().equalsIgnoreCase(type)) {
			return new AFPContainerSetup(cfg, attrUrl);
		}
		else {
			return new AfpAliasResourceSetup(cfg, attrUrl);
		}
	}

	/**
	 * @see de.dorrevia.mtext.fop.render.ConfigurationPropertyUser#isOurConfigurationItem(org.apache.avalon.framework.configuration.Configuration)
	 */
	public boolean isOurConfigurationItem(Configuration cfg) {
		if (super.isOurConfigurationItem(cfg)) {
			String type = cfg.getAttribute(ATTR_TYPE, null);
			
			return AfpResourceType.PAGE_SEGMENT.getConfigurationName().equalsIgnoreCase(type)
				|| AfpResourceType.OVERLAY.getConfigurationName().equalsIgnoreCase(type)
				|| AfpResourceType.CONTAINER.getConfigurationName().equalsIgnoreCase(type);
		}
		return false;
	}

	public class AfpAliasResourceSetup extends AliasResourceSetup {

		public AfpAliasResourceSetup(Configuration cfg, String attrUrl)
			throws ConfigurationException {
			super(cfg, attrUrl);
			
			// Runs inside the constructor right after super, so resType is set before any subclass
			// constructor body, such as AFPContainerSetup's, executes.
			configureAdditionalAttributes(cfg);
		}

		/**
		 * Reads the AFP resource type from the configuration item.
		 */
		private void configureAdditionalAttributes(Configuration cfg) throws ConfigurationException {
			String type = cfg.getAttribute(ATTR_TYPE, null);
			
			//check for <type> attribute
			if (AfpResourceType.PAGE_SEGMENT.getConfigurationName().equalsIgnoreCase(type)) {
				resType = AfpResourceType.PAGE_SEGMENT;
			}
			else if (AfpResourceType.OVERLAY.getConfigurationName().equalsIgnoreCase(type)) {
				resType = AfpResourceType.OVERLAY;
			}
			else if (AfpResourceType.CONTAINER.getConfigurationName().equalsIgnoreCase(type)) {
				resType = AfpResourceType.CONTAINER;
			}
			else {
				// Reached for a null or unknown type; the message lists the three accepted
				// configuration names.
				throw new ConfigurationException("<resources><image>: resource type '"+type+"' not supported " +
					"(valid values: '"+AfpResourceType.PAGE_SEGMENT.getConfigurationName()+"', '"+AfpResourceType.OVERLAY.getConfigurationName()+"', '"+AfpResourceType.CONTAINER.getConfigurationName()+"')");
			}
		}
		
		/**
		 * Get resource type
		 */
		public AfpResourceType getResourceType() {
			return resType;
		}
		
		private AfpResourceType resType;
	}

	public class AFPContainerSetup extends AfpAliasResourceSetup {

		public AFPContainerSetup(Configuration cfg, String attrUrl)
			throws ConfigurationException {
			super(cfg, attrUrl);
			
			String typeName = cfg.getAttribute(ATTR_OBJECT_TYPE_NAME, null);
			int typeID = cfg.getAttributeAsInteger(ATTR_OBJECT_TYPE_ID, -1);
			Registry registry = Registry.getInstance();
			// The name takes precedence: the component ID is looked up only when no type matches
			// the name. With neither attribute set, the ID defaults to -1.
			mObjectType = registry.getObjectTypeByName(typeName);
			if (mObjectType == null) {
				mObjectType = registry.getObjectTypeByComponentID(typeID);
			}
			
			if (mObjectType == null) {
				// In the message, an ID of zero or below, including the default -1, is shown as
				// n/a.
				throw new ConfigurationException("Incorrect object type specified or not set at all" +
									" (object-type-name = "+(typeName == null ? "n/a" : typeName) +", object-type-id = "+(typeID <= 0 ? "n/a" : String.valueOf(typeID))+")");
			}

			// Defaults to false when has-oeg is absent.
			mHasOEG = cfg.getAttributeAsBoolean(ATTR_HAS_OEG, false);
		}
		
		/**
		 * Get object type
		 */
		public Registry.ObjectType getObjectType() {
			return mObjectType;		
		}

		public boolean hasOEG() {
			return mHasOEG;
		}

		/**
		 * These initializers run after super returns but before the constructor body, so they do
		 * not overwrite the values assigned there.
		 */
		private Registry.ObjectType mObjectType = null;
		private boolean mHasOEG = false;
	}

	private static final String ATTR_TYPE = "type", ATTR_OBJECT_TYPE_NAME = "object-type-name";
	private static final String ATTR_OBJECT_TYPE_ID = "object-type-id";
	private static final String ATTR_HAS_OEG = "has-oeg";
}
