package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.symbols.Symbol;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

/**
 * A common base class for commands representing symbols.
 * 
 */
public abstract class SymbolCommand	extends	AbstractLineCommand<SymbolView,
		OffsetCommandContext, SpanOffsetContext>
{
	/**
	 * The symbol represented by this command.
	 */
	protected final Symbol mSymbol;

	/**
	 * SymbolCommand constructor.
	 * 
	 * @param contentContext the line context of the symbol to represent
	 */
	protected SymbolCommand(OffsetCommandContext contentContext, Symbol symbol, 
		int spanItemId)
	{
		super(contentContext, spanItemId);
		this.mSymbol = symbol;
	}

	/**
	 * Create the content view.
	 */
	@Override
	protected SymbolView doCreateContentView(ViewFactory viewFactory, 
		LineFormatterContext	lineContext)
	{
		// The symbol view is appended to the line at the span's format position for its current
		// instance.
		return viewFactory.appendSymbol(lineContext.getLineView(), mSymbol,
				getSpanContext().getFormatPosition(),
				getSpanContext().getCurrentInstance(),
				isFormatterBasedContent(), mSpanItemId);
	}

	@Override
	public String getLogInfo()
	{
		// The log text is whatever Symbol.toString returns.
		return mSymbol.toString();
	}
}
