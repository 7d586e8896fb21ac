/*
 * Supplies content-assist proposals for the content designer's script viewer by rebuilding several
 * data-node trees on every request. These trees are the element structure behind the current line,
 * objects parsed from bundled JavaScript resources, action-link context, annotated global
 * functions found by reflection, and current-user, system, regression-test, published and document
 * objects. buildList walks each tree against a filter taken from the text left of the cursor. It
 * turns matching nodes into CompletionProposal instances whose hover text is JSDoc rendered as
 * HTML with the JSDT hover stylesheet. mMTextObjects is refreshed per request before the first
 * buildList call, which reads it.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.expression.Function;
import de.dorrevia.mtext.tonic.data.script.GlobalFunctionsProvider;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.dom.element.AbstractVisitableParent;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDefDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectUtils;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.JavaScriptProposalObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog.model.DataNodeDialogObjectFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script.DataNodeDefScriptContribution;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script.ElementScriptContributor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script.ScriptContribution;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script.ScriptContributor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ObjectFactory;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionDesignerContext;
import de.dorrevia.mtext.util.StreamUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.wst.jsdt.core.dom.AST;
import org.eclipse.wst.jsdt.core.dom.ASTNode;
import org.eclipse.wst.jsdt.core.dom.ASTParser;
import org.eclipse.wst.jsdt.internal.ui.JavaScriptPlugin;
import org.eclipse.wst.jsdt.internal.ui.text.html.HTMLPrinter;
import org.eclipse.wst.jsdt.internal.ui.text.javadoc.JavaDoc2HTMLTextReader;
import org.eclipse.wst.jsdt.ui.text.java.CompletionProposalCollector;
import org.eclipse.wst.jsdt.ui.text.java.ContentAssistInvocationContext;
import org.eclipse.wst.jsdt.ui.text.java.IJavaCompletionProposalComputer;
import org.eclipse.wst.jsdt.ui.text.java.JavaContentAssistInvocationContext;
import org.osgi.framework.Bundle;

public class ContentDesignerScriptCompletionProposalComputer implements IJavaCompletionProposalComputer {

	/**
	 * Absolute classpath paths, loaded through getClass().getResourceAsStream and parsed as
	 * JavaScript; the first two feed mMTextObjects on every request, the third the action-link
	 * proposals.
	 */
	private static final String MTEXT_JS_PATH = "/de/dorrevia/mtext/tonic/data/expression/mtext.js"; //$NON-NLS-1$
	private static final String SYSTEM_JS_PATH = "/de/dorrevia/mtext/tonic/workbench/contentdesigner/expression/system.js"; //$NON-NLS-1$
	private static final String ACTION_LINK_DOC_JS_PATH = "/de/dorrevia/mtext/tonic/data/expression/actionLinkDoc.js"; //$NON-NLS-1$
	/**
	 * An identifier: one word character followed by any number of word characters, captured as the
	 * type or scope name in the JSDoc patterns below.
	 */
	private static final String REGEX_IDENT = "[\\w][_\\w]*"; //$NON-NLS-1$

	private static final String JAVADOC_REGEX_LINE_PREFIX = "^[ \\t]*(?:\\*|/\\*\\*)[ \\t]*"; //$NON-NLS-1$
	private static final String JAVADOC_REGEX_ATTRIBUTE_REGEX_FORMAT = JAVADOC_REGEX_LINE_PREFIX +
			"\\@{0}\\s*[\\'{]'(" + REGEX_IDENT + ")[\\'}]"; //$NON-NLS-1$ //$NON-NLS-1$

	private static final String JAVADOC_REGEX_ATTRIBUTE_REGEX_FORMAT2 = JAVADOC_REGEX_LINE_PREFIX +
			"\\@{0}\\s+(" + REGEX_IDENT + ")"; //$NON-NLS-1$ //$NON-NLS-1$

	private static final String JAVADOC_ATTRIBUTE_RETURNS = "returns"; //$NON-NLS-1$
	private static final String JAVADOC_REGEX_ATTRIBUTE_RETURNS = MessageFormat.format(
			JAVADOC_REGEX_ATTRIBUTE_REGEX_FORMAT, JAVADOC_ATTRIBUTE_RETURNS);
	private static final Pattern JAVADOC_PATTERN_ATTRIBUTE_RETURNS = Pattern.compile(JAVADOC_REGEX_ATTRIBUTE_RETURNS,
			Pattern.MULTILINE);

	private static final String JAVADOC_ATTRIBUTE_THIS = "this"; //$NON-NLS-1$
	private static final String JAVADOC_REGEX_ATTRIBUTE_THIS = MessageFormat.format(
			JAVADOC_REGEX_ATTRIBUTE_REGEX_FORMAT, JAVADOC_ATTRIBUTE_THIS);
	private static final Pattern JAVADOC_PATTERN_ATTRIBUTE_THIS = Pattern.compile(JAVADOC_REGEX_ATTRIBUTE_THIS,
			Pattern.MULTILINE);

	private static final String JAVADOC_ATTRIBUTE_MEMBER_OF = "memberOf"; //$NON-NLS-1$
	private static final String JAVADOC_REGEX_ATTRIBUTE_MEMBER_OF = MessageFormat.format(
			JAVADOC_REGEX_ATTRIBUTE_REGEX_FORMAT2, JAVADOC_ATTRIBUTE_MEMBER_OF);
	private static final Pattern JAVADOC_PATTERN_ATTRIBUTE_MEMBER_OF = Pattern.compile(JAVADOC_REGEX_ATTRIBUTE_MEMBER_OF,
			Pattern.MULTILINE);

	private static final Pattern JAVADOC_PATTERN_DELETE = Pattern.compile("^\\s*([/][*][*]|[*][/]|[*])", //$NON-NLS-1$
			Pattern.MULTILINE);

	/**
	 * Objects parsed from the two bundled scripts; reassigned at the start of each proposal
	 * request and read by buildList when the current line offers no objects of its own.
	 */
	private List<AbstractDataNodeDialogObject> mMTextObjects;

	public ContentDesignerScriptCompletionProposalComputer() {
		super();
	}

	@Override
	public void sessionStarted() {

	}

	@Override
	public List computeCompletionProposals(ContentAssistInvocationContext context, IProgressMonitor monitor) {
		// Proposals are offered only when the viewer is the content designer's script viewer, the
		// offset lies in an editable part of it, and the context is a JavaScript one; any other
		// case yields an immutable empty list.
		ITextViewer contextViewer = context.getViewer();
		if (!(contextViewer instanceof ContentDesignerScriptEditorViewer)) {
			return Collections.EMPTY_LIST;
		}
		ContentDesignerScriptEditorViewer viewer = (ContentDesignerScriptEditorViewer) contextViewer;
		int offset = context.getInvocationOffset();
		boolean canBeEdited = viewer.canBeEdited(offset);
		if (!canBeEdited) {
			return Collections.EMPTY_LIST;
		}

		if((context instanceof JavaContentAssistInvocationContext)) {
			JavaContentAssistInvocationContext javaContext = (JavaContentAssistInvocationContext) context;
			List result = internalComputeCompletionProposals(javaContext, (ContentDesignerScriptEditorViewer) viewer, offset,
					monitor);
			return result;
		}

		return Collections.EMPTY_LIST;
	}

	private List internalComputeCompletionProposals(JavaContentAssistInvocationContext context,
			ContentDesignerScriptEditorViewer viewer, int offset, IProgressMonitor monitor) {
		// The proposal order follows the order of the buildList calls below, so the current line's
		// structure comes first and document objects last.
		List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();

		IDocument document = context.getDocument();

		try {

			int lineNumber = document.getLineOfOffset(offset);

			// Both lookups use the line holding the cursor; the wrapper's source decides which
			// structure tree is offered and whether action-link objects are added.
			ContentDesignerScriptEditorViewer.SourceElementWrapper wrapper = viewer.getSourceElement(lineNumber);

			ScriptContribution contribution = viewer.findContribution(lineNumber);

			// Must run before the first buildList call, whose addMtextFunction flag makes it read
			// this list when the line's structure is empty.
			mMTextObjects = getMTextObjects(context);

			List<AbstractDataNodeDialogObject> currentLineObjectContainer = getCurrentLineObjectContainer(wrapper, context);

			// Only this call passes true, so only the current-line structure can fall back to the
			// parsed script objects.
			buildList("$", currentLineObjectContainer, proposals, context, 0, true); //$NON-NLS-1$

			if (wrapper.isActionLink()) {
				List<AbstractDataNodeDialogObject> actionLinkObjects = getActionLinkObjects(context);

				buildList("$", actionLinkObjects, proposals, context, 0, false); //$NON-NLS-1$
			}

			List<AbstractDataNodeDialogObject> globalFunction = getGlobalFunction();
			// Global functions take an empty prefix, so they are matched and inserted as bare
			// names such as 'foo' rather than '$foo'.
			buildList("", globalFunction, proposals, context, 0, false); //$NON-NLS-1$

			List<AbstractDataNodeDialogObject> currentUser = getCurrentUser(context);

			buildList("$", currentUser, proposals, context, 0, false); //$NON-NLS-1$

			List<AbstractDataNodeDialogObject> system = DataNodeDialogObjectUtils.getSystemObjects();

			buildList("$", system, proposals, context, 0, false); //$NON-NLS-1$

			List<AbstractDataNodeDialogObject> regressionTest = DataNodeDialogObjectUtils.getRegressionTestObjects();
			buildList("$", regressionTest, proposals, context, 0, false); //$NON-NLS-1$

			// Published data is added only when the script belongs to an element contributor whose
			// element is a visitable parent.
			ScriptContributor contributor = contribution.getContributor();

			if (contributor instanceof ElementScriptContributor) {
				Element contributorElement = ((ElementScriptContributor) contributor).getElement();

				if(contributorElement instanceof AbstractVisitableParent) {
					List<AbstractDataNodeDialogObject> publishedData = DataNodeDialogObjectFactory.
							getPublishedDataObjects((AbstractVisitableParent)contributorElement);

					buildList("$", publishedData, proposals, context, 0, false); //$NON-NLS-1$
				}
			}

			// Docu, Current 관련 된 것
			if (contribution instanceof DataNodeDefScriptContribution) {
				// Current and document objects are offered only for scripts attached to a
				// data-node definition.
				List<AbstractDataNodeDialogObject> current = DataNodeDialogObjectUtils.getCurrentObjects();
				List<AbstractDataNodeDialogObject> docObject = DataNodeDialogObjectUtils.getDocumentObjects();

				buildList("$", current, proposals, context, 0, false); //$NON-NLS-1$
				buildList("$", docObject, proposals, context, 0, false); //$NON-NLS-1$
			}

		} catch (BadLocationException e) {
			// A bad offset ends collection early but keeps the proposals gathered so far, whereas
			// a missing script id discards them all.
			CommonPlugin.logError(this.getClass(), e.getMessage(), e);
		} catch (ContentDesignerScriptsEditor.NoScriptIdFound e1) {
			CommonPlugin.logError(this.getClass(), e1.getMessage(), e1);
			// This case returns an empty list.
			return Collections.EMPTY_LIST;
		}
		return proposals;
	}

	/**
	 * While the user is still loading, the pending exception is logged and the user group
	 * contributes nothing to this request.
	 */
	private List<AbstractDataNodeDialogObject> getCurrentUser(ContentAssistInvocationContext context) {

		try {
			return DataNodeDialogObjectUtils.findCurrentUserDialogObjects();
		} catch (UserLoadPendingException e) {
			CommonPlugin.logError(this.getClass(), e.getMessage(), e);
			return Collections.EMPTY_LIST;
		}
	}

	/**
	 * Builds a throwaway parent node so the reflected functions can be collected as its children,
	 * which are returned without the parent.
	 */
	private List<AbstractDataNodeDialogObject> getGlobalFunction() {
		DataNodeDef def = DataNodeDef.builder().setName("globalFunction").build(); //$NON-NLS-1$
		DataNodeDefDialogObject node = new DataNodeDefDialogObject(def);

		Class<?> clazz = GlobalFunctionsProvider.class;

		// Walks GlobalFunctionsProvider and each superclass up to, but not including, Object, so
		// inherited annotated methods are offered too; getDeclaredMethods includes non-public
		// ones, and a method declared in two classes appears once per declaration.
		while (clazz != Object.class) {
			for (Method method : clazz.getDeclaredMethods()) {
				String methodName = method.getName();

				// Only methods carrying the Function annotation become proposals;
				// getDeclaredMethods returns them in no guaranteed order.
				if(!method.isAnnotationPresent(Function.class)) {
					continue;
				}

				DataNodeDef defMethod = DataNodeDef.builder().setName(methodName).build();

				JavaScriptProposalObject nodeMethod = new JavaScriptProposalObject(defMethod);

				node.addChild(nodeMethod);

				// Reflection yields real parameter names only when the class was compiled with
				// parameter metadata; otherwise they read arg0, arg1 and so on.
				for(Parameter parameter : method.getParameters()) {
					String parName = parameter.getName();
					
					nodeMethod.getParameters().add(parName);
				}
			}

			clazz = clazz.getSuperclass();
		}

		return node.getChildren();
	}

	/**
	 * Unlike getJavaScriptsObjects, returns the 'context' parent itself, so the parsed members are
	 * reached through it: '$context' first, then '$context.member' via the CHILDREN branch of
	 * buildList.
	 */
	private List<AbstractDataNodeDialogObject> getActionLinkObjects(ContentAssistInvocationContext context) {
		try {
			DataNodeDef def = DataNodeDef.builder().setName("context").build(); //$NON-NLS-1$
			DataNodeDefDialogObject node = new DataNodeDefDialogObject(def);
			
			String script;
			try (InputStream resource = getClass().getResourceAsStream(ACTION_LINK_DOC_JS_PATH)) {
				script = IOUtils.toString(resource, "UTF-8");
			}
			
			// The visitor is given node, and after it has visited the parsed AST, node's children
			// are what gets proposed; the read and parse are repeated on every request.
			StructureJSVisitor testVisitor = new StructureJSVisitor(node);
			ASTNode rootNode = getRootNode(script);
			rootNode.accept(testVisitor);

			List<AbstractDataNodeDialogObject> result = new ArrayList<AbstractDataNodeDialogObject>();
			result.add(node);
			
			return result;
		} catch (IOException e) {
			// On a read failure the error is logged and a fresh empty list is returned, so
			// action-link proposals are simply absent.
			CommonPlugin.logError(this.getClass(), e.getMessage(), e);
		}

		return new ArrayList<AbstractDataNodeDialogObject>();
	}

	/**
	 * Concatenates the top-level children parsed from both scripts, entries from MTEXT_JS_PATH
	 * first.
	 */
	private List<AbstractDataNodeDialogObject> getMTextObjects(JavaContentAssistInvocationContext context) {
		List<AbstractDataNodeDialogObject> mtextObjects = getJavaScriptsObjects(context, MTEXT_JS_PATH);
		List<AbstractDataNodeDialogObject> systemObjects = getJavaScriptsObjects(context, SYSTEM_JS_PATH);

		// javascript 를 분석하여 mtext.와 system. 을 내림
		List<AbstractDataNodeDialogObject> result = new ArrayList<AbstractDataNodeDialogObject>();
		result.addAll(mtextObjects);
		result.addAll(systemObjects);

		return result;
	}

	/**
	 * Parses one bundled script and returns the children collected under a temporary 'context'
	 * node; an IOException is logged and yields an immutable empty list.
	 */
	private List<AbstractDataNodeDialogObject> getJavaScriptsObjects(JavaContentAssistInvocationContext context,
			String jsPath) {
		DataNodeDef def = DataNodeDef.builder().setName("context").build(); //$NON-NLS-1$
		DataNodeDefDialogObject node = new DataNodeDefDialogObject(def);

		StructureJSVisitor testVisitor = new StructureJSVisitor(node);
		
		try {
			String script;
			try (InputStream resource = getClass().getResourceAsStream(jsPath)) {
				script = IOUtils.toString(resource, "UTF-8");
			}
			ASTNode rootNode = getRootNode(script);
			rootNode.accept(testVisitor);

			List<AbstractDataNodeDialogObject> result = node.getChildren();
			return result;
		} catch (IOException e) {
			CommonPlugin.logError(this.getClass(), e.getMessage(), e);
		}

		return Collections.emptyList();
	}

	/**
	 * Parses script text with the JSDT ASTParser at the JLS3 level, without progress reporting,
	 * and returns the root of the resulting tree.
	 */
	static ASTNode getRootNode(String script) {
		ASTParser parser = ASTParser.newParser(AST.JLS3);
		parser.setSource(script.toCharArray());
		ASTNode rootNode = parser.createAST(new NullProgressMonitor());
		return rootNode;
	}

	/**
	 * Turns one level of a node tree into proposals and recurses into children; level counts the
	 * dots already walked, starting at 0, and prefix holds the path so far, such as '$a.' at level
	 * 1.
	 */
	private void buildList(String prefix, List<AbstractDataNodeDialogObject> list, List<ICompletionProposal> proposals,
			JavaContentAssistInvocationContext context, int level, boolean addMtextFunction) throws BadLocationException {

		// The filter is recomputed from the document on each call, recursive ones included; null
		// means neither '$' nor a space was found left of the cursor on its line.
		ScriptProposalFilter filter = getFilter(context);

		if (filter != null) {
			// When the line offers no objects, the parsed script objects stand in and the method
			// returns without looking at list; because the flag is passed down the recursion, a
			// node with no children also gets them offered under its own path.
			if (addMtextFunction) {
				if (list.isEmpty()) {
					// 초기값은 메쏘드도 넣어줌.
					for (AbstractDataNodeDialogObject item : mMTextObjects) {
						String nodeName = prefix + item.getName();

						ScriptProposalFilter.Mode equal = filter.equal(nodeName, level);
						if (equal == ScriptProposalFilter.Mode.ADD) {
							// Only the untyped part is inserted: if filter.length(level) returns
							// 3, the node '$abc' yields 'c', and the min guard turns a filter
							// longer than the name into an empty string.
							String replacementString = nodeName.substring(Math.min(nodeName.length(), filter.length(level)));

							int replacementOffset = context.getInvocationOffset();
							int cursorPosition = 0;
							Image image = item.getImage();
							String name = getProposalName(item);
							String additionalInfo = getAdditionalInfo(item, replacementString);
							// The JFace constructor takes the replacement length third, here 0, so
							// the text is inserted at the cursor without replacing typed
							// characters, and the cursor ends after it; the display name carries
							// JSDoc return type and scope.
							ICompletionProposal proposal = new CompletionProposal(replacementString, replacementOffset,
									cursorPosition, replacementString.length(), image, name, null, additionalInfo);

							proposals.add(proposal);

						}
					}
					return;
				}
			}
			for (AbstractDataNodeDialogObject item : list) {

				String nodeName = prefix + item.getName();

				ScriptProposalFilter.Mode equal = filter.equal(nodeName, level);

				// A mode other than CHILDREN or ADD skips the node.
				switch (equal) {

					case CHILDREN: {
						// E.g. node '$a' descends with prefix '$a.' at level 1, so its child 'b'
						// is matched as '$a.b'.
						buildList(nodeName + ".", item.getChildren(), proposals, context, level + 1, addMtextFunction); //$NON-NLS-1$
						break;
					}

					case ADD: {

						String replacementString = nodeName.substring(Math.min(nodeName.length(), filter.length(level)));

						String additionalInfo = getAdditionalInfo(item, replacementString);

						// Unlike the fallback branch, the display string is the plain node name,
						// without JSDoc type or scope.
						ICompletionProposal proposal = new CompletionProposal(replacementString, context.getInvocationOffset(),
								0, replacementString.length(), item.getImage(), item.getName(), null, additionalInfo);

						proposals.add(proposal);
						break;
					}
				}

			}
		} else {

			// Without a filter every item of this list is proposed whole, with no descent into
			// children and no fallback to the script objects.
			for (AbstractDataNodeDialogObject item : list) {
				String nodeName = prefix + item.getName();

				String replacementString = nodeName;

				String additionalInfo = getAdditionalInfo(item, replacementString);

				ICompletionProposal proposal = new CompletionProposal(replacementString, context.getInvocationOffset(), 0,
						replacementString.length(), item.getImage(), nodeName, null, additionalInfo);

				proposals.add(proposal);
			}

		}
	}

	private String getProposalName(AbstractDataNodeDialogObject object) {

		String result = null;

		if (object instanceof JavaScriptProposalObject) {
			JavaScriptProposalObject javaScriptProposalObject = (JavaScriptProposalObject) object;

			String jsDoc = javaScriptProposalObject.getJSDoc();

			String returnType;

			// Only the first match of each tag is used.
			Matcher matcherReturns = JAVADOC_PATTERN_ATTRIBUTE_RETURNS.matcher(jsDoc);
			if (matcherReturns.find()) {
				returnType = matcherReturns.group(1);
			} else {
				returnType = null;
			}

			String scope;
			// A @this tag takes precedence; @memberOf is consulted only when no @this is found.
			Matcher matcherThis = JAVADOC_PATTERN_ATTRIBUTE_THIS.matcher(jsDoc);
			if (matcherThis.find()) {
				scope = matcherThis.group(1);
			} else {
				Matcher matcherMemberOf = JAVADOC_PATTERN_ATTRIBUTE_MEMBER_OF.matcher(jsDoc);
				if (matcherMemberOf.find()) {
					scope = matcherMemberOf.group(1);
				} else {
					scope = null;
				}
			}

			String name = object.getName();

			// Name : ReturnType - Scope
			result = name;
			if (returnType != null) {
				result += " : " + returnType; //$NON-NLS-1$
			}
			if (scope != null) {
				result += " - " + scope; //$NON-NLS-1$
			}
		}

		if (result == null) {
			result = object.getName();

		}

		return result;
	}

	/**
	 * Produces the hover HTML from a JavaScript proposal's JSDoc, stripped of comment markers and
	 * converted by JavaDoc2HTMLTextReader; without JSDoc, the replacement text itself is shown,
	 * e.g. 'c' for a partially typed '$abc'.
	 */
	private String getAdditionalInfo(AbstractDataNodeDialogObject item, String substring) {
		String infoText = null;

		if (item instanceof JavaScriptProposalObject) {

			String jsdoc = ((JavaScriptProposalObject) item).getJSDoc();
			if (!Utils.isEmpty(jsdoc)) {
				String jsdoc2 = jsdoc;

				jsdoc2 = JAVADOC_PATTERN_DELETE.matcher(jsdoc2).replaceAll(""); //$NON-NLS-1$

				JavaDoc2HTMLTextReader textReader = new JavaDoc2HTMLTextReader(new StringReader(jsdoc2));
				infoText = StreamUtilities.readString(textReader);
			}
		}

		if (infoText == null) {
			infoText = substring;
		}

		// The page is wrapped in the JSDT hover prolog and epilog so the stylesheet and font
		// settings apply to it.
		String cssStyles = getCSSStyles();
		StringBuffer buffer = new StringBuffer();
		HTMLPrinter.insertPageProlog(buffer, 0, cssStyles);

		buffer.append(infoText);
		HTMLPrinter.addPageEpilog(buffer);
		String result = buffer.toString();
		return result;
	}

	@Override
	public List computeContextInformation(ContentAssistInvocationContext context, IProgressMonitor monitor) {
		return null;
	}

	@Override
	public String getErrorMessage() {
		return null;
	}

	@Override
	public void sessionEnded() {
	}

	/**
	 * Only an Element source yields objects: its model tree is built against the viewer's root,
	 * converted to data-node definitions and then to a sorted dialog-object tree whose top level
	 * is returned; any other source gives an empty list, which makes buildList fall back to the
	 * parsed script objects.
	 */
	private List<AbstractDataNodeDialogObject> getCurrentLineObjectContainer(ContentDesignerScriptEditorViewer.SourceElementWrapper wrapper,
			ContentAssistInvocationContext context) throws BadLocationException {

		ContentDesignerScriptEditorViewer viewer = (ContentDesignerScriptEditorViewer) context.getViewer();

		if (wrapper.getSource() instanceof Element) {

			Element sourceElement = (Element) wrapper.getSource();

			// A fresh designer context is created per request to supply the root model that the
			// element's model tree is built under.
			UIContributionDesignerContext uiContributionEditorContext = new UIContributionDesignerContext();
			uiContributionEditorContext.setRoot(viewer.getRoot());
			AbstractElementObject model = ObjectFactory.createModelObjectTree(sourceElement,
					uiContributionEditorContext.getRootModel(), viewer.getExecutor(), viewer.getEditor());

			// StructureTree Util 써서 model-> definition 으로 변경함.
			List<AbstractDataNodeDef> dataNodeDefsFromStructureTree = StructureTreeUtils
					.getDataNodeDefsFromStructureTree(model, false, true, true);

			DataNodeDialogObjectContainer container = DataNodeDialogObjectUtils
					.createDialogObjectTreeFromDefinitions(dataNodeDefsFromStructureTree);

			DataNodeDialogObjectUtils.sort(container);
			return container.getChildren();
		}
		return new ArrayList<AbstractDataNodeDialogObject>();
	}

	/**
	 * Scans left from the cursor on its line: '$' is kept and ends the scan, a space ends it
	 * without being kept, and any other character, tabs included, is collected. For '  x =
	 * $foo.ba' with the cursor at the end the filter text is '$foo.ba'; for 'x = foo' it is 'foo';
	 * reaching the line start, or a cursor at column 0, returns null.
	 */
	private ScriptProposalFilter getFilter(ContentAssistInvocationContext context) throws BadLocationException {

		IDocument document = context.getDocument();
		int lineNumber = document.getLineOfOffset(context.getInvocationOffset());
		IRegion lineInformation = document.getLineInformation(lineNumber);
		String line = document.get(lineInformation.getOffset(), lineInformation.getLength());

		int cursorPosition = context.getInvocationOffset() - lineInformation.getOffset();

		StringBuilder filter = new StringBuilder();
		for (int index = cursorPosition - 1; index >= 0; index--) {
			char ch = line.charAt(index);

			switch (ch) {
				case '$':
					filter.insert(0, ch);
					return new ScriptProposalFilter(filter.toString());
				case ' ':
					return new ScriptProposalFilter(filter.toString());
				default:
					filter.insert(0, ch);
					break;
			}

		}
		return null;
	}

	/**
	 * Returns a JSDT proposal collector for the context's compilation unit, with the invocation
	 * context set on it.
	 */
	protected CompletionProposalCollector createCollector(JavaContentAssistInvocationContext context) {
		CompletionProposalCollector collector = new CompletionProposalCollector(context.getCompilationUnit());
		collector.setInvocationContext(context);
		return collector;
	}

	/**
	 * Raw stylesheet text, cached per instance once read; it stays null after a failed read, so
	 * the next call tries again.
	 */
	private String fgCSSStyles;

	/**
	 * Reads JavadocHoverStyleSheet.css from the JSDT UI bundle once, then on every call rewrites
	 * its top-level font from the registered JSDT Javadoc font, so font changes apply without
	 * rereading the file; returns null if the entry is missing.
	 */
	private String getCSSStyles() {
		if (fgCSSStyles == null) {
			Bundle bundle = Platform.getBundle(JavaScriptPlugin.getPluginId());
			URL url = bundle.getEntry("/JavadocHoverStyleSheet.css"); //$NON-NLS-1$
			if (url != null) {
				try {
					// Resolves the bundle entry to a file URL so it can be opened as a plain
					// stream.
					url = FileLocator.toFileURL(url);
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
						StringBuffer buffer = new StringBuffer(200);
						String line = reader.readLine();
						while (line != null) {
							buffer.append(line);
							buffer.append('\n');
							line = reader.readLine();
						}
						fgCSSStyles = buffer.toString();
					}
				} catch (IOException ex) {
					JavaScriptPlugin.log(ex);
				}
			}
		}
		String css = fgCSSStyles;
		if (css != null) {
			// Only the first FontData of the registered font is used.
			FontData fontData = JFaceResources.getFontRegistry().getFontData("org.eclipse.wst.jsdt.ui.javadocfont")[0]; //$NON-NLS-1$
			css = HTMLPrinter.convertTopLevelFont(css, fontData);
		}
		return css;
	}

}
