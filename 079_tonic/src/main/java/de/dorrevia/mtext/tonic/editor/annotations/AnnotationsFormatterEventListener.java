/*
 * Listens to formatter events and works out which views each annotation id covers, writing the ids
 * onto each view under MetadataProperties.ANNOTATION_IDS. reformattingStarted resets the state;
 * for a partial run it also opens the ids already stored on the current paragraph's first content
 * view. Span content views, image views and split views are then added to every open annotation,
 * while start markers open ids and other markers close them. Annotations carried by an enclosing
 * PartRef stay open until formatting leaves that model's instance. reformattingFinished flushes
 * whatever is still open. Every callback does nothing unless the listener is enabled.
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

public class AnnotationsFormatterEventListener extends AbstractControllerEventListener implements FormatterEventListener {
    private final Supplier<ContentView> mCurrentViewSupplier;
    private final Function<ParentedView, Controller.ElementInfo> mElementMapper;

    /**
     * Open annotations: each id maps to the views collected since it was opened, in formatting
     * order.
     */
    private final Map<String, List<ParentedView>> mCurrentAnnotations = new HashMap<>();
    /**
     * Ids of finished annotations, without duplicates, in the order they first finished.
     */
    private final List<String> mAnnotations = new ArrayList<>();
    /**
     * Instance of the current model; lets isCurrentModelInstance recognise views nested inside it.
     */
    private AbstractPartInstance mModelInstance;
    /**
     * Outermost PartRef above the current instance; its annotation ids are open until formatting
     * leaves it.
     */
    private PartRef mModel;
    /**
     * Starts false, so every formatter callback is ignored until setEnabled(true) is called.
     */
    private boolean mEnabled = false;

    public AnnotationsFormatterEventListener(Supplier<ContentView> currentViewSupplier, Function<ParentedView, Controller.ElementInfo> elementMapper) {
        mCurrentViewSupplier = currentViewSupplier;
        mElementMapper = elementMapper;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Returns the live list, which the next enabled reformattingStarted clears.
     */
    public List<String> getAnnotationIds() {
        return mAnnotations;
    }

    protected void clear() {
        mCurrentAnnotations.clear();
        mAnnotations.clear();
        mModelInstance = null;
        mModel = null;
    }

    @Override
    public void reformattingStarted(boolean complete) {
        if(isEnabled()) {
            clear();

            // A partial run reformats only the current paragraph, so the annotations stored on its
            // first content view are treated as already open before any view is seen.
            if(! complete) {
                initCurrentParagraphAnnotations();
            }
        }
    }

    private void initCurrentParagraphAnnotations() {
        final ParView par = ViewFinder.getParentView(mCurrentViewSupplier.get(), ParView.class);
        final ContentView first = ViewFinder.findFirstView(par, ContentView.class);
        final List<String> ids = (List<String>)first.getProperty(MetadataProperties.ANNOTATION_IDS);

        if(ids != null) {
            for(String id : ids) {
                mCurrentAnnotations.put(id, new ArrayList<>());
            }
        }
    }

    @Override
    public void reformattingFinished(boolean complete) {
        if(isEnabled()) {
            // After a complete run, anything still open either belongs to the current model or
            // never met its end marker.
            if(complete) {
                if(! mCurrentAnnotations.isEmpty()) {
                    if(mModel != null) {
                        annotatedModelEndFound();
                    }

                    // annotatedModelEndFound removes the model's ids from the map, so emptiness is
                    // checked again before the remaining ids are flushed.
                    if(! mCurrentAnnotations.isEmpty()) {
                        finishCurrentAnnotations();
                    }
                }
            }
            else {
                // In a partial run an end may lie outside the reformatted paragraph, so every open
                // annotation finishes with all the views it collected.
                finishCurrentParagraphAnnotations();
            }
        }
    }

    private void finishCurrentAnnotations() {
        for(Map.Entry<String, List<ParentedView>> entry : mCurrentAnnotations.entrySet()) {
            final List<ParentedView> views = entry.getValue();
            if(! views.isEmpty()) {
                // An annotation that never reached its end marks only the first view it collected,
                // for example only the view where it started.
                finishAnnotation(entry.getKey(), Collections.singletonList(views.get(0)));
            }
        }
    }

    private void finishCurrentParagraphAnnotations() {
        for(Map.Entry<String, List<ParentedView>> entry : mCurrentAnnotations.entrySet()) {
            finishAnnotation(entry.getKey(), entry.getValue());
        }
    }

    public void viewConfirmed(Element currentElement, ParentedView view, AbstractPartInstance currentInstance) {
        if(isEnabled()) {
            // Only images are handled here; text views arrive through spanContentViewCreated.
            if (currentElement instanceof AbstractImage) {
                checkImageAnnotations((AbstractImage) currentElement, view);
            }
        }
    }

    private void checkImageAnnotations(AbstractImage image, ParentedView view) {
        final List<String> ids = new ArrayList<>();

        // An Image carries its own annotations, which count as finished at once without being
        // opened, and they are written onto this view below.
        if(image instanceof Image) {
            ids.addAll(getAnnotationIds((Image) image));
            for(String id : ids) {
                if(! mAnnotations.contains(id)) {
                    mAnnotations.add(id);
                }
            }
        }
        else {
            // Other images take their markers from the enclosing span and open or close
            // annotations just as text does.
            final Span span = ElementFinder.getParentElement(image, Span.class);

            if (span != null) {
                final Annotations annotations = span.getAnnotations();

                if (annotations != null && ! annotations.isNull()) {
                    addAnnotatedView(view, annotations);
                }
            }
        }

        if(! mCurrentAnnotations.isEmpty()) {
            // The image lies inside every open annotation, so those ids are also written onto this
            // view straight away.
            mCurrentAnnotations.entrySet().forEach(entry -> {
                ids.add(entry.getKey());
                entry.getValue().add(view);
            });
        }

        if(! ids.isEmpty()) {
            // Ids already stored on the view are appended after the new ones, skipping duplicates,
            // and the merged list replaces the stored one.
            final List<String> stored = (List<String>) view.getProperty(MetadataProperties.ANNOTATION_IDS);
            if(stored != null) {
                for(String id : stored) {
                    if(! ids.contains(id)) {
                        ids.add(id);
                    }
                }
            }
            view.setProperty(MetadataProperties.ANNOTATION_IDS, ids);
        }
    }

    /**
     * Finishes each of the model's ids that is still open, with the views it collected, then
     * forgets the model so the next instance is checked afresh.
     */
    private void annotatedModelEndFound() {
        final List<String> ids = getAnnotationIds(mModel);
        for(String id : ids) {
            final List<ParentedView> views = mCurrentAnnotations.remove(id);
            if(views != null) {
                finishAnnotation(id, views);
            }
        }

        mModel = null;
        mModelInstance = null;
    }

    /**
     * Returns the distinct ids in the order they appear, so a start and an end for the same id
     * give one entry; absent or null-flagged annotations give an empty list.
     */
    private List<String> getAnnotationIds(AnnotatedElement element) {
        final List<String> ids = new ArrayList<>();
        final Annotations annotations = element.getAnnotations();
        
        if(annotations != null && ! annotations.isNull()) {
            for(Annotation annotation : annotations.getAnnotations()) {
                final String id = annotation.getId();
                if(! ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        
        return ids;
    }

    public void spanContentViewCreated(Span currentElement, int currentOffset, ContentView view, AbstractPartInstance currentInstance) {
        if(isEnabled()) {
            if(currentInstance != null) {
                // An instance nested inside the current model instance changes nothing, so the
                // model's annotations stay open across nested instances.
                if(! isCurrentModelInstance(currentInstance)) {
                    checkModelAnnotations(currentInstance);
                }
            }

            if(! mCurrentAnnotations.isEmpty()) {
                mCurrentAnnotations.values().forEach(views -> views.add(view));
            }

            final Annotations annotations = currentElement.getAnnotations();
            if(annotations != null && ! annotations.isNull()) {
                addAnnotatedView(view, annotations);
            }
        }
    }

    private boolean isCurrentModelInstance(AbstractPartInstance instance) {
        if(mModelInstance == null) {
            return false;
        }

        // Parents need not be part instances, so walk them as plain elements
        for(Object current = instance; current != null; current = ((Element) current).getParent()) {
            // Identity comparison: only the same instance object counts.
            if(current == mModelInstance) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks from the instance up to the root part instance, excluding the root itself. The last
     * PartRef seen is the one nearest the root; in a chain A (PartRef X) under B (PartRef Y) under
     * the root, Y wins.
     */
    private void checkModelAnnotations(AbstractPartInstance instance) {
        PartRef model = null;
        AbstractPartInstance modelInstance = null;
        final RootPartInstance rootInstance = instance.getRoot().getRootPartInstance();

        for(; instance != null && instance != rootInstance; instance = (AbstractPartInstance) instance.getParent()) {
            final AbstractPart part = instance.getPart();

            if (part instanceof PartRef) {
                model = (PartRef) part;
                modelInstance = instance;
            }
        }

        if(model != null) {
            // Reaching the same model object again reopens nothing, which keeps views already
            // collected for it.
            if (model != mModel) {
                if (mModel != null) {
                    annotatedModelEndFound();
                }

                final List<String> ids = getAnnotationIds(model);
                for(String id : ids) {
                    mCurrentAnnotations.put(id, new ArrayList<>());
                }

                mModel = model;
                mModelInstance = modelInstance;
            }
        }
        else if(mModel != null) {
            // Leaving every model closes the annotations of the previous model.
            annotatedModelEndFound();
        }
    }

    private void addAnnotatedView(ParentedView view, Annotations annotations) {
        // An AnnotationStart opens its id, reusing the list if it is already open. Any other
        // annotation is treated as an end: the id is removed and finished with this view included,
        // and an end whose id is not open is ignored. A span holding the end of id a and the start
        // of id b therefore closes a including this view and opens b starting with it.
        for (Annotation annotation : annotations.getAnnotations()) {
            if (annotation instanceof AnnotationStart) {
                final List<ParentedView> views = mCurrentAnnotations.computeIfAbsent(annotation.getId(), key -> new ArrayList<>());
                views.add(view);
            }
            else {
                final List<ParentedView> views = mCurrentAnnotations.remove(annotation.getId());
                if (views != null) {
                    views.add(view);
                    finishAnnotation(annotation.getId(), views);
                }
            }
        }
    }

    private void finishAnnotation(String id, List<ParentedView> views) {
        // Nothing is recorded when Utils.isEmpty reports the views empty; such an id is not even
        // added to mAnnotations.
        if(! Utils.isEmpty(views)) {
            for(ParentedView view : views) {
                List<String> ids = (List<String>) view.getProperty(MetadataProperties.ANNOTATION_IDS);

                // A view without a stored list gets a new one; an existing list is extended in
                // place and never receives the same id twice.
                if(ids == null) {
                    ids = new ArrayList<>();
                    ids.add(id);

                    view.setProperty(MetadataProperties.ANNOTATION_IDS, ids);
                }
                else {
                    if(! ids.contains(id)) {
                        ids.add(id);
                    }
                }
            }

            if(! mAnnotations.contains(id)) {
                mAnnotations.add(id);
            }
        }
    }

    public void spanContentViewSplit(ContentView original, ContentView created, int splitOffset) {
        if(isEnabled()) {
            if(! mCurrentAnnotations.isEmpty()) {
                // Add 'created' to all currently open annotations
                mCurrentAnnotations.values().forEach(views -> views.add(created));
            }

            final List<String> ids = (List<String>)original.getProperty(MetadataProperties.ANNOTATION_IDS);
            // Defend against NPE
            if(ids != null) {
                // The created view inherits the original's ids, so both halves of the split keep
                // the same annotation marks.
                created.setProperty(MetadataProperties.ANNOTATION_IDS, ids);
            }
        }
    }

    /**
     * These formatter events need no annotation bookkeeping.
     */
    public void unregisterDisabledView(ParentedView view) {
    }

    public void viewReused(Par element, BoxView view) {
    }

    public void updateViewsSpanOffset(Map<Span, Map<FormattingToken, List<ViewDeferredFormatingOffsetUpdater.DeferredFormatOffsetUpdate>>> spanUpdateMap) {
    }

    public Element getElement(ParentedView view) {
        // The mapper supplied at construction turns a view into element info; when it returns null
        // the result is null.
        final Controller.ElementInfo info = mElementMapper.apply(view);
        return info == null ? null : info.getElement();
    }
}
