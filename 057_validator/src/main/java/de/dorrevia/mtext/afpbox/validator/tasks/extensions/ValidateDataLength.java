/*
 * Reports data structured fields whose payload is empty or larger than 8192 bytes. Each of the
 * four annotated methods handles its own node type. It parses the node through its accessor into
 * the matching data class and passes the payload length to checkSize, which logs a warning or an
 * error on that node.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.bcoca.sf.BarCodeData;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.goca.sf.GraphicsData;
import de.dorrevia.mtext.afpbox.ioca.sf.ImagePictureData;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextData;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils;

import java.io.IOException;

/**
 * Validation of GAD/IPD/BDA/PTX structured fields.
 *
 */
public class ValidateDataLength {

  /**
   * Set through the injection annotation, not a constructor. checkSize uses it, so it must be in
   * place before any validate method is called.
   */
  @InjectAFPValidationContext
  private AFPValidationContext mContext;

  @AFPValidation
  public void validateGAD(@WithAFPNodes(13889211) AFPLeafNode dataNode) throws IOException {
    // An IOException while parsing goes to the caller, and the size check for that node is
    // skipped.
    GraphicsData data = new GraphicsData(dataNode.accessor());
    checkSize(dataNode, data.mGOCAData.length);
  }

  @AFPValidation
  public void validateIPD(@WithAFPNodes(13889275) AFPLeafNode dataNode) throws IOException {
    ImagePictureData data = new ImagePictureData(dataNode.accessor());
    checkSize(dataNode, data.mIOCAData.length);
  }

  @AFPValidation
  public void validateBDA(@WithAFPNodes(13889259) AFPLeafNode dataNode) throws IOException {
    BarCodeData data = new BarCodeData(dataNode.accessor());
    checkSize(dataNode, data.mBCOCAData.length);
  }

  @AFPValidation
  public void validatePTX(@WithAFPNodes(13889179) AFPLeafNode dataNode) throws IOException {
    PresentationTextData data = new PresentationTextData(dataNode.accessor());
    checkSize(dataNode, data.mPTOCAData.length);
  }

  /**
   * Checks a length that has already been extracted: 0 gives a warning, 1 to 8192 passes, and 8193
   * or more is an error. Example: 8192 bytes is accepted, 8193 is not. The message names the node
   * by its type, formatted by AFPValidationUtils.
   */
  private void checkSize(@WithAFPNodes(13889211) AFPLeafNode dataNode, int size) {
    if (size == 0) {
      mContext.logWarning(dataNode, "%s does not contain any data", //$NON-NLS-1$
          AFPValidationUtils.typeAsString(dataNode.getTypeID()));
    } else if (size > 8192) {
      mContext.logError(dataNode, "%s cannot carry more than 8192 bytes of data", //$NON-NLS-1$
          AFPValidationUtils.typeAsString(dataNode.getTypeID()));
    }
  }
}
