/*
 * Keeps the two-way mapping between document elements and the views the formatter lays out for
 * them, fed by formatter callbacks and read by editor lookups. Three maps hold the state: view to
 * element info (with part instance, and offset for span content), element to its list of views for
 * watched element types, and span to a SpanInfo that places content views by offset and repetition
 * index. Call init once with a logger and document. Before a reformat call prepareReformat, which
 * keeps the old view and span maps so viewReused can copy entries of reused paragraph views back.
 * Call finishReformat afterwards to drop those snapshots and the stored errors.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.AbstractSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.Controller.ElementInfo;
import de.dorrevia.mtext.tonic.editor.controller.Controller.SpanElementInfo;
import de.dorrevia.mtext.tonic.editor.controller.SpanInfo.ContentViewOffsetInfo;
import de.dorrevia.mtext.tonic.exception.HandlerPriorityException;
import de.dorrevia.mtext.tonic.exception.ISourceIdException;
import de.dorrevia.mtext.tonic.format.FormatterEventListener;
import de.dorrevia.mtext.tonic.format.exception.SpanOffsetConflictException;
import de.dorrevia.mtext.tonic.format.line.FormattingToken;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.InlineObjectView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.ViewDeferredFormatingOffsetUpdater;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.symbols.FormatterSymbolView;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ControllerFormatterListener implements FormatterEventListener {

    /**
     * Used only to log span offset conflicts, so it must be set by init before any span content
     * view is registered.
     */
    private Logger mLogger;
    /**
     * Root for resolving tree positions and for the contexts pushed while span entries are
     * cleared.
     */
    private Document mDocument;

    /**
     * When false, formatter symbol views other than hyphens are left out of the maps.
     */
    private boolean mShowSpecialCharacters;

    /**
     * View to element info; span content views carry a SpanElementInfo with their offset.
     * prepareReformat swaps in a new map rather than clearing, so the old one lives on as
     * mPrevElementMap.
     */
    private Map<ParentedView, ElementInfo> mElementMap = new HashMap<>();

    /**
     * Span to the content views laid out for it; swapped the same way as mElementMap on reformat.
     */
    private Map<Span, SpanInfo> mSpanViewMap = new HashMap<>();
    /**
     * Element to its views for watched element types only; unlike the other maps it is cleared in
     * place on reformat, not kept as a snapshot.
     */
    private final Map<Element, ElementViewInfo> mElementViewInfoMap = new HashMap<>();

    /**
     * Snapshots of the maps from the previous formatting, non-null only between prepareReformat
     * and finishReformat; ReusedContentViewVisitor reads them.
     */
    private Map<ParentedView, ElementInfo> mPrevElementMap;
    private Map<Span, SpanInfo> mPrevSpanViewMap;
    /**
     * Errors of an earlier formatting, replayed to the global handler when a paragraph view whose
     * element id matches their source id is reused.
     */
    private List<Exception> mFormattingErrorsToReuse = new ArrayList<>();

    /**
     * A null span gives null without a map lookup; otherwise null means no content view is
     * registered for the span.
     */
    public SpanInfo resolveSpanInfo(final Span span) {
        return (span == null) ? null : mSpanViewMap.get(span);
    }

    /**
     * Visitor that drops the span map entry and the content view entries of each span it meets;
     * used by unregisterParSpans.
     */
    private class SpanMapCleaner extends DOMVisitorAdapter {

        @Override
        public DOMVisitorResult visitSpanStart(final Span element, final Map userData) throws DOMVisitorException {
            unregisterSpan(element);
            return DOMVisitorResult.CONTINUE;
        }
    }

    public boolean isShowSpecialCharacters() {
        return mShowSpecialCharacters;
    }

    public void setShowSpecialCharacters(final boolean showSpecialCharacters) {
        mShowSpecialCharacters = showSpecialCharacters;
    }

    /**
     * Live key view of the current map; after prepareReformat a set taken earlier still belongs to
     * the replaced map.
     */
    Set<ParentedView> getElementMapKeySet() {
        return mElementMap.keySet();
    }

    Iterator<SpanInfo> getSpanInfoValues() {
        return mSpanViewMap.values().iterator();
    }

    /**
     * Find first (deep search) view of given element and view class.
     */
    public <T extends ParentedView> T findFirstView(final Element element, final Class<T> clazz) {
        // Empty when the element has no watched views, for instance a span whose content views are
        // tracked only in the span map.
        final List<? extends ParentedView> elementViews = getElementViews(element, null);
        if (elementViews == null || elementViews.isEmpty()) {
            // A span with no element views asking for a content view falls back to the view at
            // offset 0 of the first repetition, which covers an empty span.
            if (element instanceof Span && ContentView.class == clazz) {
                // on empty span get the fixed view
                final SpanInfo spanInfo = mSpanViewMap.get(element);
                if (spanInfo != null) {
                    final ContentView view = spanInfo.findView(0/*offset*/, 0/*repeatedViewIndex*/);
                    if (view != null) {
                        return (T) view;
                    }
                }
            }
        } else {
            final ParentedView elementView = elementViews.get(0);
            final T view = ViewFinder.findFirstView(elementView, clazz);
            if (view != null) {
                return view;
            }
        }

        // visit children deep
        final ElementList<Element> children = element.getChildren();
        // Children are searched depth first only when the element's own views give no match; the
        // first hit wins, and null means nothing in the subtree matched.
        for (final Element child : children) {
            final T view = findFirstView(child, clazz);
            if (view != null) {
                return view;
            }
        }

        return null;
    }

    /**
     * Gives 0 when the position does not resolve to a span or the span has no registered content
     * views; otherwise SpanInfo computes the correction for that repetition.
     */
    int getTreePositionOffsetCorrection(final TreePosition position, final int repeatedViewIndex) {

        final Element resolve = position.resolve(mDocument);
        if (!(resolve instanceof Span)) {
            return 0;
        }

        final Span span = (Span) resolve;
        final SpanInfo info = mSpanViewMap.get(span);
        if (info == null) {
            return 0;
        }
        return info.getTreePositionOffsetCorrection(position, repeatedViewIndex);
    }

    public ElementViewInfo getViewInfo(final Element element) {
        return mElementViewInfoMap.get(element);
    }

    public ContentView getSpanLastView(final Span span) {
        final SpanInfo spanInfo = mSpanViewMap.get(span);
        return spanInfo != null ? spanInfo.getLastView() : null;
    }

    /**
     * Collects the views of one repetition in the order SpanInfo yields them; an unknown span
     * gives an empty list.
     */
    public List<ParentedView> getSpanViews(final Span span, final int repeatedViewIndex) {
        final List<ParentedView> result = new ArrayList<>();
        final SpanInfo spanInfo = mSpanViewMap.get(span);
        if (spanInfo != null) {
            final Iterator<ContentViewOffsetInfo> iterator = spanInfo.values(repeatedViewIndex);
            while (iterator.hasNext()) {
                final ContentViewOffsetInfo offsetInfo = iterator.next();
                final ParentedView view = offsetInfo.getView();
                result.add(view);
            }
        }
        return result;
    }

    /**
     * Index of the view among all views of its element, without part instance filtering. A null
     * view gives -1; a non-null view must be in the element map.
     */
    public int getElementViewIndex(final ParentedView view) {
        if (view == null) {
            return -1;
        }

        final Element element = mElementMap.get(view).getElement();
        final List<? extends ParentedView> views = getElementViews(element, null);
        return views.indexOf(view);
    }

    public int getContentViewIndex(final ContentView view) {
        int viewIndex = -1;
        // The cast requires the view's info to be span content info; an unregistered view gives
        // -1.
        final SpanElementInfo info = (SpanElementInfo) mElementMap.get(view);
        if (info != null) {
            final Span span = info.getElement();
            final SpanInfo spanInfo = mSpanViewMap.get(span);
            if (spanInfo != null) {
                return spanInfo.getViewIndex(view);
            }
        }

        return viewIndex;
    }

    public InlineObjectView getInlineObjectView(final ParentedView original) {
        // The lookup uses the original's parent, as in viewConfirmed, where an inline image's
        // image view is the child of the box view that is registered.
        final ElementInfo info = mElementMap.get(original.getParent());
        if (info != null) {
            final Span span = ElementFinder.getParentElement(info.getElement(), Span.class);
            final SpanInfo spanInfo = mSpanViewMap.get(span);
            if (spanInfo != null) {
                final InlineObjectView view = spanInfo.findInlineView(original);
                if (view != null) {
                    return view;
                }
            }
        }
        // With no registered wrapper a new one is built and entered in no map.
        return new InlineObjectView(original);
    }

    /**
     * A registered view returns all views of its element restricted to the view's own part
     * instance; an unregistered view returns just itself.
     */
    public List<? extends ParentedView> getViews(final ParentedView view) {
        final ElementInfo info = mElementMap.get(view);
        if (info != null) {
            final Element element = info.getElement();
            final AbstractPartInstance partInstance = getPartInstance(view);
            return getElementViews(element, partInstance);
        }
        return Collections.singletonList(view);
    }

    public ElementInfo getElementInfo(final ParentedView view) {
        return mElementMap.get(view);
    }

    public boolean hasElementInfo(final ParentedView view) {
        return mElementMap.containsKey(view);
    }

    public List<? extends ParentedView> getElementViews(final Element element, final AbstractPartInstance partInstance) {
        final ElementViewInfo info = mElementViewInfoMap.get(element);
        if (info != null) {
            final List<ParentedView> views = info.getViews();
            // A null part instance returns every view of the element unfiltered.
            if (partInstance == null) {
                return views;
            }

            final List<ParentedView> result = new ArrayList<>();
            // Each view's part instance chain is walked upward while parents are part instances;
            // the view is kept when any link equals the requested instance. Example: a view in
            // instance B nested in A is kept when filtering by A or by B.
            for (final ParentedView view : views) {
                AbstractPartInstance inst = getPartInstance(view);
                while (inst != null) {
                    if (partInstance.equals(inst)) {
                        result.add(view);
                    }
                    if (inst.getParent() instanceof AbstractPartInstance) {
                        inst = (AbstractPartInstance) inst.getParent();
                    } else {
                        inst = null;
                    }
                }
            }
            return result;
        }

        return Collections.emptyList();
    }

    /**
     * Empties all three current maps; the previous snapshots are not touched.
     */
    public void init(final Logger logger, final Document document) {
        mLogger = logger;
        mDocument = document;
        mElementMap.clear();
        mSpanViewMap.clear();
        mElementViewInfoMap.clear();
    }

    public void prepareReformat() {
        // Keeping the old maps instead of clearing them lets viewReused copy entries of views that
        // survive the reformat; a clear here would lose them.
        mPrevElementMap = mElementMap;
        mPrevSpanViewMap = mSpanViewMap;
        mElementMap = new HashMap<>();
        mSpanViewMap = new HashMap<>();
        // Element view info is rebuilt entirely from viewConfirmed and is not carried over.
        mElementViewInfoMap.clear();
    }

    /**
     * viewReused reads the snapshots, so it must run before this call.
     */
    public void finishReformat() {
        mPrevElementMap = null;
        mPrevSpanViewMap = null;
        mFormattingErrorsToReuse.clear();
    }

    /**
     * Removes one content view from its span's SpanInfo and drops the SpanInfo once empty; the
     * view must be a ContentView because of the cast.
     */
    private void unregisterContentView(final ParentedView view, final ElementInfo elementInfo) {
        final SpanInfo info = mSpanViewMap.get(elementInfo.getElement());
        if (info != null) {
            info.removeAssociation((ContentView) view);
            if (info.isEmpty()) {
                mSpanViewMap.remove(elementInfo.getElement());
            }
        }
    }

    void unregisterParSpans(final Par par) {

        // Contexts of the document root are pushed for the visit and popped in finally, even if
        // the visit fails; visitor exceptions are swallowed.
        final List<Class<? extends Context>> contexts = ContextRegistry.getInstance().pushContexts(mDocument.getRoot());
        try {
            par.accept(new SpanMapCleaner(), null);

        } catch (final DOMVisitorException ignore) {
            // ignored
        } finally {
            ContextRegistry.getInstance().popContexts(contexts);
        }
    }

    /**
     * Removes the span entry first, then every content view it listed, across all repetitions,
     * from the element map.
     */
    void unregisterSpan(final Span span) {
        final SpanInfo info = mSpanViewMap.remove(span);
        if (info != null) {
            final Iterator<SpanInfo.ContentViewOffsetInfo> iterator = info.values();
            while (iterator.hasNext()) {
                final ParentedView view = iterator.next().getView();
                mElementMap.remove(view);
            }
        }
    }

    /**
     * Removes the element's entry and each of its views from the element map; span content entries
     * are not touched.
     */
    void unregisterElement(final Element element) {
        final ElementViewInfo info = mElementViewInfoMap.remove(element);
        if (info != null) {
            for (final ParentedView view : info.getViews()) {
                mElementMap.remove(view);
            }
        }
    }

    /**
     * Watched view elements, for which the mapping shall be done.
     */
    protected boolean isWatchedView(final Element currentElement) {
        // Inline images are handled apart in viewConfirmed, where they are registered as span
        // content.
        if (currentElement instanceof Table
                || currentElement instanceof Cell
                || currentElement instanceof AbstractImage) {
            return true;
        }
        else if (currentElement instanceof Par) {
            // Par elements are detected by par view
            return true;
        }
        else if(currentElement instanceof AbstractSection){
            return true;
        }
        return false;
    }

    /**
     * Watched view elements, for which the mapping shall be done.
     */
    protected boolean isWatchedView(final ParentedView currentElement) {
        // Used by getPartInstance to pick the ancestor views whose element info carries the part
        // instance.
        if (currentElement instanceof ContentView
                || currentElement instanceof TableView
                || currentElement instanceof CellView
                || currentElement instanceof ImageView
                || currentElement instanceof ImageBoxView
                || currentElement instanceof ParView
                ) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void viewConfirmed(final Element currentElement, final ParentedView view, final AbstractPartInstance currentInstance) {
        // Watched elements are entered both ways: view to element info and element to view list.
        if (isWatchedView(currentElement)) {
            mElementMap.put(view, new ElementInfo(currentElement, currentInstance));
            addElementViewInfo(currentElement, view);

        }
        // An inline image is also registered as content of its parent span at the image's text
        // position, so offset lookups treat it as one character. Its view must be a box view whose
        // first child is the image view.
        if (currentElement instanceof InlineImage) {
            final Span span = (Span) currentElement.getParent();
            final int offset = span.getItemTextStartPosition((InlineImage) currentElement, currentInstance);
            final ImageView image = (ImageView) ((BoxView) view).getChild(0);
            // A detached span gives the item id -1.
            final int spanItemId = span.getParent() != null ? ((InlineImage) currentElement).getSpanItemId() : -1;
            final InlineObjectView inline = new InlineObjectView(image, image.getFormattingToken(), spanItemId);

            // update the color to the parent span, since the image is treated as single character
            image.setProperty(TextFontProperties.TEXT_COLOR, span.getStyle().getTextColor());
            // update the font of the image for utilization of the element finder
            ViewPropertiesHandler.setFont(image, Font.createFont(span.getStyle()));
            // The call below skips registration when the span has no parent.
            spanContentViewCreated(span, offset, inline, currentInstance);
        }
    }

    /**
     * Creates the entry lazily; views are appended in confirmation order, which sets the indices
     * from getElementViewIndex and the first view findFirstView searches.
     */
    private void addElementViewInfo(final Element currentElement, final ParentedView view) {
        ElementViewInfo info = mElementViewInfoMap.get(currentElement);
        if (info == null) {
            info = new ElementViewInfo(currentElement);
            mElementViewInfoMap.put(currentElement, info);
        }
        info.addView(view);
    }

    @Override
    public void viewReused(final Par element, final BoxView view) {
        // Copies the previous entries of span, inline field and symbol views inside the reused
        // paragraph view into the new maps; needs the snapshots set by prepareReformat.
        final ReusedContentViewVisitor visitor = new ReusedContentViewVisitor();
        view.accept(visitor, null);

        if(view instanceof ParView) {
            final String id = view.getElementId();
            for(final Exception exception : mFormattingErrorsToReuse) {
                // Only errors that are both handler priority and source id errors are replayed,
                // and a null id on either side never matches.
                if(exception instanceof HandlerPriorityException && exception instanceof ISourceIdException) {
                    final String sourceId = ((ISourceIdException) exception).getSourceId();
                    if (sourceId != null && id != null && sourceId.equals(id)) {
                        HandlerPriorityException.globalHandler((HandlerPriorityException) exception);
                    }
                }
            }
        }

        // at this point we can double check the reused view --- everything should be consistent!
        assert element == null || mElementMap.get(view) != null;
        // Assertions only: the reused view and its element must have been entered in both maps.
        assert element == null || mElementViewInfoMap.get(element) != null;
        assert element == null || mElementViewInfoMap.get(element).contains(view);
    }

    @Override
    public void spanContentViewCreated(final Span currentElement, final int currentOffset, final ContentView view, final AbstractPartInstance currentInstance) {
        // Skipped views get neither an element map entry nor a span map entry.
        if (shouldSkipViewRegistration(currentElement, view)) {
            return;
        }

        final SpanElementInfo spanInfo = new SpanElementInfo(currentElement, currentOffset, currentInstance);
        mElementMap.put(view, spanInfo);
        SpanInfo info = mSpanViewMap.get(currentElement);
        if (info == null) {
            info = new SpanInfo(currentElement);
            mSpanViewMap.put(currentElement, info);
        }
        // On an offset conflict the element map entry made above stays in place; the conflict is
        // logged and then passed to the global handler.
        try {
            info.addViewOffset(currentOffset, view, false);
        } catch (final SpanOffsetConflictException e) {

            // First use logging to protocol the exception thrown
            mLogger.warn(e.getMessage(), e);

            // Second use error-handler to allow the user to handle errors in a smooth way
            SpanOffsetConflictException.globalHandler((e));
        }
    }

    @Override
    public void spanContentViewSplit(final ContentView original, final ContentView created, final int splitOffset) {
        // splitOffset is relative to the original's start. The created view takes over the
        // original's start offset and the original moves forward. Example: original at 10 split at
        // 4 leaves created at 10 and original at 14.
        final SpanElementInfo originalInfo = (SpanElementInfo) mElementMap.get(original);
        if (originalInfo != null) {
            final SpanElementInfo modifiedInfo = new SpanElementInfo(originalInfo.getElement(),
                    originalInfo.getOffset() + splitOffset,
                    originalInfo.getCurrentInstance());
            mElementMap.put(original, modifiedInfo);
            mElementMap.put(created, originalInfo);
            // Relies on a SpanInfo existing for the span whenever the original has element info;
            // conflicts while re-adding both views are ignored.
            final SpanInfo info = mSpanViewMap.get(originalInfo.getElement());
            try {
                info.addViewOffset(originalInfo.getOffset(), created, true);
                info.addViewOffset(modifiedInfo.getOffset(), original, true);
            } catch (final SpanOffsetConflictException e) {
                // ignored
            }
        }
    }

    /**
     * Skips content supplied by the formatter itself, formatter symbols other than hyphens while
     * special characters are hidden, and any span without a parent.
     */
    private boolean shouldSkipViewRegistration(final Span currentElement, final ContentView view) {
        if (view.isFormatterBasedContent()) {
            return true;
        }
        else if (view instanceof FormatterSymbolView
                && !view.isHyphenView()
                && !isShowSpecialCharacters()) {
            return true;
        }
        else if (currentElement.getParent() == null) {
            return true;
        }
        return false;
    }

    @Override
    public void unregisterDisabledView(final ParentedView view) {
        // The element's view list entry is dropped only when it becomes empty and the element is
        // detached, so an attached element keeps an empty entry.
        ElementInfo elementInfo = mElementMap.remove(view);
        if (elementInfo != null) {
            final Element element = elementInfo.getElement();
            final ElementViewInfo viewInfo = mElementViewInfoMap.get(element);
            if (viewInfo != null) {
                viewInfo.removeView(view);
                if (viewInfo.isEmpty() && element.getParent() == null) {
                    mElementViewInfoMap.remove(element);
                }
            }
            else if (view instanceof ContentView) {
                unregisterContentView(view, elementInfo);
            }
        }
        
        // An image view with a formatting token stands for an inline image; the wrapper registered
        // for it in viewConfirmed is removed by a freshly built wrapper of the same view.
        if(view instanceof ImageView && ((ImageView) view).getFormattingToken() != null) {
            final ParentedView inline = new InlineObjectView(view);
    
            elementInfo = mElementMap.remove(inline);
            if (elementInfo != null) {
                unregisterContentView(inline, elementInfo);
            }
        }
    }

    @Override
    public void updateViewsSpanOffset(final Map<Span, Map<FormattingToken, List<ViewDeferredFormatingOffsetUpdater.DeferredFormatOffsetUpdate>>> spanUpdateMap) {

        if (spanUpdateMap != null) {

            for (final Map.Entry<Span, Map<FormattingToken, List<ViewDeferredFormatingOffsetUpdater.DeferredFormatOffsetUpdate>>> e : spanUpdateMap.entrySet()) {

                final Span span = e.getKey();
                final Map<FormattingToken, List<ViewDeferredFormatingOffsetUpdater.DeferredFormatOffsetUpdate>> updateMap = e.getValue();

                if (updateMap != null) {

                    // Each span in the update map is expected to have a SpanInfo; it is used
                    // without a null check.
                    final SpanInfo spanInfo = mSpanViewMap.get(span);

                    for (final Map.Entry<FormattingToken, List<ViewDeferredFormatingOffsetUpdater.DeferredFormatOffsetUpdate>> entry : updateMap.entrySet()) {

                        final FormattingToken token = entry.getKey();

                        final SpanInfo.FormattedViews viewsForToken = spanInfo.findViewsForToken(token);

                        final List<ViewDeferredFormatingOffsetUpdater.DeferredFormatOffsetUpdate> updateList = entry.getValue();

                        final List<ContentViewOffsetInfo> newFormattedViewsInfoList = new ArrayList<>();

                        int offsetUpdate = 0;

                        for (final ContentViewOffsetInfo viewOffsetInfo : viewsForToken) {

                            // A view with no shift keeps its existing info object.
                            if (offsetUpdate != 0) {
                                final ContentView view = viewOffsetInfo.getView();
                                newFormattedViewsInfoList.add(new ContentViewOffsetInfo(viewOffsetInfo.getOffset() + offsetUpdate, view));
                                updateOffsetInElementMap(span, offsetUpdate, view);
                            } else {
                                newFormattedViewsInfoList.add(viewOffsetInfo);
                            }

                            final int offsetInfoSpanItemId = viewOffsetInfo.getSpanItemId();

                            // Several updates for the same item id add up.
                            for (final ViewDeferredFormatingOffsetUpdater.DeferredFormatOffsetUpdate update : updateList) {
                                if (update.getSpanItemId() == offsetInfoSpanItemId) {
                                    offsetUpdate += update.getDeferredFormatingOffsetDifference().intValue();
                                }
                            }
                        }

                        // The list is refilled in place, so the SpanInfo keeps the same
                        // collection.
                        viewsForToken.clear();
                        viewsForToken.addAll(newFormattedViewsInfoList);
                    }
                }
            }
        }
    }

    /**
     * Only span views are shifted here, both their own span offset and their element map info;
     * other content views move only in the token's view list.
     */
    private void updateOffsetInElementMap(final Span span, final int offsetUpdate, final ContentView view) {
        if (view instanceof SpanView) {
            final SpanView spanView = (SpanView) view;
            spanView.setSpanOffset(spanView.getSpanOffset() + offsetUpdate);
            final ElementInfo elementInfo = mElementMap.get(spanView);
            if (elementInfo != null && elementInfo instanceof SpanElementInfo) {
                final SpanElementInfo newElementInfo = new SpanElementInfo(span, ((SpanElementInfo) elementInfo).getOffset() + offsetUpdate, elementInfo.getCurrentInstance());
                mElementMap.put(spanView, newElementInfo);
            }
        }
    }

    public AbstractPartInstance getPartInstance(final ParentedView view) {
        // Walks from the view up its parents; the first watched view with element info supplies
        // the part instance, and null means none was found.
        for (ParentedView v = view; v != null; v = v.getParent()) {
            if (isWatchedView(v)) {
                final ElementInfo elementInfo = mElementMap.get(v);
                if (elementInfo != null) {
                    return elementInfo.getCurrentInstance();
                }
            }
        }
        return null;
    }

    public Element findElementByGeneratedId(final String id) {
        long idValue;
        try {
            // A number format error is an IllegalArgumentException, so non-numeric text and a null
            // id both give null.
            idValue = Long.parseLong(id);
        } catch (final IllegalArgumentException e) {
            return null;
        }

        // Linear scan over elements with element view info only, so spans without watched views
        // are not found; each key must be an AbstractElement.
        for (final Element element : mElementViewInfoMap.keySet()) {
            if (((AbstractElement) element).getGeneratedId() == idValue) {
                return element;
            }
        }

        return null;
    }

    /**
     * Visits span, inline field and symbol views inside a reused paragraph view and restores their
     * entries from the previous formatting.
     */
    private class ReusedContentViewVisitor extends ViewVisitorAdapter {

        @Override
        public ViewVisitorResult visitSpanStart(final SpanView view, final Map userData) {
            addContentView(view);
            return ViewVisitorResult.CONTINUE;
        }

        private void addContentView(final ContentView view) {
            // The element map entry is copied even when span registration is skipped below.
            final ElementInfo elementInfo = mPrevElementMap.get(view);
            if (elementInfo != null) {
                mElementMap.put(view, elementInfo);
                final Span span = (Span) elementInfo.getElement();
                // The span entry is rebuilt only when the previous SpanInfo knew the view, and the
                // view keeps its previous offset.
                if (!shouldSkipViewRegistration(span, view)) {
                    final SpanInfo prevSpanInfo = mPrevSpanViewMap.get(span);
                    if (prevSpanInfo != null) {
                        final ContentViewOffsetInfo prevViewInfo = prevSpanInfo.findViewInfo(view);
                        if (prevViewInfo != null) {
                            SpanInfo spanInfo = mSpanViewMap.get(span);
                            if (spanInfo == null) {
                                spanInfo = new SpanInfo(span);
                                mSpanViewMap.put(span, spanInfo);
                            }
                            try {
                                spanInfo.addViewOffset(prevViewInfo.getOffset(), view, false);
                            } catch (final SpanOffsetConflictException e) {

                                // First use logging to protocol the exception thrown
                                mLogger.warn(e.getMessage(), e);

                                // Second use error-handler to allow the user to handle errors in a smooth way
                                SpanOffsetConflictException.globalHandler((e));
                            }
                        }
                    }
                }
            }
        }

        @Override
        public ViewVisitorResult visitInlineFieldStart(final InlineFieldView element, final Map userData) {
            addContentView(element);
            return ViewVisitorResult.CONTINUE;
        }

        @Override
        public ViewVisitorResult visitSymbolStart(final SymbolView element, final Map userData) {
            addContentView(element);
            return ViewVisitorResult.CONTINUE;
        }
    }

    /**
     * Copies the caller's list, so later changes to it have no effect; finishReformat clears the
     * copy.
     */
    public void setFormattingErrorsToReuse(final List<Exception> formattingErrorsToReuse) {
        mFormattingErrorsToReuse.clear();
        mFormattingErrorsToReuse.addAll(formattingErrorsToReuse);
    }
}
