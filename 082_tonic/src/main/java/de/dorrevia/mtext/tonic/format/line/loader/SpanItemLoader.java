package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.format.exception.CommandLoadException;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.line.loader.state.LoadingState;

/**
 * Abstract base class for loaders which add the commands of a specific
 * SpanItem. Each subclass is responsible for checking the SpanItem instance
 * and to execute all steps.
 *
 * @param <T> subclass of the span item to be loaded
 */
public abstract class SpanItemLoader<T extends SpanItem> extends AbstractCommandsLoader {

    /**
     * getSpanItemId dereferences this field, so it must be set before that call.
     */
    protected T mSpanItem;

    /**
     * Constructor made protected
     *
     * @param dependencies an injected object
     */
    protected SpanItemLoader(LoaderDependencies dependencies) {
        super(dependencies);
    }

    /**
     * Main method which implements all necessary steps which are needed
     * to add the necessary commands. Steps like indentation and styled text
     * spans normally need to be executed for multiple SpanItems subclasses
     * and can be implemented using the AbstractCommandsLoader class.
     * Code which does not fit in one of these steps needs to be implemented
     * in the subclass.
     *
     * @param spanItem the item to be loaded
     * @throws CommandLoadException if the commands cannot be loaded
     */
    public abstract void load(T spanItem) throws CommandLoadException;

    /**
     * Same position information as stored in the last command. As the load() method
     * may not add a terminating command it is possible that we only have the old
     * position information.
     *
     * @return position information
     */
    public abstract LineFormatPosition getPosition();

    /**
     * Metrics of the span which corresponds to the position given via getPosition()
     *
     * @return span-related font metrics
     */
    public abstract SpanOffsetContext getSpanContext();

    /**
     * Tells whether more loaders may follow this one. This implementation
     * returns the value CONTINUE; other values are returned by subclasses.
     *
     * @return next loading state
     */
    public LoadingState getLoadingState() {
        // Subclasses that must stop or change the loading sequence override this.
        return LoadingState.CONTINUE;
    }

    /**
     * Valid only after mSpanItem has been set.
     */
    public int getSpanItemId() {
        return mSpanItem.getSpanItemId();
    }
}
