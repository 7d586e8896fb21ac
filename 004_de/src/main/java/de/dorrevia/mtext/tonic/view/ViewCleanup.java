/*
 * Records what a view left behind elsewhere so that it can be undone when the view is discarded.
 * The base class removes registered related views from the ViewFactory. SpanViewCleanup also
 * removes a note from the FormatterCleanup, and LineViewCleanup removes a deferred line,
 * registered markers and marker references. Both subclass overrides call the base cleanup first,
 * so related views go before the formatter entries.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.format.command.line.MarkerRefCommand;
import de.dorrevia.mtext.tonic.format.helper.FormatterCleanup;
import de.dorrevia.mtext.tonic.format.marker.ScopeInstanceIdRecords;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class ViewCleanup
{
    private ArrayList<ParentedView> mRelatedViews;

    /**
     * Does nothing when no related view was ever registered, because the list is only created by
     * addRelatedView.
     */
    protected void viewCleanup(ViewFactory viewFactory, FormatterCleanup formatterCleanup)
    {
        if (mRelatedViews != null)
        {
            for (ParentedView v : mRelatedViews)
            {
                viewFactory.remove(v);
            }
        }
    }

    // Registers a view that is removed from the view factory on cleanup
    public void addRelatedView(ParentedView view)
    {
        if (mRelatedViews == null)
        {
            mRelatedViews = new ArrayList<ParentedView>();
        }
        mRelatedViews.add(view);
    }

    public static class SpanViewCleanup extends ViewCleanup
    {
        private String mNoteId;

        @Override
        public void viewCleanup(ViewFactory viewFactory, FormatterCleanup formatterCleanup)
        {
            super.viewCleanup(viewFactory, formatterCleanup);
            // Passes the id that setNoteId last stored, or null if it was never called.
            formatterCleanup.removeNote(mNoteId);
        }

        public void setNoteId(String noteId)
        {
            mNoteId = noteId;
        }
    }

    public static class LineViewCleanup extends ViewCleanup
    {
        private List<ScopeInstanceIdRecords> mRegisteredMarkers;

        private List<MarkerRefCommand> mRegisteredMarkerRefs;

        private Long mDeferredLineId;

        @Override
        public void viewCleanup(ViewFactory viewFactory, FormatterCleanup formatterCleanup)
        {
            super.viewCleanup(viewFactory, formatterCleanup);
            // The deferred line id is passed even when setDeferredLineId was never called, in
            // which case it is null.
            formatterCleanup.removeDefferedLine(mDeferredLineId);
            // Utils.isNotEmpty covers lists that registeredMarker or registerMarkerRef never
            // created.
            if (Utils.isNotEmpty(mRegisteredMarkers))
            {
                for (ScopeInstanceIdRecords scopeGroupIdRecords : mRegisteredMarkers)
                {
                    formatterCleanup.removeMarker(scopeGroupIdRecords);
                }
            }
            if (Utils.isNotEmpty(mRegisteredMarkerRefs))
            {
                for (MarkerRefCommand command : mRegisteredMarkerRefs)
                {
                    formatterCleanup.removeMarkerRef(command);
                }
            }
        }

        public void setDeferredLineId(Long deferredLineId)
        {
            mDeferredLineId = deferredLineId;
        }

        public void registeredMarker(ScopeInstanceIdRecords markerRecords)
        {
            if (mRegisteredMarkers == null)
            {
                mRegisteredMarkers = new ArrayList<ScopeInstanceIdRecords>();
            }
            mRegisteredMarkers.add(markerRecords);
        }

        /**
         * Drops the marker list so that a later cleanup leaves those markers in the formatter;
         * marker references and the deferred line are still removed.
         */
        public void retainMarkers()
        {
            mRegisteredMarkers = null;
        }

        public void registerMarkerRef(MarkerRefCommand retrieveMarkerCommand)
        {
            if (mRegisteredMarkerRefs == null)
            {
                mRegisteredMarkerRefs = new ArrayList<MarkerRefCommand>();
            }
            mRegisteredMarkerRefs.add(retrieveMarkerCommand);
        }
    }
}
