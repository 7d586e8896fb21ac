/*
 * Supplies Eclipse content assist for MText source lines. Each request splits the caret's line
 * into expected tokens and builds completion proposals for them according to a proposal type.
 * Repeated requests at the same offset cycle that type through ALL, DICTIONARY, TEMPLATE and back,
 * while VARIABLE stays fixed. computeCompletionProposals drives the work and dispatches each token
 * to the default, dictionary, template or template-variable builder; keyword, variable, reference
 * and contributed proposals all pass through addProposal, which merges entries whose uppercased
 * insert text matches. Contributors loaded from an extension point add proposals and adjust
 * variable sets, and computeContextInformation separately shows syntax hints for the command on
 * the caret's line.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Expression;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextCommandSupportLevel;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.editor.ISyntaxProposalExtension.Proposal;
import de.dorrevia.mtext.workbench.common.editor.ISyntaxProposalExtension.ProposalType;
import de.dorrevia.mtext.workbench.common.preferences.TemplateVariableProposal;
import de.dorrevia.mtext.workbench.common.property.ModelProperties;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.SyntaxAnalysisHelper;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.common.wizard.NewMTextProjectWizard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ContextInformation;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension6;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationPresenter;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.GlobalTemplateVariables;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.jface.text.templates.TemplateVariableResolver;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/** Content assist processor for MText source documents. Cycles through variable, default,
 * data dictionary and template proposals.
 */
public class MTextSourceContentAssistProcessor implements IContentAssistProcessor {
	/**
	 * Decides which workspace files createResourceProposal lists; each resource token type in
	 * computeAllProposals supplies its own anonymous implementation.
	 */
	private interface IFileFilter {
		boolean acceptsFile(IFile file);
	}

	/**
	 * Keeps context information on screen while the caret stays on the line where it was
	 * installed, and italicises the deprecated part of its text.
	 */
	private static class ContextInfoValidator implements IContextInformationValidator, IContextInformationPresenter {
		private int                    mOffset;
		private IContextInformation    mInfo;
		private ITextViewer            mViewer;

		@Override
		public void install(IContextInformation info, ITextViewer viewer, int offset) {
			// Remembers viewer, offset and information so the later validity and presentation
			// callbacks can use them.
			mViewer = viewer;
			mOffset = offset;
			mInfo = info;
		}

		@Override
		public boolean isContextInformationValid(int offset) {
			IDocument document = mViewer.getDocument();
			IRegion line;
			try {
				// The line is looked up from the install offset, not the new offset, so the
				// information belongs to that one line; an install offset no longer inside the
				// document invalidates it.
				line = document.getLineInformationOfOffset(mOffset);
			} catch (BadLocationException e) {
				return false;
			}
			int lineOffset = line.getOffset();
			int lineLength = line.getLength();
			// Both ends are inclusive, so a caret at the very end of the line, just before its
			// delimiter, keeps the information visible.
			if (lineOffset <= offset && (lineOffset + lineLength >= offset)) {
				return true;
			}
			return false;
		}

		@Override
		public boolean updatePresentation(int offset, TextPresentation presentation) {
			String text = mInfo.getInformationDisplayString();
			// Only strings containing the localized deprecated marker get styling; returning false
			// tells the presenter nothing changed.
			int pos = text.indexOf(Messages.getString("MTextSourceContentAssistProcessor.DEPRECATED_PREFIX"));
			if (pos < 0) {
				return false;
			}
			// Italicises from the marker to the end of the string without touching colours. E.g. a
			// 30-character string with the marker at 18 gets a range of start 18 and length 12.
			StyleRange style = new StyleRange(pos, text.length() - pos, null, null, SWT.ITALIC);
			presentation.replaceStyleRange(style);
			return true;
		}
	}

	/**
	 * Wraps a proposal so the list shows the bare value first and the hint after a dash, while
	 * applying, selection, image and extra info all come from the wrapped proposal.
	 */
	private static class ExtendedCompletionProposal implements ICompletionProposal, ICompletionProposalExtension6 {
		/**
		 * The value without its delimiter, shown at the start of every display string.
		 */
		private final String mDisplayPrefix;
		private final ICompletionProposal mProposal;
		/**
		 * Replaces the wrapped proposal's display string as hint once addProposal merges a
		 * duplicate that has a non-empty hint; null means the wrapped proposal's display string is
		 * used.
		 */
		private String mDisplayString;

		ExtendedCompletionProposal(String displayPrefix, ICompletionProposal proposal) {
			mProposal = proposal;
			mDisplayPrefix = displayPrefix;
		}

		@Override
		public void apply(IDocument document) {
			mProposal.apply(document);
		}

		@Override
		public String getAdditionalProposalInfo() {
			return mProposal.getAdditionalProposalInfo();
		}

		@Override
		public IContextInformation getContextInformation() {
			return mProposal.getContextInformation();
		}

		@Override
		public String getDisplayString() {
			// E.g. prefix FONT and hint Sets the font give FONT - Sets the font; an empty hint
			// leaves just FONT.
			String displayString = getHint();
			return displayString.length() == 0 ? mDisplayPrefix : mDisplayPrefix
			        + " - " + displayString;
		}

		private String getHint() {
			return mDisplayString == null ? mProposal.getDisplayString() : mDisplayString;
		}

		public void setDisplayString(String displayString) {
			mDisplayString = displayString;
		}

		@Override
		public Image getImage() {
			return mProposal.getImage();
		}

		@Override
		public Point getSelection(IDocument document) {
			return mProposal.getSelection(document);
		}

		@Override
		public StyledString getStyledDisplayString() {
			StyledString result = new StyledString(mDisplayPrefix);
			String hint = getHint();
			if (hint.length() > 0) {
				// Same text as getDisplayString, but the hint part is drawn in the qualifier style
				// so the value stands out.
				result.append(" - " + hint, StyledString.QUALIFIER_STYLER);
			}
			return result;
		}
	}

	/**
	 * Filled once in the constructor from the extension registry; consulted for extra proposals
	 * and to adjust variable sets before they are listed.
	 */
	private final ArrayList<ISyntaxProposalExtension> mContributors = new ArrayList<ISyntaxProposalExtension>();
	private final ISyntaxAnalyzer mSyntaxAnalyzer;
	/**
	 * Receives the status and empty messages that follow the current proposal type.
	 */
	private final ContentAssistant mContentAssistant;

	/**
	 * Shared by all instances: the sorted command list, rebuilt only on first use or when the
	 * show-deprecated preference differs from COMMAND_PROPOSALS_SHOW_DEPRECATED.
	 */
	private static Proposal[] COMMAND_PROPOSALS;
	private static boolean COMMAND_PROPOSALS_SHOW_DEPRECATED;

	/**
	 * Lower-case extensions accepted, compared case-insensitively, for attachment resources.
	 */
	private static final String[] ATTACHMENT_EXTENSIONS = new String[] {"pdf", "afp", "tiff",
	        "tif", "pcl" };

	/**
	 * Created on first request and then reused.
	 */
	private IContextInformationValidator mContextInfoValidator;

	/**
	 * Caret offset of the last computation; the value -1 set at session start forces the next
	 * computation to restart the cycle.
	 */
	private int mLastProposalPosition;
	/**
	 * Decides which builder runs on the next computation; advanced after each one by
	 * nextCompletionCycle.
	 */
	private ProposalType mCurrentProposalType;
	/**
	 * Type restored whenever a cycle starts.
	 */
	private ProposalType mDefaultProposalType;

