/*
 * Places a bidi brace symbol as formatter-based content; its localized name is the symbol's own
 * character, and it always reports zero width.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.view.symbols.Symbol;

public class BidiBraceCommand extends SymbolCommand {

	public BidiBraceCommand(final OffsetCommandContext contentContext, Symbol symbol, int spanItemId) {
		super(contentContext, symbol, spanItemId);
		setIsFormatterBasedContent(true);
	}

	@Override
	public String getLocalizedName() {
		return String.valueOf(mSymbol.getChar());
	}

	/**
	 * A bidi brace takes no horizontal space.
	 * @return always 0
	 */
	@Override
	public int getWidth() {
		return 0;
	}
}
