/*
 * Extends the generic data provider serialization with details for data model node instances. On
 * output it writes the data model resource name ahead of the generic content. On input it reads
 * that name back, loads the model, and passes it through a thread-local to the provider factory
 * used by the generic deserialization. For each node, after the generic value, it adds an optional
 * modified flag and a run of optional extension fields, each preceded by its id and emitted only
 * when not at its default. Reading uses mark/reset on the ContentDataReader to probe for these
 * optional items and rewind when they are absent.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.WritableDataProvider;
import de.dorrevia.mtext.api.databinding.WritableDataProviderFactory;
import de.dorrevia.mtext.docstore.content.ContentDataReader;
import de.dorrevia.mtext.docstore.content.ContentDataReader.AttributeValue;
import de.dorrevia.mtext.docstore.content.ContentDataReader.ContentDataReaderException;
import de.dorrevia.mtext.docstore.content.ContentDataWriter;
import de.dorrevia.mtext.docstore.content.ContentDataWriter.ContentDataOutputException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelLoader;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.ResourceDataModel;
import de.dorrevia.mtext.util.StringUtilities;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataModelNodeInstanceSerializationFactory extends GenericDataProviderSerializationFactory
{
	/**
	 * Attribute and element names are shared by writing and reading; renaming one leaves data
	 * written earlier unreadable by this code.
	 */
	private static final String ATTR_MODIFIED = "modified";

	// for computed nodes
	private static final String ATTR_ALREADY_COMPUTED = "alreadyComputed";
	private static final String ATTR_ERROR_STATE = "errorState";

	private static final String ATTR_VALUE_DESCRIPTION = "valueDesc";
	
	private static final String ATTR_SCRIPT_FORMATTED_VALUE = "formattedValue";
	
	private static final String ELEM_DATA_MODEL_RESOURCE_NAME = "DataModelResourceName";
	
	/**
	 * Here we remember the data model node of the currently deserialized data model node instance.
	 */
	protected final ThreadLocal<DataModelNode> mDeserializedDataModel = new ThreadLocal<>();

	/**
	 * Construct a factory for data model node instances
	 */
	public DataModelNodeInstanceSerializationFactory()
	{
	}
	
	@Override
	protected WritableDataProviderFactory createProviderFactory()
	{
		// Reads the model set by deserialize, so it only gets a model when called on the same
		// thread inside super.deserialize; outside that window the thread-local holds null.
		return new DataModelNodeInstanceFactory(mDeserializedDataModel.get());
	}

	@Override
	public DataProvider deserialize(Class<? extends DataProvider> providerClass, 
			ContentDataReader input, IResourceProvider resourceProvider) throws IOException
	{
		try
		{
			// Must be read before anything else, because serialize writes this element before the
			// generic content.
			String dataModelResource = input.readElement(ELEM_DATA_MODEL_RESOURCE_NAME, false);
			// Without a resource provider or a resource name nothing can be loaded, so a
			// placeholder ResourceDataModel is used instead.
			if(resourceProvider == null || StringUtilities.isEmpty(dataModelResource))
				mDeserializedDataModel.set(new ResourceDataModel(""));
			else
			{
				// The resource name is stored on the loaded model so that a later serialize writes
				// the same name back. A null result is stored as it is.
				DataModel dataModel = loadDataModel(resourceProvider, dataModelResource);
				if(dataModel != null)
					dataModel.setResourceName(dataModelResource);
				mDeserializedDataModel.set(dataModel);
			}
		}
		catch(ContentDataReaderException e)
		{
			// Both checked exception types leave the method as IOException before the generic
			// deserialization starts.
			handleDeserializationException(e);
		}
		catch(ProviderException e)
		{
			handleDeserializationException(e);
		}
		try
		{
			// The finally block clears the thread-local even on failure, so a pooled thread does
			// not keep the model or hand it to a later call.
			return super.deserialize(providerClass, input, resourceProvider);
		}
		finally
		{
			mDeserializedDataModel.set(null);
		}
	}

	/**
	 * Overridable hook; it loads with a null base folder, so the resource name is resolved without
	 * a base.
	 */
	protected DataModel loadDataModel(IResourceProvider resourceProvider, String dataModelResource) throws ProviderException, IOException
	{
		DataModelLoader loader = new DataModelLoader(resourceProvider);
		DataModel dataModel = loader.loadDataModel(null, dataModelResource);
		return dataModel;
	}

	/**
	 * Never returns normally; it always throws, keeping the original exception as the cause.
	 */
	protected void handleDeserializationException(Exception e) throws IOException
	{
		IOException ioException = new IOException("Deserialization failed: " + e.getMessage());
		ioException.initCause(e);
		throw ioException;    		
	}

	@Override
	public void serialize(DataProvider provider, ContentDataWriter output) throws IOException
	{
		// The provider must be a DataModelNodeInstance; any other provider fails here with
		// ClassCastException.
		DataModelNodeInstance dataModelNodeInstance = (DataModelNodeInstance)provider;
		DataModel dataModel = dataModelNodeInstance.getNode().getDataModel();
		try
		{
			output.writeElement(ELEM_DATA_MODEL_RESOURCE_NAME, dataModel.getResourceName(), false);
		}
		catch (ContentDataOutputException e)
		{
			IOException ioException = new IOException("Serialization failed.");
			ioException.initCause(e);
			throw ioException;
		}
		super.serialize(provider, output);
	}		
	
	/**
	 * The class is to encapsulate the details how to serialize extension fields of a data model node instance
	 *
	 */
	protected static abstract class ExtensionField
	{
		/**
		 * The id written before the field's attribute. Ids need not be consecutive; the array
		 * below uses 0, 1, 4 and 5, and lookup goes through a map keyed by id.
		 */
		private final int mId;

		public int getId()
		{
			return mId;
		}

		/**
		 * Create extension field
		 *
		 * @param id the field id or the index inside the list of extension fields
		 */
		ExtensionField(int id)
		{
			mId = id;
		}
		
		/**
		 * Read the extension field from serialized data
		 * 
		 * @param instance the instance to update. If instance is <code>null</code> the the extension should be read
		 * 	but be ignored.
		 * @param data the content data reader 
		 * @return <code>true</code> if the extension field was found, <code>false</code> if a standard attribute was
		 * 	found instead
		 */
		abstract boolean readToInstance(DataModelNodeInstance instance, ContentDataReader data);
		
		/**
		 * Returns whether the extension field has to be written. The field not have to be written if the field has the
		 * default value.
		 * 
		 * @param instance the data instance to write
		 * @return whether instance field has to be written
		 * @throws ContentDataOutputException if a problem during writing occurred.
		 */
		abstract boolean needWrite(DataModelNodeInstance instance) throws ContentDataOutputException;
		
		/**
		 * Write the extension field
		 * 
		 * @param instance the instance to write
		 * @param output the output to write to
		 * @throws ContentDataOutputException if a problem during writing occurred.
		 */
		abstract void writeFromInstance(DataModelNodeInstance instance, ContentDataWriter output) throws ContentDataOutputException;
	}
	
	/**
	 * Here we can add new optional attributes which should also be serialized with the instance node.
	 */
	private static final ExtensionField[] EXTENSION_FIELDS =
	{
		new ExtensionField(0)
		{

			@Override
			boolean readToInstance(DataModelNodeInstance instance, ContentDataReader data)
			{
				// A null result means the attribute is absent; returning false tells the caller to
				// rewind. With a null instance the value is consumed and discarded.
				Boolean errorState = data.readBooleanAttr(ATTR_ERROR_STATE);
				if(errorState == null)
					return false;
				if(instance != null)
					instance.setErrorState(errorState);
				return true;
			}

			@Override
			boolean needWrite(DataModelNodeInstance instance) throws ContentDataOutputException
			{
				// Only true is ever written, and only for computed nodes, so an absent attribute
				// means the default.
				if(instance.getNode().isComputed() && instance.getErrorState())
					return true;
				return false;
			}

			@Override
			void writeFromInstance(DataModelNodeInstance instance, ContentDataWriter output) throws ContentDataOutputException
			{
				// Checks needWrite again, so calling this method directly cannot write a default
				// value.
				if(needWrite(instance))
					output.writeBooleanAttribute(ATTR_ERROR_STATE, true);
			}
		},
		new ExtensionField(1)
		{
			@Override
			boolean readToInstance(DataModelNodeInstance instance, ContentDataReader data)
			{
				// Same pattern as the error state: an absent attribute rewinds, and a null
				// instance discards the value.
				Boolean alreadyComputed = data.readBooleanAttr(ATTR_ALREADY_COMPUTED);
				if(alreadyComputed == null)
					return false;
				if(instance != null)
					instance.setAlreadyComputed(alreadyComputed);
				return true;
			}

			@Override
			boolean needWrite(DataModelNodeInstance instance) throws ContentDataOutputException
			{
				if(instance.getNode().isComputed() && instance.isAlreadyComputed())
					return true;
				return false;
			}

			@Override
			void writeFromInstance(DataModelNodeInstance instance, ContentDataWriter output) throws ContentDataOutputException
			{
				if(needWrite(instance))
					output.writeBooleanAttribute(ATTR_ALREADY_COMPUTED, true);
			}
		},
		new ExtensionField(4)
		{
			@Override
			boolean readToInstance(DataModelNodeInstance instance, ContentDataReader data)
			{
				// isSet separates an absent attribute from a present one, which lets the caller
				// rewind only when nothing was read.
				AttributeValue desc = data.readAttribute(ATTR_VALUE_DESCRIPTION);
				if(!desc.isSet())
					return false;
				if(instance != null)
					instance.setValueDescription(desc.getValue());
				return true;
			}

			@Override
			boolean needWrite(DataModelNodeInstance instance) throws ContentDataOutputException
			{
				// Null or empty descriptions are not written, so they read back as not set.
				return !StringUtilities.isEmpty(instance.getValueDescription());
			}

			@Override
			void writeFromInstance(DataModelNodeInstance instance, ContentDataWriter output) throws ContentDataOutputException
			{
				if(needWrite(instance))
					output.writeAttribute(ATTR_VALUE_DESCRIPTION, instance.getValueDescription());
			}
		},
		new ExtensionField(5)
		{
			@Override
			boolean readToInstance(DataModelNodeInstance instance, ContentDataReader data)
			{
				AttributeValue formattedValue = data.readAttribute(ATTR_SCRIPT_FORMATTED_VALUE);
				if(!formattedValue.isSet())
					return false;
				if(instance != null)
					instance.setScriptFormatedValue(formattedValue.getValue());
				return true;
			}

			@Override
			boolean needWrite(DataModelNodeInstance instance) throws ContentDataOutputException
			{
				// Like the description, an empty formatted value is skipped on output.
				return !StringUtilities.isEmpty(instance.getScriptFormatedValue());
			}

			@Override
			void writeFromInstance(DataModelNodeInstance instance, ContentDataWriter output) throws ContentDataOutputException
			{
				if(needWrite(instance))
					output.writeAttribute(ATTR_SCRIPT_FORMATTED_VALUE, instance.getScriptFormatedValue());
			}
		}
	};

	// allow performant iteration
	private static final List<ExtensionField> EXTENSION_FIELDS_LIST = Arrays.asList(EXTENSION_FIELDS);
	/**
	 * Built lazily with double-checked locking; volatile ensures other threads see the fully
	 * filled map. Being static, it is filled from the first caller's getExtensionFields list and
	 * then shared by all instances.
	 */
	private static volatile Map<Integer, ExtensionField> EXTENSION_FIELDS_MAP = null;
	
	protected Map<Integer, ExtensionField> getExtensionFieldsMap()
	{
		List<ExtensionField> list = getExtensionFields();
		if(EXTENSION_FIELDS_MAP == null)
		{
			synchronized(DataModelNodeInstanceSerializationFactory.class)
			{
				if(EXTENSION_FIELDS_MAP == null)
				{
					HashMap<Integer, ExtensionField> map= new HashMap<>();
					for(ExtensionField extensionField : list)
						map.put(extensionField.getId(), extensionField);
					EXTENSION_FIELDS_MAP = map;
				}
			}
		}
		return EXTENSION_FIELDS_MAP;
	}
	
	protected List<ExtensionField> getExtensionFields()
	{
		return EXTENSION_FIELDS_LIST;
	}
	
	/**
	 * Here we add reading of the modified attribute and the extension fields.
	 */
	@Override
	protected void readNodeValue(ContentDataReader data, WritableDataProvider child) throws ContentDataReaderException
	{
		// The generic value is read first; the mark then lets the optional modified attribute be
		// probed and undone.
		super.readNodeValue(data, child);
		data.mark();
		Boolean valueModified = data.readBooleanAttr(ATTR_MODIFIED);
		// No modified attribute: rewind to the mark and treat the value as unmodified.
		if(valueModified == null)
		{
			try
			{
				data.reset();
				valueModified = false;
			}
			catch (IOException ex)
			{
				throw new ContentDataReaderException(ex);
			}
		}
		if(child instanceof DataModelNodeInstance)
		{
			DataModelNodeInstance instance = (DataModelNodeInstance)child;
			instance.setValueModified(valueModified);

			readExtensionFields(data, instance);
		}
		else
		{
			// Extension fields are still read with a null target, so the reader moves past them
			// even when the child is not a DataModelNodeInstance.
			readExtensionFields(data, null);
		}
	}
	
	private void readExtensionFields(ContentDataReader data, DataModelNodeInstance instance) throws ContentDataReaderException
	{
		List<ExtensionField> extensionFields = getExtensionFields();
		// At most one id is read per known extension field.
		for(int i = 0; i < extensionFields.size(); ++i)
		{
			data.mark();
			Integer index = -1;
			// Null means no further extension id follows; -1 means the id is implied by position,
			// so -1 read in the first pass looks up id 0.
			index = data.readExtensionId();
			if(index != null)
			{
				if(index == -1)
					index = i;
				ExtensionField extensionField = getExtensionFieldsMap().get(index);
				// An id with no matching field stops reading with an exception.
				if(extensionField == null)
					throw new ContentDataReaderException("Unknown extension field index: " + index);
				// When the field's attribute is missing, the reset rewinds to before the id and
				// the loop goes on.
				if(!extensionField.readToInstance(instance, data))
				{
					try
					{
						data.reset();
					}
					catch (IOException ex)
					{
						throw new ContentDataReaderException(ex);
					}
				}
			}
			else
			{
				try
				{
					data.reset();
				}
				catch (IOException ioex)
				{
					throw new ContentDataReaderException(ioex);
				}
				// Ends the loop after rewinding, leaving the reader at the first item that is not
				// an extension id.
				break;
			}
		}
	}
	
	/**
	 * Here we add writing of the modified attribute and the extension fields.
	 */
	@Override
	protected void writeNodeValue(DataProvider provider, ContentDataWriter output) throws ContentDataOutputException
	{
		// Order mirrors readNodeValue: generic value, then modified flag, then extension fields.
		super.writeNodeValue(provider, output);
		if(provider instanceof DataModelNodeInstance)
		{
			DataModelNodeInstance instance = (DataModelNodeInstance)provider;
			// Only true is written; readNodeValue reads a missing attribute as false.
			if(instance.getValueModified())
				output.writeBooleanAttribute(ATTR_MODIFIED, true);
			
			writeExtensionFields(output, instance);
		}
	}

	private void writeExtensionFields(ContentDataWriter output, DataModelNodeInstance instance) throws ContentDataOutputException
	{
		List<ExtensionField> extensionFields = getExtensionFields();
		// Fields are written in list order, each as id followed by its attribute; fields at their
		// default are left out entirely.
		for(int index = 0; index < extensionFields.size(); ++index)
		{
			ExtensionField extensionField = extensionFields.get(index);
			if(extensionField.needWrite(instance))
			{
				output.writeExtensionId(extensionField.getId());
				extensionField.writeFromInstance(instance, output);
			}
		}
	}
}
