/*
 * Builds line-formatting command objects, and the context objects they carry, through static
 * methods only. Most builders share one pattern. A LineFormatPosition is derived from an offset
 * and an existing span context, then wrapped with that span's font metrics in a span context.
 * HorizontalSpacingOperators are created, seeded with the single-space width and, for text, reset
 * against that text. The span context and spacing operators are then paired in an offset or word
 * command context that goes to the command constructor. Inline images and fields are first sized
 * through ImageDimensionHandler and get font metrics adjusted to their box height, while
 * LoaderDependencies bundles the shared managers with the list that collects commands.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.NoteType;
import de.dorrevia.mtext.tonic.dom.marker.PageCount;
import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.format.CaseCorrectionManager;
import de.dorrevia.mtext.tonic.format.PartialFormatterImage;
import de.dorrevia.mtext.tonic.format.PartialFormatterInlineField;
import de.dorrevia.mtext.tonic.format.command.context.InlineFieldCommandContext;
import de.dorrevia.mtext.tonic.format.command.context.InlineImageCommandContext;
import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.format.command.context.WordCommandContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.dimension.ImageDimensionHandler;
import de.dorrevia.mtext.tonic.format.dimension.ImageDimensionUtils;
import de.dorrevia.mtext.tonic.format.dimension.StyleDimensionHandler;
import de.dorrevia.mtext.tonic.format.helper.FormattingDetails;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.line.helpers.ElementFontMetricsContainer;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.format.line.helpers.HorizontalSpacingOperators;
import de.dorrevia.mtext.tonic.format.line.loader.LoaderDependencies;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.format.line.loader.SpanWordContext;
import de.dorrevia.mtext.tonic.format.marker.MarkerLoaderCommandsStrategy;
import de.dorrevia.mtext.tonic.format.marker.MarkerNumberingCommandStrategy;
import de.dorrevia.mtext.tonic.format.marker.MarkerPageCommandStrategy;
import de.dorrevia.mtext.tonic.format.marker.NotesManager;
import de.dorrevia.mtext.tonic.resource.ImageManager;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.proptypes.CharIndices;
import de.dorrevia.mtext.tonic.view.proptypes.ListNumberingType;
import de.dorrevia.mtext.tonic.view.proptypes.Point;
import de.dorrevia.mtext.tonic.view.symbols.Symbol;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Static factory holding no state, so every method can be called in any order. Callers get a fresh
 * command and fresh context objects each time, except where a passed-in context or span context is
 * reused as is.
 */
public class CommandFactory
{
    private CommandFactory()
    {
        // empty constructor to disallow instantiation
    }

    /**
     * Bundles the formatter context, the part instance, the managers and the caller's command list
     * into one LoaderDependencies. Commands produced with these dependencies are collected in
     * commandsTarget, so the caller keeps ownership of that list.
     */
    public static LoaderDependencies createLoaderDependencies(LineFormatterContext lineContext,
                                                              AbstractPartInstance instance,
                                                              NotesManager notesManager,
                                                              ImageManager imageManager,
                                                              CaseCorrectionManager caseCorrectionManager,
                                                              List<LineCommand> commandsTarget)
    {
        return new LoaderDependencies( lineContext, instance, notesManager, imageManager, caseCorrectionManager, commandsTarget );
    }

    /**
     * Derives dependencies for another part instance from an existing bundle. Line context, notes
     * manager and image manager are carried over, but the case correction manager is set to null.
     * A new empty list is used, so commands collected with the result do not land in the pattern's
     * list.
     */
    public static LoaderDependencies createDependenciesWithInstance( LoaderDependencies pattern, AbstractPartInstance currentInstance )
    {
        return new LoaderDependencies( pattern.getLineContext(),
                                       currentInstance,
                                       pattern.getNotesManager(),
                                       pattern.getImageManager(),
                                       null,
                                       new ArrayList<>() );
    }

    /**
     * Marker commands take an offset context only, with no text of their own.
     */
    public static MarkerCommand createMarkerCommand( OffsetCommandContext contentContext, Marker marker )
    {
        return new MarkerCommand( contentContext, marker );
    }

