/*
 * Resolves a style reference by name to one of a fixed list of child element styles, and only when
 * the stored style's class equals the requested type.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NamedChildElementsStyleResolver implements StyleRefResolver {
   
   private Map<String, Style<?>> mChildNameStyleMap;
   
   public NamedChildElementsStyleResolver(List<Style<?>> childElementsStyles) {
      init(childElementsStyles);
   }
   
   /**
    * A null or empty list leaves an empty map, and styles with an empty name are skipped; if two
    * styles share a name, put keeps the later one.
    */
   private void init(List<Style<?>> childElementsStyles) {
      mChildNameStyleMap = new HashMap<>();
      if (Utils.isNotEmpty(childElementsStyles)) {
         for (Style<?> childStyle: childElementsStyles) {
            if (Utils.isNotEmpty(childStyle.getName())) {
               mChildNameStyleMap.put(childStyle.getName(), childStyle);
            }
         }
      }
   }
   
   @Override
   public <E extends ContentElement> Style<E> resolveStyleReference(String name, Class styleType) {
      if (Utils.isNotEmpty(mChildNameStyleMap)) {
         Style<?> style = mChildNameStyleMap.get(name);
         // The class must match exactly, so a subclass of styleType is rejected; an unknown name
         // or a type mismatch returns null.
         if (style != null && style.getClass().equals(styleType)) {
            return (Style<E>) style;
         }
      }
      return null;
   }
}
