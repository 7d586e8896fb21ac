/*
 * Wraps the command list held by LoaderDependencies, so every loader built from the same
 * dependencies appends to, counts and reads one shared sequence of line commands. It also passes
 * on the part instance, line context and formatter from those dependencies. Subclasses only add
 * commands through add; the list is not copied.
 */
package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.command.line.LineCommand;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;

import java.util.Iterator;
import java.util.List;

/**
 * Base class for command loaders.
 */
public abstract class AbstractCommandsLoader implements CommandCollection<LineCommand> {
    protected final LoaderDependencies mDependencies;

    /**
     * Held by reference, not copied: commands added by other loaders on the same dependencies show
     * up here too, which MarkerLoader relies on when it scans by index from an earlier size().
     */
    private final List<LineCommand> mCommandsTarget;

    protected AbstractCommandsLoader(final LoaderDependencies dependencies) {
        mDependencies = dependencies;
        mCommandsTarget = dependencies.getCommandsTarget();
    }

    public int size() {
        return mCommandsTarget.size();
    }

    public boolean add(final LineCommand value) {
        return mCommandsTarget.add(value);
    }

    public Iterator<LineCommand> iterator() {
        return mCommandsTarget.iterator();
    }

    public LineCommand get(final int index) {
        return mCommandsTarget.get(index);
    }

    public AbstractPartInstance getCurrentInstance() {
        return mDependencies.getInstance();
    }

    /**
     * Get the line formatter context.
     */
    protected LineFormatterContext getLineContext() {
        return mDependencies.getLineContext();
    }

    /**
     * Get the {@link TonicFormatter}.
     */
    protected TonicFormatter getFormatter() {
        return mDependencies.getFormatter();
    }
}