    /**
     * Plain marker references resolve through a MarkerLoaderCommandsStrategy built on the given
     * dependencies, so that strategy works with the same managers and line context as the caller.
     */
    public static MarkerRefCommand createMarkerRefCommand( WordCommandContext contentContext,
                                                           MarkerRef marker,
                                                           LoaderDependencies dependencies )
    {
        MarkerLoaderCommandsStrategy commandsStrategy = new MarkerLoaderCommandsStrategy( dependencies );
        MarkerRefCommand markerCommand = new MarkerRefCommand( contentContext, marker, commandsStrategy );
        return markerCommand;
    }

    /**
     * Page references get a strategy built without arguments, unlike the plain and numbering
     * variants next to it.
     */
    public static MarkerRefCommand createMarkerPageRefCommand( WordCommandContext contentContext,
                                                               MarkerPageRef marker )
    {
        return new MarkerRefCommand( contentContext, marker, new MarkerPageCommandStrategy() );
    }

    /**
     * Numbering references share one context object between the command and its strategy, which is
     * built on that same contentContext.
     */
    public static MarkerRefCommand createMarkerNumberingRefCommand( WordCommandContext contentContext,
                                                                    MarkerNumberingRef marker )
    {
        return new MarkerRefCommand( contentContext, marker, new MarkerNumberingCommandStrategy( contentContext ) );
    }

    /**
     * Wraps the inline part of a note. The note item, its id and its type are passed through
     * unchanged, and isMainInlineCommand is only forwarded.
     */
    public static NoteInlineCommand createNoteInlineCommand( WordCommandContext contentContext, SpanItem note, boolean isMainInlineCommand, int spanItemId, NoteType noteType )
    {
        return new NoteInlineCommand( contentContext, note, isMainInlineCommand, spanItemId, noteType );
    }

    /**
     * Joins an already built inline command and body command under one context. Both parts must
     * exist before this is called.
     */
    public static NoteCommand createNoteCommand( WordCommandContext contentContext, NoteInlineCommand inline, NoteBodyCommand body )
    {
        return new NoteCommand( contentContext, inline, body );
    }

    /**
     * The span item id comes from the page-number item itself rather than from the caller.
     */
    public static PageNumberCommand createPageNumberCommand( PageNumber spanItem, OffsetCommandContext contentContext )
    {
        return new PageNumberCommand( spanItem, contentContext, spanItem.getSpanItemId() );
    }

    /**
     * Same as the page-number builder: the id is read from the PageCount item.
     */
    public static PageCountCommand createPageCountCommand( PageCount spanItem, OffsetCommandContext contentContext )
    {
        return new PageCountCommand( spanItem, contentContext, spanItem.getSpanItemId() );
    }

    /**
     * Ties the command to the view that the referenced marker relates to, with a caller-given span
     * item id.
     */
    public static MarkerPageNumberCommand createMarkerPageNumberCommand( OffsetCommandContext contentContext,
                                                                         ParentedView markerRelatedView,
                                                                         int spanItemId,
                                                                         MarkerPageRef marker )
    {
        return new MarkerPageNumberCommand( contentContext, markerRelatedView, spanItemId, marker );
    }

    /**
     * The numbering text arrives already resolved as a string, and the command takes the word
     * context given.
     */
    public static MarkerNumberingCommand createMarkerNumberingCommand( WordCommandContext contentContext,
                                                                       ParentedView markerRelatedView,
                                                                       int spanItemId,
                                                                       String numberingText )
    {
        return new MarkerNumberingCommand( contentContext, markerRelatedView, spanItemId, numberingText );
    }

    /**
     * Convenience overload that always marks the text as not a pending word.
     */
    public static TextCommand createTextCommand( WordCommandContext contentContext, Data textFromData, int spanItemId )
    {
        return createTextCommand( contentContext, false, textFromData, spanItemId );
    }

    /**
     * All text command creation in this factory funnels through this method, including copies and
     * offset-based text.
     */
    public static TextCommand createTextCommand( WordCommandContext contentContext, boolean isPendingWord, Data dataElement, int spanItemId )
    {
        return new TextCommand( contentContext, isPendingWord, dataElement, spanItemId );
    }

