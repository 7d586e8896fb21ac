package de.dorrevia.mtext.fop.render.afp;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.fop.render.PaperSourceMapper;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.fop.apps.FOURIResolver;
import org.apache.fop.render.intermediate.IFDocumentHandler;

/**
 * Inherited from the generic {@link PaperSourceMapper} to support mapping of IPDS overlays.
 */
public class AfpPaperSourceMapper
    extends PaperSourceMapper
{
    /**
     * The medium map settings.
     * Examples:
     * Reference to a predefined system medium map:
     * <pre>
     * &lt;medium-map name="envelope">
     * &lt;/medium-map></pre>
     * Reference to the user defined ps file in the PRINTERRESOURCES XML node
     * <pre>&lt;medium-map name="DefaultPrinter" resource="/PRINTERRESOURCES/RESOURCE[@name='DefaultPrinter' and @interpreter='ps']"></medium-map></pre>
     * 
     */
    static class MediumMap
    {
        /** Name of the IPDS predefined medium map. */
        String mName;
        
        /** Name of the user defined resource in the PRINTERRESOURCES node. */
        String mResource;

        /** Creates a new medium map definition.*/
        public MediumMap( String name, String resource )
        {
            // The name is required, as checked in getMediumMap. The resource may be null.
            mName = name;
            mResource = resource;
        }
    }

    /**
     * The overlay settings.
     * Example:
     * <pre>&lt;overlay name="Scale2" left="0mm" top="0mm" resource="/PRINTERRESOURCES/RESOURCE[@name='Scale2' and @interpreter='ps']"/></pre>
     */
    static class Overlay
    {
        /** Name of the overlay in the AFP stream. */
        String mName;
        
        /**
         * Resource node identification in the PRINTERRESOURCES node.
         * NULL, if no overlay data will be written by the notification file definition, but it has to exist in a preconfigured location at the printer.
         */
        String mResource;
        
        /** Offset to the left in main direction. */
        int mLeft;
        
        /** Offset to the top in progress direction. */
        int mTop;

        /** Creates a new overlay definition.*/
        public Overlay( String name, String resource, int left, int top )
        {
            // Left and top are already converted to UnitValue.INTERNAL units and rounded to whole
            // numbers.
            mName = name;
            mResource = resource;
            mLeft = left;
            mTop = top;
        }
    }
    
    /**
     * The paper source definition for embedded AFP output.
     */
    static class MappedPaperSource
    {
        /** The medium map definition or null if no medium map (sheet staging device limits) will be set. */
        MediumMap mMediumMap;
        
        /** The non-clipped overlay definition. */
        ArrayList<Overlay> mOverlay;

        /** 
         * Creates a new paper source definition.
         * 
         * @param mediumMap the medium map definition or null if no medium map (sheet staging device limits) will be set.
         * @param overlay the non-clipped overlay definition.
         */
        public MappedPaperSource( MediumMap mediumMap, ArrayList<Overlay> overlay )
        {
            // When built from the configuration, the overlay list is never null but may be empty.
            mMediumMap = mediumMap;
            mOverlay = overlay;
        }
    }

    /** The resource base URI where to find the medium map NULL if not configured. */
    String mMediumMapUri;

    /** The resource base URI where to find the overlays NULL if not configured. */
    String mOverlayUri;
    
    /**
     * Map for medium map settings by identity name. The null entry contains the default definition.
     */
    private final Map<String,MappedPaperSource> mMappedPaperSources = new HashMap<>();

    /**
     * Creates a new AFP paper source mapper.
     * 
     * @param handler The intermediate document handler.
     */
    public AfpPaperSourceMapper( IFDocumentHandler handler )
    {
        super( handler );
    }

    /**
     * Returns the mapped paper source definition for the given paper source.
     * 
     * @param key the mapping key or null to get the default source
     * @return the medium map definition for the given paper source or NULL if none is registered 
     */
    public MappedPaperSource getMappedPaperSource( String key )
    {
        // A null key returns the default entry if one was configured, because HashMap accepts a
        // null key.
        return mMappedPaperSources.get( key );
    }

    /**
     * Returns the medium map URI.
     * 
     * @return the medium map URI
     */
    public String getMediumMapUri()
    {
        return mMediumMapUri;
    }

    /**
     * Returns the overlay base URI.
     * 
     * @return overlayUri the overlay base URI
     */
    public String getOverlayUri()
    {
        return mOverlayUri;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void put( Configuration cfg ) throws ConfigurationException, IOException
    {
        // Passing false to getChild yields null when the element is absent, so an unset base URI
        // stays null.
        Configuration cfgResourceBase = cfg.getChild( "medium-map-base-uri", false );
        if ( cfgResourceBase != null )
        {
            // An element without a value also leaves the URI null. A present value gets a trailing
            // slash appended.
            mMediumMapUri = cfgResourceBase.getValue( null );
            if ( mMediumMapUri != null )
                mMediumMapUri = FOURIResolver.appendTrailingSlash( mMediumMapUri );
        }

        cfgResourceBase = cfg.getChild( "overlay-base-uri", false );
        if ( cfgResourceBase != null )
        {
            mOverlayUri = cfgResourceBase.getValue( null );
            if ( mOverlayUri != null )
                mOverlayUri = FOURIResolver.appendTrailingSlash( mOverlayUri );
        }

        // The default definition is stored under the null key, which is the key
        // getMappedPaperSource(null) reads.
        Configuration cfgDefaultPaperSource = cfg.getChild( "default-mapped-paper-source", false );
        if ( null != cfgDefaultPaperSource )
        {
            MediumMap mediumMap = getMediumMap( cfgDefaultPaperSource );
            ArrayList<Overlay> overlay = getOverlay( cfgDefaultPaperSource );
            MappedPaperSource paperSource = new MappedPaperSource( mediumMap, overlay );
            mMappedPaperSources.put( null, paperSource );
        }

        // Named entries are added in document order, so a later entry with a duplicate name
        // replaces the earlier one.
        Configuration[] cfgPaperSources = cfg.getChildren( "mapped-paper-source" );
        for ( Configuration cfgPaperSource : cfgPaperSources )
            addMappedPaperSource( cfgPaperSource );
        
        // The generic mapper configuration is read only after all AFP entries are registered.
        super.put( cfg );
    }

    /**
     * Add one mapped paper source entry to the internal table.
     * 
     * @param cfgPaperSource the paper source configuration
     * @throws ConfigurationException if the configuration could not fully be read
     * @throws IOException if an I/O error occurred when reading a resource
     */
    private void addMappedPaperSource( Configuration cfgPaperSource )
    throws ConfigurationException, IOException
    {
        String name = cfgPaperSource.getAttribute( "name", null );
        if ( null == name )
            throw new ConfigurationException( "mapped-paper-source configuration attribute 'name=' is missing" );
            
        MediumMap mediumMap = getMediumMap( cfgPaperSource );
        ArrayList<Overlay> overlay = getOverlay( cfgPaperSource );
        
        MappedPaperSource paperSource = new MappedPaperSource( mediumMap, overlay );
        // An existing entry with the same name is overwritten without a warning.
        mMappedPaperSources.put( name, paperSource );
    }

    /**
     * Returns the medium map definition to be used for the given configuration.
     * 
     * @param cfgPaperSource the paper source configuration
     * @return the medium map definition or null if no medium map is defined
     */
    private MediumMap getMediumMap( Configuration cfgPaperSource ) throws ConfigurationException
    {
        MediumMap result = null;

        Configuration cfgMediumMap = cfgPaperSource.getChild( "medium-map", false );
        if ( cfgMediumMap != null )
        {
            // A medium-map element without a name fails the whole configuration. The resource
            // attribute is optional.
            String name = cfgMediumMap.getAttribute( "name", null );
            if ( name == null )
                throw new ConfigurationException( "medium map name is missing" );

            String resource = cfgMediumMap.getAttribute( "resource", null );

            result = new MediumMap( name, resource );
        }

        return result;
    }

    /**
     * Returns the overlay definitions to be used for the given configuration.
     * 
     * @param cfgPaperSource the paper source configuration
     * @return the overlay definition or an empty list overlay if no overlay are defined
     * @throws ConfigurationException if the configuration could not fully be read
     */
    private ArrayList<Overlay> getOverlay( Configuration cfgPaperSource ) throws ConfigurationException
    {
        ArrayList<Overlay> result = new ArrayList<Overlay>();
    
        Configuration[] cfgOverlays = cfgPaperSource.getChildren( "overlay" );
        for ( Configuration cfgOverlay : cfgOverlays )
        {
            String name = cfgOverlay.getAttribute( "name", null );
            if ( name == null )
                throw new ConfigurationException( "overlay name is missing" );
    
            String resource = cfgOverlay.getAttribute( "resource", null );
            // Missing offsets default to "0", which means no offset.
            String left = cfgOverlay.getAttribute( "left", "0" );
            String top = cfgOverlay.getAttribute( "top", "0" );
            
            try {
                result.add
                  ( new Overlay
                    ( name, resource, 
                      parseUnitValueNumber( left, UnitValue.INTERNAL ), 
                      parseUnitValueNumber( top, UnitValue.INTERNAL ) ) );
            } catch ( ParseException e ) {
                // Both offsets are parsed inside this block, so a bad left or top value reports
                // the same error for the overlay.
                throw new ConfigurationException
                  ( "Error parsing overlay element, invalid value (unknown units or invalid number format)", e );
            }
        }
        
        return result;
    }

    /**
     * Parses an UnitValue configuration value. 
     * 
     * @param value the value to parse
     * @param targetUnit the target units
     * @return the value in the target unit
     * @throws ParseException if this is not a valid UnitValue
     */
    private int parseUnitValueNumber( String value, UnitValue.Unit targetUnit )
    throws ParseException
    {
        UnitValue unitValue = UnitValue.parse( value, UnitValue.MGRAF_UNIT );
        // The value is rounded to the nearest whole unit, for example 2.5 becomes 3, and the long
        // from Math.round is cast to int.
        return ( int )Math.round( unitValue.getValue( targetUnit, 0 ) );
    }
}
