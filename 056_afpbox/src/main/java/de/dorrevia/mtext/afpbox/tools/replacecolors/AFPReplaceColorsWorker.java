package de.dorrevia.mtext.afpbox.tools.replacecolors;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPGeneralColor;
import de.dorrevia.mtext.afpbox.internal.io.AppendableInputStream;
import de.dorrevia.mtext.afpbox.obj.AFPBoxObjectLayer;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.AbstractSFHandler;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAParser;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAWriter;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextData;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat2;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Function;

public class AFPReplaceColorsWorker {

  /**
   * Taken as the initial text color of presentation text when the page's PTD sets no color.
   */
  private static final AFPColor DEFAULT_AFP_COLOR = AFPColor.DEVICE_DEFAULT_3;

  /** Replaces all colors in structured fields of type PTOCA. */
  public static final int FLAG_PROCESS_PTOCA = 0x01;

  /** Overlays are not processed. */
  public static final int FLAG_DO_NOT_PROCESS_OVERLAYS = 0x02;

  public static final int FLAGS_DEFAULT = FLAG_PROCESS_PTOCA;

  private final InputStream mIn;
  private final OutputStream mOut;
  private final Function<AFPGeneralColor, AFPGeneralColor> mReplaceFunction;
  private final int mFlags;
  /**
   * Largest structured field length seen so far, never below 4096. It bounds the PTOCA chunk size
   * of objects that start later.
   */
  private int mMaxStructuredFieldLength = 4096;
  private StructuredFieldWriter mWriter;

  /**
   *
   * @param in the input stream to read from
   * @param out the output stream to write to; it won't be closed immediately; see {@link #run()}.
   * @param replaceFunction the function to transform any given color to another color
   * @param flags a bitwise combination of {@link #FLAG_PROCESS_PTOCA} and {@link #FLAG_DO_NOT_PROCESS_OVERLAYS}
   */
  public AFPReplaceColorsWorker(InputStream in, OutputStream out,
                                Function<AFPGeneralColor, AFPGeneralColor> replaceFunction, int flags) throws IOException {
    mIn = in;
    mOut = out;
    mReplaceFunction = replaceFunction;
    mFlags = flags;
  }

  /**
   * Replaces the colors in processed structured fields and writes them to the output stream,
   * which is closed afterwards.
   */
  public void run() throws IOException {
    var processor = AFPBoxObjectLayer.newAFPProcessor(mIn);
    mWriter = new StructuredFieldWriter(mOut);
    try (var writerToClose = mWriter) {
      processor.processAll(new ReplaceColorsSFHandler());
    }
  }

  private void updateMaxStructuredFieldLength(StructuredFieldAccessor accessor) throws IOException {
    mMaxStructuredFieldLength = Math.max(mMaxStructuredFieldLength, accessor.current().getLength());
  }

  private class ReplaceColorsSFHandler extends AbstractSFHandler {

