package de.dorrevia.mtext.tonic.workbench.migration.convert.segments;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.numbering.NumberingState;

import java.util.List;

/**
 * 
 * 
 * represents style information of a segment
 * 
 * 
 */
public class StyleSegment
{


    //-- Class Fields ------------------------------------

    private static final Log LOG = LogFactory.getLog( StyleSegment.class );



    //-- Fields ----------------------------------

    private final NumberingState mNumberingState;

    private ParStyle.Builder mParStyleBuilder;

    private SpanStyle.Builder mSpanStyleBuilder;

    // the language of a styled text element should
    // be stored as a span style

    private final Language mLanguage;


    //-- Operations --------------------------------------


    /**
     * copy constructor
     */
    public StyleSegment( StyleSegment other )
    {
        // A null source gives a segment with no builders, no numbering state and no language.
        this( other != null ? other.mParStyleBuilder : null, other != null ? other.mSpanStyleBuilder : null, other != null
            ? other.mNumberingState
            : null, other != null ? other.mLanguage : null );
    }



    public StyleSegment( final ParStyle.Builder styleProps, final SpanStyle.Builder spanStyleBuilder,
        NumberingState numberingState, Language language )
    {
        // copy the given builders into fresh ones

        if ( styleProps != null )
        {
            // Fresh builders are used, so later changes made through this segment never alter the
            // source segment's builders. Name and parent name are carried over only when non-null.
            mParStyleBuilder = new ParStyle.Builder();
            ( (ParStyle) mParStyleBuilder.getBuiltInstance() ).copyProperties( (AbstractStyle) styleProps.getBuiltInstance() );

            String name = ( (ParStyle) styleProps.getBuiltInstance() ).getName();

            if ( name != null )
            {
                mParStyleBuilder.setName( name );
            }

            String parentName = ( (ParStyle) styleProps.getBuiltInstance() ).getParentName();

            if ( parentName != null )
            {
                mParStyleBuilder.setParentName( parentName );
            }
        }

        if ( spanStyleBuilder != null )
        {
            mSpanStyleBuilder = new SpanStyle.Builder();
            ( (SpanStyle) mSpanStyleBuilder.getBuiltInstance() ).copyProperties( (AbstractStyle) spanStyleBuilder.getBuiltInstance() );

            String name = ( (SpanStyle) spanStyleBuilder.getBuiltInstance() ).getName();

            if ( name != null )
            {
                mSpanStyleBuilder.setName( name );
            }

            String parentName = ( (SpanStyle) spanStyleBuilder.getBuiltInstance() ).getParentName();

            if ( parentName != null )
            {
                mSpanStyleBuilder.setParentName( parentName );
            }
        }

        mLanguage = language;

        // The numbering state is copied as well, not shared with the source.
        mNumberingState = numberingState == null
            ? null
            : new NumberingState( numberingState );
    }



    /**
     * Gets the style builder associated with this style segments. If no builder currently exists, a new one is created as side effect
     * !
     * 
     * @return non-null style properties builder
     */
    public SpanStyle.Builder getNewOrExistingSpanStyle()
    {
        if ( mSpanStyleBuilder == null )
        {
            mSpanStyleBuilder = SpanStyle.builder();
        }
        return mSpanStyleBuilder;
    }



    /**
     * Gets the style builder associated with this style segments. If no builder currently exists, a new one is created as side effect
     * !
     * 
     * @return non-null style properties builder
     */
    public ParStyle.Builder getNewOrExistingParStyle()
    {
        if ( mParStyleBuilder == null )
        {
            mParStyleBuilder = ParStyle.builder();
        }
        return mParStyleBuilder;
    }



    /**
     * Gets the style builder associated with this style segments.
     * 
     * @return style properties builder, may be null
     */
    public ParStyle.Builder getParStyleBuilder()
    {
        return mParStyleBuilder;
    }