    /**
     * The hyphen positions are passed through unchanged, so they must match the text held in
     * contentContext.
     */
    public static HyphenableTextCommand createHyphenableTextCommand( WordCommandContext contentContext,
                                                                     boolean isPendingWord,
                                                                     CharIndices hyphens,
                                                                     Data dataElement,
                                                                     int spanitemId )
    {
        return new HyphenableTextCommand( contentContext, isPendingWord, hyphens, dataElement, spanitemId );
    }

    /**
     * Builds a fresh word context for the text at the given offset. The resulting command is never
     * flagged as a pending word.
     */
    public static HyphenableTextCommand createHyphenableTextCommandFrom( String text,
                                                                         int offset,
                                                                         SpanOffsetContext spanContext,
                                                                         CharIndices hyphens,
                                                                         Data dataElement,
                                                                         int spanitemId )
    {
        WordCommandContext context = createCommandContextFrom( text, offset, spanContext );
        return createHyphenableTextCommand( context, false, hyphens, dataElement, spanitemId );
    }

    /**
     * Keeps the font metrics of the given span context and moves only the position. The new
     * LineFormatPosition is built from the offset and the existing position, so the result
     * describes the same span at another offset.
     */
    public static SpanOffsetContext createSpanContext( int spanOffset, SpanOffsetContext spanContext )
    {
        LineFormatPosition formatPosition = new LineFormatPosition( spanOffset, spanContext.getFormatPosition() );
        return new SpanOffsetContext( formatPosition, spanContext.getFontMetrics() );
    }

    /**
     * Same route as the hyphenable variant, but without hyphen positions: new word context at
     * offset, then the default non-pending text command.
     */
    public static TextCommand createTextCommandFrom( String text, int offset, SpanOffsetContext spanContext, Data dataElement, int spanItemId )
    {
        return createTextCommand( createCommandContextFrom( text, offset, spanContext ), dataElement, spanItemId );
    }

    /**
     * Uses an empty string placed at the span's own offset, so the command measures as no text.
     */
    public static EmptyContentCommand createEmptyContentCommand( SpanOffsetContext spanContext, int spanItemId )
    {
        EmptyContentCommand result = new EmptyContentCommand( createCommandContextFrom( "", spanContext.getSpanOffset(), spanContext ), spanItemId );
        // define one invisible char index
        result.addInvisibleCharIndicesFromOffset( spanContext.getSpanOffset(), false );
        return result;
    }

    /**
     * Numbering text has no offset inside a span. Its position is built from the span and part
     * instance directly, and spacing is reset against the numbering text so its width reflects
     * that string.
     */
    public static NumberingCommand createNumberingCommand( String text,
                                                           FontMetricsContainer metrics,
                                                           Span span,
                                                           String numberingId,
                                                           int numberingLevel,
                                                           AbstractPartInstance instance,
                                                           ListNumberingType numberingType,
                                                           Integer numberingStart,
                                                           Level level )
    {
        // The word context carries the numbering text itself, together with the caller's metrics.
        SpanWordContext spanContext = new SpanWordContext( text, new LineFormatPosition( span, instance ), metrics );
        HorizontalSpacingOperators spacingOperators = CommandFactory.createSpacingOperators( metrics, text );
        // The word-context overload of createCommandContext is chosen here, so the command
        // receives a WordCommandContext.
        return new NumberingCommand( CommandFactory.createCommandContext( spanContext, spacingOperators ),
                                     numberingId,
                                     numberingLevel,
                                     numberingType,
                                     numberingStart, level );
    }

    /**
     * Resets the spacing value on the passed context's operators before building the command. This
     * mutates the caller's context, so any text-based spacing previously stored there is cleared
     * for every other user of that context as well.
     */
    public static TrailingSpacesCommand createTrailingSpacesCommand( WordCommandContext commandContext, int spanItemId )
    {
        commandContext.getSpacingOperators().resetSpacingValue();
        return new TrailingSpacesCommand( commandContext, spanItemId );
    }

    /**
     * Splits trailing spaces off an existing command. The new context sits at the end of the
     * original text and keeps the original span item id, so both commands point at the same span
     * item.
     */
    public static TrailingSpacesCommand createTrailingSpacesCommandFrom( String spaces, AbstractLineCommand originalCommand, int originalTextLength )
    {
        WordCommandContext commandContext = createSeparatedCommandContextFrom( spaces, originalCommand.getSpanContext(), originalTextLength );
        return createTrailingSpacesCommand( commandContext, originalCommand.getSpanItemId() );
    }

