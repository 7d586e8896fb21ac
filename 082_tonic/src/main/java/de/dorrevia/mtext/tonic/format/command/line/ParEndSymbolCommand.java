package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.view.symbols.Symbol;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

/**
 * Special symbol command to render the special 'formatter-based content' symbol
 * at the end of the associated paragraph.
 * 
 */
public class ParEndSymbolCommand extends SymbolCommand
{
	/**
	 * Construct new instance.
	 */
	protected ParEndSymbolCommand(OffsetCommandContext contentContext,
			Symbol symbol, SymbolView view, int spanItemId)
	{
		super (contentContext, symbol, spanItemId);
		// The view is handed in by the caller and stored directly as the created view.
		mCreatedView = view;
		// This symbol is always marked as formatter-based content.
		setIsFormatterBasedContent(true);
	}

	@Override
	public String getLocalizedName()
	{
		return FormatterMessagesService.Instance.get().parEndSymbol();
	}
}
