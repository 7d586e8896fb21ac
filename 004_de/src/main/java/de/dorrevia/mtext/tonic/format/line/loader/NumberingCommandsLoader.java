/*
 * Turns a numbering level into the commands that open a numbered line. load runs two steps in a
 * fixed order: first the main symbol (a numbering command carrying the text and a list type, plus
 * an inline image command for image bullets), then a tab command when the level's separator is a
 * tab. It returns the loader state switched to the span loader, so the span's own content is
 * loaded next. A space separator needs no separate command because it is appended to the numbering
 * text itself. The line context is marked as numbering-processed once the symbol step finishes.
 */
package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.style.InlineImageStyle;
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

public class NumberingCommandsLoader extends AbstractCommandsLoader {

    NumberingCommandsLoader(LoaderDependencies dependencies) {
        super(dependencies);
    }

    public LoaderState load(NumberingLoaderInput input) throws ResourceLoaderException,
            MissingFontException {
        registerNumberingMainSymbol(input);
        registerNumberingTab(input);
        return input.getLoadingStatus().changeLoader(CommandCollection.Loader.SPAN);
    }

    void registerNumberingMainSymbol(NumberingLoaderInput input) throws ResourceLoaderException,
            MissingFontException {
        Level level = input.getLevel();
        LevelDefinition levelDefinition = level.getDefinition();
        String numberingText = levelDefinition.getNumberingTextRepresentation();
        // A space separator is folded into the text, so "1." becomes "1. "; a tab separator is
        // handled separately by registerNumberingTab.
        boolean spaceSeparator = level.getSeparator() == SeparatorType.SPACE;
        if (spaceSeparator) {
            numberingText = numberingText + " ";
        }
        NumberingType numberingType = levelDefinition.getNumberingType();
        // The start value stays null unless a text definition starts somewhere other than 1; for
        // example, a start of 3 gives 3, while a start of 1 gives null.
        Integer numberingStart = null;
        // NONE remains whenever a numbering type, bullet symbol or text format is not matched by
        // the switches below.
        ListNumberingType listType = ListNumberingType.NONE;
        switch (numberingType) {
            case IMAGE:
                listType = ListNumberingType.IMAGE;
                break;
            case CHAR_SYMBOL:
                switch (((SymbolDefinition) levelDefinition).getBulletSymbol()) {
                    // BULLET and ARROW both map to DISC.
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
                }
                break;
            case NUMBERING:
                TextDefinition textDefinition = (TextDefinition) levelDefinition;
                if (textDefinition.getStartValue() != 1) {
                    numberingStart = textDefinition.getStartValue();
                }
                switch (textDefinition.getFormat()) {
                    case ARABIC_NUMERALS:
                    // ASTERISKS is grouped with Arabic numerals as NUMBER.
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
                }
                break;
        }
        // The numbering command is added for every numbering type, image bullets included; for
        // those it is followed by the image command.
        NumberingCommand text = CommandFactory.createNumberingCommand(numberingText, input.getFontMetrics(),
                input.getSpan(), input.getNumberingId(), input.getNumberingLevel(), getCurrentInstance(), listType,
                numberingStart, level);
        add(text);
        if (NumberingType.IMAGE.equals(numberingType)) {
            String imageUri = ((ImageDefinition) levelDefinition).getUri();
            // A standalone image element with an empty span and default style, carrying the
            // definition's URI, is the element that the image command renders.
            InlineImage lineImage = InlineImage.builder(Span.builder(null).build()).setUri(imageUri).setAlt("'*'")
                    .setStyle(InlineImageStyle.builder().build()).build();
            SpanOffsetContext spanContext = CommandFactory.createSpanContext(new LineFormatPosition(input.getSpan(),
                    getCurrentInstance()), input.getFontMetrics());
            // The bullet's height is set to the font's line height.
            UnitValue bulletEdgeDimension = PropertiesFactory.createUnitValueInMPT(input.getFontMetrics()
                    .getLineHeight());
            FolderName baseFolder = BaseContext.checkBase(null);
            try {
                ImageMetadata original = mDependencies.getImageManager().loadResource(
                        AbstractImage.ImageResourceKey.create(baseFolder, imageUri));
                // The width scales with the height so the aspect ratio is kept. For example, a 0.5
                // cm line height and an image 2 cm high and 4 cm wide give 0.5 / 2 * 4 = 1 cm.
                double width = (bulletEdgeDimension.getValue(UnitValue.Unit.CM) / original.getHeight().getValue(
                        UnitValue.Unit.CM)) * original.getWidth().getValue(UnitValue.Unit.CM);
                // The new metadata keeps the loaded image's URI, resolutions and pixelation flag,
                // but replaces its size with the scaled width and line height.
                ImageMetadata imageMetadata = new ImageMetadata(original.getAbsoluteURI(), UnitValue.valueOf(width,
                        UnitValue.Unit.CM), bulletEdgeDimension, original.getHorizontalResolution(),
                        original.getVerticalResolution(), original.isScalePixelated());
                FormattingDetails formattingDetails = mDependencies.getFormatter().getFormattingDetails();
                add(CommandFactory.createInlineImageCommand(spanContext, lineImage, imageMetadata, getLineContext(),
                        formattingDetails));
            } catch (ResourceLoadPendingException e) {
                throw e;
            } catch (ResourceLoaderException e) {
                // Any other load failure is reported through the global handler as a non-fatal
                // element error. The image command is skipped, but the numbering command stays in
                // place.
                ElementException exception = new ElementException(lineImage, e.getMessage(), e);
                exception.setFatal(false);
                ElementException.globalHandler(exception);
            }
        }
        // This is reached even when the image failed to load, so the line still counts as
        // numbering-processed.
        getLineContext().setIsNumberingProcessed(true);
    }

    void registerNumberingTab(NumberingLoaderInput input) throws MissingFontException {
        Level level = input.getLevel();
        // Only TAB adds a command here, since SPACE was already folded into the numbering text.
        if (SeparatorType.TAB.equals(level.getSeparator())) {
            // The tab's context is built on empty text at the current position in the span.
            SpanWordContext spanContext = CommandFactory.createSpanContext("", new LineFormatPosition(input.getSpan(),
                    getCurrentInstance()), input.getFontMetrics());
            TabCommand tabCommand = CommandFactory.createNumberingTabCommand(spanContext, level);
            tabCommand.setIsFormatterBasedContent(true);
            add(tabCommand);
        }
    }

}
