/*
 * Tab command whose tab stop is chosen again at every line pre-allocation. It is created with no
 * tab. Before each allocation it finishes the previous tab, then takes the next tab stop from the
 * line's current x position, and then lets TabCommand allocate it.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.line.appender.CommandAllocationContext;

public class MutableTabCommand extends TabCommand
{
	MutableTabCommand(final OffsetCommandContext contentContext, final int tabItemId)
	{
		super(contentContext, null, tabItemId);
	}

	@Override
	public void linePreAllocation(final CommandAllocationContext allocationContext)
	{
		final LineFormatterContext lineContext = allocationContext.getLineContext();
		// finish the last tab before looking up the next one
		this.finishLastTabFromContext(lineContext);
		this.setTab(lineContext.getTabsHandler().findNextTabFrom(lineContext.getCurrentXPosition()));
		super.linePreAllocation(allocationContext);
	}
}
