/*
 * Holds a uri to a ResponsiveLayouts resource and loads that resource on demand through the
 * ResourceLoaderContext found in ContextRegistry. getReferencedResponsiveLayouts stays null until
 * a load succeeds.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayouts;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class ResponsiveLayoutRef
{
	/**
	 * Sets only the uri; the layouts are filled in later by loadReferencedResponsiveLayout.
	 */
	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<ResponsiveLayoutRef>
	{
		@Override
		protected ResponsiveLayoutRef createInstance()
		{
			return new ResponsiveLayoutRef();
		}
		
		public Builder setUri(String uri)
		{
			getBuiltInstance().mUri = uri;
			return this;
		}
	}

	private String mUri;
	private ResponsiveLayouts mResponsiveLayouts;
	
	protected ResponsiveLayoutRef()
	{
	}
	
	@Attribute
	public String getUri()
	{
		return this.mUri;
	}
	
	public ResponsiveLayouts getReferencedResponsiveLayouts()
	{
		return this.mResponsiveLayouts;
	}

	/**
	 * Does nothing when Utils.isNotEmpty rejects the uri or when no loader context is registered.
	 * Each call loads again, and on a ResourceLoaderException the global handler runs and any
	 * earlier loaded value is kept.
	 */
	public void loadReferencedResponsiveLayout()
	{
		if (Utils.isNotEmpty(this.mUri))
		{
			ContextRegistry registry = ContextRegistry.getInstance();
			ResourceLoaderContext loaderContext = registry.get(ResourceLoaderContext.class); 
			if (loaderContext != null)
			{
				try 
				{
					DocumentName parentName = DocumentName.fromPath(this.mUri);
					Resource resource = loaderContext.loadResource(null, parentName);
					this.mResponsiveLayouts = resource.getRepresentation(ResponsiveLayouts.RESPONSIVE_LAYOUTS);
				}
				catch (ResourceLoaderException e) 
				{
					ResourceLoaderException.globalHandler(e, false);
				}						
			}
		}
	}

	public static Builder builder()
	{
		return new Builder();
	}
}
