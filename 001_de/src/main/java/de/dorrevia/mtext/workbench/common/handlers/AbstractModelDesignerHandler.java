/*
 * Finds what the caret points at in an MText editor line and then locates that declaration inside
 * model content. getResourceReference reads the caret's line and trims it. Command lines starting
 * with "." are parsed by CurrentPositionSyntaxParser, whose callbacks in DeclarationSearchHandler
 * test whether the caret falls inside a named argument and record a ResourceReference with a
 * DeclarationTarget kind. Lines starting with "#" give a model name, and other lines are scanned
 * for "$" data provider names. resolveModelContent then loads a document with a
 * DeclarationSyntaxResolver as debugger, which parses each line with DeclarationSyntaxHandler and
 * writes the matching file and line into that same ResourceReference.
 */
package de.dorrevia.mtext.workbench.common.handlers;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.CommandNewInsertPositionOption;
import de.dorrevia.mtext.editor.model.Condition;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentSectionProperty;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.FontCommandOption;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.IInternalDebugger;
import de.dorrevia.mtext.editor.model.ImagePropertyMap;
import de.dorrevia.mtext.editor.model.InternalDebuggerAdapter;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentReaderConfiguration;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingDocumentReader;
import de.dorrevia.mtext.editor.model.NotImplementedException;
import de.dorrevia.mtext.editor.model.PageFooter;
import de.dorrevia.mtext.editor.model.PageHeader;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.SectionLayoutOccurenceType;
import de.dorrevia.mtext.editor.model.SectionLayoutProperty;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.model.TableBorderStyle;
import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.editor.model.Watermark;
import de.dorrevia.mtext.editor.model.WatermarkLayerType;
import de.dorrevia.mtext.editor.model.WithAlias;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.DocumentNameUriUtil;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.handlers.OpenDeclarationHandler.DeclarationTarget;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * This is a supporting class for navigation in reference to a model designer.
 * 
 */
public abstract class AbstractModelDesignerHandler extends AbstractHandler {

	
	/**
	 * Extends the default syntax handler for use within handling open
	 * declaration.
	 * 
	 */
	private static class DeclarationSearchHandler extends AbstractMTextDocumentSyntaxHandler {

		/**
		 * The trimmed command line from getResourceReference; every name search runs on a
		 * lower-case copy of it, so matching ignores case.
		 */
		private final String mFullLine;
		/**
		 * Caret offset counted from the start of the trimmed line, not from the start of the
		 * document line.
		 */
		private final int mCaretPos;
		/**
		 * Holds the first hit; each callback checks mResultFound before searching, so later
		 * commands on the line do not replace it.
		 */
		private ResourceReference mResult;
		private boolean mResultFound = false;

		public DeclarationSearchHandler(String fullLine, int caretPos) {
			mCaretPos = caretPos;
			mFullLine = fullLine;
		}
		
		/**
		 * Marks a result as found even when its name is empty; ResourceReference.isFound still
		 * reports false for such a name.
		 */
		protected void setResult(ResourceReference result) {
			mResult = result;
			mResultFound = true;
		}

		protected void setResult(String targetName, DeclarationTarget targetType) {
			setResult(new ResourceReference(targetName, targetType));
		}

		/**
		 * Forward, recursive search starting just after the command keyword; targetName must be
		 * non-null because toLowerCase is called on it.
		 */
		private boolean checkPosition(String targetName, int cmdLength) {
			return checkPosition(mFullLine.toLowerCase(), targetName.toLowerCase(), cmdLength, false, true);
		}

		/**
		 * Checks if the caret position is within the target name.
		 * @param targetName A name to search in.
		 * @param backwards Set to true to search backwards, false to search forward.
		 * @param recursive Set to true to search recursively to the line length range.
		 * @param cmdLength The length of the MText command. Passed as initial
		 * offset to start the name search from.
		 * @return True if the caret position is within the target name's range.
		 */
		private boolean checkPosition(String targetName, boolean backwards, boolean recursive, int cmdLength) {
			// A backwards search starts at the last character of the line, and a forward search
			// starts at cmdLength. Example: on ".ali foo bar" with the caret at 10, "foo" is found
			// at 5..8, which misses the caret, and "bar" is found backwards at 9..12, which
			// contains it.
			return checkPosition(mFullLine.toLowerCase(), targetName.toLowerCase(), (backwards) ? mFullLine.length()-1 : cmdLength, backwards, recursive);
		}

