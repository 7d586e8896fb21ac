/*
 * Extends the Apache FOP AFP document handler so that each page's output control (paper source,
 * output tray, duplex mode, page side, copies, orientation, finishing) is written as AFP medium
 * maps, overlays and blank pages, and adds colour-management resources, alias image remapping and
 * key metadata. startPageSequence and startPage only record their arguments. endPageHeader first
 * chooses and writes the medium map, then starts the FOP page sequence and page, and
 * internalStartPageContent runs the header calls itself if they were skipped. The parent
 * CommonDocumentHandler supplies the output control processor, exact page size, finishing settings
 * and resource mappers, so setParent and createKeyHandler must be called before page events
 * arrive.
 */
package de.dorrevia.mtext.fop.render.afp;

import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.editor.model.OutputControl;
import de.dorrevia.mtext.editor.model.PageSide;
import de.dorrevia.mtext.fop.afp.AFPResourceManager;
import de.dorrevia.mtext.fop.afp.AfpDocumentOutputFormat;
import de.dorrevia.mtext.fop.render.DocumentHandlerStartPageSetup;
import de.dorrevia.mtext.fop.render.DocumentStatus;
import de.dorrevia.mtext.fop.render.OutputTrayMapper;
import de.dorrevia.mtext.fop.render.afp.metadata.AfpKeyHandler;
import de.dorrevia.mtext.fop.render.afp.resource.AfpAliasImageResourceMapper;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadata;
import de.dorrevia.mtext.format.extensions.afp.pageobject.AfpResourceType;
import de.dorrevia.mtext.format.extensions.finishing.FinishingControlExtension;
import de.dorrevia.mtext.format.render.CommonDocumentHandler;
import de.dorrevia.mtext.format.render.IFPainterFeatureInfo;
import de.dorrevia.mtext.format.render.OutputControlProcessor;
import de.dorrevia.mtext.format.render.ProxiedDocumentHandler;
import de.dorrevia.mtext.format.render.metadata.DocumentKeys;
import de.dorrevia.mtext.format.render.metadata.KeyHandler;
import de.dorrevia.mtext.format.render.metadata.KeyHandlerFactory;
import de.dorrevia.mtext.format.render.metadata.KeyMetadataHandler;
import de.dorrevia.mtext.format.render.resource.AFPDefaultResourceAccessor;
import de.dorrevia.mtext.format.render.resource.AFPResourceMapper;
import de.dorrevia.mtext.format.resource.AbstractResourceMapper;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.afp.AFPPaintingState;
import org.apache.fop.afp.AFPResourceInfo;
import org.apache.fop.afp.AFPResourceLevel;
import org.apache.fop.afp.AFPStreamer;
import org.apache.fop.afp.AFPUnitConverter;
import org.apache.fop.afp.ColorConversionType;
import org.apache.fop.afp.Factory;
import org.apache.fop.afp.cmoca.ColorManagementResource;
import org.apache.fop.afp.cmoca.ColorManagementResourceMode;
import org.apache.fop.afp.cmoca.ColorManagementResourceName;
import org.apache.fop.afp.cmoca.ColorManagementResourceScope;
import org.apache.fop.afp.cmoca.ColorManagementResourceType;
import org.apache.fop.afp.fonts.AFPFont;
import org.apache.fop.afp.fonts.tools.FontPatterns;
import org.apache.fop.afp.modca.AbstractPageObject;
import org.apache.fop.afp.modca.Document;
import org.apache.fop.afp.modca.MapDataResource;
import org.apache.fop.afp.modca.MediumMap;
import org.apache.fop.afp.modca.ObjectContainer;
import org.apache.fop.afp.modca.PageGroup;
import org.apache.fop.afp.modca.Registry;
import org.apache.fop.afp.modca.ResourceGroup;
import org.apache.fop.afp.modca.ResourceObject;
import org.apache.fop.afp.modca.triplets.CodedGraphicCharacterSetGlobalIdentifier;
import org.apache.fop.afp.modca.triplets.ColorManagementResourceDescriptorTriplet;
import org.apache.fop.afp.modca.triplets.FullyQualifiedNameTriplet;
import org.apache.fop.afp.modca.triplets.ObjectClassificationTriplet;
import org.apache.fop.afp.modca.triplets.ResourceObjectTypeTriplet;
import org.apache.fop.afp.modca.triplets.Triplet;
import org.apache.fop.afp.util.ResourceAccessor;
import org.apache.fop.render.afp.AFPColorManager;
import org.apache.fop.render.afp.extensions.AFPInvokeMediumMap;
import org.apache.fop.render.afp.extensions.AFPPageSetup;
import org.apache.fop.render.intermediate.AbstractBinaryWritingIFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFGroupAwareDocumentHandler;
import org.apache.fop.util.ColorProfileUtil;
import org.apache.xmlgraphics.java2d.AwtCMAPHolder;

/**
 * 
 * Extension von AFPDocumentHandler von Apache FOP
 * 
 */
