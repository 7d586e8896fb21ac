/*
 * Converts a tree of data providers to and from a content stream of nested "NodeInst" elements,
 * each holding the node's name and a required "value" attribute. Serialization walks the tree
 * depth-first from the root: element, value, then the children between beginChildren and
 * endChildren. filterItem lets subclasses drop a node with its whole subtree. Deserialization
 * mirrors this order, reading the root, its value, then each child recursively, and creates nodes
 * through the factory supplied by the subclass. Reader and writer exceptions are rethrown as
 * IOException with the original as cause.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.WritableDataProvider;
import de.dorrevia.mtext.api.databinding.WritableDataProviderFactory;
import de.dorrevia.mtext.docstore.content.ContentDataReader;
import de.dorrevia.mtext.docstore.content.ContentDataWriter;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;

import java.io.IOException;
import java.util.Iterator;

/**
 * The serialization factory implementation for
 * {@link de.dorrevia.mtext.api.databinding.WritableDataProvider}. This
 * factory requires a
 * {@link de.dorrevia.mtext.api.databinding.WritableDataProviderFactory}
 * implementation.
 */
public abstract class WritableDataProviderSerializationFactory implements DataProviderSerializationFactory {

    // ============================================================
    // Node type constants
    // ============================================================

    private final static String ELEM_DATA_MODEL_NODE_INSTANCE = "NodeInst";

    // ============================================================
    // Attribute constants
    // ============================================================

    private final static String ATTR_VALUE = "value";

    // ============================================================
    // Subclass
    // ============================================================

    protected abstract WritableDataProviderFactory createProviderFactory();

    // ============================================================
    // Deserialization
    // ============================================================

    @Override
    public DataProvider deserialize(Class<? extends DataProvider> providerClass, ContentDataReader input,
            IResourceProvider resourceProvider) throws IOException {
        try {
            // A fresh factory is obtained from the subclass for each deserialize call and passed
            // down through the whole recursion.
            WritableDataProviderFactory providerFactory = createProviderFactory();
            // The root is created with a null parent and read with the same flag that writeNode
            // uses for writeElement; each child is later created with its parent passed to the
            // factory.
            WritableDataProvider result = providerFactory.createDataProvider(
                    input.readElement(ELEM_DATA_MODEL_NODE_INSTANCE, true), null);
            // The value must be read right after its element and before its children, matching the
            // order in writeNode, or the stream would be misread.
            readNodeValue(input, result);
            readChildren(result, input, providerFactory);
            return result;
        }
        catch (ContentDataReader.ContentDataReaderException e) {
            // initCause keeps the reader exception reachable from the IOException thrown to the
            // caller.
            IOException ioException = new IOException("Deserialization failed.");
            ioException.initCause(e);
            throw ioException;
        }
    }

    private void readChildren(WritableDataProvider parent, ContentDataReader input,
            WritableDataProviderFactory providerFactory) throws ContentDataReader.ContentDataReaderException {
        String val = null;
        // Opens the child scope of the current node; the loop reads sibling elements until
        // readChild returns null.
        input.beginChildren();
        do {
            val = input.readChild(ELEM_DATA_MODEL_NODE_INSTANCE);
            if (val != null) {
                WritableDataProvider child = providerFactory.createDataProvider(val, parent);
                readNodeValue(input, child);
                // Recursion depth equals the depth of the stored tree, so each nested child's
                // value and descendants are read before its next sibling.
                readChildren(child, input, providerFactory);
            }
        } while (val != null);
    }

    protected void readNodeValue(ContentDataReader input, WritableDataProvider child)
            throws ContentDataReader.ContentDataReaderException {
        ContentDataReader.AttributeValue readAttribute = input.readAttribute(ATTR_VALUE);
        // A node without a value attribute aborts the whole read; deserialize turns this into an
        // IOException.
        if (readAttribute.isSet()) {
            child.setValue(readAttribute.getValue());
        }
        else {
            throw new ContentDataReader.ContentDataReaderException("Attribute value not set");
        }
    }

    // ============================================================
    // Serialization
    // ============================================================

    @Override
    public void serialize(DataProvider provider, ContentDataWriter output) throws IOException {
        try {
            writeNode(provider, output, true);
        }
        catch (ContentDataWriter.ContentDataOutputException e) {
            IOException ioException = new IOException("Serialization failed.");
            ioException.initCause(e);
            throw ioException;
        }
    }

    /**
     * The default keeps every node; returning false skips the node and all of its descendants, and
     * filtering the root writes nothing at all.
     */
    protected boolean filterItem(DataProvider provider) {
        return true;
    }

    private void writeNode(DataProvider provider, ContentDataWriter output, boolean root)
            throws ContentDataWriter.ContentDataOutputException {
        if (filterItem(provider)) {
            // The root goes through writeElement with the flag true, matching readElement in
            // deserialize, while nested nodes use writeChild, matching readChild.
            if (root) {
                output.writeElement(ELEM_DATA_MODEL_NODE_INSTANCE, provider.getName(), true);
            }
            else {
                output.writeChild(ELEM_DATA_MODEL_NODE_INSTANCE, provider.getName());
            }
            writeNodeValue(provider, output);
            // Each written node gets a begin/end pair even when it has no children, which is what
            // readChildren expects when it opens a child scope.
            output.beginChildren();
            Iterator<DataProvider> it = provider.iterator();
            while (it.hasNext()) {
                writeNode(it.next(), output, false);
            }
            output.endChildren();
        }
    }

    protected void writeNodeValue(DataProvider provider, ContentDataWriter output)
            throws ContentDataWriter.ContentDataOutputException {
        // Protected so subclasses can change how the value is written; readNodeValue must then
        // read it back in the same form.
        output.writeAttribute(ATTR_VALUE, provider.getValue());
    }
}
