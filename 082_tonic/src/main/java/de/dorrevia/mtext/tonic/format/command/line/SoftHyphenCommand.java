package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

/**
 * LineCommand for soft hyphen elements.
 * 
 */
public class SoftHyphenCommand extends HyphenCommand
{
	/**
	 * Indicator whether to render formatter symbols.
	 */
	private final boolean mRenderFormatterSymbols;

	/**
	 * SoftHyphenCommand constructor.
	 * 
	 * @param contentContext the line context
	 */
	public SoftHyphenCommand(OffsetCommandContext contentContext, int spanItemId, 
			boolean renderFormatterSymbols)
	{
		super(contentContext, spanItemId);
		mRenderFormatterSymbols = renderFormatterSymbols;
	}

	/**
	 * Overwritten method for creating glyph defining which hyphen glyph
	 * should be used. 
	 */
	@Override
	protected SymbolView doCreateContentView(ViewFactory viewFactory, 
		LineFormatterContext	lineContext)
	{
		// An invisible soft hyphen gets no view, and null is returned.
		if (isVisible())
		{
			// Unlike the base symbol path, the formatter-symbol flag given at construction is
			// passed on to the view factory.
			return viewFactory.appendSoftHyphen(lineContext.getLineView(),
				mSymbol, getSpanContext().getFormatPosition(),
				getSpanContext().getCurrentInstance(), isFormatterBasedContent(),
				mSpanItemId, mRenderFormatterSymbols);
		}
		return null;
	}
}
