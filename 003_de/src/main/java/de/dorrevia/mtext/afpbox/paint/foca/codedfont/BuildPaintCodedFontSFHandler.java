package de.dorrevia.mtext.afpbox.paint.foca.codedfont;

import de.dorrevia.mtext.afpbox.foca.sf.CodedFontControl;
import de.dorrevia.mtext.afpbox.foca.sf.CodedFontIndex;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintResourceContext;

import java.io.IOException;

/**
 * {@link de.dorrevia.mtext.afpbox.obj.AFPProcessor.StructuredFieldHandler} that collects Structured Fields
 * describing an AFP font and uses these to build a {@link AFPPaintCodedFont}.
 * <p>
 * It is used to parse the resources that make up an AFP coded font.
 * <p>
 * For coded fonts the resources stored must be nested, and the required sequential order is specified based
 * on a preorder traversal of the nested structure as follows:
 * <p>
 * SIBCFM Begin Coded Font
 * CFC Coded Font Control
 * CFI Coded Font Index
 * SEBCFM End Coded Font
 */
public final class BuildPaintCodedFontSFHandler implements AFPProcessor.StructuredFieldHandler {

  private final AFPPaintCodedFontBuilder mCodedFontBuilder;

  private AFPPaintCodedFont mResult;
  private boolean mIsError = false;

  public BuildPaintCodedFontSFHandler(AFPPaintResourceContext rc) {
    mCodedFontBuilder = new AFPPaintCodedFontBuilder(rc);
  }

  /**
   * Null until close() has run without an earlier parse failure.
   */
  public AFPPaintCodedFont getResult() {
    return mResult;
  }

  @Override
  public void onStructuredField(int typeID, final AFPProcessor processor) throws IOException {
    // Any exception, checked or unchecked, marks the handler as failed before it is rethrown.
    try {
      // Coded Font Control
      if (typeID == 13870986) {
        CodedFontControl codedFontControl = new CodedFontControl(processor);
        mCodedFontBuilder.setCodedFontControl(codedFontControl);
      // Coded Font Index
      } else if (typeID == 13864074) {
        // Parsing the index requires the control to be set already, so a Coded Font Index arriving
        // before the Coded Font Control fails.
        CodedFontIndex codedFontIndex = new CodedFontIndex(processor, mCodedFontBuilder.needCodedFontControl());
        mCodedFontBuilder.setCodedFontIndex(codedFontIndex);
      }
    } catch (Exception e) {
      mIsError = true;
      throw e;
    }
  }

  @Override
  public void close() throws IOException {
    // After a failure the result stays null rather than being built from partial data.
    if (mIsError) {
      return;
    }
    mResult = mCodedFontBuilder.toPaintCodedFont();
  }
}
