/*
 * Builds the text of a marker as it lands on a formatted line. execute records the line view and
 * the enclosing page view, takes the numbering text of the enclosing paragraph, and adds the items
 * of continuation spans with the same marker name that follow in that paragraph. It then registers
 * the command's scope records with the markers manager and with the line's cleanup context.
 * resolveText later combines these items into text. It uses the recorded page to fill page numbers
 * and page counts, and the registered inner MarkerRefCommands to fill marker references.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.PageCount;
import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberPosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.MarkerProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.format.marker.ScopeInstanceIdRecords;
import de.dorrevia.mtext.tonic.format.numbering.NumberingValueConverter;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.NumberingView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.View;
import de.dorrevia.mtext.tonic.view.ViewCleanup;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Line contribution command for a {@link Marker}.
 */
public class MarkerCommand extends AbstractLineContributionCommand<OffsetCommandContext, SpanOffsetContext> {
    private final Marker mMarker;

    /**
     * Null until execute runs; until then getItems returns the marker's own items.
     */
    private DefaultItemList<SpanItem> mItems;

    // line and page view on which the marker occurred, the page number is resolved from the page view
    private LineView mOccurredOnLine;
    /**
     * Null when the line has no PageView ancestor; page numbers in resolveText are then computed
     * with a null page.
     */
    private PageView mOccurredOnPage;

    /**
     * Stays null when no enclosing ParView or NumberingView is found.
     */
    private String mNumberingText = null;

    /**
     * Created on the first addInnerMarkerRefCommand call. The n-th entry supplies the text for the
     * n-th MarkerRef item in resolveText.
     */
    private List<MarkerRefCommand> mInnerMarkerRefs;


    MarkerCommand(OffsetCommandContext contentContext, Marker marker) {
        super(contentContext);
        mMarker = marker;
    }

    @Override
    public void execute(LineExecutionContext context) throws CommandException {
        ItemList<SpanItem> items = mMarker.getItems();

        LineView lineView = context.getLineFormatterContext().getLineView();

        ViewPropertiesHandler.setToxic(lineView.getParent());

        // The records are filled from the current scope stack before registration, so the markers
        // manager and the line cleanup context get the scopes in effect at this line.
        ScopeInstanceIdRecords scopeGroupRecords = new ScopeInstanceIdRecords(this);
        context.getScopeAware().fillScopeStack(scopeGroupRecords);

        mOccurredOnLine = lineView;
        mOccurredOnPage = findPageView(mOccurredOnLine);

        findAndCreateNumberingText(mOccurredOnLine);

        // Continuation items are added to this list, not to the marker. From here on getItems
        // returns it, so resolveText sees the merged content.
        mItems = new DefaultItemList<SpanItem>(items);

        if (mMarker.hasContinuation()) {
            final Span span = mMarker.getSpan();

            // walk up to the enclosing paragraph, moving the instance path one level up for each part passed
            final SpanOffsetContext spanContext = getContext().getSpanContext();
            final AbstractPartInstance instance = spanContext.getCurrentInstance();
            final PartInstancePath instancePath = new PartInstancePath(instance);
            Element parentElement = span.getParent();
            // Each AbstractPart passed on the way up pops one level from the instance path. For
            // example, a span nested in two parts inside a Par pops twice, so the visitor starts
            // at the paragraph's instance level.
            while (parentElement != null && !(parentElement instanceof Par)) {
                if (parentElement instanceof AbstractPart) {
                    instancePath.pop();
                }
                parentElement = parentElement.getParent();
            }

            // With no Par ancestor, no continuations are collected and only the marker's own items
            // are used.
            if (parentElement != null) {
                // collect the items of the marker continuations following the span
                final ContinuationResolver resolver = new ContinuationResolver(instancePath, mItems, mMarker.getName(), span, instance);
                // A visitor exception is ignored; items already added by the resolver stay in
                // mItems.
                try {
                    parentElement.accept(resolver, null);
                } catch (DOMVisitorException e) {
                    // ignore
                }
            }
        }

        // A FormatterException from either registration is rethrown as a CommandException naming
        // this command.
        try {
            context.getMarkersManager().registerMarker(scopeGroupRecords);
            ((ViewCleanup.LineViewCleanup) mOccurredOnLine.needCleanupContext()).registeredMarker(scopeGroupRecords);
        } catch (FormatterException e) {
            throw new CommandException(this, e.getMessage(), e);
        }
    }

