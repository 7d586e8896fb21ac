/*
 * Gathers coded font control and index fields from an AFPProcessor. Each index is parsed against
 * the control field held when it arrives, so a control must precede its indexes, and a later
 * control affects only the indexes that follow it.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.foca.sf.CodedFontControl;
import de.dorrevia.mtext.afpbox.foca.sf.CodedFontIndex;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class FOCACodedFontCollector implements AFPProcessor.StructuredFieldHandler {

  CodedFontControl mCodedFontControl;
  List<CodedFontIndex> mCodedFontIndexes = new ArrayList<>();

  @Override
  public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
    // Type IDs other than the two below are ignored.
    switch (typeID) {
      // CFC
      case 13870986:
        mCodedFontControl = new CodedFontControl(processor);
        break;

      // CFI
      case 13864074:
        CodedFontIndex codedFontIndex = new CodedFontIndex(processor, mCodedFontControl);
        mCodedFontIndexes.add(codedFontIndex);
        break;
    }
  }

  @Override
  public void close() {
  }

}
