/*
 * Root view of the formatted document. It holds the Document model, an optional caret, the view
 * factory and hyphenation, and its children are section views. reformat clears page fields, note
 * numbers and delayed variables, then lays out children through the superclass with the format
 * state acting as page number provider. It then finishes the last page and resolves the
 * delayed-variable lines registered during layout. Rendering walks the children layer by layer,
 * non-overlayed before overlayed, and hit testing keeps the closest child hit; selection and page
 * break queries go to the caret and the registered listeners.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.AbstractDocumentSection;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.IParagraphFormatter;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.NoteType;
import de.dorrevia.mtext.editor.model.PageNumberProvider;
import de.dorrevia.mtext.editor.model.VisibilityFilter;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/*
 * The View representing an entire Document.
 */
public class DocumentView extends FormattedView implements IParagraphFormatter
{
    private final Document mDocument;
    private Caret mCaret;
    private ViewFactory mViewFactory;
    private Hyphenation mHyphenation;
    /**
     * Raw lists holding PageBreakListener and PageBreakViewListener objects; the fire methods cast
     * each element to those types.
     */
    private final List mPageBreakListeners = new ArrayList();
    private final List mPageBreakViewListeners = new ArrayList();
    private NoteInstanceProvider mNoteProvider;
    private List<Layer> mVisibleLayers;
    /**
     * Cached width of the widest section; -1 means not yet computed. getPhysicalWidth fills it
     * lazily and every reformat recomputes it.
     */
    private int mPhysicalWidth = -1;
    /**
     * Lines registered through addLineToResolve during layout, whose delayed variables are
     * resolved after the pass; cleared at the start of each reformat.
     */
    private List<DelayedVariableContainer> mLinesWithDelayedVariables = new ArrayList<>();

    public DocumentView( Document document, ViewFactory viewFactory, Hyphenation hyphenation )
    {
        super( null );

        mDocument = document;
        mHyphenation = hyphenation;
        mViewFactory = viewFactory;

        // Protected blanks are shown unless paragraph marks are hidden, and variable names unless
        // variables are hidden; reformat refreshes both flags from the same filter.
        VisibilityFilter visibilityFilter = mDocument.getVisibilityFilter();
        mViewFactory.setShowProtectedBlanks( !visibilityFilter.isHidden( ElementType.PARAGRAPH ) );
        mViewFactory.setShowVariableNames( !visibilityFilter.isHidden( ElementType.VARIABLE ) );       
    }
    
    public void setCaret( Caret caret )
    {
        mCaret = caret;
    }
    
    @Override
	public void render( Device device, Rectangle clipRect, int x, int y, boolean selected )
    {
        // Nothing is drawn while the document model is being updated.
        if ( mDocument.isUpdating() ) {
            return;
        }
        
        List<Layer> visibleLayers = getVisibleLayers();
        
        // Two passes: non-overlayed children first, then overlayed ones, so overlayed views are
        // painted over the rest.
        renderAll( device, clipRect, x, y, selected, visibleLayers, false );
        renderAll( device, clipRect, x, y, selected, visibleLayers, true );
    }

	private void renderAll( Device device, Rectangle clipRect, int x, int y, boolean selected, List<Layer> visibleLayers, boolean overlayed )
	{
		// Layer indices 0 to 3 are drawn in order. With a null visible-layer list every index is
		// drawn; otherwise an index is skipped unless the list contains a Layer built from it.
		for ( int layer = 0 ; layer < 4 ; ++layer ) {
            if ( visibleLayers != null && !visibleLayers.contains( new Layer( layer, "" ) ) ) {
                continue;
            }
            
            int count = getChildCount();
            for ( int i = 0 ; i < count ; ++i ) {
                View v = getChild( i );
                
                // Section views draw their own part for each layer, while any other child view is
                // drawn once, during the layer 0 pass.
                if ( v.isOverlayed() == overlayed ) {
                    if ( v instanceof AbstractDocumentSectionView) {
                        ( ( AbstractDocumentSectionView )v ).render( device, clipRect, x, y, selected, layer );
                    } else if ( layer == 0 ) {
                        v.render( device, clipRect, x, y, selected );
                    }
                    
                }
            }
        }
	}
	
