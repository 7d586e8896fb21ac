/*
 * A CopyRefactoring over the given processor that remembers every element already handed out in
 * mProcessedElements, shared by both methods. As a result, addNewElement and addAllNewElements add
 * each element to a caller's set at most once across all calls.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.ltk.core.refactoring.participants.CopyProcessor;
import org.eclipse.ltk.core.refactoring.participants.CopyRefactoring;

public class CopyResourcesRefactoring extends CopyRefactoring {
   private Set mProcessedElements = new HashSet();

   public CopyResourcesRefactoring(CopyProcessor processor) {
      super(processor);
   }

   public void addNewElement(Set elements, Object elementToAdd) {
      if (!mProcessedElements.contains(elementToAdd)) {
         mProcessedElements.add(elementToAdd);
         elements.add(elementToAdd);
      }
   }

   public void addAllNewElements(Set elements, Collection elementsToAdd) {
      // removeAll changes the caller's collection, leaving only the elements not seen before.
      elementsToAdd.removeAll(mProcessedElements);
      mProcessedElements.addAll(elementsToAdd);
      elements.addAll(elementsToAdd);
   }
}