		/**
		 * Checks if the caret position is within the target name.
		 * @param line The line to search in.
		 * @param targetName A name to search in.
		 * @param from Initial offset to start the name search from.
		 * @param backwards Set to true to search backwards, false to search forward.
		 * @param recursive Set to true to search recursively to the line length range.
		 * @return True if the caret position is within the target name's range.
		 */
		private boolean checkPosition(String line, String targetName, int from, boolean backwards, boolean recursive) {
			// The end offset is inclusive here, so a caret placed directly after the name still
			// counts as inside it.
			int position = (backwards) ? line.lastIndexOf(targetName, from) : line.indexOf(targetName, from);
			int endPos = position+targetName.length();
			if (position < 0) {
				return false;
			}
			else if (recursive && endPos < mCaretPos){
				// Skips earlier occurrences that end before the caret. Example: on ".inc ab ab"
				// with the caret at 9, the first "ab" spans 5..7, so the search restarts at 7 and
				// finds 8..10, which contains 9.
				return checkPosition(line, targetName, (backwards) ? position : endPos, backwards, recursive);
			}
			else if (position <= mCaretPos && mCaretPos <= endPos) {
				return true;
			}
			return false;
		}

		/**
		 * Returns the line unchanged, so the names handed to the callbacks are the literal text
		 * that is compared with mFullLine.
		 */
		public String resolveVariables(MTextCommand command, String line) throws MTextFormatException {
			return line;
		}

		@Override
		public void handleInc(String documentName, Boolean resolve) throws MTextFormatException {
			if (!mResultFound) {
				// The search starts after ".INC", so the name is not matched inside the command
				// keyword itself.
				if (checkPosition(documentName, ".INC".length())) {
					setResult(documentName, DeclarationTarget.MODEL);
				}
			}
		}

		@Override
		public void handleTableCellStart(TableBorderStyle style, int outerWidth, Border leftBorder, Border topBorder, Border rightBorder, Border bottomBorder,
				Color backgroundColor, String parStyle, VerticalAlignment valign, Integer span, ElementRoleType role, String id) 
						throws MTextFormatException {
			if (!mResultFound) {
				// The paragraph style of a table cell leads to a STYLE target.
				if (checkPosition(parStyle, ".CELL".length())) {
					setResult(parStyle, DeclarationTarget.STYLE);
				}
			}
		}

		@Override
		public void handleTableStart(TableBorderStyle style, int left, int before, int after, int cols, int rows, int[] colWidths, Color backgroundColor,
				Color[] columnColors, String paragraphStyle, String[] columnStyles, Boolean keepWithPrevious, Boolean keepWithNext, VerticalAlignment valign,
				int minSpace, ElementRoleType elementRole, String id, Boolean keep, Integer widows, Integer orphans) throws MTextFormatException {
			if (!mResultFound) {
				// The paragraph style of a table leads to a STYLE target, searched after ".TABLE".
				if (checkPosition(paragraphStyle, ".TABLE".length())) {
					setResult(paragraphStyle, DeclarationTarget.STYLE);
				}
			}
		}

		@Override
		public void handleTopModel(String modelName) throws MTextFormatException {
			if (!mResultFound) {
				// A top model and a top exit both point to a MODEL, searched after ".TOP".
				if (checkPosition(modelName, ".TOP".length())) {
					setResult(modelName, DeclarationTarget.MODEL);
				}
			}
		}

		@Override
		public void handleTopExit(String modelName) throws MTextFormatException {
			if (!mResultFound) {
				if (checkPosition(modelName, ".TOP".length())) {
					setResult(modelName, DeclarationTarget.MODEL);
				}
			}
		}

		@Override
		public void handleBotModel(String modelName) throws MTextFormatException {
			if (!mResultFound) {
				// Bottom model and bottom exit mirror the ".TOP" handling, searched after ".BOT".
				if (checkPosition(modelName, ".BOT".length())) {
					setResult(modelName, DeclarationTarget.MODEL);
				}
			}
		}

		@Override
		public void handleBotExit(String modelName) throws MTextFormatException {
			if (!mResultFound) {
				if (checkPosition(modelName, ".BOT".length())) {
					setResult(modelName, DeclarationTarget.MODEL);
				}
			}
		}

		@Override
		public void handleBsm(String modelName, boolean bottom, boolean noMetadataUpdate, String streamParam, String onOffParam) throws MTextFormatException {
			if (!mResultFound) {
				// The model named in a ".BSM" command is treated as a MODEL target; the other
				// flags do not affect the search.
				if (checkPosition(modelName, ".BSM".length())) {
					setResult(modelName, DeclarationTarget.MODEL);
				}
			}
		}

