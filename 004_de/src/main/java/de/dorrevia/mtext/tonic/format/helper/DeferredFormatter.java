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

/**
 * This helper class supports re formatting of postponed elements.
 * <p>
 * The formatter registers needed line reformat information for each deferred element.
 * Later, each registered line command will be executed and the line will be formatted again.
 */
public class DeferredFormatter
{
   /**
    * Ids come from a per-instance counter and are written back to the command, so getCommand and
    * removeCommand can find the entry later. cleanup resets the counter, so ids are unique only
    * between two cleanups.
    */
   private final IdGenerator mLineIdGenerator = new IdGenerator();
   /**
    * Created lazily by register. Every public method treats null as an empty register, so a
    * formatter that never defers anything allocates no map.
    */
   private Map<Long, LineCompoundCommandWrapper> mDeferredCommands;
   private boolean mFormatting;

   /**
    * Register a line command for deferred formatting
    */
   public long register(LineCompoundCommand lineCommand)
   {
      if (mDeferredCommands == null)
         mDeferredCommands = new HashMap<Long, LineCompoundCommandWrapper>();

      long lineId = mLineIdGenerator.getIncrementedId();
      // The wrapper captures the formatter's page and region details now, at registration. They
      // are written back before the deferred execute.
      mDeferredCommands.put(Long.valueOf(lineId), new LineCompoundCommandWrapper(lineCommand));

      lineCommand.setDeferredLineId(lineId);
      return lineId;
   }

   /**
    * Remove a line command by id from deferred register
    */
   public void removeCommand(Long key)
   {
      if (mDeferredCommands != null)
         mDeferredCommands.remove(key);
   }

   /**
    * Returns a command by id for re formatting (or null if no command was available)
    */
   public LineCompoundCommand getCommand(Long key)
   {
      if (mDeferredCommands != null)
      {
         LineCompoundCommandWrapper lineCompoundCommandWrapper = mDeferredCommands.get(key);
         return lineCompoundCommandWrapper != null ? lineCompoundCommandWrapper.getLineCompoundCommand() : null;
      }
      return null;
   }

   /**
    * Executes all deferred register commands, finishes all deferred tasks and recalculate offsets
    * for the view elements
    * 
    * @param viewFactory view factory
    */
   public void format(ViewFactory viewFactory)
   {
      // Nothing was ever registered. After cleanup the map stays allocated but empty, so the loop
      // runs zero times and the offset update still runs.
      if (mDeferredCommands == null)
         return;

      ViewDeferredFormatingOffsetUpdater updater = new ViewDeferredFormatingOffsetUpdater(viewFactory);

      // Set for the whole pass so that isFormatting reports true to code called from execute. The
      // finally block resets it even when an unchecked exception escapes.
      mFormatting = true;
      try
      {
         // HashMap iteration order is unspecified, so lines are not reformatted in registration
         // order.
         for (LineCompoundCommandWrapper lineCommandWrapper : mDeferredCommands.values())
         {
            final LineCompoundCommand lineCommand = lineCommandWrapper.getLineCompoundCommand();
            final LineFormatterContext lineContext = lineCommand.getLineContext();
            // The line's deferred formatting commands are collected before it is re-executed, so
            // the final offset update sees the commands of every line.
            registerUpdaterCommands(updater, lineContext);
            try
            {
               //
               // Make sure command is using an own command allocation and execute line command again
               //
               lineCommand.setDefferedReformat(true);
               // The deferred-reformat flag is set before expired content is removed and the line
               // is re-allocated and executed. It is cleared after execute returns.
               lineCommand.removeExpiredContent(viewFactory);

               lineAllocation(lineCommand);

               TonicFormatter formatter = lineCommand.getFormatter();
               FormattingDetails formattingDetails = formatter != null ? formatter.getFormattingDetails() : null;
               // Overwrites the formatter's current page layout, type, region and page number with
               // the values captured at register. The line is then laid out with its
               // registration-time page details rather than the current ones.
               lineCommandWrapper.changeFormattingDetails(formattingDetails);

               lineCommand.execute();

               lineCommand.setDefferedReformat(false);
               //
               // Format additional borders
               //
               if (formatter != null && lineContext.getBoundaryHandler() != null)
               {
                  // Borders are formatted only when a formatter and a boundary handler exist and
                  // the register is not empty.
                  BoundariesRegister boundaries = lineContext.getBoundaryHandler().getBoundariesRegister();
                  if (!boundaries.isEmpty())
                     formatter.getBordersFormatter().format((FormattableBoundariesRegister) boundaries, viewFactory);
               }
            }
            catch (CommandException e)
            {
               // A failing line is logged and skipped. The remaining lines are still reformatted
               // and offsets are still updated.
               lineCommand.setDefferedReformat(false);
               StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
            }
         }

         // Finally calculate span offset and trigger additional commands
         updater.updateViewsSpanOffset();
      }
      finally
      {
         mFormatting = false;
         // The updater's collected commands are discarded whether or not the pass completed.
         updater.clearCommands();
      }
   }

