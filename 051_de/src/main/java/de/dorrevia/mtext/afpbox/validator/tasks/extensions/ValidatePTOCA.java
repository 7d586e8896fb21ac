/*
 * Checks a text object's presentation text data by running it through PTOCA parsers whose events
 * go to a FOCA usage helper. validate first looks for the initial text condition in the parent
 * page or overlay. If it finds one, it checks that this is a single control-sequence chain, parses
 * it and saves the helper's defaults. Only then are the object's text-data fields parsed with the
 * same helper. Each field is also parsed alone with a no-op handler, to warn when a command seems
 * split across fields. IOExceptions from the shared parses become logged errors.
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
 * Validates the PTOCA data of presentation text objects, including the initial text condition of the enclosing page or overlay,
 * by running it through the PTOCA parser and checking the font usage.
 */
public class ValidatePTOCA {
   /**
    * A dummy PTOCA handler without any functionality. 
    */
   private static final PTOCAHandler DUMMY_HANDLER = new AbstractPTOCAHandler() {};
   
   @InjectAFPValidationContext
   private AFPValidationContext mContext;
   @InjectAFPHelper
   private AFPPaintContextFactory mPaintContextFactory;
   
   @AFPValidation
   public void validate(@WithAFPNodes(13871259) AFPObjectNode textNode) throws IOException {
      // The collector and helper are created once per text object and shared by both parsing
      // passes, so whatever the initial text condition sets carries into the text data.
      FOCAUsageMappingCollector mappingCollector = new FOCAUsageMappingCollectorForPTOCA(mContext, mPaintContextFactory);
      FOCAUsageValidationHelper helper = new FOCAUsageValidationHelper(mContext, textNode, mappingCollector);
      // A missing descriptor is not an error; the text data is then parsed with no initial text
      // condition.
      AFPLeafNode ptdFormat2Node = findPresentationTextDataDescriptorFormat2(textNode);
      if(ptdFormat2Node != null) {
         parsePresentationTextDataDescriptorFormat2(ptdFormat2Node, helper);
      }
      validatePresentationTextData(textNode, helper);
   }
   
   /**
    * Returns null unless three things hold: the parent has one of the two accepted type IDs, it
    * has a first child of the bag type, and that child has a first leaf of the descriptor type.
    * Only first matches are looked at.
    */
   private AFPLeafNode findPresentationTextDataDescriptorFormat2(AFPNode textNode) throws IOException {
      AFPObjectNode pageOrOverlayNode = textNode.getParent();
      if(pageOrOverlayNode == null || (pageOrOverlayNode.getTypeID() != 13871279 && pageOrOverlayNode.getTypeID() != 13871327)) {
         return null;
      }
      AFPObjectNode bagNode = AFPValidationUtils.firstChild(pageOrOverlayNode, 13871305, AFPObjectNode.class);
      if(bagNode == null) {
         return null;
      }
      return AFPValidationUtils.firstChild(bagNode, 13873563, AFPLeafNode.class);
   }
   
   private void parsePresentationTextDataDescriptorFormat2(AFPLeafNode ptdFormat2Node, FOCAUsageValidationHelper helper) throws IOException {
      // A fresh stream and parser keep the initial text condition apart from the parser that later
      // reads the text data.
      AppendableInputStream ais = new AppendableInputStream();
      PTOCAParser parser = new PTOCAParser(ais, new FOCAUsageValidationHelperPTOCAAdapter(helper));
      try {
         PresentationTextDataDescriptorFormat2 presentationTextDataDescriptorFormat2 = new PresentationTextDataDescriptorFormat2(ptdFormat2Node.accessor());
         // A failed chain check has already logged its error; nothing is parsed then, so no
         // defaults are saved.
         if(!checkOneChain(ptdFormat2Node, presentationTextDataDescriptorFormat2.mPTOCAData)) {
            return;
         }
         ais.append(presentationTextDataDescriptorFormat2.mPTOCAData);
         parser.parseAvailable();
         // Defaults are saved before checkEOF, so controls parsed so far are kept even if checkEOF
         // then reports an incomplete trailing command.
         helper.saveDefaults();
         parser.checkEOF();
      } catch(IOException ex) {
         mContext.logError(ptdFormat2Node, "%s", ex.getMessage());
      }
   }

