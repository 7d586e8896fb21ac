/*
 * Exposes a DataProvider tree as a tree of Node objects for NodeDataSource, adding parsed values,
 * change flags and computed flags on top of the plain name, value and children view. Each provider
 * is wrapped in a DataProviderNode, and its children are wrapped lazily on first request and then
 * cached. The typed extras come only from providers that are DataModelNodeInstance; other
 * providers yield null or false. The data source methods read the node of their entry and delegate
 * to it.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueSerializer;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.tonic.data.serialize.impl.LegacyTranslationResolver;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.List;

public class DataProviderDataSource extends NodeDataSource implements ParsedValueDataSource, ValueInfoDataSource
{
	/**
	 * Shared zero-length array returned for every leaf provider, so no new array is built for each
	 * leaf.
	 */
	private static final Node[] EMPTY_KIDS = new Node[0];

	private static class DataProviderNode implements Node
	{
		private DataProvider mProvider;
		/**
		 * Null until getChildren first runs; after that the cached array is returned and never
		 * rebuilt, so a later change in the provider's count is not picked up.
		 */
		private Node[] mChildren;

		public DataProviderNode(DataProvider provider)
		{
			mProvider = provider;
		}

		@Override
		public String getName()
		{
			return mProvider.getName();
		}

		@Override
		public String getValue()
		{
			return mProvider.getValue();
		}

		@Override
		public Localizable getValueDescription()
		{
			if (mProvider instanceof DataModelNodeInstance)
			{
				DataModelNodeInstance instance = (DataModelNodeInstance) mProvider;

				if (instance.getValueDescription() == null)
					return null;

				// Set the current data model node while the metadata localizable is created
				LegacyTranslationResolver resolver = ContextRegistry.getInstance().get(LegacyTranslationResolver.class);
				if (resolver != null)
				{
					// drop the leading /
					String path = instance.getNode().getRelativePath();
					if (path.startsWith("/"))
						path = path.substring(1);

					// Pushed before the localizable is created and popped in finally, so the
					// resolver's node stack stays balanced even when creation throws.
					resolver.pushDataModelNode(path);

					try
					{
						return LegacyTranslationResolver.createMetadataLocalizable(instance.getValue(),
								instance.getValueDescription());
					}
					catch (SerializationException ex)
					{
						// ignore errors here and fall back to the plain description
					}
					finally
					{
						resolver.popDataModelNode(path);
					}
				}

				// Reached when no resolver is registered or when creating the metadata localizable
				// threw a SerializationException.
				return new Localizable(instance.getValueDescription());
			}
			return null;
		}

		@Override
		public Node[] getChildren()
		{
			if (mChildren == null)
			{
				int count = mProvider.count();
				// A count of zero uses the shared empty array rather than building an empty list.
				if (count != 0)
				{
					List<DataProviderNode> children = new ArrayList<>();
					for (int i = 0; i < count; i++)
					{
						DataProvider provider = mProvider.get(i);
						children.add(new DataProviderNode(provider));
					}

					// Children keep the provider's index order, 0 to count-1.
					mChildren = children.toArray(new Node[children.size()]);
				}
				else
				{
					mChildren = EMPTY_KIDS;
				}
			}
			return mChildren;
		}

		public Object getParsedValue()
		{
			if (mProvider instanceof DataModelNodeInstance)
			{
				String value = mProvider.getValue();
				// Values that Utils.isEmpty reports as empty give null and are never handed to the
				// deserializer.
				if (Utils.isEmpty(value))
					return null;
				DataModelNode.DataModelNodeDataType type = ((DataModelNodeInstance) mProvider).getNode().getDataType();
				// The text is converted according to the data type declared on the instance's
				// model node.
				return DataModelNodeValueSerializer.deserializeValue(value, type);
			}

			return null;
		}

		public boolean isValueChanged()
		{
			if (mProvider instanceof DataModelNodeInstance)
			{
				return ((DataModelNodeInstance) mProvider).getValueModified();
			}

			return false;
		}

		public boolean isComputed()
		{
			if (mProvider instanceof DataModelNodeInstance)
			{
				return ((DataModelNodeInstance) mProvider).getNode().isComputed();
			}

			return false;
		}
	}

	public DataProviderDataSource(DataProvider provider)
	{
		super(new DataProviderNode(provider));
	}

	@Override
	public Object getParsedValue()
	{
		// The cast needs the entry's node to be a DataProviderNode; any other Node type throws
		// ClassCastException, as in the two methods below.
		DataProviderNode provider = (DataProviderNode) mEntry.getNode();
		return provider.getParsedValue();
	}

	@Override
	public boolean isValueChanged()
	{
		DataProviderNode provider = (DataProviderNode) mEntry.getNode();
		return provider.isValueChanged();
	}

	@Override
	public boolean isComputed()
	{
		DataProviderNode provider = (DataProviderNode) mEntry.getNode();
		return provider.isComputed();
	}
}