    /**
     * Places the added text so that it ends where the original text ended. For a span offset of
     * 10, an original length of 6 and three added spaces, the offset is 10 + 6 − 3 = 13, covering
     * offsets 13 to 15. originalTextLength must be at least the added length, or the offset falls
     * before the span's start.
     */
    public static WordCommandContext createSeparatedCommandContextFrom( String addedText, SpanOffsetContext originalSpanContext, int originalTextLength )
    {
        int newTextLength = addedText.length();
        int offset = originalSpanContext.getSpanOffset() + originalTextLength - newTextLength;
        return createCommandContextFrom( addedText, offset, originalSpanContext );
    }

    /**
     * Pairs a span context with spacing operators without copying either. The command shares both
     * objects with the caller.
     */
    public static OffsetCommandContext createCommandContext( SpanOffsetContext spanContext, HorizontalSpacingOperators spacingOperators )
    {
        return new OffsetCommandContext( spanContext, spacingOperators );
    }

    /**
     * Word-context counterpart of the previous method. Overload resolution on SpanWordContext
     * versus SpanOffsetContext decides which context type callers get.
     */
    public static WordCommandContext createCommandContext( SpanWordContext spanContext, HorizontalSpacingOperators spacingOperators )
    {
        return new WordCommandContext( spanContext, spacingOperators );
    }

    /**
     * Central step for positioned text. It moves the position to the offset, puts the text and
     * original metrics in a new word context, and builds spacing measured against that text, so a
     * command made here never shares spacing state with the source context.
     */
    public static WordCommandContext createCommandContextFrom( String text, int offset, SpanOffsetContext spanContext )
    {
        LineFormatPosition formatPosition = new LineFormatPosition( offset, spanContext.getFormatPosition() );
        SpanWordContext newSpanContext = createSpanContext( text, formatPosition, spanContext.getFontMetrics() );

        HorizontalSpacingOperators spacingOperators = createSpacingOperators( spanContext.getFontMetrics(), text );
        return createCommandContext( newSpanContext, spacingOperators );
    }

    /**
     * Reuses the given span context as is and adds spacing that holds only the single-space width,
     * with no text-based reset.
     */
    public static OffsetCommandContext createCommandContextFrom( SpanOffsetContext spanContext )
    {
        HorizontalSpacingOperators spacingOperators = createSpacingOperators( spanContext.getFontMetrics() );
        return createCommandContext( spanContext, spacingOperators );
    }

    /**
     * Tabs get spacing seeded only with the single-space width. Their width is not derived from
     * any text at creation.
     */
    public static TabCommand createTabCommand( Tab tab, SpanOffsetContext spanContext, int spanItemId )
    {
        OffsetCommandContext commandContext = createCommandContext( spanContext,
                                                                    createSpacingOperators( spanContext.getFontMetrics() ));
        return new TabCommand( commandContext, tab, spanItemId );
    }

    /**
     * Unlike createTabCommand, no span item id is taken from the caller and a fixed −1 is passed.
     * The result is a NumberingTabCommand typed as a plain TabCommand.
     */
    public static TabCommand createNumberingTabCommand( SpanOffsetContext spanContext, Level level )
    {
        OffsetCommandContext commandContext = createCommandContext( spanContext,
                                                                    createSpacingOperators( spanContext.getFontMetrics() ));
        return new NumberingTabCommand( commandContext, level, -1 );
    }

    /**
     * Same context set-up as tabs. leftBrace is only forwarded to the command.
     */
    public static MarkerBraceCommand createMarkerBraceCommand( boolean leftBrace, SpanOffsetContext spanContext, int spanItemId )
    {
        OffsetCommandContext commandContext = createCommandContext( spanContext,
                                                                    createSpacingOperators( spanContext.getFontMetrics() ));
        return new MarkerBraceCommand(commandContext, leftBrace, spanItemId);
    }

