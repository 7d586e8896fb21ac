package de.dorrevia.mtext.tonic.editor.speech;

import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.editor.spellcheck.ParagraphAwareViewTextResolver;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.proptypes.ElementType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A Resolver, which creates the whole text from the given ContentView.
 * Initialize this resolver with the whole view tree e.g. taken from a page and
 * use the information about the used TextViews to retrieve the start position
 * for a given position in the whole text created.
 */
public class TextAnalyzerViewTextResolver extends ParagraphAwareViewTextResolver
		implements Comparator<Suggestion> {

    /**
     * The content views, which are possibly used in suggestions, so the views which contain characters.
     */
    private final List<TextViewInfo> mViews = new ArrayList<>();
    /**
     * The list of all content views, which are empty (with a length of 0), so they do not contain any
     * characters. Zum Teil sind erzeugen dies leere Views, wenn z.B: eine leere
     * Zelle (ohne Zeichen) ausgewählt wurde.
     */
    private final List<TextViewInfo> mEmptyViews = new ArrayList<>();
    /**
     * The list of the regions used in this text analyzer to sort the text with respect to the page reading order.
     */
    private final List<RegionView> mRegions = new ArrayList<>();
    /**
     * The regions, where the main text flow of the document is located.
     */
    private final List<RegionView> mBodyContent = new ArrayList<>();
    /**
     * The regions, where no body content is located, so all but the main text flow, which contains the header, the
     * footer, the side bars, ...
     */
    private final List<RegionView> mStaticContent = new ArrayList<>();
    /**
     * The current index of the region visited.
     */
    private int mRegionIndex;
    /**
     * Indicates, whether 1 page was visited or more.
     */
    private boolean mSinglePage;
    /**
     * Indicates the current state, where header/footer is visited or the rest of the document. The header/footer is
     * visited at the end.
     */
    private boolean mVisitingStatic;
    /**
     * The id of the paragraph.
     */
    private String mParId;

    @Override
    protected void reset() {
        super.reset();
        mViews.clear();
        mEmptyViews.clear();
        mRegions.clear();
        mBodyContent.clear();
        mStaticContent.clear();
        // -1 marks that no region has been visited yet.
        mRegionIndex = -1;
        mSinglePage = false;
        mVisitingStatic = false;
        mParId = null;
    }

    /**
     * Regions are only classified here. Children are skipped because visitDocumentEnd visits the
     * regions itself, body first and then static.
     */
    @Override
    public ViewVisitorResult visitPageStart(final PageView element,
            @SuppressWarnings("rawtypes") final Map userData) {
        List<RegionView> regions = element.getRegions();

        regions.forEach(
                region -> {
                    if (ViewPropertiesHandler.isMainContentFlow(region)) {
                        mBodyContent.add(region);
                    } else {
                        mStaticContent.add(region);
                    }
                });

        return ViewVisitorResult.SKIP_CHILDREN;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public ViewVisitorResult visitRegionStart(RegionView element, final Map userData) {
        // Gives -1 for a region not in mRegions. resolveText stamps this index onto each view
        // info.
        mRegionIndex = mRegions.indexOf(element);
        return super.visitRegionStart(element, userData);
    }

    /**
     * On multi-page documents, footnote and endnote containers in body regions are deferred to the
     * static pass, and all other body containers are skipped during that pass. This puts note text
     * after the main text. A single page keeps the natural order.
     */
    @Override
    public ViewVisitorResult visitContainerStart(ContainerView element, Map userData) {

        if (!mSinglePage) {

            if (isNoteContainer(element)) {

                if (!mVisitingStatic && isBodyContent(element)) {

                    RegionView region = ViewFinder.getParentView(element, RegionView.class);

                    if (!mStaticContent.contains(region)) {
                        mStaticContent.add(region);
                    }

                    return ViewVisitorResult.SKIP_CHILDREN;
                }
            } else if (mVisitingStatic && isBodyContent(element)) {
                return ViewVisitorResult.SKIP_CHILDREN;
            }
        }

        return super.visitContainerStart(element, userData);
    }

    /**
     * Bestimmt, ob es sich um einen Container für Endnoten oder Fuß-/Randnoten handelt.
     *
     * @param element
     *            der Container
     * @return <i>true</i>, wenn es sich um einem Container für Randnoten handelt oder <i>false</i> wenn nicht
     */
    private boolean isNoteContainer(final ContainerView element) {
        final ElementType type = ViewPropertiesHandler.getElementType(element);

        if (ElementType.FOOTNOTES_CONTAINER == type || ElementType.ENDNOTES_CONTAINER == type) {
            return true;
        }
        return false;
    }

    /**
     * Bestimmt, ob sich das angegebene ParentedView im Body (so im Dokumentfluss) befindet.
     *
     * @param element
     *            das zu prüfende View
     * @return <i>true</i>, wenn das View im Dokumententext liegt oder <i>false</i> wenn nicht
     */
    private boolean isBodyContent(final ParentedView element) {
        return mBodyContent.contains(ViewFinder.getParentView(element, RegionView.class));
    }

    @Override
    @SuppressWarnings("rawtypes")
    public ViewVisitorResult visitDocumentEnd(DocumentView element,
            ViewVisitorResult currentResult) {
        final int staticSize;

        // This must be set before the regions are visited below, because visitContainerStart
        // reorders notes only when the document has more than one page.
        mSinglePage = element.getChildCount() == 1;
        Comparator<RegionView> comparator = new ViewFinder.RegionViewVerticalPositionComparator(
                true);
        mStaticContent.sort(comparator);
        mRegions.addAll(mBodyContent); // Die Dokumenten-Views
        mRegions.addAll(mStaticContent); // Dann die Fußabschnitt-Views
        // mRegions holds all regions ordered by vertical position, so a region index follows page
        // reading order rather than visit order. compare relies on this.
        mRegions.sort(comparator);

        // Erst die Dokumenteninhalte besuchen; dabei werden Notizcontainer im Dokumentenfluss noch den statischen
        // Regionen hinzugefügt.
        staticSize = mStaticContent.size();
        // Body regions are visited first. Note containers found there have their region added to
        // mStaticContent and are skipped in this pass.
        mBodyContent.forEach(region -> region.accept(this, null));

        // Die Notizenliste ist nun evt. größger als vorher -> sortieren:
        if (staticSize != mStaticContent.size()) {
            mStaticContent.sort(comparator);
        }
        mVisitingStatic = true;
        try {
            // In this pass, body regions are revisited only for their note containers. The flag is
            // reset even if a visit throws.
            mStaticContent.forEach(region -> region.accept(this, null));
        } finally {
            mVisitingStatic = false;
        }
        return super.visitDocumentEnd(element, currentResult);
    }

    @Override
    public ViewVisitorResult visitParStart(ParView element,
            @SuppressWarnings("rawtypes") Map userData) {

        // A paragraph with the same element id as the one that just ended, as when it continues in
        // another region, bypasses the superclass start handling.
        if (mParId != null && mParId.equals(element.getElementId())) {
            return ViewVisitorResult.CONTINUE;
        }
        return super.visitParStart(element, userData);
    }

    @Override
    public ViewVisitorResult visitParEnd(ParView element, ViewVisitorResult currentResult) {
        mParId = element.getElementId();
        return super.visitParEnd(element, currentResult);

    }

    @Override
    protected void appendSeparator() {

        // No separator is added before the first text, so the first view starts at offset 0.
        if (mResult.length() > 0) {
            mResult.append("\n");
        }
    }

    @Override
    protected ViewVisitorResult resolveText(ContentView view) {
        // Records the half-open range start..end that the view added. Views that add nothing go to
        // mEmptyViews, so offset lookups never hit a zero-length range while lookups by view still
        // find them.
        final int start = mResult.length();
        final ViewVisitorResult result = super.resolveText(view);
        final int end = mResult.length();
        final TextViewInfo info = new TextViewInfo(view, start, end, mRegionIndex);

        if (start != end) {
            // Etwas hinzugefügt
            mViews.add(info);
        } else {
            mEmptyViews.add(info);
        }
        return result;
    }

    /**
     * Returns the View information for a given text offset. If the offset is before some View starts, than it is
     * attributed to this View.
     *
     * @param offset
     *            die Offset innerhalb des gesamten Textes.
     * @return das View Element, welches den Character an dieser Stelle enthält oder <i>null</i>
     */
    public TextViewInfo getViewInfo(int offset) {

        if (mViews.isEmpty()) {
            return null;
        }
        // Relies on mViews being in ascending offset order, as resolveText appends them. An offset
        // inside a separator belongs to the next view, and one past the end belongs to the last
        // view. For [0,5) and [6,10), offsets 5 and 12 both give the second view.
        return mViews.stream()
                .filter(info -> offset < info.getEnd())
                .findFirst()
                .orElse(mViews.get(mViews.size() - 1));
    }

    /**
     * Returns the View information for a given view. This method is able to find also views, which contains
     * no characters, like an empty cell.
     *
     * @param view
     *            das  View-Element
     * @return das View Element oder <i>null</i>
     */
    public TextViewInfo getViewInfo(ContentView view) {
        TextViewInfo info = getViewInfo(mViews, view);
        return  info == null ? getViewInfo(mEmptyViews, view) : info;
    }

    private TextViewInfo getViewInfo(List<TextViewInfo> infos, ContentView view) {

        if (infos.isEmpty()) {
            return null;
        }
        return infos.stream()
                .filter(info -> info.getView() == view)
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns the info about the next used view.
     *
     * @param info
     *            der View Info
     * @return die View Info des nächsten Views oder <i>null</i>, wenn es kein solches gibt.
     */
    public TextViewInfo getNext(TextViewInfo info) {

        if (info == null) {
            return null;
        }
        // TextViewInfo does not override equals, so this finds the same instance only. The last
        // info or an unknown one yields null.
        final int index = mViews.indexOf(info);
        return (index >= 0 && index < mViews.size() - 1) ? mViews.get(index + 1) : null;

    }

    /**
     * Tries to return the index of the region in which the view containing the given offset is
     * located.
     *
     * @param offset der Offset im Gesamttest
     * @return der Index der Region oder 0, wenn es kein View gibt
     */
    private int getRegionIndex(final int offset) {
        TextViewInfo info = getViewInfo(offset);

        // An offset with no view counts as region 0.
        return info == null ? 0 : info.getRegionIndex();
    }

    /**
     * Ordnet die Vorschläge nach der Reihenfolge ihrer Regionen und danach nach ihrem Offset im Text.
     */
    @Override
    public int compare(Suggestion o1, Suggestion o2) {
        final int offset1 = o1.getHighlightPosition();
        final int offset2 = o2.getHighlightPosition();

        // Without views, or on a single page, only the offset decides. Otherwise region order
        // comes first and the offset breaks ties.
        if (mViews.isEmpty() || mSinglePage) {
            return offset1 - offset2;
        }
        final int cmp = getRegionIndex(offset1) - getRegionIndex(offset2);

        return cmp == 0 ? offset1 - offset2 : cmp;
    }

    /**
     * Returns the text, generated for the previously analyzed DOM.
     *
     * @return der Text
     */
    public String getText() {
        return mResult.toString();
    }

    /**
     * This class contains the information about the position of the view and the beginning of the associated text
     * segement and the end +1 (so the next position, after the end).
     */
    public static final class TextViewInfo {

        /**
         * The view, whose text segment is described by this info.
         */
        private final ContentView mView;
        /**
         * Position of the first character of the view to the text start.
         */
        private final int mStart;
        /**
         * The end position of the given text segment, so this pos+1.
         */
        private final int mEnd;
        /**
         * The index of the region, where this view is located.
         */
        private final int mRegionIndex;

        /**
         * end is exclusive, so start equals end for a view that added no text.
         */
        TextViewInfo(ContentView view, int start, int end, int regionIndex) {
            mView = view;
            mStart = start;
            mEnd = end;
            mRegionIndex = regionIndex;
        }

        /**
         * Returns the view of an offset, previously set for an info object.
         *
         * @return the real view
         */
        public ContentView getView() {
            return mView;
        }

        /**
         * Ermittelt die Anfangsposition innerhalb des Gesamttextes.
         *
         * @return die Anfangsposition innerhalb des Gesamttextes
         */
        public int getStart() {
            return mStart;
        }

        /**
         * Returns the end position inside the whole text, so the end + 1
         *
         * @return the end position + 1 inside the whole text
         */
        public int getEnd() {
            return mEnd;
        }

        /**
         * The index of the region, which contains this view.
         *
         * @return the index of the region
         */
        public int getRegionIndex() {
            return mRegionIndex;
        }
    }
}
