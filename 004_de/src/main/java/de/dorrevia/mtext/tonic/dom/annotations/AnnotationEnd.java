/*
 * Marks the end of an annotation; it declares no state of its own and is built and cloned through
 * its own builder.
 */
package de.dorrevia.mtext.tonic.dom.annotations;

public class AnnotationEnd extends Annotation
{
   public static class Builder extends Annotation.Builder<AnnotationEnd, AnnotationEnd.Builder>
   {
      @Override
      protected AnnotationEnd createInstance()
      {
         return new AnnotationEnd();
      }
   }

   protected AnnotationEnd()
   {
   }

   @Override
   public AnnotationEnd cloneAnnotation()
   {
      // A fresh builder copies this instance, so the clone is a separate object.
      return getBuilder().copyFrom(this).build();
   }

   @Override
   public AnnotationEnd.Builder getBuilder()
   {
      return new AnnotationEnd.Builder();
   }
}
