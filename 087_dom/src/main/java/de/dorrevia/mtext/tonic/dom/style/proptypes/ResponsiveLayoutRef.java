/*
 * Holds the URI of another responsive layout and, on request, resolves it into loaded layouts
 * through the resource loader registered in the current context. The URI is set through the
 * builder. loadReferencedResponsiveLayout must run before getReferencedResponsiveLayouts can
 * return anything but null.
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

/** A reference to another responsive layout */
public class ResponsiveLayoutRef
{
    private String mUri;                                 // Reference to url target
    private ResponsiveLayouts mResponsiveLayouts;        // The resolved objects

    protected ResponsiveLayoutRef()
    {
    }

    @Attribute
    public String getUri()
    {
        return mUri;
    }

    /**
     * Stays null until a load succeeds.
     */
    public ResponsiveLayouts getReferencedResponsiveLayouts() {
        return mResponsiveLayouts;
    }
    
    public void loadReferencedResponsiveLayout() {
        // Unless Utils.isNotEmpty accepts the URI, nothing is loaded and the resolved layouts are
        // left unchanged.
        if (Utils.isNotEmpty(mUri)) {
    
            ResourceLoaderContext loaderContext = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
            
            // Without a registered loader context, nothing is loaded.
            if (loaderContext != null) {
                try {
                    DocumentName parentName = DocumentName.fromPath(mUri);
                    // The URI is parsed as a document path and loaded, and the resource then
                    // supplies its responsive-layouts representation.
                    Resource resource = loaderContext.loadResource(null, parentName);
                    mResponsiveLayouts = resource.getRepresentation(ResponsiveLayouts.RESPONSIVE_LAYOUTS);
                }
                catch (ResourceLoaderException ex) {
                    // Load failures go to the global handler instead of propagating, so the
                    // reference stays unresolved.
                    ResourceLoaderException.globalHandler(ex, false);
                }
            }            
            
        }
    }
    
    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<ResponsiveLayoutRef>
    {
        @Override
        protected ResponsiveLayoutRef createInstance()
        {
            return new ResponsiveLayoutRef();
        }

        public Builder setUri(String uri)
        {
            // Writes straight into the instance under construction, since the field has no setter.
            this.getBuiltInstance().mUri = uri;
            return this;
        }
    }
}
