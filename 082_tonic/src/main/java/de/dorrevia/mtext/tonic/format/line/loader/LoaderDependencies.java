/*
 * Bundles what the loaders need: line context, part instance, notes manager, image manager,
 * case-correction manager and the command target list. One instance can then be passed to each
 * loader. Every AbstractCommandsLoader built from the same instance writes into the same target
 * list, so nested loaders add to one command sequence in call order.
 */
package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.format.CaseCorrectionManager;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.command.line.LineCommand;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.marker.NotesManager;
import de.dorrevia.mtext.tonic.resource.ImageManager;

import java.util.List;

/**
 * Dependencies needed by (nearly) all loaders.
 *
 * This simplifies loader instantions.
 */
public class LoaderDependencies {
    private final LineFormatterContext mLineContext;
    private final AbstractPartInstance mInstance;
    private final NotesManager mNotesManager;
    private final ImageManager mImageManager;
    private final CaseCorrectionManager mCaseCorrectionManager;

    /**
     * Kept by reference and handed out as is; it is the common output of all loaders sharing this
     * instance.
     */
    private final List<LineCommand> mCommandsTarget;

    public LoaderDependencies(final LineFormatterContext lineContext,
                              final AbstractPartInstance instance,
                              final NotesManager notesManager,
                              final ImageManager imageManager,
                              final CaseCorrectionManager caseCorrectionManager,
                              final List<LineCommand> commandsTarget) {
        mLineContext = lineContext;
        mInstance = instance;
        mNotesManager = notesManager;
        mImageManager = imageManager;

        // A null case-correction manager is replaced by a new default one, so
        // getCaseCorrectionManager never returns null. LineCommandsLoader.loadSpan can therefore
        // call registerSpan on it directly.
        mCaseCorrectionManager = caseCorrectionManager != null ? caseCorrectionManager : new CaseCorrectionManager();

        mCommandsTarget = commandsTarget;
    }

    public LineFormatterContext getLineContext() {
        return mLineContext;
    }

    public AbstractPartInstance getInstance() {
        return mInstance;
    }

    public NotesManager getNotesManager() {
        return mNotesManager;
    }

    public ImageManager getImageManager() {
        return mImageManager;
    }

    public CaseCorrectionManager getCaseCorrectionManager() {
        return mCaseCorrectionManager;
    }

    public List<LineCommand> getCommandsTarget() {
        return mCommandsTarget;
    }

    /**
     * The formatter is reached through the notes manager, so calling this needs a non-null notes
     * manager.
     */
    public TonicFormatter getFormatter() {
        return mNotesManager.getFormatter();
    }
}
