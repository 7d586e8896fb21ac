package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.EditableView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider,
		RuntimeErrorHandler, UndoManager.UndoAffectedRefResourcesProvider {
	protected Document mDocument;
	private DocumentView mDocumentView;
	private final Caret mCaret = new Caret();
	private ContentView mCurrentView;
	protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);
	/**
	 * Searches in widening scopes: first the same top-level container, then the same section in
	 * region and page order, then the whole document. Models already searched are removed before
	 * each wider scope, so none is visited twice. Returns false, with the caret unmoved, when
	 * nothing is found.
	 */
	protected boolean goToNextModel(boolean next) {
		ModelSelectionParameter modelParameter = getModelSelectionParameter(mCaret.getPosition(), false);
		// Going back, the caret first moves to the start of the model it is in, unless it is
		// already there.
		if (!next && modelParameter != null) {
			TreePosition start = ElementFinder.getVisibleContentStartEnd(modelParameter.getSelectedElement(), true)[0];
			if (start != null && !mCaret.getPosition().equals(start)) {
				setCaretPosition(start, false);
				return true;
			}
		}
		List<AbstractPart> models = ElementFinder.getModels(mDocument, true);
		if (modelParameter != null) {
			// The current model is never a target.
			models.remove(modelParameter.getSelectedElement());
		}
		if (!models.isEmpty()) {
			ContainerElement container = ElementFinder.getTopLevelContainer(mCaret.getPosition().resolve(mDocument));
			if (container != null) {
				List<AbstractPart> filtered = models.stream().filter(model -> container == ElementFinder.getTopLevelContainer(model)).collect(Collectors.toList());
				AbstractPart model = getNextModelFromContainer(mCaret.getPosition(), modelParameter, filtered, next);
				if (model != null) {
					setCaretPosition(ElementFinder.getVisibleContentStartEnd(model, true)[0], false);
					return true;
				}
				models.removeAll(filtered);
				Section section = (Section) ElementFinder.getParentElement(container, Section.class);
				filtered = models.stream().filter(m -> section == ElementFinder.getParentElement(m, Section.class)).collect(Collectors.toList());
				ModelSelectionParameter parameter = getNextModelFromSection(mCaret.getPosition(), modelParameter, filtered, next);
				if (parameter != null) {
					setModelStartPosition(parameter);
					return true;
				}
				models.removeAll(filtered);
			}
			ModelSelectionParameter parameter = getNextModelFromDocument(mCaret.getPosition(), models, next);
			if (parameter != null) {
				setModelStartPosition(parameter);
				return true;
			}
		}
		return false;
	}

	/**
	 * When going back, this reverses the list in place so the nearest model is tried first. The
	 * list must be in document order.
	 */
	private AbstractPart getNextModelFromContainer(TreePosition position, ModelSelectionParameter current, List<AbstractPart> models, boolean next) {
		if (!next) {
			Collections.reverse(models);
		}
		for (AbstractPart model : models) {
			TreePosition modelPosition = new TreePosition(model);
			int comparision = modelPosition.compareTo(position);
			if (next && comparision > 0 || !next && comparision < 0) {
				ModelSelectionParameter parameter = getModelSelectionParameter(modelPosition, false);
				// A model is accepted only when the selection at its position selects that same
				// model, has views, and does not start where the current model starts.
				if (parameter != null && !Utils.isEmpty(parameter.getViews())
						&& model == parameter.getSelectedElement() && !parameter.hasEqualStart(current)) {
					return model;
				}
			}
		}
		return null;
	}

	/**
	 * Models in the caret's region are returned once they lie past the position. Models in other
	 * regions are collected in scan order and passed to the region and page search.
	 */
	private ModelSelectionParameter getNextModelFromSection(TreePosition position, ModelSelectionParameter current, List<AbstractPart> models, boolean next) {
		RegionView region = current == null ? ViewFinder.getParentView(mCurrentView, RegionView.class)
				: current.resolveCurrentRegion(mCurrentView, next);
		// A region without a name counts as "Body", so unnamed regions match each other.
		String regionName = Utils.stringValue(ViewPropertiesHandler.getName(region), "Body");
		if (!next) {
			Collections.reverse(models);
		}
		List<ModelSelectionParameter> differentRegion = new ArrayList<>();
		for (AbstractPart model : models) {
			TreePosition modelPosition = new TreePosition(model);
			ModelSelectionParameter parameter = getModelSelectionParameter(modelPosition, false);
			if (parameter != null && !Utils.isEmpty(parameter.getViews())
					&& model == parameter.getSelectedElement() && !parameter.hasEqualStart(current)) {
				RegionView r = ViewFinder.getParentView((ParentedView) parameter.getViews().get(0), RegionView.class);
				String name = Utils.stringValue(ViewPropertiesHandler.getName(r), "Body");
				if (regionName.equals(name)) {
					int comparision = modelPosition.compareTo(position);
					if (next && comparision > 0 || !next && comparision < 0) {
						return parameter;
					}
				} else {
					differentRegion.add(parameter);
				}
			}
		}
		return getModelFromDifferentRegion(region, differentRegion, next);
	}

	/**
	 * A non-empty list requires a non-null region whose parent is a PageView. Regions are sorted
	 * in travel direction, so when the current region is last in that order only other pages
	 * remain.
	 */
	private ModelSelectionParameter getModelFromDifferentRegion(RegionView region, List<ModelSelectionParameter> differentRegion, boolean next) {
		if (!differentRegion.isEmpty()) {
			PageView page = (PageView) region.getParent();
			List<RegionView> regions = page.getRegions();
			regions.sort(new ViewFinder.SinglePageRegionViewVerticalPositionComparator(next));
			int regionIndex = regions.indexOf(region);
			if (regionIndex < regions.size() - 1) {
				List<ModelSelectionParameter> parameters = ModelSelectionParameter.nextRegionOnly(differentRegion, regions, region);
				if (!parameters.isEmpty()) {
					return parameters.get(0);
				}
			}
			return getModelFromNextPage(page, differentRegion, next);
		}
		return null;
	}

	/**
	 * Returns null going back from a page numbered 1 in its section, so the search never leaves
	 * the current section.
	 */
	private ModelSelectionParameter getModelFromNextPage(PageView page, List<ModelSelectionParameter> differentRegion, boolean next) {
		if (!next && ViewPropertiesHandler.getSectionPageNumber(page) == 1) {
			return null;
		}
		int inc = next ? 1 : -1;
		DocumentView document = (DocumentView) page.getParent();
		for (int i = document.getChildIndex(page) + inc; i >= 0 && i < document.getChildCount(); i += inc) {
			page = (PageView) document.getChild(i);
			int sectionPageNumber = ViewPropertiesHandler.getSectionPageNumber(page);
			// A page numbered 1 opens a new section, so a forward search stops without looking at
			// it.
			if (next && sectionPageNumber == 1) {
				return null;
			}
			List<RegionView> regions = page.getRegions();
			regions.sort(new ViewFinder.SinglePageRegionViewVerticalPositionComparator(next));
			List<ModelSelectionParameter> parameters = ModelSelectionParameter.nextRegionOnly(differentRegion, regions, null);
			if (!parameters.isEmpty()) {
				return parameters.get(0);
			}
			// Going back, the section's first page is still searched, and then the search ends.
			if (!next && sectionPageNumber == 1) {
				return null;
			}
		}
		return null;
	}

	/**
	 * With exactly one view, the caret goes to its first editable view: text at offset 0, or an
	 * image through handleImagePosition. With several views or another editable type, the caret
	 * goes to the model's visible start in the tree.
	 */
	private void setModelStartPosition(ModelSelectionParameter parameter) {
		if (parameter.getViews().size() == 1) {
			EditableView editable = ViewFinder.findFirstEditableView((ParentedView) parameter.getViews().get(0));
			if (editable instanceof ContentView) {
				setCaretPosition(new CaretPosition((ContentView) editable, 0, 0), false);
				return;
			} else if (editable instanceof ImageView) {
				handleImagePosition((ImageView) editable, true);
				return;
			}
		}
		setCaretPosition(ElementFinder.getVisibleContentStartEnd(parameter.getSelectedElement(), true)[0], false);
	}

	/**
	 * Only models strictly after (next) or before the position are considered, nearest first. The
	 * first model with views fixes the section. Later models of that section replace it when the
	 * comparator ranks their region ahead. The scan ends at the first model of another section.
	 * Going forward compares each model's first view, going back its last.
	 */
	private ModelSelectionParameter getNextModelFromDocument(TreePosition position, List<AbstractPart> models, boolean next) {
		List<AbstractPart> filtered = models.stream().filter(next ? model -> position.compareTo(new TreePosition(model)) < 0 :
				model -> position.compareTo(new TreePosition(model)) > 0).collect(Collectors.toCollection(ArrayList::new));
		if (!next) {
			Collections.reverse(filtered);
		}
		ModelSelectionParameter parameter = null;
		Section section = null;
		ViewFinder.RegionViewVerticalPositionComparator comparator = new ViewFinder.RegionViewVerticalPositionComparator(next);
		for (AbstractPart m : filtered) {
			ModelSelectionParameter param = getModelSelectionParameter(new TreePosition(m), false);
			if (param == null || Utils.isEmpty(param.getViews()) || m != param.getSelectedElement()) {
				continue;
			}
			if (parameter == null) {
				parameter = param;
				section = (Section) ElementFinder.getParentElement(parameter.getSelectedElement(), Section.class);
				continue;
			}
			if (section != ElementFinder.getParentElement(param.getSelectedElement(), Section.class)) {
				break;
			}
			ParentedView view1 = (ParentedView) parameter.getViews().get(next ? 0 : parameter.getViews().size() - 1);
			ParentedView view2 = (ParentedView) param.getViews().get(next ? 0 : param.getViews().size() - 1);
			if (comparator.compare(ViewFinder.getParentView(view1, RegionView.class),
					ViewFinder.getParentView(view2, RegionView.class)) > 0) {
				parameter = param;
			}
		}
		return parameter == null ? null : parameter.getNextPageStart(next);
	}
	/**
	 * Going back first jumps to the current region's first editable view, unless the caret is
	 * already there. After that, regions without an editable view are skipped until one is found
	 * or none remain.
	 */
	protected boolean goToNextRegion(boolean next) {
		ParentedView current = mCaret.getViewPosition().resolve(mDocumentView);
		if (!next) {
			RegionView region = ViewFinder.getParentView(current, RegionView.class);
			EditableView first = ViewFinder.findFirstEditableView(region);
			if (first != null && !mCaret.getViewPosition().equals(new ViewTreePosition((ParentedView) first))) {
				goToEditableView(first);
				return true;
			}
		}
		RegionView region = ViewFinder.findNextRegionView(current, next);
		if (region != null) {
			do {
				EditableView view = ViewFinder.findFirstEditableView(region);
				if (view != null) {
					goToEditableView(view);
					return true;
				}
				region = ViewFinder.findNextRegionView(region, next);
			} while (region != null);
		}
		return false;
	}

	private void goToEditableView(EditableView view) {
		if (view instanceof ImageView) {
			handleImagePosition((ImageView) view, true);
		} else if (view instanceof ContentView) {
			setCaretPosition(new CaretPosition((ContentView) view, 0, 0), false);
		}
	}
	/**
	 * Going back reaches the start of the current section before moving on to the previous one.
	 */
	protected boolean goToNextSection(boolean next) {
		if (!next) {
			if (goToCurrentSectionStart()) {
				return true;
			}
		}
		EditableView view = ViewFinder.getNextSectionEditableView(mCaret.getViewPosition().getPosition(0), next, mDocumentView);
		if (view != null) {
			goToEditableView(view);
			PageView page = ViewFinder.getParentView((ParentedView) view, PageView.class);
			// Reports the index of the target's page with GO_TO_PAGE.
			fireEditorAction(ActionCode.GO_TO_PAGE, mDocumentView.getChildIndex(page));
			return true;
		}
		return false;
	}

	private boolean goToCurrentSectionStart() {
		List<PageView> pages = ViewFinder.getSectionPages(mCaret.getViewPosition().getPosition(0), mDocumentView);
		EditableView view = ViewFinder.findFirstEditableView(pages);
		// Moves only when the caret lies after the section's first editable view.
		if (mCaret.getViewPosition().compareTo(new ViewTreePosition((ParentedView) view)) > 0) {
			goToEditableView(view);
			return true;
		}
		return false;
	}
	protected boolean goToNextDifference(ViewTreePosition position, boolean next) {
		ParentedView view = DOMDifferenceViewFinder.findNextDifference(position,
				position.resolve(mDocumentView), next);
		// Only a content view is a target. Any other result leaves the caret where it is.
		if (view instanceof ContentView) {
			setCaretPosition((ContentView) view, 0);
			return true;
		}
		return false;
	}

	/**
	 * A range within one parent element is deleted by a single text delete operation. A range
	 * spanning parents, or a missing word position, goes to handleDeletion. An empty range deletes
	 * nothing.
	 */
	void deleteNextWord(boolean next) {
		ViewTreePosition position = skipEditorFieldPosition(getNextWordPosition(mCaret.getViewPosition(), next));
		position = skipFieldLabelPosition(position, next, true);
		if (position != null) {
			ViewTextSelection selection = ViewTextSelection.create(mCaret.getViewPosition(), position, next);
			if (!selection.getStartPosition().equals(selection.getEndPosition())) {
				TextSelection sel = calculateTextSelection(selection);
				if (sel.getStartPosition().resolveParent(mDocument) == sel.getEndPosition().resolveParent(mDocument)) {
					executeOperation(getTextDeleteOperation(sel));
				} else {
					handleDeletion(!next);
				}
			}
		} else {
			handleDeletion(!next);
		}
	}
	public void selectEntireDocument() {
		ViewTreePosition current = mCaret.getViewPosition();
		ViewTreePosition contentStart = getContentStart(current);
		ViewTreePosition contentEnd = getContentEnd(current, true);
		if (contentStart != null && contentEnd != null) {
			// Clearing first makes the new range replace an existing selection rather than extend
			// it.
			mTextSelectionHandler.clearTextSelection();
			mTextSelectionHandler.handleTextSelection(new ViewTextSelection(contentStart, contentEnd, true));
			// if nothing got selected, retry with the selection running backwards
			if (!mTextSelectionHandler.isSelected()) {
				mTextSelectionHandler.handleTextSelection(new ViewTextSelection(getContentStart(current),
						getContentEnd(current, true), false));
			}
		}
	}

	private void selectBeginOfDocument() {
		ViewTreePosition start = getContentStart(mCaret.getViewPosition());
		if (start != null) {
			ViewTextSelection selection = new ViewTextSelection(start, mCaret.getViewPosition(), false);
			// An existing selection is extended to the new end. Otherwise a new selection is made
			// from the caret.
			if (mTextSelectionHandler.isSelected()) {
				mTextSelectionHandler.continueInTextSelection(calculateCaretPosition(start));
			} else {
				mTextSelectionHandler.handleTextSelection(selection);
			}
		}
	}

	private void selectRestOfDocument() {
		ViewTreePosition end = getContentEnd(mCaret.getViewPosition(), true);
		if (end != null) {
			ViewTextSelection selection = new ViewTextSelection(mCaret.getViewPosition(), end, true);
			if (mTextSelectionHandler.isSelected()) {
				mTextSelectionHandler.continueInTextSelection(calculateCaretPosition(end));
			} else {
				mTextSelectionHandler.handleTextSelection(selection);
			}
		}
	}
	private void selectBeginOfLine() {
		LineView line = getCurrentLine();
		if (line != null) {
			ContentView view = getLineStart(line);
			if (view != null) {
				// In a right-to-left line the start is the last content view, with offset
				// Integer.MAX_VALUE instead of 0.
				CaretPosition start = calculateCaretPosition(view, view.isRtl() ? Integer.MAX_VALUE : 0);
				TextSelection selection = new TextSelection(calculateTreePosition(start),
						mCaret.getPosition(), false, getPartInstance(view), getCurrentInstance());
				if (mTextSelectionHandler.isSelected()) {
					mTextSelectionHandler.continueInTextSelection(start);
				} else {
					mTextSelectionHandler.handleTextSelection(selection, start);
				}
			}
		}
	}
	ContentView getLineStart(LineView line) {
		return line.isRtl() ? getLastContentView(line) : getFirstContentView(line);
	}

	/**
	 * Views without element info are skipped. The first inline image met ends the scan: its leaf
	 * is returned if it is a content view, otherwise the result of getInlineObjectView.
	 */
	private ContentView getFirstContentView(LineView line) {
		for (int i = 0; i < line.getChildCount(); i++) {
			ParentedView view = line.getChild(i);
			if (getElementInfo(view) != null && view instanceof ContentView) {
				return (ContentView) view;
			}
			if (view instanceof ImageBoxView && ((ImageBoxView) view).isInlineImage()) {
				view = ((ImageBoxView) view).getLeafChild();
				return view instanceof ContentView ? (ContentView) view : getInlineObjectView(view);
			}
		}
		return null;
	}
	private void selectRestOfLine() {
		LineView line = getCurrentLine();
		if (line != null) {
			ContentView view = getLineEnd(line);
			if (view != null) {
				// Integer.MAX_VALUE puts the end at the far side of a left-to-right view. Hyphen
				// views and right-to-left views take offset 0.
				int offsetPT = !view.isHyphenView() && !view.isRtl() ? Integer.MAX_VALUE : 0;
				CaretPosition end = calculateCaretPosition(view, offsetPT);
				TextSelection selection = new TextSelection(mCaret.getPosition(),
						calculateTreePosition(end), true,
						getCurrentInstance(), getPartInstance(view));
				if (mTextSelectionHandler.isSelected()) {
					mTextSelectionHandler.continueInTextSelection(end);
				} else {
					mTextSelectionHandler.handleTextSelection(selection, end);
				}
			}
		}
	}
	ContentView getLineEnd(LineView line) {
		return line.isRtl() ? getFirstContentView(line) : getLastContentView(line);
	}

	private ContentView getLastContentView(LineView line) {
		for (int i = line.getChildCount() - 1; i >= 0; i--) {
			ParentedView view = line.getChild(i);
			if (getElementInfo(view) != null && view instanceof ContentView) {
				return (ContentView) view;
			}
			if (view instanceof ImageBoxView && ((ImageBoxView) view).isInlineImage()) {
				view = ((ImageBoxView) view).getLeafChild();
				return view instanceof ContentView ? (ContentView) view : getInlineObjectView(view);
			}
		}
		return null;
	}
	/**
	 * offsetPT is the horizontal caret offset kept across vertical moves.
	 */
	private void selectNextLine(boolean down) {
		ContentView view = null;
		int offsetPT = evaluateInitialCaretOffset();
		if (mTextSelectionHandler.isTableSelected()) {
			// In a table selection the move goes cell by cell and only within the same table, and
			// the caret's table row changes by one.
			CellView nextCell = ViewFinder.findNextCellView(mCurrentView, down, true, offsetPT);
			if (nextCell != null && getElementInfo(ViewFinder.getParentTableView(mCurrentView))
					.equals(getElementInfo(ViewFinder.getParentTableView(nextCell)))) {
				view = ViewFinder.findContentView(nextCell, 0, 0, true);
				Table.TablePosition position = mCaret.getTablePosition();
				mCaret.setTablePosition(Table.TablePosition.from(position, position.getColumn(),
						down ? position.getRow() + 1 : position.getRow() - 1));
			}
		} else {
			ParentedView nextLine = ViewFinder.findNextLineElement(mCurrentView,
					down ? ViewFinder.Direction.DOWN : ViewFinder.Direction.UP, true, offsetPT);
			// Any other kind of line result ends the call without changing the selection.
			if (nextLine instanceof BoxView) {
				view = ViewFinder.findContentView((BoxView) nextLine,
						offsetPT - ViewPropertiesHandler.getAbsoluteLeft(nextLine), 0, true);
			} else if (nextLine instanceof ContentView) {
				view = (ContentView) nextLine;
			} else {
				return;
			}
		}
		if (view != null) {
			CaretPosition next;
			if (view.isHyphenView()) {
				next = calculateCaretPosition(view, 0);
			} else {
				int spanOffsetPT = ViewPropertiesHandler.getAbsoluteLeft(view);
				// The offset is relative to the view and never negative. With offsetPT 120 and the
				// view's left edge at 100, the offset is 20; with the left edge at 150, it is 0.
				next = calculateCaretPosition(view, offsetPT > spanOffsetPT ? offsetPT - spanOffsetPT : 0);
			}
			if (mTextSelectionHandler.isSelected()) {
				mTextSelectionHandler.continueInTextSelection(next);
			} else {
				CaretPosition start = calculateCaretPosition(mCaret.getPosition(),
						mCaret.getPosition().isInclusive(), mCaret.getRepeatedViewIndex());
				mTextSelectionHandler.handleTextSelection(start, view, next.getOffsetMPT());
			}
		}
	}
	private void selectNextParagraph(boolean next) {
		ViewTreePosition nextPosition = getNextParagraphPosition(mCaret.getViewPosition(), next, false);
		if (nextPosition == null) {
			return;
		}
		if (mTextSelectionHandler.isSelected()) {
			mTextSelectionHandler.continueInTextSelection(calculateCaretPosition(nextPosition));
		} else {
			mTextSelectionHandler.handleTextSelection(ViewTextSelection.create(mCaret.getViewPosition(), nextPosition, next));
		}
	}
	private void selectNextWord(boolean next) {
		ViewTreePosition position = skipEditorFieldPosition(getNextWordPosition(mCaret.getViewPosition(), next));
		position = skipFieldLabelPosition(position, next, true);
		if (position != null) {
			if (mTextSelectionHandler.isSelected()) {
				mTextSelectionHandler.continueInTextSelection(calculateCaretPosition(position));
			} else {
				mTextSelectionHandler.handleTextSelection(ViewTextSelection.create(mCaret.getViewPosition(), position, next));
			}
		} else {
			// With no word position, the selection grows by one character instead.
			selectNextChar(next);
		}
	}

	private void selectNextChar(boolean next) {
		// The stored horizontal offset is reset so that later line moves start from the new caret
		// position.
		mCaret.resetInitialOffset();
		ViewTreePosition position;
		if (mTextSelectionHandler.isTableSelected()) {
			position = getNextCellPositionInRow(mCaret.getViewPosition(), next);
		} else {
			position = skipEditorFieldPosition(getNextTextPosition(mCaret.getViewPosition(), next));
			position = skipFieldLabelPosition(position, next, false);
		}
		if (position == null) {
			return;
		}
		if (mTextSelectionHandler.isSelected()) {
			mTextSelectionHandler.continueInTextSelection(calculateCaretPosition(position));
		} else {
			ParentedView newPos = position.resolve(mDocumentView);
			// In a right-to-left paragraph, the direction of a new selection is flipped.
			if (newPos instanceof ContentView && ((ContentView) newPos).isRtlParagraph()) {
				next = !next;
			}
			mTextSelectionHandler.handleTextSelection(ViewTextSelection.create(mCaret.getViewPosition(), position, next));
		}
	}

	/**
	 * Maps the sentinel offsets Integer.MIN_VALUE and Integer.MAX_VALUE to real offsets, and null
	 * passes through as null. For MAX_VALUE the position must resolve to a content view. With
	 * length(true) of 10, the result is offset 9.
	 */
	protected ViewTreePosition skipEditorFieldPosition(ViewTreePosition position) {
		if (position == null) {
			return null;
		}
		// offsets at the extreme values are moved one position into the content
		if (position.getOffset() == Integer.MIN_VALUE) {
			return new ViewTreePosition(position.getPositions(), 1);
		} else if (position.getOffset() == Integer.MAX_VALUE) {
			ContentView view = position.resolveContentView(mDocumentView);
			return new ViewTreePosition(position.getPositions(), view.length(true) - 1);
		}
		return position;
	}

}
