/*
 * Specializes the base image resource mapper so that configured image entries are keyed by the
 * attribute "alias".
 */
package de.dorrevia.mtext.fop.render;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.format.render.resource.ImageResourceMapper;

public class AliasImageResourceMapper extends ImageResourceMapper {

	private String IMAGE_MAPPING_ATTRIBUTE_NAME = "alias";

	@Override
	public String getImageMappingAttributeName() {
		return IMAGE_MAPPING_ATTRIBUTE_NAME;
	}

	@Override
	public ResourceSetup createResourceSetup(Configuration item, String mappingAttribute) throws ConfigurationException {
		return new AliasResourceSetup(item, mappingAttribute);
	}

	public class AliasResourceSetup extends ResourceSetup {

		public AliasResourceSetup(Configuration item, String mappingAttribute) throws ConfigurationException {
			// Passes the field rather than mappingAttribute, so the base setup reads "alias"
			// whatever attribute name the caller hands in.
			super(item, IMAGE_MAPPING_ATTRIBUTE_NAME);
		}

	}
}