		@Override
		public void handleNew(String modelName, boolean clear, boolean noMetadataUpdate, CommandNewInsertPositionOption insertOption) 
				throws MTextFormatException {
			if (!mResultFound) {
				// The model named in a ".NEW" command leads to a MODEL target.
				if (checkPosition(modelName, ".NEW".length())) {
					setResult(modelName, DeclarationTarget.MODEL);
				}
			}
		}

		@Override
		public void handleWatermark(String model, int top, int left, WatermarkLayerType layer) throws MTextFormatException {
			if (!mResultFound) {
				// The watermark model leads to a MODEL target.
				if (checkPosition(model, ".WATERMARK".length())) {
					setResult(model, DeclarationTarget.MODEL);
				}
			}
		}

		@Override
		public void handleAli(String originalModel, String replacementModel) throws MTextFormatException {
			if (!mResultFound) {
				// Neither search is recursive. The original name is found by its first occurrence
				// after the keyword and the replacement by its last occurrence in the line, so two
				// equal names are still told apart by position.
				if (checkPosition(originalModel, false, false, ".ALI".length())) {
					setResult(originalModel, DeclarationTarget.MODEL);
				}
				else if (checkPosition(replacementModel, true, false, ".ALI".length())) {
					setResult(replacementModel, DeclarationTarget.MODEL);
				}
			}
		}
		
		@Override
		public void handleImage(String uri, ImagePropertyMap bitmapProps, String id) throws MTextFormatException {
			if (!mResultFound) {
				if (checkPosition(uri, ".IMAGE".length())) {
					// The URI is read as a DocumentName first and, failing that, as a resource
					// name. If neither yields a name, no result is set, and the full name
					// (getFullName(true)) becomes a RESOURCE target.
					DocumentName docName = DocumentNameUriUtil.fromUri(uri);
					if (docName == null) {
						docName = DocumentName.fromResourceName(uri);
					}
					if (docName != null) {
						setResult(docName.getFullName(true), DeclarationTarget.RESOURCE);
					}
				}
			}
		}

		@Override
		public void handleGrfFile(String fileName, ImagePropertyMap bitmapProps, String id) throws MTextFormatException {
			if (!mResultFound) {
				if (checkPosition(fileName, ".GRF".length())) {
					// The file name of a ".GRF" command is taken as written, as a RESOURCE target.
					setResult(fileName, DeclarationTarget.RESOURCE);
				}
			}
		}

		@Override
		public void handlePar(String style, ParagraphAlign align, List<TabStop> tabs, Map<String, Object> properties) throws MTextFormatException {
			if (!mResultFound) {
				if (checkPosition(style, ".PAR".length())) {
					// A ".PAR" style is recorded as RESOURCE, not STYLE, so getResourceType maps
					// it to ResourceType.GENERIC.
					setResult(style, DeclarationTarget.RESOURCE);
				}
			}
		}

		@Override
		public void handleStyle(String styleName, String parentStyle, ParagraphAlign align, List<TabStop> tabs, HashMap<String, Object> properties) 
				throws MTextFormatException {
			if (!mResultFound) {
				// Only the parent style can be a target here; the name being declared is not
				// offered for navigation.
				if (parentStyle != null && checkPosition(parentStyle, ".STYLE".length())) {
					setResult(parentStyle, DeclarationTarget.STYLE);
				}
			}
		}

		@Override
		public void handleFon(String mtextName, double pointSize, FontCommandOption fontOption, int fill, int dbl, int fontNr) 
				throws MTextFormatException {
			if (!mResultFound) {
				// The font name leads to a FONT target, which getResourceType maps to MODEL
				// through its default case.
				if (checkPosition(mtextName, ".FON".length())) {
					setResult(mtextName, DeclarationTarget.FONT);
				}
			}
		}

		public ResourceReference getResult() {
			// Null until some setResult call has run.
			return (mResultFound) ? mResult : null;
		}

