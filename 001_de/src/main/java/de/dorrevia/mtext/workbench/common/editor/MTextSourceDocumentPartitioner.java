/*
 * Partitioner that splits MText source with an MTextSourceScanner into the seven content types
 * named below. The static tokens carry those partition names as data, which is how the
 * damager/repairer picks their colours. On each document change it lets the scanner uppercase only
 * for events newer than the last one seen, updates indent state before the normal repartitioning,
 * and widens the changed region to the end of the document when indents changed.
 */
package de.dorrevia.mtext.workbench.common.editor;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.Token;

/**
 * Partitioner for MText-Source documents. This is a standard
 * {@link FastPartitioner} with default content types.
 * 
 * @see MTextSourceViewerConfiguration#CONFIGURED_CONTENT_TYPES
 */
public class MTextSourceDocumentPartitioner extends
    FastPartitioner {

  public static final String TEXT_PARTITION = "formattedText";

  public static final String COMMAND_PARTITION = "command";

  public static final String COMMENT_PARTITION = "comment";

  public static final String INVALID_COMMAND_PARTITION = "invalidCommand";

  public static final String MODEL_CALL_PARTITION = "modelCall";

  public static final String VARIABLE_PARTITION = "variable";

  public static final String DATA_PROVIDER_PARTITION = "dataProvider";

  public MTextSourceDocumentPartitioner() {
    super(new MTextSourceScanner(), MTextSourceViewerConfiguration.CONFIGURED_CONTENT_TYPES);
  }

  static final Token INVALID_COMMAND_TOKEN = new Token(INVALID_COMMAND_PARTITION);

  static final Token COMMAND_TOKEN = new Token(COMMAND_PARTITION);

  static final Token COMMENT_TOKEN = new Token(COMMENT_PARTITION);

  static final Token TEXT_TOKEN = new Token(TEXT_PARTITION);

  static final Token MODEL_CALL_TOKEN = new Token(MODEL_CALL_PARTITION);

  static final Token VARIABLE_TOKEN = new Token(VARIABLE_PARTITION);

  static final Token DATA_PROVIDER_TOKEN = new Token(DATA_PROVIDER_PARTITION);
  
  /**
   * -1 lets the first event with any non-negative stamp count as new.
   */
  private long mLastModificationStamp = -1;
  
  @Override
  public IRegion documentChanged2(final DocumentEvent event) {
    final MTextSourceScanner scanner = ((MTextSourceScanner) fScanner);
    // Example: after an event stamped 6, a further event stamped 6 disables uppercasing while one
    // stamped 7 enables it; the finally block switches it off again after each event.
    scanner.setCanUppercase(event.getModificationStamp() > mLastModificationStamp);
    try {
      mLastModificationStamp = event.getModificationStamp();
      
      // Runs before super.documentChanged2 so the repartitioning scan follows the indent update.
      final boolean updateDocument = scanner.updateIndents(event);
      final IRegion result = super.documentChanged2(event);
      if (!updateDocument) {
        return result;
      }
      // Example: a super result at offset 120 in a 500 character document yields Region(120, 380);
      // a null result widens from offset 0.
      final int ofs = result == null ? 0 : result.getOffset();
      return new Region(ofs, fDocument.getLength() - ofs);
    } finally {
      ((MTextSourceScanner) fScanner).setCanUppercase(false);
    }
  }
}