public class AFPDocumentHandler extends org.apache.fop.render.afp.AFPDocumentHandler implements IFPainterFeatureInfo,
        KeyHandlerFactory, ProxiedDocumentHandler, IFGroupAwareDocumentHandler
{
    /**
     * Passed to the CodedGraphicCharacterSetGlobalIdentifier triplets in createCMR, where it opens
     * and closes the triplet lists of both the object container and the resource object.
     */
    private static final byte[] CCSID_IBM_500 = new byte[] { 0x01, (byte) 0xF4 };

    /**
     * Used in createCMR only as the identifier placed directly before the fully qualified name
     * triplet, so it tags the CMR name that follows it.
     */
    private static final byte[] CCSID_UTF16_BE = new byte[] { 0x04, (byte) 0xB0 };

    /**
     * Same instance that the constructor hands to the FOP superclass; endDocument sets it to null,
     * and after that getResourceManager returns null.
     */
    private AFPResourceManager mResourceManager;

    /**
     * Created once in the constructor with a reference to this handler; doMediumMapLogic uses it
     * to write finishing presets into new medium maps.
     */
    private AFPFinishingManager mFinishingManager;
    
    /**
     * Created or given new keys by createKeyHandler; endDocumentHeader, endPageHeader and
     * addPageSideBlankPage call it without a null check, so createKeyHandler must run before them.
     */
    private AfpKeyHandler mKeyHandler;

    // Flag, ob eine neue Seitensequenz begonnen werden muss
    private boolean mIsNewPageSequence;

    /**
     * Id of a new pagesequence, that starts after endPageHeader
     */
    private String mNewPageSequenceID;

    // Flag, ob eine externe MediumMap definiert ist
    private boolean mExternalMediumMap;

    // MediumMap, die mit nces:invoke-medium-map definiert ist
    private AFPInvokeMediumMap mMediumMap;

    // Alle MediumMaps, die durch Statuswechsel definiert wurden
    private Map<DocumentStatus, MediumMap> mStatusMediumMaps;

    /**
     * Status for which doMediumMapLogic last ran. Null means no status yet, so the next page
     * counts as changed and, with PAGE_GROUP refresh, is forced. startDocument and
     * startPageSequence under PAGE_GROUP refresh set it to null, and so does a page side that
     * translates to 4.
     */
    private AFPStatus mDocumentStatus;

    /**
     * Wurde die Methode startPageHeader aufgerufen?
     */
    private boolean mStartPageHeaderCalled = false;

    /**
     * Wurde die Methode endPageHeader aufgerufen?
     */
    private boolean mEndPageHeaderCalled = false;

    /**
     * When true, blank pages requested by the output control processor are written as real empty
     * pages, and endPageHeader sets the page side to NEXT before doMediumMapLogic. When false, a
     * requested back-side blank page is only reported as generated.
     */
    private boolean mPageSideBlankPages = false;

    /**
     * Decides when doMediumMapLogic forces a medium map even if the status is unchanged: NONE
     * never, PAGE_GROUP when no status is stored yet, SHEET on each new sheet.
     */
    private OutputControlRefresh mOutputControlRefresh = OutputControlRefresh.DEFAULT;

    /**
     * Created once per handler and never replaced; only getAwtCMAPHolder exposes it.
     */
    private final AwtCMAPHolder mAwtCMAPHolder = new AwtCMAPHolder();

    /**
     * Konfigurierte, durch AWT verfuegbare Fonts.
     */
    private final Map<Font, AFPFont> mAWTSoftFonts = new IdentityHashMap<Font, AFPFont>();

    /**
     * Technology reported for the AWT soft fonts; MATRIX unless setAWTFontTechnology changes it.
     */
    private FontPatterns.Technology mAWTFontTechnology = FontPatterns.Technology.MATRIX;

    /**
     * Flag that indicates whether this AFPDocumentHandler creates a temporary document for AFP to AFP conversions.
     */
    private boolean mIsTemporaryDocumentForAFPConversion;

    /**
     * Konfigurierter Mapper fuer Papierzufuehrer-Namen.
     */
    private AfpPaperSourceMapper mPaperSourceMapper;

    /**
     * Konfigurierter Mapper fuer Ausgabefaecher.
     */
    private OutputTrayMapper mOutputTrayMapper;

    /**
     * Konfigurierter Mapper fuer Bild-Aliase auf AFP-Ressourcen.
     */
    private AfpAliasImageResourceMapper mAliasResourceImageMapper;

    /**
     * Main constructor.
     */
    public AFPDocumentHandler()
    {
        // Every handler built this way gets its own AFPResourceManager, which also backs the
        // superclass streamer.
        this( new AFPResourceManager() );
    }

    /**
     * Special constructor for use by sub-implementations.
     * 
     * @param resourceManager
     *            the resource manager to create the AFPStreamer
     */
    protected AFPDocumentHandler( AFPResourceManager resourceManager )
    {
        // The superclass has to be built first, because the painting state configured below comes
        // from it.
        super( resourceManager );

        mResourceManager = resourceManager;
        // The painting state gets a new colour manager with no colour resource name, so createCMR
        // only uses a name if setTargetColorProfile supplies one later.
        AFPColorManager colorManager = new AFPColorManager();
        AFPPaintingState paintingState = getPaintingState();
        paintingState.setColorManager( colorManager );
        paintingState.setColorResourceFQN( null );
        // The resource manager's factory shares this painting state, so objects it creates see the
        // same colour manager.
        mResourceManager.getFactory().setPaintingState( paintingState );

        // The finishing manager keeps a reference to this handler, so it must be created after the
        // resource manager and painting state are set up.
        mFinishingManager = new AFPFinishingManager( this );
    }

    /** {@inheritDoc} */
    @Override
    public String getMimeType()
    {
        // Overrides the superclass MIME type with this handler's own identifier.
        return "application/X-kw-afp";
    }

    @Override
    public AFPResourceManager getResourceManager()
    {
        // Returns the subclass-typed manager kept by the constructor rather than the superclass
        // one; it is null after endDocument.
        return mResourceManager;
    }

    public AFPFinishingManager getFinishingManager()
    {
        // Same instance for the whole life of the handler; it is never replaced.
        return mFinishingManager;
    }

    /** {@inheritDoc} */
    @Override
    public IFDocumentHandlerConfigurator getConfigurator()
    {
        // A new configurator is built on each call from the current user agent.
        return new AFPDocumentHandlerConfigurator( getUserAgent() );
    }

    /**
     * Hole die Pagesize unter Beruecksichtigung von Landscape
     * 
     * @return
     */
    public Dimension getPhysicalPagesize()
    {
        // Reads mPageSetup, so it only works after startPage has stored a setup, and it uses the
        // exact size from the parent, not the size passed to startPage.
        AFPUnitConverter unitConv = getPaintingState().getUnitConverter();
        Dimension pageSize = mPageSetup.getSize();
        float pageWidth = (float) pageSize.getWidth();
        float pageHeight = (float) pageSize.getHeight();
        // Swapping happens only for a landscape page (wider than high) whose content is rotated.
        // For example, 842000 x 595000 mpt with ROTATE_CONTENT_CLOCKWISE returns a width converted
        // from 595000 and a height converted from 842000; with USE_TRIPLET nothing is swapped.
        if ( pageWidth > pageHeight )
        {
            AbstractBinaryWritingIFDocumentHandler.LandscapeImplementation landscape = getLandscapeImplementation();
            if ( landscape == AbstractBinaryWritingIFDocumentHandler.LandscapeImplementation.ROTATE_CONTENT_CLOCKWISE
                    || landscape == AbstractBinaryWritingIFDocumentHandler.LandscapeImplementation.ROTATE_CONTENT_COUNTERCLOCKWISE )
            {
                float temp = pageWidth;
                pageWidth = pageHeight;
                pageHeight = temp;
            }
        }
        // Each side is converted from millipoints to the painting state's AFP units and rounded to
        // the nearest integer.
        int pageWidthInt = Math.round( unitConv.mpt2units( pageWidth ) );
        int pageHeightInt = Math.round( unitConv.mpt2units( pageHeight ) );
        return new Dimension( pageWidthInt, pageHeightInt );
    }

    @Override
    public void handleExtensionObject( Object extension ) throws IFException
    {
        // Font info is brought up to date before any extension is handled, as in every other event
        // method here.
        this.updateFontInfo();

        // An invoke-medium-map extension is not passed to the superclass here. Its resource is
        // registered at print level at once, but the extension is kept in mMediumMap and handed to
        // the superclass by endPageHeader, after the page has started.
        if ( extension instanceof AFPInvokeMediumMap )
        {
            AFPInvokeMediumMap invokeMediumMap = (AFPInvokeMediumMap) extension;
            String name = invokeMediumMap.getName();
            AFPResourceMapper resourceMapper = this.getAFPResourceMapper( AfpResourceType.MEDIUM_MAP );
            ResourceAccessor resourceAccessor = resourceMapper.getResourceAccessor( name );
            // Without an accessor from the MEDIUM_MAP mapper, no resource is included and only the
            // name is kept for the later invoke.
            if ( null != resourceAccessor )
            {
                try
                {
                    URI nameUri = this.createURI( name );
                    this.getResourceManager().addPrintLevelMediumMap( name, resourceAccessor, nameUri );
                }
                catch ( IOException e )
                {
                    // URI syntax errors reach this catch too, because createURI wraps them in an
                    // IOException.
                    throw new IFException( "Including resource failed!", e );
                }
            }
            this.mMediumMap = invokeMediumMap;
            this.mExternalMediumMap = true;
        }
        else
        {
            super.handleExtensionObject( extension );
        }
        // A page setup extension has already reached the superclass in the else branch; this
        // second check also resolves named overlays, page segments and object containers through
        // the resource mappers, so their resources get included.
        if ( extension instanceof AFPPageSetup )
        {
            AFPPageSetup pageSetupExtension = (AFPPageSetup) extension;
            String element = pageSetupExtension.getElementName();
            String name = pageSetupExtension.getName();
            // A null name, or any other element name, adds nothing beyond what the superclass did.
            if ( name != null )
            {
                if ( "include-page-overlay".equals( element ) )
                {
                    this.handlePageObject( name, AfpResourceType.OVERLAY );
                }
                else if ( "include-page-segment".equals( element ) )
                {
                    this.handlePageObject( name, AfpResourceType.PAGE_SEGMENT );
                }
                else if ( "include-object-container".equals( element ) )
                {
                    this.handlePageObject( name, AfpResourceType.CONTAINER );
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // MediumMap
    // ------------------------------------------------------------------------

    /**
     * Pruefe, ob der Status geaendert wurde
     * 
     * @param oldStatus
     * @param newStatus
     * @return
     */
    private boolean isStatusChanged( AFPStatus oldStatus, AFPStatus newStatus )
    {
        // A missing old status counts as a change only if the new one exists; otherwise AFPStatus
        // decides.
        return ( oldStatus == null ) ? ( newStatus != null ) : oldStatus.statusChanged( newStatus );
    }

    /**
     * Handling MediumMap-Logik
     * 
     * @param resolvedOutputControl
     *            Tatsaechliche Output-Control
     * @param isLandscapeTriplet
     * @throws IOException
     */
    private void doMediumMapLogic( OutputControl resolvedOutputControl, boolean isLandscapeTriplet )
            throws IOException, IFException
    {
        // in resource only Umgebungen kein DuplexMode
        if ( this.getResourceManager().isExternalResourcesOnly() )
        {
            // In external-resources-only mode no medium maps or overlays are written and
            // mDocumentStatus is left untouched.
            return;
        }

        // && binds tighter than ||, so this reads (PAGE_GROUP and no status yet) or (SHEET and a
        // new sheet); with NONE it is always false.
        boolean isForced = this.mOutputControlRefresh == OutputControlRefresh.PAGE_GROUP
                && mDocumentStatus == null || this.mOutputControlRefresh == OutputControlRefresh.SHEET
                && this.isNewSheet();

        // Only the SHEET mode reacts to a new sheet here; PAGE_GROUP forcing comes through the
        // null status set in startPageSequence.
        boolean foundNewSheet = OutputControlRefresh.SHEET.equals( this.mOutputControlRefresh ) && this.isNewSheet();

        // bei externer MediumMap und Refresh-Config auf Blatt ist bei neuem Blatt eine MediumMap notwendig.
        if ( this.mExternalMediumMap && foundNewSheet )
        {
            this.resetLastMediumMap();
        }

        // A paper source mapper can replace the status-based medium map with a named external one
        // and add overlays for the mapped paper source; without a mapper, or without a mapping for
        // this source, this step is skipped.
        String paperSource = resolvedOutputControl.getPaperSource();
        if ( mPaperSourceMapper != null )
        {
            AfpPaperSourceMapper.MappedPaperSource mappedSource = mPaperSourceMapper.getMappedPaperSource( paperSource );
            if ( mappedSource != null )
            {
                if ( mappedSource.mMediumMap != null )
                {
                    // A mapped medium map replaces any earlier invoke-medium-map extension and
                    // sets mExternalMediumMap. This skips the duplex block below until
                    // endPageSequence clears the flag.
                    this.mMediumMap = new AFPInvokeMediumMap();

                    // AFP resource names here must be exactly 8 characters, so the configured name
                    // is padded or cut first.
                    String mmName = normalizeResourceName( mappedSource.mMediumMap.mName );
                    this.mMediumMap.setName( mmName );
                    this.mExternalMediumMap = true;

                    if ( mappedSource.mMediumMap.mResource != null )
                    {
                        // The medium map resource is resolved relative to the mapper's medium map
                        // base URI; a null base URI passes null through.
                        URI baseUri = this.createURI( mPaperSourceMapper.mMediumMapUri );
                        URI resUri = this.createURI( mappedSource.mMediumMap.mResource );
                        AFPDefaultResourceAccessor resAccessor = new AFPDefaultResourceAccessor( this.getUserAgent(),
                                null, baseUri, null );
                        this.getResourceManager().addPrintLevelMediumMap( mmName, resAccessor, resUri );
                    }

                    // Under SHEET refresh the last medium map is reset on a new sheet, as for
                    // invoke-medium-map extensions above.
                    if ( foundNewSheet )
                    {
                        this.resetLastMediumMap();
                    }
                }

                // Overlays?
                if ( mappedSource.mOverlay.size() > 0 )
                {
                    // One base URI is used for all overlays of this paper source. Each overlay is
                    // included on the page at its configured left/top, converted from millipoints
                    // and rounded, and its resource is registered only if one is configured.
                    URI baseUri = this.createURI( mPaperSourceMapper.mOverlayUri );
                    AFPUnitConverter unitConv = this.getPaintingState().getUnitConverter();
                    for ( int i = 0; i < mappedSource.mOverlay.size(); i++ )
                    {
                        AfpPaperSourceMapper.Overlay overlay = mappedSource.mOverlay.get( i );
                        String ovlName = normalizeResourceName( overlay.mName );

                        int left = Math.round( unitConv.mpt2units( overlay.mLeft ) );
                        int top = Math.round( unitConv.mpt2units( overlay.mTop ) );
                        this.getDataStream().createIncludePageOverlay( ovlName, left, top );

                        if ( overlay.mResource != null )
                        {
                            URI resUri = this.createURI( overlay.mResource );
                            AFPDefaultResourceAccessor resAccessor = new AFPDefaultResourceAccessor(
                                    this.getUserAgent(), null, baseUri, null );
                            this.getResourceManager().createIncludedResource( ovlName, resUri, resAccessor,
                                    AfpResourceType.OVERLAY.getResourceObjectType() );
                        }
                    }
                }
            }
        }

        // Handling Duplex
        if ( !mExternalMediumMap )
        {
            // Becomes true only when the duplex page side translates to 4; the status is then
            // dropped afterwards, so the next page counts as changed.
            boolean resetStatus = false;
            // Built from the mappers, the resolved output control and the landscape flag, so a
            // change in any of them can trigger a new medium map.
            AFPStatus statusNew = new AFPStatus( this, mPaperSourceMapper, mOutputTrayMapper, resolvedOutputControl,
                    isLandscapeTriplet );

            // ggf. Finishing setzen
            statusNew.setFinishing( this.getParent().getFinishingPreset(), this.getParent().isFinishingBoundary(
                    FinishingControlExtension.FinishingBoundary.START ) );

            // Also true when a new sheet starts while the requested side is BACK, so a back page
            // on a fresh sheet always gets a medium map invoke.
            if ( isForced || isStatusChanged( mDocumentStatus, statusNew ) || isNewSheet()
                    && statusNew.getPageSide() == PageSide.BACK )
            {
                // Outside N-up mode the side is set to FRONT before the cache lookup, so the cache
                // key and the map's page side both use FRONT.
                if ( !this.getPaintingState().isUseNUpMode() )
                {
                    // implizit hier mit FRONT beginnen...
                    statusNew.setPageSide( PageSide.FRONT );
                }

                // Medium maps are cached per status for the whole document, keyed by AFPStatus
                // equality, so a status that comes back reuses its existing map instead of
                // creating a new one.
                MediumMap mediumMap = mStatusMediumMaps.get( statusNew );
                if ( mediumMap == null )
                {
                    // Orientation defaults to the portrait value; a status that states landscape
                    // overrides it below.
                    mediumMap = this.getResourceManager().createPrintLevelMediumMap();
                    mediumMap.setMediumOrientation( this.getPortraitTripletValue() );

                    Integer duplexMode = statusNew.translateDuplexMode( statusNew.getDuplexMode() );
                    if ( duplexMode != null )
                    {
                        mediumMap.setDuplexMode( (byte) duplexMode.intValue() );

                        // PageSide nur fuer Duplex / Tumble setzen
                        switch ( duplexMode.intValue() )
                        {
                            // The page side is written only for translated duplex modes 2 and 3
                            // and only without page-side blank pages; both cases fall through to
                            // default, which just ends the switch.
                            case 2:
                            case 3:
                                if ( !mPageSideBlankPages )
                                {
                                    Integer pageSide = statusNew.translatePageSide( statusNew.getPageSide() );
                                    if ( null != pageSide )
                                    {
                                        mediumMap.setMediaEjectControl( (byte) 1 );
                                        mediumMap.setPageSide( (byte) pageSide.intValue() );
                                        // A translated side of 4 sets resetStatus, so the stored
                                        // status becomes null and the next page forces a new
                                        // invoke.
                                        resetStatus = pageSide.intValue() == 4;
                                    }
                                }
                            default:
                                break;
                        }
                    }

                    // The byte cast keeps only the low 8 bits, so for example 300 copies is stored
                    // as 44.
                    Integer numCopies = statusNew.getNumberOfCopies();
                    if ( numCopies != null )
                    {
                        mediumMap.setCopyCount( (byte) numCopies.intValue() );
                    }

                    String statusPaperSource = statusNew.getPaperSource();
                    if ( statusPaperSource != null )
                    {
                        // The paper source text must be a decimal number; anything else throws
                        // NumberFormatException, which the IOException handlers in endPageHeader
                        // do not catch.
                        int paperSourceValue = Integer.parseInt( statusPaperSource );
                        mediumMap.setMediaSource( (byte) paperSourceValue );
                    }

                    Integer statusOutputTray = statusNew.getOutputTray();
                    if ( statusOutputTray != null )
                    {
                        mediumMap.setMediaDestination( (byte) statusOutputTray.intValue() );
                    }

                    Boolean isLandscape = statusNew.isLandscape();
                    if ( isLandscape != null )
                    {
                        // The landscape status writes orientation value 5; otherwise the portrait
                        // value from getPortraitTripletValue is written.
                        mediumMap.setMediumOrientation( isLandscape.booleanValue() ? (byte) 5
                                : this.getPortraitTripletValue() );
                    }

                    if ( statusNew.getFinishingPreset() != null )
                    {
                        // Finishing is written only when the parent supplied a preset; the START
                        // boundary flag is passed with it.
                        mFinishingManager.writeFinishingToMediumMap( mediumMap, statusNew.getFinishingPreset(),
                                statusNew.isFinishingStart() );
                    }

                    // The newly built map is stored only here, so later cache hits skip all the
                    // settings above.
                    mStatusMediumMaps.put( statusNew, mediumMap );
                }
                // The invoke is written whenever the condition holds, even when the map came from
                // the cache.
                getDataStream().createInvokeMediumMap( mediumMap.getName() );
                // Tells the output control processor that a medium map invoke was written for this
                // page.
                this.getParent().getOutputControlProcessor().duplexModeUpdated();
            }
            // Status zuruecksetzen, wenn die Seitenseite 4 gesetzt wurde

            mDocumentStatus = resetStatus ? null : statusNew;
        }
    }

    private boolean isNewSheet()
    {
        // A finishing START boundary always counts as a new sheet, whatever the output control
        // processor reports.
        if ( this.getParent().isFinishingBoundary( FinishingControlExtension.FinishingBoundary.START ) )
        {
            return true;
        }
        else
        {
            return this.getParent().getOutputControlProcessor().isNewSheet();
        }
    }

    private byte getPortraitTripletValue()
    {
        byte result = 0;
        // Only USE_TRIPLET_REVERSED gives 2; every other portrait implementation gives 0.
        switch ( this.getPortraitImplementation() )
        {
            case USE_TRIPLET_REVERSED:
                result = 2;
                break;
        }
        return result;
    }

    /**
     * startDocument hands this to the resource manager, so setOutputFormat only takes effect if
     * called before startDocument.
     */
    private AfpDocumentOutputFormat mOutputFormat = AfpDocumentOutputFormat.OUTPUT_FORMAT_DOCUMENT;

    /**
     * Set by startPageSequenceGroup and cleared by the next endPageHeader, which then clears the
     * group-scope keys.
     */
    private boolean mNewPageSequenceGroup;

    /**
     * Saved by startPage and read by endPageHeader and getPhysicalPagesize; it holds the parent's
     * exact page size.
     */
    private DocumentHandlerStartPageSetup mPageSetup;

    /**
     * Copy of the current page's setup made in endPageHeader; addPageSideBlankPage builds blank
     * pages with it.
     */
    private DocumentHandlerStartPageSetup mBlankPageSetup;

    /**
     * True only while addPageSideBlankPage is running; a nested call returns at once.
     */
    private boolean mInsideAddPageSideBlankPage;

    private static final String OUTPUT_CONTROL_REFRESH_NONE = "none";

    /**
     * The PAGE_GROUP mode has the external id "document", not "page-group".
     */
    private static final String OUTPUT_CONTROL_REFRESH_PAGE_GROUP = "document";

    private static final String OUTPUT_CONTROL_REFRESH_SHEET = "sheet";

    public AwtCMAPHolder getAwtCMAPHolder()
    {
        return mAwtCMAPHolder;
    }

    /**
     * Hole die konfigurierten, durch AWT verfuegbaren Fonts.
     * 
     * @return
     */
    public Map<Font, AFPFont> getAWTSoftFonts()
    {
        // Identity map, so fonts match by instance, not by equals; the live map is returned and
        // callers fill it directly.
        return mAWTSoftFonts;
    }

    public FontPatterns.Technology getAWTFontTechnology()
    {
        return mAWTFontTechnology;
    }

    public void setAWTFontTechnology( FontPatterns.Technology awtFontTechnology )
    {
        this.mAWTFontTechnology = awtFontTechnology;
    }

    @Override
    public AFPGraphics2D createGraphics2D( boolean textAsShapes, AFPResourceInfo resourceInfo, Map contextHints )
    {
        // Each call builds new graphics on this handler's painting state and current font info.
        return new AFPGraphics2D( this, textAsShapes, getPaintingState(), resourceInfo, getFontInfo(), contextHints );
    }

    @Override
    public void startDocument() throws IFException
    {
        this.updateFontInfo();
        // The output format goes to the resource manager before super.startDocument runs.
        this.getResourceManager().setDocumentOutputFormat( this.mOutputFormat );

        super.startDocument();

        // Statuses initialisieren
        this.mIsNewPageSequence = false;
        // Per-document state is reset here, including a new medium map cache, so no status or map
        // carries over from an earlier document.
        this.mNewPageSequenceID = null;
        this.mMediumMap = null;
        this.mExternalMediumMap = false;
        this.mStatusMediumMaps = new HashMap<DocumentStatus, MediumMap>();
        // createCMR is called after super.startDocument, since it adds a map data resource to
        // getDataStream().getDocument().
        this.mDocumentStatus = null;

        // Jetzt koennen wir CMR erzeugen
        createCMR( getPaintingState(), 4 );
    }

    @Override
    public void endDocument() throws IFException
    {
        this.updateFontInfo();
        super.endDocument();

        // Ressource-Manager ggf. freigeben
        mResourceManager = null;
    }

    @Override
    public void endDocumentHeader() throws IFException
    {
        this.updateFontInfo();
        super.endDocumentHeader();
        // Job-level keys are handled once the document header is complete; mKeyHandler must
        // already exist.
        this.mKeyHandler.handle( KeyMetadata.OCCURRENCE_JOB );
    }

    public void startPageSequenceGroup() throws IFException
    {
        // Only sets a flag; endPageHeader clears the group-scope keys at the next page.
        this.mNewPageSequenceGroup = true;
    }

    public void endPageSequenceGroup() throws IFException
    {
        // do nothing
    }

    @Override
    public void startPageSequence( String id ) throws IFException
    {
        // MediumMap
        mIsNewPageSequence = true;
        // The superclass startPageSequence is not called here. endPageHeader calls it with this id
        // after the previous page group has been flushed and the back-side blank page handled.
        mNewPageSequenceID = id;

        // MediumMap-Logik: Bei Mediumrefresh bei Dokumentenrefresh auch neue MediumMap notwendig
        if ( mOutputControlRefresh == OutputControlRefresh.PAGE_GROUP )
        {
            // A null status makes isForced true for PAGE_GROUP refresh, so the first page of each
            // sequence gets a medium map invoke.
            mDocumentStatus = null;
            this.resetLastMediumMap();
        }
    }

    @Override
    public void endPageSequence() throws IFException
    {
        this.updateFontInfo();
        super.endPageSequence();

        // MediumMap zuruecksetzen
        mIsNewPageSequence = false;
        mNewPageSequenceID = null;
        // Clearing the external flag returns the next sequence to status-based medium maps.
        mExternalMediumMap = false;
    }

    @Override
    public void startPage( int index, String name, String pageMasterName, Dimension size ) throws IFException
    {
        this.updateFontInfo();
        // The parent's exact page size replaces the size argument. Nothing is written yet; the
        // page is started in endPageHeader, and the header flags are reset so
        // internalStartPageContent can detect skipped header calls.
        Dimension exactPageSize = this.getParent().getExactPageSize();
        this.mPageSetup = new DocumentHandlerStartPageSetup( index, name, pageMasterName, exactPageSize );
        this.mStartPageHeaderCalled = false;
        this.mEndPageHeaderCalled = false;
    }

    @Override
    public void endPage() throws IFException
    {
        // After the page is closed, a pending blank page (either side) is added to the current
        // page group, but only when page-side blank pages are on.
        super.endPage();

        if ( this.mPageSideBlankPages && this.getParent().getOutputControlProcessor().getBlankPageRequired() != null )
        {
            addPageSideBlankPage( dataStream.getCurrentPageGroup() );
        }
    }

    @Override
    public void startPageHeader() throws IFException
    {
        this.updateFontInfo();
        // Only records the call; the superclass startPageHeader runs inside endPageHeader after
        // the page has started.
        this.mStartPageHeaderCalled = true;
    }

    /**
     * Beende Pageheader und bestimme MediumMap
     */
    @Override
    public void endPageHeader() throws IFException
    {
        // The order below matters: handle a back-side blank page, flush the previous page group,
        // start a pending page sequence, write the medium map, add a front-side blank page, then
        // start the real page and its header.
        this.updateFontInfo();
        this.mEndPageHeaderCalled = true;

        OutputControlProcessor outputControlProcessor = this.getParent().getOutputControlProcessor();
        OutputControl resolvedOutputControl = outputControlProcessor.getResolved();
        PageSide blankPageRequired = this.getParent().getOutputControlProcessor().getBlankPageRequired();
        // A back-side blank page goes into the current page group, or into the previous one when
        // no group is open yet; without page-side blank pages it is only reported as generated.
        if ( blankPageRequired == PageSide.BACK )
        {
            if ( mPageSideBlankPages )
            {
                PageGroup currentPageGroup = dataStream.getCurrentPageGroup();
                PageGroup previousPageGroup = dataStream.getPreviousPageGroup();
                addPageSideBlankPage( ( currentPageGroup != null ) ? currentPageGroup : previousPageGroup );
            }
            else
            {
                this.getParent().getOutputControlProcessor().blankPageGenerated();
            }
        }
        else if ( !this.getPaintingState().isUseNUpMode() )
        {
            // Annahme, dass nach FRONT BACK kommt und andersherum
            resolvedOutputControl.setPageSide( PageSide.NEXT );
        }

        try
        {
            // The previous page group is flushed before a new page sequence or medium map is
            // written.
            dataStream.flushPreviousPageGroup();
        }
        catch ( IOException e )
        {
            throw new IFException( e.getMessage(), e );
        }

        // Seitengruppe wechseln?
        if ( this.mIsNewPageSequence )
        {
            // The pending sequence from startPageSequence is started now and its id cleared, so it
            // starts only once even if several pages follow.
            mIsNewPageSequence = false;
            super.startPageSequence( mNewPageSequenceID );
            mNewPageSequenceID = null;

            // Document-level keys are handled right after the page sequence has started.
            this.mKeyHandler.handle( KeyMetadata.OCCURRENCE_DOCUMENT );
        }

        if ( mPageSideBlankPages )
        {
            // keine MediumMaps bei PageSideBlankPages!
            resolvedOutputControl.setPageSide( PageSide.NEXT );
        }

        // The blank page setup is taken from this page, so blank pages added here or in endPage
        // get its index, name, master and size.
        this.mBlankPageSetup = this.mPageSetup;
        DocumentHandlerStartPageSetup pageSetup = this.mPageSetup;
        Dimension size = pageSetup.getSize();
        // A landscape triplet is requested only for a page wider than high when the landscape
        // implementation is USE_TRIPLET.
        boolean isLandscapeTriplet = size.getWidth() > size.getHeight()
                && this.getLandscapeImplementation() == AbstractBinaryWritingIFDocumentHandler.LandscapeImplementation.USE_TRIPLET;
        try
        {
            // A FileNotFoundException keeps its own message; other IOExceptions get the message
            // built from their whole cause chain.
            this.doMediumMapLogic( resolvedOutputControl, isLandscapeTriplet );
        }
        catch ( FileNotFoundException ioe )
        {
            // FileNotFoundException mit ihrer eigenen Meldung weiterreichen
            throw new IFException( ioe.getMessage(), ioe );
        }
        catch ( IOException e )
        {
            throw new IFException( this.mediumMapProcessingFailureMessage( e ), e );
        }

        // Ausgabe der Leerseite?
        if ( this.getParent().getOutputControlProcessor().getBlankPageRequired() == PageSide.FRONT )
        {
            // A front-side blank page is written when page-side blank pages are on or N-up mode is
            // off; otherwise it is only reported as generated.
            boolean usePageSideBlankPage = this.mPageSideBlankPages || !this.getPaintingState().isUseNUpMode();
            if ( usePageSideBlankPage )
            {
                addPageSideBlankPage( dataStream.getCurrentPageGroup() );
            }
            else
            {
                this.getParent().getOutputControlProcessor().blankPageGenerated();
            }
        }

        // The real page starts only now, after the medium map and any blank page, using the setup
        // saved by startPage.
        super.startPage( pageSetup.getIndex(), pageSetup.getName(), pageSetup.getPageMasterName(), size );
        this.mKeyHandler.handle( KeyMetadata.OCCURRENCE_PAGE );

        // Group-scope keys are cleared once, on the first page after startPageSequenceGroup.
        if ( this.mNewPageSequenceGroup )
        {
            this.mNewPageSequenceGroup = false;
            this.mKeyHandler.getKeys().clearScopeKeys( KeyMetadataHandler.OCCURRENCE_GROUP );
        }

        super.startPageHeader();

        // Wurde eine @page-map (gesetzt durch nces:invoke-medium-map), handeln wir das ab...
        if ( null != this.mMediumMap )
        {
            // A stored invoke-medium-map extension is handed to the superclass inside the page
            // header and then dropped, so it applies to one page only.
            super.handleExtensionObject( this.mMediumMap );
            this.mMediumMap = null;
        }

        super.endPageHeader();
    }

    /**
     * Baue eine Fehlermeldung, die die Zusammenfaltung einer Exception-Kaskade enthaelt.
     * 
     * @param except
     * @return
     */
    private String mediumMapProcessingFailureMessage( Exception except )
    {
        // For an IOException "a" caused by "b" the message is "Medium map processing failed\n--->
        // a\n------> b. ": each deeper cause gets one more "---".
        StringBuilder message = new StringBuilder( "Medium map processing failed" );
        int indent = 0;
        Throwable cause = except;
        while ( cause != null )
        {
            indent++;
            message.append( "\n" );
            for ( int index = 0; index < indent; index++ )
            {
                message.append( "---" );
            }
            message.append( "> " );
            message.append( cause.getLocalizedMessage() );
            cause = cause.getCause();
        }
        message.append( ". " );
        return message.toString();
    }

    private void addPageSideBlankPage( PageGroup pageGroup ) throws IFException
    {
        // rekursive Aufrufe verhindern
        if ( this.mInsideAddPageSideBlankPage )
        {
            // A nested call made while the blank page is being written returns at once, so at most
            // one blank page is added per outer call.
            return;
        }
        this.mInsideAddPageSideBlankPage = true;
        try
        {
            // Runs the full superclass page cycle with no content, using the setup of the last
            // header-ended page.
            super.startPage( this.mBlankPageSetup.getIndex(), this.mBlankPageSetup.getName(), this.mBlankPageSetup
                    .getPageMasterName(), this.mBlankPageSetup.getSize() );
            this.mKeyHandler.handle( KeyMetadata.OCCURRENCE_PAGE );
            super.startPageHeader();
            super.endPageHeader();
            super.startPageContent();
            super.endPageContent();
            // The blank page is closed into the given page group, then the output control
            // processor is told the blank page exists.
            super.endPage( pageGroup );
            this.getParent().getOutputControlProcessor().blankPageGenerated();
        }
        finally
        {
            // The guard is cleared in finally, so an exception while writing does not block later
            // blank pages.
            this.mInsideAddPageSideBlankPage = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AFPPainter internalStartPageContent() throws IFException
    {
        // Pageheader wurde nicht ordentlich beendet, machen wir das jetzt nach
        if ( !mStartPageHeaderCalled )
        {
            // If content starts without the header calls, they are made here, so the medium map
            // logic and the real startPage still run before painting.
            startPageHeader();
        }
        if ( !mEndPageHeaderCalled )
        {
            endPageHeader();
        }
        // Each page's content gets a new painter bound to this handler.
        return new AFPPainter( this );
    }

    /**
     * Registriere einen Papierzufuehrer-Mapper.
     * 
     * @param paperSourceMapper
     */
    public void setPaperSourceMapper( AfpPaperSourceMapper paperSourceMapper )
    {
        // Used by doMediumMapLogic and passed into each AFPStatus; null turns off paper source
        // mapping.
        this.mPaperSourceMapper = paperSourceMapper;
    }

    public void setOutputTrayMapper( OutputTrayMapper outputTrayMapper )
    {
        // Passed into each AFPStatus built in doMediumMapLogic.
        this.mOutputTrayMapper = outputTrayMapper;
    }

    /**
     * {@inheritDoc}
     */
    public AFPResourceMapper getAFPResourceMapper( AfpResourceType type )
    {
        // Delegates to the parent, so setParent must have been called first.
        return this.getParent().getAFPResourceMapper( type );
    }

    /**
     * Baut ein "geschaeftliches" AFP-Objekt (Overlay etc.)
     * 
     * @param name
     * @param type
     * @return
     * @throws IFException
     */
    public String handlePageObject( String name, AfpResourceType type ) throws IFException
    {
        // An unknown name returns null and includes nothing; otherwise the mapped alias is
        // returned, and its resource is included when the setup has an accessor.
        AbstractResourceMapper.ResourceSetupSearchResult resourceSetup = this.getAFPResourceMapper( type )
                .getResourceSetup( name );
        if ( null == resourceSetup )
        {
            return null;
        }
        return this.createIncludedResource( resourceSetup, type );
    }

    public boolean isUnsupportedFeature( Feature feature )
    {
        // AFP Painter unterstuetzt keine beliebige Bilddrehung
        if ( feature == Feature.IMAGE_ROTATION_ANY )
        {
            // Only arbitrary image rotation is reported as unsupported; every other feature counts
            // as supported.
            return true;
        }
        // default: feature supported
        return false;
    }

    public boolean isUnsupportedFeature( Feature feature, Object context )
    {
        // With a context, every feature is reported as supported.
        return false;

    }

    public KeyHandler createKeyHandler( DocumentKeys keys )
    {
        // One key handler per handler instance; later calls only swap in the new keys and return
        // the same object.
        if ( mKeyHandler == null )
        {
            mKeyHandler = new AfpKeyHandler( this, keys );
        }
        else
        {
            mKeyHandler.setKeys( keys );
        }
        return mKeyHandler;
    }

    public void setExternalResourcesOnly( boolean value )
    {
        // Also makes doMediumMapLogic skip all medium map work.
        this.getResourceManager().setExternalResourcesOnly( value );
    }

    public void setForceInlineEmbeddedResources( boolean value )
    {
        this.getResourceManager().setForceInlineEmbeddedResources( value );
    }

    /**
     * Teste aufgrund der Definitionen in der AfpAliasImageResourceMapper-Instanz, ob mit dem angegebenen Dokument (Alias)
     * eine Ressource verknuepft ist.
     * 
     * @param uri
     *            - die Reference
     * @param rect
     *            - das Rectangle
     * @return true, wenn ueber den Alias eine Ressource gefunden wurde, andernfalls false
     */
    boolean checkImageRemapping( String uri, Rectangle rect ) throws IFException
    {
        // Requires setAliasResourceImageMapper to have been called. An unmapped uri returns false
        // so the caller can draw the image normally.
        AbstractResourceMapper.ResourceSetupSearchResult mapping = this.mAliasResourceImageMapper.getResourceSetup( uri );
        if ( mapping == null )
        {
            return false;
        }

        String alias = mapping.getMappedName();
        AfpAliasImageResourceMapper.AfpAliasResourceSetup setup = (AfpAliasImageResourceMapper.AfpAliasResourceSetup) mapping
                .getSetup();
        AfpResourceType resourceType = setup.getResourceType();
        // The object type comes from the alias setup's resource type and picks the include branch
        // below.
        byte objectType = resourceType.getResourceObjectType();
        // If the alias itself is a known resource of that type, its resource is included and the
        // alias may change to the mapped name.
        AbstractResourceMapper.ResourceSetupSearchResult resourceSetup = this.getAFPResourceMapper( resourceType )
                .getResourceSetup( alias );
        if ( resourceSetup != null )
        {
            alias = this.createIncludedResource( resourceSetup, resourceType );
        }

        AFPUnitConverter unitConv = this.getPaintingState().getUnitConverter();
        float[] srcPts = {
                rect.x, rect.y };
        // Only the rectangle's origin is converted here; width and height are converted separately
        // for page segments.
        int[] coords = unitConv.mpts2units( srcPts );
        switch ( objectType )
        {
            // Object-Container
            case -110:
            {
                // Object containers take the whole rectangle in millipoints together with the
                // container info.
                AbstractPageObject.ObjectContainerInfo containerInfo = this.createContainerInfo( mapping );
                this.getDataStream().createIncludeObjectContainer( alias, rect, containerInfo );
                break;
            }
            // Page-Segment
            case -5:
            {
                // Page segments get origin and size converted to AFP units, each rounded.
                int width = Math.round( unitConv.mpt2units( rect.width ) );
                int height = Math.round( unitConv.mpt2units( rect.height ) );
                this.getDataStream().createIncludePageSegment( alias, coords[ 0 ], coords[ 1 ], width, height );
                break;
            }
            // Overlay
            case -4:
            {
                // Overlays use only the converted origin; the rectangle's size is ignored.
                this.getDataStream().createIncludePageOverlay( alias, coords[ 0 ], coords[ 1 ] );
                break;
            }
            default:
                // Any other object type fails after the resource may already have been included.
                throw new IFException( "Unsupported image mapping type.", null );
        }
        return true;
    }

    /**
     * Erzeuge ein AFP-ObjectContainerInfo auf Basis der Konfiguration in einem SearchResult.
     * 
     * @param mapping
     * 
     * @return eine AFP-ContainerInfo-Instanz
     */
    private AbstractPageObject.ObjectContainerInfo createContainerInfo(
            AbstractResourceMapper.ResourceSetupSearchResult mapping )
    {
        // The object class passed to ObjectContainerInfo is always 1, and the object type comes
        // from the container setup.
        byte objectClass = 1;
        // The cast requires the alias setup to be an AFPContainerSetup; any other setup type
        // throws ClassCastException.
        AfpAliasImageResourceMapper.AFPContainerSetup setup = (AfpAliasImageResourceMapper.AFPContainerSetup) mapping
                .getSetup();
        AbstractPageObject.ObjectContainerInfo info = new AbstractPageObject.ObjectContainerInfo( objectClass,
                setup.getObjectType() );
        // Page number is left null when the setup asks for it to be removed, otherwise the
        // mapping's page is used.
        info.setHasOEG( setup.hasOEG() );

        // Setze ggf. die Seitennummer...
        info.setPageNumber( mapping.getSetup().isRemovePageNumber() ? null : mapping.getPage() );

        return info;
    }

    /**
     * Fuehre einen Ressource-Include durch. Wird die Ressource auch durch diesen Start definiert?
     * 
     * @param setup
     * @param type
     * @return
     * @throws IFException
     */
    private String createIncludedResource( AbstractResourceMapper.ResourceSetupSearchResult setup, AfpResourceType type )
            throws IFException
    {
        // Wurde eine Kreierung des Objekts in der RessourceGroup angemeldet?
        AFPResourceMapper.ResourceSetup resourceSetup = (AFPResourceMapper.ResourceSetup) setup.getSetup();
        // Ressource-Accessor herausfinden
        ResourceAccessor accessor = resourceSetup.getAccessor();
        // Without an accessor nothing is included and only the mapped name is returned.
        String alias = setup.getMappedName();
        if ( null != accessor )
        {
            try
            {
                // Objekttyp holen; ggf. Fehler werfen, wenn der Typ nicht bestimmbar ist!
                byte resourceObjectType = type.getResourceObjectType();
                // A resource type of 0 is rejected before anything is included.
                if ( resourceObjectType == 0 )
                {
                    throw new IFException( "Unknown resource type!", null );
                }
                this.getResourceManager().createIncludedResource( alias, accessor, resourceObjectType );
            }
            catch ( IOException e )
            {
                // IOExceptions are rethrown with their message appended to the fixed text.
                throw new IFException( "Including resource failed! " + e.getMessage(), e );
            }
        }
        return alias;
    }

    /**
     * Setze, in welcher Funktion die Instanz genutzt wird. Der Standardfall (Vorbelegung) ist AFP/Dokument als Anwendungsfall.
     * 
     * @param outputFormat
     */
    public void setOutputFormat( AfpDocumentOutputFormat outputFormat )
    {
        // Read in startDocument, so it must be set before the document starts.
        this.mOutputFormat = outputFormat;
    }

    /**
     * Registriere einen alias image mapping handler.
     * 
     * @param aliasResourceImageMapper
     */
    public void setAliasResourceImageMapper( AfpAliasImageResourceMapper aliasResourceImageMapper )
    {
        // Needed before checkImageRemapping is called.
        this.mAliasResourceImageMapper = aliasResourceImageMapper;
    }

    public boolean isPageSideBlankPages()
    {
        return mPageSideBlankPages;
    }

    public void setPageSideBlankPages( boolean pageSideBlankPages )
    {
        this.mPageSideBlankPages = pageSideBlankPages;
    }

    public void setOutputControlRefresh( OutputControlRefresh refresh )
    {
        this.mOutputControlRefresh = refresh;
    }

    public void setOutputControlRefresh( String refreshID )
    {
        // Parses the id case-insensitively; null or an unknown id gives NONE.
        this.mOutputControlRefresh = OutputControlRefresh.getInstance( refreshID );
    }

    public OutputControlRefresh getOutputControlRefresh()
    {
        return mOutputControlRefresh;
    }

    public void setTargetColorProfile( String colorProfileURI, boolean isEmbedded, boolean isReferenced )
            throws ConfigurationException, IOException
    {
        // A null or empty URI gives a null profile, which is then passed on unchanged.
        ICC_Profile profile = resolveColorProfileURI( colorProfileURI );
        this.setTargetColorProfile( profile, isEmbedded, isReferenced );
    }

    /**
     * Resolve a color profile URI to an ICC_Profile instance.
     * 
     * @param colorProfileURI
     * @return
     * @throws ConfigurationException
     * @throws IOException
     */
    private ICC_Profile resolveColorProfileURI( String colorProfileURI ) throws ConfigurationException, IOException
    {
        ICC_Profile profile = null;
        // Null or empty input skips resolution and returns null.
        if ( colorProfileURI != null && colorProfileURI.length() != 0 )
        {
            // The URI is resolved by the user agent against the fixed configuration base; only a
            // StreamSource is accepted, because its input stream is read.
            Source colorSpaceSource = getUserAgent().resolveURI( colorProfileURI, "mtx://Configuration" );
            if ( colorSpaceSource == null )
            {
                throw new ConfigurationException( "Specified target color space '" + colorProfileURI + "' not found" );
            }
            if ( !( colorSpaceSource instanceof StreamSource ) )
            {
                throw new ConfigurationException( "Failed to obtain input stream from color space '" + colorProfileURI
                        + "'" );
            }
            InputStream input = ( (StreamSource) colorSpaceSource ).getInputStream();
            try
            {
                profile = ICC_Profile.getInstance( input );
            }
            finally
            {
                // The stream is closed in finally, also when the profile data fails to parse.
                input.close();
            }
        }
        return profile;
    }

    public void setTargetColorProfile( ICC_Profile colorProfile, boolean isEmbedded, boolean isReferenced )
    {
        AFPPaintingState paintingState = getPaintingState();
        paintingState.getColorManager().setProfile( colorProfile, isEmbedded, isReferenced );
        // Clearing the resource name makes createCMR build a name from the profile header.
        paintingState.setColorResourceFQN( null );
    }

    public void setTargetColorProfile( String colorProfileURI, String afpFullName ) throws ConfigurationException,
            IOException
    {
        AFPPaintingState paintingState = getPaintingState();
        ICC_Profile profile = resolveColorProfileURI( colorProfileURI );
        // This variant marks the profile as referenced, not embedded, and fixes the CMR name, so
        // createCMR writes only a map data resource with that name.
        paintingState.getColorManager().setProfile( profile, false, true );
        paintingState.setColorResourceFQN( afpFullName );
    }

    public void setCMYKBlackCorrection( boolean isEnabled )
    {
        AFPPaintingState paintingState = getPaintingState();
        // Colour settings take effect through the painting state's colour manager.
        paintingState.getColorManager().setCMYKBlackCorrection( isEnabled );
    }

    public void setColorConversion( ColorConversionType type )
    {
        AFPPaintingState paintingState = getPaintingState();
        paintingState.getColorManager().setConversion( type );
    }

    /**
     * Trailing zero and space bytes are dropped; if nothing is left the result is null. For
     * example, the bytes of "prtr" return "prtr", and four zero bytes return null.
     */
    private String stripZeros( byte[] data, int offset, int length )
    {
        while ( length > 0 && ( data[ offset + length - 1 ] == 0 || data[ offset + length - 1 ] == 0x20 ) )
        {
            length--;
        }
        if ( length > 0 )
        {
            return new String( data, offset, length, StandardCharsets.ISO_8859_1 );
        }
        return null;
    }

    /**
     * Create Data Stream Structures required by the Color Management Resource Architecture
     * 
     * @param paintingState
     * @param cmrLevel
     * @throws IFException
     */
    protected void createCMR( AFPPaintingState paintingState, int cmrLevel ) throws IFException
    {
        try
        {
            // Runs from startDocument, so colour profile settings must be made before the document
            // starts.
            String cmrFullName = paintingState.getColorResourceFQN();
            AFPColorManager colorManager = paintingState.getColorManager();
            ICC_ColorSpace colorSpace = colorManager.getTargetColorSpace();
            AFPResourceManager resManager = this.getResourceManager();
            Factory afpFactory = resManager.getFactory();

            Triplet cmrReferenceTriplet = null;
            ColorManagementResourceName cmrName = null;
            // A configured full name is used as is and skips building a name from the profile.
            if ( cmrFullName != null && cmrFullName.length() > 0 )
            {
                cmrName = new ColorManagementResourceName( cmrFullName );
            }
            // With no target colour space no CMR is embedded; a configured name still produces the
            // map data resource below.
            if ( colorSpace != null )
            {
                if ( colorManager.isEmbedded() || colorManager.isReferenced() )
                {
                    ICC_Profile targetProfile = colorManager.getTargetProfile();
                    String profileType = null;
                    // A name is built from the profile only if none was configured, so profileType
                    // stays null, and no profile subset is set, when a name was given.
                    if ( cmrName == null )
                    {
                        cmrName = new ColorManagementResourceName( ColorManagementResourceType.COLOR_CONVERSION );
                        if ( targetProfile != null )
                        {
                            // The shift keeps the upper four bits of the minor version byte, for
                            // example 0x40 becomes 4.
                            cmrName.setCMRVersion( targetProfile.getMajorVersion(), targetProfile.getMinorVersion() >> 4 );
                            String descr = ColorProfileUtil.getICCProfileDescription( targetProfile );
                            cmrName.setAlias( descr );
                            // In the ICC header, bytes 12, 16 and 20 hold the device class, the
                            // data colour space and the connection space, each four bytes long.
                            byte[] header = targetProfile.getData( ICC_Profile.icSigHead );
                            // Set the profile type of the CMR
                            profileType = this.stripZeros( header, 12, 4 );
                            if ( profileType != null )
                            {
                                cmrName.setProperty( 0, profileType );
                            }
                            String clrSpace = this.stripZeros( header, 16, 4 );
                            if ( clrSpace != null )
                            {
                                cmrName.setProperty( 3, clrSpace );
                            }
                            String conSpace = this.stripZeros( header, 20, 4 );
                            if ( conSpace != null )
                            {
                                cmrName.setProperty( 4, conSpace );
                            }
                        }
                    }
                    // Only an embedded profile writes the profile data as a CMR; a referenced-only
                    // profile skips straight to the map data resource.
                    if ( colorManager.isEmbedded() )
                    {
                        ColorManagementResource cmr = new ColorManagementResource( cmrName );
                        cmr.setData( colorSpace.getProfile().getData() );
                        if ( profileType != null )
                        {
                            // The subset follows the ICC device class: printer, input and display
                            // classes are set; any other class leaves it unset.
                            if ( "prtr".equals( profileType ) )
                            {
                                cmr.setProfileSubset( ColorManagementResource.ICC_PROFILE_SUBSET_PRINTER );
                            }
                            else if ( "scnr".equals( profileType ) )
                            {
                                cmr.setProfileSubset( ColorManagementResource.ICC_PROFILE_SUBSET_INPUT );
                            }
                            else if ( "mntr".equals( profileType ) )
                            {
                                cmr.setProfileSubset( ColorManagementResource.ICC_PROFILE_SUBSET_DISPLAY );
                            }
                        }
                        FullyQualifiedNameTriplet nameTriplet = new FullyQualifiedNameTriplet(
                                (byte) 0x01, (byte) 0x00, cmrName.getFullName(), true );

                        // The CMR bytes go into an object container whose triplets give character
                        // set, classification and name; the same triplets plus a resource type
                        // triplet go on the wrapping resource object.
                        ObjectContainer container = afpFactory.createObjectContainer( 8192 );
                        Triplet classTriplet = new ObjectClassificationTriplet(
                                (byte) 0x40, Registry.TYPE_AFP_CMR, true, false, true );
                        container.addTriplet( new CodedGraphicCharacterSetGlobalIdentifier( CCSID_IBM_500 ) );
                        container.addTriplet( classTriplet );
                        container
                                .addTriplet( new CodedGraphicCharacterSetGlobalIdentifier( CCSID_UTF16_BE ) );
                        container.addTriplet( nameTriplet );
                        container.addTriplet( new CodedGraphicCharacterSetGlobalIdentifier( CCSID_IBM_500 ) );

                        container.setData( cmr.writeToBuffer() );

                        Triplet typeTriplet = new ResourceObjectTypeTriplet( (byte) 0x92 );

                        ResourceObject resource = afpFactory.createResource( container.getName() );
                        resource.setDataObject( container );
                        resource.addTriplet( new CodedGraphicCharacterSetGlobalIdentifier( CCSID_IBM_500 ) );
                        resource.addTriplet( classTriplet );
                        resource.addTriplet( typeTriplet );
                        resource.addTriplet(
                                new CodedGraphicCharacterSetGlobalIdentifier( CCSID_UTF16_BE ) );
                        resource.addTriplet( nameTriplet );
                        resource.addTriplet( new CodedGraphicCharacterSetGlobalIdentifier( CCSID_IBM_500 ) );

                        // The resource is added to the resource group at the given level;
                        // startDocument passes 4.
                        AFPResourceLevel resLevel = new AFPResourceLevel( cmrLevel );
                        AFPStreamer streamer = resManager.getAFPStreamer();
                        ResourceGroup resGroup = streamer.getResourceGroup( resLevel );
                        resGroup.addObject( resource );
                    }
                }
            }
            // Any CMR name, configured or built, is referenced from the document's resource
            // environment group through a map data resource in audit mode with document scope.
            if ( cmrName != null )
            {
                cmrReferenceTriplet = new FullyQualifiedNameTriplet( (byte) 0xDE,
                        (byte) 0x00, cmrName.getFullName(), true );

                MapDataResource mdr = afpFactory.createMapDataResource();
                Triplet classTriplet = new ObjectClassificationTriplet(
                        (byte) 0x40, Registry.TYPE_AFP_CMR, true, false, false );
                mdr.addTriplet( classTriplet );
                mdr.addTriplet( new ColorManagementResourceDescriptorTriplet( ColorManagementResourceMode.AUDIT,
                        ColorManagementResourceScope.DOCUMENT ) );
                mdr.addTriplet( new CodedGraphicCharacterSetGlobalIdentifier() );
                mdr.addTriplet( cmrReferenceTriplet );

                // Add this to the Resource Environment Group of the document
                Document document = resManager.getDataStream().getDocument();
                document.getResourceEnvironmentGroup().addMapDataResource( mdr );
            }
        }
        catch ( IOException except )
        {
            // IOExceptions from building or storing the resource become an IFException.
            throw new IFException( "Failed to store color management resource to object container.", except );
        }
    }

    /**
     * Indicates whether the AFPDocumentHandler is generating a temporary document for use with AFP to AFP conversions
     * 
     * @return set to true when the document is a temporary document for AFP to AFP conversion
     */
    public boolean getIsTemporaryDocumentForAFPConversion()
    {
        // Only stores and returns the flag; nothing in this handler reads it.
        return mIsTemporaryDocumentForAFPConversion;
    }

    /**
     * Indicates that the AFPDocumentHandler instance is being used to create a temporary document that will be used for AFP
     * to AFP conversions.
     * 
     * @param isTemporaryDocumentForAFPConversion
     *            when set to true AFPDocumentHandler instance is generating a temporary document for AFP to AFP conversions.
     */
    public void setIsTemporaryDocumentForAFPConversion( boolean isTemporaryDocumentForAFPConversion )
    {
        mIsTemporaryDocumentForAFPConversion = isTemporaryDocumentForAFPConversion;
    }

    /**
     * Refresh modes for doMediumMapLogic, each with a lower-case external id used by getInstance
     * and toString.
     */
    public static enum OutputControlRefresh
    {
        /**
         * Kein Refresh, DEFAULT.
         */
        NONE( OUTPUT_CONTROL_REFRESH_NONE.toLowerCase() ),

        /**
         * Refresh bei jeder neuen PageSequenz.
         */
        PAGE_GROUP( OUTPUT_CONTROL_REFRESH_PAGE_GROUP.toLowerCase() ),

        /**
         * Refresh bei jedem neuen Blatt.
         */
        SHEET( OUTPUT_CONTROL_REFRESH_SHEET.toLowerCase() );

        private static final OutputControlRefresh DEFAULT = NONE;

        private final String mID;

        private OutputControlRefresh( String id )
        {
            this.mID = id;
        }

        /**
         * Ermittle Fachobjekt anhand ID. Bei NULL Rueckgabe der Default-Instanz. Moegliche Ergebnisse sind NONE, PAGE_GROUP,
         * SHEET
         * 
         * @param id
         * @return
         */
        public static OutputControlRefresh getInstance( String id )
        {
            // Matching ignores case, for example "Sheet" gives SHEET and "document" gives
            // PAGE_GROUP; null and unknown ids give the default NONE.
            OutputControlRefresh result;
            if ( id == null )
            {
                result = DEFAULT;
            }
            else
            {
                String cooked = id.toLowerCase();
                if ( cooked.equals( OUTPUT_CONTROL_REFRESH_NONE ) )
                {
                    result = NONE;
                }
                else if ( cooked.equals( OUTPUT_CONTROL_REFRESH_PAGE_GROUP ) )
                {
                    result = PAGE_GROUP;
                }
                else if ( cooked.equals( OUTPUT_CONTROL_REFRESH_SHEET ) )
                {
                    result = SHEET;
                }
                else
                {
                    result = DEFAULT;
                }
            }
            return result;
        }

        @Override
        public String toString()
        {
            // Returns the external id, so NONE prints as "none" and PAGE_GROUP as "document".
            return mID;
        }
    }

    /**
     * Resource-Namen auf 8 Stellen normieren (expandieren oder abschneiden)
     */
    private String normalizeResourceName( String name )
    {
        // Pads or cuts to exactly 8 characters, for example "OVL1" becomes "OVL1    " and
        // "OVERLAY123" becomes "OVERLAY1" with a debug message.
        final int FIXED_RESOURCE_NAME_LENGTH = 8;
        if ( name.length() == FIXED_RESOURCE_NAME_LENGTH )
        {
            return name;
        }
        if ( name.length() > FIXED_RESOURCE_NAME_LENGTH )
        {
            Debug.message( "Resource name '" + name + "' is longer than 8 characters - will be shortened", 3 );
            return name.substring( 0, 8 );
        }
        else
        {
            StringBuilder sb = new StringBuilder( name );
            for ( int i = name.length(); i < FIXED_RESOURCE_NAME_LENGTH; i++ )
            {
                sb.append( ' ' );
            }
            return sb.toString();
        }
    }

    private URI createURI( String uriText ) throws IOException
    {
        try
        {
            // A null text gives a null URI, which callers pass on as an absent base or resource.
            return ( uriText == null ) ? null : new URI( uriText );
        }
        catch ( URISyntaxException e )
        {
            // Syntax errors are turned into IOException so callers can handle them like I/O
            // failures.
            throw new IOException( "Could not create URI from: " + uriText + " (" + e.getMessage() + ")", e );
        }
    }

    @Override
    public CommonDocumentHandler getParent()
    {
        // Parent handler supplying the output control processor, page size, finishing and resource
        // mappers; null until setParent is called.
        return this.mParent;
    }

    public void setParent( CommonDocumentHandler parent )
    {
        this.mParent = parent;
    }
    
    private CommonDocumentHandler mParent;
}
