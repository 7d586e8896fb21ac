package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.SectionChild;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableChild;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.format.AttachmentImage;
import de.dorrevia.mtext.tonic.format.line.helpers.ViewFontMetricsContainer;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.EditableView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.InlineObjectView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanDataView;
import de.dorrevia.mtext.tonic.view.TrailingSpacesView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.propgroup.DocumentViewProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider,
        RuntimeErrorHandler, UndoManager.UndoAffectedRefResourcesProvider {
    /**
     * The roles of the current user
     */
    private String[] mUserRoles = UserRolesContext.EMPTY;
    protected Document mDocument;
    /**
     * The document view
     */
    private DocumentView mDocumentView;
    /**
     * The document formatter listener
     */
    protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();
    /**
     * The renderer of the document content
     */
    protected ContentRenderer mRenderer;
    private SpellCheckManager mSpellCheckManager;
    private final Caret mCaret = new Caret();
    private AbstractEditor mEditor;
    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);
    /**
     * The manager for the different action states
     */
    protected final ActionStateManager mActionManager;

    /**
     * Converts an editor y coordinate into one relative to the given page. It subtracts the first
     * page gap, each preceding page's height and, unless responsive, each inter-page gap. With gap
     * 20, page height 800 and inter gap 10, y=835 on page two gives 835-20-800-10=5. A y inside
     * the gap (825) clamps to 0.
     */
    int getVerticalOffsetOnPage(final PageView page, final int yEditorOffsetPT) {
        int yOffset = yEditorOffsetPT - mEditor.getFirstPageGap();
        final Boolean responsive = mDocumentView.getProperty(DocumentViewProperties.RESPONSIVE);
        for (PageView child : mDocumentView.getChildren()) {
            if (child.equals(page)) {
                break;
            }
            yOffset -= ViewPropertiesHandler.getSizeProperty(child).getY();
            if (responsive != null && responsive) {
                continue;
            }
            // The clamp also turns a negative remainder into 0.
            yOffset = (yOffset > mEditor.getInterPageGap()) ? yOffset - mEditor.getInterPageGap() : 0;
        }

        return yOffset;
    }

    /**
     * Inverse of getVerticalOffsetOnPage. x centres the page horizontally, so editor width 1000
     * and page width 800 give x=100.
     */
    Point getEditorPosition(final PageView page) {
        int yOffset = mEditor.getFirstPageGap();
        final Boolean responsive = mDocumentView.getProperty(DocumentViewProperties.RESPONSIVE);
        for (PageView child : mDocumentView.getChildren()) {
            if (child.equals(page)) {
                break;
            }
            yOffset += ViewPropertiesHandler.getSizeProperty(child).getY() +
                    ((responsive != null && responsive) ? 0 : mEditor.getInterPageGap());
        }
        return Point.valueOf((mEditor.getWidth() - ViewPropertiesHandler.getSizeProperty(page).getX()) / 2, yOffset);
    }

    void handleOffsetPosition(final ContentView view, final int offsetPT, final boolean autoScroll) {
        CaretPosition position;
        mCaret.setAutoScroll(autoScroll);
        // Offsets outside a focus-holding view mean the caret leaves it, so the position is built
        // as an inline object position that forces editor focus.
        if (view.maintainsFocus() && (offsetPT < 0 || offsetPT > view.getWidth()))
        {
            position = CaretPosition.fromInlineObject(view, offsetPT);
            position.setForceEditorFocus(true);
        }
        else
        {
            position = calculateCaretPosition(view, offsetPT);
        }
        setCaretPosition(position, false);
    }


    protected void selectImage(final AbstractImage image) {
        final ElementViewInfo info = mFormatterListener.getViewInfo(image);
        if (info != null)
        {
            // Relies on the first view of an image being an ImageBoxView whose first child is the
            // ImageView.
            final ImageBoxView imageBox = (ImageBoxView) info.getViews().get(0);
            handleImagePosition((ImageView) imageBox.getChild(0), false);
        }
        else
        {
            // Without a rendered view the caret is set directly and no default auto size is
            // passed.
            mCaret.setPosition(new TreePosition(image));
            updateImageStyle(image, null);
        }
    }

    public void handleImagePosition(final ImageView view, final boolean autoScroll) {
        if (!mRenderer.isPending())
        {
            resetCaret();
            mCaret.setHidden(true);
            final ElementInfo info = mFormatterListener.getElementInfo(view.getParent());
            if (info != null)
            {
                final AbstractImage image = (AbstractImage) info.getElement();
                final String imageType = image.getType();
                // Attachment images place the caret on the enclosing page element, with the page's
                // repeated view index, rather than on the image.
                if (imageType != null && imageType.equals("de.dorrevia.mtext.tonic.attachment"))
                {
                    final PageView page = ViewFinder.getParentView(view, PageView.class);
                    final Element pageElement = mFormatterListener.getElementInfo(page).getElement();
                    mCaret.setPosition(new TreePosition(pageElement));
                    mCaret.setRepeatedViewIndex(getElementViewIndex(page));
                    mCaret.setViewPosition(new ViewTreePosition(view));
                    resolveCurrentPart(pageElement);
                    mActionManager.setCurrentElement(image, null, getDocumentLanguage(), pageElement,
                            getCurrentInstance());
                }
                else
                {
                    mCaret.setPosition(new TreePosition(image));
                    mCaret.setViewPosition(new ViewTreePosition(view));
                    resolveCurrentPart(image);
                    mActionManager.setCurrentElement(image, null, getDocumentLanguage(), getCurrentInstance());
                }
                // The rendered size is handed on as the default for auto-sized image style values.
                final Point imageDefaultAutoValue = view.getSize();
                updateImageStyle(image, imageDefaultAutoValue);
                fireImageSelected(image, view, autoScroll);
            }
        }
    }

    private void updateImageStyle(final AbstractImage image, final Point imageDefaultAutoValue) {
        final String imageType = image.getType();
        ActionStateManager.WatchedStyle watchedStyle = (imageType != null && imageType.equals("de.dorrevia.mtext.tonic.attachment")) ?
                ActionStateManager.WatchedStyle.ATTACHMENT_STYLE : ActionStateManager.WatchedStyle.IMAGE_STYLE;
        if (imageDefaultAutoValue != null)
        {
            mActionManager.setSelectedImageDefaultAutoValue(imageDefaultAutoValue, watchedStyle);
        }
        final Style style;
        // Attachments report their section style instead of the image style.
        if (image instanceof AttachmentImage)
        {
            style = ((AttachmentImage) image).getAttachmentSectionStyle();
        }
        else
        {
            style = image.getStyle();
        }
        mActionManager.updateSelectionStyle(style, watchedStyle);
    }

    void checkModelSelected(final boolean selectModel, final Element element,
                            final Part currentPart, final Part oldPart) { }

    void checkModelSelected(final boolean selectModel) { }

    protected ModelSelectionParameter getModelSelectionParameter(final TreePosition position) {
        return getModelSelectionParameter(position, true);
    }

    /**
     * Walks up from the position through the enclosing abstract parts. The first container,
     * section or table child that passes the selectable check and has at least one view inside the
     * current part instance wins. Returns null when none qualifies.
     */
    protected ModelSelectionParameter getModelSelectionParameter(final TreePosition position, final boolean checkSelectable) {
        AbstractPart parentPart = ElementFinder.getParentAbstractPart(position.resolve(mDocument, true));
        while (parentPart != null)
        {
            if (parentPart instanceof ContainerChild || parentPart instanceof SectionChild || parentPart instanceof TableChild)
            {
                if (!checkSelectable || isModelSelectable(parentPart, position))
                {
                    Part dynamicPart = null;
                    Part part = null;
                    // A part ref bound to a data URI resolves the concrete part at this position;
                    // otherwise the first child is taken.
                    if (parentPart instanceof PartRef && DataUri.hasUriSet(((PartRef) parentPart).getDataUri()))
                    {
                        dynamicPart = ((PartRef) parentPart).getPartAt(position);
                        part = dynamicPart;
                    }
                    else
                    {
                        final Element child = (Element) parentPart.getChildren().get(0);
                        if (checkSelectable)
                        {
                            part = (Part) child;
                        }
                        else if (child instanceof Part &&
                                (parentPart instanceof PartRef || !Utils.isEmpty(((Part) parentPart).getEditorResolvedUri())))
                        {
                            part = (Part) child;
                        }
                    }
                    if (part != null)
                    {
                        final List<Element> elements = ElementFinder.getContent(part);
                        final List<ParentedView> views = new ArrayList<ParentedView>();
                        final AbstractPartInstance partInstance = getCurrentPartInstance(part);
                        for (Element element : elements)
                        {
                            final List<ParentedView> elementViews;
                            elementViews = (List<ParentedView>) getElementViews(element);
                            for (ParentedView elementView : elementViews)
                            {
                                // The same element can be rendered in several part instances, so
                                // only views belonging to this instance or below it are kept.
                                if (hasParentInstance(getPartInstance(elementView), partInstance))
                                {
                                    views.add(elementView);
                                }
                            }
                        }
                        if (!views.isEmpty())
                        {
                            return createModelSelectionParameter(parentPart, dynamicPart, partInstance, views);
                        }
                    }
                }
            }
            parentPart = ElementFinder.getParentAbstractPart(parentPart.getParent());
        }
        return null;
    }

    /**
     * Only Parts with an editor-resolved URI, or PartRefs, qualify, and only if the current user
     * roles allow moving them.
     */
    protected boolean isModelSelectable(final AbstractPart modelElement, final TreePosition position) {
        final boolean isPart = modelElement instanceof Part;
        if (isPart && Utils.isEmpty(((Part) modelElement).getEditorResolvedUri()))
        {
            return false;
        }
        if (!isPart && !(modelElement instanceof PartRef) || !modelElement.canBeMoved(mUserRoles))
        {
            return false;
        }
        return true;
    }

    protected ModelSelectionParameter createModelSelectionParameter(final AbstractPart modelElement, final Part dynamicPart,
                                                                    final AbstractPartInstance partInstance, final List<ParentedView> views) {
        return new ModelSelectionParameter(modelElement, dynamicPart, partInstance, views);
    }

    /**
     * Walks up from the current instance and returns the one showing exactly this part, by
     * identity. Returns null if no ancestor matches.
     */
    public AbstractPartInstance getCurrentPartInstance(final Part part) {
        AbstractPartInstance partInstance = getCurrentInstance();
        while (partInstance != null)
        {
            if (partInstance.getPart() == part)
            {
                break;
            }
            final Element parent = partInstance.getParent();
            partInstance = (parent instanceof AbstractPartInstance) ? (AbstractPartInstance) parent : null;
        }
        return partInstance;
    }

    /**
     * True when instance is parent or lies below it in the instance chain. A null parent accepts
     * every instance, because the walk ends at null and null == null.
     */
    private boolean hasParentInstance(AbstractPartInstance instance, final AbstractPartInstance parent) {
        while (instance != null && instance != parent)
        {
            final Element parentElement = instance.getParent();
            instance = (parentElement instanceof AbstractPartInstance) ? (AbstractPartInstance) parentElement : null;
        }
        if (instance == parent)
        {
            return true;
        }
        return false;
    }

    /**
     * A null clickPositionPT means the menu was opened from the keyboard. The click point is then
     * derived from the caret: page origin plus view position plus caret offset, vertically at the
     * middle of the view.
     */
    protected void handleContextMenu(ParentedView view, final int xViewOffsetPT, final int yViewOffsetPT,
                                     Point clickPositionPT) {
        Element element = null;
        if (view instanceof ContentView)
        {
            final CaretPosition position;
            final boolean keyboard = (clickPositionPT == null);
            if (keyboard)
            {
                if (mCaret.getViewPosition() == null)
                {
                    return;
                }
                position = calculateCaretPosition(mCaret.getViewPosition());
                view = (position == null) ? mCaret.getViewPosition().resolve(mDocumentView) :
                        position.getContentView();
                final int offsetMPT = (position == null) ? 0 : position.getOffsetMPT();
                final Point pagePosition = getEditorPosition(ViewFinder.getParentView(view, PageView.class));
                final Point viewPosition = ViewPropertiesHandler.getAbsolutePosition(view);
                clickPositionPT = Point.valueOf(pagePosition.getX() + viewPosition.getX() + offsetMPT,
                        pagePosition.getY() + viewPosition.getY() + (view.getSize().getY() / 2));
                // The recursive call passes a non-null click point, so it takes the mouse path and
                // does not recurse again.
                if (position == null)
                {
                    handleContextMenu(view, xViewOffsetPT, yViewOffsetPT, clickPositionPT);
                    return;
                }
            }
            else
            {
                position = calculateCaretPosition((ContentView) view, xViewOffsetPT);
            }
            final List<ParView> pars;
            pars = (List<ParView>) getViews(ViewFinder.getParentView(position.getContentView(), ParView.class));
            // Suggestions are cleared before the single-word check so entries from a previous word
            // are not shown.
            mActionManager.setActionValues(ActionCode.WORD_CORRECTIONS, null);
            final boolean checking = (mSpellCheckManager != null &&
                    mSpellCheckManager.checkSingleWord(position.getContentView(), pars, position.getOffset()));
            mActionManager.setActionVisibleState(ActionCode.WORD_CORRECTIONS, checking);
            mActionManager.setActionVisibleState(ActionCode.WORD_SPELL_CHECKING, checking);
            final ElementInfo elementInfo = mFormatterListener.getElementInfo(view);
            element = elementInfo.getElement();
            if (!keyboard && element != null)
            {
                final TextSelection selection = mTextSelectionHandler.getTextSelection();
                final TreePosition current = calculateTreePosition(position);
                // A right click inside the existing text selection keeps it; outside, the
                // selection is dropped and the caret moves to the click.
                if (current != null && (selection == null || !selection.isInside(current)))
                {
                    final boolean caretHidden = mCaret.isHidden();
                    mTextSelectionHandler.clearTextSelection();
                    setCaretPosition(position, false, false);
                    // Keep the caret's previous visibility
                    mCaret.setHidden(caretHidden);
                }
            }
        }
        else
        {
            mActionManager.setActionVisibleState(ActionCode.WORD_CORRECTIONS, false);
            mActionManager.setActionVisibleState(ActionCode.WORD_SPELL_CHECKING, false);
            if (view instanceof ImageView)
            {
                final ElementInfo elementInfo = mFormatterListener.getElementInfo(view.getParent());
                element = elementInfo.getElement();
                if (element != null)
                {
                    handleImagePosition((ImageView) view, false);
                }
            }
        }
        final boolean insideTable = ViewFinder.getParentCellView(view) != null;
        mActionManager.setActionVisibleState(ActionCode.MENU_TABLE_CELL, insideTable);
        mActionManager.setActionVisibleState(ActionCode.MENU_TABLE_ROW, insideTable);
        mActionManager.setActionVisibleState(ActionCode.MENU_TABLE_COLUMN, insideTable);
        if (element != null)
        {
            final Cell cell = ElementFinder.getParentCell(element);
            final Table table = ElementFinder.getParentElement(element, Table.class);
            if (cell != null && table != null)
            {
                final Table.TablePosition cellPosition = Table.getCellPosition(cell, getCurrentInstance());
                final int columnCount = table.getColumnCount();
                final int column = cellPosition.getColumn();
                // Moving left is disabled in the first column and moving right in the last one.
                boolean left = column > 0;
                mActionManager.setActionEnabledState(ActionCode.MOVE_COLUMN_LEFT, left);
                boolean right = column < columnCount - 1;
                mActionManager.setActionEnabledState(ActionCode.MOVE_COLUMN_RIGHT, right);
            }
        }
        setupContextMenuAction(view);
        fireEditorAction(ActionCode.CONTEXT_MENU, new ContextMenuParameter(clickPositionPT, (EditableView) view));
    }

    protected void setupContextMenuAction(final ParentedView view) { }

    boolean shouldMoveThroughFormatterSymbol(final Span sourceSpan, final int textPosition,
                                             final AbstractPartInstance instance) {
        // Positions without a character never count as a formatter symbol.
        final Character c = sourceSpan.getCharAt(textPosition, instance, null);
        if (c == null)
        {
            return false;
        }
        return Utils.isNonWhitespaceFormatterSymbol(c);
    }

    /**
     * Returns the first page whose bottom is at or below y. A y inside the gap after a page maps
     * to the following page, and a y past the last page maps to the last page. Returns null
     * without an editor, a view or any pages.
     */
    PageView findPageView(final int xOffsetPT, final int yOffsetPT) {
        if (mEditor == null || mDocumentView == null)
        {
            return null;
        }
        int currentY = mEditor.getFirstPageGap();
        final Boolean responsive = mDocumentView.getProperty(DocumentViewProperties.RESPONSIVE);
        for (PageView page : mDocumentView.getChildren())
        {
            currentY += ViewPropertiesHandler.getSizeProperty(page).getY();
            if (currentY >= yOffsetPT)
            {
                return page;
            }
            currentY += ((responsive != null && responsive) ? 0 : mEditor.getInterPageGap());
        }
        return mDocumentView.getChildCount() == 0 ? null :
                mDocumentView.getChild(mDocumentView.getChildCount() - 1);
    }

    /**
     * The caret x is the summed width of all characters. Returns null when no font metrics are
     * available.
     */
    CaretPosition calculateCaretPositionAtEnd(final ContentView view) {
        final ViewFontMetricsContainer metricContainer = createFontMetricsContainer(view);
        if (metricContainer != null)
        {
            int totalPTLen = 0;
            final String value = view.getValue(true);
            for (int i = 0; i < value.length(); ++i)
            {
                totalPTLen += metricContainer.getCharWidth(value.charAt(i));
            }
            int offset = view.length(true);
            if (view instanceof SpanDataView && offset == 0)
            {
                // An empty span data view still counts one position
                offset = 1;
            }
            return new CaretPosition(view, offset, totalPTLen);
        }
        return null;
    }

    CaretPosition calculateCaretPosition(final ContentView view, final int clickOffsetPT) {
        return calculateCaretPosition(view, clickOffsetPT, false);
    }

    CaretPosition calculateCaretPosition(final ContentView view, final int clickOffsetPT,
                                         final boolean forceEnd) {
        // Without element info, only focus-holding or inline object views get a position.
        final SpanElementInfo elementInfo = (SpanElementInfo) mFormatterListener.getElementInfo(view);
        if (elementInfo == null)
        {
            if (!view.maintainsFocus() && !(view instanceof InlineObjectView))
            {
                return null;
            }
            return CaretPosition.fromInlineObject(view, clickOffsetPT);
        }
        // Trailing spaces always put the caret at their start.
        if (view instanceof TrailingSpacesView)
        {
            return new CaretPosition(view, 0, 0);
        }
        else if (view.maintainsFocus() || view instanceof InlineObjectView)
        {
            return CaretPosition.fromInlineObject(view, clickOffsetPT);
        }
        if (forceEnd)
        {
            return calculateCaretPositionAtEnd(view);
        }
        return calculateCaretPositionInViewContent(view, clickOffsetPT, elementInfo);
    }

    /**
     * Accumulates character widths until the click is reached, then snaps to the nearer character
     * boundary. With 6pt characters, a click at 14 first stops at i=3 (18pt); the 4pt overshoot is
     * more than half a character, so the result is i=2 (12pt). A click at 16 stays at i=3.
     */
    private CaretPosition calculateCaretPositionInViewContent(final ContentView view, final int clickOffsetPT,
                                                              final SpanElementInfo elementInfo) {
        final ViewFontMetricsContainer metricContainer = createFontMetricsContainer(view);
        int charWidth = 0;
        int i = 0;
        int offsetPT = 0;
        if (metricContainer != null)
        {
            final String value = view.getValue(true);
            while (i < value.length() && offsetPT < clickOffsetPT)
            {
                charWidth = metricContainer.getCharWidth(value.charAt(i));
                offsetPT += charWidth;
                ++i;
            }
            // A click at or before 0 never enters the loop, so i stays 0 and no snapping is
            // needed.
            if (offsetPT > clickOffsetPT && clickOffsetPT > 0)
            {
                final int difference = offsetPT - clickOffsetPT;
                if (difference > (charWidth / 2))
                {
                    offsetPT -= charWidth;
                    --i;
                }
            }
            // At the start of a non-first view, the end of an adjacent previous view wins when
            // edit rights compare <= 0. At the end, the next view only wins with a strict < 0 and
            // never when it is a hyphen view, so ties settle on the earlier view.
            if (i == 0 && !view.isFirstChild())
            {
                final ContentView prev = ViewFinder.findNextView(view.getParent(), view, false);
                if (ParentedView.neighbours(view, prev) && compareEditRights(view, prev) <= 0)
                {
                    // Integer.MAX_VALUE as click offset places the caret at the end of the
                    // previous view.
                    final CaretPosition position = calculateCaretPosition(prev, Integer.MAX_VALUE);
                    if (position != null)
                    {
                        return position;
                    }
                }
            }
            else if (i == value.length() && !view.isLastChild())
            {
                final ContentView next = ViewFinder.findNextView(view.getParent(), view, true);
                if (ParentedView.neighbours(view, next) && !next.isHyphenView() && compareEditRights(view, next) < 0)
                {
                    return new CaretPosition(next, 0, 0);
                }
            }
            return new CaretPosition(view, i, offsetPT);
        }
        return null;
    }

    /**
     * For a non-content view, an image on a line resolves to its inline object view. Otherwise the
     * first content view below it is used, and for right-to-left content the offset moves to its
     * end.
     */
    CaretPosition calculateCaretPosition(final ViewTreePosition position) {
        final ParentedView view = position.resolve(mDocumentView);
        int offset = position.getOffset();
        ContentView content;
        if (!(view instanceof ContentView))
        {
            if (view instanceof ImageView && ViewFinder.getParentLineView(view) != null)
            {
                content = getInlineObjectView(view);
            }
            else
            {
                content = ViewFinder.findFirstView(view, ContentView.class, VisitorTarget.BOTH, false);
                if (content == null)
                {
                    return null;
                }
                if (content.isRtl())
                {
                    offset = content.length(true);
                }
            }
        }
        else
        {
            content = (ContentView) view;
        }
        if (content.maintainsFocus())
        {
            // A focus-holding view has only two caret x values: 0 before it and its full width
            // after it. Offsets 0 and 1 also force editor focus.
            final CaretPosition caretPosition = new CaretPosition(content, offset, (offset < 1) ? 0 : content.getWidth());
            if (offset == 0 || offset == 1)
            {
                caretPosition.setForceEditorFocus(true);
            }
            return caretPosition;
        }
        return new CaretPosition(content, offset, calculateStringWidth(content, 0, offset));
    }

    /**
     * A null instance uses view index 0. Otherwise the index of the first view whose instance
     * chain contains the requested part's instance is used, falling back to 0. Returns null when
     * no span info resolves.
     */
    protected CaretPosition calculateCaretPosition(final TreePosition position, final boolean inclusive,
                                                   final AbstractPartInstance instance) {
        if (instance == null)
        {
            return calculateCaretPosition(position, inclusive, 0);
        }
        final SpanInfo info = resolveSpanInfo(position);
        if (info != null)
        {
            final Iterator<SpanInfo.ContentViewOffsetInfo> it = info.values();
            while (it.hasNext())
            {
                final ContentView view = it.next().getView();
                final AbstractPartInstance viewInstance = getPartInstance(view);
                final AbstractPartInstance targetInstance = getInstanceByPart(instance.getPart(), viewInstance);
                if (instance == targetInstance)
                {
                    return calculateCaretPosition(position, inclusive, info.getViewIndex(view));
                }
            }
            return calculateCaretPosition(position, inclusive, 0);
        }
        return null;
    }

    /**
     * Compares by equals and stops at the root instance, so a match above the root is never
     * returned.
     */
    private AbstractPartInstance getInstanceByPart(final AbstractPart part, AbstractPartInstance parentInstance) {
        while (parentInstance != null)
        {
            if (parentInstance.getPart().equals(part))
            {
                return parentInstance;
            }
            else if (parentInstance instanceof RootPartInstance)
            {
                break;
            }
            parentInstance = (AbstractPartInstance) parentInstance.getParent();
        }
        return null;
    }
}
