/*
 * Line command that outputs fixed numbering text as a span view. Its space count, which is used
 * for spacing, is the number of space characters in that text.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.format.command.context.WordCommandContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.line.loader.SpanWordContext;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewFactory;

public class MarkerNumberingCommand extends AbstractLineCommand<SpanView, WordCommandContext, SpanWordContext>
{
	private String mNumberingText;

	/**
	 * The numbering text is fixed at construction; the span item id is passed to the base command
	 * and to the created span view.
	 */
	MarkerNumberingCommand(final WordCommandContext contentContext, final ParentedView markerRelatedView, final int spanItemId, final String numberingText)
	{
		super(contentContext, spanItemId);
		mNumberingText = numberingText;
	}

	@Override
	public String getLogInfo()
	{
		return "Marker numbering reference";
	}

	public String getNumberingText()
	{
		return mNumberingText;
	}

	@Override
	protected SpanView doCreateContentView(final ViewFactory viewFactory, final LineFormatterContext lineContext)
	{
		// Appends a span holding the numbering text to the current line view, using this command's
		// span context.
		return viewFactory.appendSpan(lineContext.getLineView(), getSpanContext(), this.isFormatterBasedContent(), mNumberingText, this.getSpanItemId());
	}

	@Override
	public String getLocalizedName()
	{
		return FormatterMessagesService.Instance.get().lineElementNumberingRef(this.getNumberingText());
	}

	@Override
	public int getSpacesCount()
	{
		// For example, the text "1 a" counts one space.
		return Utils.countCharOccurrenceInString(' ', mNumberingText);
	}
}