    @Override
    public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
      updateMaxStructuredFieldLength(processor);
      // Pages are always processed; overlays only when FLAG_DO_NOT_PROCESS_OVERLAYS is not set.
      if (typeID == 13871279) {
        // This is a page, and it has to be processed
        processor.processObject(new ReplaceColorsSFHandlerPageOrOverlay());
      } else if (((typeID == 13871327) & ((mFlags & FLAG_DO_NOT_PROCESS_OVERLAYS) == 0))) {
        // This is an overlay, and it has to be processed
        processor.processObject(new ReplaceColorsSFHandlerPageOrOverlay());
      } else {
        // Just write all other structured fields
        mWriter.write(processor.current());
      }
    }
  }

  private class ReplaceColorsSFHandlerPageOrOverlay extends AbstractSFHandler {

    /**
     * Whether a set color instruction has been found in the Presentation Text Data Descriptor
     * of the page/overlay. If yes, no initial color is added to the presentation text objects.
     */
    private boolean mIsSetColorFoundInPTD = false;

    @Override
    public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
      updateMaxStructuredFieldLength(processor);

      if (typeID == 13871305) {
        // Maybe replace the colors in the PTD of the active environment group
        processor.processObject(new ActiveEnvGroupSFHandler());
      } else if (((typeID == 13871259) & ((mFlags & FLAG_PROCESS_PTOCA) != 0))) {
        // Process this presentation text object container and replace colors in PTOCA commands.
        processor.processObject(new SFHandlerPTOCA());
      } else {
        // Simply write all other structured fields
        mWriter.write(processor.current());
      }
    }

    private class ActiveEnvGroupSFHandler extends AbstractSFHandler {
      @Override
      public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
        updateMaxStructuredFieldLength(processor);

        // Without FLAG_PROCESS_PTOCA the descriptor is copied unchanged.
        if (typeID == 13873563
            && (mFlags & FLAG_PROCESS_PTOCA) != 0) {
          // Process the presentation text descriptor in the active environment group.
          handlePresentationTextDataDescriptorFormat2(processor);
        } else {
          // Write through all other structured fields.
          mWriter.write(processor.current());
        }
      }

      private void handlePresentationTextDataDescriptorFormat2(AFPProcessor processor) throws IOException {
        var descriptor = new PresentationTextDataDescriptorFormat2(processor);
        var bais = new ByteArrayInputStream(descriptor.mPTOCAData);
        // One-element array so the lambda can store the field the writer produces.
        var ptxStructuredField = new StructuredField[1];
        // Capture the structured field produced by the PTOCA writer in ptxStructuredField.
        var ptocaWriter = new PTOCAWriter(structuredField -> ptxStructuredField[0] = structuredField);
        var replaceColorsPTOCAHandler = new ReplaceColorsPTOCAHandler(ptocaWriter.mHandler, mReplaceFunction);
        var ptocaParser = new PTOCAParser(bais, replaceColorsPTOCAHandler);
        ptocaParser.parseAvailable();
        ptocaParser.checkEOF();
        ptocaWriter.close();
        // Remember whether the PTD sets a color; then no initial color is added later
        mIsSetColorFoundInPTD = replaceColorsPTOCAHandler.mIsSetColorFound;
        // If the writer produced no field, the descriptor keeps its original PTOCA data.
        if (ptxStructuredField[0] != null) {
          descriptor.mPTOCAData = ptxStructuredField[0].getData();
        }
        // Always rewritten from the parsed descriptor, even when no color changed.
        mWriter.write(descriptor.toRawStructuredField(processor.getTripletContext()));
      }
    }

    private class SFHandlerPTOCA extends AbstractSFHandler {

      private final PTOCAWriter mPTOCAWriter;
      private final ReplaceColorsPTOCAHandler mReplaceColorsPTOCAHandler;
      private final AppendableInputStream mAppendableInputStream;
      private final PTOCAParser mPTOCAParser;

      /**
       * The chunk length is fixed when the object starts. Larger fields later in the object raise
       * the maximum only for later objects.
       */
      public SFHandlerPTOCA() {
        // We'll write only the PTOCA data itself into the structured field. So we have to consider the structured
        // field prefix's length of 8 bytes when checking for proper chunking.
        mPTOCAWriter = new PTOCAWriter(mWriter);
        // With the default 4096, chunks hold at most 4088 bytes of PTOCA data.
        mPTOCAWriter.setMaxChunkLength(mMaxStructuredFieldLength - 8);
        mReplaceColorsPTOCAHandler = new ReplaceColorsPTOCAHandler(mPTOCAWriter.mHandler, mReplaceFunction);
        mAppendableInputStream = new AppendableInputStream();
        mPTOCAParser = new PTOCAParser(mAppendableInputStream, mReplaceColorsPTOCAHandler);
      }

      @Override
      public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
        updateMaxStructuredFieldLength(processor);

        if (typeID == 13871259) {
          // First the structured field itself is copied, then we'll add a Presentation Text structured field
          // to also set the initial color if it has been modified.
          mWriter.writeAll(processor.getSegmentedDataAsList());
          // Runs after the Begin has been copied, so an added initial color lands inside the
          // object.
          handleInitialColor();
        } else if (typeID == 13889179) {
          // This is a Presentation Text structured field. Process and finish this structured field
          // immediately to make sure that while processing the following effectors, the correct structured field
          // bounds are used.
          handlePresentationTextData(processor);
        } else if (typeID == 13871515) {
          // Finish the unprocessed PTOCA data in the mPTOCAWriter,
          // then write also the end of the presentation text object container.
          mPTOCAParser.checkEOF();
          // Flushes the remaining PTOCA data before the End is written, so no text data follows
          // the End.
          mPTOCAWriter.close();
          mWriter.write(processor.current());
        } else {
          // Simply copy the other structured fields.
          mWriter.write(processor.current());
        }
      }

      /**
       * Creates a Presentation Text Data structured field with the RCD to set color P1 of the initial color
       * if it changed.
       */
      private void handleInitialColor() throws IOException {
        // If we already found a set color effector in the PTD and processed it, don't add a new one.
        if (mIsSetColorFoundInPTD) {
          return;
        }

        // Do the color replacement, and if the color wasn't changed, also do nothing
        var replacedDefaultColor = mReplaceFunction.apply(DEFAULT_AFP_COLOR);
        // Null means no replacement applies, as ControlFile.apply returns when no entry matches.
        if (replacedDefaultColor == null) {
          return;
        }

        // Create a dummy set color command to set the initial color.
        // Note that this will write the changed color to the output stream, i.e. to mWriter.
        mReplaceColorsPTOCAHandler.setTextColor(DEFAULT_AFP_COLOR, null);
      }

      private void handlePresentationTextData(AFPProcessor processor) throws IOException {
        var presentationTextData = new PresentationTextData(processor);
        // PTOCA data may be split across multiple structured fields of type PresentationTextData
        mAppendableInputStream.append(presentationTextData.mPTOCAData);
        mPTOCAParser.parseAvailable();
        // Ends the output field for each input field, so the next input field's data starts a new
        // output field.
        mPTOCAWriter.endStructuredField();
      }
    }
  }
}
