/*
 * Creates the NumberingView for a list item's numbering on the current line. The numbering text is
 * taken from the word context when the command is built. When the formatter configuration enables
 * accessibility, the view also gets the numbering id, level, type and, if set, the start value.
 * Unordered numbering types ask to be centered vertically on the line.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.format.command.context.WordCommandContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.line.loader.SpanWordContext;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.view.NumberingView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.proptypes.ListNumberingType;

/**
 * Line command for a numbering.
 */
public class NumberingCommand extends AbstractLineCommand<NumberingView, WordCommandContext, SpanWordContext> {
    private final Level mLevel;
    private final String mText;
    private final String mNumberingId;
    private final int mNumberingLevel;
    private final ListNumberingType mNumberingType;
    private final Integer mNumberingStart;


    NumberingCommand(WordCommandContext contentContext, String numberingId, int numberingLevel, ListNumberingType numberingType, Integer numberingStart, Level level) {
        super(contentContext, -1);
        // The text is captured from the word context once, at construction. The view and the
        // localized name both use this stored value.
        mText = contentContext.getSpanContext().getWord();

        mNumberingId = numberingId;
        mNumberingLevel = numberingLevel;
        mNumberingType = numberingType;
        mLevel = level;
        mNumberingStart = numberingStart;
    }

    @Override
    protected NumberingView doCreateContentView(ViewFactory viewFactory, LineFormatterContext lineContext) {
        NumberingView result = viewFactory.appendNumbering(lineContext.getLineView(), getSpanContext().getFormatPosition(), mLevel, mText);

        // Without accessibility enabled, the view carries only position, level and text; none of
        // the id, level, type or start properties are set.
        if (lineContext.getFormatterConfiguration().isAccessibilityEnabled()) {
            ViewPropertiesHandler.setElementId(result, mNumberingId);
            ViewPropertiesHandler.setNumberingLevel(result, mNumberingLevel);
            ViewPropertiesHandler.setNumberingType(result, mNumberingType);
            // A null start leaves the start property unset on the view.
            if (mNumberingStart != null) {
                ViewPropertiesHandler.setNumberingStart(result, mNumberingStart);
            }
        }

        return result;
    }


    @Override
    public boolean isCenterVertically() {
        // unordered numbering types are centered vertically
        if (mNumberingType != ListNumberingType.NONE && !mNumberingType.isOrdered()) {
            return true;
        }
        return false;
    }

    @Override
    public String getLogInfo() {
        return "Numbering " + mNumberingId;
    }

    @Override
    public String getLocalizedName() {
        // The localized name includes both the numbering id and the numbering text captured at
        // construction.
        return FormatterMessagesService.Instance.get().lineElementNumbering(mNumberingId, mText);
    }
}
