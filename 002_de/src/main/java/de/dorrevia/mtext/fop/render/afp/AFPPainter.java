package de.dorrevia.mtext.fop.render.afp;

import de.dorrevia.mtext.format.extensions.afp.pageobject.AfpPageObjectImageData;
import de.dorrevia.mtext.format.extensions.afp.pageobject.AfpPageOverlayImageData;
import de.dorrevia.mtext.format.extensions.afp.pageobject.AfpPageSegmentImageData;
import de.dorrevia.mtext.format.extensions.afp.pageobject.AfpResourceType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.fop.afp.AFPResourceLevel;
import org.apache.fop.afp.AFPResourceLevelDefaults;
import org.apache.fop.afp.AFPResourceManager;
import org.apache.fop.afp.DataStream;
import org.apache.fop.afp.fonts.AFPFont;
import org.apache.fop.afp.fonts.AFPFontAttributes;
import org.apache.fop.afp.fonts.AFPPageFonts;
import org.apache.fop.afp.fonts.CharacterSet;
import org.apache.fop.afp.modca.AbstractPageObject;
import org.apache.fop.afp.modca.Overlay;
import org.apache.fop.afp.util.ResourceAccessor;
import org.apache.fop.render.intermediate.CachingPainterCache;
import org.apache.fop.render.intermediate.IFCachingPainter;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.traits.BorderProps;
import org.apache.fop.traits.RuleStyle;
import org.apache.fop.util.border.Java2DBorderAccumulator;

/**
 * This class is an intermediate format painter for the AFP format.
 * 
 */
