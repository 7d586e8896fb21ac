/*
 * Forms the base of the designer model tree: each node wraps one syntax element and exposes
 * children through the two abstract accessors. Listeners receive model events such as property,
 * bounds and structure changes. find and findParent walk the tree recursively to locate nodes by
 * syntax element or by child. clone copies a node together with its syntax element and can attach
 * the copied element under a given parent's element.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.SyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.IGrfObjectSyntaxElement;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerPageInfo;

import java.util.ArrayList;

import org.eclipse.draw2d.geometry.Rectangle;

public abstract class DesignerObject implements Cloneable {
    private ISyntaxElement mElement;
    /**
     * Created only when the first listener is added. Until then every notification method does
     * nothing.
     */
    private ArrayList<ModelListener> mListeners;
    
    public abstract int getChildCount();
    public abstract DesignerObject getChild( int index );
    
    DesignerObject( ISyntaxElement element ) {
        // A null element is replaced by createDefaultData(). That call runs during construction,
        // before subclass field initialisers, so it must not depend on them.
        mElement = (element == null) ? createDefaultData() : element;
    }
    
    abstract ISyntaxElement createDefaultData();
    
    public void addModelListener( ModelListener listener ) {
        if( mListeners == null ) {
            mListeners = new ArrayList<>();
        }
        mListeners.add( listener );
    }
    
    public void removeModelListener( ModelListener listener ) {
        if( mListeners == null ) {
            return;
        }
        mListeners.remove( listener );
    }
    
    /**
     * Listeners are notified in the order they were registered.
     */
    public void fireModelEvent( ModelEvent event ) {
        if( mListeners != null ) {
            for (ModelListener listener : mListeners) {
                ( listener ).modelChanged( event );
            }
        }
    }
    
    public Rectangle getBounds() {
        return getOriginalBounds();
    }

    /**
     * Only IGrfObjectSyntaxElement elements carry bounds; for any other element the result is
     * null. The device rectangle's left, top, width and height are copied into a draw2d Rectangle.
     */
    public Rectangle getOriginalBounds() {
        final ISyntaxElement element = getElement();
        if( element instanceof IGrfObjectSyntaxElement ) { 
            de.dorrevia.mtext.editor.device.Rectangle box = ( (IGrfObjectSyntaxElement)element).getBounds();
            return new Rectangle( box.getLeft(), box.getTop(), box.getWidth(), box.getHeight() );
        }
        return null;
    }
    
    public abstract void setBounds( Rectangle bounds );

    public ISourceSnippet getSnippet() {
        return getElement().getSnippet();
    }
        
    void setSnippet( ISourceSnippet snippet ) {
        getElement().setSnippet( snippet );
    }

    public ISyntaxElement getElement() {
        return mElement;
    }
        
    void setElement( ISyntaxElement element ) {
        mElement = element;
    }

    /**
     * The root itself never matches. Children are searched depth-first, and a child looks upward
     * itself only when it has children of its own.
     */
    public DesignerObject find( ISyntaxElement node, boolean findParent ) {
        ISyntaxElement element = getElement();
        if( !(this instanceof DesignerObjectRoot) && FormsDesignerPageInfo.compareElements( node, element ) == true ) {
            return this;
        }
        int cnt = getChildCount();
        for( int i = 0; i < cnt; i++ ) {
            DesignerObject child = getChild( i );
            DesignerObject result = child.find( node, child.getChildCount() > 0 );
            if( result != null ) {
                return result;
            }
        }
        // If nothing matched, the search restarts from this node with the syntax parent of the
        // node being searched for. This repeats up the chain until an ancestor element matches or
        // the chain ends with null.
        if( findParent ) {
            node = node.getParent();
            if( node != null ) {
                return find( node, findParent );
            }
        }
        return null;
    }
    
    /**
     * Direct children are checked first, then each subtree is checked in order. The first match
     * wins.
     */
    public ContainerObject findParent( DesignerObject child ) {
        int cnt = getChildCount();
        for( int i = 0; i < cnt; i++ ) {
            DesignerObject result = getChild( i );
            if( result.equals( child ) ) {
                // The cast assumes that any node with children is a ContainerObject.
                return (ContainerObject) this;
            }
        }
        for( int i = 0; i < cnt; i++ ) {
            DesignerObject result = getChild( i ).findParent( child );
            if( result != null ) {
                return (ContainerObject) result;
            }
        }
        return null;
    }

    @Override
    public Object clone() {
        return clone( null );
    }
    
    /**
     * The superclass clone is shallow, so only the listener list and the syntax element are
     * replaced here. The cloned element must be a SyntaxElement, or the cast fails.
     */
    public Object clone( DesignerObject parent ) {
        DesignerObject result;
        try {
            result = (DesignerObject) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException( e );
        }
        // Clearing the listeners keeps the copy's events from reaching the original's listeners.
        result.mListeners = null;
        SyntaxElement newElement = (SyntaxElement) getElement().clone();
        result.setElement( newElement );
        
        if( parent != null ) {
            // The whole copied subtree is switched to the parent's source code first. Only then is
            // it added as a child of the parent's element and fully updated.
            setElementSourceCode( newElement, parent.getElement().getSourceCode() );
            parent.getElement().addChild( newElement );
            newElement.fullUpdate();
        }
        return result;
    }
    
    private static void setElementSourceCode( ISyntaxElement element, ISourceCode sourceCode ) {
        element.setSourceCode( sourceCode );
        for( int i = 0; i < element.getChildCount(); i++ ) {
            setElementSourceCode( element.getChild( i ), sourceCode );
        }
    }

    public abstract String getDisplayName();

    public void firePropertyChange() {
    	fireModelEvent( new PropertyChangeEvent( this ) );
    }

    public void fireSetBounds() {
    	fireModelEvent( new SetBoundsEvent( this ) );
    }
}
