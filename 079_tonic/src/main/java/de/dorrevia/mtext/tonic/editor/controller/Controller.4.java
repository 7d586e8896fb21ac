package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFindingVisitor;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.CellProcessor;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.ParProcessor;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanDataView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import java.util.List;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider,
    RuntimeErrorHandler, UndoManager.UndoAffectedRefResourcesProvider
{

    private String[] mUserRoles = UserRolesContext.EMPTY;

    /**
     * The DOM document displayed by the controller.
     */
    protected Document mDocument;

    /**
     * The formatter factory used for formatting the document.
     */
    private final FormatterFactory mFormatterFactory;

    /**
     * The controller formatter event listener.
     */
    protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();

    /**
     * The renderer that renders the document view formed by the formatter on the display.
     */
    protected ContentRenderer mRenderer;

    /**
     * The current position of the caret.
     */
    private final Caret mCaret = new Caret();

    private ContentView mCurrentView;

    /**
     * The current top-level part of the part instance which surrounds the caret position.
     */
    private Part mCurrentPart;

    /**
     * The current extension parent part of the part instance which surrounds the caret position.
     */
    private Part mCurrentExtensionParentPart;

    private SpanStyle.Builder mChangeStyleValue;

    /**
     * The text selection handler for searching and handling selections in documents.
     */
    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

    /**
     * All actions provided by the controller.
     */
    protected final ActionStateManager mActionManager;

    /**
     * Element of part type at current selection.
     */
    private AbstractPart mSelectedPartElement;

    protected Operation mPartResolveOperation;

    /**
     * Current processor for handling border style of selected cell or table cells of the current table
     */
    private CellProcessor mCellProcessor;

    /**
     * Current processor for handling borders and border merging of selected paragraphs.
     */
    private ParProcessor mParProcessor;

    /**
     * Whether the document is currently displayed with a model preview.
     */
    protected boolean mShowingModelPreview;

    /**
     * Checker of text insertion operations and its modifications (undo / redo).
     */
    protected TextInsertionChecker mTextInsertionChecker;

    void updateSelectionStyles( Element currentElement )
    {
        // The style constants context is pushed only when none is registered, and the finally
        // block pops it only in that case. A caller that already pushed one keeps it, and popping
        // unconditionally would remove that caller's context.
        boolean styleConstantsContextAdded = false;
        if ( ContextRegistry.getInstance().get( Constants.StyleConstantsContext.class ) == null )
        {
            Constants.LazyStyleConstantsContext styleConstantsContext =
                new Constants.LazyStyleConstantsContext( mDocument.getRoot() );
            ContextRegistry.getInstance().push( Constants.StyleConstantsContext.class, styleConstantsContext );
            styleConstantsContextAdded = true;
        }
        try
        {
            Font font = mTextSelectionHandler.getSelectionFont();
            Element element = mCaret.getPosition().resolve( mDocument );

            if ( font == null )
            {
                if ( element instanceof Span )
                {
                    font = Font.createFont( (SpanStyle) ((Span) element).getStyle() );
                }
            }

            Element item = null;
            if ( mCurrentView instanceof InlineFieldView )
            {
                // In an inline field view, the element at the caret is cast to Span and the field
                // item is looked up by the view's span item id.
                item = (Element) ((Span) element).findSpanItemById( mCurrentView.getSpanItemId(), true );
            }

            mActionManager.setCurrentElement( currentElement, mTextSelectionHandler, getDocumentLanguage(), item,
                getCurrentInstance() );

            if ( font != null )
            {
                // The font is replaced by its alias from the font metrics manager before the
                // action manager and insertion checker receive it.
                font = mFormatterFactory.getFontMetricsManager().getFontWithAlias( font );

                mActionManager.setSelectionFont( font );
                mTextInsertionChecker.setActiveFont( font );
            }

            mActionManager.updateSelectionStyle( (Style) mTextSelectionHandler.getSelectionParStyle(),
                ActionStateManager.WatchedStyle.PAR_STYLE );
            mActionManager.updateSelectionStyle( (Style) mTextSelectionHandler.getSelectionSpanStyle(),
                ActionStateManager.WatchedStyle.SPAN_STYLE );
            mActionManager.updateSelectionStyle( mTextSelectionHandler.getSelectionContainerStyle(),
                ActionStateManager.WatchedStyle.CONTAINER_STYLE );
            mActionManager.updateSelectionStyle( (Style) mTextSelectionHandler.getSelectionCellStyle(),
                ActionStateManager.WatchedStyle.CELL_STYLE );

            List<Cell> selectedCells = mTextSelectionHandler.getSelectedCells();
            // Cell border state is touched only when cells are selected. Otherwise the previous
            // processor and border model stay as they are.
            if ( selectedCells != null && selectedCells.size() > 0 )
            {
                if ( mCellProcessor == null )
                {
                    mCellProcessor = new CellProcessor( selectedCells, getCurrentInstance() );
                }
                else
                {
                    if ( mCellProcessor.selectionHasChanged( selectedCells ) )
                    {
                        // On a changed selection the border model is cleared first. The model of
                        // the new selection is then set after the update.
                        mActionManager.updateCellSelectionBorderModel( null );
                        mCellProcessor.updateSelection( selectedCells, getCurrentInstance() );
                    }
                    else
                    {
                        mCellProcessor.updateSelection( selectedCells, getCurrentInstance() );
                    }
                }

                mActionManager.updateCellSelectionBorderModel( mCellProcessor.getBorderModel() );
            }

            List<Par> selectedPars = mTextSelectionHandler.getSelectedElements( Par.class );
            // Unlike the cell processor, the paragraph processor is created or updated even for an
            // empty selection.
            if ( mParProcessor == null )
            {
                mParProcessor = new ParProcessor( selectedPars );
            }
            else
            {
                if ( mParProcessor.selectionHasChanged( selectedPars ) )
                {
                    mActionManager.updateParSelectionBorderModel( null );
                    mParProcessor.updateSelection( selectedPars );
                }
                else
                {
                    mParProcessor.updateSelection( selectedPars );
                }
            }

            mActionManager.updateParSelectionBorderModel( mParProcessor.getBorderModel() );

            boolean numbering = mTextSelectionHandler.isNumberingSelected();
            mActionManager.setActionSelectedState( ActionCode.CHANGE_NUMBERING_STYLE, numbering );
        }
        finally
        {
            if ( styleConstantsContextAdded )
            {
                ContextRegistry.getInstance().pop( Constants.StyleConstantsContext.class );
            }
        }
    }

    public void setCaretPosition( TreePosition treePosition, boolean clearSelection )
    {
        setCaretPosition( treePosition, clearSelection, true );
    }

    protected void setCaretPosition( TreePosition treePosition, boolean clearSelection, boolean fireEvent )
    {
        if ( treePosition != null && mCaret.isShow() )
        {
            Element element = treePosition.resolveDefaultElement( mDocument );

            // Images, attachments and charts take no text caret and are handled through their
            // image view.
            if ( element instanceof AbstractImage || element instanceof AttachmentSection || element instanceof Chart )
            {
                if ( element instanceof Chart )
                {
                    // for a chart, the view is looked up via its parent element
                    element = ((Chart) element).getParent();
                }
                ElementViewInfo viewInfo = mFormatterListener.getViewInfo( element );
                if ( viewInfo != null )
                {
                    List<ParentedView> views = viewInfo.getViews();
                    if ( !views.isEmpty() )
                    {
                        // Clamps the remembered repetition index into the view list. With 2 views,
                        // index 3 gives 1 and index -1 gives 0.
                        int viewIndex = Math.min( views.size() - 1, Math.max( 0, mCaret.getRepeatedViewIndex() ) );
                        BoxView box = (BoxView) views.get( viewIndex );

                        if ( box != null && box.getChildCount() > 0 )
                        {
                            ImageView imageView = ViewFinder.findFirstView( box, ImageView.class );
                            if ( imageView != null )
                            {
                                handleImagePosition( imageView, mCaret.isAutoScroll() );
                            }
                        }
                    }
                }
            }
            else
            {
                Element currentElement = element;
                TreePosition tempTreePosition = treePosition;
                if ( !(element instanceof Span) )
                {
                    // An offset of Integer.MAX_VALUE on a non-span element means "end of element".
                    // The caret goes to whichever of the last span and the last image comes later
                    // in the tree.
                    if ( treePosition.getOffset() == Integer.MAX_VALUE )
                    {
                        Span lastSpan = (Span) ElementFinder.findLastDomElement( element, Span.class,
                            VisitorTarget.BOTH, true );
                        Image lastImage = (Image) ElementFinder.findLastDomElement( element, Image.class,
                            VisitorTarget.BOTH, true );

                        // Neither a span nor an image exists, so only the raw position is stored.
                        // The caret's show state is left unchanged.
                        if ( lastSpan == null && lastImage == null )
                        {
                            mCaret.setPosition( treePosition );
                            return;
                        }

                        int offset;
                        if ( lastSpan != null && lastImage == null )
                        {
                            List<AbstractPartInstance> instanceList = mDocument.getPartInstanceIndex().getPartInstanceList( ElementFinder.getParentPart( lastSpan ) );
                            // The span length is measured in the first part instance of the span's
                            // parent part, or with no instance if the index lists none.
                            offset = lastSpan.length( instanceList.isEmpty() ? null : instanceList.get( 0 ) );
                            currentElement = lastSpan;
                        }
                        else if ( lastSpan == null )
                        {
                            currentElement = lastImage;
                            offset = Integer.MAX_VALUE;
                        }
                        else
                        {
                            // use whichever of span and image comes later
                            currentElement = new TreePosition( lastSpan ).compareTo( new TreePosition( lastImage ) ) > 0
                                ? lastSpan : lastImage;
                            List<AbstractPartInstance> instanceList = mDocument.getPartInstanceIndex().getPartInstanceList( ElementFinder.getParentPart( currentElement ) );
                            offset = currentElement instanceof Span
                                ? ((Span) currentElement).length( instanceList.isEmpty() ? null : instanceList.get( 0 ) )
                                : Integer.MAX_VALUE;
                        }

                        tempTreePosition = new TreePosition( currentElement, offset );
                        // The selection is cleared only when an image becomes the target.
                        clearSelection = currentElement instanceof Image;
                    }
                    else
                    {
                        Span span = findFirstSpanStartingAt( treePosition, element );
                        if ( span == null )
                        {
                            // With no span starting at the element, the first span of the whole
                            // document is used instead.
                            span = (Span) new ElementFindingVisitor().findElement( getRoot().getRoot(), Span.class,
                                false, -1, VisitorTarget.BOTH, true, false );
                        }

                        // The document has no span at all, so the raw position is stored. Part and
                        // selection styles are still refreshed for the element.
                        if ( span == null )
                        {
                            mCaret.setPosition( treePosition );
                            resolveCurrentPart( element );
                            updateSelectionStyles( element );
                            return;
                        }

                        currentElement = span;
                        tempTreePosition = new TreePosition( currentElement );
                    }
                }

                if ( currentElement instanceof Image )
                {
                    ElementViewInfo viewInfo = mFormatterListener.getViewInfo( currentElement );
                    if ( viewInfo != null )
                    {
                        List<ParentedView> views = viewInfo.getViews();

                        int viewIndex = Math.min( views.size() - 1, Math.max( 0, mCaret.getRepeatedViewIndex() ) );
                        BoxView box = (BoxView) views.get( viewIndex );

                        if ( box != null && box.getChildCount() > 0 )
                        {
                            ImageView imageView = ViewFinder.findFirstView( box, ImageView.class );
                            if ( imageView != null )
                            {
                                handleImagePosition( imageView, true );
                            }
                        }
                    }
                }
                else
                {
                    boolean inclusive = tempTreePosition.isInclusive();
                    int repeatedViewIndex = mCaret.getRepeatedViewIndex();
                    CaretPosition caretPosition = calculateCaretPosition( tempTreePosition, inclusive, repeatedViewIndex );
                    if ( caretPosition != null )
                    {
                        resolveCaretPosition( tempTreePosition, currentElement, caretPosition, clearSelection,
                            fireEvent );
                    }
                    else
                    {
                        // No caret position for the tree position, so fall back to the first content view.
                        boolean setCaret = false;

                        // Falls back to offset 0 of the first content view of the chosen element,
                        // then of the original element.
                        ContentView view = findFirstContentView( currentElement );
                        if ( view == null )
                        {
                            view = findFirstContentView( element );
                        }

                        if ( view != null )
                        {
                            caretPosition = new CaretPosition( view, 0, 0 );
                            setCaret = setCaretPosition( caretPosition, false );
                        }

                        // If no content view could take the caret, only the raw tree position is
                        // kept.
                        if ( !setCaret )
                        {
                            mCaret.setPosition( treePosition );
                        }
                    }
                }

            }
            // Every path for a shown caret returns here, so the setShow call below is reached only
            // when the caret was hidden or no position was given.
            return;
        }
        else if ( treePosition != null )
        {
            // A hidden caret only records the position; it is then shown without resolving any
            // view.
            mCaret.setPosition( treePosition );
        }

        mCaret.setShow( true );
    }

    protected ContentView findFirstContentView( Element element )
    {
        return findFirstView( element, ContentView.class );
    }

    protected <T extends ParentedView> T findFirstView( Element element, Class<T> viewClass )
    {
        return mFormatterListener.findFirstView( element, viewClass );
    }

    protected Span findFirstSpanStartingAt( TreePosition treePosition, Element element )
    {
        return ElementFinder.findFirstSpanStartingAt( element );
    }

    public void setCaretPosition( ContentView contentView, int offset )
    {
        // offsetMPT is the rendered width of the view text from 0 to offset.
        int offsetMPT = calculateStringWidth( contentView, 0, offset );
        CaretPosition caretPosition = new CaretPosition( contentView, offset, offsetMPT );
        setCaretPosition( caretPosition, false );
    }

    public boolean setCaretPosition( CaretPosition caretPosition, boolean clearSelection )
    {
        return setCaretPosition( caretPosition, clearSelection, true );
    }

    protected boolean setCaretPosition( CaretPosition caretPosition, boolean clearSelection, boolean fireEvent )
    {
        boolean setCaret = false;
        TreePosition treePosition = null;

        if ( caretPosition != null )
        {
            treePosition = calculateTreePosition( caretPosition );
        }

        if ( treePosition != null )
        {
            Element element = treePosition.resolve( mDocument );
            // Only a span accepts a caret. Returning false lets callers fall back to another view.
            if ( element instanceof Span )
            {
                resolveCaretPosition( treePosition, element, caretPosition, clearSelection, fireEvent );
                setCaret = true;
            }
        }

        return setCaret;
    }

    protected void resolveCaretPosition( TreePosition treePosition, Element element, CaretPosition caretPosition,
        boolean clearSelection, boolean fireEvent )
    {
        // The caret is hidden when the view keeps focus itself, unless editor focus is forced.
        boolean caretHidden = caretPosition.getContentView().maintainsFocus() &&
            !caretPosition.isForcedEditorFocus();

        // While rendering is pending, only the caret itself is updated.
        if ( mRenderer.isPending() )
        {
            updateCaret( treePosition, caretPosition, caretHidden, element );
        }
        // standard handling of caret position.
        else
        {
            TreePosition newTreePosition = checkSpanEnd( treePosition, caretPosition.getContentView(),
                caretPosition.getOffset() );
            // checkSpanEnd left the position unchanged; otherwise the caret is re-placed through
            // the tree-position path at line 522.
            if ( treePosition.equals( newTreePosition ) )
            {
                if ( !clearSelection )
                {
                    if ( mTextSelectionHandler.isSelected() )
                    {
                        mTextSelectionHandler.clearTextSelection();
                    }
                    else if ( isEndUserEditor() )
                    {
                        ContentView contentView = caretPosition.getContentView();
                        int offset = caretPosition.getOffset();
                        // In the end user editor, a caret at the MIN/MAX sentinel of a span data
                        // view is pinned to 0 or the view length. An edit-data action is fired and
                        // the caret is hidden. The tree position is then rebuilt as element-info
                        // offset plus view offset, for example 10 + 4 = 14.
                        if ( (offset == Integer.MIN_VALUE || offset == Integer.MAX_VALUE) &&
                            contentView instanceof SpanDataView )
                        {
                            offset = offset == Integer.MIN_VALUE ? 0 : contentView.length( true );
                            caretPosition = new CaretPosition( contentView, offset,
                                caretPosition.getOffsetMPT() );
                            EditDataParameter param = getEditDataParameter( (SpanDataView)contentView, offset );
                            if ( param != null )
                            {
                                fireEditorAction( ActionCode.EDIT_DATA, param );
                                caretHidden = true;
                            }
                            SpanElementInfo elementInfo =
                                (SpanElementInfo) mFormatterListener.getElementInfo( caretPosition.getContentView() );
                            treePosition = new TreePosition(
                                element, (elementInfo == null ? 0 : elementInfo.mOffset) + offset );
                        }
                    }
                }
                // A buffered style change is dropped as soon as the caret lands on a different
                // position.
                if ( !treePosition.equals( mCaret.getPosition() ) )
                {
                    mChangeStyleValue = null;
                }
                updateCaret( treePosition, caretPosition, caretHidden, element );
                evaluateCaretRowIndex();
                resolveCurrentPart( element );
                updateSelectionStyles( element );

                // The previous auto-scroll flag is read before it is reset to true. The event
                // carries the old value, so a suppressed scroll applies to this one move only.
                boolean autoScroll = mCaret.isAutoScroll();
                if ( !autoScroll )
                {
                    mCaret.setAutoScroll( true );
                }

                if ( fireEvent )
                {
                    fireCaretPositionChanged( caretPosition, autoScroll );
                }
            }
            // The position was moved to an adjacent view
            else
            {
                setCaretPosition( newTreePosition, clearSelection, fireEvent );
            }
        }
    }

    private void updateCaret( TreePosition treePosition, CaretPosition caretPosition, boolean caretHidden,
        Element element )
    {
        int offset = treePosition.getOffset();
        // The MIN/MAX sentinels mean "start" and "end" of the span and are turned into real
        // offsets before storing. MIN becomes 0, and MAX becomes the span length for the current
        // instance, for example 12.
        if ( (offset == Integer.MIN_VALUE || offset == Integer.MAX_VALUE) && element instanceof Span )
        {
            int length = ((Span) element).length( getCurrentInstance() );
            offset = offset == Integer.MIN_VALUE ? 0 : length;
            treePosition = new TreePosition( treePosition, offset, treePosition.isInclusive() );
        }
        mCaret.setPosition( treePosition );
        mCurrentView = caretPosition.getContentView();
        mCaret.setHidden( caretHidden );
        // Remembers which repetition of the view holds the caret. setCaretPosition uses it to
        // choose among repeated views of the same element.
        mCaret.setRepeatedViewIndex( getContentViewIndex( mCurrentView ) );
        mCaret.setViewPosition( new ViewTreePosition( mCurrentView, caretPosition.getOffset() ) );
    }

    protected TreePosition checkSpanEnd( TreePosition treePosition, ContentView contentView, int offset )
    {
        // if the offset is the start of the view in reading direction, choose the end of the adjacent view
        int skipOnOffset = contentView.getReadingDirectionStartOffset();
        // At the reading-direction start of a non-empty view, the caret is moved to the end of the
        // preceding view on the same line. In an RTL line that is index + 1, otherwise index - 1.
        // This is skipped when the view's direction is opposite to its paragraph's.
        if ( offset == skipOnOffset && !contentView.isEmpty() && !contentView.isRtlOppositeToParagraph() )
        {
            LineView lineView = ViewFinder.getParentLineView( contentView );

            // check if there is an additional view on this line
            int contentViewIndex = lineView.getChildIndex( contentView );
            int additionalIndex = lineView.isRtl() ? contentViewIndex + 1 : contentViewIndex - 1;

            if ( additionalIndex >= 0 && additionalIndex < lineView.getChildCount() )
            {
                ParentedView additionalView = lineView.getChild( additionalIndex );
                if ( additionalView instanceof ContentView )
                {
                    // The caret moves only if the adjacent view is at least as editable. A tie,
                    // including both views being non-editable, also moves it.
                    if ( compareEditRights( contentView, additionalView ) <= 0 )
                    {
                        contentView = (ContentView) additionalView;
                        mCaret.setRepeatedViewIndex( getContentViewIndex( contentView ) );
                        CaretPosition caretPosition =
                            new CaretPosition( contentView, contentView.getReadingDirectionEndOffset(),
                                contentView.getReadingDirectionStartOffsetMpt() );
                        treePosition = calculateTreePosition( caretPosition );
                    }
                }
            }
        }

        return treePosition;
    }

    /**
     * Returns 1 when the current view has the better edit right, -1 when the adjacent view has,
     * and 0 on a tie. If the adjacent view has no element info or instance, the result is 1 and
     * the caret stays. If only the current view lacks it, the result is -1 and the caret moves.
     */
    private int compareEditRights( ParentedView contentView, ParentedView additionalView )
    {
        ElementInfo currentInfo = getElementInfo( contentView );
        ElementInfo nextInfo = getElementInfo( additionalView );

        if ( nextInfo == null || nextInfo.getCurrentInstance() == null )
        {
            return 1;
        }
        else if ( currentInfo == null || currentInfo.getCurrentInstance() == null )
        {
            return -1;
        }

        boolean currentAllowed =
            currentInfo.getCurrentInstance().getPart().isAllowed( mUserRoles, PartOperation.EDIT );

        boolean nextAllowed =
            nextInfo.getCurrentInstance().getPart().isAllowed( mUserRoles, PartOperation.EDIT );

        return (currentAllowed) ? ((nextAllowed) ? 0 : 1) : ((nextAllowed) ? -1 : 0);
    }

    private void resolveCurrentPart( Element element )
    {
        Part currentPart = ElementFinder.getParentPart( element );
        Part currentExtensionParentPart = ElementFinder.getExtensionParentPart( element );

        // The part change is checked against the stored fields before they are overwritten below.
        checkPartChange( mCurrentPart, currentPart, mCurrentExtensionParentPart, currentExtensionParentPart );
        if ( mActionManager.isForceEditStateResolving() )
        {
            mActionManager.updateEditActions( element, mUserRoles,
                getSelectedElements( mTextSelectionHandler.getTextSelection() ) );
        }
        checkModelSelected( !mShowingModelPreview, element, currentExtensionParentPart, mCurrentExtensionParentPart );
        // During model preview the stored current parts stay fixed, so later changes are compared
        // with the last non-preview part. The selected part element is updated in every case.
        if ( !mShowingModelPreview )
        {
            mCurrentPart = currentPart;
            mCurrentExtensionParentPart = currentExtensionParentPart;
        }

        mSelectedPartElement = currentPart;
    }

    protected void checkPartChange( Part oldPart, Part newPart, Part oldExtensionParentPart,
        Part newExtensionParentPart )
    {
        // Notify if the part or the extension parent part has changed
        if ( oldPart != newPart || oldExtensionParentPart != newExtensionParentPart )
        {
            // Only the parts are passed. A change of the extension parent part alone fires with
            // old and new part possibly equal.
            firePartChanged( oldPart, newPart );
        }
    }

    void handleDeletion( Object ruleEntry )
    {
        if ( isImageSelected() )
        {
            handleImageDeletion();
        }
        else
        {
            // Only Boolean.TRUE enables the rule flag; null or any other value counts as false.
            handleTextDeletion( Boolean.TRUE.equals( ruleEntry ) );
        }
    }

    private void handleSelectionDeletion( Object ruleEntry ) throws OperationFailedException
    {
        // When resolving is enabled, the selection is checked against the user roles first. Any
        // return before the try block deletes nothing and leaves the part resolve operation
        // unchecked.
        if ( isResolvingEnabled() )
        {
            TextSelection textSelection = mTextSelectionHandler.getTextSelection();

            Span start = (Span) textSelection.getStartPosition().resolve( getRoot() );
            Span end = (Span) textSelection.getEndPosition().resolve( getRoot() );
            if ( start == null || end == null )
            {
                return;
            }

            String[] userRoles = UserRolesContext.getUserRolesFromContext();
            // If both ends are editable, the part walk below is skipped.
            if ( !(start.canBeEdited( userRoles ) && end.canBeEdited( userRoles )) )
            {
                PartRef partRef = ElementFinder.getParentPartRef( start );

                boolean selectedCompleteVisibleSpan = false;
                if ( partRef != null )
                {
                    // The start counts as allowed when the selection begins exactly at the visible
                    // start of its part reference, which means the whole referenced part is
                    // selected.
                    TreePosition[] visibleStartEnd = ElementFinder.getVisibleContentStartEnd( partRef,
                        start.getTranslationLanguage(), true );
                    selectedCompleteVisibleSpan = textSelection.getStartPosition().equals(
                        visibleStartEnd[0] );
                }

                if ( !selectedCompleteVisibleSpan && !start.canBeEdited( userRoles ) )
                {
                    return;
                }
                else
                {
                    ElementFindingVisitor finder = new ElementFindingVisitor(
                        start.getTranslationLanguage() );

                    // Walks spans from start to end and keeps the outermost part reference met. A
                    // new reference replaces the stored one only if it does not lie inside it.
                    // Running out of spans before reaching end aborts.
                    while ( start != end )
                    {
                        start = (Span) finder.findNextElement( start, true, VisitorTarget.BOTH );
                        if ( start == null )
                        {
                            return;
                        }

                        PartRef next = ElementFinder.getParentPartRef( start );

                        if ( next != null && partRef == null )
                        {
                            partRef = next;
                        }
                        else if ( next != null )
                        {
                            if ( next != partRef )
                            {
                                if ( !new TreePosition( partRef ).isInParentTreeOf(
                                    new TreePosition( next ) ) )
                                {
                                    partRef = next;
                                }
                            }
                        }
                    }

                    // A non-editable end is accepted only when the selection ends exactly at the
                    // visible end of the found part reference.
                    if ( !end.canBeEdited( userRoles ) )
                    {
                        if ( partRef == null || !textSelection.getEndPosition().equals(
                            ElementFinder.getVisibleContentStartEnd( partRef, end.getTranslationLanguage() )[1] ) )
                        {
                            return;
                        }
                    }

                    // check the parts between the common parent of the selection ends and the found part reference
                    TreePosition closestCommonParent = TreePosition.getClosestCommonParent(
                        textSelection.getStartPosition(), textSelection.getEndPosition() );
                    Element element = closestCommonParent.resolve( mDocument );
                    Part parentPart = ElementFinder.getParentPart( element );
                    PartRef parentRef;
                    // Climbs from the part at the closest common parent up to the found reference.
                    // Each part on the way must be editable or removable, otherwise nothing is
                    // deleted.
                    while ( parentPart != null )
                    {
                        parentRef = parentPart.getParent();
                        if ( !(parentPart.canBeEdited( userRoles ) || parentPart.canBeRemoved( userRoles,
                            textSelection.getStartPositionInstance() )) )
                        {
                            return;
                        }
                        else if ( parentRef == partRef )
                        {
                            break;
                        }
                        parentPart = ElementFinder.getParentPart( parentRef );
                    }
                }
            }

            // The part resolve operation is stored before deleting. The finally block checks it
            // even if the deletion throws.
            mPartResolveOperation = resolveParts( null, null );
        }

        try
        {
            handleDeletion( ruleEntry );
        }
        finally
        {
            checkPartResolveOperation();
        }
    }

}
