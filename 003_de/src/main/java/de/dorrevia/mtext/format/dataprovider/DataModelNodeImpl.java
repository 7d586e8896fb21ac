/*
 * Adapts an internal datamapping node to the public databinding DataModelNode interface by
 * forwarding each query to the one wrapped node. Enum results are translated by ordinal position.
 * Children, child lookups, validation and value formats come back as new adapter objects built on
 * each call, so the adapter holds no state beyond the wrapped node. Value parsing and formatting
 * go through the wrapped node's input and output formats, with a serialization step before output
 * formatting.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataModelNode;
import de.dorrevia.mtext.api.databinding.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueSerializer;

import java.util.Iterator;
import java.util.Locale;

public class DataModelNodeImpl implements DataModelNode
{
	/**
	 * Iterator implementation for children
	 *
	 */
	private static class ChildrenIterator implements Iterator<DataModelNode>
	{
		/**
		 * Internal child iterator; elements are wrapped one at a time as they are returned, so no
		 * list of adapters is ever built.
		 */
		private Iterator<de.dorrevia.mtext.format.datamapping.DataModelNode> mIterator;

		public ChildrenIterator(Iterator<de.dorrevia.mtext.format.datamapping.DataModelNode> iterator)
		{
			mIterator = iterator;
		}

		@Override
		public boolean hasNext()
		{
			return mIterator.hasNext();
		}

		@Override
		public DataModelNode next()
		{
			// A new adapter is created for every element, so two traversals yield distinct but
			// equivalent wrappers and identity comparison between them does not hold.
			return new DataModelNodeImpl(mIterator.next());
		}

		@Override
		public void remove()
		{
			// Removal is not supported, so the wrapped child collection cannot be changed through
			// this view.
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * The wrapped node; every accessor of this adapter reads from it.
	 */
	private de.dorrevia.mtext.format.datamapping.DataModelNode mNode;

	/**
	 * Constructor
	 *
	 * @param node the data model node
	 */
	public DataModelNodeImpl(de.dorrevia.mtext.format.datamapping.DataModelNode node)
	{
		mNode = node;
	}

	@Override
	public String getName()
	{
		return mNode.getName();
	}

	@Override
	public DataType getDataType()
	{
		// Maps by position: the internal constant at ordinal n becomes the public constant at
		// ordinal n. Both enums must therefore declare matching constants in the same order, and
		// an internal ordinal beyond the public range throws ArrayIndexOutOfBoundsException.
		return DataType.values()[mNode.getDataType().ordinal()];
	}

	@Override
	public boolean isMultiple()
	{
		return mNode.isMultiple();
	}

	@Override
	public boolean isSearchable()
	{
		return mNode.isSearchable();
	}

	@Override
	public String getDescription()
	{
		return mNode.getDescription();
	}

	@Override
	public boolean isDeprecated()
	{
		return mNode.isDeprecated(false);
	}

	@Override
	public String getDeprecation()
	{
		return mNode.getDeprecation(false);
	}

	@Override
	public String getScript()
	{
		return mNode.getScript();
	}

	@Override
	public ValueFormat getValueFormat()
	{
		// The returned object looks up the node's input and output formats when parse or format is
		// called, not when it is created.
		return new ValueFormat()
		{
			@Override
			public Object parse(String inputValue) throws IllegalArgumentException
			{
				// parse() returns the same input object if the conversion rules do not match
				Object result = mNode.getInputFormat().parse(inputValue);
				// Reference comparison is what detects a rejected value: input "x" that the rules
				// do not convert comes back as the same String object and triggers the exception,
				// which names the node path. An equal but distinct String would pass.
				if(result == inputValue)
					throw new IllegalArgumentException("The value " + inputValue + " does not match the input format rules for data model node " + mNode.getPath());
				return result;
			}
			
			@Override
			public String format(Object value, Locale locale)
			{
				// In a data model node instance the single values are maintained as serialized strings, thus we use
				// te string serializer to internalize the object value.
				return mNode.getOutputFormat().format(DataModelNodeValueSerializer.serialize(value), locale);
			}
		};
	}

	@Override
	public Iterable<DataModelNode> getChildren()
	{
		return new Iterable<DataModelNode>()
		{
			@Override
			public Iterator iterator()
			{
				// Each call starts a fresh traversal of the wrapped node's children, so the
				// Iterable can be iterated more than once.
				return new ChildrenIterator(mNode.getChildren().iterator());
			}
		};
	}

	@Override
	public DataModelNode getChildByName(String childName)
	{
		de.dorrevia.mtext.format.datamapping.DataModelNode child = mNode.getChildByName(childName);
		// A missing child stays null instead of being wrapped, so callers can test for absence.
		return child == null ? null : new DataModelNodeImpl(child);
	}

	@Override
	public String getDialogLabel()
	{
		// The label is read straight from the internal validation, without building a
		// DataModelNodeValidationImpl.
		return mNode.getValidation().getLabel();
	}

	@Override
	public DataModelNodeValidation getValidation()
	{
		return new DataModelNodeValidationImpl(mNode.getValidation());
	}

	@Override
	public String getPath()
	{
		return mNode.getPath();
	}

	@Override
	public String getResourceName()
	{
		return mNode.getResourceName();
	}

	@Override
	public boolean isFromReference()
	{
		// Uses the same test as getReferenceResourceName, so that method can only return non-null
		// when this one returns true.
		if(mNode.getReferenceParent() != null)
			return true;
		return false;
	}

	@Override
	public String getReferenceResourceName()
	{
		// maybe we have to follow parents until we find a reference
		de.dorrevia.mtext.format.datamapping.DataModelNode referenceParent = mNode.getReferenceParent();
		if(referenceParent != null)
			return referenceParent.getRefFile();
		return null;
	}

	@Override
	public boolean isLeaf()
	{
		return mNode.isLeaf();
	}
}
