package de.dorrevia.mtext.tonic.workbench.migration.convert.segments;

import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * represents a mtext3 'span' element and it's contents
 * 
 *
 */
public class SpanSegment
{


    //-- inner classes -----------------------------------


    /**
     * 
     * content element that can be built inside a span
     */
    public static interface SpanChildSegment
    {

        void build( Span spanElement );
    }



    public static class TextSegment implements SpanChildSegment
    {

        private final String mText;


        TextSegment( final String text )
        {
            mText = text;
        }



        @Override
        public void build( Span spanElement )
        {
            final Text.Builder textBuilder = Text.builder( spanElement );
            textBuilder.setText( mText );
            textBuilder.build();
        }
    }



    public static class DataSegment implements SpanChildSegment
    {

        private final String mExpression;


        public DataSegment( String expression )
        {
            mExpression = expression;
        }



        @Override
        public void build( Span spanElement )
        {
            final Data.Builder dataBuilder = Data.builder( spanElement );
            dataBuilder.setExpression( mExpression );
            dataBuilder.build();
        }
    }



    //-- Fields ------------------------------------------

    private SpanStyle.Builder mSpanStyleBuilder;

    private NoteSegment mNoteSegment;

    /**
     * Text and data children, in the order they were added. This order is the output order in
     * build.
     */
    private final List<SpanChildSegment> mSpanChildSegments = new ArrayList<>();

    private final StringBuffer mTempText = new StringBuffer();


    //-- Operations ----------------------------------------

  /*
   * 
   * 
   * Adds a single character to textual content.
   * 
   * @param c character
   */
    public void addChar( final char c )
    {
        mTempText.append( c );
    }



    /**
     * Add data expression
     * 
     * @param expr
     */
    public void addData( final String expr )
    {
        // Text gathered so far is turned into a child before the data expression is added, so the
        // children keep input order. Without this, preceding text would land after the expression.
        flushTempText();

        mSpanChildSegments.add( new DataSegment( expr ) );
    }



    /**
     * Adds character data to content.
     * 
     * @param text textual content
     */
    public void addText( final String text )
    {
        mTempText.append( text );
    }



    /**
     * Builds this span segment.
     * 
     * @param parParent paragraph which will be parent for spans.
     */
    public void build( final Par parParent )
    {
        // Text added after the last data expression is still only buffered and must become a child
        // here, or it is never built.
        flushTempText();

        // A span with neither children nor a note is not created at all, so empty input adds
        // nothing to the paragraph.
        if ( !mSpanChildSegments.isEmpty() || mNoteSegment != null)
        {
            final Span.Builder spanBuilder = Span.builder( parParent );

            if ( mSpanStyleBuilder != null )
            {
                // This build is only used to test for emptiness. An empty style is never attached
                // to the span.
                final SpanStyle spanStyle = (SpanStyle) mSpanStyleBuilder.build();

                if ( mSpanStyleBuilder != null && !spanStyle.isEmpty() )
                {
                    // The style is bound to the span instance still being built, before the span
                    // itself is built below.
                    final SpanStyle.Builder styleBuilder =
                        (SpanStyle.Builder) (Object) mSpanStyleBuilder.setElement( (Span) spanBuilder.getBuiltInstance() );

                    spanBuilder.setStyle( (Style) styleBuilder.build() );
                }
            }

            final Span spanElement = (Span) spanBuilder.build();

            // The note is built inside the span before any text or data children, so it comes
            // first in the span's content.
            if ( mNoteSegment != null )
            {
                mNoteSegment.buildInside( spanElement );
            }

            if ( !mSpanChildSegments.isEmpty() )
            { // build additional content

                for ( final SpanChildSegment spanChild : mSpanChildSegments )
                {
                    spanChild.build( spanElement );
                }
            }
        }
    }



    /**
     * Flushes existing character data to existing data model instances
     */
    private void flushTempText()
    {
        if ( mTempText.length() > 0 )
        {
            mSpanChildSegments.add( new TextSegment( mTempText.toString() ) );
            // The buffer is reset so the same text cannot become a second child on a later flush.
            mTempText.setLength( 0 );
        }
    }



    /**
     * Gets the style builder for this segment.
     * 
     * @return style builder.
     */
    public SpanStyle.Builder getNewOrExistingStyle()
    {
        if ( mSpanStyleBuilder == null )
        {
            mSpanStyleBuilder = new SpanStyle.Builder();
        }
        return mSpanStyleBuilder;
    }



    /**
     * Sets the note segment for this span. There can only be one note segment per span.
     * 
     * @param note note segment
     */
    public void setNoteSegment( final NoteSegment note )
    {
        this.mNoteSegment = note;
    }



    @Override
    public String toString()
    {
        return String.format(
            "SpanSegment [mStyle=%s, mTempText=%s, mNoteSegment=%s, mContentChildren=%s]",
            mSpanStyleBuilder,
            mTempText,
            mNoteSegment,
            mSpanChildSegments );
    }

}