    /**
     * Walks up the parent chain from the given view and returns the first PageView, or null at the
     * top.
     */
    private PageView findPageView(ParentedView parent) {
        while (parent != null) {
            if (parent instanceof PageView) {
                return (PageView) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    private void findAndCreateNumberingText(LineView lineView) {
        // find first ParView ancestor and resolve value
        // there from the NumberingView
        ParentedView temp = lineView.getParent();
        ParView parView = null;
        // The loop stops before a view with no parent, so the topmost view is never tested as a
        // ParView. The search also starts at the line's parent, not at the line itself.
        while (temp.getParent() != null) {
            if (temp instanceof ParView) {
                parView = (ParView) temp;
                break;
            }
            temp = temp.getParent();
        }

        if (parView != null) {
            final NumberingView numberingView = findNumberingView(parView);
            if (numberingView != null) {
                mNumberingText = numberingView.getValue(false);
                // strip the trailing space separator
                if (numberingView.isIncludesSpaceSeparator()) {
                    // Drops the final character when the numbering includes its space separator;
                    // for example, "3. " becomes "3.".
                    mNumberingText = mNumberingText.substring(0, mNumberingText.length() - 1);
                }
            }
        }
    }

    /**
     * Among a box's children, the first one that is a LineView or a NumberingView decides the
     * result. A LineView child is searched recursively, and its result, even null, is returned
     * without looking at later children.
     */
    private NumberingView findNumberingView(View view) {
        if (view instanceof BoxView) {
            for(View child : ((BoxView) view).getChildren()) {
                if (child instanceof LineView) {
                    return findNumberingView((LineView) child);
                } else if (child instanceof NumberingView) {
                    return (NumberingView) child;
                }
            }
        } else if (view instanceof NumberingView) {
            return (NumberingView) view;
        }

        return null;
    }

    @Override
    public void remove(LineExecutionContext executionContext, ViewFactory viewFactory) {
    }


    @Override
    public String toString() {
        return "MarkerCommand [mMarker=" + mMarker + "]";
    }

    public PageView getOccurredOnPage() {
        return mOccurredOnPage;
    }

    public LineView getOccurredOnLine() {
        return mOccurredOnLine;
    }

    public ItemList<SpanItem> getItems() {
        return mItems == null ? mMarker.getItems() : mItems;
    }

    public String resolveText(Language language) {
        StringBuilder text = new StringBuilder();
        AbstractPartInstance instance = getContext().getSpanContext().getCurrentInstance();
        // Starts at -1 so that the first MarkerRef gets index 0. If there are more MarkerRef items
        // than registered commands, the extra ones fall through to their own resolveText.
        int innerMarkerRefCounter = -1;
        for (SpanItem item : getItems()) {
            if (item instanceof MarkerRef) {
                ++innerMarkerRefCounter;
                if (mInnerMarkerRefs != null && innerMarkerRefCounter < mInnerMarkerRefs.size()) {
                    text.append(mInnerMarkerRefs.get(innerMarkerRefCounter).getText());
                    continue;
                }
            } else if (item instanceof PageCount) {
                PageCount pageCountItem = (PageCount) item;
                // A page count is the page number at the LAST position of the item's scope. Unlike
                // PageNumber, it ignores any position set on the item.
                Integer pageCount = AbstractPageNumberCommand.getPageNumberFrom(mMarker.getSpan(),
                        mOccurredOnPage, pageCountItem.getScope(), PageNumberPosition.LAST, true);
                SpanStyle spanStyle = mMarker.getSpan().getStyle();
                NumberingPattern pattern = spanStyle.getProperty(MarkerProperties.PAGE_COUNT_PATTERN);
                NumberingFormat format = spanStyle.getProperty(MarkerProperties.PAGE_COUNT_FORMAT);

                // The span style's page-count format and pattern turn the number into text. Page
                // numbers use the separate page-number properties.
                text.append(NumberingValueConverter.convert(format, pattern, pageCount));
                continue;
            } else if (item instanceof PageNumber) {
                PageNumber pageNumberItem = (PageNumber) item;
                Integer pageNumber = AbstractPageNumberCommand.getPageNumberFrom(mMarker.getSpan(),
                        mOccurredOnPage, pageNumberItem.getScope(), pageNumberItem.getPosition(), true);
                SpanStyle spanStyle = mMarker.getSpan().getStyle();
                NumberingPattern pattern = spanStyle.getProperty(MarkerProperties.PAGE_NUMBER_PATTERN);
                NumberingFormat format = spanStyle.getProperty(MarkerProperties.PAGE_NUMBER_FORMAT);

                text.append(NumberingValueConverter.convert(format, pattern, pageNumber));
                continue;
            }
            // Any other item, or an unmatched MarkerRef, resolves its own text using the span
            // context's current part instance.
            text.append(item.resolveText(instance, language));
        }

        return text.toString();
    }

    /**
     * The call order matters: the n-th command added replaces the n-th MarkerRef item in
     * resolveText.
     */
    public void addInnerMarkerRefCommand(MarkerRefCommand cmd) {
        if (mInnerMarkerRefs == null) {
            mInnerMarkerRefs = new ArrayList<MarkerRefCommand>();
        }
        mInnerMarkerRefs.add(cmd);
    }

    /**
     * Visits a paragraph and adds the items of consecutive continuation spans to a shared item
     * list. Collection begins right after the marker's own span.
     */
    private static class ContinuationResolver extends DOMVisitorAdapter {
        private final DefaultItemList mItems;
        private final String mMarkerName;

        private final Span mStartAt;
        private final AbstractPartInstance mStartAtInstance;
        /**
         * Becomes true only when the visitor reaches the start span within the start instance.
         * Spans before it are skipped.
         */
        private boolean mStarted;


        public ContinuationResolver(PartInstancePath instancePath, DefaultItemList<?> itemList, String markerName, Span startAt, AbstractPartInstance startAtInstance) {
            super(true, instancePath);

            mItems = itemList;
            mMarkerName = markerName;

            mStartAt = startAt;
            mStartAtInstance = startAtInstance;
        }

        @Override
        public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
            if (mStarted) {
                // stop at the first span that is not a continuation of the marker
                Marker marker = element.getGeneratedMarker();
                // A following span continues the marker only if it generated a marker with the
                // same name. A span with no generated marker, or with a different name, aborts the
                // visit.
                if (marker != null && mMarkerName.equals(marker.getName())) {
                    for(SpanItem item : marker.getItems()) {
                        mItems.add(item);
                    }
                } else {
                    return DOMVisitorResult.ABORT;
                }
            } else {
                // compare the span first, it is cheaper than comparing the current instance
                mStarted = (mStartAt == element && mStartAtInstance == getCurrentInstance());
            }
            return DOMVisitorResult.CONTINUE;
        }
    }

    public String getName() {
        return mMarker.getName();
    }

    @Override
    public String getLogInfo() {
        return "Marker " + getName();
    }

    @Override
    public String getLocalizedName() {
        return FormatterMessagesService.Instance.get().lineElementMarker(getName());
    }

    public Marker getMarker() {
        return mMarker;
    }

    public String getNumberingText() {
        return mNumberingText;
    }
}
