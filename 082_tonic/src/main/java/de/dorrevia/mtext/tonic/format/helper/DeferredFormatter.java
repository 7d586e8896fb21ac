/*
 * Stores line compound commands for a later formatting pass. register files each command under a
 * fresh id, together with a snapshot of the page and region state at that moment. format replays
 * every stored command against its snapshot, then updates view span offsets once for all lines.
 * cleanup empties the store and restarts id numbering.
 */
package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.border.BoundariesRegister;
import de.dorrevia.mtext.tonic.format.border.FormattableBoundariesRegister;
import de.dorrevia.mtext.tonic.format.command.line.DeferredFormattingCommand;
import de.dorrevia.mtext.tonic.format.command.line.LineCompoundCommand;
import de.dorrevia.mtext.tonic.format.command.line.LineContributionCommand;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.exception.CommandLoadException;
import de.dorrevia.mtext.tonic.format.line.appender.CommandAllocationContext;
import de.dorrevia.mtext.tonic.format.line.appender.LineCommandsAppender;
import de.dorrevia.mtext.tonic.utils.shared.IdGenerator;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.view.ViewDeferredFormatingOffsetUpdater;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.HashMap;
import java.util.Map;

public class DeferredFormatter {
	/**
	 * Snapshot taken from the command's formatter details at construction. If there is no
	 * formatter or no details, the fields stay null or 0.
	 */
	static class LineCompoundCommandWrapper {
		LineCompoundCommand mLineCompoundCommand;

		private PageLayout mCurrentPageLayout;
		private PageType mType;
		private String mRegionName;
		private Point mRegionSize;
		private int mPageNumber;
		private Region mRegion;

		public LineCompoundCommandWrapper(LineCompoundCommand lineCommand) {
			mLineCompoundCommand = lineCommand;
			if (lineCommand.getFormatter() != null) {
				FormattingDetails formattingDetails = lineCommand.getFormatter().getFormattingDetails();
				if (formattingDetails != null) {
					mCurrentPageLayout = formattingDetails.getCurrentPageLayout();
					mType = formattingDetails.getCurrentPageType();
					mRegionName = formattingDetails.getCurrentRegionName();
					mRegionSize = formattingDetails.getRegionSize();
					mPageNumber = formattingDetails.getDocumentPageNumber();
					mRegion = formattingDetails.getCurrentRegion();
				}
			}
		}

		public LineCompoundCommand getLineCompoundCommand() {
			return mLineCompoundCommand;
		}

		/**
		 * setCurrentPageLayout skips a null page layout, but a null region and page number 0 are
		 * written as they are.
		 */
		public void changeFormattingDetails(FormattingDetails formattingDetails) {
			if (formattingDetails != null) {
				formattingDetails.setCurrentPageLayout(mCurrentPageLayout);
				formattingDetails.setCurrentPageType(mType);
				formattingDetails.setRegion(mRegionName, mRegionSize, mRegion);
				formattingDetails.setDocumentPageNumber(mPageNumber);
			}
		}
	}

	private final IdGenerator mLineIdGenerator = new IdGenerator();

	/**
	 * Created on the first register call. Until then, lookups return null and format and cleanup
	 * return at once.
	 */
	private Map<Long, LineCompoundCommandWrapper> mDeferredCommands;
	private boolean mFormatting;

	public long register(LineCompoundCommand lineCommand) {
		if (mDeferredCommands == null) {
			mDeferredCommands = new HashMap<Long, LineCompoundCommandWrapper>();
		}

		// Once cleanup resets the counter, earlier ids are handed out again.
		long lineId = mLineIdGenerator.getIncrementedId();
		mDeferredCommands.put(lineId, new LineCompoundCommandWrapper(lineCommand));
		lineCommand.setDeferredLineId(lineId);
		return lineId;
	}

	public void removeCommand(Long key) {
		if (mDeferredCommands != null) {
			mDeferredCommands.remove(key);
		}
	}

