/*
 * Scans one AFP stream and writes the data of each object container to its own output stream,
 * obtained from a factory. The handler tracks the Begin Resource that encloses the current
 * position. Each container is described by that resource's name, or null outside any resource,
 * together with the container's classification triplet. The input stream is not closed by run.
 */
package de.dorrevia.mtext.afpbox.tools.extractcontainers;

import de.dorrevia.mtext.afpbox.internal.common.ChunkedByteArray;
import de.dorrevia.mtext.afpbox.io.out.OutputStreamFactory;
import de.dorrevia.mtext.afpbox.obj.AFPBoxObjectLayer;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.paint.container.CollectObjectContainerSFHandler;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AFPExtractObjectContainersWorker {

  private final InputStream mIn;
  private final OutputStreamFactory<AFPObjectContainerDescriptor> mOutputStreamFactory;

  public AFPExtractObjectContainersWorker(InputStream in, OutputStreamFactory<AFPObjectContainerDescriptor> outputStreamFactory) {
    this.mIn = in;
    this.mOutputStreamFactory = outputStreamFactory;
  }

  public void run() throws IOException {
    AFPProcessor afpProcessor = AFPBoxObjectLayer.newAFPProcessor(mIn);
    afpProcessor.processAll(new ExtractObjectContainersHandler());
  }

  private class ExtractObjectContainersHandler implements AFPProcessor.StructuredFieldHandler {

    /**
     * Holds the most recent Begin Resource until its End Resource arrives, so a container knows
     * which resource encloses it.
     */
    private BeginResource mBeginResource;

    @Override
    public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
      switch (typeID) {

        // BeginResource
        case 0xD3A8CE:
          mBeginResource = new BeginResource(processor);
          break;

        // EndResource
        case 0xD3A9CE:
          mBeginResource = null;
          break;

        // ObjectContainer
        case 0xD3A892:
          handleObjectContainer(processor);
          break;

        default:
          break;
      }
    }

    @Override
    public void close() {
      // nothing to do
    }

    private void handleObjectContainer(AFPProcessor processor) throws IOException {
      CollectObjectContainerSFHandler containerSFHandler = new CollectObjectContainerSFHandler();
      processor.processObject(containerSFHandler);
      // A container outside any resource gets a null name in its descriptor.
      String resourceName = mBeginResource != null ? mBeginResource.mName : null;
      ObjectClassificationTriplet classificationTriplet = containerSFHandler.mObjectClassificationTriplet;
      AFPObjectContainerDescriptor resource = new AFPObjectContainerDescriptor(resourceName, classificationTriplet);
      // The container's fields are consumed by the collecting handler before its data is
      // extracted.
      extract(containerSFHandler.mContainerData, resource);
    }

    private void extract(ChunkedByteArray containerData, AFPObjectContainerDescriptor resource) throws IOException {
      // A new stream is requested and closed for each container, and it receives the chunks in
      // order.
      try (OutputStream outStream = mOutputStreamFactory.newOutputStream(resource)) {
        for (byte[] chunk : containerData.getChunks()) {
          outStream.write(chunk);
        }
      }
    }
  }
}
