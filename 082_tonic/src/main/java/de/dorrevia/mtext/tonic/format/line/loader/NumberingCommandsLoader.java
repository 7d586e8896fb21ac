/*
 * Turns the numbering level of a span into line commands. A numbering command holds the symbol
 * text and a list type derived from the level definition. Image bullets also get an inline image
 * command, and a tab command follows when the level uses a tab separator. load runs
 * registerNumberingMainSymbol before registerNumberingTab so the tab comes after the symbol, then
 * switches the loader state to SPAN. A space separator is appended to the symbol text rather than
 * added as its own command. Bullet image load failures are reported as non-fatal element errors,
 * while a pending resource load propagates to the caller.
 */
package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.style.InlineImageStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PropertiesFactory;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.ImageDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.LevelDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SymbolDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.command.line.NumberingCommand;
import de.dorrevia.mtext.tonic.format.command.line.TabCommand;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.format.helper.FormattingDetails;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.line.loader.state.LoaderState;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.view.proptypes.ListNumberingType;

/**
 * A loader for numbering commands (including the space/tab behind a numbering element)
 *
 */
public class NumberingCommandsLoader extends AbstractCommandsLoader {

    NumberingCommandsLoader(LoaderDependencies dependencies) {
        super(dependencies);
    }

    /**
     * The two register steps must run in this order, because commands are added in sequence and
     * the tab has to follow the symbol it separates.
     */
    public LoaderState load(NumberingLoaderInput input) throws ResourceLoaderException, MissingFontException {
        // first add the command which contains the "numbering" symbol itself
        registerNumberingMainSymbol(input);

        // then register the tab behind the numbering symbol (if defined) as a separate command
        registerNumberingTab(input);

        // The returned state has its loader changed to SPAN, so loading proceeds with the span
        // itself once the numbering commands are in place.
        return input.getLoadingStatus().changeLoader(CommandCollection.Loader.SPAN);
    }

