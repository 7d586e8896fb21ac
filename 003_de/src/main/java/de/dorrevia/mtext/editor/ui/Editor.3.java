package de.dorrevia.mtext.editor.ui;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.editor.attachment.AttachmentServiceProvider;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.Bookmark;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.Hyperlink;
import de.dorrevia.mtext.editor.model.HyperlinkMarker;
import de.dorrevia.mtext.editor.model.InlineImage;
import de.dorrevia.mtext.editor.model.LinkStyle;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.Signature;
import de.dorrevia.mtext.editor.model.SignatureType;
import de.dorrevia.mtext.editor.ui.dialog.IHyperlinkDialog;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.ImageView;
import de.dorrevia.mtext.editor.view.InteractiveFieldHandler;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.util.debug.Debug;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * widget class that is used to display and edit modifiable text documents.
 */
public abstract class Editor extends AbstractWindow implements IEditorWindow, IProgressParent,
		IFavouritesLoadedListener {
	private IHyperlinkDialog mInsertHyperlinkDialog;
	private Recorder mRecorder;
	EditorOptions mOptions;

	/**
	 * Runs one editor action by its ident and returns its result, or null for actions without one.
	 * Recordable actions are recorded before they run, so an action that fails is still recorded.
	 * A RuntimeException or NoClassDefFoundError comes back as an OperationFailedException, while
	 * an OperationFailedException thrown by a perform method passes through unchanged. Unknown
	 * idents do nothing but still go through recording and the availability refresh.
	 */
	private Object internalPerformAction(EditorAction action, Object actionParam) throws OperationFailedException {
		// The recording state is read once, so the finally block calls leaveMethod only when
		// recordPerformAction ran, even if this action starts or stops recording.
		boolean recording = isRecording();

		if (recording) {
			if (action.isRecordable()) {
				mRecorder.recordPerformAction(action, actionParam);
			}
		}

		// value handed back to the caller; stays null for actions without a result
		Object result = null;
		try {
			// dispatch on the numeric ident of the editor action
			switch (action.getIdent()) {
			// The attribute values passed here are single-bit flags that do not follow the ident
			// order (3 gives 4, 4 gives 256). Keep each pairing as it stands.
			case 1:
				setSelectionFontAttribute(1);
				break;
			case 2:
				setSelectionFontAttribute(2);
				break;
			case 3:
				setSelectionFontAttribute(4);
				break;
			case 4:
				setSelectionFontAttribute(256);
				break;
			case 5:
				setSelectionFontAttribute(128);
				break;
			case 7:
				setSelectionFontAttribute(64);
				break;
			case 8:
				setSelectionFontAttribute(32);
				break;
			case 9:
				getEditorInput().undo();
				break;
			case 10:
				getEditorInput().redo();
				break;
			case 11:
				performClipboardCut();
				break;
			case 12:
				performClipboardCopy();
				break;
			case 13:
				performClipboardPaste();
				break;
			case 14:
				getEditorInput().paste(PasteOption.PLAIN, isInsertImagesAllowed());
				break;
			case 15:
				getEditorInput().paste(PasteOption.FORMATED, isInsertImagesAllowed());
				break;
			case 16:
				checkParamType(action, actionParam, String.class);
				setSelectionFontName((String) actionParam);
				break;
			case 17:
				// Unlike most cases, a parameter of the wrong type is silently ignored here
				// instead of failing.
				if (actionParam instanceof Number) {
					setSelectionFontSize((Number) actionParam);
				}
				break;
			case 18:
				setAlignment(ParagraphAlign.ALIGN_LEFT);
				break;
			case 19:
				setAlignment(ParagraphAlign.ALIGN_RIGHT);
				break;
			case 20:
				setAlignment(ParagraphAlign.ALIGN_JUSTIFY);
				break;
			case 21:
				setAlignment(ParagraphAlign.ALIGN_CENTER);
				break;
			case 22:
				checkParamType(action, actionParam, Double.class);
				performSetZoom((Double) actionParam);
				break;
			case 23:
				performZoom(true);
				break;
			case 24:
				performZoom(false);
				break;
			case 25:
				performNewDocument();
				break;
			case 26:
				// With no parameter the plain save runs. Any other parameter must be
				// EditorActionSaveData.
				if (actionParam == null) {
					performSave();
				} else {
					checkParamType(action, actionParam, EditorActionSaveData.class);
					performSave((EditorActionSaveData) actionParam);
				}
				break;
			case 27:
				checkParamType(action, actionParam, StorageOperationParameters.class);
				performSaveAs((StorageOperationParameters) actionParam);
				break;
			case 28:
				if (actionParam == null) {
					performExport();
				} else {
					checkParamType(action, actionParam, ExportFileInformation.class);
					performExport((ExportFileInformation) actionParam, true);
				}
				break;
			case 30:
				checkParamType(action, actionParam, EditorActionOpenData.class);
				performOpen((EditorActionOpenData) actionParam);
				break;
			case 31:
				performOpenDialog();
				break;
			case 32:
				checkParamType(action, actionParam, EditorActionOpenData.class);
				performReopen((EditorActionOpenData) actionParam);
				break;
			case 33:
				if (actionParam instanceof ExplainData) {
					ExplainData e = (ExplainData) actionParam;
					result = performExplain(e.getModelsToExplain(), e.isForceDocumentRefresh());
				} else {
					checkParamType(action, actionParam, int[].class);
					result = performExplain((int[]) actionParam, false);
				}
				break;
			case 34:
				if (actionParam instanceof ExplainData) {
					ExplainData e = (ExplainData) actionParam;
					result = performExplainByIndex(e.getModelsToExplain(), e.isForceDocumentRefresh());
				} else {
					checkParamType(action, actionParam, int[].class);
					result = performExplainByIndex((int[]) actionParam, false);
				}
				break;
			case 35:
				performFontDialog();
				break;
			case 36:
				performSearchDialog();
				break;
			case 37:
				checkParamType(action, actionParam, PrintCommandParameters.class);
				// The print dialog is shown only when no parameters are passed and the UI options
				// ask for printing with a dialog.
				performPrint((PrintCommandParameters) actionParam,
						actionParam == null && getUI().internalGetUIOptions().isPrintWithDialog());
				break;
			case 38:
				checkParamType(action, actionParam, PrintCommandParameters.class);
				performPrint((PrintCommandParameters) actionParam, true);
				break;
			case 39:
				checkParamType(action, actionParam, RemotePrintConfiguration.class);
				performRemotePrint((RemotePrintConfiguration) actionParam);
				break;
			case 40:
				performPDFExport();
				break;
			case 41:
				checkParamType(action, actionParam, PrintCommandParameters.class);
				performPrint((PrintCommandParameters) actionParam, true);
				break;
			case 42:
				setSelectionFontAttribute(8);
				break;
			case 43:
				checkParamType(action, actionParam, List.class);
				performInsertModels((List<?>) actionParam);
				break;
			case 44:
				performInsertModelDialog();
				break;
			case 45:
				performParagraphSettingsDialog();
				break;
			case 46:
				checkParamType(action, actionParam, Boolean.class);
				performInsertTableRow((Boolean) actionParam);
				break;
			case 47:
				performDeleteTableRow();
				break;
			case 48:
				checkParamType(action, actionParam, Boolean.class);
				performInsertTableColumn((Boolean) actionParam);
				break;
			case 49:
				performDeleteTableColumn();
				break;
			case 50:
				performSetCellBordersDialog();
				break;
			case 51:
				checkParamType(action, actionParam, ElementType.class);
				performToggleVisibility((ElementType) actionParam);
				break;
			case 52:
				performEditCurrentField();
				break;
			case 53:
				performInsertField();
				break;
			case 54:
				checkParamType(action, actionParam, Point.class);
				performInsertTable((Point) actionParam);
				break;
			case 55:
				performDeleteTable();
				break;
			case 56:
				performAbout();
				break;
			case 57:
				performConfigurationDialog();
				break;
			case 58:
				performSpellcheckDialog(false);
				break;
			case 59:
				performToggleOnlineSpellcheck();
				break;
			case 60:
				checkParamType(action, actionParam, BulletType.class);
				performToggleBullet((BulletType) actionParam);
				break;
			case 61:
				performPreview();
				break;
			case 62:
				// A null parameter means true. A non-Boolean fails on the cast and is reported as
				// an unexpected exception.
				boolean checkSaveChanges = true;
				if (actionParam != null) {
					checkSaveChanges = (Boolean) actionParam;
				}
				performClose(checkSaveChanges, true);
				break;
			case 63:
				// This variable is declared in case 62 and shares the switch scope. It is assigned
				// again here, so no value carries over.
				checkSaveChanges = true;
				if (actionParam != null) {
					checkSaveChanges = (Boolean) actionParam;
				}
				performExit(checkSaveChanges);
				break;
			case 64:
				performIncreaseIndents();
				break;
			case 65:
				performDecreaseIndents();
				break;
			case 66:
				performBulletSettingsDialog();
				break;
			case 67:
				performInsertImageResource(false);
				break;
			case 68:
				checkParamType(action, actionParam, de.dorrevia.mtext.editor.model.Image.class);
				performSetupImageDialog((de.dorrevia.mtext.editor.model.Image) actionParam);
				break;
			case 69:
				checkParamType(action, actionParam, Signature.class);
				performSignDocument((Signature) actionParam);
				break;
			case 70:
				checkParamType(action, actionParam, SignatureType.class);
				performSignDocumentDialog((SignatureType) actionParam);
				break;
			case 71:
				performDocumentPropertiesDialog();
				break;
			case 72:
				performSelectAll();
				break;
			case 73:
				performInsertPageBreak();
				break;
			case 74:
				performColumnSetupDialog();
				break;
			case 75:
				performInsertColumnBreak();
				break;
			case 76:
				performDeleteWordRight();
				break;
			case 77:
				performDeleteWordLeft();
				break;
			case 78:
				performDebugDocumentContent(null);
				break;
			case 79:
				// A multi-selection in the document structure takes precedence over the current
				// position.
				if (isDocumentStructureMultiSelection()) {
					result = performExplainSelectedInDocumentStructure();
				} else {
					result = performExplainCurrent();
				}
				break;
			case 80:
				result = performExplainSelectedInDocumentStructure();
				break;
			case 81:
				performDeleteSelectedInDocumentStructure(false);
				break;
			case 82:
				performResolveInDocumentStructure(false);
				break;
			case 83:
				performResolveInDocumentStructure(true);
				break;
			case 84:
				performCopyInDocumentStructure();
				break;
			case 85:
				performCutInDocumentStructure();
				break;
			case 86:
				performToggleFullDocumentStructure();
				break;
			case 87:
				performResolveCurrent(false);
				break;
			case 88:
				performResolveCurrent(true);
				break;
			case 89:
				performResolveAll(true);
				break;
			case 90:
				performResolveVariable();
				break;
			case 91:
				performToggleDocumentStructure();
				break;
			case 92:
				performToggleBookmarkList();
				break;
			case 93:
				performDeleteCurrentModel();
				break;
			case 95:
				checkParamType(action, actionParam, String.class);
				performHelp((String) actionParam);
				break;
			case 96:
				performSymbolDialog();
				break;
			case 97:
				performSaveOptions();
				break;
			case 99:
				checkParamType(action, actionParam, LocatePosition.class);
				performLocatePosition((LocatePosition) actionParam);
				break;
			case 100:
				performCloseMleMode();
				break;
			case 101:
				performRefreshDataModels(false);
				break;
			case 102:
				checkParamType(action, actionParam, SuggestionData.class);
				performSpellReplaceWord((SuggestionData) actionParam);
				break;
			case 103:
				checkParamType(action, actionParam, Boolean.class);
				// A null parameter counts as true.
				result = performRefresh(actionParam == null ? true : (Boolean) actionParam, null);
				break;
			case 104:
				performSaveAndClose();
				break;
			case 105:
				// Confirmation is asked unless a Boolean false is passed.
				boolean confirmDialog = true;
				if (actionParam != null) {
					checkParamType(action, actionParam, Boolean.class);
					confirmDialog = ((Boolean) actionParam).booleanValue();
				}
				performDeleteDocument(confirmDialog);
				break;
			case 106:
				result = performShowDocumentList(getDocument().getFolderName());
				break;
			case 107:
				performRecordMacro();
				break;
			case 108:
				performStopRecordMacro();
				break;
			case 109:
				performReplayMacro();
				break;
			case 110:
				checkParamType(action, actionParam, OutputStream.class);
				performSaveMacro((OutputStream) actionParam);
				break;
			case 111:
				checkParamType(action, actionParam, InputStream.class);
				performLoadMacro((InputStream) actionParam);
				break;
			case 112:
				checkParamType(action, actionParam, ActiveHelpExecutionData.class);
				result = performActiveHelp((ActiveHelpExecutionData) actionParam);
				break;
			case 113:
				checkParamType(action, actionParam, ExecuteProcedureActionData.class);
				performExecuteProcedure((ExecuteProcedureActionData) actionParam, false);
				break;
			case 114:
				checkParamType(action, actionParam, ExecuteProcedureActionData.class);
				performExecuteProcedure((ExecuteProcedureActionData) actionParam, true);
				break;
			case 116:
				checkParamType(action, actionParam, ProgramExecutionData.class);
				performExecuteProgram(getDocument().getFolderName(), (ProgramExecutionData) actionParam);
				break;
			case 117:
				checkParamType(action, actionParam, String.class);
				performSearchString((String) actionParam);
				break;
			case 118:
				performSearchAgain();
				break;
			case 119:
				performSearchBookmark(actionParam, true);
				break;
			case 120:
				checkParamType(action, actionParam, ModelSearchData.class);
				performSearchModel((ModelSearchData) actionParam);
				break;
			case 121:
				performInsertTableDialog();
				break;
			case 122:
				performTest();
				break;
			case 123:
				performCuaInfoDialog();
				break;
			case 124:
				performInsertFavourite((Favourite) actionParam);
				break;
			case 125:
				performOrganizeFavouritesDialog(false);
				break;
			case 126:
				performFavouriteFromSelectionDialog();
				break;
			case 127:
				performInsertFavouriteDialog();
				break;
			case 128:
				performInsertHyphenationMark(false);
				break;
			case 129:
				performInsertHyphenationMark(true);
				break;
			case 130:
				performToggleShowDocumentStructureTooltip();
				break;
			case 131:
				performCheckSaveChanges();
				break;
			case 132:
				performFocusMenu();
				break;
			case 133:
				checkParamType(action, actionParam, Locale.class);
				performSetHyphenation((Locale) actionParam);
				break;
			case 134:
				result = performImportContent();
				break;
			case 135:
				checkParamType(action, actionParam, String.class);
				setSelectionStyle((String) actionParam);
				break;
			case 136:
				performInsertImageFile(false);
				break;
			case 137:
				performGotoSourceLine(false, true);
				break;
			case 138:
				performGotoSourceLine(false, false);
				break;
			case 139:
				performGotoSourceLine(true, true);
				break;
			case 140:
				performOpenInplaceEditor();
				break;
			case 141:
				performInsertProtectedBlank();
				break;
			case 142:
				performNewFolder(actionParam);
				break;
			case 143:
				performRemoveFolder(actionParam);
				break;
			case 144: {
				if (isDocumentStructureMultiSelection()) {
					performDuplicateSelectedInDocumentStructure();
				} else {
					performDuplicateCurrent();
				}
				break;
			}
			case 145: {
				performDuplicateSelectedInDocumentStructure();
				break;
			}
			case 146:
				performToggleRestartNumbering();
				break;
			case 147:
				performContinuePreviousNumbering();
				break;
			case 148:
				performCreateModel();
				break;
			case 149:
				checkParamType(action, actionParam, ResourceInfo.class);
				performExecuteDoneModel((ResourceInfo) actionParam, false);
				break;
			case 150:
				performChangeUserPassword();
				break;
			case 151:
				performToggleNoCaseCorrectionMark();
				break;
			case 153:
				performOpenNextDocument(true);
				break;
			case 154:
				performOpenNextDocument(false);
				break;
			case 155:
				checkParamType(action, actionParam, de.dorrevia.mtext.editor.model.Image.class);
				performSetupAttachmentDialog((de.dorrevia.mtext.editor.model.Image) actionParam);
				break;
			case 156:
				performSetupAttachmentViaService(null);
				break;
			case 157:
				checkParamType(action, actionParam, AttachmentServiceProvider.class);
				performInsertAttachmentResource((AttachmentServiceProvider) actionParam);
				break;
			case 158:
				performInsertAttchmentFile();
				break;
			case 159:
				checkParamType(action, actionParam, AttachmentServiceProvider.class);
				performInsertAttachmentResource((AttachmentServiceProvider) actionParam);
				break;
			case 160:
				performMergeTableCells();
				break;
			case 161:
				performSplitTableCell();
				break;
			case 162:
				checkParamType(action, actionParam, ImageView.class);
				performOpenAnnotationEditor((ImageView) actionParam);
				break;
			case 163:
				performOpenPopupMenu();
				break;
			case 164:
				performInsertNamedBookmark();
				break;
			case 165:
				result = performExplainInsertionPoint();
				break;
			case 166:
				performApplyChanges2Style();
				break;
			case 167:
				checkParamType(action, actionParam, List.class);
				performInsertHyperlinkDialog();
				break;
			case 168:
				checkParamType(action, actionParam, List.class);
				performEditHyperlinkDialog();
				break;
			case 169:
				performToggleFormFocus();
				break;
			case 172:
				performInsertImageResource(true);
				break;
			case 173: {
				checkParamType(action, actionParam, InlineImage.class);
				performSetupImageDialog((InlineImage) actionParam);
			}
				break;
			case 174:
				performInsertImageFile(true);
				break;
			case 175:
				performShowVersionsDialog();
				break;
			case 176:
				performPreviousVersionDiff();
				break;
			// An ident not listed here is ignored and yields null, without an error.
			default:
				break;
			}
		} catch (NoClassDefFoundError ex) {
			String msg = "NoClassDefFoundError in performAction";
			Debug.reportException(msg, ex);
			throw new OperationFailedException(msg, formatMessage("ERROR_CLASS_NOT_FOUND", new Object[] {
					action.toString(), ex.getMessage() }), ex);
		} catch (RuntimeException ex) {
			String msg = "Action " + action + " executed with parameter " + actionParam
					+ " produced an unexpected exception.";
			Debug.reportException(msg, ex);
			throw new OperationFailedException(msg, formatMessage("ERROR_UNEXPECTED", new Object[] {
					action.toString(), actionParam, ex.getMessage() }), ex);
		} finally {
			// Paired with recordPerformAction above under the same two conditions, so enter and
			// leave stay balanced.
			if (recording) {
				if (action.isRecordable()) {
					mRecorder.leaveMethod();
				}
			}
			// Action availability is recomputed after every action, including failed ones. It is
			// skipped while the editor or the document is updating, when there is no document, and
			// after a copy in the document structure.
			Document document = getDocument();
			if (document != null) {
				if ((!isUpdating()) && (!document.isUpdating())) {
					if (!EditorAction.COPY_IN_DOCUMENT_STRUCTURE.equals(action)) {
						updateActions(); // update action availability
					}
				}
			}
		}

		return result;
	}

	protected void performClipboardPaste() throws OperationFailedException {
		// When the view hands the paste to an interactive field handler, the document paste is
		// skipped entirely.
		if (getEditorView().forwardStandardUIAction(InteractiveFieldHandler.StandardUIAction.PASTE)) {
			return;
		}
		// Depending on the option, pasting takes only M/TEXT-formatted content or formatted
		// content. This path never pastes plain text.
		getEditorInput().paste(
				mOptions.isPasteOnlyMTextFormated() ? PasteOption.ONLY_MTEXT_FORMATED : PasteOption.FORMATED,
				isInsertImagesAllowed());
	}

	/**
	 * As with paste, a cut taken over by the view's field handler does not touch the document
	 * selection.
	 */
	protected void performClipboardCut() {
		if (getEditorView().forwardStandardUIAction(InteractiveFieldHandler.StandardUIAction.CUT)) {
			return;
		}

		getEditorInput().cutSelection();
	}

	/**
	 * Inserts a new hyperlink at the start of the selection, or at the caret when nothing is
	 * selected. Nothing here removes the selected text.
	 */
	private void performInsertHyperlinkDialog() throws OperationFailedException {
		Caret caret = getCaret();

		int pos = caret.isSomethingSelected() ? caret.getSelectionStart() : caret.getDocumentPosition();

		List<Bookmark> bookmarks = getDocument().getBookmarks();

		mInsertHyperlinkDialog = getDialogFactory().newHyperlinkDialog(getWindow(), getUI().getOptionStorage(),
				bookmarks);

		// Only a result of 1 with a non-null hyperlink changes the document. Any other outcome
		// leaves it untouched.
		if (mInsertHyperlinkDialog.execute() == 1) {
			Hyperlink hyperlink = mInsertHyperlinkDialog.getHyperlink();
			if (hyperlink != null) {
				// The caret's insertion font is used for the markers, and a hyperlink-modified
				// copy of it for the link text.
				FontData font = getFontManager().getFont(caret.getInsertionFont());
				insertHyperlink(hyperlink, pos, font);
			}
		}
	}

	/**
	 * Replaces the hyperlink at the caret or selection start with the edited one. The old link
	 * text, from start marker to end marker, prefills the dialog.
	 */
	private void performEditHyperlinkDialog() throws OperationFailedException {
		Caret caret = getCaret();

		int pos = caret.isSomethingSelected() ? caret.getSelectionStart() : caret.getDocumentPosition();

		HyperlinkMarker hyperlinkMarkerStart = getDocument().getHyperlinkMarkerStartAtPosition(pos);
		HyperlinkMarker hyperlinkMarkerEnd = getDocument().getHyperlinkMarkerEndAtPosition(pos);

		// Both a start and an end marker must be found at the position; otherwise this is a no-op.
		if ((hyperlinkMarkerStart == null) || (hyperlinkMarkerEnd == null)) {
			return;
		}

		String text = getDocument().getAsText(hyperlinkMarkerStart.getDocumentOffset(),
				hyperlinkMarkerEnd.getDocumentOffset());

		Hyperlink hyperlink = new Hyperlink(text, hyperlinkMarkerStart.getHyperlink());

		List<Bookmark> bookmarks = getDocument().getBookmarks();

		mInsertHyperlinkDialog = getDialogFactory().editHyperlinkDialog(getWindow(), getUI().getOptionStorage(),
				bookmarks, hyperlink);

		if (mInsertHyperlinkDialog.execute() == 1) {
			Hyperlink newHyperlink = mInsertHyperlinkDialog.getHyperlink();
			if (newHyperlink != null) {
				FontData font = getFontManager().getFont(caret.getInsertionFont());
				// The start offset is taken before the old link is deleted, so the replacement
				// goes where the old link began even if pos was inside it.
				int start = hyperlinkMarkerStart.getDocumentOffset();
				getDocument().deleteHyperlinkMarkerAtPosition(pos);
				insertHyperlink(newHyperlink, start, font);
			}
		}
	}

	/**
	 * Writes start marker, text and end marker at pos. pos is advanced by each insert's return
	 * value, so every piece follows the previous one. The inserts run between beginUpdate and
	 * endUpdate of the undo manager, and the finally keeps that pair balanced if an insert throws.
	 */
	private void insertHyperlink(Hyperlink hyperlink, int pos, FontData font) {
		getDocument().getUndoManager().beginUpdate();
		try {
			// determine font data for hyperlink
			FontData hyperlinkFontData = font.getModifiedHyperlink(hyperlink.getLink());
			LinkStyle linkStyle = getLinkStyle();
			// Each LinkStyle field may be null, and a null field keeps the value from
			// getModifiedHyperlink. Only when there is no link style at all are underline and blue
			// forced.
			if (linkStyle != null) {
				if (linkStyle.isUnderlined() != null)
					hyperlinkFontData.getFontInformation().setUnderlined(linkStyle.isUnderlined());
				if (linkStyle.getColor() != null)
					hyperlinkFontData.getFontInformation().setColor(linkStyle.getColor());
			} else {
				hyperlinkFontData.getFontInformation().setUnderlined(true);
				hyperlinkFontData.getFontInformation().setColor(Color.BLUE);
			}

			// insert start marker
			pos += getDocument().insertHyperlink(pos, font, hyperlink.getLink(), true);

			// insert hyperlink text
			pos += getDocument().insertString(pos, hyperlink.getText(), hyperlinkFontData, true);

			// insert end marker
			pos += getDocument().insertHyperlink(pos, font, null, true);
		} finally {
			getDocument().getUndoManager().endUpdate();
		}
	}

	/**
	 * The paragraph's own LINK_STYLE wins over its style's, and the result is null when neither
	 * has one. A value of another type fails on the cast.
	 */
	private LinkStyle getLinkStyle() {
		Object result = getCurrentPararaph().getPropertyValue("LINK_STYLE");
		if ((result == null) && (getCurrentPararaph().getStyle(true) != null)) {
			result = getCurrentPararaph().getStyle(true).getPropertyValue("LINK_STYLE");
		}
		return (LinkStyle) result;
	}

}
