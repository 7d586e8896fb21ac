/*
 * Base class for collectors that find which fonts are mapped where an object is used. Subclasses
 * implement collect and reuse two helpers that walk the leaf fields of an environment group. MCF
 * fields, format 1 or 2, add their mappings to the paint context's font map, and MDR fields are
 * processed into the paint context. A failed MCF becomes a logged error, while a failed MDR only
 * marks map data resource usage validation as skipped. The caller supplies the paint context, and
 * mappings build up in it across calls.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.paint.container.AFPPaintMapDataResourceUtil;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.fontmap.AFPPaintFontMapUtil;
import de.dorrevia.mtext.afpbox.paint.fontmap.AFPPaintFontMapValue;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.parsed.MapCodedFontFormat1;
import de.dorrevia.mtext.afpbox.sf.parsed.MapCodedFontFormat2;
import de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils;
import de.dorrevia.mtext.afpbox.validator.tasks.misc.ValidateMapDataResourceUsage;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

abstract class FOCAUsageMappingCollector {

  protected final AFPValidationContext mContext;

  FOCAUsageMappingCollector(AFPValidationContext context) {
    mContext = context;
  }

  /**
   * Implementations decide how many maps to return; the GOCA collector adds one per reported use
   * of the object.
   */
  abstract Collection<Map<Integer, AFPPaintFontMapValue>> collect(AFPObjectNode object, AFPValidationContext context)
      throws IOException;

  void collectMappedFontsFromActiveEnvGroup(AFPObjectNode pageOrOverlay, AFPPaintContext paintContext)
      throws IOException {
    // only pages (BPG) and overlays (BMO) carry an active environment group
    if (
      pageOrOverlay.getTypeID() == 13871279
        || pageOrOverlay.getTypeID() == 13871327
    ) {
      // Only direct leaf children of each AEG node are read; nested object nodes are skipped.
      for (AFPObjectNode aeg :
        AFPValidationUtils.findChildNodes(pageOrOverlay, 13871305, AFPObjectNode.class)) {
        for (AFPNode child : aeg.getChildren()) {
          if (child instanceof AFPLeafNode) {
            collectMappedFonts((AFPLeafNode) child, paintContext);
          }
        }
      }
    }
  }

  /**
   * Unlike the AEG variant, the object's type is not checked here: any OEG found under it
   * contributes.
   */
  void collectMappedFontsFromObjectEnvGroup(AFPObjectNode object, AFPPaintContext paintContext) throws IOException {
    for (AFPObjectNode oeg :
      AFPValidationUtils.findChildNodes(object, 13871303, AFPObjectNode.class)) {
      for (AFPNode child : oeg.getChildren()) {
        if (child instanceof AFPLeafNode) {
          collectMappedFonts((AFPLeafNode) child, paintContext);
        }
      }
    }
  }


  /**
   * Leaf types other than MCF and MDR are ignored.
   */
  private void collectMappedFonts(AFPLeafNode childLeaf, AFPPaintContext paintContext) throws IOException {
    int typeID = childLeaf.getTypeID();

    // MCF format 1 or format 2
    if (
        typeID == 13873546
        || typeID == 13872010
    ) {
      // The same type ID picks the parser format.
      AbstractParsedStructuredField field = typeID == 13873546
          ? new MapCodedFontFormat1(childLeaf.accessor())
          : new MapCodedFontFormat2(childLeaf.accessor());

      try {
        // putAll lets a later MCF replace an earlier mapping under the same key.
        paintContext.mFontMap.putAll(
            AFPPaintFontMapUtil.processMapCodedFont((AbstractMapCodedFont) field, paintContext.mResourceContext));
      } catch (AFPException e) {
        // The error is attached to the MCF leaf, and collection carries on with the next child.
        mContext.logError(childLeaf, e.getMessage());
      }
    } else if (
        // MDR
        typeID == 13872067
    ) {
      MapDataResource mapDataResource = new MapDataResource(childLeaf.accessor());

      try {
        AFPPaintMapDataResourceUtil.processMapDataResource(mapDataResource, paintContext);
      } catch (AFPException e) {
        // An MDR failure is not logged as an error; that validation part is reported as skipped
        // instead.
        mContext.logValidationPartSkipped(ValidateMapDataResourceUsage.class);
      }
    }
  }
}
