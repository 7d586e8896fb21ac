/*
 * Collects code page structured fields as an AFPProcessor passes them along: the last descriptor
 * and control seen, plus every index field in arrival order. Each index field is parsed with the
 * control field stored when it arrives, so the control must come before its indexes or they
 * receive null.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.foca.sf.CodePageControl;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageDescriptor;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class FOCACodePageCollector implements AFPProcessor.StructuredFieldHandler {

  @SuppressFBWarnings("URF_UNREAD_FIELD")
  CodePageDescriptor mCodePageDescriptor;
  CodePageControl mCodePageControl;
  List<CodePageIndex> mCodePageIndexes = new ArrayList<>();

  @Override
  public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
    // Type IDs other than the three below are ignored.
    switch (typeID) {
      // CPD
      case 13870727:
        mCodePageDescriptor = new CodePageDescriptor(processor);
        break;

      // CPC
      case 13870983:
        mCodePageControl = new CodePageControl(processor);
        break;

      // CPI
      case 13864071:
        CodePageIndex codePageIndex = new CodePageIndex(processor, mCodePageControl);
        mCodePageIndexes.add(codePageIndex);
        break;
    }
  }

  /**
   * Nothing is buffered, so there is nothing to finish when the handler is closed.
   */
  @Override
  public void close() {
  }

}