public class AFPPainter
    extends org.apache.fop.render.afp.AFPPainter
    implements IFCachingPainter
{
    /**
     * Defines a cached segment in the AFP data stream.
     */
    private static class AFPCachedSegment
    {
        /** The segment name. */
        private final String mOverlayName;
        
        /** The overlay data. */
        private byte[] mData;
        
        /** The resource manager of the last used resource. */
        private AFPResourceManager mLastResourceManager;

        /** The fonts used by this segment. */
        private List<AFPFontAttributes> mUsedFonts;
        
        /**
         * Creates a new segment.
         * 
         * @param overlayName the segment name
         */
        public AFPCachedSegment( String overlayName )
        {
            mOverlayName = overlayName;
        }
        
        /**
         * Uses this segment be embedding the overlay and its fonts.
         * 
         * @param dataStream the data stream to embedd the include page overlay command
         * @param resourceManager the current resource manager used to embed fonts and overlay
         * @param location the overlay origin
         * @param reusingSegment True if the segment could be reused, false if the segment is being generated for the first time.
         */
        public void use( DataStream dataStream, AFPResourceManager resourceManager, Point location, boolean reusingSegment )
            throws IOException
        {
            // On first generation the caller passes false, so no include-page-overlay command is
            // written here. Only reuse from the cache adds one at the given location.
            if ( reusingSegment )
                dataStream.createIncludePageOverlay
                  ( mOverlayName, location.x, location.y );

            // The overlay definition is written once per resource manager, and repeated use with
            // the same manager adds only the include command. With a different manager the
            // definition is written again, and on reuse the fonts are embedded again too.
            if ( mLastResourceManager != resourceManager )
            {
                //Copy the page overlay definition from the temporary stream to the main stream
                writeOverlayResource( resourceManager );
                
                // Embed the used fonts at the page object level
                if ( reusingSegment )
                    embedFonts( resourceManager );
                
                // Remembering the manager is what stops later uses from writing the overlay
                // resource a second time.
                mLastResourceManager = resourceManager;
            }
        }

        /**
         * Embed the used fonts to the resource manager.
         * 
         * @param resourceManager the resource manager used to embed fonts and overlays
         */
        private void embedFonts( AFPResourceManager resourceManager )
            throws IOException
        {
            // mUsedFonts must be set by setFonts before a reusing call gets here. endCachedSegment
            // sets it before the first use.
            for ( AFPFontAttributes fontAttributes : mUsedFonts )
            {
                final int fontSize = fontAttributes.getPointSize();
                final AFPFont font = fontAttributes.getFont();
                // The character set is resolved per point size, so one font used at two sizes
                // embeds two character sets.
                final CharacterSet charSet = font.getCharacterSet( fontSize );
                resourceManager.embedFont( font, charSet );
            }
        }

        /**
         * Writes this overlay definition, with its internal resources, to the data stream.
         * 
         * @param resourceManager the resource manager
         * @throws IOException if an I/O error occurs
         */
        private void writeOverlayResource( AFPResourceManager resourceManager )
            throws IOException
        {
            // Page overlay
            resourceManager.createIncludedResource
                    ( mOverlayName,
                      new ResourceAccessor()
                      {
                          /**
                           * {@inheritDoc}
                           */
                          public InputStream createInputStream( URI uri ) throws IOException 
                          {
                              // Each call returns a new stream over the same bytes, so the
                              // resource can be read again for every resource manager.
                              return new ByteArrayInputStream( mData );
                          }
                      }, ( byte )-4 );
        }
        
        /**
         * Sets the overlay data.
         * 
         * @param data the overlay data
         */
        public void setData( byte[] data )
        {
            // Holds the bytes that Overlay.writeToStream produced for this segment.
            mData = data;
        }

        /**
         * Sets the fonts used by this segment.
         * 
         * @param pageFonts the font configuration
         */
        public void setFonts( AFPPageFonts pageFonts )
        {
            // Takes a snapshot of the page font entries at the end of the segment. Later changes
            // to the page font map do not alter the list embedded on reuse.
            mUsedFonts = new ArrayList<>();
            for ( AFPFontAttributes fontAttribures : pageFonts.values() )
                mUsedFonts.add( fontAttribures );
        }
    }
    
    /** The document handler. */
    private AFPDocumentHandler mDocumentHandler;
    
    /** The currently active cached segment. */
    private AFPCachedSegment mCurrentCachedSegment;
    
    /** The location the currently active cached segment is included */
    private Point mCurrentCachedSegmentLocation;
    
    /** The goca resource level. */
    private AFPResourceLevel mConfiguredLevelGOCA;
    
    /** The ioca resource level setting. */
    private AFPResourceLevel mConfiguredLevelIOCA;        

    /**
     * Constructor.
     * 
     * @param docHandler the document handler
     */
    public AFPPainter( AFPDocumentHandler docHandler )
    {
        // The handler is kept with this package's type so that updateFontInfo, handlePageObject
        // and checkImageRemapping can be called without casts.
        super( docHandler );
        mDocumentHandler = docHandler;
    }

    /**
     * If the settings are changed by external entities (e.g. plug-in), the changes have to be synchronized
     * with the handler.
     * <p>
     * Attention: The updated have to be done BEFORE every potential change of the font environment and other settings!
     * </p> 
     */
    private void updateHandlerFontInfo()
    {
        // Every overridden paint call runs this first, so that settings changed from outside reach
        // the handler before the superclass touches fonts or painting state.
        mDocumentHandler.updateFontInfo();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawImage( Object obj, Rectangle rect ) throws IFException 
    {
        updateHandlerFontInfo();
        
        // Replace page segments and overlays by their alias, if the handler remaps them
        if ( obj instanceof AfpPageObjectImageData )
        {
            AfpPageObjectImageData imageData = ( AfpPageObjectImageData )obj;
            
            AfpResourceType resType = imageData.getResourceType();
            // A null alias means the handler does not remap this page object.
            String alias = mDocumentHandler.handlePageObject( imageData.getName(), resType );

            // The comparison ignores case, so an alias that differs from the name only in letter
            // case keeps the original object.
            if ( null != alias && alias.compareToIgnoreCase( imageData.getName() ) != 0 )
            {
                // Only page segments and overlays are replaced. Other resource types are drawn
                // unchanged even if an alias was returned.
                if ( resType == AfpResourceType.PAGE_SEGMENT )
                    obj = new AfpPageSegmentImageData( alias );
                else if ( resType == AfpResourceType.OVERLAY )
                    obj = new AfpPageOverlayImageData( alias );
            }
        }
        
        super.drawImage( obj, rect );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawImage( String uri, Rectangle rect ) throws IFException 
    {
        // When checkImageRemapping returns true it has handled the URI itself, and the superclass
        // draws nothing.
        updateHandlerFontInfo();
        
        // Intercept a AFP pseudo URI for remapping
        // afp:///remap?predecessor=test.ps&replacement=something.ps
        if ( !mDocumentHandler.checkImageRemapping( uri, rect ) )
            super.drawImage( uri, rect );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawText( int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text ) throws IFException 
    {
        updateHandlerFontInfo();
        super.drawText( x, y, letterSpacing, wordSpacing, dx, text );
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean startCachedSegment( Point location, String key ) throws IFException 
    {
        // This makes the same font synchronisation call as updateHandlerFontInfo.
        mDocumentHandler.updateFontInfo();

        // The handler must be an org.apache.fop AFP document handler, or this cast throws
        // ClassCastException.
        org.apache.fop.render.afp.AFPDocumentHandler handler = ( org.apache.fop.render.afp.AFPDocumentHandler )getDocumentHandler();
        CachingPainterCache.Cache<AFPCachedSegment> cache = handler.getCachingPainterCache();

        // A hit means a segment was already generated under this key.
        AFPCachedSegment cachedSegment = cache.get( key );
        if ( cachedSegment != null )
        {
            // On this path no overlay is started, the resource levels stay unchanged and
            // mCurrentCachedSegment is left as it was.
            try {
                //Copy the page overlay definition from the temporary stream to the main stream
                cachedSegment.use( getDataStream(), handler.getResourceManager(), location, true );
                
                //Kill update event because the data is already in the cached data stream
                return false;
            } catch ( IOException e ) {
                throw new IFException( "I/O error when reusing the cached segment.", e );
            }
        }

        // Configure GOCA and IOCA to use INLINE level, because creating objects for other levels will
        // fail due to static content data in a separate stream
        AFPResourceManager resourceManager = handler.getResourceManager();
        // These defaults belong to the resource manager. The inline levels set below apply to
        // everything painted until endCachedSegment restores them.
        AFPResourceLevelDefaults defaults = resourceManager.getResourceLevelDefaults();

        // The configured levels are saved so that endCachedSegment can put them back.
        mConfiguredLevelGOCA = defaults.getDefaultResourceLevel( AFPResourceLevelDefaults.AFPDefaultResourceLevelType.GOCA );
        mConfiguredLevelIOCA = defaults.getDefaultResourceLevel( AFPResourceLevelDefaults.AFPDefaultResourceLevelType.IOCA );
        
        // Level 0 is the in-line level
        AFPResourceLevel inlineLevel = new AFPResourceLevel( 0 );
        
        defaults.setDefaultResourceLevel( AFPResourceLevelDefaults.AFPDefaultResourceLevelType.GOCA, inlineLevel );
        defaults.setDefaultResourceLevel( AFPResourceLevelDefaults.AFPDefaultResourceLevelType.IOCA, inlineLevel );

        //Starting a new page overlay. Notice AfpResourceLevel
        AbstractPageObject currentPage = getDataStream().getCurrentPage();
        // The overlay takes the size, resolution and rotation of the current page with origin 0,0.
        // The segment location is applied only by the include command.
        getDataStream().startOverlay( 0, 0, currentPage.getWidth(),
                currentPage.getHeight(), currentPage.getWidthRes(),
                currentPage.getHeightRes(), currentPage.getRotation() );
        
        // The overlay name produced by the data stream is what later include commands refer to.
        cachedSegment = new AFPCachedSegment( getDataStream().getCurrentOverlay().getName() );
        // The segment is registered before its content is painted. endCachedSegment fills in its
        // data and fonts.
        cache.put( key, cachedSegment );
        
        mCurrentCachedSegment = cachedSegment;
        mCurrentCachedSegmentLocation = location;

        // Borders painted inside the segment collect in their own accumulator, which
        // endCachedSegment flushes into the overlay.
        mBorderAccumulators.push( new Java2DBorderAccumulator() );
        
        // True tells the caller to paint the segment content now.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void endCachedSegment() throws IFException 
    {
        // This catches an end call with no open segment, including after a cache hit, which leaves
        // no segment open.
        if ( mCurrentCachedSegment == null )
            throw new IFException( "Unbalanced call to start/endCachedSegment()", new IllegalStateException() );

        try 
        {
            DataStream dataStream = getDataStream();
            Overlay currentOverlay = dataStream.getCurrentOverlay();
            
            //Copy the page overlay definition from the temporary stream to the main stream
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // Embed the used fonts at the page object level
            AFPPageFonts pageFonts = getPaintingState().getPageFonts();
            AFPResourceManager resourceManager = ( ( org.apache.fop.render.afp.AFPDocumentHandler )getDocumentHandler() ).getResourceManager();
            // Fonts are added only when there are page fonts and a current page exists.
            if ( pageFonts != null && !pageFonts.isEmpty() && dataStream.getCurrentPage() != null ) 
                dataStream.addFontsToCurrentPage( pageFonts, resourceManager );

            // This pops the accumulator pushed in startCachedSegment. It is flushed before
            // endOverlay so the borders end up inside the overlay.
            flushBorderAccumulator( ( Java2DBorderAccumulator )mBorderAccumulators.pop(), false, null );

            // The overlay must be ended before it is serialized, so that the written bytes are
            // complete.
            dataStream.endOverlay();

            currentOverlay.writeToStream( stream );

            //Have the AFPCachedSegment use this data:
            mCurrentCachedSegment.setData( stream.toByteArray() );
            // The fonts are recorded before use. A first use with false does not embed them, so
            // they matter only for later reuse.
            mCurrentCachedSegment.setFonts( pageFonts );
            // On first use only the overlay resource is written. Include commands and font
            // embedding happen when the segment is reused.
            mCurrentCachedSegment.use( getDataStream(), 
                    ( (org.apache.fop.render.afp.AFPDocumentHandler)getDocumentHandler() ).getResourceManager(), 
                    mCurrentCachedSegmentLocation, 
                    false );
            
            //Restore the configured values
            AFPResourceLevelDefaults defaults = resourceManager.getResourceLevelDefaults();
            // This restores the levels saved in startCachedSegment, undoing the inline setting.
            defaults.setDefaultResourceLevel( AFPResourceLevelDefaults.AFPDefaultResourceLevelType.GOCA, mConfiguredLevelGOCA );
            defaults.setDefaultResourceLevel( AFPResourceLevelDefaults.AFPDefaultResourceLevelType.IOCA, mConfiguredLevelIOCA );
        } 
        catch ( IOException e ) 
        {
            throw new IFException( "I/O error writting the overlay.", e );
        }
        
        // After this reset, a second end without a start throws.
        mCurrentCachedSegment = null;
    }

    /* (non-Javadoc at super class)
     * @see org.apache.fop.render.afp.AFPPainter#startViewport(java.awt.geom.AffineTransform, java.awt.Dimension, java.awt.Rectangle)
     */
    @Override
    public void startViewport( AffineTransform transform, Dimension size, Rectangle clipRect ) throws IFException
    {
        updateHandlerFontInfo();
        super.startViewport( transform, size, clipRect );
    }

    /* (non-Javadoc at super class)
     * @see org.apache.fop.render.afp.AFPPainter#startViewport(java.awt.geom.AffineTransform[], java.awt.Dimension, java.awt.Rectangle)
     */
    @Override
    public void startViewport( AffineTransform[] transforms, Dimension size, Rectangle clipRect ) throws IFException
    {
        updateHandlerFontInfo();
        super.startViewport( transforms, size, clipRect );
    }

    /* (non-Javadoc at super class)
     * @see org.apache.fop.render.afp.AFPPainter#endViewport()
     */
    @Override
    public void endViewport() throws IFException
    {
        updateHandlerFontInfo();
        super.endViewport();
    }

    /* (non-Javadoc at super class)
     * @see org.apache.fop.render.afp.AFPPainter#startGroup(java.awt.geom.AffineTransform[])
     */
    @Override
    public void startGroup( AffineTransform[] transforms ) throws IFException
    {
        updateHandlerFontInfo();
        super.startGroup( transforms );
    }

    /* (non-Javadoc at super class)
     * @see org.apache.fop.render.afp.AFPPainter#startGroup(java.awt.geom.AffineTransform)
     */
    @Override
    public void startGroup( AffineTransform transform ) throws IFException
    {
        updateHandlerFontInfo();
        super.startGroup( transform );
    }

    /* (non-Javadoc at super class)
     * @see org.apache.fop.render.afp.AFPPainter#endGroup()
     */
    @Override
    public void endGroup() throws IFException
    {
        updateHandlerFontInfo();
        super.endGroup();
    }

    /* (non-Javadoc at super class)
     * @see org.apache.fop.render.afp.AFPPainter#setFont(java.lang.String, java.lang.String, java.lang.Integer, java.lang.String, java.lang.Integer, java.awt.Color)
     */
    @Override
    public void setFont( String family, String style, Integer weight, String variant, Integer size, Color color )
            throws IFException
    {
        // Synchronisation must happen before the superclass resolves the font, so that it sees
        // settings changed from outside.
        updateHandlerFontInfo();
        super.setFont( family, style, weight, variant, size, color );
    }

    /* (non-Javadoc at super class)
     * @see org.apache.fop.render.afp.AFPPainter#clipRect(java.awt.Rectangle)
     */
    @Override
    public void clipRect( Rectangle rect ) throws IFException
    {
        updateHandlerFontInfo();
        super.clipRect( rect );
    }

    /* (non-Javadoc at super class)
     * @see org.apache.fop.render.afp.AFPPainter#fillRect(java.awt.Rectangle, java.awt.Paint)
     */
    @Override
    public void fillRect( Rectangle rect, Paint fill ) throws IFException
    {
        updateHandlerFontInfo();
        super.fillRect( rect, fill );
    }

    /* (non-Javadoc at super class)
     * @see org.apache.fop.render.afp.AFPPainter#drawBorderRect(java.awt.Rectangle, org.apache.fop.traits.BorderProps, org.apache.fop.traits.BorderProps, org.apache.fop.traits.BorderProps, org.apache.fop.traits.BorderProps)
     */
    @Override
    public void drawBorderRect( Rectangle rect, BorderProps before, BorderProps after, BorderProps start, BorderProps end )
            throws IFException
    {
        updateHandlerFontInfo();
        super.drawBorderRect( rect, before, after, start, end );
    }

    /* (non-Javadoc at super class)
     * @see org.apache.fop.render.afp.AFPPainter#drawLine(java.awt.Point, java.awt.Point, int, java.awt.Color, org.apache.fop.traits.RuleStyle)
     */
    @Override
    public void drawLine( Point start, Point end, int width, Color color, RuleStyle style ) throws IFException
    {
        updateHandlerFontInfo();
        super.drawLine( start, end, width, color, style );
    }

    /* (non-Javadoc at super class)
     * @see org.apache.fop.render.afp.AFPPainter#flush()
     */
    @Override
    public void flush() throws IFException
    {
        // Flushing also synchronises first, so the state written out matches the handler's font
        // information.
        updateHandlerFontInfo();
        super.flush();
    }
}