	@Override
	public void renderBackground( Device device, Rectangle clipRect, int x, int y, boolean selected, boolean selectable )
	{
		int count = getChildCount();
		
		// The first page background is filled before any child, so child backgrounds paint over
		// it.
		renderFirstPageBackground( device, clipRect, x, y );
		
		// Same layering as renderAll: section views once per layer, other views only in the layer
		// 0 pass.
		for ( int layer = 0 ; layer < 4 ; ++layer ) {
			for ( int i = 0 ; i < count ; ++i ) {
				View v = getChild( i );
			
				if ( v instanceof AbstractDocumentSectionView ) {
					( ( AbstractDocumentSectionView )v ).renderBackground( device, clipRect, x, y, selected, selectable, layer );				
				} else if ( layer == 0 ) {
					v.renderBackground( device, clipRect, x, y, selected, selectable );				
				}
			}
		}
	}
	
	private void renderFirstPageBackground( Device device, Rectangle clipRect, int x, int y )
	{
		Document document = ( Document )getElement();
		// Without sections there is no first page to fill.
		if ( document.getChildCount() > 0 ) {
			DocumentSection section = ( DocumentSection )document.getChild( 0 );
		
			// Page number the command list reports at position 1, captured for the temporary
			// provider below.
			final int pageNumber = document.getCommands().getPageNumberAt( 1 );
			
			PageNumberProvider pageNumberProvider = document.getPageNumberProvider();
			try {
				// Temporarily installs a provider reporting the first page, not an empty back
				// page, while the section's page size is read. The finally block restores the
				// previous provider even if reading or filling throws.
				document.setPageNumberProvider( new PageNumberProvider()
				{
					public int getPageNumber()
					{
						return pageNumber;
					}
	
					public boolean isCurrentPageEmptyBackPage()
					{
						return false;
					}
	
					public PagePosition getPagePosition()
					{
						return PagePosition.FIRST;
					}
				} );
				int h = section.getPhysicalPageHeight();
				int w = section.getPhysicalPageWidth();
				
				// A first-page size override replaces both values, with x as width and y as
				// height.
				if ( section.getFirstPageSizeOverride() != null ) {
		    		w = section.getFirstPageSizeOverride().x;
		    		h = section.getFirstPageSizeOverride().y;
				}
				
				// Fills the whole first-page area at the view origin with the window color.
				device.fillRectangleSolid( getColors().getWindowColor( false ), x, y, w, h );
			} finally {
				document.setPageNumberProvider( pageNumberProvider );
			}
		}
	}

	public int getDocumentStartOffset()
    {    
        return 0;
    }
    
    public int getDocumentEndOffset()
    {
        // Offsets run from 0 to the document length.
        return mDocument.getLength();
    }
   
    public ViewFactory getViewFactory()
    {
        return mViewFactory;
    }

    public DocumentView getDocumentView()
    { 
        return this;
    }
    
    public Element getElement()
    { 
        return mDocument;
    }

    public boolean isPositionSelected( int position )
    { 
        // Without a caret nothing is selected or highlighted, and the range queries below return
        // RangeSelection.NONE.
        return mCaret == null ? false : mCaret.isPositionSelected( position );
    }

    public Caret.RangeSelection getRangeSelection( int from, int to )
    { 
        return mCaret == null ? Caret.RangeSelection.NONE : mCaret.getRangeSelection( from, to );
    }

    public boolean isPositionHighlighted( int position )
    { 
        return mCaret == null ? false : mCaret.isPositionHighlighted( position );
    }

    public Caret.RangeSelection getRangeHighlighted( int from, int to )
    { 
        return mCaret == null ? Caret.RangeSelection.NONE : mCaret.getRangeHighlighted( from, to );
    }
    
    public Hyphenation getHyphenation()
    {
        return mHyphenation;
    }

    public void setHyphenation( Hyphenation value )
    {
        mHyphenation = value;
    }


