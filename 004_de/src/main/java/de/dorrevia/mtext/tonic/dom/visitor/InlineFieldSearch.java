/*
 * Finds the inline field or editable data item whose data expression resolves to a given data
 * node, by walking the DOM of the part instance that owns that node. `findField` clears the
 * earlier results and finds the root by climbing to the top-most data node, then to its
 * container's host part instance. It then lets that root accept this visitor, and `visitSpanStart`
 * checks each span's items, stopping the walk at the first match. A field hit fills `mResult`,
 * while an editable `Data` hit fills `mData`, `mDataPosition` and
 * `mCurrentInstanceForDataPosition`; the getters only read what the last search left.
 */
package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.Map;

public class InlineFieldSearch extends DOMVisitorAdapter
{
	/**
	 * Node being searched for, set before each walk and compared with `equals` against every
	 * resolved data node.
	 */
	private DataNode mDataNode;
	private AbstractInlineField mResult;
	private Data mData;
	private TreePosition mDataPosition;
	private AbstractPartInstance mCurrentInstanceForDataPosition;
	
	public InlineFieldSearch()
	{
	}
	
	
	public AbstractInlineField getResult()
	{
		return mResult;
	}
	
	
	public Data getData()
	{
		return mData;
	}
	
	
	public TreePosition getEditableDataPosition()
	{
		return mDataPosition;
	}
	
	
	/**
	 * The {@link AbstractPartInstance} object returned by this method has to be 
	 * passed as the current instance for all further actions involving the
	 * data position.
	 */
	public AbstractPartInstance getCurrentInstanceForDataPosition()
	{
		return mCurrentInstanceForDataPosition; 
	}
	
	
	/**
	 * Results are cleared before searching, so a hit left from an earlier call on this object
	 * does not count.
	 */
	public boolean hasField(DataNode dataNode)
	{
		findField(dataNode);
		// Either kind of hit counts; `mData` is always set together with `mDataPosition`, so
		// checking the position is enough for data hits.
		if (mResult != null || mDataPosition != null)
			return true;
		else
			return false;
	}
	
	
	public void findField(DataNode dataNode)
	{
		findField(dataNode, getRoot(dataNode));		
	}
	
	
	public void findField(DataNode dataNode, Root root)
	{
		mResult = null;
		mData = null;
		mDataPosition = null;
		mCurrentInstanceForDataPosition = null;
		// A null root means no search is made and no result is found.
		if (root == null)
			return;

		mDataNode = dataNode;
		try
		{
			// A `DOMVisitorException` is only logged as a warning, so the caller sees a failed
			// walk the same as a search that found nothing.
			root.accept(this, null);
		}
		catch (DOMVisitorException ex)
		{
			StaticLoggerFactory.getLogger(getClass()).warn(ex.getMessage(), ex);
		}
	}
	
	
	/**
	 * Precondition: `dataNode` is non-null, since it is dereferenced at once; returns null unless
	 * the top node's parent is a `DataContainer` whose host is an `AbstractPartInstance`.
	 */
	private Root getRoot(DataNode dataNode)
	{
		DataNode currentNode = dataNode;
		while (true)
		{
			DataNode parent = currentNode.getParentNode();
			if (parent == null)
				break;
			currentNode = parent;
		}
		
		DataNodeParent container = currentNode.getParent();
		if (!(container instanceof DataContainer))
			return null;
		
		DataContainer dataContainer = (DataContainer) container;
		DataContainer.Host host = dataContainer.getHost();
		if (!(host instanceof AbstractPartInstance))
			return null;
		
		AbstractPartInstance partInstance = (AbstractPartInstance) host;
		return partInstance.getRoot();
	}
	
	
	@Override
	public DOMVisitorResult visitSpanStart(Span span, @SuppressWarnings("rawtypes") Map userData) throws DOMVisitorException
	{
		for (SpanItem i : span.getItems())
		{
			if (i instanceof AbstractInlineField)
			{
				String dataExpression = null;
				// Only `InlineField` and `InlineRadioButton` supply an expression; other
				// `AbstractInlineField` kinds keep null and are skipped.
				if (i instanceof InlineField)
				{
					dataExpression = ((InlineField) i).getDataNode();
				}
				if (i instanceof InlineRadioButton)
				{
					dataExpression = ((InlineRadioButton) i).getDataNode();
				}
				
				if (dataExpression != null)
				{
					AbstractInlineField field = (AbstractInlineField) i;
					String scriptID = AbstractElement.generateScriptID(field);					
					// The expression is resolved against the current instance's data container,
					// with the field itself as context.
					DataNode dataNode= getCurrentInstance().getDataContainer().resolveDataNodeReference(dataExpression, field, scriptID);
					if (mDataNode.equals(dataNode))
					{
						mResult = (AbstractInlineField) i;
						// `ABORT` ends the whole walk, so the first match in visiting order wins.
						return DOMVisitorResult.ABORT;
					}						
				}				
			}
			
			if (i instanceof Data)
			{
				Data data = (Data) i;
				// Non-editable data items are never matched.
				if (data.isEditable())
				{
					String expression = data.getExpression();
					// Unlike fields, a data item's expression is resolved in the context of its
					// hosting span, not of the item itself.
					Span hostSpan = data.getSpanItemParent().getSpan();
					String scriptID = AbstractElement.generateScriptID(hostSpan);				
					DataNode dataNode = getCurrentInstance().getDataContainer().resolveDataNodeReference(expression, hostSpan, scriptID);
					if (mDataNode.equals(dataNode))
					{
						int offset = span.getItemTextStartPosition(data, getCurrentInstance());
						mData = data;
						int length = data.length(getCurrentInstance(), span.getStyle().getLanguage());
						// The flag is true only for empty text: a length of 0 gives true, a length
						// of 5 gives false.
						mDataPosition = new TreePosition(span, offset, length == 0);
						mCurrentInstanceForDataPosition = getCurrentInstance();
						return DOMVisitorResult.ABORT;
					}						
				}
			}
						
		}			       

		// No item in this span matched, so the walk goes on to the following elements.
		return DOMVisitorResult.CONTINUE;
	}
	
}