    /**
     * Picks a Unicode bidi isolate control. An opening brace uses RLI for right-to-left text and
     * LRI for any other direction, while a closing brace always uses PDI, whatever direction is
     * given.
     */
    public static BidiBraceCommand createBidiBraceCommand( TextDirection direction,
                                                           boolean leftBrace,
                                                           SpanOffsetContext spanContext,
                                                           int spanItemId )
    {
        Symbol symbol;
        if( leftBrace )
        {
            if( direction == TextDirection.RTL )
            {
                symbol = Symbol.RLI;
            }
            else
            {
                symbol = Symbol.LRI;
            }
        }
        else
        {
            symbol = Symbol.PDI;
        }
        // Spacing for the brace is seeded with the single-space width only, not measured against
        // the chosen symbol.
        OffsetCommandContext commandContext = createCommandContext( spanContext,
                                                                    createSpacingOperators( spanContext.getFontMetrics() ));
        return new BidiBraceCommand(commandContext, symbol, spanItemId);
    }

    /**
     * Symbol and view are forwarded unchanged. Spacing again holds only the single-space width.
     */
    public static ParEndSymbolCommand createParEndSymbolCommand( SpanOffsetContext spanContext,
                                                                 Symbol symbol,
                                                                 SymbolView view,
                                                                 int spanItemId )
    {
        OffsetCommandContext commandContext = createCommandContext( spanContext,
                                                                    createSpacingOperators( spanContext.getFontMetrics() ));
        return new ParEndSymbolCommand( commandContext, symbol, view, spanItemId );
    }

    /**
     * Same context pattern as a fixed tab, with no Tab definition passed.
     */
    public static MutableTabCommand createMutableTabCommand( SpanOffsetContext spanContext, int spanItemId )
    {
        return new MutableTabCommand(
                createCommandContext( spanContext, createSpacingOperators( spanContext.getFontMetrics() ) ),
                spanItemId );
    }

    /**
     * Moves the position to the offset and measures spacing against the soft hyphen symbol. Both
     * hyphen kinds therefore start with the width of that symbol.
     */
    public static HyphenCommand createHyphenCommand( int offset, SpanOffsetContext spanContext, int spanItemId )
    {
        OffsetCommandContext context = createCommandContext(
                createSpanContext( offset, spanContext ),
                createSpacingOperators( spanContext.getFontMetrics(), Symbol.SOFT_HYPHEN.toString()) );
        return new HyphenCommand( context, spanItemId );
    }

    /**
     * Identical context to createHyphenCommand. Only the extra renderFormatterSymbols flag
     * differs.
     */
    public static SoftHyphenCommand createSoftHyphenCommand( int offset, SpanOffsetContext spanContext, int spanItemId, boolean renderFormatterSymbols )
    {
        OffsetCommandContext context = createCommandContext(
                createSpanContext( offset, spanContext ),
                createSpacingOperators( spanContext.getFontMetrics(), Symbol.SOFT_HYPHEN.toString()) );
        return new SoftHyphenCommand( context, spanItemId, renderFormatterSymbols );
    }

    /**
     * Takes the span context directly, with no command context or spacing operators.
     */
    public static NewLineCommand createNewLineCommand( SpanOffsetContext spanContext, int spanItemId )
    {
        return new NewLineCommand( spanContext, spanItemId );
    }