		@Override
		public void handleSection(PropertyValues props) {
			if (!mResultFound) {
				// Candidates are tried in this order: header, footer and watermark models, then
				// the attachment URL, then the layouts. The first one containing the caret is
				// stored and ends the method.
				PageHeader ph = props.getValue(DocumentSectionProperty.HEADER);
				if (ph != null) {
					String modelName = ph.getModelName();
					if (checkPosition(modelName, ".SECTION".length())) {
						setResult(modelName, DeclarationTarget.MODEL);
						return;
					}
				}
				PageFooter pf = props.getValue(DocumentSectionProperty.FOOTER);
				if (pf != null) {
					String modelName = pf.getModelName();
					if (checkPosition(modelName, ".SECTION".length())) {
						setResult(modelName, DeclarationTarget.MODEL);
						return;
					}
				}
				Watermark wm = props.getValue(DocumentSectionProperty.WATERMARK);
				if (wm != null) {
					String modelName = wm.getModelName();
					if (checkPosition(modelName, ".SECTION".length())) {
						setResult(modelName, DeclarationTarget.MODEL);
						return;
					}
				}
				String au = props.getValue(DocumentSectionProperty.ATTACHMENT_URL);
				if (au != null) {
					if (checkPosition(au, ".SECTION".length())) {
						// An attachment URL leads to a RESOURCE target, unlike the model names
						// above.
						setResult(au, DeclarationTarget.RESOURCE);
						return;
					}
				}
				SectionLayoutProperty layoutProperty = props.getValue(DocumentSectionProperty.LAYOUT);
				if (layoutProperty != null) {
					// Layout names are checked in the declaration order of
					// SectionLayoutOccurenceType, and a hit is stored as a STYLE target.
					for (SectionLayoutOccurenceType layoutType : SectionLayoutOccurenceType.values()) {
						String layout = layoutProperty.getLayoutName(layoutType);
						if (layout != null) {
							if (checkPosition(layout.toString(), ".SECTION".length())) {
								setResult(layout.toString(), DeclarationTarget.STYLE);
								return;
							}
						}
					}
				}
			}
		}

		@Override
		public void handleUses(String modelResourceName, String modelPath, VariableName provider, UsesInstance usesKind, List<WithAlias> withAliases) {
			if (!mResultFound) {
				if (checkPosition(modelResourceName, ".USES".length())) {
					// The extension is added when missing, so "orders" becomes "orders.datamodel",
					// and the DATA_MODEL kind makes getResourceType return
					// ResourceType.DATA_MODEL.
					if (!modelResourceName.endsWith(".datamodel")) {
						modelResourceName = modelResourceName + ".datamodel";
					}
					setResult(modelResourceName, DeclarationTarget.DATA_MODEL);
				}
				else {
					// When the caret is not on the model name, it may be on a "$" provider, which
					// must then match the declared provider.
					checkProviderTarget(provider);
				}
			}
		}

		@Override
		public void handleWith(VariableName provider, VariableName loopVariable) {
			if (!mResultFound) {
				checkProviderTarget(provider);
			}
		}

		@Override
		public void handleIf(Condition condition) throws MTextFormatException {
			if (!mResultFound) {
				// A null provider lets any data provider under the caret in a condition count as a
				// result.
				checkProviderTarget(null);
			}
		}

		@Override
		public void handleWhile(Condition condition) throws MTextFormatException {
			if (!mResultFound) {
				checkProviderTarget(null);
			}
		}

		@Override
		public void handleSerial(VariableName provider, VariableName loopVariable) {
			if (!mResultFound) {
				checkProviderTarget(provider);
			}
		}

		@Override
		public void handleForeach(VariableName provider, VariableName loopVariable) {
			if (!mResultFound) {
				checkProviderTarget(provider);
			}
		}

		@Override
		public void handleGot(String label) throws MTextFormatException {
			if (!mResultFound) {
				if (checkPosition(label, ".GOT".length())) {
					// A ".GOT" label leads to a LABEL target, so DeclarationSyntaxHandler later
					// looks for the matching ".LAB" line.
					setResult(label, DeclarationTarget.LABEL);
				}
			}
		}

		@Override
		public void handleLab(String label) throws MTextFormatException {
			if (!mResultFound) {
				if (checkPosition(label, ".LAB".length())) {
					// A ".LAB" label leads to a GOTO target, the reverse mapping, so navigation
					// goes from a label to its ".GOT" command.
					setResult(label, DeclarationTarget.GOTO);
				}
			}
		}

		@Override
		public void handleLayout(String layoutName, String parentLayout, PropertyValues props) {
			if (!mResultFound) {
				// The parent layout is checked first, then the header, footer and watermark
				// models, with the same first-hit-returns order as handleSection.
				if (parentLayout != null) {
					if (checkPosition(parentLayout, ".LAYOUT".length())) {
						setResult(parentLayout, DeclarationTarget.STYLE);
						return;
					}
				}
				PageHeader ph = props.getValue(DocumentSectionProperty.HEADER);
				if (ph != null) {
					String modelName = ph.getModelName();
					if (checkPosition(modelName, ".LAYOUT".length())) {
						setResult(modelName, DeclarationTarget.MODEL);
						return;
					}
				}
				PageFooter pf = props.getValue(DocumentSectionProperty.FOOTER);
				if (pf != null) {
					String modelName = pf.getModelName();
					if (checkPosition(modelName, ".LAYOUT".length())) {
						setResult(modelName, DeclarationTarget.MODEL);
						return;
					}
				}
				Watermark wm = props.getValue(DocumentSectionProperty.WATERMARK);
				if (wm != null) {
					String modelName = wm.getModelName();
					if (checkPosition(modelName, ".LAYOUT".length())) {
						setResult(modelName, DeclarationTarget.MODEL);
						return;
					}
				}
			}
		}