	/**
	 * Proposals already added during the current computation, keyed by the uppercased insert text;
	 * cleared at the start of each computation, so duplicates merge only within one list.
	 */
	private Map<String, ExtendedCompletionProposal> mUsedProposals;
	/**
	 * Loaded lazily by getModelProperties and kept until dispose.
	 */
	private ModelProperties mModelProperties;
	private String mErrorMessage;

	public MTextSourceContentAssistProcessor(ISyntaxAnalyzer syntaxAnalyzer,
	        ContentAssistant contentAssistant) {
		// Starts cycling from ALL.
		this(syntaxAnalyzer, contentAssistant, ProposalType.ALL);
	}

	public MTextSourceContentAssistProcessor(ISyntaxAnalyzer syntaxAnalyzer,
	        ContentAssistant contentAssistant, ProposalType startingProposal) {
		mUsedProposals = new HashMap<String, ExtendedCompletionProposal>();

		mContentAssistant = contentAssistant;
		mSyntaxAnalyzer = syntaxAnalyzer;
		mDefaultProposalType = startingProposal;
		mCurrentProposalType = mDefaultProposalType;
		// The listener restarts the cycle whenever the assistant opens a new session.
		contentAssistant.addCompletionListener(createCompletionListener());

		// Instantiates the class attribute of every configuration element under the syntax
		// proposal extension point; an element whose class cannot be created is logged and
		// skipped, so the others still load.
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry
		        .getExtensionPoint("de.dorrevia.mtext.common.syntaxProposalExtension");
		IExtension[] extensions = point.getExtensions();

		for (int i = 0; i < extensions.length; i++) {
			IConfigurationElement[] elements = extensions[i].getConfigurationElements();
			for (int j = 0; j < elements.length; j++) {
				try {
					ISyntaxProposalExtension contributor = (ISyntaxProposalExtension)elements[j]
					        .createExecutableExtension("class");
					mContributors.add(contributor);
				} catch (CoreException e) {
					String contributorName = elements[j].getContributor().getName();
					CommonPlugin.logError(NewMTextProjectWizard.class,
					        "Failed to create page contributor for " + contributorName, e);
				}
			}
		}
	}

	/**
	 * Lets subclasses read or force the type, e.g. to VARIABLE, which nextCompletionCycle leaves
	 * unchanged.
	 */
	protected ProposalType getCurrentProposalType() {
		return mCurrentProposalType;
	}

	protected void setCurrentProposalType(ProposalType type) {
		mCurrentProposalType = type;
	}

	/** Computes the proposals for MText commands
	* @return the sorted proposal array
	*/
	private static Proposal[] getCommandProposals() {
		// Read on every call so a changed preference takes effect on the next completion.
		boolean showDeprecated = CommonPlugin.getInstance().isCodeCompletionShowDeprecated();
		// Recomputes only on the first call or after a preference change; otherwise the same
		// shared array is returned.
		if (COMMAND_PROPOSALS == null || COMMAND_PROPOSALS_SHOW_DEPRECATED != showDeprecated) {
			COMMAND_PROPOSALS_SHOW_DEPRECATED = showDeprecated;
			SortedSet<Proposal> proposals = new TreeSet<Proposal>();
			for (int i = 0; i < MTextCommand.ALL_COMMANDS.length; i++) {
				MTextCommand mtextCommand = MTextCommand.ALL_COMMANDS[i];
				// Unsupported commands are skipped whatever the preference; any level other than
				// SUPPORTED is listed only when deprecated entries are wanted.
				if (MTextCommandSupportLevel.UNSUPPORTED.equals(mtextCommand.getSupportLevel())) {
					continue;
				}
				if (!showDeprecated
				        && !MTextCommandSupportLevel.SUPPORTED.equals(mtextCommand
				                .getSupportLevel())) {
					continue;
				}

				String command = mtextCommand.getValue();
				// Commands without a hint message are left out, taking a returned string equal to
				// the key as not defined. E.g. a command X looks up CommandHintX.
				String key = "CommandHint" + command;
				String message = Messages.getString(key);
				if (message.equals(key)) {
					continue;
				}

				proposals.add(new Proposal(command, message));
			}
			// The TreeSet orders the array by Proposal's natural ordering and drops entries that
			// compare equal.
			COMMAND_PROPOSALS = proposals.toArray(new Proposal[proposals.size()]);
		}
		return COMMAND_PROPOSALS;
	}

