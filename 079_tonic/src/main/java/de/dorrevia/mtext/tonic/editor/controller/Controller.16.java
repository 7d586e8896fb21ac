package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.format.Formatter;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfiguration;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainerProvider;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler, UndoManager.UndoAffectedRefResourcesProvider
{

    protected Document                          mDocument;

    /**
     * AWT independent document anchor view object.
     */
    private DocumentView                        mDocumentView;

    /**
     * Instance that creates formatter instances.
     */
    private final FormatterFactory              mFormatterFactory;

    /**
     * Observer capturing formatter events such as line formatting progress.
     */
    protected final ControllerFormatterListener mFormatterListener    = createFormatterEventListener();

    /**
     * Characters found by the last resolveSpecialCharacters pass. Filled only while special
     * characters are shown.
     */
    private final Set<SpecialCharacter>         mSpecialCharacters    = new HashSet<>();

    /**
     * This object bundles state information about the caret. The position (leaf and index),
     * Par properties, span properties etc.
     */
    private final Caret                         mCaret                = new Caret();

    /**
     * Reference to the component that is currently in focus and that will receive keyboard events.
     */
    private ContentView                         mCurrentView;

    /**
     * Reference to the module instance that takes care of line formatting.
     */
    private Formatter                           mFormatter;

    /**
     * Changed in place by showSpecialCharacters and then passed to the formatter again.
     */
    protected final FormatterConfiguration                  mFormatterConfiguration;

    // ==============
    // Style
    // ------------------------------

    /**
     * This instance is used to merge the Span properties and any newly set properties
     * that must happen when no text is selected.
     */
    private SpanStyle.Builder                    mChangeStyleValue;

    // ==============
    // Text Selection
    // ------------------------------

    protected final TextSelectionHandler                   mTextSelectionHandler = new TextSelectionHandler(this);

    /**
     * Foundation GUI framework related communication.
     */
    protected final ActionStateManager               mActionManager;

    /**
     * Moves the given position out of a field label that does not contain the current view,
     * continuing in the navigation direction until no such label is hit.
     */
    protected ViewTreePosition skipFieldLabelPosition(final ViewTreePosition position, final boolean next, final boolean wordNavigation)
    {
        // A null position passes through unchanged, which also ends the recursion below.
        if (position == null)
            return null;

        final ContentView view = position.resolveContentView(mDocumentView);
        final ParentedView container = ViewFinder.getLabelContainer(view);
        // A label is skipped only when it is not the container of the current view. Inside the
        // focused label's own container the position is kept unchanged.
        if (container != null && container != ViewFinder.getLabelContainer(mCurrentView))
        {
            final InlineFieldView field = ViewFinder.findFirstView(container.getParent(),
                    InlineFieldView.class, VisitorTarget.BOTH, false);
            final boolean neighbours = ViewFinder.textNeighbours(mCurrentView, field, next);

            // Offset 0 or 1 inside the field, chosen by direction and by whether the field is the
            // text neighbour of the current view: forward and not neighbours gives 0, backward and
            // neighbours gives 0, every other case gives 1.
            final int offset = (next && !neighbours) || (!next && neighbours) ? 0 : 1;
            ViewTreePosition returnPosition = new ViewTreePosition(field, offset);
            final int compare = returnPosition.compareTo(position);
            // The candidate must lie strictly beyond the start position in the navigation
            // direction. If it does not, the position jumps to the far end of the label (its last
            // view going forward, its first going backward) and steps one text position past it.
            if ((next && compare <= 0) || (!next && compare >= 0))
            {
                final ContentView labelView = next ? ViewFinder.findLastView(container.getParent(),
                        ContentView.class, VisitorTarget.BOTH, false)
                        : ViewFinder.findFirstView(container.getParent(), ContentView.class,
                                VisitorTarget.BOTH, false);
                returnPosition = getNextTextPosition(
                        new ViewTreePosition(labelView, next ? labelView.length(true) : 0),
                        next);
            }
            final ViewTreePosition common = ViewTreePosition.getClosestCommonParent(position,
                    returnPosition);
            // A closest common parent that is a LineView means both positions share a line, so one
            // more word or text step is taken from the new position.
            if (common.resolve(mDocumentView) instanceof LineView)
                returnPosition = wordNavigation ? getNextWordPosition(returnPosition, next)
                        : getNextTextPosition(returnPosition, next);

            // The result may land in another foreign label, so this repeats. It stops once the
            // position is null or lies outside any label container other than the one holding the
            // current view.
            return skipFieldLabelPosition(returnPosition, next, wordNavigation);
        }
        return position;
    }

    protected void showSpecialCharacters(final Boolean showSpecialCharacters)
    {
        // null toggles the current state. A non-null value is used as given.
        final boolean show = showSpecialCharacters == null ? !isShowSpecialCharacters() : showSpecialCharacters;

        // do only act if the value is different to the current state
        if (show != mFormatterConfiguration.isRenderFormatterSymbols())
        {
            mFormatterListener.setShowSpecialCharacters(show);
            // Change the configuration object used by the formatter
            // and trigger a reformat.
            mFormatterConfiguration.setRenderFormatterSymbols(show);
            // The configuration must be changed before it is handed to the formatter and before
            // the reformat, or the reformat would use the old symbol setting.
            mFormatter.updateConfiguration(mFormatterConfiguration);
            fireShowFormatterSymbols(show);
            reformatDocument(true);
        }
    }

    public boolean isShowSpecialCharacters()
    {
        return mFormatterConfiguration.isRenderFormatterSymbols();
    }

    private void resolveSpecialCharacters(final boolean searchThroughDocument)
    {
        if (isShowSpecialCharacters())
        {
            // The set is rebuilt on every pass, so a search limited to the caret's Par replaces
            // the earlier document-wide result.
            mSpecialCharacters.clear();

            final FontMetricsContainerProvider fontMetricsContainerProvider = new FontMetricsContainerProvider(
                    mFormatterFactory.getFontMetricsManager());
            final SpecialCharacterVisitor visitor = new SpecialCharacterVisitor(fontMetricsContainerProvider);
            // Start visiting with the whole document or only with the Par container
            // of the caret position.
            final ParentedView root = searchThroughDocument ? mDocumentView
                    : ViewFinder.getParentView(
                            mCaret.getViewPosition().resolve(mDocumentView), ParView.class);

            mSpecialCharacters.addAll(visitor.findSpecialCharaters(root));
            fireSpecialCharactersFound(searchThroughDocument);
        }
        // Runs even when special characters are hidden, so the action's selected state also
        // follows the off state.
        mActionManager.setActionSelectedState(ActionCode.SHOW_SPECIAL_CHARACTERS, isShowSpecialCharacters());
    }

    // ==============
    // Private methods
    // ------------------------------

    /**
     * Changes the style of the selected spans or of the span at the caret position.
     *
     * @param actionCode
     *            the action code that led to the style change
     * @param data
     *            the new style value
     * @param font
     *            whether only the font handling is to be applied
     */
    private void changeSpanStyle(final ActionCode actionCode, final Object data, final boolean font)
            throws OperationFailedException
    {
        // Do we have a text selection?
        if (mTextSelectionHandler.isSelected())
        {
            changeSpanStyleOnTextSelection(mTextSelectionHandler.getTextSelection(), actionCode,
                    data);
        }
        else
        {
            showCaret(true);

            // Get the span at the current caret position.
            final Span span = getCurrentSpan();
            // If the caret is not at a particular span it makes no sense
            // to update the span style.
            if (span == null)
                return;

            // First call with a new span? Get span style from current span.
            if (mChangeStyleValue == null)
            {
                // The builder is created only while it is null, so later changes without a
                // selection are merged into the same pending style instead of being re-read from
                // the span.
                mChangeStyleValue = getSpanStyleBuilderFromCurrentPosition();
                extractSpanFontProperties(span, mChangeStyleValue);
            }

            if (!font)
                updateSpanStyleChangeValue(actionCode, data, true,
                        ((SpanStyle) mChangeStyleValue.getBuiltInstance())
                                .getLocalPropertyValues());

            // The font state and the properties view selection font are updated both when font is
            // set and when it is not.
            updateFont(actionCode, data);

            // Update the UI components
            mActionManager.updateProperties(
                    ((SpanStyle) mChangeStyleValue.getBuiltInstance()).getLocalPropertyValues(),
                    ActionStateManager.WatchedStyle.SPAN_STYLE);
        }
    }

	private void updateFont(final ActionCode fontChangeAction, final Object data) throws OperationFailedException
	{
		// Process the parameter: depending on the font style action,
		// the parameter value must be used or the actual state inverted.
		boolean change = true;
		// CHANGE_FONT_STYLE toggles against the pending style. If it already has the given style,
		// change becomes false and the style is removed. Every other action always applies its
		// value.
		if (fontChangeAction == ActionCode.CHANGE_FONT_STYLE)
		{
			final FontStyleValue styleValue = ((SpanStyle) mChangeStyleValue.getBuiltInstance()).getFontStyle();
			change = !styleValue.hasStyle((FontStyle) data);
		}

		updateSpanStyleChangeValue(fontChangeAction, data, change,
				((SpanStyle) mChangeStyleValue.getBuiltInstance()).getLocalPropertyValues());

		// The Font is built after the update above, so it reflects the value just set.
		final Font font = new Font(((SpanStyle) mChangeStyleValue.getBuiltInstance()).getFontSize(),
				((SpanStyle) mChangeStyleValue.getBuiltInstance()).getFontFamily(),
				((SpanStyle) mChangeStyleValue.getBuiltInstance()).getFontStyle(),
				((SpanStyle) mChangeStyleValue.getBuiltInstance()).getBaseFontSize());

		// Update the selected font on the action manager (-> shown in
		// properties view).
		final Font activeFont = mFormatterFactory.getFontMetricsManager().getFontWithAlias(font);
		// The properties view gets the font as resolved through its alias, not the font built from
		// the raw style values.
		mActionManager.setSelectionFont(activeFont);
	}

    /**
     * Seeds the pending builder with the span's font so that font changes start from the span's
     * current font values.
     */
    private void extractSpanFontProperties(final Span span, final SpanStyle.Builder result)
    {
        final SpanStyle style = (SpanStyle) span.getStyle();
        ((SpanStyle) result.getBuiltInstance()).setProperty(TextFontProperties.FONT_SIZE, style.getFontSize());
        ((SpanStyle) result.getBuiltInstance()).setProperty(TextFontProperties.FONT_FAMILY, style.getFontFamily());
        ((SpanStyle) result.getBuiltInstance()).setProperty(TextFontProperties.FONT_STYLE, style.getFontStyle());
        ((SpanStyle) result.getBuiltInstance()).setProperty(TextFontProperties.BASE_FONT_SIZE, style.getBaseFontSize());
    }

    /**
     * Writes the span's four font properties into result, replacing any earlier values for those
     * keys.
     */
    private void extractSpanFontProperties(final Span span, final PropertyValues result)
    {
        final SpanStyle style = (SpanStyle) span.getStyle();
        result.put(TextFontProperties.FONT_SIZE, style.getFontSize());
        result.put(TextFontProperties.FONT_FAMILY, style.getFontFamily());
        result.put(TextFontProperties.FONT_STYLE, style.getFontStyle());
        result.put(TextFontProperties.BASE_FONT_SIZE, style.getBaseFontSize());
    }

    private void changeSpanStyleOnTextSelection(final TextSelection selection, final ActionCode actionCode, final Object data)
            throws OperationFailedException
    {
        // During the operation there may occur errors (or result in
        // empty operations...). operation.undo() must be called
        // to undo a broken operation.
        ComplexOperation operation = null;

        // True: change should be applied.
        // False: change shouldn't be applied (e.g. deactivation)
        boolean change = true;

        TextSelection textSelection = selection;
        // The font style toggle is decided once for the whole selection. change is false only when
        // haveSameFontStyle reports true for this style, so the style is then cleared on every
        // span instead of being applied.
        if (actionCode == ActionCode.CHANGE_FONT_STYLE)
            change = !mTextSelectionHandler.haveSameFontStyle((FontStyle) data);

        // This pairs with fireAfterOperationExecute in the finally block, which also runs on the
        // early return and on exceptions.
        fireBeforeOperationExecute();
        try
        {
            // The splitted text selection may consists of ContentText segments
            // residing in different Spans. The style operation must be applied
            // on all Par segments.
            // First split the text selection and get the resulting text selection.
            if(textSelection.isTableSelection(mDocument))
            {
                // Table selections are not split. An empty complex operation is executed instead,
                // so the code below has an operation to add to and a selection to read.
                operation = new ComplexOperation(false, textSelection, textSelection);
                operation.execute(mDocument);
            }
            else
            {
                operation = getElementOperator().splitText(textSelection);
            }
            // Splitting moves boundaries, so the selection produced by the operation replaces the
            // one passed in.
            textSelection = operation.getTextSelection();

            final List<Span> spans = mTextSelectionHandler.getSelectedSpans(textSelection, true);

            if (spans.isEmpty())
            {
                // Undo and reformat are needed only when the split actually changed the document.
                if (!operation.isEmpty())
                {
                    // The init split operation did an actual text split although
                    // no span was chosen in style change -> undo the operation.
                    operation.undo(mDocument);
                    // Must be reverted also on the view level. Calling reformatDocument()
                    // will do this.
                    // TODO: implement without reformatDocument().
                    reformatDocument(true, false);
                }
                return;
            }

            // One PropertyValues is reused for all spans. Per span, only the four font keys are
            // overwritten by extractSpanFontProperties before the change value is merged in.
            PropertyValues props = new PropertyValues();
            // Apply the operation on every selected text component.
            for (final Span span : spans)
            {
                // The new style value may depend on the span's current
                // style. So the new style value instance must be adapted
                // for every span.
                extractSpanFontProperties(span, props);
                updateSpanStyleChangeValue(actionCode, data, change, props);

                final Operation op = span.getStyleChangeOperation(props);
                if (op != null)
                {
                    // Each span operation runs at once and is then added to the complex operation,
                    // so undoing the complex operation on failure reverts the spans already
                    // changed.
                    op.execute(mDocument);
                    operation.addOperation(op);
                }
            }
            // This is reached only when every span succeeded. An exception in the loop skips it
            // and undoes what has run.
            addExecutedOperation(operation, null);
        }
        catch (OperationFailedException ex)
        {
            // In case of an error on text segment's fonts in a text selection,
            // return to a the previous state.
            if (operation != null)
                operation.undo(mDocument);
            // The document is rolled back before the exception propagates, so the caller sees the
            // state from before the split.
            throw ex;
        }
        finally
        {
            fireAfterOperationExecute();
        }
    }

    private <T, X extends PropertyGroup, E extends ContentElement> void changeStyleProperty(final Class<E> elementClass, final AbstractStyle.BuilderFactory styleBuilderFactory, final Property<T, X> property, final T data)
            throws OperationFailedException
    {
        changeStyleProperty(elementClass, styleBuilderFactory, property, data, false);
    }

    private <T, X extends PropertyGroup, E extends ContentElement> void changeStyleProperty(final Class<E> elementClass, final AbstractStyle.BuilderFactory styleBuilderFactory, final Property<T, X> property, final T data, boolean allowNullData)
            throws OperationFailedException
    {
        // null data is ignored unless explicitly allowed. The four-argument overload never allows
        // it.
        if (data == null && !allowNullData)
            return;

        // Nothing to change without a current view, unless an image is selected.
        if (mCurrentView == null && !mCaret.isImageSelected(mDocument))
            return;

        final List<E> elements = mTextSelectionHandler.getSelectedElements(elementClass);

        final TextSelection textSelection = mTextSelectionHandler.getTextSelection();
        final ComplexOperation complexChangeOperation = new ComplexOperation(false, textSelection, textSelection);
        for (final E element : elements)
        {
            // The per-element operations are only collected here. They run together in
            // executeOperation below.
            final Operation operation = element.changeStyleProperty(mCaret.getPosition(),
                    styleBuilderFactory, property, data);
            complexChangeOperation.addOperation(operation);
        }
        // Without a text selection the complex operation is unwound before execution.
        executeOperation(textSelection == null
                            ? complexChangeOperation.unwind()
                            : complexChangeOperation);

        // If the operation was 'cancelled' (denial because of invalid parameters),
        // reset the action parameter to its previous value.
        if (!complexChangeOperation.isExecuted())
        {
            // Only the three indent properties reset an action parameter. Any other property
            // leaves the UI unchanged.
            checkRevertedChangeStylePropertyOperation(property);
        }
    }

    private <E extends ContentElement> void changeStyleProperties(final Class<E> elementClass, final Property[] properties, final Object[] data)
            throws OperationFailedException
    {
        // Nothing to change without a current view, unless an image is selected.
        if (mCurrentView == null && !mCaret.isImageSelected(mDocument))
            return;

        final List<E> elements = mTextSelectionHandler.getSelectedElements(elementClass);

        final TextSelection textSelection = mTextSelectionHandler.getTextSelection();
        final ComplexOperation complexChangeOperation = new ComplexOperation(false, textSelection, textSelection);
        for (final E element : elements)
        {
            // properties and data are parallel arrays. data must hold at least as many entries as
            // properties, or indexing fails.
            for (int i = 0; i < properties.length; i++)
            {
                final Operation operation = element.changeStyleProperty(mCaret.getPosition(), null, properties[i],
                        data[i]);
                complexChangeOperation.addOperation(operation);
            }
        }
        // Without a text selection the complex operation is unwound before execution.
        executeOperation(textSelection == null
                ? complexChangeOperation.unwind()
                : complexChangeOperation);

        // If the operation was 'cancelled' (denial because of invalid parameters),
        // reset the action parameter to its previous value.
        if (!complexChangeOperation.isExecuted())
        {
            // Every property of the batch is checked, since the whole complex operation was
            // refused.
            for (final Property property : properties)
                checkRevertedChangeStylePropertyOperation(property);
        }

    }

    private <T, X extends PropertyGroup> void checkRevertedChangeStylePropertyOperation(final Property<T, X> property)
    {
        if (AlignIndentProperties.FIRST_INDENT == property)
        {
            UnitValue v = mTextSelectionHandler.getSelectionParStyle().getFirstIndent();
            mActionManager.setActionParameter(ActionCode.CHANGE_PAR_FIRST_INDENT, v);
        }
        else if (AlignIndentProperties.LEFT_INDENT == property)
        {
            UnitValue v = mTextSelectionHandler.getSelectionParStyle().getLeftIndent();
            mActionManager.setActionParameter(ActionCode.CHANGE_PAR_LEFT_INDENT, v);
        }
        else if (AlignIndentProperties.RIGHT_INDENT == property)
        {
            UnitValue v = mTextSelectionHandler.getSelectionParStyle().getRightIndent();
            mActionManager.setActionParameter(ActionCode.CHANGE_PAR_RIGHT_INDENT, v);
        }
    }

    private void insertHyperlink(final Object data) throws OperationFailedException
    {
        // The value is wrapped in double quotes to form a STRING script literal: data x gives "x".
        // data must not be null.
        final String dataString = '"' + data.toString() + '"';
        if (mCaret.isImageSelected(mDocument))
        {
            final ContentElement contentElement = (ContentElement) mCaret.getPosition().resolve(
                    mDocument);
            // If the caret does not resolve to an Image, nothing is changed.
            if (contentElement instanceof Image)
            {
                final Operation operation = ((Image) contentElement).setHyperlink(new Script(
                        dataString, null, ScriptType.STRING));
                executeOperation(operation);
            }
        }
        else
        {
            setSpanHyperlink(dataString);
        }
    }

    private void setSpanHyperlink(final String hyperlinks) throws OperationFailedException
    {
        if (mTextSelectionHandler.isSelected())
        {
            TextSelection selection = mTextSelectionHandler.getTextSelection();
            ComplexOperation operation = null;

            fireBeforeOperationExecute();
            try
            {
                // The splitted text selection may consists of ContentText segments
                // residing in different Spans. The operation must be applied
                // on all Par segments.
                // First split the text selection and get the resulting text selection.
                if(selection.isTableSelection(mDocument))
                {
                    operation = new ComplexOperation(false, selection, selection);
                    operation.execute(mDocument);
                }
                else
                {
                    operation = getElementOperator().splitText(selection);
                }
                selection = operation.getTextSelection();

                final List<Span> spans = mTextSelectionHandler.getSelectedSpans(selection, true);

                // Same rule as for style changes: with no span selected, a split that changed the
                // document is undone and the view rebuilt.
                if (spans.isEmpty())
                {
                    if (!operation.isEmpty())
                    {
                        // The init split operation did an actual text split although
                        // no span was chosen -> undo the operation.
                        operation.undo(mDocument);
                        // Must be reverted also on the view level. Calling reformatDocument()
                        // will do this.
                        // TODO: implement without reformatDocument().
                        reformatDocument(true, false);

                    }
                    return;
                }

                // Apply the operation on every selected text component.
                for (final Span span : spans)
                {
                    final Operation op = span
                            .setHyperlink(new Script(hyperlinks, null, ScriptType.STRING));
                    if (op != null)
                    {
                        op.execute(mDocument);
                        // Executed first, then recorded, so the undo in the catch block also
                        // reverts spans already linked.
                        operation.addOperation(op);
                    }
                }
                addExecutedOperation(operation, null);
            }
            catch (OperationFailedException ex)
            {
                // In case of an error on text segments in a text selection,
                // return to a the previous state.
                if (operation != null)
                    operation.undo(mDocument);
                // The document is restored before rethrowing.
                throw ex;
            }
            finally
            {
                fireAfterOperationExecute();
            }
        }
        else
        {
            // Without a selection only the span at the caret gets the hyperlink. No span there
            // means no change.
            final Span span = getCurrentSpan();
            if (span != null)
            {
                final Operation operation = span.setHyperlink(new Script(hyperlinks, null,
                        ScriptType.STRING));
                executeOperation(operation);
            }
        }
    }

    private <T, X extends PropertyGroup, E extends ContentElement> void changeImageStyle(
            final Property<T, X> stylePropertyName, final T data, boolean allowNullData) throws OperationFailedException
    {
        // The image check comes before the null check, so without a selected image nothing happens
        // whatever data holds.
        if (!mCaret.isImageSelected(mDocument))
            return;

        if (!allowNullData && data == null)
            return;

        final ContentElement contentElement = (ContentElement) mCaret.getPosition().resolve(
                mDocument);
        // The caret position must resolve to a ContentElement. The cast fails otherwise.
        final Operation operation = contentElement.changeStyleProperty(mCaret.getPosition(), null,
                stylePropertyName, data);
        executeOperation(operation);
    }

    private void setImageOriginalSizeProperty() throws OperationFailedException
    {
        final TreePosition position = mCaret.getPosition();
        final ContentElement contentElement = (ContentElement) position.resolve(mDocument);
        final TextSelection selection = mTextSelectionHandler.getTextSelection();
        // changes the stretch property to 'original size' and removes all width and height
        // properties.
        ComplexOperation operation = new ComplexOperation(false, selection, selection);
        // The stretch mode and the removal of both dimensions go into one complex operation, so
        // they are executed together.
        operation.addOperation(contentElement.changeStyleProperty(mCaret.getPosition(), null,
                StretchProperties.STRETCH, Stretch.ORIGINAL_SIZE));
        operation.addOperation(contentElement.changeStyleProperty(mCaret.getPosition(), null,
                StretchProperties.HEIGHT, null));
        operation.addOperation(contentElement.changeStyleProperty(mCaret.getPosition(), null,
                StretchProperties.WIDTH, null));

        executeOperation(operation);
    }

    @SuppressWarnings("rawtypes")
    private void setImageWidthOrHeightProperty(Property property, UnitValue data) throws OperationFailedException
    {
        final TreePosition position = mCaret.getPosition();
        final ContentElement contentElement = (ContentElement) position.resolve(mDocument);
        final TextSelection selection = mTextSelectionHandler.getTextSelection();

        final ComplexOperation operation = new ComplexOperation(false, selection, selection);

        Stretch stretch = null;
        // A style-less element is treated like a null stretch.
        if (contentElement.getStyle() != null)
        {
            stretch = ((StretchPropertyGroup) contentElement.getStyle()).getStretch();
        }
        // If the stretch property is originalSize or null, change it to keep aspect ratio
        // (or back to original size when the value is removed).
        if (stretch == null || stretch == Stretch.ORIGINAL_SIZE)
        {
            // Setting a dimension switches an original-size image to KEEP_ASPECT_RATIO. Clearing
            // it keeps ORIGINAL_SIZE. The stretch change is added before the dimension change.
            Object value = (data != null) ? Stretch.KEEP_ASPECT_RATIO : Stretch.ORIGINAL_SIZE;
            operation.addOperation(contentElement.changeStyleProperty(mCaret.getPosition(), null,
                    StretchProperties.STRETCH, value));
        }
        operation.addOperation(contentElement.changeStyleProperty(mCaret.getPosition(), null,
                property, data));

        // Unlike the other image changes, this operation is always unwound, whether or not text is
        // selected.
        executeOperation(operation.unwind());
    }

    private void changeParStyle(final ActionCode actionCode, final Object data)
            throws OperationFailedException
    {
        final TextSelection selection = mTextSelectionHandler.getTextSelection();
        final ComplexOperation operation = new ComplexOperation(false, selection, selection);

        final List<Par> pars = mTextSelectionHandler.getSelectedPars();
        for (final Par par : pars)
        {
            // The change value is computed per Par, because getParStyleChangeValue receives the
            // Par and may depend on its current style.
            final Operation op = par.getStyleChangeOperation(mCaret.getPosition(),
                    getParStyleChangeValue(actionCode, par, data));
            operation.addOperation(op);
        }
        // Without a text selection the operation is unwound before execution, as in the style
        // property changes.
        executeOperation(selection == null
                ? operation.unwind()
                : operation);
    }

}
