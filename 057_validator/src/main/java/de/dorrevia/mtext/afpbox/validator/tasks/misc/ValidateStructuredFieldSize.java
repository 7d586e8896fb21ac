/*
 * Reports structured fields whose computed length exceeds MAX_SF_SIZE. Object nodes are checked
 * through their begin leaf, and leaf nodes go straight to validateLeafNode, which measures each of
 * the leaf's structured fields separately.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;

import java.util.List;

/**
 * The maximum length of a structured field (SF) is 32767 bytes (0x7FFF).
 */
public class ValidateStructuredFieldSize {
	
	private static final int MAX_SF_SIZE = 32767;

	@InjectAFPValidationContext private AFPValidationContext mContext;
	
	@AFPValidation
	public void validateObjectNode(@WithAFPNodes AFPObjectNode node) {
		AFPLeafNode begin = node.getBegin();
		if (begin != null) {
		    validateLeafNode(begin);
		} else {
		    // Only the parentless root with type id 0 is expected to lack a begin leaf; the assert
		    // runs only when assertions are enabled.
		    assert node.getTypeID() == 0 && node.getParent() == null;
		}
	}
	
	@AFPValidation
	public void validateLeafNode(@WithAFPNodes AFPLeafNode node) {
      List<StructuredField> structuredFields = node.getStructuredFields();
      for (StructuredField structuredField : structuredFields) {
        int dataWithPadding = structuredField.mDataWithPadding.length;
        // Missing extension data counts as zero bytes.
        int extData = structuredField.mExtData != null ? structuredField.mExtData.length : 0;
        
        // For example, 32700 data bytes plus 60 extension bytes give 8 + 32760 = 32768, one over
        // the limit, so an error is logged. 32759 data bytes alone give exactly 32767 and pass.
        int size = 8 + dataWithPadding + extData;
        if (size > MAX_SF_SIZE) {
        	mContext.logError(node, "The maximum length of a structured field is %d bytes, but was '%d' bytes", MAX_SF_SIZE, size);
        }
      }
	}
}
