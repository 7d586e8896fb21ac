package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.PageNumberProvider;
import de.dorrevia.mtext.editor.model.SectionLayout;
import de.dorrevia.mtext.editor.model.SectionLayoutProperty;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.CaretListener;

import java.util.ArrayList;

/**
 * Used as a CaretListener to inform a number of registered classes about a section
 * layout change. This is used if a user modifies a section layout and an internal
 * editor with this class as the registered CaretListener is open.
 * 
 */
public class LayoutListUpdater implements CaretListener
{
    /**
     * Last layout reported to the listeners, compared by reference. It suppresses repeat
     * notifications while the caret stays within one layout.
     */
    private SectionLayout mPreviousLayout;
	private final ArrayList<LayoutListListener> mListeners = new ArrayList<LayoutListListener>();
    
	/**
	 * Standard constructor.
	 */
	public LayoutListUpdater()
	{
	}
	
	@Override
	public void insertionFontChanged( Caret caret, Document document, FontInformation newFont )
	{
	}
	
	@Override
	public void positionChanged( Caret caret, Document document, int oldPosition, int newPosition )
	{
		// With no listeners, the section and page lookups are skipped entirely.
		if ( mListeners.size() == 0 )
			return;

		DocumentSection documentSection = document.getSectionAtPosition(newPosition);
		
		SectionLayoutProperty sectionProperties = documentSection != null ? documentSection.getLayout() : null;

		// At a position with no section, or with no layout properties, nobody is notified and the
		// cached layout is kept.
		if ( sectionProperties == null )
			return;

        int currentPage = document.getCommands().getPageNumberAt(newPosition);
        int startPage = document.getPageNumberStart(newPosition);
        // FIRST only when the caret's page is the section's start page, otherwise MIDDLE. For
        // example, start page 3 with current page 3 gives FIRST, and current page 5 gives MIDDLE.
        PageNumberProvider.PagePosition currentPosition = startPage == currentPage
                ? PageNumberProvider.PagePosition.FIRST : PageNumberProvider.PagePosition.MIDDLE;
        String currentLayoutName = sectionProperties.findFirstValidLayout(currentPosition, currentPage);
		
		SectionLayout currentLayout = document.getSectionLayoutManager().getLayout(currentLayoutName); 
			
		if ( mPreviousLayout != currentLayout )
		{
			mPreviousLayout = currentLayout;
			for ( int i = 0; i < mListeners.size(); i++ ) 
			{
				LayoutListListener currentListener = mListeners.get(i);
				// add accepts null, so null entries may exist and are skipped.
				if ( currentListener == null )
					continue;
				currentListener.layoutChanged(currentLayout);
			}
		}
	}
	
	@Override
	public void selectionChanged( Caret caller, Document document, int oldBegin, int oldEnd,
			                      int newBegin, int newEnd  )
	{
	}
	
	/**
	 * Adds a listener to be informed about section layout changes.
	 * @param listener Listener to add.
	 */
	public void addLayoutListListener( LayoutListListener listener )
	{
		// Clearing the cache makes the next caret move notify every listener, including a newly
		// added one, even if the layout is unchanged.
		mPreviousLayout = null;
		mListeners.add(listener);
	}

	/**
	 * Removes the given listener.
	 * @param listener Listener to be removed.
	 */
	public void removeLayoutListListener( LayoutListListener listener )
	{
		mPreviousLayout = null;
		mListeners.remove(listener);
	}

	/**
	 * Resets the information used to avoid redundant information. Called if
	 * the selected document shall be handled as a new document even if it has the
	 * same document type (path to source) as the previous document.
	 */
	void reset()
	{
		mPreviousLayout = null;
	}
	
}
