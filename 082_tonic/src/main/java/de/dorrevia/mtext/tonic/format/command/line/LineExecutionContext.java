/*
 * Bundles what line commands need while they execute: the view factory, the owning
 * LineCompoundCommand, scope awareness, the marker and notes managers, and the parent line
 * formatter. The line formatter context and the TonicFormatter are not stored; they are read
 * through the compound command and the parent formatter on each call. The deferred-reformat flag
 * is the only mutable state, and LineCompoundCommand.execute reads it to decide whether to advance
 * the line's y position.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.format.PartialFormatterLine;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.configuration.Context;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.marker.MarkersManager;
import de.dorrevia.mtext.tonic.format.marker.NotesManager;
import de.dorrevia.mtext.tonic.format.marker.ScopeAware;
import de.dorrevia.mtext.tonic.view.ViewFactory;

/**
 * The context for execution of {@link LineCommand}s.
 */
public class LineExecutionContext implements Context {
    private final ViewFactory mViewFactory;
    private final LineCompoundCommand mLineCommand;
    private final ScopeAware mScopeAware;
    private final MarkersManager mMarkersManager;
    private final NotesManager mNotesManager;
    private final PartialFormatterLine mParentFormatter;
    /**
     * Defaults to false; LineCompoundCommand.setDefferedReformat sets it.
     */
    private boolean mDefferedReformat;

    public LineExecutionContext(ViewFactory viewFactory, LineCompoundCommand lineCommand, ScopeAware scopeAware, MarkersManager markersManager, NotesManager notesManager, PartialFormatterLine parentFormatter) {
        mViewFactory = viewFactory;
        mLineCommand = lineCommand;
        mScopeAware = scopeAware;
        mMarkersManager = markersManager;
        mNotesManager = notesManager;
        mParentFormatter = parentFormatter;
    }

    public LineFormatterContext getLineFormatterContext() {
        // Delegates to the compound command, so it always returns the line that command is
        // rendering.
        return mLineCommand.getLineContext();
    }

    public ViewFactory getViewFactory() {
        return mViewFactory;
    }

    public LineCompoundCommand getLineCommand() {
        return mLineCommand;
    }

    public ScopeAware getScopeAware() {
        return mScopeAware;
    }

    public MarkersManager getMarkersManager() {
        return mMarkersManager;
    }

    public NotesManager getNotesManager() {
        return mNotesManager;
    }

    public TonicFormatter getFormatter() {
        // Taken from the parent line formatter, so this context and that formatter always share
        // one TonicFormatter.
        return mParentFormatter.getFormatter();
    }

    public PartialFormatterLine getParentFormatter() {
        return mParentFormatter;
    }

    public boolean isDefferedReformat() {
        return mDefferedReformat;
    }

    public void setDefferedReformat(boolean defferedReformat) {
        mDefferedReformat = defferedReformat;
    }
}