	/** Create a listener which observes the start & end of completion assistant sessions
	* @return the created listener
	*/
	private ICompletionListener createCompletionListener() {
		return new ICompletionListener() {
			@Override
			public void assistSessionEnded(ContentAssistEvent event) {
			}

			@Override
			public void assistSessionStarted(ContentAssistEvent event) {
				// Restores the default type and its messages before the first list of the session
				// is computed.
				startCompletionCycle();

				// reset so the first proposal computation starts a fresh cycle
				mLastProposalPosition = -1;
			}

			@Override
			public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) {
			}
		};
	}

	/** Starts a new completion cycle with the default proposal type */
	private void startCompletionCycle() {
		// Sets the empty message for the default type and the status message announcing it.
		mCurrentProposalType = mDefaultProposalType;
		updateEmptyMessage();
		updateProposalMessage();
	}

	/** Calculate next completion cycle */
	protected void nextCompletionCycle() {
		// The empty message is set for the type just computed, before advancing, so an empty list
		// names the kind that found nothing.
		updateEmptyMessage();

		// Cycle order is ALL, DICTIONARY, TEMPLATE, then ALL again, while VARIABLE is kept. E.g.
		// three requests at one offset show default, dictionary and template proposals in turn.
		switch (mCurrentProposalType) {
			case VARIABLE:
				break;
			case ALL:
				mCurrentProposalType = ProposalType.DICTIONARY;
				break;
			case DICTIONARY:
				mCurrentProposalType = ProposalType.TEMPLATE;
				break;
			case TEMPLATE:
				mCurrentProposalType = ProposalType.ALL;
				break;
		}

		// The status message now names the type the next request will show.
		updateProposalMessage();
	}

	/** Updates the message displayed with the proposals according the current proposal type. */
	protected void updateProposalMessage() {
		// Each type maps to one localized hint; with no default branch, any other type leaves the
		// message unchanged.
		switch (mCurrentProposalType) {
			case VARIABLE:
				mContentAssistant.setStatusMessage(Messages
				        .getString("MTextSourceContentAssistProcessor.TEMPLATE_VARIABLE_PROPOSALS_HINT"));
				break;
			case ALL:
				mContentAssistant.setStatusMessage(Messages
				        .getString("MTextSourceContentAssistProcessor.DEFAULT_PROPOSALS_HINT"));
				break;
			case DICTIONARY:
				mContentAssistant
				        .setStatusMessage(Messages
				                .getString("MTextSourceContentAssistProcessor.DATA_DICTIONARY_PROPOSALS_HINT"));
				break;
			case TEMPLATE:
				mContentAssistant.setStatusMessage(Messages
				        .getString("MTextSourceContentAssistProcessor.TEMPLATE_PROPOSALS_HINT"));
				break;
		}
	}

	/**
	 * Text the assistant shows when a list comes back empty, chosen per proposal type.
	 */
	private void updateEmptyMessage() {
		switch (mCurrentProposalType) {
			case VARIABLE:
				mContentAssistant.setEmptyMessage(Messages
				        .getString("MTextSourceContentAssistProcessor.NO_TEMPLATE_VARIABLE_PROPOSALS_FOUND"));
				break;
			case ALL:
				mContentAssistant.setEmptyMessage(Messages
				        .getString("MTextSourceContentAssistProcessor.NO_PROPOSALS_FOUND"));
				break;
			case DICTIONARY:
				mContentAssistant.setEmptyMessage(Messages
				        .getString("MTextSourceContentAssistProcessor.NO_DD_PROPOSALS_FOUND"));
				break;
			case TEMPLATE:
				mContentAssistant.setEmptyMessage(Messages
				        .getString("MTextSourceContentAssistProcessor.NO_TEMPLATE_PROPOSALS_FOUND"));
				break;
		}
	}

	/** @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#computeCompletionProposals(org.eclipse.jface.text.ITextViewer, int) */
	@Override
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
		// Cleared on every request so an earlier message is not reported for this one.
		mErrorMessage = null;

		// A request at a new caret offset starts over with the default type; a repeated request at
		// the same offset continues the cycle.
		if (offset != mLastProposalPosition) {
			startCompletionCycle();
			mLastProposalPosition = offset;
		}

		long start = System.currentTimeMillis();
		// Duplicate detection in addProposal spans only this computation.
		mUsedProposals.clear();
		ArrayList<ICompletionProposal> result = new ArrayList<ICompletionProposal>();
		MTextSourceLineTokenizer tokenizer = new MTextSourceLineTokenizer();
		IDocument document = viewer.getDocument();

		try {
			// Work is per line: the line text and the caret column within it drive the tokenizer.
			IRegion lineInfo = document.getLineInformationOfOffset(offset);
			String line = document.get(lineInfo.getOffset(), lineInfo.getLength());
			int cursorPos = offset - lineInfo.getOffset();

			// The tokenizer yields a chain of tokens that may appear at the caret; proposals for
			// every one are collected into the same result list.
			for (SourceLineToken token = tokenizer.getExpectedTokenAt(line, cursorPos); token != null; token = token
			        .next()) {
				long startToken = System.currentTimeMillis();

				int tokenStart = token.getStartPosition();
				int replaceLength = token.getLength();
				// A token expected after the caret gets an insertion at the caret that replaces
				// nothing.
				if (tokenStart > cursorPos) {
					replaceLength = 0;
					tokenStart = cursorPos;
				}
				int tokenOffset = tokenStart + lineInfo.getOffset();
				// The typed prefix is the part of the token before the caret. E.g. line abc def,
				// token at 4 with length 3, caret at 6: len = min(3, 2) = 2 and current = de,
				// while the replacement starts at line offset plus 4 and spans 3 characters.
				int len = Math.min(token.getLength(), cursorPos - tokenStart);
				String current = len > 0 ? line.substring(tokenStart, tokenStart + len) : "";

				// When the text after the prefix already starts with the token's delimiter, the
				// delimiter is cleared on the token so applying a proposal does not insert it
				// twice. E.g. delimiter comma with ,x following the prefix.
				if (token.getNextDelimiter() != null && token.getNextDelimiter().length() > 0) {
					if (line.length() > tokenStart + len) {
						String currentEnd = line.substring(tokenStart + len);
						if (currentEnd.startsWith(token.getNextDelimiter())) {
							token.setNextDelimiter("");
						}
					}
				}

				// Resolved from the active editor for each token; null when no file is active.
				IProject project = getActiveProject(viewer);
				// Only ALL examines the token type in depth; DICTIONARY asks only the
				// contributors, TEMPLATE ignores the token and VARIABLE uses just its position.
				switch (mCurrentProposalType) {
					case VARIABLE:
						computeTemplateVariableProposals(viewer, document, tokenOffset,
						        replaceLength, result);
						break;
					case ALL:
						computeAllProposals(viewer, project, current, token, document, tokenOffset,
						        replaceLength, result);
						break;
					case DICTIONARY:
						computeExtensionProposals(project, current, token, tokenOffset,
						        replaceLength, result);
						break;
					case TEMPLATE:
						computeTemplateProposals(viewer, document, result);
						break;
				}

				// Timing is measured and logged at level 5 only when tracing is enabled.
				if (Debug.isTraceEnabled()) {
					long end = System.currentTimeMillis();
					Debug.message("Code completion proposal computation for token " + token
					        + " and prefix '" + current + "' took " + (end - startToken) + "ms",
					        5);
				}
			}
		} catch (BadLocationException e) {
			CommonPlugin.logError(getClass(), "Completion proposals computation failed", e);
		}
		if (Debug.isTraceEnabled()) {
			long end = System.currentTimeMillis();
			Debug.message("Code completion proposal computation finished in " + (end - start)
			        + "ms", 5);
		}

		// Advancing after the computation means the returned list belongs to the old type while
		// the status line already announces the next one.
		nextCompletionCycle();
		return result.toArray(new ICompletionProposal[result.size()]);
	}

	private void computeTemplateProposals(ITextViewer viewer, IDocument document,
	        ArrayList<ICompletionProposal> result) {
		// Every stored template is proposed, whatever the token or prefix.
		Template[] template = CommonPlugin.getInstance().getTemplateStore().getTemplates();
		Point selection = viewer.getSelectedRange();
		String lineDelimiter;
		try {
			// The delimiter of the selection's line feeds the PfKeyDefinition resolver; a line
			// without one, such as the last line, or a bad offset falls back to the system
			// separator.
			lineDelimiter = document.getLineDelimiter(document.getLineOfOffset(selection.x));
			if (lineDelimiter == null) {
				lineDelimiter = Constants.getSystemLineSeparator();
			}
		} catch (BadLocationException e) {
			lineDelimiter = Constants.getSystemLineSeparator();
		}
		TemplateContextType contextType = createTemplateContext(
		        mSyntaxAnalyzer.getSyntaxTree(), lineDelimiter, mSyntaxAnalyzer.getCurrentFile());

		// Templates replace the current selection, x being its start and y its length, not the
		// token.
		int replaceStart = selection.x;
		int replaceLength = selection.y;
		DocumentTemplateContext context = new DocumentTemplateContext(contextType, document,
		        replaceStart, replaceLength);
		try {
			// Exposes the selected text as the selection variable; a failed read just leaves it
			// unset.
			context.setVariable("selection", document.get(replaceStart, replaceLength));
		} catch (BadLocationException e) {
			// Ignore
		}

		for (int i = 0; i < template.length; i++) {
			result.add(new TemplateProposal(template[i], context, new Region(replaceStart,
			        replaceLength), null));
		}
	}

	/**
	 * Builds the resolver set shared by templates and template-variable proposals: the standard
	 * Eclipse variables, the MText Button and PfKeyDefinition resolvers over the syntax tree, and
	 * Path and Project only when a file is given.
	 */
	public static TemplateContextType createTemplateContext(ISyntaxElement syntaxTree,
	        String lineDelimiter, IFile editedFile) {
		TemplateContextType contextType = new TemplateContextType();
		contextType.addResolver(new GlobalTemplateVariables.Cursor());
		contextType.addResolver(new GlobalTemplateVariables.Date());
		contextType.addResolver(new GlobalTemplateVariables.Dollar());
		contextType.addResolver(new GlobalTemplateVariables.LineSelection());
		contextType.addResolver(new GlobalTemplateVariables.Time());
		contextType.addResolver(new GlobalTemplateVariables.User());
		contextType.addResolver(new GlobalTemplateVariables.WordSelection());
		contextType.addResolver(new GlobalTemplateVariables.Year());

		contextType.addResolver(new MTextTemplateVariableResolver.Button(syntaxTree));
		contextType.addResolver(new MTextTemplateVariableResolver.PfKeyDefinition(syntaxTree, lineDelimiter));

		if (editedFile != null) {
			contextType.addResolver(new MTextTemplateVariableResolver.Path(editedFile));
			contextType.addResolver(new MTextTemplateVariableResolver.Project(editedFile));
		}

		return contextType;
	}

	private void computeTemplateVariableProposals(ITextViewer viewer, IDocument document,
	        int offset, int length, ArrayList<ICompletionProposal> result) {
		// Builds the same context as template proposals, here only to enumerate its resolvers.
		Point selection = viewer.getSelectedRange();
		String lineDelimiter;
		try {
			lineDelimiter = document.getLineDelimiter(document.getLineOfOffset(selection.x));
			if (lineDelimiter == null) {
				lineDelimiter = Constants.getSystemLineSeparator();
			}
		} catch (BadLocationException e) {
			lineDelimiter = Constants.getSystemLineSeparator();
		}
		TemplateContextType contextType = createTemplateContext(
		        mSyntaxAnalyzer.getSyntaxTree(), lineDelimiter, mSyntaxAnalyzer.getCurrentFile());

		int replaceStart = selection.x;
		int replaceLength = selection.y;
		DocumentTemplateContext context = new DocumentTemplateContext(contextType, document,
		        replaceStart, replaceLength);
		try {
			context.setVariable("selection", document.get(selection.x, selection.y));
		} catch (BadLocationException e) {
			// Ignore
		}
		// One proposal per resolver, placed at the token offset and length rather than at the
		// selection.
		Iterator it = contextType.resolvers();
		while (it.hasNext()) {
			result.add(new TemplateVariableProposal((TemplateVariableResolver)it.next(), offset,
			        length, viewer));
		}
	}

	/** compute all proposals */
	private void computeAllProposals(ITextViewer viewer, IProject project, String current,
	        SourceLineToken token, IDocument document, int tokenOffset, int replaceLength,
	        ArrayList<ICompletionProposal> result) {
		try {
			// Each token type selects its builders; the last two arguments to
			// createVariableListProposal are includeReadonly and includeDataProviders.
			MTextSourceToken tokenType = token.getType();
			switch (tokenType) {
				case UNKNOWN:
				// tokenType is never TARGET_VARIABLE in this branch, so read-only fields and data
				// providers are both included.
				case DATA_PROVIDER:
					createVariableListProposal(viewer, project, result, token, document,
					        tokenOffset, replaceLength, current,
					        tokenType != MTextSourceToken.TARGET_VARIABLE, true);
					break;
				// TARGET_VARIABLE gets changeable fields only and no data providers; VARIABLE also
				// gets read-only fields and data providers.
				case TARGET_VARIABLE:
					// handles only target fields, not data providers
				case VARIABLE:
					// handles target fields and data provider fields
					createVariableListProposal(
					        viewer,
					        project,
					        result,
					        token,
					        document,
					        tokenOffset,
					        replaceLength,
					        current,
					        tokenType != MTextSourceToken.TARGET_VARIABLE,
					        tokenType == MTextSourceToken.VARIABLE);
					break;
				case EXPRESSION:
					createVariableListProposal(viewer, project, result, token, document,
					        tokenOffset, replaceLength, current, true, true);
					break;
				// Only local variables, without globals or data providers.
				case LOCAL_VARIABLE:
					createLocalVariableListProposal(result, token, tokenOffset, replaceLength,
					        current);
					break;
				case ASSIGN_EXPRESSION: {
					// add special token with "("
					SourceLineToken lBracketToken = new SourceLineToken(token.getType(),
					        token.getStartPosition(), token.getLength(), token.isCorrect(), "(");
					// The copied token keeps position and correctness but carries ( as delimiter,
					// so each function name is inserted followed by a bracket with the caret after
					// it; variables are listed after the functions.
					Expression.FunctionType[] funcs = Expression.FunctionType.values();
					for (int i = 0; i < funcs.length; i++) {
						addProposal(result, lBracketToken, tokenOffset, replaceLength,
						        funcs[i].toString(), funcs[i].toString());
					}
					createVariableListProposal(viewer, project, result, token, document,
					        tokenOffset, replaceLength, current, true, true);
					break;
				}
				case KEYWORD: {
					// Keyword, hint and delimiter arrays come from the token and share their
					// indexes.
					String[] keywords = token.getKeywords();
					String[] keywordHints = token.getKeywordHints();
					createProposalArray(result, token, tokenOffset, replaceLength, current,
					        keywords, keywordHints, token.getKeywordDelimiters());

					// if current token starts with $, user may want to complete a data provider
					// if current token starts with *, user may want to complete a variable
					boolean dataProvider = current.startsWith("$");
					if (current.startsWith("*") || dataProvider) {
						createVariableListProposal(viewer, project, result, token, document,
						        tokenOffset, replaceLength, current, true, dataProvider);
					}
					break;
				}
				case FONT_NAME: {
					// Font aliases are matched like keywords, using the token's own delimiter and
					// no hints.
					String[] keywords = getFontNames();
					createProposalArray(result, token, tokenOffset, replaceLength, current,
					        keywords, null, null);
					break;
				}
				case INTEGER:
					createVariableListProposal(viewer, project, result, token, document,
					        tokenOffset, replaceLength, current, true, true);
					break;
				case COMMA:
					// Single-character tokens are proposed as themselves, with the caret after the
					// character.
					result.add(new CompletionProposal(",", tokenOffset, replaceLength, 1));
					break;
				case COMMAND:
					// The prefix is uppercased and matched case-sensitively against the command
					// values.
					current = current.toUpperCase();

					Proposal[] values = getCommandProposals();
					for (int i = 0; i < values.length; i++) {
						String value = values[i].getValue();
						if (value.startsWith(current)) {
							// Unlike addProposal, the replacement spans the whole token length and
							// the caret lands one character past the value, i.e. after the first
							// delimiter character; the list shows the command followed by its
							// hint.
							ICompletionProposal p = new CompletionProposal(value
							        + token.getNextDelimiter(), tokenOffset, token.getLength(),
							        value.length() + 1, null, values[i].getHint(), null, null);
							p = new ExtendedCompletionProposal(value, p);
							result.add(p);
						}
					}
					break;
				case BLANK:
					result.add(new CompletionProposal(" ", tokenOffset, replaceLength, 1));
					break;
				case LAYOUT_NAME:
					createLayoutNameProposal(viewer, project, result, token, tokenOffset,
					        replaceLength, current);
					break;
				case APOSTROPHE:
					result.add(new CompletionProposal("'", tokenOffset, replaceLength, 1));
					break;
				case EQUALS:
					result.add(new CompletionProposal("=", tokenOffset, replaceLength, 1));
					break;
				case GOTO_LABEL:
					createGotoLabelProposal(result, token, tokenOffset, replaceLength, current);
					break;
				case INSERTION_POINT_RESOURCE: {
					// Insertion point rule files are proposed without their extension.
					IFileFilter filter = new IFileFilter() {
						@Override
						public boolean acceptsFile(IFile file) {
							return WorkbenchResourceType.INSERTION_POINT_RULES
							        .equals(WorkbenchResourceType.getResourceType(file));
						}
					};
					// A fresh set per request records the projects already visited.
					createResourceProposal(project, new HashSet<IProject>(), result, token,
					        tokenOffset, replaceLength, current, filter, true);
					break;
				}
				case IMAGE_RESOURCE: {
					// Image files keep their extension in the proposal.
					IFileFilter filter = new IFileFilter() {
						@Override
						public boolean acceptsFile(IFile file) {
							return WorkbenchResourceType.IMAGE.equals(WorkbenchResourceType
							        .getResourceType(file));
						}
					};
					createResourceProposal(project, new HashSet<IProject>(), result, token,
					        tokenOffset, replaceLength, current, filter, false);
					break;
				}
				case ATTACHMENT_RESOURCE: {
					IFileFilter filter = new IFileFilter() {
						@Override
						public boolean acceptsFile(IFile file) {
							// A file with no extension yields null here, which equalsIgnoreCase
							// rejects, so it matches none of the attachment types.
							for (String ext : ATTACHMENT_EXTENSIONS) {
								if (ext.equalsIgnoreCase(file.getFileExtension())) {
									return true;
								}
							}
							return false;
						}
					};
					createResourceProposal(project, new HashSet<IProject>(), result, token,
					        tokenOffset, replaceLength, current, filter, false);
					break;
				}
				case STYLE_NAME:
					createStyleNameProposal(viewer, project, result, token, tokenOffset,
					        replaceLength, current);
					break;
				case NOTE_REFERENCE:
					createNoteReferenceProposal(viewer, project, result, token, tokenOffset,
					        replaceLength, current);
					break;
				case LEFT_BRACKET:
					result.add(new CompletionProposal("(", tokenOffset, replaceLength, 1));
					break;
				case RIGHT_BRACKET:
					result.add(new CompletionProposal(")", tokenOffset, replaceLength, 1));
					break;
				case CONDITION_LVALUE: {
					SourceLineToken lbtoken = new SourceLineToken(token.getType(),
					        token.getStartPosition(), token.getLength(), token.isCorrect(), "(");
					// Comparison keywords and casts get ( as delimiter; the following not keyword
					// gets a blank instead.
					for (int i = 0; i < MTextSourceLineTokenizer.IS_KEYWORDS.length; i++) {
						addProposal(result, lbtoken, tokenOffset, replaceLength,
						        MTextSourceLineTokenizer.IS_KEYWORDS[i],
						        MTextSourceLineTokenizer.IS_KEYWORD_HINTS[i]);
					}
					for (int i = 0; i < MTextSourceLineTokenizer.CAST_KEYWORDS.length; i++) {
						addProposal(result, lbtoken, tokenOffset, replaceLength,
						        MTextSourceLineTokenizer.CAST_KEYWORDS[i],
						        MTextSourceLineTokenizer.CAST_KEYWORD_HINTS[i]);
					}
					lbtoken = new SourceLineToken(token.getType(), token.getStartPosition(),
					        token.getLength(), token.isCorrect(), " ");
					addProposal(
					        result,
					        lbtoken,
					        tokenOffset,
					        replaceLength,
					        "not",
					        Messages.getString("MTextSourceContentAssistProcessor.NOT_KEYWORD_PROPOSAL_HINT"));
					createVariableListProposal(viewer, project, result, token, document,
					        tokenOffset, replaceLength, current, true, true);
					break;
				}
				case CONDITION_RVALUE: {
					SourceLineToken rbtoken = new SourceLineToken(token.getType(),
					        token.getStartPosition(), token.getLength(), token.isCorrect(), "(");
					// Right-hand values offer casts and variables, but not the comparison keywords
					// or not.
					for (int i = 0; i < MTextSourceLineTokenizer.CAST_KEYWORDS.length; i++) {
						addProposal(result, rbtoken, tokenOffset, replaceLength,
						        MTextSourceLineTokenizer.CAST_KEYWORDS[i],
						        MTextSourceLineTokenizer.CAST_KEYWORD_HINTS[i]);
					}
					rbtoken = new SourceLineToken(token.getType(), token.getStartPosition(),
					        token.getLength(), token.isCorrect(), " ");
					createVariableListProposal(viewer, project, result, token, document,
					        tokenOffset, replaceLength, current, true, true);
					break;
				}
				case SWITCH_EXPRESSION: {
					SourceLineToken lb = new SourceLineToken(token.getType(),
					        token.getStartPosition(), token.getLength(), token.isCorrect(), "(");
					// Switch keywords are inserted with a trailing (, followed by the variable
					// list.
					for (int i = 0; i < MTextSourceLineTokenizer.SWITCH_KEYWORDS.length; i++) {
						addProposal(result, lb, tokenOffset, replaceLength,
						        MTextSourceLineTokenizer.SWITCH_KEYWORDS[i],
						        MTextSourceLineTokenizer.SWITCH_KEYWORD_HINTS[i]);
					}
					createVariableListProposal(viewer, project, result, token, document,
					        tokenOffset, replaceLength, current, true, true);
					break;
				}
				case GREATER_SIGN:
					result.add(new CompletionProposal(">", tokenOffset, replaceLength, 1));
					break;
				default:
					break;
				// ignore some tokens
			}

			// Contributors are asked for every token type after the built-in proposals, so their
			// entries merge into existing ones in addProposal.
			computeExtensionProposals(project, current, token, tokenOffset, replaceLength, result);

			// drop a single variable proposal that equals the already typed text
			if (result.size() == 1) {
				if (result.get(0) instanceof VariableProposal) {
					VariableProposal v = (VariableProposal)result.get(0);
					if (current.equals(v.getValue())) {
						result.remove(0);
					}
				}
			}
		} catch (RuntimeException e) {
			// A runtime failure in a builder or contributor is logged, and the proposals gathered
			// so far are still returned.
			CommonPlugin.logError(getClass(), "Completion proposals computation failed", e);
		}
	}

	private void createResourceProposal(IProject project, HashSet<IProject> processed,
	        ArrayList<ICompletionProposal> result, SourceLineToken token, int tokenOffset,
	        int replaceLength, String current, final IFileFilter resourceFilter,
	        boolean trimExtension) {
		// The processed set stops the recursion over referenced projects from visiting a project
		// twice, which also ends reference cycles.
		if (processed.contains(project)) {
			return;
		}

		processed.add(project);
		final ArrayList<IFile> resources = new ArrayList<IFile>();

		// Visits every resource below the project, returning true to descend into folders, and
		// collects the files the filter accepts.
		IResourceVisitor visitor = new IResourceVisitor() {
			@Override
			public boolean visit(IResource res) throws CoreException {
				if (res instanceof IFile && resourceFilter.acceptsFile((IFile)res)) {
					resources.add((IFile)res);
				}

				return true;
			}
		};
		try {
			project.accept(visitor);
		} catch (CoreException e) {
			CommonPlugin.logError(getClass(), "Error searching for resources in project " + project
			        + ": " + e.getMessage());
		}

		for (int i = 0; i < resources.size(); i++) {
			IFile f = resources.get(i);
			// Paths are project-relative with backslashes; with trimExtension the extension and
			// its dot are cut. E.g. a/b.x becomes a\b, then quoted if it contains a blank.
			String fn = f.getProjectRelativePath().toString().replace('/', '\\');
			if (trimExtension && f.getFileExtension() != null) {
				fn = fn.substring(0, fn.length() - f.getFileExtension().length() - 1);
			}
			fn = checkNeedsAppos(fn);
			addProposal(result, token, tokenOffset, replaceLength, fn, "");
		}

		try {
			// Files of referenced projects are listed too, recursively through their own
			// references.
			for (IProject ref : project.getReferencedProjects()) {
				createResourceProposal(ref, processed, result, token, tokenOffset, replaceLength,
				        current, resourceFilter, trimExtension);
			}
		} catch (CoreException e) {
			CommonPlugin.logError(getClass(), "Error searching for resources in project " + project
			        + ": " + e.getMessage());
		}

	}

	private String[] getFontNames() {
		// The alias names, not what they map to, become the font keywords, in the order of the
		// map's key set.
		Map fontNames = UI.getInstance().getFontNameAliases();
		String[] result = new String[fontNames.size()];
		int i = 0;
		for (Object font : fontNames.keySet()) {
			result[i] = font.toString();
			i++;
		}
		return result;
	}

	/** Compute the proposals for external contributors.
	* @param project the current project
	* @param current the token prefix which is used for code completion
	* @param token the current token
	* @param tokenOffset the position of the prefix
	* @param replaceLength the length of prefix which is replaced during completion
	* @param proposals the target array list
	*/
	private void computeExtensionProposals(IProject project, String current, SourceLineToken token,
	        int tokenOffset, int replaceLength, ArrayList<ICompletionProposal> proposals) {
		// Every contributor appends to one shared list, seeing the current proposal type, the
		// analyzer's fragments, the prefix and the token.
		ArrayList<Proposal> contributed = new ArrayList<Proposal>();
		for (int i = 0; i < mContributors.size(); i++) {
			ISyntaxProposalExtension contributor = mContributors.get(i);
			String[] fragments = mSyntaxAnalyzer.getFragments();
			contributor.getProposals(mCurrentProposalType, project, fragments, current,
			        token.getType(), token, contributed);
		}

		for (int i = 0; i < contributed.size(); i++) {
			Proposal contribution = contributed.get(i);
			String value = contribution.getValue();
			String hint = contribution.getHint();

			// A blank delimiter is dropped for contributed values unless the token names a data
			// model resource; the replaced token is then used for the remaining contributions as
			// well.
			if (" ".equals(token.getNextDelimiter())) {
				if (!MTextSourceToken.DATA_MODEL_RESOURCE.equals(token.getType())) {
					token = new SourceLineToken(token.getType(), token.getStartPosition(),
					        token.getLength(), token.isCorrect(), "");
				}
			}

			addProposal(proposals, token, tokenOffset, replaceLength, value, hint);
		}
	}

	/**
	 * Both lookups go through the active editor, not the viewer argument.
	 */
	public IProject getActiveProject(ITextViewer viewer) {
		IFile file = getActiveFile(viewer);
		if (file != null) {
			return file.getProject();
		}
		return null;
	}

	public IFile getActiveFile(ITextViewer viewer) {
		return EclipseUtils.getActiveEditorFile();
	}

	ModelProperties getModelProperties(ITextViewer viewer) {
		// Loaded once for the active file at first use and cached until dispose; a failed load is
		// logged and the object is still returned.
		if (mModelProperties == null) {
			mModelProperties = ModelProperties.getModelProperties(getActiveFile(viewer));
			try {
				mModelProperties.load(null);
			} catch (CoreException e) {
				CommonPlugin.logError(getClass(), "getModelProperties failed", e);
			} catch (IOException e) {
				CommonPlugin.logError(getClass(), "getModelProperties failed", e);
			}
		}
		return mModelProperties;
	}

	/** Create completion proposals for the keywords matching the current token value.
	* @param proposals the target array list
	* @param token the token
	* @param tokenOffset the token position
	* @param replaceLength the token length
	* @param current the current token value
	* @param keywords the keywords which are preprocessed for proposals
	* @param keywordHints the hints to reflect in the display string, may be null
	* @param keywordDelimiters the delimiter for the keywords, may be null
	*/
	private void createProposalArray(ArrayList<ICompletionProposal> proposals,
	        SourceLineToken token, int tokenOffset, int replaceLength, String current,
	        String[] keywords, String[] keywordHints, String[] keywordDelimiters) {
		// Case-insensitive prefix match with both sides uppercased; an empty prefix matches every
		// keyword.
		current = current.toUpperCase();
		for (int i = 0; i < keywords.length; i++) {
			String value = keywords[i];

			if (value.toUpperCase().startsWith(current)) {
				String hint = null;
				if (keywordHints != null) {
					hint = keywordHints[i];
				}
				// A per-keyword delimiter overrides the token's own when the array is given.
				String delim = keywordDelimiters == null ? token.getNextDelimiter()
				        : keywordDelimiters[i];
				addProposal(proposals, token, tokenOffset, replaceLength, value, hint, delim);
			}
		}
	}

	/** Add a completion proposal using the token's next delimiter
	* @param proposals the target array list
	* @param token the token
	* @param tokenOffset the token position
	* @param replaceLength the token length
	* @param value the computed completion proposal
	* @param hint the hint
	*/
	private void addProposal(ArrayList<ICompletionProposal> proposals, SourceLineToken token,
	        int tokenOffset, int replaceLength, String value, String hint) {
		addProposal(proposals, token, tokenOffset, replaceLength, value, hint,
		        token.getNextDelimiter());
	}

	/** Add a completion proposal
	* @param proposals the target array list
	* @param token the token
	* @param tokenOffset the token position
	* @param replaceLength the token length
	* @param value the computed completion proposal
	* @param hint the hint
	* @param delimiter the delimiter
	*/
	private void addProposal(ArrayList<ICompletionProposal> proposals, SourceLineToken token,
	        int tokenOffset, int replaceLength, String value, String hint, String delimiter) {
		// The key is the uppercased insert text, so abc, and ABC, count as one proposal while ABC
		// with another delimiter stays separate.
		String insert = value + delimiter;
		String key = insert.toUpperCase();
		// A null hint becomes empty so the display shows only the value.
		if (hint == null) {
			hint = "";
		}
		// The caret is placed after the inserted delimiter.
		ExtendedCompletionProposal p = new ExtendedCompletionProposal(value,
		        new CompletionProposal(insert, tokenOffset, replaceLength, insert.length(), null,
		                hint, null, null));

		// For a duplicate still in the list no entry is added, and a non-empty hint replaces the
		// shown hint of the existing one. E.g. X plus blank with hint a, then x plus blank with
		// hint b, leaves one entry shown as X - b; a duplicate whose earlier entry is no longer in
		// the list is added anew and takes over the key.
		ExtendedCompletionProposal oldProposal = mUsedProposals.get(key);
		if (oldProposal == null) {
			proposals.add(p);
		} else {
			int i = proposals.indexOf(oldProposal);
			if (i == -1) {
				proposals.add(p);
			} else {
				if (hint.length() > 0) {
					oldProposal.setDisplayString(hint);
				}
				p = oldProposal;
			}
		}

		mUsedProposals.put(key, p);
	}

	/** List the known variables
	* @param viewer the text viewer
	* @param project the current project
	* @param proposals the target array list
	* @param token the variable token
	* @param document the associated document
	* @param tokenOffset the variable position
	* @param replaceLength the token length
	* @param current the current token value
	* @param includeReadonly whether to include read only fields
	* @param includeDataProviders whether to include data providers
	*/
	private void createVariableListProposal(ITextViewer viewer, IProject project,
	        ArrayList<ICompletionProposal> proposals, SourceLineToken token, IDocument document,
	        int tokenOffset, int replaceLength, String current, boolean includeReadonly,
	        boolean includeDataProviders) {
		// Locals are proposed first, whatever the prefix, and the returned set lets the later
		// sources skip them.
		Set<VariableProposal> locals = createLocalVariableListProposal(proposals, token,
		        tokenOffset, replaceLength, current);

		// A case-insensitive prefix test shared by the global and data provider sources.
		Predicate<String> filter;
		if (current.isEmpty()) {
			filter = s -> true;
		} else {
			String toUpper = current.toUpperCase();
			filter = s -> s.toUpperCase().startsWith(toUpper);
		}

		// Global variables and system fields are collected only when nothing is typed or the
		// prefix starts with *.
		if (current.isEmpty() || current.startsWith("*")) {
			Set<VariableProposal> globals = mSyntaxAnalyzer.getGlobalVariables(filter);
			SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
			try {
				// Adds globals known from the project's test document syntax; naming or IO
				// failures just leave these out.
				DocumentName currentModel = PathUtil.toDocumentName(getActiveFile(viewer)
				        .getFullPath());
				MTextDocumentSyntax documentSyntax = getModelProperties(viewer)
				        .getTestDocumentSyntax(helper, false);
				helper.getGlobalVariables(project, documentSyntax, currentModel, globals, false,
				        filter);
			} catch (InvalidFolderNameException e) {
				// ignore, cannot process
			} catch (IOException e) {
				// ignore, cannot process
			}
			// All system fields when read-only ones are allowed, otherwise only the changeable
			// ones.
			if (includeReadonly) {
				globals.addAll(helper.getSystemFields());
			} else {
				globals.addAll(helper.getChangeableSystemFields());
			}

			// Contributors may change the set before it is filtered and added.
			for (int i = 0; i < mContributors.size(); i++) {
				ISyntaxProposalExtension contributor = mContributors.get(i);
				contributor.updateVariableProposals(project, globals, current);
			}

			addVariableProposals(proposals, token, tokenOffset, replaceLength, current, filter,
			        locals, globals);
		}

		if (includeDataProviders) {
			Set<DataProviderProposal> providers;
			try {
				// Data providers and script data providers are those known at the token's line;
				// each set is adjusted by the contributors and then added through the same filter.
				providers = mSyntaxAnalyzer.getDataProviders(document.getLineOfOffset(tokenOffset));

				for (int i = 0; i < mContributors.size(); i++) {
					ISyntaxProposalExtension contributor = mContributors.get(i);
					contributor.updateVariableProposals(project, (Set)providers, current);
				}

				addVariableProposals(proposals, token, tokenOffset, replaceLength, current, filter,
				        locals, (Set)providers);

				Set<ScriptDataProviderProposal> scriptProviders = mSyntaxAnalyzer
				        .getScriptDataProviders(document.getLineOfOffset(tokenOffset));

				for (int i = 0; i < mContributors.size(); i++) {
					ISyntaxProposalExtension contributor = mContributors.get(i);
					contributor.updateVariableProposals(project, (Set)scriptProviders, current);
				}

				addVariableProposals(proposals, token, tokenOffset, replaceLength, current, filter,
				        locals, (Set)scriptProviders);
			} catch (BadLocationException e) {
				// ignore
			}
		}
	}

	/** Add variable proposals, skipping the ones already known as local variables
	* @param proposals the target array list
	* @param token the variable token
	* @param tokenOffset the variable position
	* @param replaceLength the token length
	* @param current the current token value
	* @param filter the variable name filter
	* @param locals the known local variables
	* @param variableProposals the known variables
	*/
	private void addVariableProposals(ArrayList<ICompletionProposal> proposals,
	        SourceLineToken token, int tokenOffset, int replaceLength, String current,
	        Predicate<String> filter, Set<VariableProposal> locals,
	        Set<VariableProposal> variableProposals) {
		Iterator<VariableProposal> it = variableProposals.iterator();
		while (it.hasNext()) {
			VariableProposal next = it.next();

			String value = next.getValue();
			// Entries failing the filter or equal to a local, by VariableProposal's own equality,
			// are skipped.
			if (!filter.test(value)) {
				continue;
			}

			if (locals.contains(next)) {
				continue;
			}

			// A value identical to the typed text gets a trailing blank. E.g. typed *A and
			// variable *A insert *A followed by a blank and the delimiter.
			if (value.equals(current)) {
				value += " ";
			}

			addProposal(proposals, token, tokenOffset, replaceLength, value, next.getHint());
		}
	}

	/** List the known local variables
	* @param proposals the target array list
	* @param token the variable token
	* @param tokenOffset the variable position
	* @param replaceLength the token length
	* @param current the current token value
	* @return the set of local variables for later filtering
	*/
	private Set<VariableProposal> createLocalVariableListProposal(
	        ArrayList<ICompletionProposal> proposals, SourceLineToken token, int tokenOffset,
	        int replaceLength, String current) {
		// Matches case-insensitively by prefix but returns the whole local set, matching or not,
		// for exclusion later.
		Set<VariableProposal> locals = mSyntaxAnalyzer.getLocalVariables();
		String currentUpper = current.toUpperCase();
		Iterator<VariableProposal> it = locals.iterator();
		while (it.hasNext()) {
			VariableProposal next = it.next();

			String value = next.getValue();
			if (!value.toUpperCase().startsWith(currentUpper)) {
				continue;
			}

			if (value.equals(current)) {
				value += " ";
			}
			addProposal(proposals, token, tokenOffset, replaceLength, value, next.getHint());
		}

		return locals;
	}

	/** Add proposals for the goto labels
	* @param proposals the target array list
	* @param token the token
	* @param tokenOffset the tokenposition
	* @param replaceLength the token length
	* @param current the current token value
	*/
	private void createGotoLabelProposal(ArrayList<ICompletionProposal> proposals,
	        SourceLineToken token, int tokenOffset, int replaceLength, String current) {
		// Labels come from the analyzer, match case-insensitively by prefix and carry no hint.
		Set<String> labels = mSyntaxAnalyzer.getGotoLabels();
		current = current.toUpperCase();
		Iterator<String> it = labels.iterator();
		while (it.hasNext()) {
			String value = it.next();
			if (value.toUpperCase().startsWith(current)) {
				addProposal(proposals, token, tokenOffset, replaceLength, value, null);
			}
		}
	}

	/** Add proposals for the style names
	* @param proposals the target array list
	* @param token the token
	* @param tokenOffset the tokenposition
	* @param replaceLength the token length
	* @param current the current token value
	*/
	private void createStyleNameProposal(ITextViewer viewer, IProject project,
	        ArrayList<ICompletionProposal> proposals, SourceLineToken token, int tokenOffset,
	        int replaceLength, String current) {
		// The prefix is uppercased because addReferenceProposals compares it against uppercased
		// names.
		current = current.toUpperCase();
		Set<String> labels = mSyntaxAnalyzer.getDefinedStyles();

		SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
		try {
			DocumentName currentModel = PathUtil.toDocumentName(getActiveFile(viewer)
			        .getFullPath());
			MTextDocumentSyntax document = getModelProperties(viewer).getTestDocumentSyntax(helper,
			        false);
			// Style names defined elsewhere for this model are merged into the analyzer's set;
			// naming or IO failures keep only the analyzer's names.
			helper.getStyleNames(project, document, currentModel, labels);
		} catch (InvalidFolderNameException e) {
			// ignore, cannot process
		} catch (IOException e) {
			// ignore, cannot process
		}

		addReferenceProposals(proposals, token, tokenOffset, replaceLength, current, labels);
	}

	/** Add proposals for the notes
	* @param proposals the target array list
	* @param token the token
	* @param tokenOffset the tokenposition
	* @param replaceLength the token length
	* @param current the current token value
	*/
	private void createNoteReferenceProposal(ITextViewer viewer, IProject project,
	        ArrayList<ICompletionProposal> proposals, SourceLineToken token, int tokenOffset,
	        int replaceLength, String current) {
		current = current.toUpperCase();
		Set<String> labels = mSyntaxAnalyzer.getDefinedNotes();

		SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
		try {
			DocumentName currentModel = PathUtil.toDocumentName(getActiveFile(viewer)
			        .getFullPath());
			MTextDocumentSyntax document = getModelProperties(viewer).getTestDocumentSyntax(helper,
			        false);
			helper.getNoteNames(project, document, currentModel, -1, labels);
		} catch (InvalidFolderNameException e) {
			// ignore, cannot process
		} catch (IOException e) {
			// ignore, cannot process
		}

		addReferenceProposals(proposals, token, tokenOffset, replaceLength, current, labels);
	}

	/** Add proposals for a reference list, ignores a starting quotation mark and puts appos around proposals if required
	* @param proposals the target array list
	* @param token the token
	* @param tokenOffset the tokenposition
	* @param replaceLength the token length
	* @param current the current token value
	* @param values the referenced names
	*/
	private void addReferenceProposals(ArrayList<ICompletionProposal> proposals,
	        SourceLineToken token, int tokenOffset, int replaceLength, String current,
	        Set<String> values) {
		Iterator<String> it = values.iterator();

		// ignore starting quotation mark in current token
		if (current.startsWith("'") || current.startsWith("\"")) {
			current = current.substring(1);
		}

		while (it.hasNext()) {
			String value = it.next();
			// The prefix arrives uppercased. E.g. typed 'my s becomes MY S after the quote is
			// dropped, matches my style and is proposed as 'my style'.
			if (value.toUpperCase().startsWith(current)) {
				value = checkNeedsAppos(value);
				addProposal(proposals, token, tokenOffset, replaceLength, value, null);
			}
		}
	}

	/** Add proposals for the layout names
	* @param proposals the target array list
	* @param token the token
	* @param tokenOffset the tokenposition
	* @param replaceLength the token length
	* @param current the current token value
	*/
	private void createLayoutNameProposal(ITextViewer viewer, IProject project,
	        ArrayList<ICompletionProposal> proposals, SourceLineToken token, int tokenOffset,
	        int replaceLength, String current) {
		current = current.toUpperCase();
		Set<String> layouts = mSyntaxAnalyzer.getDefinedLayouts();

		SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
		try {
			DocumentName currentModel = PathUtil.toDocumentName(getActiveFile(viewer)
			        .getFullPath());
			MTextDocumentSyntax document = getModelProperties(viewer).getTestDocumentSyntax(helper,
			        false);
			// Layouts defined elsewhere for this model join the analyzer's set, as for styles and
			// notes.
			helper.getLayoutsNames(project, document, currentModel, layouts);
		} catch (InvalidFolderNameException e) {
			// ignore, cannot process
		} catch (IOException e) {
			// ignore, cannot process
		}

		addReferenceProposals(proposals, token, tokenOffset, replaceLength, current, layouts);
	}

	private String checkNeedsAppos(String value) {
		// Any name containing a blank is wrapped in single quotes; other names pass unchanged.
		if (value.indexOf(' ') > -1) {
			value = '\'' + value + '\'';
		}
		return value;
	}

	/** Computes the context information at the current position */
	@Override
	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		IDocument document = viewer.getDocument();
		try {
			IRegion lineInfo = document.getLineInformationOfOffset(offset);
			String line = document.get(lineInfo.getOffset(), lineInfo.getLength());
			// Context information needs a recognised command on the line and a defined
			// CommandSyntax message for its help key; otherwise null is returned.
			MTextCommand command = MTextCommand.getCommand(line);

			if (!MTextCommand.UNKNOWN.equals(command)) {
				String key = "CommandSyntax" + SyntaxAnalysisHelper.getCommandHelpKey(line, false);
				if (Messages.isDefined(key)) {
					String text = Messages.getString(key);
					int pos = 0;
					ArrayList<String> hints = new ArrayList<String>();

					int next;
					// The syntax message holds variants separated by semicolons. E.g. A B x;A C y
					// gives A B x and A C y, and a trailing semicolon adds no empty variant.
					while ((next = text.indexOf(";", pos)) > -1) {
						hints.add(text.substring(pos, next));
						pos = next + 1;
					}
					if (pos < text.length()) {
						hints.add(text.substring(pos));
					}

					// show only matching hints
					ArrayList<ContextInformation> result = new ArrayList<ContextInformation>();
					for (int i = 0; i < hints.size(); i++) {
						String hint = hints.get(i);

						String start = getCommandStart(hint);
						// A variant is kept when its start phrase is longer than the bare command
						// and the line starts with it, compared case-sensitively.
						if (start.length() > command.getValue().length() && line.startsWith(start)) {
							hint = calculateCommandHint(command, hint, start);
							result.add(new ContextInformation(extractFirstLine(hint), hint));
						}
					}

					// If no variant matches the line, all variants are shown.
					if (result.size() == 0) {
						for (int i = 0; i < hints.size(); i++) {
							String hint = hints.get(i);

							String start = getCommandStart(hint);
							hint = calculateCommandHint(command, hint, start);
							result.add(new ContextInformation(extractFirstLine(hint), hint));
						}
					}

					return result.toArray(new IContextInformation[result.size()]);
				}
			}
		} catch (BadLocationException e) {
			CommonPlugin.logError(getClass(), "Context information computation failed", e);
		}
		return null;
	}

	/** Extract the first line of the passed value
	* @param value the string to extract from
	* @return the first line
	*/
	private String extractFirstLine(String value) {
		// The first line becomes the short display string, while the full hint is the information
		// text.
		int pos = value.indexOf('\n');
		return pos < 0 ? value : value.substring(0, pos);
	}

	/** Extract the command start phrase.
	* @param hint the complete hint
	* @return the command start, i.e. the part up to the first character that is neither a letter, blank nor dot
	*/
	private String getCommandStart(String hint) {
		// A hint without a blank is returned whole; otherwise scanning from the first blank stops
		// at the first character that is not a letter, blank or dot. E.g. A B (x) gives A B, and a
		// hint made only of letters, blanks and dots is returned whole.
		int pos = hint.indexOf(' ');
		if (pos < 0) {
			return hint;
		}

		// find position of the first character that is neither a letter, blank nor dot
		for (int i = pos; i < hint.length(); i++) {
			char c = hint.charAt(i);
			if (c != ' ' && c != '.' && !Character.isLetter(c)) {
				return hint.substring(0, i).trim();
			}
		}

		return hint;
	}

	/** Calculate the command hint. Add the command short description
	* @param command the command
	* @param hint the current hint
	* @param start the calculated command start
	* @return the new hint
	*/
	private String calculateCommandHint(MTextCommand command, String hint, String start) {
		// A description keyed by the start phrase with blanks turned into underscores, e.g.
		// CommandHintA_B, is preferred over the command's own CommandHint key.
		String dscKey = "CommandHint" + start.replace(' ', '_');
		if (!Messages.isDefined(dscKey)) {
			dscKey = "CommandHint" + command.getValue();
		}

		if (Messages.isDefined(dscKey)) {
			int pos = hint.indexOf('\n');
			String dsc = " - " + Messages.getString(dscKey);
			// The description goes at the end of the first line so it also appears in the short
			// display string.
			if (pos > -1) {
				hint = hint.substring(0, pos) + dsc + hint.substring(pos);
			} else {
				hint += dsc;
			}
		}

		return hint;
	}

	@Override
	public char[] getCompletionProposalAutoActivationCharacters() {
		// No auto-activation characters: proposals and context information appear only on explicit
		// request.
		return null;
	}

	@Override
	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	@Override
	public IContextInformationValidator getContextInformationValidator() {
		// Created on first request and shared by all later context information.
		if (mContextInfoValidator == null) {
			mContextInfoValidator = new ContextInfoValidator();
		}
		return mContextInfoValidator;
	}

	@Override
	public String getErrorMessage() {
		return mErrorMessage;
	}

	/** Free all used resources. */
	public void dispose() {
		// Releases the cached model properties only if they were ever loaded.
		if (mModelProperties != null) {
			mModelProperties.release();
		}
	}
}