		/**
		 * Walks the "$" positions in text while resolving names on mFullLine, and returns the name
		 * whose range i..j contains the caret (both ends inclusive).
		 */
		private String findSelectedDataProvider(String text) {
			StringBuilder sb = new StringBuilder();
			int i = text.indexOf("$");
			while (i > -1 && i < mFullLine.length()) {
				int j = EditSet.resolveDataProviderName(mFullLine, i, sb);
				String result = sb.toString();
				if (mCaretPos >= i && mCaretPos <= j) {
					return result;
				}
				// Clears the builder so the next resolved name does not append to this one.
				sb.delete(0, result.length());
				// Skip a "$" that starts no provider name
				i = text.indexOf("$", (j > i) ? j : i + 1);
			}
			return null;
		}
		
		/**
		 * Keeps only the part before the first dot, so "orders.item" becomes "orders". A dot at
		 * index 0 leaves the name unchanged.
		 */
		private String trimProviderName(String provider) {
			int i = provider.indexOf('.');
			if (i > 0) {
				return provider.substring(0, i);
			}
			return provider;
		}
		
		@Override
		public NotImplementedException notImplemented(MTextCommand command, String method) {
			return null;
		}

		/**
		 * The provider text under the caret is turned into a data provider VariableName. It is
		 * accepted when no provider was given or when the full names match, and only the part
		 * before the first dot is stored.
		 */
		private void checkProviderTarget(VariableName provider) {
			String providerName = findSelectedDataProvider(mFullLine);
			if (providerName != null) {
				VariableName varName = VariableName.newDataProviderName(providerName);
				if (provider == null || provider.getName().equals(varName.getName())) {
					setResult(trimProviderName(varName.getName()), DeclarationTarget.DATA_PROVIDER);
				}
			}
		}

	}

	/**
	 * A mutable reference shared by both phases: the search fills the name and kind, and
	 * DeclarationSyntaxResolver later adds the file and line and may change the kind.
	 */
	protected static class ResourceReference {

		private String mName;
		private DeclarationTarget mTargetType;
		private IFile mTargetFile;
		private int mTargetFileLine;
		private ResourceType mResourceType;

		public ResourceReference(String name, DeclarationTarget targetType) {
			mName = name;
			mTargetType = targetType;
		}
		
		public String getName() {
			// An empty name is reported as null, which makes isFound return false.
			return (mName != null && mName.length() != 0) ? mName : null;
		}
		
		public boolean isFound() {
			if (getName() != null) {
				return true;
			}
			return false;
		}
		
		public DeclarationTarget getTargetType() {
			return mTargetType;
		}
		
		public void setTargetFile(IFile file) {
			mTargetFile = file;
		}

		public void setTargetName(String name) {
			mName = name;
		}

		public void setTargetType(DeclarationTarget targetType) {
			mTargetType = targetType;
		}

		public void setTargetFileLine(int line) {
			mTargetFileLine = line;
		}

		public IFile getTargetFile() {
			return mTargetFile;
		}

		public int getTargetFileLine() {
			return mTargetFileLine;
		}
		
		/**
		 * Derived from the target kind on the first call and then cached, so a later setTargetType
		 * does not change the returned value. DeclarationSyntaxHandler switches STYLE to MODEL
		 * before the resolver first asks for this.
		 */
		public ResourceType getResourceType() {
			if (mResourceType == null) {
				switch(mTargetType) {
				case DATA_MODEL:
					mResourceType = ResourceType.DATA_MODEL;
					break;
				case RESOURCE:
					mResourceType = ResourceType.GENERIC;
					break;
				default:
					mResourceType = ResourceType.MODEL;
				}
			}
			return mResourceType;
		}
	}

