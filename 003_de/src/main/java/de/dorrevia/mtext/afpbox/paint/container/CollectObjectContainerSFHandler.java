package de.dorrevia.mtext.afpbox.paint.container;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.ChunkedByteArray;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.ObjectSFHandler;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginObjectContainer;
import de.dorrevia.mtext.afpbox.sf.parsed.ContainerDataDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.MapContainerData;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;

import java.io.IOException;
import java.io.InputStream;

/**
 * SF handler for object containers that finally results in all data
 * of the object container (without environment data) collected in a
 * {@link ChunkedByteArray} and made available as an InputStream.
 *
 */
public final class CollectObjectContainerSFHandler extends ObjectSFHandler {

    /**
     * Name of this object container from Begin Object Container SF.
     */
    public String mName;

    /**
     * Type of this object container from its Object Classification Triplet in Begin Object Container SF.
     */
    public ObjectClassificationTriplet mObjectClassificationTriplet;

    /**
     * Container data from all Container Data SFs organized in {@link ChunkedByteArray}.
     */
    public ChunkedByteArray mContainerData = new ChunkedByteArray();

    /**
     * Object Area Descriptor.
     */
    public ObjectAreaDescriptor mObjectAreaDescriptor;

    /**
     * Object Area Position.
     */
    public ObjectAreaPosition mObjectAreaPosition;

    /**
     * Map Container Data.
     */
    public MapContainerData mMapContainerData;

    /**
     * Container Data Descriptor.
     */
    public ContainerDataDescriptor mContainerDataDescriptor;

    /**
     * Name and type come from the Begin Object Container that opens this handler.
     */
    @Override
    protected void onInitialBegin(int typeID, AFPProcessor processor) throws IOException {
        BeginObjectContainer beginObjectContainer = new BeginObjectContainer(processor);
        mName = beginObjectContainer.mName;
        mObjectClassificationTriplet = beginObjectContainer.mObjectClassificationTriplet;
    }

    @Override
    protected void onBeginChild(int typeID, AFPProcessor processor) throws IOException {
        // Only an Object Environment Group may be nested; any other group makes the container
        // invalid.
        if (typeID == 0xD3A8C7) { // Begin Object Environment Group
            processor.processObject(new ObjectEnvGroupSFHandler());
        } else {
            throw new AFPDataException(
                    String.format("Invalid structured field in Object Container: %s",
                            SFTypeIDs.toString(typeID)));
        }
    }

    @Override
    protected void onLeafNode(int typeID, AFPProcessor processor) throws IOException {
        // Chunks are appended in arrival order; other leaf fields are ignored.
        if (typeID == 0xD3EE92) { // Object Container Data
            mContainerData.addChunk(processor.current().getData());
        }
    }

    /**
     * Meaningful only after the whole container has been processed, when all Object Container Data
     * chunks have been added.
     */
    public InputStream getContainerDataAsInputStream() {
        return mContainerData.asInputStream();
    }

    private class ObjectEnvGroupSFHandler extends ObjectSFHandler {

        @Override
        protected void onBeginChild(int typeID, AFPProcessor processor) throws IOException {
            throw new AFPDataException(
                    String.format("Invalid structured field in Active Environment Group: %s",
                            SFTypeIDs.toString(typeID)));
        }

        @Override
        protected void onLeafNode(int typeID, AFPProcessor processor) throws IOException {
            // A repeated field of the same type replaces the earlier one; unknown types are
            // ignored.
            if (typeID == 0xD3A66B) { // Object Area Descriptor
                mObjectAreaDescriptor = new ObjectAreaDescriptor(processor);
            } else if (typeID == 0xD3AC6B) { // Object Area Position
                mObjectAreaPosition = new ObjectAreaPosition(processor);
            } else if (typeID == 0xD3AB92) { // Map Container Data
                mMapContainerData = new MapContainerData(processor);
            } else if (typeID == 0xD3A692) { // Container Data Descriptor
                mContainerDataDescriptor = new ContainerDataDescriptor(processor);
            }
        }
    }
}
