/*
 * Holds display facts about one resource node: its name, an estimated byte size, a usage counter
 * and a deferred handle to the node in temp storage. Nothing here changes mFrequency after it is
 * set to zero.
 */
package de.dorrevia.mtext.afpbox.tools.extractresources;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.dom.AFPTempObjectExpensive;
import de.dorrevia.mtext.afpbox.io.temp.Expensive;
import de.dorrevia.mtext.afpbox.io.temp.TempStorage;
import de.dorrevia.mtext.afpbox.obj.handlers.EstimateSizeSFHandler;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;

/**
 * This class holds findings about a resource for display.
 */

public final class AFPExtractResourceInfo
{

  public final String mName;

  public final long mSize;

  public final Expensive<AFPObjectNode> mResourceExpensive;

  // statistics
  public int mFrequency;

  AFPExtractResourceInfo(AFPObjectNode resource, TempStorage tempStorage)
      throws IOException
  {
    // The name comes from parsing the node's begin structured field as a Begin Resource.
    mName = new BeginResource(resource.getBegin().accessor()).mName;
    mSize = estimateSize(resource);
    mFrequency = 0;
    mResourceExpensive = new AFPTempObjectExpensive(
        tempStorage, mName, resource);
  }

  @Override
  public String toString()
  {
    // For example: 'X', 1200 bytes, used on 3 page(s).
    return String.format("'%s', %s bytes, used on %s page(s)", mName, mSize, mFrequency);
  }

  private static long estimateSize(AFPObjectNode resource) throws IOException
  {
    EstimateSizeSFHandler estimateSizeSFHandler = new EstimateSizeSFHandler();
    // The size is whatever the estimating handler reports after every field of the node has passed
    // through a DOM-layer processor with a fresh triplet context.
    AFPBoxDOMLayer.newProcessor(resource, new TripletContext()).processAll(estimateSizeSFHandler);
    return estimateSizeSFHandler.getSize();
  }

}