	/**
	 * Get the current resource reference for the model currently edited.
	 * 
	 * @param textEditor The current active text editor.
	 * @return Null if no find or a resource which can be opened.
	 */
	protected ResourceReference getResourceReference(ITextEditor textEditor) {
		// Works on the caret line only: command lines go to the syntax parser, "#" lines name a
		// model, and any other line is searched for a data provider.
		IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
		if (document != null) {
			ITextSelection textSelection = getCurrentSelection(textEditor);
			try {
				int offset = textSelection.getOffset();
				// linePos is relative to the trimmed text. Example: for the raw line "   .INC foo"
				// with the caret 9 characters into it, the leading blanks make indexOf return 3,
				// so linePos is 6, which lies inside "foo" at 5..8.
				IRegion lineInfo = document.getLineInformationOfOffset(offset);
				String rawLine = document.get(lineInfo.getOffset(), lineInfo.getLength());
				String lineText = rawLine.trim();
				int linePos = offset - lineInfo.getOffset() - rawLine.indexOf(lineText);
				if (lineText.startsWith(".")) {
					DeclarationSearchHandler handler = new DeclarationSearchHandler(lineText, linePos);
					// The caret position is given to the parser so that style and default-font
					// tokens in paragraph properties can be matched by their token offsets.
					MTextDocumentSyntaxParser parser = new CurrentPositionSyntaxParser(handler, linePos); 
					try {
						// Format errors are ignored, and any result recorded before the error is
						// still returned.
						parser.parseCommand(MTextCommand.getCommand(lineText), lineText);
					} catch (MTextFormatException e) {
					}
					return handler.getResult();
				}
				else if (lineText.startsWith("#")) {
					// The model name runs up to the first ";" and keeps the leading "#". For
					// example, "#head;x" gives "#head".
					String modelName = lineText.substring(0, (lineText.contains(";")) ? lineText.indexOf(";") : lineText.length());
					return new ResourceReference(modelName, DeclarationTarget.MODEL);
				}
                // Test for data provider
                int dataProvider = lineText.indexOf('$');
                while (dataProvider > -1) {
                    StringBuilder dataProviderName = new StringBuilder();
                    int next = EditSet.resolveDataProviderName(lineText, dataProvider, dataProviderName);
                    // When the resolver does not advance past this "$", the search moves on to the
                    // next "$" instead of looping.
                    if (next <= dataProvider) {
                    	dataProvider = lineText.indexOf('$', dataProvider + 1);
                    	continue; // Provider not found.
                    }
                    if (dataProvider <= linePos && next > linePos) {
                    	String result = dataProviderName.toString();
                    	int end = result.indexOf('.');
                    	if (end > -1) {
                    		result = result.substring(0, end);
                    	}
                    	return new ResourceReference(result, DeclarationTarget.DATA_PROVIDER);
                    }
                    // The next search starts where this provider name ended.
                    dataProvider = lineText.indexOf('$', next);
               }
				return null;
			} catch (BadLocationException e) {
				// An offset outside the document is reported, and the method returns null.
				Debug.reportException("Error getting model name", e);
			}
		}
		return null;
	}

	/**
	 * Get the text editor for the current model designer or descendant.
	 * 
	 * @param activeEditorPart The current active editor part.
	 * @return The text editor.
	 */
	protected ITextEditor getActiveTextEditor(IEditorPart activeEditorPart) {
		// Uses the part itself when it is a text editor, otherwise its ITextEditor adapter; a null
		// part or a missing adapter gives null.
		ITextEditor textEditor = null;
		if (activeEditorPart instanceof ITextEditor) {
			textEditor = (ITextEditor) activeEditorPart;
		}
		else if (activeEditorPart != null) {
			Object o = activeEditorPart.getAdapter(ITextEditor.class);
			if (o != null) {
				textEditor = (ITextEditor) o;
			}
		}
		return textEditor;
	}

	/**
	 * Get the text editor for the current model designer or descendant.
	 * 
	 * @param executionEvent The execution event.
	 * @return The text editor.
	 */
	protected ITextEditor getActiveTextEditor(ExecutionEvent executionEvent) {
		IEditorPart editorPart = HandlerUtil.getActiveEditor(executionEvent);
		return getActiveTextEditor(editorPart);
	}

	/**
	 * Get the current project for the selected model.
	 * 
	 * @param textEditor The current active text editor.
	 * @return The project object.
	 */
	protected IProject getCurrentProject(ITextEditor textEditor) {
		IEditorInput input = textEditor.getEditorInput();
		// Only works for editors whose input is a FileEditorInput; any other input makes this cast
		// throw ClassCastException.
		IProject project = ((FileEditorInput)input).getFile().getProject();
		return project;
	}

