package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.forms.VGUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Common base class for designer objects containing child objects
 */
public abstract class ContainerObject extends SimpleObject {
    /**
     * Passed on to nested containers as they are added, so one listener sees every object in the
     * subtree.
     */
    private AddChildModelListener mAddChildModelListener;

    ContainerObject( ISyntaxElement element ) {
        super( element );
    }

    private final ArrayList<DesignerObject> mElements = new ArrayList<>();
	protected boolean mBlockEventsAndUpdates;

    @Override
	public DesignerObject getChild( int index ) {
        return (DesignerObject) mElements.get( index );
    }

    @Override
	public int getChildCount() {
        return mElements.size();
    }

    /**
     * Appends the object. A bitmap outside a virtual group also gets its zero point appended as a
     * separate child right after it, unless sortChildList moves it.
     */
    public void add( final DesignerObject object ) {
        add( mElements.size(), object );
        // bei Bitmaps muss hier die Zero-Markierung hinzugefuegt werden
        if( object instanceof AbstractBitmapObject && VGUtils.isNotVirtualGroupObject( this ) ) {
        	add( mElements.size(), ( ( AbstractBitmapObject ) object ).getZeroPoint() );
        }
    }

    /**
     * Inserts at index and reparents the syntax element under this container's element, except
     * when this is a virtual group object.
     */
    public void add( int index, final DesignerObject object ) {
        mElements.add( index, object );

        ISyntaxElement element = ( ( DesignerObject )object ).getElement();
        if ( VGUtils.isNotVirtualGroupObject( this ) ) {// alles abor bezogen auf das eigentliche ListenObjekt
        	element.setParent( getElement() );
        }

        // Only a fresh element gets a full update: events not blocked, not loading, and an empty
        // snippet.
        if( !mBlockEventsAndUpdates && !element.isLoading() && element.getSnippet().size() == 0 ) {
            element.fullUpdate();
        }

        // Size is read after the insert, so the event reports old and new size as size - 1 and
        // size, e.g. 3 and 4.
        final int size = mElements.size();
        sortChildList( mElements );
        // A newly added container inherits the listener, so children added to it later are
        // reported too.
        if( mAddChildModelListener != null ) {
            mAddChildModelListener.childAdded( object );
            if( object instanceof ContainerObject ) {
                ( ( ContainerObject ) object ).setAddChildModelListener( mAddChildModelListener );
            }
        }
        if( !mBlockEventsAndUpdates ) {
            fireModelEvent( new StructureChangeEvent( this, size - 1, size ) );
        }
    }

    /**
     * Read-only view of the live list; it reflects later adds and removes.
     */
    public List getChildList() {
        return Collections.unmodifiableList( mElements );
    }
    
    /**
     * Empties only the model list. No event is fired, and the syntax elements stay attached.
     */
    public void clear() {
        mElements.clear();
    }
    
    /**
     * Diese Funktion überschreibt man, um die Kinderliste zu sortieren
     * Per default passiert nichts.
     * @param elements
     */
    protected void sortChildList( ArrayList<DesignerObject> elements )
    {
    	// nothing
    }

    public int indexOf( final DesignerObject object ) {
        return mElements.indexOf( object );
    }

    public void remove( int index ) {
        remove( ( DesignerObject )mElements.get( index ) );
    }
    
    public boolean remove( final DesignerObject object ) {
        return remove( object, true );
    }
    
    /**
     * A bitmap's zero point is removed from the list whenever the object is a bitmap. The event
     * reports a drop of one, from size + 1 to size.
     */
    public boolean remove( final DesignerObject object, boolean updateSyntaxElement ) {
        final boolean result = mElements.remove( object );
        if( object instanceof AbstractBitmapObject ) {
            mElements.remove( ( ( AbstractBitmapObject ) object ).getZeroPoint() );
        }
        if( result ) {
            if( updateSyntaxElement ) {
                removeFromSyntax( object );
            }
            
            final int size = mElements.size();
            if( !mBlockEventsAndUpdates ) {
                fireModelEvent( new StructureChangeEvent( this, size + 1, size ) );
            }
        }
        return result;
    }
    
    /**
     * Does nothing when the element has no syntax parent.
     */
    protected void removeFromSyntax( final DesignerObject object ) {
        final ISyntaxElement element = object.getElement();
        if( element.getParent() != null ) {
            element.getParent().remove( element, true );
        }
    }

    /**
     * Index targets one past the last entry; move decrements it because the object is removed
     * first. With 4 children and the object at 1, modelIndex 4 becomes 3, the last slot.
     */
    public boolean bringToFront( final DesignerObject object ) {
        final ISyntaxElement syntaxElement = object.getElement(); 
        final ISyntaxElement syntaxParent = syntaxElement.getParent();
        
        final int syntaxParentChildCount = (syntaxParent != null ? syntaxParent.getChildCount() : 0);
        return move( object, mElements.size(), syntaxParentChildCount );
    }