   /**
    * All text-data leaf children are appended in child order to one stream read by one parser, and
    * checkEOF runs once after the last field. An exception ends the loop, so the remaining fields
    * go unchecked.
    */
   private void validatePresentationTextData(AFPObjectNode textNode, FOCAUsageValidationHelper helper) throws IOException {
      AppendableInputStream ais = new AppendableInputStream();
      PTOCAParser parser = new PTOCAParser(ais, new FOCAUsageValidationHelperPTOCAAdapter(helper));
      try {
         for(AFPLeafNode ptxNode : AFPValidationUtils.findChildNodes(textNode, 13889179, AFPLeafNode.class)) {
            PresentationTextData ptxStructuredField = new PresentationTextData(ptxNode.accessor());
            ais.append(ptxStructuredField.mPTOCAData);
            parser.parseAvailable();
            // This standalone check uses its own parser and does not affect the shared parse
            // above.
            checkThatCommandsAreComplete(ptxNode, ptxStructuredField.mPTOCAData);
         }
         parser.checkEOF();
      } catch(IOException ex) {
         mContext.logError(textNode, "%s", ex.getMessage());
      }
   }

   /**
    * Parses one field's bytes alone with the no-op handler. A data or PTOCA error is taken as a
    * sign that a command crosses field borders and becomes a warning, not an error. Other
    * IOExceptions propagate to the caller.
    */
   private void checkThatCommandsAreComplete(AFPLeafNode ptxNode, byte[] data) throws IOException {
      try {
         PTOCAParser parser = new PTOCAParser(new ByteArrayInputStream(data), DUMMY_HANDLER);
         parser.parseAvailable();
         parser.checkEOF();
      } catch(AFPDataException | PTOCAException ex) {
         // this is a heuristic: if there is some data problem, this may (but need not) mean that a control sequence/character sequence/... is spread over multiple PTXs
         mContext.logWarning(ptxNode, "%s is not valid without others - a PTOCA command is spread over multiple structured fields", AFPValidationUtils.typeAsString(13889179));
      }
   }
   
   /**
    * Walks the bytes after the first two as a chain, where each sequence has a length byte, then a
    * function type byte, and its length jumps to the next one. Returns true for empty data or when
    * the final sequence ends exactly at the end; otherwise it logs one error and returns false.
    * Example: with 10 bytes, length 4 and an odd type at offset 2 move to 6; length 4 and an even
    * type at 6 stop, and 6 + 4 = 10 passes.
    */
   private boolean checkOneChain(AFPLeafNode ptdFormat2Node, byte[] data) throws IOException {
      if(data.length == 0) {
         return true;
      }
      if(ByteArrayUtil.getByte(data, 0) != 0x2B) {
         mContext.logError(ptdFormat2Node, "Initial text condition must contain only control sequences.");
         return false;
      }
      int offset = 2, length;
      for(;;) {
         // Both the length byte and the type byte must exist at the current offset, or the chain
         // is cut short.
         if(offset + 1 >= data.length) {
            mContext.logError(ptdFormat2Node, "Initial text condition contains unfinished control sequences.");
            return false;
         }
         length = ByteArrayUtil.getByte(data, offset);
         int typ = ByteArrayUtil.getByte(data, offset + 1);
         // an even function type ends the chain
         if((typ & 0x01) == 0) {
            break;
         }
         // A non-positive length would not advance the offset, so the loop could never end.
         if(length <= 0) {
            mContext.logError(ptdFormat2Node, "Initial text condition contains a control sequence with invalid length %d.", length);
            return false;
         }
         offset += length;
      }
      // Extra bytes after the final sequence, or a final length reaching past the end, both fail
      // this equality.
      if(offset + length == data.length) {
         return true;
      }
      mContext.logError(ptdFormat2Node, "Initial text condition can contain nothing more than a single control sequence chain.");
      return false;
   }
}
