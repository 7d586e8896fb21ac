package de.dorrevia.mtext.fop.render.afp;

import de.dorrevia.fop.render.UnsupportedValueException;
import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.editor.model.OutputControl;
import de.dorrevia.mtext.editor.model.PageSide;
import de.dorrevia.mtext.fop.render.DocumentStatus;
import de.dorrevia.mtext.fop.render.OutOfRangeException;
import de.dorrevia.mtext.fop.render.OutputTrayMapper;
import de.dorrevia.mtext.fop.render.PaperSourceMapper;

import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.render.intermediate.IFDocumentHandler;

/**
 * Contains the current document add changeable status as seen by the renderer.
 * <p>
 * For AFP these status additionally contain the orientation and the finishing status.
 * </p>
 */
public class AFPStatus
    extends DocumentStatus
{
    /** The logger. */
    private static final Log log = LogFactory.getLog( AFPStatus.class );

    /** The default output tray id, if not mapped. */
    private static final String DEFAULT_OUTPUT_TRAY = "0";

    /**
     * The maximum number of copies accepted by the formatter.
     */
    private static final int MAX_NUMBER_OF_COPIES = 127;

    /** The current orientation. */
    private Boolean mIsLandscape = null;

    /** The current finishing preset. */
    private String mFinishingPreset = null;
    /**
     * The current finishing start flag.
     * <p>
     * This is a hint that a change to a new finished set has to be indicated. But notice that this value will
     * stay set for every sequence or page level if not changed.
     * </p>
     */
    private boolean mIsFinishingStart = false;

    /**
     * Creates a new empty status.
     * 
     * @param documentHandler the intermediate document handler used by this status
     */
    public AFPStatus( IFDocumentHandler documentHandler )
    {
        super( documentHandler );
    }

    /**
     * Creates a new status with the given settings.
     * 
     * @param documentHandler the intermediate format document handler
     * @param outputTrayMapper the output tray mapper
     * @param paperSourceMapper the mapper for the paper sources
     * @param outputControl control for the output (default output tray)
     * @param isLandscape true if this is a landscape page
     * @throws OutOfRangeException if the default output tray-id in the output control is not valid.
     * @throws UnsupportedValueException if output tray mapper or paper mapper has mapped a value not understood by this status
     */
    public AFPStatus( IFDocumentHandler documentHandler,
            AfpPaperSourceMapper paperSourceMapper,
            OutputTrayMapper outputTrayMapper,
            OutputControl outputControl,
            boolean isLandscape )
    throws OutOfRangeException, UnsupportedValueException
    { 
        super( documentHandler, paperSourceMapper, outputTrayMapper, outputControl );
        // Orientation is set only after the superclass constructor succeeds, and that constructor
        // may throw for invalid tray or mapping values.
        setLandscape( isLandscape );
    }

    /* (non-Javadoc at super class)
     * @see de.dorrevia.mtext.fop.render.DocumentStatus#setPaperSourceByMapper(java.lang.String)
     */
    @Override
    public DocumentStatus setPaperSourceByMapper( String paperSource ) throws UnsupportedValueException
    {
        try 
        {
            // If the generic mapping succeeds, the AFP fallback below is not consulted.
            return super.setPaperSourceByMapper( paperSource );
        }
        catch ( UnsupportedValueException e )
        {
            // If the medium map cannot be mapped, accept here if at least a listed paper source could be used here
            if ( paperSource != null && !paperSource.isEmpty() )
            {
                // Null or empty names rethrow the exception. This way the default entry stored
                // under the null key never makes an unknown source acceptable.
                PaperSourceMapper mapper = getPaperSourceMapper();
                if ( mapper instanceof AfpPaperSourceMapper )
                {
                    AfpPaperSourceMapper afpMapper = ( AfpPaperSourceMapper )mapper;
                    // Returning this accepts the name and leaves the status unchanged.
                    if ( afpMapper.getMappedPaperSource( paperSource ) != null )
                        return this;
                }
            }
            
            // ...if no listed paper source could be found.
            throw e;
        }
    }

    /**
     * Returns the page orientation.
     * 
     * @return the page orientation (expected null at begin of a document or group, depending on the intermediate formatter implementation)
     */
    public Boolean isLandscape()
    {
        // Null is distinct from false here and in equals, but statusChanged treats null as
        // portrait.
        return mIsLandscape;
    }

    /**
     * Sets the page orientation.
     * 
     * @param isLandscape
     */
    public void setLandscape( Boolean isLandscape )
    {
        mIsLandscape = isLandscape;
    }

    /**
     * Returns the current finishing preset.
     * 
     * @return the finishing preset.
     */
    public String getFinishingPreset()
    {
        return mFinishingPreset;
    }
    
    /**
     * Returns true if the finishing processes should start a new print package.
     * 
     * @return true if the finishing processes should start a new print package
     */
    public boolean isFinishingStart()
    {
        return mIsFinishingStart;
    }
    
    /**
     * Set finishing data.
     * 
     * @param finishingPreset the actual finishing preset
     * @param isFinishingStart Will be true if the current finishing processes should start a new print package.
     */
    public void setFinishing( String finishingPreset, boolean isFinishingStart )
    {
        mFinishingPreset = finishingPreset;
        mIsFinishingStart = isFinishingStart;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // The hash covers the same three fields that equals compares, on top of the superclass
        // hash.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Objects.hash( mFinishingPreset, mIsFinishingStart, mIsLandscape );
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
            return true;
        // The class comparison means a subclass instance is never equal to an AFPStatus.
        if ( !super.equals( obj ) || getClass() != obj.getClass() )
            return false;
        AFPStatus other = ( AFPStatus )obj;
        return Objects.equals( mFinishingPreset, other.mFinishingPreset ) 
                && mIsFinishingStart == other.mIsFinishingStart
                && Objects.equals( mIsLandscape, other.mIsLandscape );
    }

    /* (non-Javadoc at super class)
     * @see de.dorrevia.mtext.fop.render.DocumentStatus#statusChanged(de.dorrevia.mtext.fop.render.DocumentStatus)
     */
    @Override
    public boolean statusChanged( DocumentStatus newStatus )
    {
        // If no new status were provided, it cannot be changed
        if ( newStatus == null )
            return false;

        // Generic parameters
        if ( super.statusChanged( newStatus ) )
            return true;
        
        // The type check runs only after the generic comparison, so a foreign status with changed
        // generic fields returns true without throwing.
        if ( !( newStatus instanceof AFPStatus ) )
            throw new IllegalArgumentException( "AFPStatus cannot be compared to " + newStatus.getClass() );

        AFPStatus newAFPStatus = ( AFPStatus )newStatus;
        
        // A null orientation counts as portrait, so going from null to false is not reported as a
        // change.
        boolean newLandscape = newAFPStatus.mIsLandscape == null ? false : newAFPStatus.mIsLandscape;
        boolean actualLandscape = mIsLandscape == null ? false : mIsLandscape;

        if ( newLandscape != actualLandscape )
            return true;
    
        // Localize the finishing, but only if it has not set the start flag
        // Notice that the start flag will stay true for all new areas until the
        // finishing changes.
        if ( !Objects.equals( mFinishingPreset, newAFPStatus.mFinishingPreset ) 
                || newAFPStatus.mIsFinishingStart )
            return true; 

        // This is reached only when orientation and preset match and the new status has no start
        // flag. A set start flag reports a change every time, even with the same preset.
        return false;
    }

    /* (non-Javadoc at super class)
     * @see de.dorrevia.mtext.fop.render.DocumentStatus#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder( super.toString() );
        result.append( " landscape=" );
        result.append( isLandscape() );
        result.append( " finishingPreset=" );
        result.append( getFinishingPreset() );
        // The start marker is appended only when the flag is set.
        if ( isFinishingStart() )
            result.append( "(start)" );
        return result.toString();
    }
    
    /**
     * Returns the default output tray id.
     * 
     * @return the default output tray id
     */
    protected String getDefaultOutputTray()
    {
        // This tray id is used when the output tray is not mapped.
        return DEFAULT_OUTPUT_TRAY;
    }
    
    /* (non-Javadoc at super class)
     * @see de.dorrevia.mtext.fop.render.DocumentStatus#getMaxNumberOfCopies()
     */
    @Override
    protected int getMaxNumberOfCopies()
    {
        // At most 127 copies are accepted for AFP output.
        return MAX_NUMBER_OF_COPIES;
    }

    /**
     * Translates a duplex mode into an AFP duplex code for the AM command.
     * 
     * @param duplexMode the duplex mode
     * @return the duplex code for the IPDS downstream AM command (or null if not applicable)
     */
    public Integer translateDuplexMode( DuplexMode duplexMode )
    {
        // Null gives null without a log entry. Only an unknown non-null mode is logged.
        if ( duplexMode == null )
            return null;

        Integer result;
        switch ( duplexMode )
        {
        // Semi-duplex and duplex share the same code for the same edge.
        case SEMI_DUPLEX_LONG_EDGE:
        case DUPLEX_LONG_EDGE:
            // Return the duplex code for front and back side at the same stack
            result = 2;
            break;
        case DUPLEX_SHORT_EDGE:
        case SEMI_DUPLEX_SHORT_EDGE:
            // Return the duplex code for front and back side at the same stack, rotated
            result = 3;
            break;
        case SIMPLEX:
            result = 1;
            break;
        // Any enum value not listed above is logged and translated to null.
        default:
            log.warn( "Unknown duplex mode '" + duplexMode + "' - discarding" );
            result = null;
            break;
        }
        return result;
    }

    /**
     * Translates a page side into an AFP page side code for the AM command.
     * 
     * @param pageSide the page side mode
     * @return the page side code for the IPDS downstream AM command (or null if not applicable)
     */
    public Integer translatePageSide( PageSide pageSide )
    {
        if ( pageSide == null )
            return null;

        Integer result;
        switch ( pageSide )
        {
        // The codes are not contiguous: FRONT is 1, NEXT is 2 and BACK is 4.
        case NEXT:
            // Continue on the next print document
            result = 2;
            break;
        case FRONT:
            result = 1;
            break;
        case BACK:
            result = 4;
            break;
        default:
            log.warn( "Unknown page side '" + pageSide + "' - discarding" );
            result = null;
            break;
        }
        return result;
    }
}
