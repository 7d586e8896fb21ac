package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

/**
 * Line Command for the tab of a list numbering. The view of this command gets
 * the font properties defined for the numbering of the associated list level.
 * 
 */
public class NumberingTabCommand extends TabCommand
{

	/** The list level definition */
	private final Level	mLevel;

	/**
	 * NumberingTabCommand constructor.
	 * 
	 * @param contentContext the line context
	 * @param level the used level of the list paragraph
	 * @param spanItemId the unique id of the span item this tab belongs to
	 */
	protected NumberingTabCommand(OffsetCommandContext contentContext,
				Level level, int spanItemId)
	{
		// The tab comes from the level, so level must not be null; it is dereferenced here.
		super(contentContext, level.getTab(), spanItemId);
		this.mLevel = level;
	}

	/**
	 * Append the tab content to the line view.
	 */
	@Override
	protected SymbolView doCreateContentView(ViewFactory viewFactory, 
		LineFormatterContext context)
	{
		SymbolView result = super.doCreateContentView(viewFactory,context);
		// Level font properties are applied after the base symbol view is created, so the tab uses
		// the numbering font of its level.
		viewFactory.applyLevelFontProperties(this.mLevel, true, result);
		return	result;
	}
}
