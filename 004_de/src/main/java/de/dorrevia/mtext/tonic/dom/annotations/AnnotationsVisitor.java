/*
 * Walks a visible element tree and collects, in visit order, the spans, images and part references
 * whose annotations are present and not empty. findAnnotatedElements runs a fresh visitor from a
 * root, and findPendingAnnotations builds on it to list the annotation starts that still have an
 * uncompleted message.
 */
package de.dorrevia.mtext.tonic.dom.annotations;

import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.VisibleElementVisitor;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AnnotationsVisitor extends VisibleElementVisitor
{
   /**
    * Filled by visitAnnotatedElement as the traversal reaches each element; one visitor instance
    * keeps accumulating across traversals.
    */
   private final List<AnnotatedElement> mAnnotatedElements = new ArrayList<>();

   public AnnotationsVisitor()
   {
      super(false, null);
   }

   public List<AnnotatedElement> getAnnotatedElements()
   {
      return mAnnotatedElements;
   }

   public static List<AnnotatedElement> findAnnotatedElements(Element root)
   {
      AnnotationsVisitor visitor = new AnnotationsVisitor();
      try
      {
         root.accept(visitor, null);
      }
      catch (DOMVisitorException e)
      {
         StaticLoggerFactory.getLogger(AnnotationsVisitor.class).debug(e.getMessage(), e);
         // A failed traversal yields an empty list rather than the elements gathered so far; the
         // error is only logged at debug level.
         return Collections.emptyList();
      }

      return visitor.getAnnotatedElements();
   }

   public static List<AnnotationStart> findPendingAnnotations(Element root)
   {
      List<AnnotatedElement> elements = findAnnotatedElements(root);
      if (!elements.isEmpty())
      {
         List<AnnotationStart> result = new ArrayList<>();
         for (AnnotatedElement element : elements)
         {
            Annotations annotations = element.getAnnotations();
            // Each collected element had non-empty annotations when it was visited.
            for (Annotation annotation : annotations.getAnnotations())
            {
               if (annotation instanceof AnnotationStart)
               {
                  List<Message> messages = ((AnnotationStart)annotation).getMessages();
                  for (Message message : messages)
                  {
                     // One uncompleted message is enough; the break adds each start once, however
                     // many of its messages are open.
                     if (!message.isCompleted())
                     {
                        result.add((AnnotationStart)annotation);
                        break;
                     }
                  }
               }
            }
         }
         return result;
      }

      // With no annotated elements the shared immutable empty list is returned, while otherwise a
      // new list comes back, possibly empty.
      return Collections.emptyList();
   }

   @Override
   public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException
   {
      // The element is recorded before the base visitor continues into it.
      visitAnnotatedElement(element);
      return super.visitSpanStart(element, userData);
   }

   @Override
   public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException
   {
      visitAnnotatedElement(element);
      return super.visitImageStart(element, userData);
   }

   @Override
   protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef element, Map userData)
         throws DOMVisitorException
   {
      visitAnnotatedElement(element);
      return super.partRefStart(visitor, element, userData);
   }

   protected void visitAnnotatedElement(AnnotatedElement element)
   {
      Annotations annotations = element.getAnnotations();
      // Elements with missing or empty annotations are not recorded.
      if (annotations != null && !annotations.isNull())
         mAnnotatedElements.add(element);
   }
}