    /**
     * Sizes the image against the line width and current line height. The height limit is the
     * region height, and the box is checked against the region before the command is built.
     */
    public static InlineImageCommand createInlineImageCommand( SpanOffsetContext spanContext,
                                                               InlineImage image,
                                                               ImageMetadata metadata,
                                                               LineFormatterContext lineContext,
                                                               FormattingDetails formatterContext )
    {
        // Break dimension is the full line width and the line height of the surrounding font. For
        // example, a 400 wide line in a 14 high font gives 400 × 14.
        Point breakDimension = Point.valueOf( lineContext.getLineWidth(),
                                              spanContext.getFontMetrics().getLineHeight() );
        Point regionSize = formatterContext.getRegionSize();
        // Width is capped by the line, height by the region, so a tall image can exceed the line
        // height but not the region through this limit.
        Point maxSize = Point.valueOf( breakDimension.getX(), regionSize.getY() );
        ImageDimensionHandler dimensions = new ImageDimensionHandler( image.getStyle(),
                                                                      new StyleDimensionHandler( image.getStyle() ),
                                                                      breakDimension,
                                                                      maxSize,
                                                                      metadata );
        // Must run before getImageBoxSize, since the box size is computed here.
        dimensions.initImageDimensions();
        Point size = dimensions.getImageBoxSize();
        // Only sizes that fail the region check reach the overflow handling below.
        if( !ImageDimensionUtils.isValidSize( regionSize, size ) )
        {
            // Records whether the height is what overflows. Too much height is reported even when
            // horizontal overflow would otherwise allow the image.
            boolean exceedingHeight = regionSize.getY() < size.getY();
            AbstractContainer parentContainer = ElementFinder.getParentContainer( image );
            // The overflow setting is read from the image's parent container, not from the image
            // style. The cast assumes the property holds a HorizontalOverflow.
            HorizontalOverflow horizontalOverflow = (HorizontalOverflow) parentContainer.getStyle()
                                                                   .getProperty( OverflowProperties.HORIZONTAL_OVERFLOW );
            // Reports the image with its box size and the region name when overflow is set to
            // ERROR or the height overflows. If the call returns, shrinking still follows.
            if( horizontalOverflow.equals( HorizontalOverflow.ERROR ) || exceedingHeight )
            {
                PartialFormatterImage.elementTooBig( image,
                                                     formatterContext.getCurrentRegionName(),
                                                     dimensions.getImageBoxSize(),
                                                     regionSize );
            }
            // Replaces both the break dimension and the maximum with the region size, then shrinks
            // the image into it. For a region of 300 × 200 and an image of 500 × 100, the image is
            // shrunk to fit 300 × 200.
            dimensions.updateBreakDimension( regionSize, regionSize );
            dimensions.shrinkToFit();
        }
        // Final box height, after any shrinking, drives the font metrics of the image's span, so
        // line height follows the image.
        SpanOffsetContext imageSpanContext = createElementSpanContext( spanContext,
                                                                       dimensions.getImageBoxHeight( true, true ) );
        InlineImageCommandContext commandContext = new InlineImageCommandContext( imageSpanContext,
                                                                                  image,
                                                                                  BaseContext.checkBase( null ),
                                                                                  dimensions );
        return new InlineImageCommand( commandContext );
    }

    /**
     * Sizes an inline field from the font metrics. It fills the available width at line height, or
     * is square at line height when PartialFormatterInlineField judges it a square element.
     */
    public static InlineFieldCommand createInlineFieldCommand( SpanOffsetContext spanContext,
                                                               AbstractInlineField field,
                                                               LineFormatterContext lineContext )
    {
        // we init the image dimensions with the font metrics
        int height = spanContext.getFontMetrics().getLineHeight();

        Style<AbstractInlineField> style = field.getStyle();

        // Uses the available horizontal space, not the full line width as the image builder does.
        Point breakDimension = Point.valueOf( lineContext.getAvailableSpaceHorizontal(), height );
        Point preferredSize = breakDimension;
        Stretch stretch = Stretch.SCALE_TO_FILL;

        boolean checkbox = PartialFormatterInlineField.isSquareElement( spanContext, field, breakDimension );
        // For a line height of 14, a square element prefers 14 × 14 and keeps its aspect ratio
        // instead of being scaled to fill.
        if( checkbox )
        {
            preferredSize = Point.valueOf( height, height );
            stretch = Stretch.KEEP_ASPECT_RATIO;
        }

        // Width of 'M' in the current font, passed to the dimension handler as the em unit.
        int em = spanContext.getFontMetrics().getCharWidth( 'M' );
        ImageDimensionHandler dimensions = new ImageDimensionHandler( style,
                                                                      new StyleDimensionHandler( style ),
                                                                      em,
                                                                      checkbox,
                                                                      breakDimension,
                                                                      preferredSize,
                                                                      stretch );
        // Dimensions must be initialised before the box height is read for the span context below.
        dimensions.initImageDimensions();

        SpanOffsetContext imageSpanContext = createElementSpanContext( spanContext,
                                                                       dimensions.getImageBoxHeight( true, true ) );

        InlineFieldCommandContext commandContext = new InlineFieldCommandContext( imageSpanContext, dimensions, field );

        return new InlineFieldCommand( commandContext );
    }

