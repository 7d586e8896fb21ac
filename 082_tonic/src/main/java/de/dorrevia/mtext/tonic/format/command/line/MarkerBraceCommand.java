package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.view.symbols.Symbol;

/**
 * Command to display a marker brace symbol.
 */
public class MarkerBraceCommand extends SymbolCommand {

    /**
     * Create the {@link MarkerBraceCommand instance} to render symbol.
     *
     * @param contentContext information about position in DOM
     * @param leftBrace      {@link Symbol#MARKER_LEFT_BRACE left brace} if <code>true</code>
     *                       or {@link Symbol#MARKER_RIGHT_BRACE right brace} otherwise
     * @param spanItemId     id of the span item
     */
    protected MarkerBraceCommand(OffsetCommandContext contentContext, boolean leftBrace, int spanItemId) {
        // leftBrace selects MARKER_LEFT_BRACE, otherwise MARKER_RIGHT_BRACE.
        super(contentContext, (leftBrace ? Symbol.MARKER_LEFT_BRACE : Symbol.MARKER_RIGHT_BRACE), spanItemId);
    }

    /**
     * @return width of character for curly braces
     */
    @Override
    public int getWidth() {

        // The width is the span font's width for the brace character. The inherited width is used
        // only when no symbol is set.
        if (mSymbol != null) {
            FontMetricsContainer spanFontMetrics = getContext().getSpanContext().getFontMetrics();
            return spanFontMetrics.getCharWidth(mSymbol.getChar());
        }

        return super.getWidth();
    }

    /**
     * @return height of character corresponding to the command representing curly braces
     */
    @Override
    public int getHeight() {

        // The height is the span's full line height rather than the glyph height, so the brace
        // takes the height of the line.
        if (mSymbol != null) {
            FontMetricsContainer spanFontMetrics = getContext().getSpanContext().getFontMetrics();
            return spanFontMetrics.getLineHeight();
        }

        return super.getHeight();
    }

    @Override
    public String getLocalizedName() {
        // The name is the brace character itself.
        return String.valueOf(mSymbol.getChar());
    }
}
