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
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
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

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
		UndoManager.UndoAffectedRefResourcesProvider {
	private String[] mUserRoles = UserRolesContext.EMPTY;

	protected Document mDocument;

	private final FormatterFactory mFormatterFactory;

	protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();

	protected ContentRenderer mRenderer;

	private final Caret mCaret = new Caret();

	private ContentView mCurrentView;
	private Part mCurrentPart;
	private Part mCurrentExtensionParentPart;

	private SpanStyle.Builder mChangeStyleValue;

	protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

	protected final ActionStateManager mActionManager;

	private AbstractPart mSelectedPartElement;

	/**
	 * Operation resolving the parts, set before a selection is deleted and checked afterwards.
	 */
	protected Operation mPartResolveOperation;

	private CellProcessor mCellProcessor;
	private ParProcessor mParProcessor;

	protected boolean mShowingModelPreview;

	protected TextInsertionChecker mTextInsertionChecker;

	/**
	 * Updates the action states, the selection font and the selection styles for the given element.
	 *
	 * @param currentElement the element at the caret
	 */
	void updateSelectionStyles(Element currentElement) {
		// Push a lazy style constants context only when none is registered, and remember that we
		// did. The finally block pops only that one, so a context pushed by a caller stays in
		// place.
		boolean constantsContextAdded = false;
		if (ContextRegistry.getInstance().get(Constants.StyleConstantsContext.class) == null) {
			Constants.StyleConstantsContext context = new Constants.LazyStyleConstantsContext(mDocument.getRoot());
			ContextRegistry.getInstance().push(Constants.StyleConstantsContext.class, context);
			constantsContextAdded = true;
		}
		try {
			Font font = mTextSelectionHandler.getSelectionFont();

			TreePosition position = mCaret.getPosition();
			Element element = position.resolve(mDocument);
			// Without a selection font, the font is derived from the style of the span at the
			// caret.
			if (font == null && element instanceof Span) {
				font = Font.createFont(((Span) element).getStyle());
			}

			Element relatedElement = null;
			// For an inline field view, the related element is the span item the field stands for,
			// looked up by the view's span item id.
			if (mCurrentView instanceof InlineFieldView) {
				relatedElement = (Element) ((Span) element).findSpanItemById(mCurrentView.getSpanItemId(), true);
			}
			mActionManager.setCurrentElement(currentElement, mTextSelectionHandler, getDocumentLanguage(),
					relatedElement, getCurrentInstance());

			if (font != null) {
				// The font is mapped to its alias before use. That mapped font, not the raw one,
				// goes to both the action manager and the insertion checker.
				Font activeFont = mFormatterFactory.getFontMetricsManager().getFontWithAlias(font);
				mActionManager.setSelectionFont(activeFont);

				mTextInsertionChecker.setActiveFont(activeFont);
			}

			mActionManager.updateSelectionStyle(mTextSelectionHandler.getSelectionParStyle(),
					ActionStateManager.WatchedStyle.PAR_STYLE);
			mActionManager.updateSelectionStyle(mTextSelectionHandler.getSelectionSpanStyle(),
					ActionStateManager.WatchedStyle.SPAN_STYLE);
			mActionManager.updateSelectionStyle(mTextSelectionHandler.getSelectionContainerStyle(),
					ActionStateManager.WatchedStyle.CONTAINER_STYLE);
			mActionManager.updateSelectionStyle(mTextSelectionHandler.getSelectionCellStyle(),
					ActionStateManager.WatchedStyle.CELL_STYLE);
			List<Cell> selectedCells = mTextSelectionHandler.getSelectedCells();
			// With no selected cells, the cell border model is left as it was. Paragraph borders
			// below are always updated, even for an empty list.
			if (selectedCells != null && selectedCells.size() > 0) {
				// The cell processor is created lazily on the first cell selection and reused
				// after that.
				if (mCellProcessor == null) {
					mCellProcessor = new CellProcessor(selectedCells, getCurrentInstance());
				} else {
					if (mCellProcessor.selectionHasChanged(selectedCells)) {
						// A changed selection first resets the border model to null, then sets the
						// new model below. An unchanged selection only refreshes the processor.
						mActionManager.updateCellSelectionBorderModel(null);
						mCellProcessor.updateSelection(selectedCells, getCurrentInstance());
					} else {
						mCellProcessor.updateSelection(selectedCells, getCurrentInstance());
					}
				}
				mActionManager.updateCellSelectionBorderModel(mCellProcessor.getBorderModel());
			}

			List<Par> selectedPars = mTextSelectionHandler.getSelectedElements(Par.class);
			if (mParProcessor == null) {
				mParProcessor = new ParProcessor(selectedPars);
			} else {
				if (mParProcessor.selectionHasChanged(selectedPars)) {
					// Same reset-then-set order as for cells, so listeners see a changed paragraph
					// selection as a clear followed by the new model.
					mActionManager.updateParSelectionBorderModel(null);
					mParProcessor.updateSelection(selectedPars);
				} else {
					mParProcessor.updateSelection(selectedPars);
				}
			}
			mActionManager.updateParSelectionBorderModel(mParProcessor.getBorderModel());

			boolean numberingSelected = mTextSelectionHandler.isNumberingSelected();
			mActionManager.setActionSelectedState(ActionCode.CHANGE_NUMBERING_STYLE, numberingSelected);
		} finally {
			if (constantsContextAdded) {
				ContextRegistry.getInstance().pop(Constants.StyleConstantsContext.class);
			}
		}
	}

	public void setCaretPosition(TreePosition position, boolean selection) {
		setCaretPosition(position, selection, true);
	}

	protected void setCaretPosition(TreePosition position, boolean selection, boolean fireEvent) {
		// With the caret not shown, the position is only stored and the caret is shown. Nothing is
		// resolved against views.
		if (position != null && mCaret.isShow()) {
			Element element = position.resolveDefaultElement(mDocument);
			if (element instanceof AbstractImage || element instanceof AttachmentSection || element instanceof Chart) {
				// A chart has no views of its own to look up, so its parent is used instead.
				if (element instanceof Chart) {
					element = ((Chart) element).getParent();
				}
				ElementViewInfo info = mFormatterListener.getViewInfo(element);
				if (info != null) {
					List<ParentedView> viewList = info.getViews();
					if (!viewList.isEmpty()) {
						// The repeated view index is clamped to the view list. With 3 views, index
						// 5 gives view 2 and index -1 gives view 0.
						BoxView view = (BoxView) viewList.get(Math.min(viewList.size() - 1,
								Math.max(0, mCaret.getRepeatedViewIndex())));
						if (view != null && view.getChildCount() > 0) {
							ImageView imageView = ViewFinder.findFirstView(view, ImageView.class);
							if (imageView != null) {
								handleImagePosition(imageView, mCaret.isAutoScroll());
							}
						}
					}
				}
			} else {
				// correct the element and position
				Element localElement = element;
				TreePosition localPosition = position;
				if (!(localElement instanceof Span)) {
					// An offset of Integer.MAX_VALUE means the end of a non-span element. The
					// caret goes to whichever of the last span or last image comes later in tree
					// order.
					if (position.getOffset() == Integer.MAX_VALUE) {
						Span span = ElementFinder.findLastDomElement(element, Span.class, VisitorTarget.BOTH, true);
						Image image = ElementFinder.findLastDomElement(element, Image.class, VisitorTarget.BOTH, true);
						AbstractElement theLast = null;
						int offset = 0;
						// Nothing to place the caret on: keep the raw position and stop without
						// updating styles or firing events.
						if (span == null && image == null) {
							mCaret.setPosition(position);
							return;
						} else if (span != null && image == null) {
							Part part = ElementFinder.getParentPart(span);
							List<AbstractPartInstance> instances =
									mDocument.getPartInstanceIndex().getPartInstanceList(part);
							// The span length is measured for the first instance of its part, or
							// with null when the part has no instances.
							offset = span.length(instances.isEmpty() ? null : instances.get(0));
							theLast = span;
						} else if (span == null && image != null) {
							theLast = image;
							offset = Integer.MAX_VALUE;
						} else {
							// On a tie (compareTo not positive), the image wins.
							theLast = new TreePosition(span).compareTo(new TreePosition(image)) > 0 ? span : image;
							Part part = ElementFinder.getParentPart(theLast);
							List<AbstractPartInstance> instances =
									mDocument.getPartInstanceIndex().getPartInstanceList(part);
							offset = theLast instanceof Span ? ((Span) theLast).length(
									instances.isEmpty() ? null : instances.get(0)) : Integer.MAX_VALUE;
						}
						localElement = theLast;
						localPosition = new TreePosition(localElement, offset);
						// Ending on an image turns this into a selection of the image.
						selection = theLast instanceof Image;
					} else {
						Span span = findFirstSpanStartingAt(position, element);
						if (span == null) {
							// we have no span with given position: use the first one of the the whole tree
							span = (Span) new ElementFindingVisitor().findElement(getRoot().getRoot(), Span.class,
									false, -1, VisitorTarget.BOTH, true, false);
							// if there are no spans - leave
						}
						// Still no span anywhere in the tree. The raw position is kept, but the
						// current part and selection styles are still refreshed.
						if (span == null) {
							mCaret.setPosition(position);
							// update the current part
							resolveCurrentPart(element);
							updateSelectionStyles(element);
							return;
						}
						localElement = span;
						localPosition = new TreePosition(localElement);
					}
				}
				if (localElement instanceof Image) {
					ElementViewInfo info = mFormatterListener.getViewInfo(localElement);
					if (info != null) {
						List<ParentedView> viewList = info.getViews();
						BoxView view = (BoxView) viewList.get(Math.min(viewList.size() - 1,
								Math.max(0, mCaret.getRepeatedViewIndex())));
						if (view != null && view.getChildCount() > 0) {
							ImageView imageView = ViewFinder.findFirstView(view, ImageView.class);
							if (imageView != null) {
								// Unlike the image branch above, this always scrolls to the image,
								// whatever the caret's auto scroll flag says.
								handleImagePosition(imageView, true);
							}
						}
					}
				} else {
					// resolve the position
					boolean inclusive = localPosition.isInclusive();
					int repeatedViewIndex = mCaret.getRepeatedViewIndex();
					CaretPosition caretPosition = calculateCaretPosition(localPosition, inclusive, repeatedViewIndex);
					if (caretPosition != null) {
						resolveCaretPosition(localPosition, localElement, caretPosition, selection, fireEvent);
					} else {
						// If no caret position can be calculated, fall back to offset 0 of the
						// first content view. That view comes from the corrected element, else
						// from the original one. If that also fails, only the raw position is
						// stored.
						boolean processed = false;
						ContentView view = findFirstContentView(localElement);
						if (view == null) {
							view = findFirstContentView(element);
						}
						if (view != null) {
							caretPosition = new CaretPosition(view, 0, 0);
							processed = setCaretPosition(caretPosition, false);
						}
						if (!processed) {
							mCaret.setPosition(position);
						}
					}
				}
			}
		} else {
			// Just remember the original position
			if (position != null) {
				mCaret.setPosition(position);
			}
			mCaret.setShow(true);
		}
	}

	protected ContentView findFirstContentView(Element element) {
		return findFirstView(element, ContentView.class);
	}

	protected <T extends ParentedView> T findFirstView(Element element, Class<T> clazz) {
		return mFormatterListener.findFirstView(element, clazz);
	}

	protected Span findFirstSpanStartingAt(TreePosition position, Element element) {
		return ElementFinder.findFirstSpanStartingAt(element);
	}

	public void setCaretPosition(ContentView view, int offset) {
		// The pixel position is the string width from the start of the view up to the offset.
		setCaretPosition(new CaretPosition(view, offset, calculateStringWidth(view, 0, offset)), false);
	}

	public boolean setCaretPosition(CaretPosition caretPosition, boolean selection) {
		return setCaretPosition(caretPosition, selection, true);
	}

	protected boolean setCaretPosition(CaretPosition caretPosition, boolean selection, boolean fireEvent) {
		TreePosition position = null;
		if (caretPosition != null) {
			position = calculateTreePosition(caretPosition);
		}
		if (position != null) {
			Element element = position.resolve(mDocument);
			// Returns true only when the calculated tree position resolves to a span. Otherwise
			// nothing changes.
			if (element instanceof Span) {
				resolveCaretPosition(position, element, caretPosition, selection, fireEvent);
				return true;
			}
		}
		return false;
	}

	protected void resolveCaretPosition(TreePosition position, Element element, CaretPosition caretPosition,
			boolean selection, boolean fireEvent) {
		// Resolve hiding
		boolean hideCaret = caretPosition.getContentView().maintainsFocus() &&
				!caretPosition.isForcedEditorFocus();
		// While rendering is pending, only the caret itself is updated. The span end check, part
		// and style updates, and the event are skipped.
		if (mRenderer.isPending()) {
			updateCaret(position, caretPosition, hideCaret, element);
		} else {
			// We have to check if the position belongs to a span end
			TreePosition newPosition = checkSpanEnd(position, caretPosition.getContentView(),
					caretPosition.getOffset());
			// checkSpanEnd may move the caret into a neighbouring view. In that case the method
			// recurses with the new tree position.
			if (position.equals(newPosition)) {
				// Make sure that there is no selection up to now if so required
				if (!selection) {
					// Without the selection flag, an existing selection is cleared. The edit-data
					// handling runs only when nothing was selected.
					if (mTextSelectionHandler.isSelected()) {
						mTextSelectionHandler.clearTextSelection();
					} else {
						if (isEndUserEditor()) {
							ContentView view = caretPosition.getContentView();
							int offset = caretPosition.getOffset();
							// The offset sentinels stand for the start and end of the view. They
							// become 0 or the view length before the edit data action is fired.
							if (offset == Integer.MIN_VALUE || offset == Integer.MAX_VALUE) {
								if (view instanceof SpanDataView) {
									offset = offset == Integer.MIN_VALUE ? 0 : view.length(true);
									caretPosition = new CaretPosition(view, offset, caretPosition.getOffsetMPT());
									EditDataParameter parameter = getEditDataParameter((SpanDataView) view, offset);
									if (parameter != null) {
										fireEditorAction(ActionCode.EDIT_DATA, parameter);
										hideCaret = true;
									}
									SpanElementInfo elementInfo = (SpanElementInfo) mFormatterListener
											.getElementInfo(caretPosition.getContentView());
									// The tree offset is the element info offset plus the view
									// offset. For example, 10 + 4 = 14.
									position = new TreePosition(element, ((elementInfo == null) ? 0 :
											elementInfo.mOffset) + offset);
								}
							}
						}
					}
				}

				// A pending style change applies only at the position where it was made, so it is
				// dropped once the caret moves.
				if (!position.equals(mCaret.getPosition())) {
					mChangeStyleValue = null;
				}

				updateCaret(position, caretPosition, hideCaret, element);
				evaluateCaretRowIndex();
				resolveCurrentPart(element);

				updateSelectionStyles(element);

				// Determine if auto scroll
				boolean autoScroll = mCaret.isAutoScroll();
				// Auto scroll is suppressed for this one move only. The event still reports the
				// value it had before it was re-enabled.
				if (!autoScroll) {
					// automatically allow auto scroll events in the future
					mCaret.setAutoScroll(true);
				}

				if (fireEvent) {
					fireCaretPositionChanged(caretPosition, autoScroll);
				}
			} else {
				setCaretPosition(newPosition, selection, fireEvent);
			}
		}
	}

	private void updateCaret(TreePosition position, CaretPosition caretPosition, boolean hideCaret, Element element) {
		int offset = position.getOffset();
		// Offset sentinels are replaced by 0 or the span length for the current instance. For
		// non-span elements they stay as they are.
		if (offset == Integer.MIN_VALUE || offset == Integer.MAX_VALUE) {
			if (element instanceof Span) {
				int length = ((Span) element).length(getCurrentInstance());
				offset = (offset == Integer.MIN_VALUE ? 0 : length);
				position = new TreePosition(position, offset, position.isInclusive());
			}
		}
		mCaret.setPosition(position);
		mCurrentView = caretPosition.getContentView();
		mCaret.setHidden(hideCaret);
		// mCurrentView must be set first, since the repeated view index is taken from it.
		mCaret.setRepeatedViewIndex(getContentViewIndex(mCurrentView));
		mCaret.setViewPosition(new ViewTreePosition(mCurrentView, caretPosition.getOffset()));
	}

	protected TreePosition checkSpanEnd(TreePosition position, ContentView view, int offset) {
		int skipOnOffset = view.getReadingDirectionStartOffset();
		// At the reading-direction start of a non-empty view, the caret moves to the end of the
		// previous view in reading order. In an RTL line that is the next child index.
		if (offset == skipOnOffset && !view.isEmpty() && !view.isRtlOppositeToParagraph()) {
			LineView parent = ViewFinder.getParentLineView(view);
			int index = parent.getChildIndex(view);
			int sibling = parent.isRtl() ? index + 1 : index - 1;
			if (sibling >= 0 && sibling < parent.getChildCount()) {
				ParentedView child = parent.getChild(sibling);
				if (child instanceof ContentView) {
					// Compare edit rights
					if (compareEditRights(view, child) <= 0) {
						view = (ContentView) child;
					} else {
						// Do not step to next view and stay here
						return position;
					}
					// The repeated view index is changed here as a side effect, before the tree
					// position is returned.
					mCaret.setRepeatedViewIndex(getContentViewIndex(view));
					CaretPosition caretPosition = new CaretPosition(view, view.getReadingDirectionEndOffset(),
							view.getReadingDirectionStartOffsetMpt());
					return calculateTreePosition(caretPosition);
				}
			}
		}
		return position;
	}

	/**
	 * Returns 1 when the second view has no instance, and -1 when only the first one lacks it.
	 * Otherwise: 0 when both have the same EDIT permission, 1 when only the first may be edited,
	 * and -1 when only the second may.
	 */
	private int compareEditRights(ParentedView first, ParentedView second) {
		ElementInfo currentInfo = getElementInfo(first);
		ElementInfo nextInfo = getElementInfo(second);

		// Compare edit rights
		if (nextInfo == null || nextInfo.getCurrentInstance() == null) {
			return 1;
		} else {
			if (currentInfo == null || currentInfo.getCurrentInstance() == null) {
				return -1;
			} else {
				if (currentInfo.getCurrentInstance().getPart().isAllowed(mUserRoles, PartOperation.EDIT)) {
					return nextInfo.getCurrentInstance().getPart().isAllowed(mUserRoles, PartOperation.EDIT) ? 0 : 1;
				} else {
					return nextInfo.getCurrentInstance().getPart().isAllowed(mUserRoles, PartOperation.EDIT) ? -1 : 0;
				}
			}
		}
	}

	private void resolveCurrentPart(Element element) {
		Part part = ElementFinder.getParentPart(element);
		Part extensionParentPart = ElementFinder.getExtensionParentPart(element);
		// Change checks run against the previous part fields before they are overwritten. Parts
		// are compared by identity.
		checkPartChange(mCurrentPart, part, mCurrentExtensionParentPart, extensionParentPart);

		if (mActionManager.isForceEditStateResolving()) {
			mActionManager.updateEditActions(element, mUserRoles,
					getSelectedElements(mTextSelectionHandler.getTextSelection()));
		}

		checkModelSelected(!mShowingModelPreview, element, extensionParentPart, mCurrentExtensionParentPart);
		// During model preview the current part is frozen, but the selected part element is always
		// updated.
		if (!mShowingModelPreview) {
			mCurrentPart = part;
			mCurrentExtensionParentPart = extensionParentPart;
		}
		mSelectedPartElement = part;
	}

	protected void checkPartChange(Part previous, Part current, Part previousExtensionParentPart,
			Part currentExtensionParentPart) {
		if (previous != current || previousExtensionParentPart != currentExtensionParentPart) {
			firePartChanged(previous, current);
		}
	}

	void handleDeletion(Object data) {
		if (isImageSelected()) {
			handleImageDeletion();
		} else {
			// Only Boolean.TRUE counts as true. Null or any other object is treated as false.
			handleTextDeletion(Boolean.TRUE.equals(data));
		}
	}

	private void handleSelectionDeletion(Object data) throws OperationFailedException {
		// Check if we have to resolve part change
		if (isResolvingEnabled()) {
			// Check if the selection contains completely visible parts or not
			TextSelection selection = mTextSelectionHandler.getTextSelection();
			Span start = (Span) selection.getStartPosition().resolve(getRoot());
			Span end = (Span) selection.getEndPosition().resolve(getRoot());

			if (start == null || end == null) {
				// selection contains anything but spans
				return;
			}

			String[] userRoles = UserRolesContext.getUserRolesFromContext();
			// Non-editable boundaries are allowed only when the selection starts at the visible
			// start of the parent part ref or at an editable span. Every early return skips the
			// deletion entirely.
			if (!start.canBeEdited(userRoles) || !end.canBeEdited(userRoles)) {
				// Detect parent part
				PartRef parentPartRef = ElementFinder.getParentPartRef(start);
				// Walk through all spans of the selection and check if they are part of the same part and
				// the part can be removed
				boolean isSelectedFromStart = false;
				if (parentPartRef != null) {
					TreePosition[] startEnd = ElementFinder.getVisibleContentStartEnd(parentPartRef,
							start.getTranslationLanguage(), true);
					isSelectedFromStart = selection.getStartPosition().equals(startEnd[0]);
				}
				if (isSelectedFromStart || start.canBeEdited(userRoles)) {
					ElementFindingVisitor visitor = new ElementFindingVisitor(start.getTranslationLanguage());
					while (start != end) {
						start = (Span) visitor.findNextElement(start, true, VisitorTarget.BOTH);
						if (start == null) {
							// selection contains anything but spans
							return;
						}
						PartRef ref = ElementFinder.getParentPartRef(start);
						if (ref != null) {
							// The ref stays the same while it contains the found ref. Otherwise
							// the found ref replaces it.
							if (parentPartRef == null) {
								parentPartRef = ref;
							} else if (ref != parentPartRef) {
								TreePosition refPosition = new TreePosition(ref);
								TreePosition parentPosition = new TreePosition(parentPartRef);
								if (!parentPosition.isInParentTreeOf(refPosition)) {
									parentPartRef = ref;
								}
							}
						}
					}

					// The end span must be editable or the selection must reach the end of the part
					if (!end.canBeEdited(userRoles) && (parentPartRef == null || !selection.getEndPosition().equals(
							ElementFinder.getVisibleContentStartEnd(parentPartRef, end.getTranslationLanguage())[1]))) {
						return;
					}

					// Get part of the common parent and walk up until find a not editable part and compare it with
					// one of selected spans. If the part of a span is not editable the selection breaks

					TreePosition commonParent = TreePosition.getClosestCommonParent(selection.getStartPosition(),
							selection.getEndPosition());
					Element commonParentElement = commonParent.resolve(mDocument);
					Part parentPart = ElementFinder.getParentPart(commonParentElement);
					// Walk up from the common parent's part to the part directly under the part
					// ref. Any part on the way that can be neither edited nor removed stops the
					// deletion.
					while (parentPart != null) {
						if (!parentPart.canBeEdited(userRoles) &&
								!parentPart.canBeRemoved(userRoles, selection.getStartPositionInstance())) {
							// If the parent part cannot be edited the range cannot be edited as well. Quit.
							return;
						}
						if (parentPart.getParent() == parentPartRef) {
							break;
						} else {
							parentPart = ElementFinder.getParentPart(parentPart.getParent());
						}
					}
				} else {
					// The first span cannot be edited. Quit.
					return;
				}
			}
			// Set before deleting. The finally block checks it even when deletion throws, and also
			// when resolving was disabled.
			mPartResolveOperation = resolveParts(null, null);
		}

		try {
			handleDeletion(data);
		} finally {
			checkPartResolveOperation();
		}
	}

	void handleEmptyParagraphInsertion(Object data) throws OperationFailedException {
		Operation operation = getInsertEmptyParagraphOperation(mCaret.getPosition(),
				getCurrentInstance(), (Boolean) data);
		// A null operation means no paragraph can be inserted here, so nothing happens.
		if (operation != null) {
			handleInsertionExecution(null, operation, null, false);
		}
	}
}
