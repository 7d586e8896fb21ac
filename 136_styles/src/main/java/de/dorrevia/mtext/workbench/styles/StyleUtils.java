package de.dorrevia.mtext.workbench.styles;

import de.dorrevia.mtext.editor.model.ParagraphPropertiesMap;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.model.SectionLayout;

public class StyleUtils {

   public static boolean isParagraphChanged(ParagraphStyle styleParagraph) {
      boolean changed = false;
      // Only automatic or built-in styles can count as changed; null or user-defined styles always
      // return false.
      if (styleParagraph != null && (styleParagraph.isAutomatic() || styleParagraph.isBuiltIn())) {
         ParagraphPropertiesMap properties = styleParagraph.getProperties();
         // assume that if there are more than one property or if there is not exactly the
         // modelAligned property the style is considered to have changed properties
         if (properties.size() != 1 || properties.getModelAligned() != Boolean.TRUE) {
            changed = true;
         }
      }
      return changed;
   }

   public static boolean isLayoutChanged(SectionLayout layout) {
      return false;
   }

   /**
    * Check whether the given style or layout is an automatic or built-in one with changed properties.
    * 
    * @param styleLayout
    *           paragraph style or section layout
    */
   public static boolean isStyleOrLayoutChanged(Comparable styleLayout) {
      // Any other type, including null, is reported as unchanged.
      if (styleLayout instanceof ParagraphStyle) {
         return isParagraphChanged((ParagraphStyle) styleLayout);
      }
      if (styleLayout instanceof SectionLayout) {
         return isLayoutChanged((SectionLayout) styleLayout);
      }
      return false;
   }

}