    /**
     * The short form always passes false for the empty-back-page flag.
     */
    int addPageField( int position, int value, boolean pageFlag )
    {
        return mDocument.insertPageSystemField( position, value, false, pageFlag );
    }
    
    int addPageField( int position, int value, boolean  emptyBackPage, boolean pageFlag )
    {
        return mDocument.insertPageSystemField( position, value, emptyBackPage, pageFlag );
    }

    int addNumberingField( int position, String value )
    {
        return mDocument.insertNumberingSystemField( position, value );
    }

    void removePageSystemField()
    {
        mDocument.clearPageSystemFields();
    }

    public int getPartId()
    {
        return -1;
    }

    VisibilityFilter getVisibilityFilter()
    {
        return ( ( Document )getElement() ).getVisibilityFilter(  ); 
    }
    
    protected int getPhysicalWidth()
    {
    	// Computed on the first call and cached until the next reformat recomputes it.
    	if (mPhysicalWidth < 0) {
    		mPhysicalWidth = countPhysicalWidth();
    	}
    	
        return mPhysicalWidth;
    }
    
    /**
     * Widest outer width over all sections, or 0 with no children; for example, sections 595 and
     * 842 wide give 842. Every child must be a DocumentSectionView, or the cast throws
     * ClassCastException.
     */
    private int countPhysicalWidth()
    {
        int maxWidth = 0;
        for ( int i = 0; i < getChildCount(); i++ ) {
            DocumentSectionView documentSectionView = ( DocumentSectionView )getChild( i );
            AbstractDocumentSection section = documentSectionView.getSection();        
            int width = section.getOuterWidth();
            maxWidth = Math.max(maxWidth, width);
        }

        return maxWidth;
    }    

    public void reformat( FormattedState state )
    {        
        // The flags are refreshed first, so a visibility change made since construction takes
        // effect in this pass.
        VisibilityFilter visibilityFilter = getVisibilityFilter();
        ViewFactory viewFactory = getViewFactory();
        viewFactory.setShowProtectedBlanks( !visibilityFilter.isHidden( ElementType.PARAGRAPH ) );
        viewFactory.setShowVariableNames( !visibilityFilter.isHidden( ElementType.VARIABLE ) );        

        // Page system fields, note numbering, auto-referenced notes and delayed variables are
        // cleared before layout, so numbering and registration start from scratch in each pass.
        removePageSystemField();
        mDocument.getNoteManager().resetNoteNumber( NoteType.FOOT_NOTE );
        mDocument.getNoteManager().resetNoteNumber( NoteType.END_NOTE );
        mDocument.getNoteManager().clearAutoReferencedNotes();

        mDocument.resetDelayedVariables();
        mLinesWithDelayedVariables.clear();
        
        // The format state itself serves as the document's page number provider during layout and
        // stays installed afterwards.
        mDocument.setPageNumberProvider( state );
        super.reformat( state );       
        // Recomputed after layout so the cached width matches the new sections.
        mPhysicalWidth = countPhysicalWidth();
        
        // Only the last section's last page is finished here; with no sections this step is
        // skipped.
        if (getChildCount() > 0) {
        	// finish the last page
	    	DocumentSectionView documentSectionView = (DocumentSectionView) getChild( getChildCount() - 1);
	    	documentSectionView.finishLastPage( state );
        }
        
        state.setColumnInsetState( null );
                        
        try {
	        // Resolves the lines registered during layout up to the last offset; for an empty
	        // document this passes -1. Format errors raised here are swallowed, so dimensions are
	        // still updated.
	        resolveDelayedVariables( getDocumentEndOffset() - 1 );
        } catch( MTextFormatException e ) {
        	// ignored
        }
        
        updateDimensions();
    }

    boolean isTableCellSelected( int startOffset, int endOffset )
    {
        if (mCaret == null) {
            return false;
        }
        
        return mCaret.isTableCellSelected( startOffset, endOffset );
    }

	public Layer getLayer()
	{
		return Layer.UNKNOWN;
	}
	
