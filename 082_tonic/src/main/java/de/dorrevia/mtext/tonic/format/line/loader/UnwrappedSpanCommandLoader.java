package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.command.line.LineCommand;
import de.dorrevia.mtext.tonic.format.command.line.UnwrappedSpanCompoundCommand;
import de.dorrevia.mtext.tonic.format.exception.CommandLoadException;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.format.line.loader.state.LoaderState;

import java.util.Collection;

/**
 * Loader which adds an unwrapped compound command with the commands in a
 * section, formatting the words in the unwrapped mode.
 */
public class UnwrappedSpanCommandLoader extends AbstractCommandsLoader {
    LineCommandsLoader mLineCommandsLoader;
    Collection<LineCommand> mLocalCommandsTarget;
    FontMetricsContainer mFontMetrics;
    private final boolean mWrapContinue;

    /**
     * @param dependencies Dependencies with the usual command target
     * @param subLoaderDependencies Sub loader dependencies with a <b>separated</b>
     *        command target to create the sub spans of the compound command.
     * @param fontMetrics Current font metrics container for example rendering
     * @param wrapContinue Flag which indicates whether an example has continued
     *        in the next line to the left
     */
    public UnwrappedSpanCommandLoader(LoaderDependencies dependencies, LoaderDependencies subLoaderDependencies, FontMetricsContainer fontMetrics, boolean wrapContinue) {
        super(dependencies);

        // The sub loader writes into this separate target, so line commands do not reach the main
        // target one by one; they are wrapped in a compound command instead.
        mLocalCommandsTarget = subLoaderDependencies.getCommandsTarget();
        mLineCommandsLoader = new LineCommandsLoader(subLoaderDependencies, fontMetrics);
        mFontMetrics = fontMetrics;
        mWrapContinue = wrapContinue;
    }

    /**
     * Loads the commands at the current position without adding the commands to the command target.
     * The commands are added to the command target as a compound command together with the
     * span and format position in which the commands are added.
     *
     * @param initialPosition Current initial position with the span and position, which should be formatted.
     * @param designerFormatting The flag indicates, if previous lines (the first line where the start position of
     *         the given position is found) used for the fixing of the orphans should be included or ignored.
     *         If they are included the start position of the first line is used as start position
     *
     * @return Resulting loader state with the possible formatting state
     * @throws CommandLoadException Thrown if content of span could not be loaded
     */
    public LoaderState load(LineFormatPosition initialPosition, boolean designerFormatting) throws CommandLoadException {
        // Commands land only in mLocalCommandsTarget here; the returned state is passed on
        // unchanged whether or not any were produced.
        LoaderState state = mLineCommandsLoader.load(initialPosition);

        // If the sub loader produced nothing, no compound command is created or registered.
        if (!mLocalCommandsTarget.isEmpty()) {
            // The context is built from the initial position, so the compound command records
            // where the unwrapped content starts.
            SpanOffsetContext spanOffsetContext = new SpanOffsetContext(initialPosition, mFontMetrics);
            UnwrappedSpanCompoundCommand unwrappedSpanCompoundCommand =
                    CommandFactory.createUnwrappedLineCompoundCommand(mLocalCommandsTarget, spanOffsetContext, designerFormatting, mWrapContinue);

            // Register this loader with the compound command
            unwrappedSpanCompoundCommand.register(this);
        }

        return state;
   }

}
