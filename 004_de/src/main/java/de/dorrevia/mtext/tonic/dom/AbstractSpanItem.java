/*
 * Base for plain span items: each keeps a span item id drawn from its parent, counts as a text
 * item by default and walks itself with a DOMVisitor. accept calls startVisit, then visitItems
 * when the item is also a span item parent, and endVisit in a finally block. Property changes
 * become operations carrying the span's tree position and the item's id.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Iterator;
import java.util.Map;

public abstract class AbstractSpanItem
		implements SpanItem
{
	protected int 						mSpanItemId;
	
	/**
	 * @see SpanItem#getSpanItemId()
	 */
	public int getSpanItemId()
	{
		return mSpanItemId;
	}
	
	public abstract Span.SpanItemBuilder getBulder(SpanItemParent parent);

	/**
	 * @see de.dorrevia.mtext.tonic.dom.SpanItem#reparentSpanItem(de.dorrevia.mtext.tonic.dom.SpanItemParent)
	 */
	public void reparentSpanItem(SpanItemParent parent)
	{
		// Only the id changes and no parent reference is kept, so a null parent changes nothing.
		if (parent != null) 
		{
			mSpanItemId = parent.nextSpanItemId();
		}
	}
	
	/**
	 * @see SpanItem#isTextItem()
	 */
	public boolean isTextItem()
	{
		return true;
	}
	
	public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData)
		throws DOMVisitorException
	{
		return visitor.visitSpanItemStart( this, userData);
	}

	public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
		throws DOMVisitorException
	{
		return visitor.visitSpanItemEnd( this, currentResult);
	}

   protected <T extends SpanItem,V> Operation setSpanItemProperty(Span span, V originalValue, V value, AbstractElement.PropertySetter<T, V> setter)
   {
      return new SetSpanItemPropertyOperation<>(new TreePosition(span), mSpanItemId, originalValue, value, setter);
   }
	
	public DOMVisitorResult accept(DOMVisitor visitor, Map userData)
		throws DOMVisitorException
	{
		DOMVisitorResult result = DOMVisitorResult.CONTINUE;
		try
		{
			// If startVisit returns ABORT, ABORT is returned, yet the finally block still runs
			// endVisit; endVisit receives the startVisit result, not the one from visitItems.
			result = startVisit( visitor, userData);
			if( DOMVisitorResult.ABORT.equals( result))
			{
				return DOMVisitorResult.ABORT;
			}
			visitItems( visitor, userData);
		} 
		catch( DOMVisitorException e )
		{
			// A failure tied to an ElementException goes to the global handler and the visit ends
			// normally; any other is rethrown after endVisit runs in finally.
			handleDOMVisitorException( e);
		} 
		finally
		{
			result = endVisit( visitor, result);
		}
		return result;
	}
	
	/**
	 * Visits all items if this span item is a span item parent.
	 * 
	 * @param visitor the visitor
	 * @param userData the user data
	 * @throws DOMVisitorException
	 */
	protected DOMVisitorResult visitItems(DOMVisitor visitor, Map userData)
		throws DOMVisitorException
	{
		DOMVisitorResult result = DOMVisitorResult.CONTINUE;
		// Children are visited only when this item is also a span item parent; otherwise CONTINUE
		// is returned, as it is for an empty item list.
		if( this instanceof SpanItemParent )
		{
	    	for( Iterator pathIter = ((SpanItemParent)this).getItems().iterator(); pathIter.hasNext(); )
	    	{
	    		SpanItem spanItem = (SpanItem)pathIter.next();
	    		// Element children go through ContentElement.accept so their own traversal runs;
	    		// any other item uses SpanItem.accept.
	    		if( spanItem instanceof ContentElement )
	    		{
	    			result = ((ContentElement)spanItem).accept( visitor, userData);
	    		}
	    		else if( spanItem instanceof SpanItem )
	    		{
	    			result = spanItem.accept( visitor, userData);
	    		}
	    		
				if( result.equals( DOMVisitorResult.ABORT))
				{
					return result;
				}
				else if( result.equals( DOMVisitorResult.SKIP_SIBLINGS))
				{
					return DOMVisitorResult.CONTINUE;
				}
	    	}
		}
		return result;
	}
	
	/**
	 * Passes the exception to the global handler if an ElementException is
	 * in its cause chain, otherwise rethrows it.
	 * 
	 * @param e
	 * @throws DOMVisitorException
	 */
	protected void handleDOMVisitorException( DOMVisitorException e)
		throws DOMVisitorException
	{
		// The walk starts at e itself, so a DOMVisitorException whose cause wraps an
		// ElementException two levels down still reaches the global handler.
		for( Throwable cause = e; cause != null; cause = cause.getCause() )
		{
			if( cause instanceof ElementException )
			{
				DOMVisitorException.globalHandler(e);
				return;
			}
		}
		throw e;
	}		
}