    /**
     * Rebuilds a text command from an existing one with the same position, metrics, data element
     * and span item id. The copy is always non-pending, whatever the original was.
     */
    public static TextCommand createTextCommandCopy( TextCommand command )
    {
        SpanWordContext spanContext = command.getContext().getSpanContext();
        // Builds a new spacing-operators object from the original's, so the copy does not hold the
        // same instance.
        HorizontalSpacingOperators spacingOperatorsCopy =
                new HorizontalSpacingOperators( command.getContext().getSpacingOperators() );

        // Text is taken from the command's current text, converted to a String. It may differ from
        // the text stored in the original span context.
        SpanWordContext newSpanContext = createSpanContext( command.getText().toString(), spanContext.getFormatPosition(), spanContext.getFontMetrics() );
        return createTextCommand( createCommandContext( newSpanContext, spacingOperatorsCopy ),
                                  command.getDataElement(),
                                  command.getSpanItemId() );
    }

    /**
     * Plain constructor wrapper for word contexts. The objects passed in are used as given.
     */
    public static SpanWordContext createSpanContext( String text, LineFormatPosition formatPosition, FontMetricsContainer fontMetrics )
    {
        return new SpanWordContext( text, formatPosition, fontMetrics );
    }

    /**
     * Plain constructor wrapper for offset contexts without text.
     */
    public static SpanOffsetContext createSpanContext( LineFormatPosition formatPosition, FontMetricsContainer fontMetrics )
    {
        return new SpanOffsetContext( formatPosition, fontMetrics );
    }

    private static SpanOffsetContext createElementSpanContext( SpanOffsetContext defaultSpanContext, int elementHeight )
    {
        FontMetricsContainer defaultFontMetrics = defaultSpanContext.getFontMetrics();
        int delta = elementHeight - defaultFontMetrics.getLineHeight();
        FontMetricsContainer elementFontMetrics = new ElementFontMetricsContainer( defaultFontMetrics,
                                                                                  delta,
                                                                                  defaultFontMetrics.getLineHeightOverride() );
        return new SpanOffsetContext( defaultSpanContext.getFormatPosition(), elementFontMetrics );
    }

    /**
     * Seeds new operators with the single-space width of these metrics. Every other spacing
     * builder in this factory starts from here.
     */
    public static HorizontalSpacingOperators createSpacingOperators( FontMetricsContainer fontMetrics )
    {
        HorizontalSpacingOperators horizontalSpacing = new HorizontalSpacingOperators();
        int singleSpaceWidth = HorizontalSpacingOperators.getSingleSpaceWidth( fontMetrics );
        horizontalSpacing.setSingleSpaceWidth( singleSpaceWidth );
        return horizontalSpacing;
    }

    /**
     * Adds a reset against the text after seeding, so the operators start from that text's spacing
     * in these metrics.
     */
    private static HorizontalSpacingOperators createSpacingOperators( FontMetricsContainer fontMetrics, String text )
    {
        HorizontalSpacingOperators spacingOperators = createSpacingOperators( fontMetrics );
        spacingOperators.resetSpacingValueBasedOn( text, fontMetrics );
        return spacingOperators;
    }

    /**
     * Adds a caller-given block width on top of the single-space seed instead of measuring text.
     */
    public static HorizontalSpacingOperators createPredefinedSpacingOperators( FontMetricsContainer fontMetrics, int blockWidth )
    {
        HorizontalSpacingOperators spacingOperators = createSpacingOperators( fontMetrics );
        spacingOperators.addBlockWidth( blockWidth );
        return spacingOperators;
    }

    /**
     * Groups the given commands under one span context. Both flags are only forwarded, and the
     * collection is passed through without copying.
     */
    public static UnwrappedSpanCompoundCommand createUnwrappedLineCompoundCommand( Collection<LineCommand> commands,
                                                                                   SpanOffsetContext spanContext,
                                                                                   boolean designerFormatting,
                                                                                   boolean wrapContinue )
    {
        return new UnwrappedSpanCompoundCommand( commands, spanContext, designerFormatting, wrapContinue );
    }
}
