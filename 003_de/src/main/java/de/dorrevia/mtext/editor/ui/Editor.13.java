package de.dorrevia.mtext.editor.ui;
import de.dorrevia.mtext.editor.model.Bookmark;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentOperation;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.ElementPosition;
import de.dorrevia.mtext.editor.model.FieldElement;
import de.dorrevia.mtext.editor.model.FieldEvaluationException;
import de.dorrevia.mtext.editor.model.InsertionPointRange;
import de.dorrevia.mtext.editor.model.InvalidVariableNameException;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.editor.model.ModelRange;
import de.dorrevia.mtext.editor.model.ModelStartMark;
import de.dorrevia.mtext.editor.model.NoCaseCorrectionMarker;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ParagraphIndents;
import de.dorrevia.mtext.editor.model.ParagraphProperties;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.model.TableSelectionMetadata;
import de.dorrevia.mtext.editor.model.Variable;
import de.dorrevia.mtext.editor.ui.dialog.IMessageDialog;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.ImageView;
import de.dorrevia.mtext.editor.view.InteractiveFieldHandler;
import de.dorrevia.mtext.editor.view.MultiSelection;
import de.dorrevia.mtext.editor.view.MultiSelectionMetadata;
import de.dorrevia.mtext.editor.view.Selectable;
import de.dorrevia.mtext.editor.view.Selection;
import de.dorrevia.mtext.util.debug.Debug;
import java.awt.EventQueue;
import java.util.List;

