/*
 * Serializes and restores DataModelNodeInstance trees on top of the generic provider
 * serialization. Writing puts the data model's resource name first, then the generic content, and
 * after each node's value an optional modified flag followed by extension fields, each preceded by
 * its ID. Reading mirrors that order: deserialize loads the named model into a thread-local,
 * createProviderFactory builds the provider factory from it, and readNodeValue restores flag and
 * fields, using mark and reset to step back when an optional entry is absent. The thread-local is
 * cleared once deserialization returns or throws.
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

public class DataModelNodeInstanceSerializationFactory extends GenericDataProviderSerializationFactory {

  /**
   * These attribute names are part of the stored format; after renaming one, older content would
   * be read as if that entry were absent.
   */
  private static final String ATTR_MODIFIED = "modified";

  private static final String ATTR_ALREADY_COMPUTED = "alreadyComputed";

  private static final String ATTR_ERROR_STATE = "errorState";

  private static final String ATTR_VALUE_DESCRIPTION = "valueDesc";

  private static final String ATTR_SCRIPT_FORMATTED_VALUE = "formattedValue";

  private static final String ELEM_DATA_MODEL_RESOURCE_NAME = "DataModelResourceName";

  @Override
  protected WritableDataProviderFactory createProviderFactory() {
    // Only sees a model while deserialize runs on the same thread; at any other time the
    // thread-local is empty and the factory gets a null root.
    return new DataModelNodeInstanceFactory(mDeserializedDataModel.get());
  }

  @Override
  public DataProvider deserialize(Class<? extends DataProvider> providerClass,
                                  ContentDataReader input,
                                  IResourceProvider resourceProvider) throws IOException {
    try {
      String dataModelResource = input.readElement(ELEM_DATA_MODEL_RESOURCE_NAME, false);
      // DataModel wiederherstellen. Dabei muss es aber nicht für alle Deserialisierungszwecke ein
      // DataModel geben.
      if (resourceProvider != null && !StringUtilities.isEmpty(dataModelResource)) {
        DataModel dataModel = loadDataModel(resourceProvider, dataModelResource);
        // loadDataModel may return null, in which case the thread-local holds null and the
        // provider factory has no root node.
        if (dataModel != null) {
          // The name read from the stream is stamped onto the loaded model, so a later serialize
          // writes the same name back.
          dataModel.setResourceName(dataModelResource);
        }
        mDeserializedDataModel.set(dataModel);
      } else {
        // Dummy DataModel verwenden, dass nur den Resourcenamen liefert.
        mDeserializedDataModel.set(new ResourceDataModel(""));
      }
    } catch (ContentDataReaderException e) {
      // The base handleDeserializationException always throws, so on these errors
      // super.deserialize is not reached.
      handleDeserializationException(e);
    } catch (ProviderException e) {
      handleDeserializationException(e);
    }
    try {
      return super.deserialize(providerClass, input, resourceProvider);
    } finally {
      // Clearing in finally keeps the model from lingering on this thread, also when the generic
      // deserialization fails.
      mDeserializedDataModel.set(null);
    }
  }

  /**
   * Overridable hook; the base version loads the named resource with a DataModelLoader bound to
   * the given provider.
   */
  protected DataModel loadDataModel(IResourceProvider resourceProvider, String dataModelResource)
                                                                                                 throws ProviderException,
                                                                                                 IOException {
    DataModelLoader loader = new DataModelLoader(resourceProvider);
    DataModel dataModel = loader.loadDataModel(null, dataModelResource);
    return dataModel;
  }

  protected void handleDeserializationException(Exception e) throws IOException {
    // Keeps the original exception as cause and reuses its message.
    IOException ioException = new IOException("Deserialization failed: " + e.getMessage());
    ioException.initCause(e);
    throw ioException;
  }

  @Override
  public void serialize(DataProvider provider, ContentDataWriter output) throws IOException {
    // The provider must be a DataModelNodeInstance; its model's resource name is written before
    // the generic content because deserialize reads it first.
    DataModelNodeInstance dataModelNodeInstance = (DataModelNodeInstance) provider;
    DataModel dataModel = dataModelNodeInstance.getNode().getDataModel();
    try {
      output.writeElement(ELEM_DATA_MODEL_RESOURCE_NAME, dataModel.getResourceName(), false);
    } catch (ContentDataOutputException e) {
      IOException ioException = new IOException("Serialization failed.");
      ioException.initCause(e);
      throw ioException;
    }
    super.serialize(provider, output);
  }

  // Reader / Writer für Extension Fields definieren.
  protected static abstract class ExtensionField {
    /**
     * Written before the field's data and used to look the field up when reading.
     */
    private final int mId;

    public int getId() {
      return mId;
    }

    ExtensionField(int id) {
      mId = id;
    }

    /**
     * Liest das {@link ExtensionField} aus dem {@link ContentDataReader} und schreibt in das gegebene Objekt.
     * 
     * @param object
     *          Objekt, in das geschrieben werden soll. Wenn <code>null</code>, muss trotzdem alles gelesen werden aber
     *          nicht rein geschrieben!
     * @param input
     * @return <code>true</code>, wenn das Field gesetzt war
     */
    abstract boolean readToInstance(DataModelNodeInstance object, ContentDataReader input);

    /**
     * Prüft, ob das Feld geschrieben werden muss, also einen Wert hat, der nicht den Defaultwert haben.
     * 
     * @param object
     *          Objekt, das gespeichert werden soll.
     * @return
     * @throws ContentDataOutputException
     */
    abstract boolean needWrite(DataModelNodeInstance object) throws ContentDataOutputException;

    /**
     * Schreibt das Field in den {@link ContentDataWriter}. Es muss selber kontrolliert werden, ob das Field
     * geschrieben werden soll oder nicht.
     * 
     * @param object
     *          Objekt, das gespeichert werden soll.
     * @param output
     *          {@link ContentDataWriter} zum Scheiben.
     * @throws {@link ContentDataOutputException}
     */
    abstract void writeFromInstance(DataModelNodeInstance object, ContentDataWriter output) throws ContentDataOutputException;
  }

  /**
   * List order sets the write order and the number of read passes; the IDs 0, 1, 4 and 5 are
   * independent of the list positions 0 to 3.
   */
  private static final ExtensionField[] EXTENSION_FIELDS = new ExtensionField[] { new ExtensionField(0) {
    boolean readToInstance(DataModelNodeInstance object, ContentDataReader input) {
      // An absent attribute returns false so the caller rewinds the reader; with a null object the
      // attribute is still consumed.
      Boolean errorState = input.readBooleanAttr(ATTR_ERROR_STATE);
      if (errorState == null) {
        return false;
      }
      if (object != null) {
        object.setErrorState(errorState.booleanValue());
      }
      return true;
    }

    @Override
    boolean needWrite(DataModelNodeInstance object) throws ContentDataOutputException {
      // Only true is ever written, and only for computed nodes; when the attribute is absent on
      // reading, the instance's error state is left untouched.
      return object.getNode().isComputed() && object.getErrorState();
    }

    @Override
    void writeFromInstance(DataModelNodeInstance object, ContentDataWriter output) throws ContentDataOutputException {
      if (needWrite(object)) {
        output.writeBooleanAttribute(ATTR_ERROR_STATE, true);
      }
    }
  }, new ExtensionField(1) {
    boolean readToInstance(DataModelNodeInstance object, ContentDataReader input) {
      Boolean alreadyComputed = input.readBooleanAttr(ATTR_ALREADY_COMPUTED);
      if (alreadyComputed == null) {
        return false;
      }
      if (object != null) {
        object.setAlreadyComputed(alreadyComputed.booleanValue());
      }
      return true;
    }

    @Override
    boolean needWrite(DataModelNodeInstance object) throws ContentDataOutputException {
      // Same pattern as the error state: written only as true for a computed node that is already
      // computed.
      return object.getNode().isComputed() && object.isAlreadyComputed();
    }

    @Override
    void writeFromInstance(DataModelNodeInstance object, ContentDataWriter output) throws ContentDataOutputException {
      if (needWrite(object)) {
        output.writeBooleanAttribute(ATTR_ALREADY_COMPUTED, true);
      }
    }
  }, new ExtensionField(4) {
    boolean readToInstance(DataModelNodeInstance object, ContentDataReader input) {
      AttributeValue desc = input.readAttribute(ATTR_VALUE_DESCRIPTION);
      // isSet separates a missing attribute from a present one; needWrite skips descriptions that
      // StringUtilities.isEmpty reports as empty.
      if (!desc.isSet()) {
        return false;
      }
      if (object != null) {
        object.setValueDescription(desc.getValue());
      }
      return true;
    }

    @Override
    boolean needWrite(DataModelNodeInstance object) throws ContentDataOutputException {
      return !StringUtilities.isEmpty(object.getValueDescription());
    }

    @Override
    void writeFromInstance(DataModelNodeInstance object, ContentDataWriter output) throws ContentDataOutputException {
      if (needWrite(object)) {
        output.writeAttribute(ATTR_VALUE_DESCRIPTION, object.getValueDescription());
      }
    }
  }, new ExtensionField(5) {
    boolean readToInstance(DataModelNodeInstance object, ContentDataReader input) {
      AttributeValue formattedValue = input.readAttribute(ATTR_SCRIPT_FORMATTED_VALUE);
      if (!formattedValue.isSet()) {
        return false;
      }
      if (object != null) {
        object.setScriptFormatedValue(formattedValue.getValue());
      }
      return true;
    }

    @Override
    boolean needWrite(DataModelNodeInstance object) throws ContentDataOutputException {
      return !StringUtilities.isEmpty(object.getScriptFormatedValue());
    }

    @Override
    void writeFromInstance(DataModelNodeInstance object, ContentDataWriter output) throws ContentDataOutputException {
      if (needWrite(object)) {
        output.writeAttribute(ATTR_SCRIPT_FORMATTED_VALUE, object.getScriptFormatedValue());
      }
    }
  }                                 };

  private static final List<ExtensionField> EXTENSION_FIELDS_LIST = Arrays.asList(EXTENSION_FIELDS);

  /**
   * Built lazily with double-checked locking; volatile makes the filled map visible to other
   * threads once assigned.
   */
  private static volatile Map<Integer, ExtensionField> EXTENSION_FIELDS_MAP = null;

  protected Map<Integer, ExtensionField> getExtensionFieldsMap() {
    List<ExtensionField> list = getExtensionFields();
    // The map is static, so it is built once from the list of whichever instance arrives first and
    // reused by all instances, including subclasses that override getExtensionFields.
    if (EXTENSION_FIELDS_MAP == null) {
      synchronized (DataModelNodeInstanceSerializationFactory.class) {
        if (EXTENSION_FIELDS_MAP == null) {
          HashMap<Integer, ExtensionField> map = new HashMap<Integer, ExtensionField>();
          for (ExtensionField extensionField : list) {
            map.put(Integer.valueOf(extensionField.getId()), extensionField);
          }
          EXTENSION_FIELDS_MAP = map;
        }
      }
    }
    return EXTENSION_FIELDS_MAP;
  }

  protected List<ExtensionField> getExtensionFields() {
    return EXTENSION_FIELDS_LIST;
  }

  @Override
  protected void readNodeValue(ContentDataReader input, WritableDataProvider object)
                                                                                   throws ContentDataReaderException {
    super.readNodeValue(input, object);
    // Am Ende des Elements stehen die Flags mit Was zu _genau_ diesem Element zu machen ist, wie z.B. sind die Ressourcen-
    // Daten gültig etc.
    input.mark();
    // A missing modified attribute means false; the reader is reset to the mark so the next read
    // starts where the attribute would have been.
    Boolean valueModified = input.readBooleanAttr(ATTR_MODIFIED);
    if (valueModified == null) {
      try {
        input.reset();
        valueModified = Boolean.FALSE;
      } catch (IOException e) {
        throw new ContentDataReaderException(e);
      }
    }
    // Other providers still have their extension fields read, with a null target, so the reader
    // ends up positioned after them.
    if (object instanceof DataModelNodeInstance) {
      DataModelNodeInstance dataModelNodeInstance = ((DataModelNodeInstance) object);
      ((DataModelNodeInstance) object).setValueModified(valueModified.booleanValue());
      readExtensionFields(input, dataModelNodeInstance);
    } else {
      readExtensionFields(input, null);
    }
  }

  private void readExtensionFields(ContentDataReader input, DataModelNodeInstance dataModelNodeInstance)
                                                                                                       throws ContentDataReaderException {
    // Dahinter kommen die Extension-Felder, jeweils mit vorangestellter ID. Fehlt die ID, wird der Reader
    // zurückgesetzt und das Lesen beendet.
    List<ExtensionField> extensionFields = getExtensionFields();
    // At most one pass per known field; each pass marks the reader so an absent ID or unset field
    // can be stepped back.
    for (int i = 0; i < extensionFields.size(); i++) {
      input.mark();
      Integer index = Integer.valueOf(-1);
      index = input.readExtensionId();
      if (index != null) {
        // Index -1 steht für die aktuelle Position in der Liste.
        if (index.intValue() == -1) {
          // Example: -1 read on the first pass becomes ID 0, the error-state field, and on the
          // second pass ID 1.
          index = i;
        }
        ExtensionField extensionField = getExtensionFieldsMap().get(index);
        if (extensionField == null) {
          // Any ID other than 0, 1, 4 and 5 stops the read with an exception.
          throw new ContentDataReaderException("Unknown extension field index: " + index);
        }
        // A field reporting false is rewound to before its ID, so the next pass reads the same ID
        // again; the pass count bounds the repetition.
        if (!extensionField.readToInstance(dataModelNodeInstance, input)) {
          try {
            input.reset();
          } catch (IOException e) {
            throw new ContentDataReaderException(e);
          }
        }
      } else {
        try {
          input.reset();
        } catch (IOException e) {
          throw new ContentDataReaderException(e);
        }
        break;
      }
    }
  }

  @Override
  protected void writeNodeValue(DataProvider object, ContentDataWriter output) throws ContentDataOutputException {
    super.writeNodeValue(object, output);
    // Am Ende des Nodes stehen ein paar Flag, die anzeigen, ob bestimmte Aktionen zu tätigen sind.
    if (object instanceof DataModelNodeInstance) {
      DataModelNodeInstance dataModelNodeInstance = (DataModelNodeInstance) object;
      // Written only when true, matching the reader's default of false.
      if (dataModelNodeInstance.getValueModified()) {
        output.writeBooleanAttribute(ATTR_MODIFIED, true);
      }
      writeExtensionFields(output, dataModelNodeInstance);
    }
  }

  private void writeExtensionFields(ContentDataWriter output, DataModelNodeInstance dataModelNodeInstance)
                                                                                                         throws ContentDataOutputException {
    List<ExtensionField> extensionFields = getExtensionFields();
    for (int i = 0; i < extensionFields.size(); i++) {
      ExtensionField extensionField = extensionFields.get(i);
      // Fields are written in list order, each preceded by its own ID; writeFromInstance checks
      // needWrite again before writing.
      if (extensionField.needWrite(dataModelNodeInstance)) {
        output.writeExtensionId(extensionField.getId());
        extensionField.writeFromInstance(dataModelNodeInstance, output);
      }
    }
  }

  /**
   * Per-thread so concurrent deserializations through one factory each see their own model; the
   * model is stored as a node because it serves as the root node for createProviderFactory.
   */
  protected final ThreadLocal<DataModelNode> mDeserializedDataModel = new ThreadLocal<DataModelNode>();

}
