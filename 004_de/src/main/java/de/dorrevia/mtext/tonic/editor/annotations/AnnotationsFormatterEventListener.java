/*
 * Tracks which annotations cover which views while the formatter lays out a document, and writes
 * each annotation id into the ANNOTATION_IDS metadata property of those views. The formatter
 * callbacks drive it: reformattingStarted resets state, spanContentViewCreated,
 * spanContentViewSplit and viewConfirmed feed views in, and reformattingFinished closes what is
 * still open. Between calls, mCurrentAnnotations holds each open annotation with the views seen
 * since it opened. An annotation opens at an AnnotationStart or when layout enters a PartRef model
 * that carries annotations, and it closes at its end annotation or when that model is left.
 * Finished ids are gathered in mAnnotations, and nothing happens while the listener is disabled.
 */
package de.dorrevia.mtext.tonic.editor.annotations;

import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotatedElement;
import de.dorrevia.mtext.tonic.dom.annotations.Annotation;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationStart;
import de.dorrevia.mtext.tonic.dom.annotations.Annotations;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.editor.controller.event.AbstractControllerEventListener;
import de.dorrevia.mtext.tonic.format.FormatterEventListener;
import de.dorrevia.mtext.tonic.format.line.FormattingToken;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewDeferredFormatingOffsetUpdater;
import de.dorrevia.mtext.tonic.view.propgroup.MetadataProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class AnnotationsFormatterEventListener extends AbstractControllerEventListener implements FormatterEventListener
   {
   /**
    * Gives the view being formatted; it is read only when a single paragraph is re-formatted, to
    * find that paragraph.
    */
   private final Supplier<ContentView>                       mCurrentViewSupplier;
   /**
    * Maps a view to its controller element info; used only by getElement.
    */
   private final Function<ParentedView, Controller.ElementInfo> mElementMapper;

   /**
    * Open annotations: id to the views collected since the annotation began. Entries are removed
    * when an annotation is finished, except at the end of a complete pass, where the map stays as
    * it is until the next clear.
    */
   private final Map<String, List<ParentedView>> mCurrentAnnotations = new HashMap<>();
   /**
    * Ids of annotations finished in the current pass, plus ids found directly on Image elements;
    * clear empties it at each start.
    */
   private final List<String>                            mAnnotations        = new ArrayList<>();
   /**
    * Part instance whose PartRef model mModel is open; spans formatted inside it skip the model
    * lookup.
    */
   private       AbstractPartInstance
                                                         mModelInstance;
   /**
    * PartRef whose annotation ids are currently open in mCurrentAnnotations, or null when no model
    * is open.
    */
   private       PartRef
                                                         mModel;

   /**
    * While false, every formatter callback returns without touching any state.
    */
   private boolean mEnabled = false; // default disabled

   public AnnotationsFormatterEventListener(Supplier<ContentView> currentViewSupplier,
                                            Function<ParentedView, Controller.ElementInfo> elementMapper)
      {
      mCurrentViewSupplier = currentViewSupplier;
      mElementMapper = elementMapper;
      }

   public void setEnabled(boolean enabled)
      {
      mEnabled = enabled;
      }

   public boolean isEnabled()
      {
      return mEnabled;
      }

   /**
    * Returns the live list, which the next reformattingStarted empties.
    */
   public List<String> getAnnotationIds()
      {
      return mAnnotations;
      }

   /**
    * Drops all open and finished annotations and forgets the model, so each pass starts from
    * nothing.
    */
   protected void clear()
      {
      mCurrentAnnotations.clear();
      mAnnotations.clear();
      mModelInstance = null;
      mModel = null;
      }

   /**
    * On a complete pass nothing is open at the start; on a partial pass the annotations already
    * running into the paragraph are reopened from the ids stored on it.
    */
   @Override
   public void reformattingStarted(boolean complete)
      {
      if (isEnabled())
         {
         clear();
         if (!complete)
            {
            // A paragraph inside the document is re-formatted.
            initCurrentParagraphAnnotations();
            }
         }
      }

   /**
    * Reopens, with empty view lists, every annotation id stored on the first content view of the
    * paragraph that holds the current view, so annotations starting before this paragraph still
    * reach its re-created views. The paragraph must have a content view, since first is used
    * without a null check.
    */
   private void initCurrentParagraphAnnotations()
      {
      ParView par = ViewFinder.getParentView(mCurrentViewSupplier.get(), ParView.class);
      ContentView first = ViewFinder.findFirstView(par, ContentView.class);
      List<String> ids = first.getProperty(MetadataProperties.ANNOTATION_IDS);
      if (ids != null)
         {
         for (String id : ids)
            {
            mCurrentAnnotations.put(id, new ArrayList<>());
            }
         }
      }

   /**
    * On a complete pass, an open model is closed first through annotatedModelEndFound, which
    * finishes its ids with all their views; annotations still open after that (start seen, end
    * never) get only their first view marked. On a partial pass every open annotation is finished
    * with all views collected in the paragraph, since its end may lie outside the paragraph.
    */
   @Override
   public void reformattingFinished(boolean complete)
      {
      if (isEnabled())
         {
         // finish current annotations
         if (complete)
            {
            // only the first view of the annotated elements is finished
            if (!mCurrentAnnotations.isEmpty())
               {
               // search for model annotations which are not finished
               if (mModel != null)
                  {
                  // the model is still alive but the end of it was not found
                  annotatedModelEndFound();
                  }

               if (!mCurrentAnnotations.isEmpty())
                  {
                  finishCurrentAnnotations();
                  }
               }
            }
         else
            {
            // a paragraph inside the document is re-formatted.
            finishCurrentParagraphAnnotations();
            }
         }
      }

   /**
    * Example: an annotation opened on view A and still open after views B and C marks only A.
    */
   private void finishCurrentAnnotations()
      {
      for (Map.Entry<String, List<ParentedView>> entry : mCurrentAnnotations.entrySet())
         {
         List<ParentedView> views = entry.getValue();
         if (!views.isEmpty())
            {
            finishAnnotation(entry.getKey(), Collections.singletonList(views.get(0)));
            }
         }
      }

   private void finishCurrentParagraphAnnotations()
      {
      for (Map.Entry<String, List<ParentedView>> entry : mCurrentAnnotations.entrySet())
         {
         finishAnnotation(entry.getKey(), entry.getValue());
         }
      }

   /**
    * Only image elements are handled here; text views arrive through spanContentViewCreated.
    */
   @Override
   public void viewConfirmed(Element currentElement, ParentedView view,
                             AbstractPartInstance currentInstance)
      {
      if (isEnabled())
         {
         if ((currentElement instanceof AbstractImage))
            {
            checkImageAnnotations((AbstractImage)currentElement, view);
            }
         }
      }

   /**
    * An Image's own annotation ids are recorded as finished at once and applied to this view
    * alone. Any other image takes its annotations from the enclosing Span, which can open or close
    * annotations just as a text span does. The view then joins every open annotation, and the
    * collected ids are merged with those already stored on the view before being written back.
    */
   private void checkImageAnnotations(AbstractImage image, ParentedView view)
      {
      List<String> ids = new ArrayList<>();
      // check if the image itself has annotations
      if (image instanceof Image)
         {
         ids.addAll(getAnnotationIds((Image)image));
         if (!ids.isEmpty())
            {
            // it contains at least one annotation so it is annotated
            mAnnotations.addAll(ids);
            }
         }
      else
         {
         Span span = ElementFinder.getParentElement(image, Span.class);
         if (span != null)
            {
            Annotations annotations = span.getAnnotations();
            if (annotations != null && !annotations.isNull())
               {
               addAnnotatedView(view, annotations);
               }
            }
         }

      // add current model annotations
      if (!mCurrentAnnotations.isEmpty())
         {
         mCurrentAnnotations.entrySet().forEach(entry ->
         {
         ids.add(entry.getKey());
         entry.getValue().add(view);
         });
         }

      if (!ids.isEmpty())
         {
         // Keeps ids set earlier, for example by finishAnnotation through addAnnotatedView above:
         // new ids come first, then stored ones not yet present, so ids [a] and stored [b, a] give
         // [a, b].
         List<String> stored = view.getProperty(MetadataProperties.ANNOTATION_IDS);
         if (stored != null)
            {
            for (String id : stored)
               {
               if (!ids.contains(id))
                  {
                  ids.add(id);
                  }
               }
            }
         view.setProperty(MetadataProperties.ANNOTATION_IDS, ids);
         }
      }

   /**
    * Finishes every annotation of the current model with all the views collected for it, then
    * clears the model so that the next span with an instance triggers a new lookup. Model ids that
    * are no longer open, for example because an end annotation already closed them, are skipped.
    */
   private void annotatedModelEndFound()
      {
      List<String> ids = getAnnotationIds(mModel);
      for (String id : ids)
         {
         List<ParentedView> views = mCurrentAnnotations.remove(id);
         if (views != null)
            {
            // a view which has the current annotation id is available
            finishAnnotation(id, views);
            }
         }
      mModel = null;
      mModelInstance = null;
      }

   /**
    * Returns the element's annotation ids in order of first appearance, without duplicates; the
    * list is empty when the element has no annotations.
    */
   private List<String> getAnnotationIds(AnnotatedElement element)
      {
      List<String> ids = new ArrayList<>();
      Annotations annotations = element.getAnnotations();
      if (annotations != null && !annotations.isNull())
         {
         for (Annotation annotation : annotations.getAnnotations())
            {
            String id = annotation.getId();
            if (!ids.contains(id))
               {
               ids.add(id);
               }
            }
         }

      return ids;
      }

   /**
    * The model lookup runs before the view is added to open annotations, so an entered model's
    * annotations include this view and a left model is finished without it. The span's own
    * annotations are applied last, so an end annotation on this span includes this view.
    */
   @Override
   public void spanContentViewCreated(Span currentElement, int currentOffset, ContentView view,
                                      AbstractPartInstance currentInstance)
      {
      if (isEnabled())
         {
         if (currentInstance != null && !isCurrentModelInstance(currentInstance))
            {
            checkModelAnnotations(currentInstance);
            }

         // add current model annotations
         if (!mCurrentAnnotations.isEmpty())
            {
            mCurrentAnnotations.values().forEach(views -> views.add(view));
            }

         Annotations annotations = currentElement.getAnnotations();
         if (annotations != null && !annotations.isNull())
            {
            addAnnotatedView(view, annotations);
            }
         }
      }

   /**
    * True when mModelInstance is the instance itself or one of its ancestors.
    */
   private boolean isCurrentModelInstance(AbstractPartInstance instance)
      {
      if (mModelInstance == null)
         {
         return false;
         }
      for (Element parent = instance;
           parent != null;
           parent = parent.getParent())
         {
         if (parent == mModelInstance)
            {
            return true;
            }
         }

      return false;
      }

   /**
    * Walks from the instance up to the root part instance, excluding the root, and keeps the last
    * PartRef it meets, which is the one closest to the root. If that model differs from the open
    * one, the old model is finished and the new model's ids are opened with empty lists; the same
    * model leaves the state unchanged. Finding no PartRef closes any open model.
    */
   private void checkModelAnnotations(AbstractPartInstance instance)
      {
      PartRef model = null;
      AbstractPartInstance modelInstance = null;

      // search nearest part model of the instance
      RootPartInstance rootInstance = instance.getRoot().getRootPartInstance();
      while (instance != null && instance != rootInstance)
         {
         AbstractPart part = instance.getPart();
         if (part instanceof PartRef)
            {
            model = (PartRef)part;
            modelInstance = instance;
            }

         // Requires every parent of a part instance below the root to be a part instance itself.
         instance = (AbstractPartInstance)instance.getParent();
         }

      if (model != null)
         {
         if (model != mModel)
            {
            // the model is different to current model
            if (mModel != null)
               {
               // the model has changed but the end of the old model was not found
               annotatedModelEndFound();
               }

            List<String> ids = getAnnotationIds(model);
            for (String id : ids)
               {
               mCurrentAnnotations.put(id, new ArrayList<>());
               }
            mModel = model;
            mModelInstance = modelInstance;
            }
         }
      else
         {
         // no model is found for the instance
         // so end the current model if there is one
         if (mModel != null)
            {
            annotatedModelEndFound();
            }
         }
      }

   /**
    * An AnnotationStart opens the id with this view, or extends it if it is already open. Any
    * other annotation is treated as an end: the id is closed with this view and finished, and an
    * end with no open id is ignored.
    */
   private void addAnnotatedView(ParentedView view, Annotations annotations)
      {
      for (Annotation annotation : annotations.getAnnotations())
         {
         if (annotation instanceof AnnotationStart)
            {
            List<ParentedView> views = mCurrentAnnotations
                  .computeIfAbsent(annotation.getId(), key -> new ArrayList<>());
            views.add(view);
            }
         else
            {
            List<ParentedView> views = mCurrentAnnotations.remove(annotation.getId());
            if (views != null)
               {
               // a view which has the current annotation id is available
               views.add(view);
               finishAnnotation(annotation.getId(), views);
               }
            }
         }
      }

   /**
    * Appends the id to each view's ANNOTATION_IDS property, creating the list when it is absent
    * and skipping ids already present, then records the id once in mAnnotations. When views is
    * empty nothing changes and the id is not recorded.
    */
   private void finishAnnotation(String id, List<ParentedView> views)
      {
      if (!Utils.isEmpty(views))
         {
         for (ParentedView view : views)
            {
            List<String> ids = view.getProperty(MetadataProperties.ANNOTATION_IDS);
            if (ids == null)
               {
               ids = new ArrayList<>();
               ids.add(id);
               view.setProperty(MetadataProperties.ANNOTATION_IDS, ids);
               }
            else
               {
               if (!ids.contains(id))
                  {
                  ids.add(id);
                  }
               }
            }

         if (!mAnnotations.contains(id))
            {
            mAnnotations.add(id);
            }
         }
      }

   @Override
   public void unregisterDisabledView(ParentedView view)
      {
      }

   @Override
   public void viewReused(Par element, BoxView view)
      {
      }

   /**
    * The second half of a split view continues every open annotation and receives the original
    * view's annotation ids.
    */
   @Override
   public void spanContentViewSplit(ContentView original, ContentView created, int splitOffset)
      {
      if (isEnabled())
         {
         // add current model annotations
         if (!mCurrentAnnotations.isEmpty())
            {
            mCurrentAnnotations.values().forEach(views -> views.add(created));
            }

         List<String> ids = original.getProperty(MetadataProperties.ANNOTATION_IDS);
         if (ids != null)
            {
            created.setProperty(MetadataProperties.ANNOTATION_IDS, ids);
            }
         }
      }

   @Override
   public void updateViewsSpanOffset(Map<Span, Map<FormattingToken, List<ViewDeferredFormatingOffsetUpdater.DeferredFormatOffsetUpdate>>> spanUpdateMap)
      {
      }

   /**
    * Returns null when the mapper has no element info for the view.
    */
   public Element getElement(ParentedView view)
      {
      Controller.ElementInfo info = mElementMapper.apply(view);

      return info == null ? null : info.getElement();
      }
   }