	/**
	 * Get the current text selection within the model designer.
	 * 
	 * @param textEditor The current text editor.
	 * @return The current text selection.
	 */
	protected ITextSelection getCurrentSelection(ITextEditor textEditor) {
		// When there is no selection provider or no text selection, TextSelection.emptySelection()
		// is returned in its place.
		ISelectionProvider provider = textEditor.getSelectionProvider();
		if (provider  != null) {
			ISelection selection = provider.getSelection();
			if (selection instanceof ITextSelection) {
				return (ITextSelection) selection;
			}
		}
		return TextSelection.emptySelection();
	}
	
	/**
	 * Hooked in as the reader's debugger. Each call to waitForResume inspects one line, and
	 * isTerminated reports true once the target has been located.
	 */
	protected class DeclarationSyntaxResolver extends InternalDebuggerAdapter implements IInternalDebugger {

		private final ResourceReference mTarget;
		private boolean mResultFound = false;
		private boolean mWaitForNextLine = false;

		public DeclarationSyntaxResolver(ResourceReference target) {
			mTarget = target;
		}

		@Override
		public void waitForResume(IDebugContext context) {
			// After a label match, the line is stored on the following call as the current number
			// minus 2, against minus 1 for a direct match. If the label matched at 12 and this
			// call reports 13, the stored value is 11.
			if (mWaitForNextLine) {
				// Wait for the next line to get 
				// a valid line number if the target file
				// holds the correct label.
				mTarget.setTargetFileLine(context.getCurrentLineNumber() - 2);
				mResultFound = true;
			}
			else {
				String resolvedLine = null;
				try {
					// Falls back to the raw line when variable resolution fails.
					resolvedLine = context.getResolvedLine();
				} catch (MTextFormatException e) {
					resolvedLine = context.getCurrentLine();
				}
				// Only command lines are parsed, and only until a result is found.
				if (!mResultFound && resolvedLine.startsWith(".")) {
					MTextCommand cmd = MTextCommand.getCommand(resolvedLine);
					// A fresh handler is created for each line; it may change the kind on the
					// shared mTarget, for example from STYLE to MODEL.
					DeclarationSyntaxHandler handler = new DeclarationSyntaxHandler(mTarget);
					MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(handler); 
					try {
						parser.parseCommand(cmd, resolvedLine);
						if (handler.isTargetFound()) {
							String fileName = context.getResourceName();
							ResourceType type = mTarget.getResourceType();
							// The file extension is adjusted to the resource type before the
							// workspace file is looked up.
							fileName = WorkspaceResourceUtils.fixFileExtension(fileName, type);
							IFile file = WorkspaceResourceUtils.getFile(fileName);
							mTarget.setTargetFile(file);
							if (DeclarationTarget.LABEL.equals(mTarget.getTargetType())) {
								// Continue parsing up to the next line to get 
								// a valid line number if the target file
								// holds the label to get the requested file name
								// verification for further processing.
								mWaitForNextLine = true;
							}
							else {
								mTarget.setTargetFileLine(context.getCurrentLineNumber() - 1);
								mResultFound = true;
							}
						}
					} catch (NotImplementedException e) {
					}
				}
			}
		}

		@Override
		public boolean isTerminated() {
			// Becomes true once the target file and line have been recorded.
			return mResultFound;
		}

		public ResourceReference getResult() {
			return mTarget;
		}
		
		public boolean isResultFound() {
			return mResultFound;
		}
	}
	
	
	/**
	 * Resolves declaration information.
	 */
	public class DeclarationSyntaxHandler extends AbstractMTextDocumentSyntaxHandler {

		/**
		 * Matches declarations by kind and case-insensitive name against the reference found by
		 * the caret search.
		 */
		private ResourceReference mTarget;
		private boolean mTargetFound = false;

		public DeclarationSyntaxHandler(ResourceReference target) {
			mTarget = target;
		}

		public String resolveVariables(MTextCommand command, String line) throws MTextFormatException {
			return line;
		}

		@Override
		public void handleStyle(String styleName, String parentStyle, ParagraphAlign align, List<TabStop> tabs, HashMap<String, Object> properties) 
				throws MTextFormatException {
			// A matching style declaration switches the kind to MODEL, so getResourceType
			// afterwards maps it to ResourceType.MODEL.
			if (checkTarget(DeclarationTarget.STYLE, styleName)) {
				mTarget.setTargetType(DeclarationTarget.MODEL);
				mTargetFound = true;
			}
		}

		@Override
		public void handleLayout(String layoutName, String parentLayout, PropertyValues layoutProperties) {
			// Layouts are matched with the same STYLE kind as styles and are switched to MODEL in
			// the same way.
			if (checkTarget(DeclarationTarget.STYLE, layoutName)) {
				mTarget.setTargetType(DeclarationTarget.MODEL);
				mTargetFound = true;
			}
		}

