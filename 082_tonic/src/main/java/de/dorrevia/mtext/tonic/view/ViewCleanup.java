/*
 * Undoes the registrations made while a view was built, removing the views recorded as related
 * from the ViewFactory. The span variant also drops a note, and the line variant also drops a
 * deferred line, its markers and its marker references from the FormatterCleanup. Subclasses
 * always call the base cleanup first, so related views go before the formatter entries.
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
	/**
	 * Created on the first addRelatedView call; while it is null the base cleanup removes nothing.
	 */
	private ArrayList<ParentedView> mRelatedViews;
	
	/**
	 * Removes the related views in the order they were added; formatterCleanup is unused at this
	 * level and is only consulted by the subclasses.
	 */
	protected void viewCleanup(ViewFactory viewFactory, FormatterCleanup formatterCleanup)
	{
		if (mRelatedViews != null)
		{
			for (ParentedView v : mRelatedViews)
				viewFactory.remove(v);
		}
	}
	
	public void addRelatedView(ParentedView view)
	{
		if (mRelatedViews == null)
			mRelatedViews = new ArrayList<ParentedView>();
		mRelatedViews.add(view);
	}

	public static class SpanViewCleanup extends ViewCleanup
	{
		private String mNoteId;

		public void viewCleanup(ViewFactory viewFactory, FormatterCleanup formatterCleanup)
		{
			super.viewCleanup(viewFactory, formatterCleanup);
			// The stored note id is passed as it is, including when setNoteId was never called.
			formatterCleanup.removeNote(mNoteId);
		}
		
		public void setNoteId(String noteId)
		{
			mNoteId = noteId;
		}
	}
	
	public static class LineViewCleanup extends ViewCleanup
	{
		private Long mDeferredLineId;
		private List<ScopeInstanceIdRecords> mRegisteredMarkers;
		private List<MarkerRefCommand> mRegisteredMarkerRefs;

		public void viewCleanup(ViewFactory viewFactory, FormatterCleanup formatterCleanup)
		{
			super.viewCleanup(viewFactory, formatterCleanup);

			// As with the note id, the deferred line id is passed whether or not it was ever set.
			formatterCleanup.removeDefferedLine(mDeferredLineId);
			// isNotEmpty guards against the null list left when nothing was registered or after
			// retainMarkers.
			if (Utils.isNotEmpty(mRegisteredMarkers))
			{
				for(ScopeInstanceIdRecords scopeGroupIdRecords : mRegisteredMarkers)
					formatterCleanup.removeMarker(scopeGroupIdRecords);
			}

			if (Utils.isNotEmpty(mRegisteredMarkerRefs))
			{
				for (MarkerRefCommand command : mRegisteredMarkerRefs)
					formatterCleanup.removeMarkerRef(command);
			}
		}

		public void setDeferredLineId(Long deferredLineId) 
		{
			mDeferredLineId = deferredLineId;
		}

		public void registeredMarker(ScopeInstanceIdRecords markerRecords) 
		{
			if (mRegisteredMarkers == null)
				mRegisteredMarkers = new ArrayList<ScopeInstanceIdRecords>();
			
			mRegisteredMarkers.add(markerRecords);
		}

		/**
		 * Drops the registered markers, so a later cleanup leaves them in place; a marker
		 * registered after this call starts a new list and is removed again.
		 */
		public void retainMarkers() 
		{
			mRegisteredMarkers = null;
		}

		public void registerMarkerRef(MarkerRefCommand retrieveMarkerCommand) 
		{
			if (mRegisteredMarkerRefs == null)
				mRegisteredMarkerRefs = new ArrayList<MarkerRefCommand>();
			
			mRegisteredMarkerRefs.add(retrieveMarkerCommand);
		}
	}
}
