/*
 * Reads an AFP stream and reports its document, named page group, page, Tag Logical Element and No
 * Operation structured fields to an AFPMetadataHandler. run wraps the input in an AFPProcessor,
 * and processAll pushes each structured field to an inner handler that dispatches on the type ID.
 * The inner handler tracks nesting state: whether a document is open, whether a page is open, and
 * how deep the open page groups go. It throws AFPObjectException when a begin or end field arrives
 * where that state forbids it. Parsed names and values reach the handler in stream order, and the
 * inner handler's close is forwarded to it.
 */
package de.dorrevia.mtext.afpbox.tools.extractmetadata;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPObjectException;
import de.dorrevia.mtext.afpbox.obj.AFPBoxObjectLayer;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.DiscardSFHandler;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginDocument;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginNamedPageGroup;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginPage;
import de.dorrevia.mtext.afpbox.sf.parsed.NoOperation;
import de.dorrevia.mtext.afpbox.sf.parsed.TagLogicalElement;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;

import java.io.IOException;
import java.io.InputStream;

/**
 * The core worker for basic AFP metadata extraction.
 */

public final class AFPExtractMetadataWorker
{

  private final InputStream mIn;

  private final AFPMetadataHandler mHandler;

  public AFPExtractMetadataWorker(InputStream in, AFPMetadataHandler handler)
  {
    mIn = in;
    mHandler = handler;
  }

  public void run() throws IOException
  {
    // Each call makes a fresh processor and inner handler, so the nesting state starts empty on
    // every run.
    AFPProcessor processor = AFPBoxObjectLayer.newAFPProcessor(mIn);
    processor.processAll(new AFPExtractMetadataSFHandler());
  }

  private class AFPExtractMetadataSFHandler implements AFPProcessor.StructuredFieldHandler
  {

    /**
     * A second Begin Document or Begin Page while one is already open throws, but groups may nest,
     * so they are counted rather than flagged.
     */
    private boolean mIsInDocument = false;
    private boolean mIsInPage = false;
    private int mNamedPageGroupDepth = 0;

    @Override
    public void onStructuredField(int typeID, AFPProcessor processor)
        throws IOException
    {
      // Type IDs that match no branch reach no handler method and cause no callback.
      if (typeID == 13871302) {
        // to speed-up processing these objects are discarded
        processor.processObject(DiscardSFHandler.INSTANCE);
      } else if (typeID == 13871272) {
        handleBeginDocument(processor);
      } else if (typeID == 13871528) {
        handleEndDocument(processor);
      } else if (typeID == 13871277) {
        handleBeginNamedPageGroup(processor);
      } else if (typeID == 13871533) {
        handleEndNamedPageGroup(processor);
      } else if (typeID == 13871279) {
        handleBeginPage(processor);
      } else if (typeID == 13871535) {
        handleEndPage(processor);
      } else if (typeID == 13869200) {
        handleTagLogicalElement(processor);
      } else if (typeID == 13889262) {
        handleNoOperation(processor);
      }
    }

    private void handleBeginDocument(AFPProcessor processor) throws IOException
    {
      // The check comes before parsing, so a misplaced field throws before its contents are read;
      // the flag is set only after the handler returns.
      if (mIsInDocument) {
        throw new AFPObjectException("Begin Document cannot be used at this place.");
      }
      BeginDocument beginDocument = new BeginDocument(processor);
      mHandler.beginDocument(beginDocument.mName);
      mIsInDocument = true;
    }

    private void handleEndDocument(AFPProcessor processor) throws IOException
    {
      if (!mIsInDocument) {
        throw new AFPObjectException("End Document cannot be used at this place.");
      }
      mHandler.endDocument();
      mIsInDocument = false;
    }

    private void handleBeginNamedPageGroup(AFPProcessor processor)
        throws IOException
    {
      // Groups may open inside other groups but never inside a page.
      if (!mIsInDocument || mIsInPage) {
        throw new AFPObjectException(
            "Begin Named Page Group cannot be used at this place.");
      }
      BeginNamedPageGroup beginNamedPageGroup = new BeginNamedPageGroup(processor);
      mHandler.beginNamedPageGroup(beginNamedPageGroup.mName);
      mNamedPageGroupDepth++;
    }

    private void handleEndNamedPageGroup(AFPProcessor processor) throws IOException
    {
      // Only an End Named Page Group with a matching open begin, outside a page, is forwarded.
      if (!mIsInDocument || mIsInPage || mNamedPageGroupDepth <= 0) {
        throw new AFPObjectException(
            "End Named Page Group cannot be used at this place.");
      }
      mHandler.endNamedPageGroup();
      // For example, after two begins and two ends the depth is back at 0, so one more end fails
      // the check above.
      mNamedPageGroupDepth--;
    }

    private void handleBeginPage(AFPProcessor processor) throws IOException
    {
      // A page needs an open document and no open page; an open group is not required.
      if (!mIsInDocument || mIsInPage) {
        throw new AFPObjectException("Begin Page cannot be used at this place.");
      }
      BeginPage beginPage = new BeginPage(processor);
      mHandler.beginPage(beginPage.mName);
      mIsInPage = true;
    }

    private void handleEndPage(AFPProcessor processor) throws IOException
    {
      if (!mIsInPage) {
        throw new AFPObjectException("End Page cannot be used at this place.");
      }
      mHandler.endPage();
      mIsInPage = false;
    }

    private void handleTagLogicalElement(AFPProcessor processor) throws IOException
    {
      // Accepted in any nesting state; a name FQN in any format other than character string raises
      // AFPDataException before the handler is called.
      TagLogicalElement tagLogicalElement = new TagLogicalElement(processor);
      FQNTriplet.FQNFormat fqnFormat = tagLogicalElement.mAttributeNameFQNTriplet.mValue
          .getFQNFormat();
      if (fqnFormat != FQNTriplet.FQNFormat.CHARACTER_STRING) {
        throw new AFPDataException("Only character string names supported in TLE.");
      }
      String name = tagLogicalElement.mAttributeNameFQNTriplet.mValue.getName();
      String value = tagLogicalElement.mAttributeValueTriplet.mAttributeValue;
      mHandler.tagLogicalElement(name, value);
    }

    private void handleNoOperation(AFPProcessor processor) throws IOException
    {
      NoOperation noOperation = new NoOperation(processor);
      mHandler.noOperation(noOperation.mData);
    }

    @Override
    public void close() throws IOException
    {
      // Forwards closing to the metadata handler; for WriteToXML this ends the root element.
      mHandler.close();
    }

  }

}