		@Override
		public void handleUses(String modelResourceName, String modelPath, VariableName provider, UsesInstance usesKind, List<WithAlias> withAliases) {
			// Compares the provider's full name with the DATA_PROVIDER target name.
			if (checkTarget(DeclarationTarget.DATA_PROVIDER, provider.getName())) {
				mTargetFound = true;
			}
		}
		
		@Override
		public void handleGot(String label) throws MTextFormatException {
			// A GOTO target, set from a ".LAB" line, is matched by a ".GOT" command with the same
			// label.
			if (checkTarget(DeclarationTarget.GOTO, label)) {
				mTargetFound = true;
			}
		}

		@Override
		public void handleLab(String label) throws MTextFormatException {
			// A LABEL target, set from a ".GOT" line, is matched by the ".LAB" command that
			// declares it.
			if (checkTarget(DeclarationTarget.LABEL, label)) {
				mTargetFound = true;
			}
		}

		public boolean isTargetFound() {
			return mTargetFound;
		}

		private boolean checkTarget(DeclarationTarget type, String name) {
			// Both the kind and the name must match, and the name ignores case, so "Head" matches
			// "HEAD".
			if (type.equals(mTarget.getTargetType())
					&& mTarget.getName().equalsIgnoreCase(name)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Intercepts paragraph property parsing so that a style or default font token under the caret
	 * becomes the search result.
	 */
	private class CurrentPositionSyntaxParser extends MTextDocumentSyntaxParser {

		private int mPosition;
		private DeclarationSearchHandler mHandler;

		public CurrentPositionSyntaxParser(DeclarationSearchHandler handler, int position) {
			super(handler);
			mHandler = handler;
			mPosition = position;
		}

		@Override
		protected void addParPropertyResult(ParagraphPropertiesParseResult result, String key, Object value, String propertyName) {
			// The font name comes from a FontInformation or from the value's text. It is set
			// directly on the handler even if a result already exists, and normal processing
			// always continues.
			if (checkCurrentPosition()) {
				if ("DEFAULT_FONT".equals(key)) {
					String fontName = (value instanceof FontInformation) ? ((FontInformation)value).getFontName() : value.toString();
					mHandler.setResult(new ResourceReference(fontName, DeclarationTarget.FONT));
				}
			}
			super.addParPropertyResult(result, key, value, propertyName);
		}

		@Override
		protected void addParStyleResult(ParagraphPropertiesParseResult result, String value) {
			// A style under the caret becomes a STYLE result, and normal processing is skipped;
			// any other style is handled as usual.
			if (checkCurrentPosition()) {
				mHandler.setResult(new ResourceReference(value.toString(), DeclarationTarget.STYLE));
			}
			else {
				super.addParStyleResult(result, value);
			}
		}

		private boolean checkCurrentPosition() {
			// The caret is inside the current token when lastTokenOffset <= position < parser
			// position.
			int lastOffset = mParamParser.getLastTokenOffset();
			int parPos = mParamParser.getPos();
			if (lastOffset <= mPosition && parPos > mPosition) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Loads the given content with a DeclarationSyntaxResolver as debugger; callers read the
	 * outcome through getResult and isResultFound on the returned resolver.
	 */
	public DeclarationSyntaxResolver resolveModelContent(DocumentName testDocumentName, SourceContent content, ResourceReference target) throws IOException {
		DeclarationSyntaxResolver debugger = new DeclarationSyntaxResolver(target);
		MTextDocumentReaderConfiguration cfg = UI.getInstance().newReaderConfiguration(null, debugger);
		boolean blocked = false;
		boolean limitedImageView = true;
		// The reader is built with blocked set to false and limited image view set to true.
		MTextFormattingDocumentReader docReader = new MTextFormattingDocumentReader(UI.getInstance().getResourceProvider(), null, blocked, limitedImageView, null, null, null);
		GlobalSettings globalSettings = UI.getInstance().getGlobalSettings();
		DocumentUserInformationProvider userInformation = CommonPlugin.getInstance().getDocumentUserInformationProvider();
		// The document is created for the given name with the user information provider, global
		// settings and UTF-8 encoding.
		Document document = new Document(userInformation, testDocumentName, cfg.getNonProportionalFont(), globalSettings, "UTF-8"); //$NON-NLS-1$
		docReader.loadDocument(document, cfg, globalSettings, testDocumentName, content, new ArrayList<>(), -1, null);
		return debugger;
	}


}
