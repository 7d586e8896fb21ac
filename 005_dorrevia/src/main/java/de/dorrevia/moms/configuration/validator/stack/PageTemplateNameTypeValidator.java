/*
 * Copies the page template name and its name type from an element's attributes into a
 * PageTemplateNameTypeConfiguration and, for URL-typed names, can check that the named resource
 * exists. Problems are added as ERROR entries to the caller's collection rather than thrown, and
 * absent or invalid attributes leave the configuration's earlier values in place.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.MtextUrls;
import de.dorrevia.moms.configuration.extension.api.ValidatorCache;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.UriResolverConfig;
import de.dorrevia.moms.configuration.extension.stack.PageTemplateNameTypeConfiguration;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;

import java.text.MessageFormat;
import java.util.Collection;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Element;

public class PageTemplateNameTypeValidator {

	public static final String ATTR_PAGE_TEMPLATE_NAME = "pageTemplate";
	public static final String ATTR_PAGE_TEMPLATE_NAME_TYPE = "pageTemplateNameType";

	public PageTemplateNameTypeValidator() {
	}
	
	/**
	 * DOM getAttribute returns an empty string for a missing attribute, so the empty-string tests
	 * are what skip absent values.
	 */
	static void validate(final Element sourceElement, final PageTemplateNameTypeConfiguration pageTemplateNameTypeConfiguration,
			final NodeResolver nodeResolver, Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			final String parentInfo, final URIResolver uriResolver, final ValidatorCache validatorCache) {
		
		String attributeValue = sourceElement.getAttribute( ATTR_PAGE_TEMPLATE_NAME);
		if( attributeValue != null && attributeValue.equals( "") == false) {
			pageTemplateNameTypeConfiguration.setPageTemplateName( attributeValue);
		}
		attributeValue = sourceElement.getAttribute( ATTR_PAGE_TEMPLATE_NAME_TYPE);
		if( attributeValue != null && attributeValue.equals( "") == false) {
			try {
				// valueOf needs the exact enum constant name, so a value with other casing throws
				// IllegalArgumentException and is reported, leaving the earlier type unchanged.
				pageTemplateNameTypeConfiguration.setPageTemplateNameType(PageTemplateNameTypeConfiguration.PageTemplateNameType.valueOf(attributeValue));
			} catch( IllegalArgumentException e) {
				invalidConfigurationInfos.add( new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString( "DocumentGroupCoverpageValidator.invalidPageTemplateNameTypeAttribute"), attributeValue), nodeResolver.resolveElement( sourceElement, ATTR_PAGE_TEMPLATE_NAME_TYPE)));
			}
		}
		
		// The type and name tested here may come from the configuration's earlier state rather
		// than this element, since absent attributes do not overwrite them.
		if (pageTemplateNameTypeConfiguration.getPageTemplateNameType() == PageTemplateNameTypeConfiguration.PageTemplateNameType.URL) {
			
			if (pageTemplateNameTypeConfiguration.getPageTemplateName() != null &&
					MtextUrls.isMtextResourceNameOrUrl(pageTemplateNameTypeConfiguration.getPageTemplateName())) {
				// The existence check runs only when a resolver is given and the global
				// UriResolverConfig switch is on; otherwise a URL name passes unchecked.
				if (uriResolver != null && UriResolverConfig.getInstance().extensionsValidateResourceExistence) {
					try {
						boolean exists = AbstractExtensionConfigurationValidator.existsUrl(pageTemplateNameTypeConfiguration.getPageTemplateName(), uriResolver, validatorCache);
						if (exists == false) {
							invalidConfigurationInfos.add( new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString( "PageTemplateNameTypeValidator.fileNotExists"), pageTemplateNameTypeConfiguration.getPageTemplateName()), nodeResolver.resolveElement(sourceElement, ATTR_PAGE_TEMPLATE_NAME)));
						}
					} catch (Exception e) {
						// An exception without a message is reported by its simple class name, so
						// a bare NullPointerException shows as "NullPointerException".
						invalidConfigurationInfos.add( new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString( "PageTemplateNameTypeValidator.loadFileError"), (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage())), nodeResolver.resolveElement(sourceElement, ATTR_PAGE_TEMPLATE_NAME)));
					}
				}
			}
		}
		
	}
}