	ViewVisitorResult endVisit( ViewVisitor handler, ViewVisitorResult currentResult ) throws ViewVisitorException
	{
		return handler.handleDocumentEnd( this, currentResult );
	}

	ViewVisitorResult startVisit( ViewVisitor handler ) throws ViewVisitorException
	{
		return handler.handleDocumentStart( this );
	}
	
	/**
	 * Calls every page break listener in registration order and returns the first non-null result;
	 * later results are discarded. The listener count is read once before the loop.
	 */
	public PageBreakResult fireBeforePageBreak( int pageNumber, int documentOffset, int nextPageStartSectionPosition, boolean needFooterInstance, boolean sendEvent,
			 boolean nextPageEmptyBackPage, PageBreakListener.HeaderType... requestedFooterTypes )
	{
		int size = mPageBreakListeners.size();
		PageBreakResult result = null;
		for (int i = 0 ; i < size ; ++i) {
			PageBreakListener listener = ( PageBreakListener )mPageBreakListeners.get( i );
			
			PageBreakResult footer = listener.beforePageBreak( pageNumber, documentOffset, nextPageStartSectionPosition, needFooterInstance, sendEvent, nextPageEmptyBackPage, requestedFooterTypes );
			if (result == null) {
				result = footer;
			}
		}
		
		return result;
	}

	/**
	 * Same dispatch as fireBeforePageBreak: all listeners are called and the first non-null result
	 * is returned.
	 */
	public PageBreakResult fireAfterPageBreak( int pageNumber, int documentOffset, int nextPageStartSectionPosition, boolean sendEvent, Point nextPageSizeOverwrite, PageBreakListener.HeaderType... requestedHeaderTypes)
	{
		int size = mPageBreakListeners.size();
		PageBreakResult result = null;		
		for (int i = 0 ; i < size ; ++i) {
			PageBreakListener listener = ( PageBreakListener )mPageBreakListeners.get( i );
			PageBreakResult pageBreakResult = listener.afterPageBreak( pageNumber, documentOffset, nextPageStartSectionPosition, sendEvent, nextPageSizeOverwrite, requestedHeaderTypes );
			if (result == null) {
				result = pageBreakResult;
			}
		}
			
		return result;
	}

	public void fireLandscapeProperyChanged()
	{
		int size = mPageBreakListeners.size();
		
		for (int i = 0 ; i < size ; ++i) {
			PageBreakListener listener = ( PageBreakListener )mPageBreakListeners.get( i );
			listener.notifyLandscapeProperyChanged();
		}
	}		
	public void addPageBreakListener( PageBreakListener pageBreakListener )
	{
		mPageBreakListeners.add( pageBreakListener );
	}

	public void removePageBreakListener( PageBreakListener pageBreakListener )
	{
		mPageBreakListeners.remove( pageBreakListener );
	}

	/**
	 * Notifies every page-break-view listener, passing the view and its index unchanged.
	 */
	void firePageBreakViewAdded(PageBreakView view, int viewIndex )
	{
		int size  = mPageBreakViewListeners.size();
		
		for (int i = 0 ; i < size ; ++i) {
			PageBreakViewListener listener = ( PageBreakViewListener )mPageBreakViewListeners.get( i );
			listener.pageBreakViewAdded( view, viewIndex );
		}
	}
	
	public void addPageBreakViewListener( PageBreakViewListener listener )
	{
		mPageBreakViewListeners.add( listener );
	}
	
	public void removePageBreakViewListener( PageBreakViewListener listener )
	{
		mPageBreakViewListeners.remove( listener );
	}	
	
	public int getColumnAt( int tableOffset )
	{
		// If the lookup finds no more specific view than this one, column 0 is reported; otherwise
		// the found view answers.
		FormattedView fv = modelToFormattedView( tableOffset, Drift.BOTTOM, false );
		if (fv == this) {
			return 0;
		}
		
		return fv.getColumnAt( tableOffset );
	}
	
	public int[] getLineBreaks( int documentPosition )
	{
		return super.getLineBreaks( documentPosition );
	}
	
