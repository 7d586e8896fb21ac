/*
 * Keeps the formatter's views and the document elements they came from linked in both directions,
 * so a controller can go from a view to its element, part instance and span offset, and from an
 * element or span to its views. As a FormatterEventListener it receives callbacks when views are
 * confirmed, span content views are created, split, reused or disabled, and when deferred offsets
 * change. It records these in three maps: view to element info, span to an offset-ordered
 * SpanInfo, and element to its list of views. A reformat runs between prepareReformat and
 * finishReformat; in that window the previous maps stay readable so views reused by viewReused can
 * carry over their old registrations.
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
import de.dorrevia.mtext.tonic.exception.HandlerPriorityException;
import de.dorrevia.mtext.tonic.exception.ISourceIdException;
import de.dorrevia.mtext.tonic.format.FormatterEventListener;
import de.dorrevia.mtext.tonic.format.exception.SpanOffsetConflictException;
import de.dorrevia.mtext.tonic.format.line.FormattingToken;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;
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

	private Logger mLogger;
	private Document mDocument;
	/**
	 * Read by shouldSkipViewRegistration: when false, formatter symbol views other than hyphens
	 * are not registered under their span.
	 */
	private boolean mShowSpecialCharacters;

	/**
	 * Holds one entry per registered view; span content views carry a Controller.SpanElementInfo
	 * with their offset into the span.
	 */
	private Map<ParentedView, Controller.ElementInfo> mElementMap = new HashMap<ParentedView, Controller.ElementInfo>();
	/**
	 * Holds the content views of each span by offset; an entry is dropped once its last view is
	 * unregistered.
	 */
	private Map<Span, SpanInfo> mSpanViewMap = new HashMap<Span, SpanInfo>();
	/**
	 * Final and cleared in place by prepareReformat, so, unlike the other two maps, it has no
	 * previous copy to reuse from.
	 */
	private final Map<Element, ElementViewInfo> mElementViewInfoMap = new HashMap<Element, ElementViewInfo>();
	// Used for reusing Par views
	private Map<ParentedView, Controller.ElementInfo> mPrevElementMap;
	/**
	 * Both previous maps are non-null only between prepareReformat and finishReformat, and
	 * ReusedContentViewVisitor reads them, so viewReused belongs inside that window.
	 */
	private Map<Span, SpanInfo> mPrevSpanViewMap;

	/**
	 * Filled by setFormattingErrorsToReuse and replayed in viewReused for reused paragraph views
	 * whose element id matches; finishReformat empties it.
	 */
	private List<Exception>  mFormattingErrorsToReuse = new ArrayList<Exception>();


	/**
	 * A null span short-circuits to null without touching the map.
	 */
	public SpanInfo resolveSpanInfo(Span span) {
		return span == null ? null : mSpanViewMap.get(span);
	}

	/**
	 * Walks a DOM subtree and drops the view registrations of every Span it meets;
	 * unregisterParSpans uses it.
	 */
	private class SpanMapCleaner extends DOMVisitorAdapter {

		@Override
		public DOMVisitorResult visitSpanStart(Span element, Map userData)
		        throws DOMVisitorException {
			unregisterSpan(element);
			return DOMVisitorResult.CONTINUE;
		}
	}

	public boolean isShowSpecialCharacters() {
		return mShowSpecialCharacters;
	}

	public void setShowSpecialCharacters(boolean showSpecialCharacters) {
		mShowSpecialCharacters = showSpecialCharacters;
	}

	Set<ParentedView> getElementMapKeySet() {
		return mElementMap.keySet();
	}

	Iterator<SpanInfo> getSpanInfoValues() {
		return mSpanViewMap.values().iterator();
	}

	/**
	 * The element's first registered view is searched first. Spans have no element views, so for a
	 * ContentView request the span's view at offset 0 is used instead. When neither yields a
	 * match, the search recurses depth-first over the children and returns the first hit, or null.
	 */
	public <T extends ParentedView> T findFirstView(Element element, Class<T> clazz) {
		List<? extends ParentedView> elementViews = getElementViews(element, null);
		if (elementViews != null && !elementViews.isEmpty()) {
			ParentedView elementView = elementViews.get(0);
			T view = ViewFinder.findFirstView(elementView, clazz);
			if (view != null)
				return view;
		} else if (element instanceof Span && ContentView.class == clazz) {
			SpanInfo spanInfo = mSpanViewMap.get((Span) element);
			if (spanInfo != null) {
				ContentView view = spanInfo.findView(0, 0);
				if (view != null)
					return (T) view;
			}
		}

		ElementList<Element> children = element.getChildren();
		for (Element child: children) {
			T view = findFirstView(child, clazz);
			if (view != null)
				return view;
		}
		return null;
	}

	/**
	 * The correction is 0 when the position does not resolve to a Span or the span has no
	 * registered views.
	 */
	int getTreePositionOffsetCorrection(TreePosition position, int repeatedViewIndex) {
		Element resolve = position.resolve(mDocument);
		if (!(resolve instanceof Span)) {
			return 0;
		}
		Span span = (Span) resolve;
		SpanInfo info = mSpanViewMap.get(span);
		if (info == null)
			return 0;
		return info.getTreePositionOffsetCorrection(position, repeatedViewIndex);
	}

	public ElementViewInfo getViewInfo(Element element) {
		return mElementViewInfoMap.get(element);
	}

	public ContentView getSpanLastView(Span span) {
		SpanInfo spanInfo = mSpanViewMap.get(span);
		return spanInfo != null ? spanInfo.getLastView() : null;
	}

	/**
	 * A new list is built on each call, and it is empty for an unregistered span.
	 */
	public List<ParentedView> getSpanViews(Span span, int repeatedViewIndex) {
		List<ParentedView> result = new ArrayList<ParentedView>();
		SpanInfo spanInfo = mSpanViewMap.get(span);
		if (spanInfo != null) {
			Iterator<SpanInfo.ContentViewOffsetInfo> iterator = spanInfo.values(repeatedViewIndex);
			while (iterator.hasNext()) {
				ParentedView view = iterator.next().getView();
				result.add(view);
			}
		}
		return result;
	}

	/**
	 * A non-null view has to be registered in the element map; the index is taken in the element's
	 * views across all part instances, and indexOf yields -1 if absent.
	 */
	public int getElementViewIndex(ParentedView view) {
		if (view == null)
			return -1;
		Element element = mElementMap.get(view).getElement();
		return getElementViews(element, null).indexOf(view);
	}

	public int getContentViewIndex(ContentView view) {
		// The cast assumes any entry found for a content view is a span element info, as
		// spanContentViewCreated registers.
		Controller.SpanElementInfo info = (Controller.SpanElementInfo) mElementMap.get(view);
		if (info != null) {
			SpanInfo spanInfo = mSpanViewMap.get(info.getElement());
			if (spanInfo != null) {
				return spanInfo.getViewIndex(view);
			}
		}
		return -1;
	}

	/**
	 * The element of the view's parent is climbed up to its enclosing Span, and that span's
	 * SpanInfo is asked for the inline view registered for original.
	 */
	public InlineObjectView getInlineObjectView(ParentedView original) {
		Controller.ElementInfo info = mElementMap.get(original.getParent());
		if (info != null) {
			Span span = ElementFinder.getParentElement(info.getElement(), Span.class);
			SpanInfo spanInfo = mSpanViewMap.get(span);
			if (spanInfo != null) {
				InlineObjectView view = spanInfo.findInlineView(original);
				if (view != null)
					return view;
			}
		}

		// No registered inline view found, fall back to a new instance
		return new InlineObjectView(original);
	}

	/**
	 * Returns the views of the same element within this view's part instance; an unregistered view
	 * stands alone in a singleton list.
	 */
	public List<? extends ParentedView> getViews(ParentedView view) {
		Controller.ElementInfo info = mElementMap.get(view);
		if (info != null) {
			return getElementViews(info.getElement(), getPartInstance(view));
		}
		return Collections.singletonList(view);
	}

	public Controller.ElementInfo getElementInfo(ParentedView view) {
		return mElementMap.get(view);
	}

	public boolean hasElementInfo(ParentedView view) {
		return mElementMap.containsKey(view);
	}

	/**
	 * With a null instance the element's views are returned as registered. Otherwise each view's
	 * part instance chain is climbed, so a view matches when the given instance is its own or any
	 * enclosing one: a view in instance B nested inside A is returned for both B and A. An unknown
	 * element gives an empty list.
	 */
	public List<? extends ParentedView> getElementViews(Element element,
			AbstractPartInstance instance) {
		ElementViewInfo info = mElementViewInfoMap.get(element);
		if (info != null) {
			List<ParentedView> views = info.getViews();
			if (instance == null)
				return views;

			List<ParentedView> result = new ArrayList<ParentedView>();
			for (ParentedView view: views) {
				AbstractPartInstance partInstance = getPartInstance(view);
				while (partInstance != null) {
					if (instance.equals(partInstance)) {
						result.add(view);
					}
					if (partInstance.getParent() instanceof AbstractPartInstance) {
						partInstance = (AbstractPartInstance) partInstance.getParent();
					} else {
						partInstance = null;
					}
				}
			}
			return result;
		}

		return Collections.emptyList();
	}

	/**
	 * Resets every registration; nothing from a previous document survives.
	 */
	public void init(Logger logger, Document document) {
		mLogger = logger;
		mDocument = document;
		mElementMap.clear();
		mSpanViewMap.clear();
		mElementViewInfoMap.clear();
	}

	/**
	 * The maps are swapped rather than cleared, so the last formatting's view entries and span
	 * offsets stay readable while the new maps fill up.
	 */
	public void prepareReformat() {
		mPrevElementMap = mElementMap;
		mPrevSpanViewMap = mSpanViewMap;
		mElementMap = new HashMap<ParentedView, Controller.ElementInfo>();
		mSpanViewMap = new HashMap<Span, SpanInfo>();
		mElementViewInfoMap.clear();
	}

	/**
	 * Releases the previous maps and the pending errors once reuse can no longer happen.
	 */
	public void finishReformat() {
		mPrevElementMap = null;
		mPrevSpanViewMap = null;
		mFormattingErrorsToReuse.clear();
	}

	/**
	 * Removing the span entry once empty keeps lookups such as getSpanLastView returning null
	 * instead of an empty SpanInfo.
	 */
	private void unregisterContentView(ParentedView view, Controller.ElementInfo elementInfo) {
		SpanInfo info = mSpanViewMap.get(elementInfo.getElement());
		if (info != null) {
			info.removeAssociation((ContentView) view);
			if (info.isEmpty())
				mSpanViewMap.remove(elementInfo.getElement());
		}
	}

	/**
	 * The document root's contexts are pushed for the duration of the visit and popped in finally
	 * even if the visit fails; visitor exceptions are dropped.
	 */
	void unregisterParSpans(Par par) {
		List<Class<? extends Context>> contexts = ContextRegistry.getInstance().pushContexts(
		        new ContextSource[] { mDocument.getRoot() });
		try {
			par.accept(new SpanMapCleaner(), null);
		} catch (DOMVisitorException e) {
			// ignored
		} finally {
			ContextRegistry.getInstance().popContexts(contexts);
		}
	}

	/**
	 * Also removes every content view of the span from the element map, so neither direction of
	 * the link remains.
	 */
	void unregisterSpan(Span span) {
		SpanInfo info = mSpanViewMap.remove(span);
		if (info != null) {
			Iterator<SpanInfo.ContentViewOffsetInfo> iterator = info.values();
			while (iterator.hasNext()) {
				ParentedView view = iterator.next().getView();
				mElementMap.remove(view);
			}
		}
	}

	/**
	 * Removes the element's view list and each of its views from the element map; span offsets are
	 * not touched here.
	 */
	void unregisterElement(Element element) {
		ElementViewInfo info = mElementViewInfoMap.remove(element);
		if (info != null) {
			for (ParentedView view: info.getViews()) {
				mElementMap.remove(view);
			}
		}
	}

	/**
	 * Elements whose views are registered generically in viewConfirmed; spans are not among them,
	 * as their content views come in through spanContentViewCreated.
	 */
	protected boolean isWatchedView(Element currentElement) {
		return currentElement instanceof Table     || 
		       currentElement instanceof Cell      || 
		       currentElement instanceof AbstractImage ||
		       currentElement instanceof Par       ||
		       currentElement instanceof AbstractSection;
	}

	/**
	 * View types that getPartInstance considers while climbing the view tree.
	 */
	protected boolean isWatchedView(ParentedView currentElement) {
		return currentElement instanceof ContentView  ||
		       currentElement instanceof TableView    ||
		       currentElement instanceof CellView     ||
		       currentElement instanceof ImageView    ||
		       currentElement instanceof ImageBoxView ||
		       currentElement instanceof ParView;
	}

	/**
	 * Watched elements are entered in both the view map and the element view list. For an inline
	 * image the parent must be a Span and the view a BoxView whose first child is the ImageView;
	 * the image takes the span's text color and font, then is wrapped in an InlineObjectView and
	 * registered as span content at the image's text offset.
	 */
	public void viewConfirmed(Element currentElement, ParentedView view,
			AbstractPartInstance currentInstance) {
		if (isWatchedView(currentElement)) {
			mElementMap.put(view, new Controller.ElementInfo(currentElement, currentInstance));
			addElementViewInfo(currentElement, view);
		}
		
		if (currentElement instanceof InlineImage) {
			Span span = (Span) currentElement.getParent();
			int offset = span.getItemTextStartPosition((InlineImage) currentElement, currentInstance);
			ImageView image = (ImageView) ((BoxView) view).getChild(0);
			// Without a span parent the item id is -1, and shouldSkipViewRegistration will then
			// skip the registration anyway.
			int spanItemId = span.getParent() != null ?
					                 ((InlineImage) currentElement).getSpanItemId() : -1;
			InlineObjectView inline = new InlineObjectView(image,
				image.getFormattingToken(), spanItemId);
			image.setProperty(TextFontProperties.TEXT_COLOR, span.getStyle().getTextColor());
			ViewPropertiesHandler.setFont(image,
				Font.createFont(span.getStyle()));

			// we use spanContentViewCreated since this registers the span parent
			spanContentViewCreated(span, offset, inline, currentInstance);
		}

	}

	/**
	 * Creates the element's view list lazily on its first view.
	 */
	private void addElementViewInfo(Element currentElement, ParentedView view) {
		ElementViewInfo info = mElementViewInfoMap.get(currentElement);
		if (info == null) {
			info = new ElementViewInfo(currentElement);
			mElementViewInfoMap.put(currentElement, info);
		}
		info.addView(view);
	}

	/**
	 * First re-registers the content views inside the reused tree from the previous maps. Then,
	 * for a paragraph view, each stored error that is both a HandlerPriorityException and an
	 * ISourceIdException with a source id equal to the view's element id goes to the global
	 * handler again. The assertions check that the reused paragraph itself is registered before
	 * this call.
	 */
	public void viewReused(Par element, BoxView view) {
		// Register all reused views by visiting the View tree and see which views are reusable 
		ReusedContentViewVisitor re = new ReusedContentViewVisitor();
		view.accept(re, null);
		
		if (view instanceof ParView) {
			String id = view.getElementId(); 
			for (Exception exception : mFormattingErrorsToReuse) {
				if ((exception instanceof HandlerPriorityException) && (exception instanceof ISourceIdException)) {
					String sourceId = ((ISourceIdException) exception).getSourceId();
					if ((sourceId != null) && (id != null) && sourceId.equals(id)) {
						HandlerPriorityException.globalHandler((HandlerPriorityException) exception);
					}
				}
			}
		}
		
		assert (element == null) || (mElementMap.get(view) != null);
		assert (element == null) || (mElementViewInfoMap.get(element) != null);
		assert (element == null) || mElementViewInfoMap.get(element).contains(view);
	}

	/**
	 * The view enters the element map before its offset is added, so on an offset conflict it
	 * stays mapped to its span while the conflict is logged and handed to the global handler.
	 */
	public void spanContentViewCreated(Span currentElement, int currentOffset,
	        ContentView view, AbstractPartInstance currentInstance) {
		if (shouldSkipViewRegistration(currentElement, view))
			return;

		Controller.SpanElementInfo spanInfo = new Controller.SpanElementInfo(currentElement,
		        currentOffset, currentInstance);
		mElementMap.put(view, spanInfo);
		SpanInfo info = mSpanViewMap.get(currentElement);
		if (info == null) {
			info = new SpanInfo(currentElement);
			mSpanViewMap.put(currentElement, info);
		}

		try {
			info.addViewOffset(currentOffset, view, false);
		} catch (SpanOffsetConflictException e) {
			mLogger.warn(e.getMessage(), e);
			SpanOffsetConflictException.globalHandler(e);
		}
	}

	/**
	 * The created view takes over the original's start and the original continues after the split:
	 * an original at 10 split at 4 leaves created at 10 and original at 14. Nothing happens if the
	 * original was never registered, and offset conflicts are dropped.
	 */
	public void spanContentViewSplit(ContentView original, ContentView created, int splitOffset) {
		Controller.SpanElementInfo originalInfo = (Controller.SpanElementInfo) mElementMap.get(original);
		if (originalInfo != null) {
			Controller.SpanElementInfo modifiedInfo = new Controller.SpanElementInfo(originalInfo
			        .getElement(), originalInfo.getOffset() + splitOffset, originalInfo
			        .getCurrentInstance());
			mElementMap.put(original, modifiedInfo);
			mElementMap.put(created, originalInfo);

			SpanInfo info = mSpanViewMap.get(originalInfo.getElement());
			try {
				info.addViewOffset(originalInfo.getOffset(), created, true);
				info.addViewOffset(modifiedInfo.getOffset(), original, true);
			} catch (SpanOffsetConflictException e) {
				// ignored
			}
		}
	}

	/**
	 * Skips formatter-generated content, special-character symbols unless they are shown (hyphens
	 * always count), and spans detached from the tree.
	 */
	private boolean shouldSkipViewRegistration(Span currentElement, ContentView view) {
		if (view.isFormatterBasedContent())
			return true;

		if ((Object) view instanceof FormatterSymbolView && !view.isHyphenView() &&
		        !isShowSpecialCharacters())
			return true;

		if (currentElement.getParent() == null) {
			return true;
		}
		return false;	
	}

	/**
	 * The view is removed from its element's list; the element's entry goes only when empty and
	 * detached. Views without an element list are content views and are removed from their span
	 * instead.
	 */
	public void unregisterDisabledView(ParentedView view) {
		ContentView inline = null;
		Controller.ElementInfo elementInfo = mElementMap.remove(view);
		if (elementInfo != null) {
			Element element = elementInfo.getElement();
			ElementViewInfo viewInfo = mElementViewInfoMap.get(element);
			if (viewInfo != null) {
				viewInfo.removeView(view);
				if (viewInfo.isEmpty() && element.getParent() == null) {
					mElementViewInfoMap.remove(element);
				}
			} else if (view instanceof ContentView) {
				unregisterContentView(view, elementInfo);
			}
		}
		// Inline images are also registered as an InlineObjectView
		if (view instanceof ImageView && ((ImageView) view).getFormattingToken() != null) {
			inline = new InlineObjectView(view);
			elementInfo = mElementMap.remove(inline);
			if (elementInfo != null) {
				unregisterContentView(inline, elementInfo);
			}
		}
	}

	/**
	 * Each span in the map is expected to have a SpanInfo. For each formatting token the views are
	 * walked in order, and every view is shifted by the summed differences of updates whose span
	 * item id matches an earlier view. Views A at 0 with item 1, B at 5 with item 2 and C at 9
	 * with item 3, given an update of +2 for item 1, leave A at 0 and move B to 7 and C to 11.
	 */
	public void updateViewsSpanOffset(
			Map<Span, Map<FormattingToken, List<ViewDeferredFormatingOffsetUpdater.DeferredFormatOffsetUpdate>>> spanUpdateMap) {
		if (spanUpdateMap != null) {
			for (Map.Entry<Span, Map<FormattingToken, List<ViewDeferredFormatingOffsetUpdater.DeferredFormatOffsetUpdate>>> e: spanUpdateMap
					.entrySet()) {
				Span span = e.getKey();
				Map<FormattingToken, List<ViewDeferredFormatingOffsetUpdater.DeferredFormatOffsetUpdate>> updateMap = e.getValue();
				if (updateMap != null) {
					SpanInfo spanInfo = mSpanViewMap.get(span);
					for (Map.Entry<FormattingToken, List<ViewDeferredFormatingOffsetUpdater.DeferredFormatOffsetUpdate>> entry: updateMap
							.entrySet()) {
						FormattingToken token = entry.getKey();
						SpanInfo.FormattedViews viewsForToken = spanInfo.findViewsForToken(token);

						List<ViewDeferredFormatingOffsetUpdater.DeferredFormatOffsetUpdate> updateList = entry.getValue();
						Iterator<SpanInfo.ContentViewOffsetInfo> it = viewsForToken.iterator();
						List<SpanInfo.ContentViewOffsetInfo> newFormattedViewsInfoList =
								new ArrayList<SpanInfo.ContentViewOffsetInfo>();

						int offsetUpdate = 0;
						while (it.hasNext()) {
							SpanInfo.ContentViewOffsetInfo viewOffsetInfo = it.next();

							if (offsetUpdate != 0) {
								ContentView view = viewOffsetInfo.getView();
								newFormattedViewsInfoList.add(new SpanInfo.ContentViewOffsetInfo(
										viewOffsetInfo.getOffset() + offsetUpdate, view));

								updateOffsetInElementMap(span, offsetUpdate, view);
							} else {
								newFormattedViewsInfoList.add(viewOffsetInfo);
							}

							// The difference is added after the current view is placed, so a
							// view's own update shifts only the views after it.
							int offsetInfoSpanItemId = viewOffsetInfo.getSpanItemId();
							for (ViewDeferredFormatingOffsetUpdater.DeferredFormatOffsetUpdate update: updateList) {
								if (update.getSpanItemId() == offsetInfoSpanItemId) {
									offsetUpdate +=
											update.getDeferredFormatingOffsetDifference().intValue();
								}
							}
						}

						// The token's list is rebuilt in place so that other holders of
						// viewsForToken see the new offsets.
						viewsForToken.clear();
						viewsForToken.addAll(newFormattedViewsInfoList);
					}

				}
			}
		}
	}

	/**
	 * Only span views carry an offset of their own; the element info is replaced with a new
	 * instance rather than changed.
	 */
	private void updateOffsetInElementMap(Span span, int offsetUpdate, ContentView view) {
		if (view instanceof SpanView) {
			SpanView spanView = (SpanView) view;
			spanView.setSpanOffset(spanView.getSpanOffset() + offsetUpdate);

			Controller.ElementInfo elementInfo = mElementMap.get(spanView);
			if (elementInfo != null
					&& elementInfo instanceof Controller.SpanElementInfo) {
				Controller.SpanElementInfo newElementInfo = new Controller.SpanElementInfo(
						span,
						((Controller.SpanElementInfo) elementInfo).getOffset()
								+ offsetUpdate,
						elementInfo.getCurrentInstance());
				mElementMap.put(spanView, newElementInfo);
			}
		}
	}

	/**
	 * The first registered watched view on the way up the parent chain supplies the instance; null
	 * if none is found.
	 */
	public AbstractPartInstance getPartInstance(ParentedView view) {
		while (view != null) {
			if (isWatchedView(view)) {
				Controller.ElementInfo elementInfo = mElementMap.get(view);
				if (elementInfo != null) {
					return elementInfo.getCurrentInstance();
				}
			}
			view = view.getParent();
		}
		return null;
	}

	/**
	 * A null or non-numeric id yields null, since the NumberFormatException from Long.parseLong is
	 * an IllegalArgumentException.
	 */
	public Element findElementByGeneratedId(String id) {
		long idValue;
		try {
			idValue = Long.parseLong(id);
		} catch (IllegalArgumentException e) {
			return null;
		}
		// A linear scan over elements that currently have views; each is assumed to be an
		// AbstractElement.
		for (Element element: mElementViewInfoMap.keySet()) {
			AbstractElement abstractElement = (AbstractElement) element;
			if (abstractElement.getGeneratedId() == idValue) {
				return abstractElement;
			}
		}
		return null;
	}

	/**
	 * Re-registers span, inline field and symbol views of a reused tree from the previous maps.
	 */
	private class ReusedContentViewVisitor extends ViewVisitorAdapter {
		
		@Override
		public ViewVisitorResult visitSpanStart(SpanView view, Map userData) {
			addContentView(view);
			return ViewVisitorResult.CONTINUE;
		}

		private void addContentView(ContentView view) {
			Controller.ElementInfo elementInfo = mPrevElementMap.get(view);
			if (elementInfo == null) {
				return;
			}
			// The element entry is copied even when the span registration below is skipped,
			// keeping view-to-element lookups working.
			mElementMap.put(view, elementInfo);

			Span span = (Span) elementInfo.getElement();
			if (shouldSkipViewRegistration(span, view))
				return;

			SpanInfo prevSpanInfo = mPrevSpanViewMap.get(span);
			if (prevSpanInfo == null)
				return;
			SpanInfo.ContentViewOffsetInfo prevViewInfo = prevSpanInfo.findViewInfo(view);
			if (prevViewInfo == null) {
				return;
			}
			
			SpanInfo spanInfo = mSpanViewMap.get(span);
			if (spanInfo == null) {
				spanInfo = new SpanInfo(span);
				mSpanViewMap.put(span, spanInfo);
			}
			try {
				// The view keeps its previous offset; a view absent from the old SpanInfo is not
				// added to the new one.
				spanInfo.addViewOffset(prevViewInfo.getOffset(), view, false);
			} catch (SpanOffsetConflictException e) {
				mLogger.warn(e.getMessage(), e);
				SpanOffsetConflictException.globalHandler(e);
			}
		}

		@Override
		public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData) {
			addContentView(element);
			return ViewVisitorResult.CONTINUE;
		}

		@Override
		public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData) {
			addContentView(element);
			return ViewVisitorResult.CONTINUE;
		}
	}

	/**
	 * Copies the entries, so later changes to the caller's list do not reach this listener.
	 */
	public void setFormattingErrorsToReuse(List<Exception> formattingErrorsToReuse) {
		mFormattingErrorsToReuse.clear();
		mFormattingErrorsToReuse.addAll(formattingErrorsToReuse);
	}

}