    /**
     * Gets the style builder associated with this style segments.
     * 
     * @return style properties builder, may be null
     */
    public SpanStyle.Builder getSpanStyleBuilder()
    {
        return mSpanStyleBuilder;
    }



    /**
     * Checks if this style segment carries a non-empty paragraph style, a non-empty span style or a language.
     * 
     * @return true if worth building
     */
    public boolean isWorthBuilding()
    {
        // A language alone makes the segment worth building, even when both styles are absent or
        // empty.
        return ( mParStyleBuilder != null && !( (ParStyle) mParStyleBuilder.getBuiltInstance() ).isEmpty() ) ||
            isSpanStyleWorthBuilding() ||
            mLanguage != null;
    }



    /**
     * Builds the paragraph style of this segment for the given paragraph. The span style (with the language, if any) is built as well
     * with the paragraph style as its parent.
     * 
     * @param styleElement paragraph the style belongs to
     * @return Paragraph style
     */
    public ParStyle build( final Par styleElement )
    {
        // Set the parent style of the span style (special Tonic case) and build it
        if ( ( isSpanStyleWorthBuilding() && isSpanStyleBuilt() ) || mLanguage != null )
        {
            // This point is reached when the span style has properties and is not already among
            // the paragraph style's child styles, or whenever a language is set. A language forces
            // a span style builder into existence, because the language is stored as a span style.
            if ( mLanguage != null )
            {
                if ( mSpanStyleBuilder == null )
                {
                    mSpanStyleBuilder = SpanStyle.builder();
                }

                mSpanStyleBuilder.setLanguage( mLanguage );
            }

            LOG.trace(
                String.format(
                    "Build     >         Building %s",
                    ( (SpanStyle) mSpanStyleBuilder.getBuiltInstance() )
                        .toString()
                        .replaceAll( System.lineSeparator(), "" ) ) );

            // The paragraph style becomes the span style's parent. A paragraph style builder is
            // created here if none exists yet.
            mSpanStyleBuilder.setParentElementStyle( (AbstractStyle) this.getNewOrExistingParStyle().getBuiltInstance() );
            mSpanStyleBuilder.build();
        }

        LOG.trace(
            String.format(
                "Build     >         Building %s",
                ( (ParStyle) mParStyleBuilder.getBuiltInstance() ).toString().replaceAll( System.lineSeparator(), "" ) ) );

        // Build it (finally!)
        return (ParStyle) ( (ParStyle.Builder) (Object) mParStyleBuilder.setElement( styleElement ) ).build();
    }



    private boolean isSpanStyleWorthBuilding()
    {
        return mSpanStyleBuilder != null && !( (SpanStyle) mSpanStyleBuilder.getBuiltInstance() ).isEmpty();
    }



    public NumberingState getNumberingState()
    {
        return mNumberingState;
    }



    /**
     * Returns false only when the span style instance is already one of the paragraph style's
     * child styles. It returns true when there is no paragraph style builder or no child style
     * list.
     */
    private boolean isSpanStyleBuilt()
    {
        if ( mParStyleBuilder != null )
        {
            Iterable<Style<?>> childElementsStylesIterable = ( (ParStyle) mParStyleBuilder.getBuiltInstance() ).getChildElementsStyles();

            if ( childElementsStylesIterable != null )
            {
                // The cast requires the returned Iterable to be a List. Any other type throws
                // ClassCastException.
                List<Style<?>> childElementsStyles = (List<Style<?>>)childElementsStylesIterable;

                if ( childElementsStyles.contains( mSpanStyleBuilder.getBuiltInstance() ) )
                {
                    return false;
                }
            }
        }

        return true;
    }



    @Override
    public String toString()
    {
        return String.format(
            "StyleSegment [mNumberingState=%s, mParStyleBuilder=%s, mSpanStyleBuilder=%s]",
            mNumberingState,
            mParStyleBuilder != null
                ? mParStyleBuilder.getBuiltInstance()
                : null,
            mSpanStyleBuilder != null
                ? mSpanStyleBuilder.getBuiltInstance()
                : null );
    }
}
