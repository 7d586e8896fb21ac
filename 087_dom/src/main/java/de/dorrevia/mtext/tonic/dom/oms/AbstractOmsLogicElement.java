package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ForEach;

/**
 * Base class for {@link OutputSettings} logic elements which carry a
 * forEach expression.
 */
public abstract class AbstractOmsLogicElement
{
	
	/**
	 * The forEach expression.
	 */
	protected ForEach mForEach;
	
	
	/**
	 * Protected default constructor.
	 */
	protected AbstractOmsLogicElement()
	{			
	}
	
	
	/**
	 * Constructor.
	 * @param forEach
	 * 		the forEach expression
	 */
	public AbstractOmsLogicElement(ForEach forEach)
	{
		mForEach = forEach;
	}
	
	
	/**
	 * @return
	 *		the forEach expression
	 */
	public ForEach getForEach()
	{
		return mForEach;
	}
	
	
	
	/**
	 * Concrete builders set the protected field directly on the instance their createInstance
	 * returns, so the forEach lands on the element being built.
	 */
	static abstract public class Builder<T extends AbstractOmsLogicElement>
		extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<T>
	{
		
		/**
		 * @param forEach
		 * 		the forEach expression to set
		 */
		public Builder setForEach(ForEach forEach)
		{
			getBuiltInstance().mForEach = forEach;
			return this;
		}
	}
	
	
	/**
	 * Undoable swap of a logic element's forEach. It holds the element object itself and never
	 * resolves the position, so undo and redo always act on that same object.
	 */
	static public class ChangeForEachOperation extends AbstractOperation
	{        
        private AbstractOmsLogicElement mElement;
        private ForEach mOldForEach;
        private ForEach mNewForEach;

		public ChangeForEachOperation(TreePosition position, 
			String newForEachExpression, AbstractOmsLogicElement element)
		{
			super(false, position);
			mElement = element;        
			// The old value is captured when the operation is made, not at first redo, so undo
			// restores whatever was set at construction.
			mOldForEach = element.getForEach();
            // The new ForEach is built once, so every redo reinstates the same object.
            mNewForEach = ForEach.builder().setScript(newForEachExpression).build();
		}	
		
		@Override
		protected TreePosition doUndo(Element dom) 
			throws OperationFailedException
		{
            mElement.mForEach = mOldForEach;
			return getPosition();
		}
		
		@Override
		protected TreePosition doRedo(Element dom) 
			throws OperationFailedException
		{
            mElement.mForEach = mNewForEach;			
			return getPosition();
		}
    }
    
	
	/**
	 * Changes the forEach expression of this logic element.
	 * @param position
	 * 		needed for operation undo/redo stack
	 * @param newExpression
	 * 		the new forEach expression
	 * @return
	 * 		the operation
	 */
    public Operation changeForEach(TreePosition position, 
    	String newExpression)
    {    	
		return new ChangeForEachOperation(position, newExpression, this);
	}    
}
