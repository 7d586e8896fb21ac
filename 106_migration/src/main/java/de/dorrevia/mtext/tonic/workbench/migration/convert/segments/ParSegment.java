/*
 * Turns the raw text of one paragraph into a Par element. Text pieces are collected with
 * appendText, processText hands the joined text to the inline command processor, which fills the
 * span segment list, and build then creates the Par with an optional numbering reference and style
 * and builds each span into it. The order appendText, processText, build is required: without
 * processText, or with no text at all, build only logs a warning and adds nothing.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.segments;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.workbench.migration.convert.commandhandlers.InlineCommandProcessor;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.numbering.NumberingState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ParSegment implements RootSegment
{
  private final InlineCommandProcessor mInlineCommandProcessor;

  private StyleSegment                 mStyleSegment;

  private final StringBuilder          mUnprocessedTextBuilder               = new StringBuilder();

  private List<SpanSegment>            mSpanSegments;

  private String                       mStyleNameReference;

  private NumberingState               mMergedNumberingState;

  private NumberingRef                 mNumberingReference;

  private final static Log LOG = LogFactory.getLog( ParSegment.class );


  public ParSegment( InlineCommandProcessor fontState )
  {
    mInlineCommandProcessor = fontState;
  }

  public void appendText( String text )
  {
    // Pieces are joined with a single space, so "Hello" and "world" become "Hello world".
    if( mUnprocessedTextBuilder.length() > 0 )
    {
      mUnprocessedTextBuilder.append( " " );
    }

    mUnprocessedTextBuilder.append( text );

  }

  @Override
  public void build( ContainerElement container )
  {
    // A null container, or no spans because processText was not called or produced nothing, ends
    // the build here without adding a paragraph.
    if( container == null || mSpanSegments == null || mSpanSegments.size() <= 0 )
    {
      LOG.warn( String.format( "Build     >              ParSegment@%s has nothing to build: %s", Integer.toHexString( Objects.hash( this ) ), toString().replaceAll( System.lineSeparator(), "" ) ) );
      return;
    }

    Par.Builder parBuilder = Par.builder( container );

    if( mNumberingReference != null )
    {

      parBuilder.setNumberingRef( mNumberingReference );
    }

    // the referenced style name becomes the parent of the paragraph style
    if( mStyleNameReference != null )
    {
      // An empty style segment is created so that a referenced style name can still be attached
      // when the paragraph has no style of its own.
      if( mStyleSegment == null )
      {
        mStyleSegment = new StyleSegment( null, null, null, null );
      }
      mStyleSegment.getNewOrExistingParStyle().setParentName( mStyleNameReference );
    }

    // The style is attached only if the segment reports it is worth building; otherwise the
    // paragraph carries no style, even when a parent name was set above.
    if( mStyleSegment != null && mStyleSegment.isWorthBuilding() )
    {
      LOG.trace( String.format( "Build     >              Building %s", mStyleSegment.toString().replaceAll( System.lineSeparator(), "" ) ) );
      // The style is built against the paragraph instance before parBuilder.build() completes it.
      parBuilder.setStyle( (Style) mStyleSegment.build( (Par) parBuilder.getBuiltInstance() ) );
    }

    Par par = (Par) parBuilder.build();

    // Spans are built only after the Par is complete, each as a child of that paragraph, in list
    // order.
    for( SpanSegment spanSegment : mSpanSegments )
    {
      LOG.trace( String.format( "Build     >              Building %s", spanSegment.toString().replaceAll( System.lineSeparator(), "" ) ) );

      spanSegment.build( par );
    }

  }

  public NumberingState getMergedNumberingState()
  {
    return mMergedNumberingState;
  }

  public String getStyleReference()
  {
    return mStyleNameReference;
  }

  public boolean hasStyleReference()
  {
    return mStyleNameReference != null ? true : false;
  }

  /**
   * The text buffer is not cleared, so a second call passes the full text to the processor again
   * with the same span list.
   */
  public void processText()
  {
    if( mUnprocessedTextBuilder.length() > 0 )
    {
      if( mSpanSegments == null )
      {
        mSpanSegments = new ArrayList<>();
      }
      mInlineCommandProcessor.parseText( mUnprocessedTextBuilder.toString(), mSpanSegments );
    }
  }

  /**
   * Sets the numbering reference applied to the built paragraph.
   * 
   * @param numberingReference
   */
  public void setNumberingReference( NumberingRef numberingReference )
  {
    mNumberingReference = numberingReference;
  }

  public void setNumberingState( NumberingState mergedNumberingState )
  {
    mMergedNumberingState = mergedNumberingState;
  }

  public void setStyle( StyleSegment style )
  {
    mStyleSegment = style;
  }

  public void setStyleNameReference( String name )
  {
    mStyleNameReference = name;
  }

  @Override
  public String toString()
  {
    return String.format( "ParSegment [mStyleSegment=%s, mUnprocessedTextBuilder=%s, mSpanSegments=%s, mStyleReference=%s, mMergedNumberingState=%s, mNumberingReference=%s]", mStyleSegment, mUnprocessedTextBuilder, mSpanSegments, mStyleNameReference, mMergedNumberingState, mNumberingReference );
  }
}