public abstract class Editor extends AbstractWindow implements IEditorWindow,
		IProgressParent, IFavouritesLoadedListener {
	private EditorInput mEditorInput;
	private Ruler mHorzRuler;
	private ParagraphIndents mCurrentIndents = new ParagraphIndents();

	protected StatusLineFont mStatusLineFont;
    protected StatusLineModified mStatusLineModified;
	protected StatusLinePageNumber mStatusLinePageNumber;
	protected StatusLineAccessMode mStatusLineAccessMode;
	protected StatusLineBullets mStatusLineBullets;
	protected StatusLineLabel mStatusLineMessage;

	private final ActionState mActionState = new ActionState();
	private boolean mUpdatingActions;
	private boolean mModelParagraphEditing;

	private enum ImageType {
		NONE, IMAGE, ATTACHMENT
	}

	private void performSelectAll() {
		// An interactive field that takes select-all itself ends the action here.
		if (getEditorView().forwardStandardUIAction(
				InteractiveFieldHandler.StandardUIAction.SELECT_ALL)) {
			return;
		}
		Document document = getDocument();
		int from = 0;
		ModelRange firstModel = document.getModelAt(0);
		// A model pinned to the first position is left out: the selection starts at its end.
		if (firstModel != null
				&& ElementPosition.FIRST.equals(firstModel
						.getRequiredPosition())) {
			from = firstModel.getY();
		}
		int to = document.getLength();
		ModelRange lastModel = document.getModelAt(to);
		// A model pinned to the last position is left out: the selection ends at its start.
		if (lastModel != null
				&& ElementPosition.LAST.equals(lastModel.getRequiredPosition())) {
			to = lastModel.getX();
		}
		getCaret().setSelection(from, to, true);
	}

	protected boolean showSearchLimitReached(boolean backwards) {
		String messageId;
		if (backwards) {
			messageId = "MESSAGE_SEARCH_START_REACHED";
		} else {
			messageId = "MESSAGE_SEARCH_END_REACHED";
		}
		IMessageDialog dlg = getDialogFactory().newMessageDialog(
				"editorsearchlimitreached.htm", getWindow(),
				1,
				10);
		dlg.setMessage(formatMessage(messageId));
		dlg.setCaption(formatMessage("CONFIRM_SEARCH_LIMIT_TITLE"));
		dlg.setDefaultButton(2);
		dlg.setCancelButton(8);
		int rc = dlg.execute();
		// Returns true only when the dialog returns 2, the same value set as its default button.
		if (rc == 2) {
			return true;
		} else {
			return false;
		}
	}

	protected void showSearchFinishedMessage(String searchString) {
		String message;
		// An empty search string means a bookmark search. searchString must not be null.
		if (searchString.length() == 0) {
			message = formatMessage("MESSAGE_SEARCH_BOOKMARK_NOT_FOUND");
		} else {
			message = formatMessage("MESSAGE_SEARCH_NOT_FOUND",
					new Object[] { searchString });
		}
		showMessage(message, "editorsearchnotfound.htm");
	}

	protected void showReplaceFinishedMessage(int count) {
		showMessage(formatMessage("MESSAGE_OCCURENCES_REPLACED", new Object[] { count }), "editorreplaceoccurences.htm");
	}

	abstract void selectNodeInDocumentStructure(int activePosition, MultiSelection selection);

	boolean isInsideTable() {
		// A null state counts as outside a table.
		if (mActionState.mInsideTable != null && mActionState.mInsideTable) {
			return true;
		}
		return false;
	}

	@Override
	public void updateActions() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				// Re-entrancy guard. A call that arrives while an update is already running
				// returns at once instead of nesting. The flag is read and set under the
				// mActionState lock.
				synchronized (mActionState) {
					if (mUpdatingActions) {
						return;
					}
					mUpdatingActions = true;
				}
				try {
					_updateActions();
				} catch (RuntimeException e) {
					Document document = getDocument();
					if (document != null) {
						Debug.reportException("Unexpected exception in updateActions", e);
						// panick runs later on the event queue. The document is read again there
						// because it may have been replaced or dropped by then.
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								Document document = getDocument();
								if (document != null) {
									document.panick();
								}
							}
						});
					}
				} finally {
					// The flag is always cleared, even after an exception, so later updates are
					// not blocked for good.
					synchronized (mActionState) {
						mUpdatingActions = false;
					}
				}
			}

		};
		UI ui = getUI();
		ui.getWidgetFactory().modifyUI(r, false);
	}

	abstract void selectBookmark(Bookmark bookmark);

	abstract void refreshBookmarkList(Document document);

	/**
	 * Indicates, whether embedding of files is allowed. The default
	 * implementation allows embedding of files.
	 */
	protected boolean isFileEmbeddingAllowed() {
		return true;
	}

	private void _updateActions() {
		// The message label is hidden as null for the whole pass and put back in the finally
		// block. It is restored on every early return and on exceptions as well.
		StatusLineLabel statusLineMessage = mStatusLineMessage;
		mStatusLineMessage = null;
		try {
			if (mEditorInput == null || isClosing()) {
				// The editor is not yet initialized or is already closing
				return;
			}
			Document document = getDocument();
			if (document == null) {
				return;
			}
			// A document locked by another thread is left alone. Actions keep their previous state
			// until a later update.
			if (document.isLocked() && !document.isLockedInCurrentThread()) {
				return;
			}
			// Signed documents are read-only for editing, but saving depends only on protection
			// and modification.
			boolean readOnly = document.isProtected() || document.isSigned();
			mActionState.maySave(!document.isProtected()
					&& document.isModified());
			if (mStatusLineModified != null) {
			    mStatusLineModified.setModified(document.isModified());
			}
			Caret caret = getCaret();
			if (caret == null) {
				return;
			}
			boolean mayInsert = getEditorInput().isOperationAllowed(
					DocumentOperation.INSERT_ELEMENT);
			int pos = caret.getDocumentPosition();
			Document.InnerSectionType innerSection = document.isInInnerSection(pos);
			boolean insideTable = Document.InnerSectionType.Table.equals(innerSection);
			boolean insideTextFrame = Document.InnerSectionType.TextFrame.equals(innerSection);
			// With a selection, the table state holds only if the whole selection lies inside the
			// table.
			if (insideTable && caret.isSomethingSelected())
				insideTable = caret.isSelectionInsideTable();
			boolean insideField = document.getElementAt(pos) instanceof FieldElement;
			// Hyperlinks are looked up at the selection start if something is selected, otherwise
			// at the caret.
			boolean insideHyperlink = document
					.getHyperlinkMarkerStartAtPosition(getCaret()
							.isSomethingSelected() ? getCaret()
							.getSelectionStart() : getCaret()
							.getDocumentPosition()) != null;
			// Attachment insertion depends on the protection of the document's last position.
			boolean mayInsertAttachment = !readOnly && !document.isInsideProtectedSection(document.getLength()-1, Document.ProtectionCheckType.attachments);
			mActionState.mayInsert(!readOnly && mayInsert, insideTable, mayInsertAttachment, isFileEmbeddingAllowed());
			Selection sel = caret.getSelection();
			boolean allowEditTable = false;
			boolean allowMerge = false;
			if (insideTable) {
				allowEditTable = getEditorInput().isOperationAllowed(
						DocumentOperation.MODIFY_TABLE);
				if (sel instanceof MultipleSelection) {
					MultiSelectionMetadata metadata = ((MultipleSelection) sel)
							.getMetadata();
					if (metadata instanceof TableSelectionMetadata) {
						int colCount = ((TableSelectionMetadata) metadata).getColCount();
						// Merging needs a table selection that spans more than one column.
						if (colCount > 1) {
							allowMerge = true;
						}
					}
				}
			}
			mActionState.insideTable(insideTable, allowEditTable, allowMerge);
			enableAction(EditorAction.EDIT_FIELD, null, insideField);
			enableAction(
					EditorAction.EDIT_HYPERLINK,
					null,
					document.getModelAt(pos) == null
							&& insideHyperlink);
			caret.getSelectionIndents(mCurrentIndents);
			mHorzRuler.setRulerMark(mCurrentIndents);
			boolean maySetParagraph = true;
			boolean mayChangeAttributes = true;
			boolean hasCurrentModel = false;
			boolean mayExplainCurrent = false;
			boolean hasSingleCurrentModel = false;
			MTextModelType singleCurrentModelType = null;
			boolean mayResolveVariable = false;
			boolean highlightSet = false;
			ImageType insideImage = ImageType.NONE;
			if (sel != null) {
				Selectable view = sel.getSelectedObject();
				if (view != null && view instanceof ImageView) {
					insideImage = ((ImageView)view).isAttachmentPageImage() ? ImageType.ATTACHMENT : ImageType.IMAGE;
					// Do not allow paragraph operations if an embedded image is selected
					maySetParagraph = false;
				}
			}
			mActionState.insideImage(insideImage);
			ParagraphAlign align;
			ParagraphProperties props;
			boolean mayChangeFont;
			boolean mayDeleteCurrentModel;
			boolean mayResolveCurrentModel;
			boolean mayInsertColumnBreak;
			if (caret.isSomethingSelected()) {
				boolean mayDelete = !document.isUpdating() && getEditorInput().mayDeleteSelection();
				enableAction(EditorAction.CUT, null, mayDelete);
				enableAction(EditorAction.CREATE_MODEL, null, mayDelete);
				mActionState.mayCopySelection(true);
				int start = caret.getSelectionStart();
				int end = caret.getSelectionEnd();
				align = document.getAlignmentAt(pos, end);
				MultiSelection selection = caret.getSelection();
				// The selection end is exclusive, so the last included position is end - 1.
				props = document.getCommonParagraphProperties(start, end - 1);
				insideTextFrame |= Document.InnerSectionType.TextFrame.equals(document.isInInnerSection(end));
				// Do not allow span formatting in readOnly areas
				mayChangeFont = !readOnly;
				// Only the last loop iteration's start and end survive, and they feed
				// getModelPositions below. mayResolveVariable is overwritten each pass, so the
				// last range decides it.
				if (selection != null) {
					for (int i = 0; i < selection.getSelectionCount(); i++) {
						start = selection.getSelection(i).getStart();
						end = selection.getSelection(i).getEnd();
						maySetParagraph &= document.isOperationAllowed(start,
								end, DocumentOperation.MODIFY_PARAGRAPH, null);
						mayChangeAttributes &= document.isOperationAllowed(
								start, end, DocumentOperation.MODIFY, null);
						// Font changes are checked with the extra flag only once plain
						// modification is denied. Once mayChangeFont is false, later ranges skip
						// the check.
						if (mayChangeFont && !mayChangeAttributes) {
							mayChangeFont = document.isOperationAllowed(start, end,
									DocumentOperation.MODIFY, null, true);
						}
						mayResolveVariable = isVariableSelected(document, start, end);
					}
				} else {
					maySetParagraph = document.isOperationAllowed(start, end,
							DocumentOperation.MODIFY_PARAGRAPH, null);
					mayChangeAttributes = document.isOperationAllowed(start,
							end, DocumentOperation.MODIFY, null);
					if (mayChangeFont && !mayChangeAttributes) {
						mayChangeFont = document.isOperationAllowed(start, end,
								DocumentOperation.MODIFY, null, true);
					}
				}
				List<ModelRange> models = document.getModelPositions(start,
						end - 1, false);
				if (models.size() > 0) {
					mayDeleteCurrentModel = !readOnly
							&& !document.isUpdating() && mEditorInput.mayDeleteSelection();
					mayResolveCurrentModel = mayDeleteCurrentModel;
					// Resolving is allowed if at least one model starts at a point without an
					// insertion point, or one that allows text, and its start mark does not
					// disable resolving.
					if (mayResolveCurrentModel) {
						mayResolveCurrentModel = false;
						for (int i = 0; i < models.size(); i++) {
							ModelRange p = models.get(i);
							InsertionPointRange ip = document.getInsertionPointAt(p
									.getX());
							if (ip == null || ip.isTextInsertionAllowed()) {
								Element e = document.getElementAt(p.getX());
								if (e instanceof ModelStartMark
										&& !((ModelStartMark) e)
												.isResolveDisabled()) {
									mayResolveCurrentModel = true;
									break;
								}
							}
						}
					}
					// Explaining is allowed if any model lies outside an explain-protected
					// section.
					for (int i = 0; i < models.size(); i++) {
						ModelRange p = models.get(i);
						mayExplainCurrent |= !document
								.isInsideProtectedSection(p.getX(),
										Document.ProtectionCheckType.explain);
					}
					hasCurrentModel = true;
					hasSingleCurrentModel = models.size() == 1;
					ModelRange p1 = models.get(0);
					ModelRange p2 = models.get(models.size() - 1);
					if (hasSingleCurrentModel) {
						singleCurrentModelType = p1.getModelType();
					}
					int x = p1.getX();
					Element e1 = document.getElementAt(x + 1);
					// If the model's start mark is followed directly by a line break with no space
					// before it, the highlight starts after both, at x + 2.
					if (e1.getCharacter() == '\n' && !hasSpaceBeforeAt(document, x)) {
						x = x + 2;
					}
					int y = p2.getY();
					getCaret().setHighlightRange(x, y);
					highlightSet = true;
				} else {
					mayDeleteCurrentModel = false;
					mayResolveCurrentModel = false;
				}
				mayInsertColumnBreak = false;
			} else {
				props = document.getParagraphProperties(pos);
				mayChangeFont = mayInsert;
				align = document.getAlignmentAt(pos, pos);
				// Paragraph changes are always allowed while model paragraph editing is active,
				// whatever the position allows.
				maySetParagraph = mModelParagraphEditing || document
						.isOperationAllowed(pos,
								DocumentOperation.MODIFY_PARAGRAPH, null);
				mayChangeAttributes = document.isOperationAllowed(pos,
						DocumentOperation.MODIFY, null);
				List<ModelRange> modelPositions = document.getModelPositions(
						pos, pos, false);
				mayDeleteCurrentModel = !readOnly && !document.isUpdating()
						&& modelPositions.size() > 0
						&& mEditorInput.mayDeleteSelection();
				mayResolveCurrentModel = false;
				mayInsertColumnBreak = document.getColumnCount(pos) > 1;
				// Resolving a variable applies to the element just before the caret.
				Element e = document.getElementAt(caret.getDocumentPosition() - 1);
				mayResolveVariable = e instanceof Variable;
				if (modelPositions.size() > 0) {
					ModelRange p = modelPositions.get(0);
					mayExplainCurrent |= !document.isInsideProtectedSection(p
							.getX(), Document.ProtectionCheckType.explain);
					int x = p.getX();
					int y = p.getY();
					Element modelStart = document.getElementAt(x);
					Element e1 = document.getElementAt(x + 1);
					if (e1.getCharacter() == '\n' && !hasSpaceBeforeAt(document, x)) {
						x = x + 2;
					}
					Element e2 = document.getElementAt(y + 1);
					// A protected line break right after the model end is included in the
					// highlight.
					if (e2 != null && e2.isProtected() && e2.getCharacter() == '\n' && !hasSpaceBeforeAt(document, y)) {
						y = y + 1;
					}
					getCaret().setHighlightRange(x, y);
					highlightSet = true;
					hasCurrentModel = true;
					hasSingleCurrentModel = true;
					singleCurrentModelType = p.getModelType();
					if (mayDeleteCurrentModel) {
						InsertionPointRange ip = document.getInsertionPointAt(p
								.getX());
						if (ip == null
								|| ip.isTextInsertionAllowed()) {
							if (modelStart instanceof ModelStartMark) {
								mayResolveCurrentModel = !((ModelStartMark) modelStart)
										.isResolveDisabled();
							}
						}
					}
					enableAction(EditorAction.CUT, null, mayDeleteCurrentModel);
					mActionState.mayCopySelection(true);
				} else {
					enableAction(EditorAction.CUT, null, false);
					mActionState.mayCopySelection(false);
				}
				enableAction(EditorAction.CREATE_MODEL, null, false);
			}
			selectNodeInDocumentStructure(caret.getActivePosition(), caret
					.getSelection());
			// -1, -1 clears any highlight left over from an earlier pass.
			if (!highlightSet) {
				caret.setHighlightRange(-1, -1);
			}
			BulletType bullet = null;
			if (props != null) {
				bullet = props.getBulletType();
				Integer bulletNumberValue = props.getBulletNumberValue();
				if (bulletNumberValue == null) {
					mActionState.selectResetNumbering(false);
				} else {
					mActionState.selectResetNumbering(true);
				}
				// The style action is updated only for Paragraph properties. Otherwise it keeps
				// its previous state.
				if (props instanceof Paragraph) {
					ParagraphStyle styleAt = ((Paragraph)props).getStyleAt(0);
					enableAction(EditorAction.APPLY_CHANGES_2_STYLE, null, styleAt != null && styleAt.isAutomatic());
				}
			}
			if (bullet == null) {
				bullet = BulletType.NONE;
			}
			if (isBookmarkListVisible()) {
				int position = caret.getActivePosition();
				if (caret.getSelectionFont().isBookmark()) {
					List<Bookmark> bookmarks = document.getBookmarks();
					// Every bookmark starting at or before the caret is selected in list order, so
					// the last such one ends up selected.
					for (Bookmark bookmark : bookmarks) {
						int bookmarkPosition = bookmark.getStartPosition();
						if (bookmarkPosition <= position) {
							selectBookmark(bookmark);
						}
					}
				} else {
					selectBookmark(null);
				}
			}
			boolean insideNumberedParagraph = false;
			// Only these four bullet types count as numbering. Reset numbering and continue
			// numbering depend on this.
			if (BulletType.LETTER.equals(bullet)
					|| BulletType.NUMBER.equals(bullet)
					|| BulletType.ROMAN.equals(bullet)
					|| BulletType.ROMAN_LOWCASE.equals(bullet)) {
				insideNumberedParagraph = true;
			}
			mActionState.insideNumberedParagraph(maySetParagraph && insideNumberedParagraph);
			mActionState.afterNumberedParagraph(maySetParagraph && isPreviousNumbering() && !insideNumberedParagraph);
			enableNoCaseCorrection();
			if (align == null) {
				align = ParagraphAlign.ALIGN_LEFT;
			}
			mActionState.maySetParagraph(maySetParagraph, !insideTable && !insideTextFrame);
			mActionState.mayDeleteCurrentModel(mayDeleteCurrentModel);
			mActionState.mayResolveCurrentModel(mayResolveCurrentModel);
			mActionState.mayResolveVariable(mayResolveVariable);
			// The explain entry appears in popups whenever a model is current, but it is enabled
			// only if one is explainable.
			enableAction(EditorAction.EXPLAIN_CURRENT, null, hasCurrentModel
					&& mayExplainCurrent);
			showAction(EditorAction.EXPLAIN_CURRENT, null,
					ActionDependentComponents.POPUPS, hasCurrentModel);
			if (isSourceLocationSupported()) {
				enableAction(EditorAction.GOTO_SOURCE_LINE, null, hasSingleCurrentModel);
				showAction(EditorAction.GOTO_SOURCE_LINE, null,
						ActionDependentComponents.POPUPS, hasSingleCurrentModel);
				enableAction(EditorAction.OPEN_MODEL_SOURCE, null, hasSingleCurrentModel);
				showAction(EditorAction.OPEN_MODEL_SOURCE, null,
						ActionDependentComponents.POPUPS, hasSingleCurrentModel);
			}
			enableAction(EditorAction.OPEN_INPLACE_EDITOR, null, hasSingleCurrentModel && isInplaceEditingSupported(singleCurrentModelType));
			showAction(EditorAction.OPEN_INPLACE_EDITOR, null,
					ActionDependentComponents.POPUPS, hasSingleCurrentModel);
			mActionState.mayChangeFont(mayChangeFont);
			boolean mayInsertModel = !readOnly
					&& (mayDeleteCurrentModel || getEditorInput()
							.isOperationAllowed(
									DocumentOperation.INSERT_MODEL));
			// With no selection, a position that accepts model insertion via INSERT_MODEL_ENTER
			// can allow insertion even without the general permission.
			if (!mayInsertModel && !readOnly && !caret.isSomethingSelected()) {
				// Check whether the content at the caret position allows insertion
				mayInsertModel = document.isOperationAllowed(caret.getActivePosition(), DocumentOperation.INSERT_MODEL_ENTER, null);
			}
			mActionState.mayInsertModel(mayInsertModel);
			enableAction(EditorAction.INSERT_COLUMNBREAK, null,
					mayInsertColumnBreak);
			mActionState.mayChangeAttributes(mayChangeAttributes);
			mActionState.selectBullet(bullet);
			mActionState.selectAlign(align);
			showAction(EditorAction.EXIT, null, ActionDependentComponents.ALL, !isInsideApplet());
			showAction(EditorAction.CHANGE_USER_PASSWORD, null, ActionDependentComponents.ALL, getServerSideProvider().isChangeUserPasswordSupported());
			if (mStatusLineFont != null) {
				mStatusLineFont.setFont(getCaret().getInsertionFont());
			}
			Document doc = getDocument();
			if (doc != null) {
				if (mStatusLineAccessMode != null) {
					if (doc.isProtected()) {
						mStatusLineAccessMode
								.setMode(0);
					} else {
						mStatusLineAccessMode
								.setMode(1);
					}
				}
				if (mStatusLineBullets != null) {
					mStatusLineBullets.setBulletType(bullet);
					// Level 0 is shown when there is no bullet or no level is set.
					int bulletLevel = 0;
					if (!BulletType.NONE.equals(bullet) && props != null) {
						Integer level = props.getBulletLevel();
						if (level != null) {
							bulletLevel = level;
						}
					}
					mStatusLineBullets.setLevel(bulletLevel);
				}
				
				if (mStatusLinePageNumber != null) {
					int currentNumber;
					int totalPages;
					// The current page is resolved at the caret, and the total at the logical
					// document end. Any resolve or parse failure sets both to -1.
					try {
						String val = EditSet.resolveValue(doc.getVariableValues(), doc.getDataProviderManager(), pos,
								"*MT-PAGENUM", EditSet.ResolveVariableOption.RESOLVE_ALL, null, false, null);
						currentNumber =  Integer.parseInt(val);
						int lastPagePos = doc.getLogicalDocumentEnd(pos);
						val = EditSet.resolveValue(doc.getVariableValues(), doc.getDataProviderManager(), lastPagePos,
								"*MT-PAGENUM", EditSet.ResolveVariableOption.RESOLVE_ALL, null, false, null);
						totalPages = Integer.parseInt(val);
					} catch (InvalidVariableNameException | NumberFormatException | FieldEvaluationException e) {
						// Page numbers could not be resolved
						currentNumber = -1;
						totalPages = -1;
					}
					mStatusLinePageNumber.setNumbers(currentNumber, totalPages);
				}
				
			}
		} finally {
			mStatusLineMessage = statusLineMessage;
		}
	}

	private void enableNoCaseCorrection() {
		boolean noCaseCorrection = false;
		int pos = getCaret().getActivePosition();
		int wordStart = getDocument().getNextWord(pos).getWordStart();
		// The case-correction toggle reflects a marker placed directly before the start of the
		// word at the caret.
		Element previous = getDocument().getElementAt(wordStart - 1);
		if (previous instanceof NoCaseCorrectionMarker) {
			noCaseCorrection = true;
		}
		mActionState.selectNoCaseCorrection(noCaseCorrection);
	}

}
