package de.dorrevia.mtext.afpbox.paint.context;

import de.dorrevia.mtext.afpbox.color.AFPColorManager;
import de.dorrevia.mtext.afpbox.color.DefaultAFPColorManager;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.paint.fontmap.AFPPaintFontMapValue;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractPresentationTextDataDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet.ResourceObjectType;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * AFP paint context for painting AFP pages and any related objects.
 */
public final class AFPPaintContext
{
    //
    // Constants
    //

    /**
     * Do not paint any images from AFP file.
     */
    public final static int FLAG_DO_NOT_PAINT_IMAGES = 0x01;

    /**
     * Do not paint any bar codes from AFP file.
     */
    public final static int FLAG_DO_NOT_PAINT_BAR_CODES = 0x02;

    /**
     * Build only metric only fonts used for font property queries.
     */
    public final static int FLAG_BUILD_METRIC_ONLY_FONTS = 0x04;

    /**
     * Any AFP features not supported (like barcodes) shall be drawn as solid red boxes.
     */
    public final static int FLAG_MOCK_UNSUPPORTED_FEATURES = 0x08;

    /**
     * Default AFP painting flags.
     */
    public final static int FLAGS_DEFAULT = 0x00;

    /**
     * Type ID of the Begin Resource structured field.
     */
    private final static int BEGIN_RESOURCE_TYPE_ID = 0xD3A8CE;

    //
    // Members
    //

    /**
     * Color manager used for painting.
     */
    public final AFPColorManager mColorManager;

    /**
     * Reference resolution used as default resolution and for correct resolution scaling of painted objects.
     */
    public final double mReferenceDPI;

    /**
     * Paint flags.
     */
    public final int mFlags;

    /**
     * Custom variables for use by painters.
     */
    public final Map<String, Object> mCustomVariables;

    /**
     * Resources added by addResource() which are stored for later use.
     */
    final Map<AFPPaintResourceKey, AFPObjectNode> mResources;

    /**
     * Resource context for this paint context.
     */
    public final AFPPaintResourceContext mResourceContext;

    /**
     * Resource context maintained externally.
     */
    final AFPPaintResourceContext mExternalResourceContext;

    /**
     * Current page descriptor during ongoing iteration over pages.
     */
    public PageDescriptor mPageDescriptor = null;

    /**
     * Current presentation text data descriptor during ongoing iteration.
     */
    public AbstractPresentationTextDataDescriptor mPresentationTextDataDescriptor = null;

    /**
     * Copied, not shared, by subordinate contexts, so entries added in a child never reach its
     * parent.
     */
    public final Map<Integer, AFPPaintFontMapValue> mFontMap;

    //
    // Construction
    //

    /**
     * Constructor with default color manager, default flags and no external resources.
     *
     * @param referenceDPI reference resolution used as default resolution and for correct
     *                         resolution scaling of painted objects.
     */
    public AFPPaintContext( double referenceDPI )
    {
        // Uses no external resource context.
        this( null, DefaultAFPColorManager.INSTANCE, referenceDPI, FLAGS_DEFAULT );
    }

    /**
     * Constructor with explicitly defined colors and resolution.
     *
     * @param externalResourceContext resource context or <code>null</code> if no external resources shall be used
     * @param colorManager color manager for mapping AFP color values to RGB colors
     * @param referenceDPI reference resolution used as default resolution and for correct
     *                         resolution scaling of painted objects.
     * @param flags paint flags
     */
    public AFPPaintContext( AFPPaintResourceContext externalResourceContext, AFPColorManager colorManager,
                            double referenceDPI, int flags )
    {
        mColorManager = colorManager;
        mReferenceDPI = referenceDPI;
        mFlags = flags;

        // LinkedHashMap keeps insertion order when iterating.
        mCustomVariables = new LinkedHashMap<>();

        mExternalResourceContext = externalResourceContext;
        mResources = new LinkedHashMap<>();
        // Must come after mFlags is assigned: the inner constructor reads mFlags, and a final
        // field read before assignment would give 0.
        mResourceContext = new DocumentScopeAFPPaintResourceContext();

        mPageDescriptor = null;
        mPresentationTextDataDescriptor = null;

        mFontMap = new HashMap<>();
    }