	@Override
	public int getTableRowHeight( int tableOffset )
	{
		return super.getTableRowHeight( tableOffset );
	}
	
	@Override
	public void getUsedTabstops( int offset, Collection result )
	{
		super.getUsedTabstops( offset, result );
	}

	void dropCaches()
	{
		// The factory field can be null, and then there is nothing to drop.
		if ( mViewFactory != null ) {
			mViewFactory.dropCaches();
		}
	}		

	/**
	 * A null list makes render draw every layer.
	 */
	public void setVisibleLayers( List<Layer> visibleLayers )
    {
        mVisibleLayers = visibleLayers;
    }
	
	public List<Layer> getVisibleLayers()
	{
		return mVisibleLayers;
	}
	
    /**
     * Hit test at (x, y). If y lies within this view's vertical range, the document itself at
     * offset 0 becomes the fallback result, and minDistance is set to the maximum so any child hit
     * beats it.
     */
    ViewPosition getViewAtPosition( int x, int y, Distance minDistance, int range )
    {
        int count = getChildCount();
        ViewPosition result = null;

        if (getRelTop() <= y && getRelBottom() > y) {
            result = new ViewPosition( this, 0 );
            minDistance.setDistance(Integer.MAX_VALUE, Integer.MAX_VALUE );
        }        
        
        // Child bounds are relative to this view, so the point is shifted by this view's left and
        // top.
        x = x - mLeft; 
        y = y - mTop;
        // currentDistance keeps the best distance found so far. Each child call overwrites
        // minDistance with its own distance, which is then compared against the best.
        Distance currentDistance = new VerticalPriorityDistance( minDistance );
        for ( int i = 0 ; i < count ; ++i ) {
            View v = getChild( i );

            if (v instanceof FormattedView) {
                FormattedView fv = ( FormattedView )v;
                // Phantom views never take part in hit testing.
                if (fv.isPhantom()) {
                    continue;
                }
                
                int top = fv.getOverlayedTop();
                int bot = fv.getOverlayedBottom();
                int left = fv.getOverlayedLeft();
                int right = fv.getOverlayedRight();
                // A child is searched only when the point lies inside its overlayed bounds. An x
                // equal to Integer.MIN_VALUE disables the horizontal check, so only the vertical
                // range matters.
                if ( top <= y && bot > y && ( x == Integer.MIN_VALUE || ( left <= x && right > x ) ) ) {
                    ViewPosition res = fv.getViewAtPosition( x, y, minDistance, range );
                    // A child result replaces the current one when isCloserOrEqual accepts it
                    // against the best distance, and the best distance is then updated.
                    if ( res != null && minDistance.isCloserOrEqual( currentDistance ) ) {
                        result = res;
                        currentDistance.setDistance( minDistance );
                    }
                }
            }
        }

        // minDistance is left holding the best distance, not the last child's.
        minDistance.setDistance( currentDistance );

        return result;
    }
    
    public void resolveDelayedVariables( int documentOffset )
    {
        // Resolves with no variable name given, passing null.
        resolveDelayedVariables( documentOffset, null );
    }
    
    public void resolveDelayedVariables( int documentOffset, String delayVariableName )
    {
        // Each registered line resolves its own delayed variables, in registration order.
        for ( DelayedVariableContainer item : mLinesWithDelayedVariables )
        {
            item.resolveDelayedVariables( documentOffset, delayVariableName );
        }
    }
    
    public void addLineToResolve( DelayedVariableContainer container )
    {
        mLinesWithDelayedVariables.add( container );
    }

    public boolean isNeedEmbedImages()
    {
        return mDocument.isNeedEmbedImages();
    }

    public boolean isDisposed()
    {
        return false;
    }
    
    public void setNoteInstanceProvider( NoteInstanceProvider noteProvider )
    {
        mNoteProvider = noteProvider;
    }
    
    public NoteInstanceProvider getNoteInstanceProvider()
    {
        return mNoteProvider;
    }
    
    void setViewFactory( ViewFactory viewFactory )
    {
    	mViewFactory = viewFactory;
    }
}