	/**
	 * Returns null when nothing was ever registered or the key is unknown.
	 */
	public LineCompoundCommand getCommand(Long key) {
		if (mDeferredCommands != null) {
			LineCompoundCommandWrapper lineCompoundCommandWrapper = mDeferredCommands.get(key);
			return lineCompoundCommandWrapper != null ? lineCompoundCommandWrapper.getLineCompoundCommand() : null;
		}
		return null;
	}

	/**
	 * Lines run in HashMap order, not registration order. A CommandException is logged and the
	 * next line still runs. The restored snapshot is not undone afterwards, so the formatter's
	 * details keep the last line's values.
	 */
	public void format(ViewFactory viewFactory) {
		if (mDeferredCommands == null) {
			return;
		}

		// create instance of updater which collects offsets of all spans within formatted lines
		ViewDeferredFormatingOffsetUpdater updater = new ViewDeferredFormatingOffsetUpdater(viewFactory);

		mFormatting = true;
		try {
			for (LineCompoundCommandWrapper lineCommandWrapper : mDeferredCommands.values()) {
				LineCompoundCommand lineCommand = lineCommandWrapper.getLineCompoundCommand();
				LineFormatterContext lineContext = lineCommand.getLineContext();

				// Runs before lineAllocation calls popLineCommands, so the updater sees the line's
				// commands before they are popped.
				registerUpdaterCommands(updater, lineContext);

				try {
					lineCommand.setDefferedReformat(true);
					lineCommand.removeExpiredContent(viewFactory);

					lineAllocation(lineCommand);

					TonicFormatter formatter = lineCommand.getFormatter();
					FormattingDetails formattingDetails = formatter != null ? formatter.getFormattingDetails() : null;
					// Restores the page and region state from registration time, so execute works
					// with the line's original page.
					lineCommandWrapper.changeFormattingDetails(formattingDetails);

					lineCommand.execute();

					lineCommand.setDefferedReformat(false);

					// now re-format if necessary borders
					if (formatter != null && lineContext.getBoundaryHandler() != null) {
						BoundariesRegister boundaries = lineContext.getBoundaryHandler().getBoundariesRegister();
						if (!boundaries.isEmpty()) {
							// The cast needs the register to be a FormattableBoundariesRegister;
							// any other type throws ClassCastException.
							formatter.getBordersFormatter().format((FormattableBoundariesRegister) boundaries, viewFactory);
						}
					}

				} catch (CommandException e) {
					StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
				} finally {
					lineCommand.setDefferedReformat(false);
				}
			}
			// Runs once, after every line. The finally block clears the flag and the updater even
			// if a line threw something other than a CommandException.
			updater.updateViewsSpanOffset();

		} finally {
			mFormatting = false;
			updater.clearCommands();
		}
	}

	private static void registerUpdaterCommands(ViewDeferredFormatingOffsetUpdater updater, LineFormatterContext lineContext) {

		for (LineContributionCommand command : lineContext.getCurrentLineCommands()) {
			if (command instanceof DeferredFormattingCommand) {
				updater.addCommand((DeferredFormattingCommand) command);
			}
		}
	}

	private void lineAllocation(LineCompoundCommand lineCommand) throws CommandLoadException {
		LineFormatterContext lineContext = lineCommand.getLineContext();
		// Allocation restarts at x = 0. The popped commands are appended again through a fresh
		// appender, using the line's deferred-for value.
		lineContext.setCurrentXPosition(0);

		// create command compound
		CommandAllocationContext allocationContext = new CommandAllocationContext(lineContext, true);
		LineCommandsAppender commandsAppender = new LineCommandsAppender(allocationContext);

		commandsAppender.includeLineCommands(lineContext.popLineCommands(), lineCommand.getDeferredFor());
	}

	/**
	 * Keeps the map itself, so later register calls reuse it.
	 */
	public void cleanup() {
		if (mDeferredCommands == null) {
			return;
		}

		mDeferredCommands.clear();
		mLineIdGenerator.resetCounter();
	}

	public boolean isFormatting() {
		return mFormatting;
	}
}