    /**
     * Constructs a subordinate paint context.
     *
     * @param parentPaintContext parent paint context
     */
    public AFPPaintContext( AFPPaintContext parentPaintContext )
    {
        mColorManager = parentPaintContext.mColorManager;
        mReferenceDPI = parentPaintContext.mReferenceDPI;
        mFlags = parentPaintContext.mFlags;

        // Shared by reference, so a child's writes are seen by the parent and all siblings.
        mCustomVariables = parentPaintContext.mCustomVariables;

        // The parent's resource context becomes this child's fallback. Lookups therefore go
        // through this context first, then up the chain of parents.
        mExternalResourceContext = parentPaintContext.mResourceContext;
        // Starts empty, so addResource on a child never affects the parent.
        mResources = new HashMap<>();
        mResourceContext = new DocumentScopeAFPPaintResourceContext();

        // Copied once at creation. Later changes in either context are not propagated.
        mPageDescriptor = parentPaintContext.mPageDescriptor;
        mPresentationTextDataDescriptor = parentPaintContext.mPresentationTextDataDescriptor;

        mFontMap = new HashMap<>( parentPaintContext.mFontMap );
    }

    //
    // Operations
    //

    /**
     * Adds a named resource.
     *
     * @param resourceName name of the resource
     * @param resourceObjectType objectType
     * @param resource object node describing the resource
     */
    public void addResource( String resourceName, ResourceObjectType resourceObjectType, AFPObjectNode resource )
    {
        // Wrapped resource objects are rejected; the underlying raw object must be passed instead.

        if( resource.getBegin() == null || resource.getBegin().getTypeID() == BEGIN_RESOURCE_TYPE_ID )
        {
            // Rejects both a node without a begin field and one wrapped in Begin Resource.
            throw new IllegalArgumentException( "Resource object must be unwrapped when calling AFPPaintContext.addResource()." );
        }

        // An equal key replaces the earlier resource.
        mResources.put( new AFPPaintResourceKey( resourceName, resourceObjectType ), resource );
    }

    //
    // Inner classes
    //

    /**
     * Document scope resource context.
     */
    final private class DocumentScopeAFPPaintResourceContext
        implements AFPPaintResourceContext
    {
        /**
         * Compiles only from this context's own raw resources. Compiled resources from external
         * contexts are fetched in getCompiledResource.
         */
        private AFPPaintResourceJITBuilder mJITBuilder;

        private DocumentScopeAFPPaintResourceContext()
        {
            // The callback looks only at mResources and never at the external context.
            mJITBuilder = new AFPPaintResourceJITBuilder( mFlags, new AFPPaintResourceJITBuilder.AFPPaintResourceJITBuilderCallBack()
            {
                @Override
                public AFPObjectNode getRawResource( String resourceName, ResourceObjectType resourceObjectType )
                    throws IOException
                {
                    AFPPaintResourceKey resourceKey = new AFPPaintResourceKey( resourceName, resourceObjectType );

                    // Raw resource is managed by "this" resource context object while externally maintain raw
                    // resources are managed by external resource context.

                    return mResources.get( resourceKey );
                }

            }, AFPPaintContext.this );
        }

        @Override
        public boolean resourceExists( String resourceName, ResourceObjectType resourceObjectType ) throws IOException
        {
            AFPPaintResourceKey resourceKey = new AFPPaintResourceKey( resourceName, resourceObjectType );

            // Raw resource is managed by "this" resource context object while externally maintain raw
            // resources are managed by external resource context.

            return mResources.containsKey( resourceKey ) ||
                   ( mExternalResourceContext != null && mExternalResourceContext.resourceExists( resourceName, resourceObjectType ) );
        }

        @Override
        public AFPObjectNode getRawResource( String resourceName, ResourceObjectType resourceObjectType )
            throws IOException
        {
            AFPPaintResourceKey resourceKey = new AFPPaintResourceKey( resourceName, resourceObjectType );

            // Raw resource is managed by "this" resource context object while externally maintain raw
            // resources are managed by external resource context.

            AFPObjectNode resourceNode = mResources.get( resourceKey );

            if( resourceNode == null && mExternalResourceContext != null )
            {
                resourceNode = mExternalResourceContext.getRawResource( resourceName, resourceObjectType );
            }

            return resourceNode;
        }

        /**
         * The unchecked cast means a caller expecting the wrong type gets a ClassCastException
         * where the result is used.
         */
        @SuppressWarnings( "unchecked" )
        @Override
        public <C> C getCompiledResource( String resourceName, ResourceObjectType resourceObjectType )
            throws IOException
        {
            // Compiled resource is managed by "this" resource context JIT compiler container while externally maintain
            // compiled resources are managed by external resource context.

            C compiledResource = (C)mJITBuilder.getCompiledResource( resourceName, resourceObjectType );

            // A null from the local builder means nothing was compiled here, so the external
            // context is asked next.
            if( compiledResource == null && mExternalResourceContext != null )
            {
                compiledResource = (C)mExternalResourceContext.getCompiledResource( resourceName, resourceObjectType );
            }

            return compiledResource;
        }
    }
}