    void registerNumberingMainSymbol(NumberingLoaderInput input) throws ResourceLoaderException, MissingFontException {
        Level level = input.getLevel();
        LevelDefinition levelDefinition = level.getDefinition();
        String numberingText = levelDefinition.getNumberingTextRepresentation();
        // Only the SPACE separator is handled here; TAB gets its own command in
        // registerNumberingTab, and NONE adds nothing.
        boolean spaceSeparator = level.getSeparator() == SeparatorType.SPACE;

        // a space separator is appended to the numbering text
        if (spaceSeparator) {
            // For example, a text representation "1." becomes "1. ", so the space is measured and
            // drawn as part of the numbering command.
            numberingText += " ";
        }

        NumberingType numberingType = levelDefinition.getNumberingType();
        // numberingStart stays null unless a NUMBERING definition starts at a value other than 1:
        // a start value of 3 gives 3, and a start value of 1 gives null. listType keeps NONE for
        // NumberingType.NONE.
        Integer numberingStart = null;
        ListNumberingType listType = ListNumberingType.NONE;

        // derive the list type from the numbering type and its format
        switch (numberingType) {
            case CHAR_SYMBOL:
                // This cast assumes a CHAR_SYMBOL level definition is a SymbolDefinition; any
                // other class throws ClassCastException.
                SymbolDefinition symbolDefinition = (SymbolDefinition) levelDefinition;
                switch (symbolDefinition.getBulletSymbol()) {
                    // BULLET and ARROW both map to DISC, so the two symbols share one list type.
                    case BULLET:
                    case ARROW:
                        listType = ListNumberingType.DISC;
                        break;
                    case CIRCLE:
                        listType = ListNumberingType.CIRCLE;
                        break;
                    case SQUARE:
                        listType = ListNumberingType.SQUARE;
                        break;
                    default:
                        // fallback if we don't support it - just draw the text
                        listType = ListNumberingType.NONE;
                }
                break;

            case IMAGE:
                listType = ListNumberingType.IMAGE;
                break;

            case NUMBERING:
                // This cast assumes a NUMBERING level definition is a TextDefinition, just as the
                // CHAR_SYMBOL branch does with SymbolDefinition.
                TextDefinition textDefinition = (TextDefinition) levelDefinition;
                if (textDefinition.getStartValue() != 1) {
                    numberingStart = textDefinition.getStartValue();
                }
                switch (textDefinition.getFormat()) {
                    case NONE:
                        listType = ListNumberingType.NONE;
                        break;
                    case ARABIC_NUMERALS:
                    // ASTERISKS is grouped with arabic numerals and gets the NUMBER list type.
                    case ASTERISKS:
                        listType = ListNumberingType.NUMBER;
                        break;
                    case LATIN_ALPHABET_LOWER:
                        listType = ListNumberingType.LETTER;
                        break;
                    case LATIN_ALPHABET_UPPER:
                        listType = ListNumberingType.CAPITAL_LETTER;
                        break;
                    case ROMAN_NUMERALS:
                        listType = ListNumberingType.ROMAN;
                        break;
                    case ROMAN_NUMERALS_LOWER:
                        listType = ListNumberingType.ROMAN_LOW;
                        break;
                    default:
                        // fallback if we don't support it - just draw the text
                        listType = ListNumberingType.NONE;
                        break;
                }
                break;
            case NONE:
                break;
            default:
                listType = ListNumberingType.NONE;
                break;
        }

        // The text passed here already includes any appended space. The numbering id and level are
        // read through the input from the numbering reference of the span's parent content
        // element.
        NumberingCommand text = CommandFactory.createNumberingCommand(numberingText, input.getFontMetrics(), input.getSpan(),
                input.getNumberingId(), input.getNumberingLevel(), getCurrentInstance(), listType, numberingStart, level);
        add(text);

        // in case we have an image bullet we also need to create a command which contains this image
        if (NumberingType.IMAGE.equals(numberingType)) {
            // For image bullets the numbering command is added first and the image command after
            // it. The symbol therefore precedes the image in the command sequence.
            String imageUri = ((ImageDefinition) levelDefinition).getUri();

            // The image element is built here under a new empty span and is not taken from the
            // document. It only carries the URI, alt text and an empty inline image style into the
            // image command.
            SpanItemParent dummySpan = (SpanItemParent) Span.builder(null).build();
            Style symbolStyle = (Style) InlineImageStyle.builder().build();
            InlineImage lineImage = (InlineImage) ((InlineImage.Builder) ((InlineImage.Builder) ((InlineImage.Builder) InlineImage
                    .builder(dummySpan).setUri(imageUri)).setAlt("'*'")).setStyle(symbolStyle)).build();

            // that's our best approximation we can get
            LineFormatPosition formatPosition = new LineFormatPosition(input.getSpan(), getCurrentInstance());
            // The image command is positioned at the start of the input span and uses the
            // numbering font metrics.
            SpanOffsetContext spanContext = CommandFactory.createSpanContext(formatPosition, input.getFontMetrics());

            // the bullet image gets the line height of the text, the width keeps the aspect ratio of the image
            UnitValue height = PropertiesFactory.createUnitValueInMPT(input.getFontMetrics().getLineHeight());
            FolderName baseFolder = BaseContext.checkBase(null);
            try {
                ImageMetadata original = mDependencies.getImageManager().loadResource(AbstractImage.ImageResourceKey.create(baseFolder, imageUri));
                // The width keeps the original aspect ratio: width = line height × original width
                // / original height, in cm. For example, an original of 2 cm by 1 cm with a 0.5 cm
                // line height gives a width of 1 cm.
                UnitValue width = UnitValue.valueOf(height.getValue(UnitValue.Unit.CM) / original.getHeight().getValue(UnitValue.Unit.CM)
                        * original.getWidth().getValue(UnitValue.Unit.CM), UnitValue.Unit.CM);
                // The original URI, both resolutions and the pixelated-scaling flag are kept. Only
                // the width and height are replaced.
                ImageMetadata imageMetadata = new ImageMetadata(original.getAbsoluteURI(), width, height, original.getHorizontalResolution(),
                        original.getVerticalResolution(), original.isScalePixelated());
                FormattingDetails formattingDetails = mDependencies.getFormatter().getFormattingDetails();
                add(CommandFactory.createInlineImageCommand(spanContext, lineImage, imageMetadata, getLineContext(), formattingDetails));
            } catch (ResourceLoadPendingException e) {
                // A pending load is rethrown to the caller instead of being reported as an element
                // error.
                throw e;
            } catch (ResourceLoaderException e) {
                // Any other load failure is passed to the global handler as a non-fatal element
                // error. The numbering command added above remains, but no image command is added.
                ElementException exception = new ElementException(lineImage, e.getMessage(), e);
                exception.setFatal(false);
                ElementException.globalHandler(exception);
            }
        }

        // The line context is flagged even when the bullet image failed to load, because the
        // failure is handled above and does not leave this method.
        getLineContext().setIsNumberingProcessed(true);
    }

    /**
     * Adds a tab command directly after the numbering symbol if the level uses a tab separator.
     *
     * @param input input data needed for the loading process
     * @throws MissingFontException if the font of the numbering cannot be found
     *
     */
    void registerNumberingTab(NumberingLoaderInput input) throws MissingFontException {
        Level level = input.getLevel();
        // Only the TAB separator produces a command here; a SPACE separator was already appended
        // to the numbering text.
        if (SeparatorType.TAB.equals(level.getSeparator())) {
            // The tab gets an empty-text context at the start of the input span, using the
            // numbering font metrics.
            SpanWordContext spanContext = CommandFactory.createSpanContext("", new LineFormatPosition(input.getSpan(), getCurrentInstance()),
                    input.getFontMetrics());
            TabCommand tabCommand = CommandFactory.createNumberingTabCommand(spanContext, level);
            // The tab is marked as formatter-based content, like the other commands the formatter
            // generates.
            tabCommand.setIsFormatterBasedContent(true);
            add(tabCommand);
        }
    }

}