    public boolean sendToBack( final DesignerObject object ) {
        return move( object, 0, 0 );
    }

    /**
     * Methode verschiebt ein Kind an eine andere Position
     * @param object
     * @param modelIndex Listenindex, an den das Objekt im Model verschoben werden soll
     * @param syntaxIndex Index, an den das Syntaxelement im Elternelement verschoben werden soll
     * @return false, wenn das Objekt kein Kind dieses Containers ist
     */
    public boolean move( final DesignerObject object, int modelIndex, int syntaxIndex ) {
        // Without a syntax parent only the model list is reordered. With one, only the syntax
        // parent's child order changes, and the model list is reordered only through
        // sortChildList.
        int current = mElements.indexOf( object );
        if( current < 0 ) {
            return false;
        }

        // Removing the object shifts later entries down by one, so a target after it moves down as
        // well.
        if( current < modelIndex ) {
            modelIndex--;
        }
        
        if( object.getElement().getParent() == null ) {
            mElements.remove( current );
            mElements.add( modelIndex, object );
            sortChildList( mElements );
            finishMoveOperation();
            return true;
        }

        final ISyntaxElement element = object.getElement();
        final ISyntaxElement parent = element.getParent();
        
        current = parent.indexOf( element );
        if( current < syntaxIndex ) {
            syntaxIndex--;
        }
        
        parent.moveChild( current, syntaxIndex );
        sortChildList( mElements );
        finishMoveOperation();
        return true;
    }

    private void finishMoveOperation() {
        final int size = mElements.size();
        if( !mBlockEventsAndUpdates ) {
            fireModelEvent( new StructureChangeEvent( this, size, size ) );
        }
    }

    public AddChildModelListener getAddChildModelListener() {
        return mAddChildModelListener;
    }

    /**
     * Reports every existing child to the new listener once and pushes it down to nested
     * containers. A null listener is stored but not propagated.
     */
    public void setAddChildModelListener( AddChildModelListener addChildModelListener ) {
        mAddChildModelListener = addChildModelListener;
        if( mAddChildModelListener != null ) {
            for( int i = 0; i < getChildCount(); i++ ) {
                final DesignerObject child = getChild( i );
                mAddChildModelListener.childAdded( child );
                if( child instanceof ContainerObject ) {
                    ( ( ContainerObject ) child ).setAddChildModelListener( mAddChildModelListener );
                }
            }
        }
    }

    /**
     * While blocked, add, remove and move fire no StructureChangeEvent and add skips fullUpdate.
     * addChildBefore ignores this flag.
     */
    public void blockEventsAndUpdates( boolean block ) {
        mBlockEventsAndUpdates = block;
    }



	/**
	 * Diese Funktion dient dazu, das die Internen Kinder eines Calls so sortiert 
	 * werden, das sie in der angegebenen Reihenfolge gleich sind.
	 * Dazu wird angenommen, das die Kinder sowohl in der List, als auch im Syntaxelement
	 * gleich sortiert sind.
	 * Dann wird jedes enthaltene Kind aus order entfernt und wieder hinten angefuegt
	 * @param order
	 */
	public void updateChildrenOrder( DesignerObject[] order )
	{
		// Each listed child is removed, also from the syntax, and appended again, so the listed
		// children end up last in the given order. Entries that are not children are skipped.
		for( int i=0; i < order.length; i++ )
		{
			DesignerObject current = order[i];
			if( indexOf( current ) > -1 )
			{
				remove( current );
				add( current );
			}
		}
	}
	
	/**
	 * Verschiebt das uebergeberene Objekt in der Liste VOR
	 * das uebergebene Successor-Objekt
	 * @param toMove
	 * @param before wenn null, wird das zu verschiebene Objekt ans Ende verschoben
	 */
	public void moveChild( DesignerObject toMove, DesignerObject before)
	{
		// Removes only from the model list. The syntax element keeps its position and only
		// addChildBefore's event is fired.
		mElements.remove( toMove );
		addChildBefore( toMove, before );		
	}
	
	/**
	 * Diese Funktion fuegt ein Objekt dem ContainerObjekt vor dem
	 * angegebenen Objekt hinzu.
	 * @param toInsert
	 * @param insertBefore wenn null, wird das Objekt ans Ende angefuegt
	 */
	public void	addChildBefore( DesignerObject toInsert, DesignerObject insertBefore )
	{		
		// sachen am Liste
		if( insertBefore == null )
		{
			mElements.add( toInsert );
		}
		else
		{
			// insertBefore must be a child: indexOf gives -1 otherwise and add throws
			// IndexOutOfBoundsException.
			int index = mElements.indexOf( insertBefore );
			mElements.add( index, toInsert );
		}	
		// Event
		fireModelEvent( new StructureChangeEvent( this, mElements.size(), mElements.size() ) );
	}
}
