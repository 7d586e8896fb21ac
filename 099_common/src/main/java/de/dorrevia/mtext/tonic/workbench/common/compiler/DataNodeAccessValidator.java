/*
 * Declares the operations for checking data node references in JavaScript expressions and for
 * registering definitions, metadata and mappings against elements. The nested implementation turns
 * every operation into a no-op.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.dom.element.Element;

public interface DataNodeAccessValidator {

   void validate(String jsExpression, Object location);

   void validate(String jsExpression, String uuid, Object location);
   
   boolean testDataNodeIsDefined(String jsNodeReference);

   void addLocalDataNodeDef(Element element, AbstractDataNodeDef dataNodeDef);

   void addReferencedDataNodeDef(Element element, AbstractDataNodeDef dataNodeDef);
   
   void addProjectMetadata(MetadataNodeInstance metaInstance);

   void addMapping(Element element, String nodeReference, String expression);

   void remove(Element element);

   /**
    * Provides a do-nothing validator. Validation reports nothing, registration stores nothing, and
    * removal has no effect.
    */
   public class DummyDataNodeAccessValidator implements DataNodeAccessValidator {

      @Override
      public void validate(final String jsExpression, final Object location) {
         //dummy
      }

      @Override
      public void validate(final String jsExpression, final String uuid, final Object location) {
         //dummy
         
      }
      
      /**
       * Returns true for any reference, including null, so callers treat every node as defined.
       */
      @Override
      public boolean testDataNodeIsDefined(final String jsNodeReference) {
         return true;
      }


      @Override
      public void addLocalDataNodeDef(final Element element, final AbstractDataNodeDef dataNodeDef) {
         //dummy
      }

      @Override
      public void addReferencedDataNodeDef(final Element element, final AbstractDataNodeDef dataNodeDef) {
         //dummy

      }

      @Override
      public void addMapping(final Element element, final String nodeReference, final String expression) {
         //dummy
      }

      @Override
      public void addProjectMetadata(final MetadataNodeInstance metaInstance) {
         // dummy
      }

      @Override
      public void remove(final Element element) {
         // dummy
      }

   }

}
