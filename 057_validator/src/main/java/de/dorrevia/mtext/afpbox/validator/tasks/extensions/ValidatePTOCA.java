/*
 * Validates the PTOCA text of one object node by replaying its commands into a FOCA usage helper
 * built from a PTOCA-specific collector. validate first looks for a descriptor leaf below the
 * enclosing container. If one is found, its data is checked to be a single control-sequence chain,
 * parsed into the helper, and saveDefaults is called. Only after that are the node's text-data
 * leaves parsed in order through one shared stream, so the helper sees descriptor data before any
 * text. Each text-data leaf is also re-parsed alone to warn when a command crosses leaf
 * boundaries, and IOExceptions from parsing are logged as errors on the node.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.AppendableInputStream;
import de.dorrevia.mtext.afpbox.ptoca.AbstractPTOCAHandler;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAException;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAHandler;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAParser;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextData;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat2;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPHelper;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPPaintContextFactory;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Tries to find mapping problems in PTOCA texts.
 */
public class ValidatePTOCA {

  /**
   * Handler that overrides nothing; it is used for the standalone re-parse in
   * checkThatCommandsAreComplete, so that pass never reaches the validation helper.
   */
  private static final PTOCAHandler DUMMY_HANDLER = new AbstractPTOCAHandler() {
  };

  @InjectAFPValidationContext
  private AFPValidationContext mContext;

  @InjectAFPHelper
  private AFPPaintContextFactory mPaintContextFactory;

  @AFPValidation
  public void validate(@WithAFPNodes(13871259) AFPObjectNode textNode) throws IOException {
    // Both parsers built later wrap this same helper, so state gathered while parsing the
    // descriptor carries over into the text-data pass.
    FOCAUsageMappingCollector collector = new FOCAUsageMappingCollectorForPTOCA(mContext, mPaintContextFactory);
    FOCAUsageValidationHelper helper = new FOCAUsageValidationHelper(mContext, textNode, collector);

    AFPLeafNode ptdFormat2 = findPresentationTextDataDescriptorFormat2(textNode);
    if (ptdFormat2 != null) {
      parsePresentationTextDataDescriptorFormat2(ptdFormat2, helper);
    }

    validatePresentationTextData(textNode, helper);
  }

  /**
   * Returns null when the parent is missing or has neither of the two accepted type IDs, or when
   * the intermediate child of type 13871305 is absent; otherwise it returns the first leaf of the
   * descriptor type, which may itself be null.
   */
  private AFPLeafNode findPresentationTextDataDescriptorFormat2(AFPNode textNode) throws IOException {
    AFPObjectNode pageOrOverlay = textNode.getParent();
    if (pageOrOverlay == null || (pageOrOverlay.getTypeID() != 13871279 && pageOrOverlay.getTypeID() != 13871327)) {
      return null;
    }

    AFPObjectNode pageBAG = AFPValidationUtils.firstChild(pageOrOverlay, 13871305, AFPObjectNode.class);
    if (pageBAG == null) {
      return null;
    } else {
      return AFPValidationUtils.firstChild(pageBAG, 13873563, AFPLeafNode.class);
    }
  }

  private void parsePresentationTextDataDescriptorFormat2(AFPLeafNode ptdFormat2, FOCAUsageValidationHelper helper) throws IOException {
    AppendableInputStream appendableInputStream = new AppendableInputStream();
    PTOCAParser parser = new PTOCAParser(appendableInputStream,
        new FOCAUsageValidationHelperPTOCAAdapter(helper));
    try {
      PresentationTextDataDescriptorFormat2 presentationTextDataDescriptorFormat2 = new PresentationTextDataDescriptorFormat2(ptdFormat2.accessor());
      // A descriptor that fails the chain check is left unparsed; checkOneChain has already logged
      // the reason.
      if (!checkOneChain(ptdFormat2, presentationTextDataDescriptorFormat2.mPTOCAData)) {
        return;
      }
      appendableInputStream.append(presentationTextDataDescriptorFormat2.mPTOCAData);
      parser.parseAvailable();
      // saveDefaults runs after the descriptor's commands reach the helper and before checkEOF, so
      // an incomplete trailing command that checkEOF reports does not prevent it.
      helper.saveDefaults();
      parser.checkEOF();
    } catch(IOException e) {
      mContext.logError(ptdFormat2, "%s", e.getMessage());
    }
  }

  private void validatePresentationTextData(AFPObjectNode textNode, FOCAUsageValidationHelper helper) throws IOException {
    AppendableInputStream appendableInputStream = new AppendableInputStream();
    PTOCAParser parser = new PTOCAParser(appendableInputStream,
        new FOCAUsageValidationHelperPTOCAAdapter(helper));
    try {
      // All leaves are appended to one stream, with parseAvailable after each append and checkEOF
      // only once after the last leaf, so a command whose bytes span consecutive leaves is read
      // from the joined data.
      for (AFPLeafNode ptx: AFPValidationUtils.findChildNodes(textNode, 13889179, AFPLeafNode.class)) {
        PresentationTextData presentationTextData = new PresentationTextData(ptx.accessor());
        appendableInputStream.append(presentationTextData.mPTOCAData);
        parser.parseAvailable();
        checkThatCommandsAreComplete(ptx, presentationTextData.mPTOCAData);
      }
      parser.checkEOF();
    } catch(IOException e) {
      mContext.logError(textNode, "%s", e.getMessage());
    }
  }

  /**
   * Re-parses one leaf's bytes in isolation; a data or PTOCA exception here means the leaf is only
   * readable together with its neighbours, which is reported as a warning rather than an error.
   */
  private void checkThatCommandsAreComplete(AFPLeafNode node, byte[] data) throws IOException {
    try {
      PTOCAParser parser = new PTOCAParser(new ByteArrayInputStream(data), DUMMY_HANDLER);
      parser.parseAvailable();
      parser.checkEOF();
    } catch(AFPDataException | PTOCAException e) {
      mContext.logWarning(node, "%s is not valid without others - a PTOCA command is spread over multiple structured fields", AFPValidationUtils.typeAsString(13889179));
    }
  }

  /**
   * Empty data is accepted. Otherwise byte 0 must be 0x2b, and the walk starts at offset 2,
   * reading a length byte and a command byte per sequence and jumping by the length while the
   * command byte is odd. The first even command ends the walk, and that sequence must end exactly
   * at data.length. Example: with 10 bytes, offset 2 with length 4 and an odd command moves to 6;
   * length 4 with an even command stops, and 6+4 equals 10, so the result is true, whereas 12
   * bytes would fail.
   */
  private boolean checkOneChain(AFPLeafNode node, byte[] data) throws IOException {
    if (data.length == 0) {
      return true;
    }

    if (ByteArrayUtil.getByte(data, 0) != 0x2b) {
      mContext.logError(node, "Initial text condition must contain only control sequences.");
      return false;
    }

    int offset = 2, length;
    while (true) {
      // Both the length byte and the command byte must lie inside the array before they are read.
      if (offset+1 >= data.length) {
        mContext.logError(node, "Initial text condition contains unfinished control sequences.");
        return false;
      }
      length = ByteArrayUtil.getByte(data, offset);
      int command = ByteArrayUtil.getByte(data, offset+1);
      if ((command & 1) == 0) {
        break;
      }
      // a zero length would never advance the offset
      if (length == 0) {
        mContext.logError(node, "Initial text condition contains unfinished control sequences.");
        return false;
      }
      offset += length;
    }

    if (offset + length != data.length) {
      mContext.logError(node, "Initial text condition can contain nothing more than a single control sequence chain.");
      return false;
    }
    return true;
  }
}