   /**
    * Only DeferredFormattingCommand instances among the line's current commands reach the updater;
    * all others are ignored.
    */
   private static void registerUpdaterCommands(ViewDeferredFormatingOffsetUpdater updater, final LineFormatterContext lineContext)
   {
      for (LineContributionCommand command : lineContext.getCurrentLineCommands())
      {
         if (command instanceof DeferredFormattingCommand)
            updater.addCommand((DeferredFormattingCommand) command);
      }
   }

   private void lineAllocation(LineCompoundCommand lineCommand) throws CommandLoadException
   {
      LineFormatterContext lineContext = lineCommand.getLineContext();
      // The X position is reset so the re-included commands are laid out from the start of the
      // line again.
      lineContext.setCurrentXPosition(0);
      CommandAllocationContext allocationContext = new CommandAllocationContext(lineContext, true);
      LineCommandsAppender commandsAppender = new LineCommandsAppender(allocationContext);
			// The line's commands are popped from the context and re-included through a fresh
			// appender, limited by getDeferredFor.
			commandsAppender.includeLineCommands(lineContext.popLineCommands(), lineCommand.getDeferredFor());
   }

   public void cleanup()
   {
      // Does nothing if nothing was ever registered. Otherwise it empties the register and
      // restarts ids, but keeps the map.
      if (mDeferredCommands == null)
         return;

      mDeferredCommands.clear();
      mLineIdGenerator.resetCounter();
   }

   /**
    * This helper class stores all important information for reformatting the line command.
    * The wrapper restores the formatting details captured at registration before the line
    * command is executed again.
    */
   static class LineCompoundCommandWrapper
   {
      LineCompoundCommand mLineCompoundCommand;

      // Information of called formatter
      private PageLayout mCurrentPageLayout;
      private PageType mType;
      private String mRegionName;
      private Point mRegionSize;
      private int mPageNumber;

      // Region at registration time
      private Region mRegion;

      /**
       * The snapshot is taken only when both a formatter and its details exist. Otherwise the
       * fields stay null and the page number stays 0, and changeFormattingDetails later writes
       * those values.
       */
      public LineCompoundCommandWrapper(LineCompoundCommand lineCommand)
      {
         mLineCompoundCommand = lineCommand;

         if (lineCommand.getFormatter() != null)
         {
            FormattingDetails formattingDetails = lineCommand.getFormatter().getFormattingDetails();
            if (formattingDetails != null)
            {
               mCurrentPageLayout = formattingDetails.getCurrentPageLayout();
               mType = formattingDetails.getCurrentPageType();
               mRegionName = formattingDetails.getCurrentRegionName();
               mRegionSize = formattingDetails.getRegionSize();
               mPageNumber = formattingDetails.getDocumentPageNumber();
               mRegion = formattingDetails.getCurrentRegion();
            }
         }
      }

      public LineCompoundCommand getLineCompoundCommand()
      {
         return mLineCompoundCommand;
      }

      public void changeFormattingDetails(FormattingDetails formattingDetails)
      {
         //
         // Restore region and page details stored at registration
         //
         if (formattingDetails != null)
         {
            formattingDetails.setCurrentPageLayout(mCurrentPageLayout);
            formattingDetails.setCurrentPageType(mType);
            formattingDetails.setRegion(mRegionName, mRegionSize, mRegion);
            formattingDetails.setDocumentPageNumber(mPageNumber);
         }
      }
   }

   /**
    * True only while format runs, including calls made from commands executed during the pass.
    */
   public boolean isFormatting()
   {
      return mFormatting;
   }
}
