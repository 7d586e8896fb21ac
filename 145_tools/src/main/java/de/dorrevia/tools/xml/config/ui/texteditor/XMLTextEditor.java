/*
 * Extends the structured XML text editor with its own cached dirty flag, a save pipeline that
 * edits the document before saving, and node-level formatting. A property listener and a document
 * listener copy the inherited dirty state into the cache through dirtyChange, unless an
 * ignore-change window is open. doSave opens such a window while it fixes extensions and
 * optionally sorts attributes and formats, all inside one undo recording and one compound change.
 * Formatting either selects text up to a region computed around a node and runs the viewer's
 * format operation, or, for documents at or above the size limit, hands the node to a schema
 * document manager. Removal callbacks for the listeners registered in init and createPartControl
 * are collected and run by dispose.
 */
package de.dorrevia.tools.xml.config.ui.texteditor;

import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.tools.util.TextPosition;
import de.dorrevia.tools.util.eclipse.EclipseInternalUtils;
import de.dorrevia.tools.xml.config.ui.editors.XMLEditorUtils;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.jface.text.source.IAnnotationModelExtension2;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.AbstractMarkerAnnotationModel;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.sse.core.internal.undo.IStructuredTextUndoManager;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.eclipse.wst.sse.ui.internal.StructuredTextViewer;
import org.eclipse.wst.sse.ui.internal.contentassist.ContentAssistUtils;
import org.eclipse.wst.xml.core.internal.Logger;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XMLTextEditor extends StructuredTextEditor
{
	/**
	 * Value reported by isDirty. It is changed only through dirtyChange or by resyncing from the
	 * inherited flag, so it can differ from that flag while an ignore-change window is open.
	 */
	private boolean mDirty;

	/**
	 * While true, both dirty listeners skip their recomputation, so edits made during save
	 * formatting do not toggle the dirty state.
	 */
	private boolean mIgnoreChange = false;

	private IDocumentListener mDocumentListener;

	/**
	 * True only while formatByOperation runs, including when it throws; other code reads it
	 * through isInsideFormating.
	 */
	private boolean mInsideFormating;

	/**
	 * Document length at which formatNode stops using the viewer's format operation. Lengths
	 * strictly below this use the operation; anything from this value upward goes to the document
	 * manager.
	 */
	private final int LARGE_FILE_LIMIT = 1500000;

	/**
	 * Removal callback for the document listener on the document currently observed.
	 * initDirtyManagement runs and replaces it each time it attaches to a new document.
	 */
	private HandlerRegistration mRemoveDocumentListenerHandler;

	/**
	 * Removal callbacks queued by init and createPartControl. dispose runs them newest first.
	 */
	private List<HandlerRegistration> mDisposeHandlers = new ArrayList<>();

	public XMLTextEditor()
	{
		// Seeds the cache from the inherited state before any listener exists.
		mDirty = super.isDirty();
	}

	@Override
	public void init(IEditorSite site, IEditorInput input)
		throws PartInitException
	{
		// The superclass must be initialized first, so that getDocument can resolve a document for
		// the input.
		super.init(site, input);

		IPropertyListener propertyListener = new IPropertyListener()
		{
			public void propertyChanged(Object source, int propId)
			{
				// XMLTextEditor.super is used because this class's isDirty returns the cache. A
				// PROP_DIRTY fired by dirtyChange re-enters here, but the value read then equals
				// the cache, so the nested call stops without firing again.
				if (IEditorPart.PROP_DIRTY == propId)
				{
					if (!mIgnoreChange)
					{
						boolean dirty = XMLTextEditor.super.isDirty();

						dirtyChange(dirty);
					}
				}
			}
		};

		addPropertyListener(propertyListener);

		mDisposeHandlers.add(() -> removePropertyListener(propertyListener));

		// Created here but attached in initDirtyManagement, so the same listener can move from
		// document to document when the input changes.
		mDocumentListener = new IDocumentListener()
		{
			public void documentAboutToBeChanged(DocumentEvent event)
			{
				// currently not needed
			}

			public void documentChanged(DocumentEvent event)
			{
				if (!mIgnoreChange)
				{
					boolean dirty = XMLTextEditor.super.isDirty();

					dirtyChange(dirty);
				}
			}
		};

		IDocument document = getDocument();

		initDirtyManagement(document);
	}

	/**
	 * Detaches from the previous document before attaching to the new one, so at most one document
	 * notifies this editor. A null document leaves no listener attached. Called from init and on
	 * every viewer input change; it ends by resyncing the cache.
	 */
	protected void initDirtyManagement(IDocument document)
	{
		if (mRemoveDocumentListenerHandler != null)
		{
			mRemoveDocumentListenerHandler.removeHandler();
			mRemoveDocumentListenerHandler = null;
		}

		if (document != null)
		{
			document.addDocumentListener(mDocumentListener);

			mRemoveDocumentListenerHandler = () -> document.removeDocumentListener(mDocumentListener);
		}

		mDirty = super.isDirty();
	}

	/**
	 * Returns null when no document provider is set; otherwise whatever document the provider
	 * holds for the current input.
	 */
	public IDocument getDocument()
	{
		IEditorInput editorInput = getEditorInput();
		IDocumentProvider documentProvider = getDocumentProvider();

		if (documentProvider == null)
		{
			return null;
		}

		IDocument document = documentProvider.getDocument(editorInput);

		return document;
	}

	public IDOMDocument getDOMDocument()
	{
		IDocument document = getDocument();

		IDOMDocument domDoc = XMLEditorUtils.resolveDOMDocument(document);

		return domDoc;
	}

	/**
	 * Returns the cache rather than the inherited flag, so edits made during an ignore-change
	 * window do not show as dirty until something resyncs it.
	 */
	@Override
	public boolean isDirty()
	{
		return mDirty;
	}

	private void setDirty(boolean dirty)
	{
		mDirty = dirty;
	}

	/**
	 * Fires only on a real change. That keeps the property listener from looping when it receives
	 * the event this method fires.
	 */
	public void dirtyChange(boolean dirty)
	{
		if (dirty != mDirty)
		{
			setDirty(dirty);

			firePropertyChange(PROP_DIRTY);
		}
	}

	public boolean isIgnoreChange()
	{
		return mIgnoreChange;
	}

	private void setIgnoreChange(boolean ignoreChange)
	{
		mIgnoreChange = ignoreChange;
	}

	/**
	 * A single boolean, not a counter: windows do not nest, and the first finishIgnoreChange ends
	 * any outer window too.
	 */
	public void startIgnoreChange()
	{
		setIgnoreChange(true);
	}

	public void finishIgnoreChange()
	{
		setIgnoreChange(false);
	}

	@Override
	public void doSave(IProgressMonitor progressMonitor)
	{
		IDOMDocument document = getDOMDocument();

		// Assumes the editor document is a structured document; the cast fails otherwise.
		IStructuredTextUndoManager undoManager = ((IStructuredDocument) getDocument()).getUndoManager();

		// Recording starts before any edit, so the extension fix, attribute sort and format undo
		// as one step.
		undoManager.beginRecording(this, XMLEditorMessages._UI_OP_FORMAT);

		getTextViewer().setRedraw(false);

		// turn off auto-regeneration of a model's position information
		IDOMModel domModel = getDOMModel();

		domModel.aboutToChangeModel();

		getRewriteTarget().beginCompoundChange();

		// by starting ignore change format and reformat don't
		// produce dirty changes
		startIgnoreChange();

		try
		{
			XMLEditorUtils.fixExtensions(document);

            IPreferenceStore preferences = CommonPlugin.getInstance().getPreferenceStore();
            // Both preference keys are read from the common plugin store on every save, so changes
            // apply to the next save without reopening the editor.
            boolean format = preferences.getBoolean("formatOnSave");
            boolean sortAttributes = preferences.getBoolean("sortAttributesOnSave");

			if (sortAttributes)
			{
				Element documentElement = document.getDocumentElement();

				if (documentElement != null)
				{
					DOMUtils.sortAttributesByName(documentElement, true);
				}
			}

			if (format)
			{
				formatDocument();
			}
		}
		finally
		{
			// The finally block undoes the setup in reverse order even when fixing or formatting
			// throws, so redraw, model position updates and dirty tracking are always restored.
			finishIgnoreChange();

			getRewriteTarget().endCompoundChange();

			domModel.changedModel();

			// reenable redrawing
			getTextViewer().setRedraw(true);

			undoManager.endRecording(this);
		}

		// Validation comes after the edits, so when validateEdit fails the edited text stays in
		// the buffer unsaved and the cancelled monitor reports the abort. A non-file input skips
		// validation and counts as OK.
		IFile file = getInputFile();
		IStatus validation = Status.OK_STATUS;

		if (file != null)
		{
			validation = CommonPlugin.validateEdit(file);
		}

		if (validation.isOK())
		{

			// For variable resources, the file is renamed to the variable name plus its current
			// extension when the names differ ignoring case. For example, variable "Foo" stored in
			// "bar.xml" becomes "Foo.xml" in the same folder, and the editor input switches to
			// that path.
			if (file != null
				&& WorkbenchResourceType.VARIABLE.equals(WorkbenchResourceType.getResourceType(file)))
			{

				String varName = XMLEditorUtils.getVariableName(document);

				if (varName != null)
				{
					varName += ('.' + file.getFileExtension());

					if (!file.getName().equalsIgnoreCase(varName))
					{
						IPath newPath = file.getFullPath().removeLastSegments(1);

						newPath = newPath.append(varName);

						try
						{
							file.move(newPath, false, progressMonitor);
						}
						catch (CoreException e)
						{
							CommonPlugin.logError(getClass().getName(), e.getLocalizedMessage(), e);
						}

						IFile newFile = ResourcesPlugin.getWorkspace().getRoot().getFile(newPath);

						setInput(new FileEditorInput(newFile));
					}
				}
			}

			super.doSave(progressMonitor);

			// Edits made inside the ignore window never reached dirtyChange, so the cache is
			// resynced from the inherited flag after the real save.
			boolean dirty = super.isDirty();

			dirtyChange(dirty);
		}
		else
		{

			// mark it as being canceled
			progressMonitor.setCanceled(true);
		}
	}

	@Override
	public void doSaveAs()
	{
		super.doSaveAs();

		// Clears any open ignore window and resyncs the cache, because super.doSaveAs may change
		// input and dirty state without passing through dirtyChange.
		mIgnoreChange = false;

		mDirty = super.isDirty();
	}

	public boolean doTextOperation(int aOperationCode)
	{
		return internalDoTextOperation(aOperationCode, false);
	}

	public boolean canDoTextOperation(int aOperationCode)
	{
		return internalDoTextOperation(aOperationCode, true);
	}

	/**
	 * Testing and executing share one path. The result is false when there is no operation target
	 * or the target refuses the code, and the operation runs only when aOnlyTest is false.
	 */
	private boolean internalDoTextOperation(int aOperationCode, boolean aOnlyTest)
	{
		ITextOperationTarget textOperationTarget = (ITextOperationTarget) getAdapter(ITextOperationTarget.class);

		if (textOperationTarget == null)
		{
			return false;
		}

		boolean canDoOperation = textOperationTarget.canDoOperation(aOperationCode);

		if (!canDoOperation)
		{
			return false;
		}

		if (!aOnlyTest)
		{
			textOperationTarget.doOperation(aOperationCode);
		}

		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getAdapter(Class adapter)
	{
		// Falls back to the three viewer-related adapters only when the superclass supplies none,
		// so superclass adapters always take precedence.
		Object result = super.getAdapter(adapter);

		if (result == null && adapter != null)
		{
			if (IOverviewRuler.class.equals(adapter))
			{
				result = getOverviewRuler();
			}
			else if (SourceViewerDecorationSupport.class.equals(adapter))
			{
				ISourceViewer sourceViewer = getSourceViewer();
				
				result = getSourceViewerDecorationSupport(sourceViewer);
			}
			else if (ISourceViewer.class.equals(adapter))
			{
				result = getSourceViewer();
			}
		}

		return result;
	}

	/**
	 * Overridden so that classes in this package can call it.
	 * 
	 * @see StructuredTextEditor#updateMarkerViews(Annotation)
	 */
	@Override
	protected void updateMarkerViews(Annotation annotation)
	{
		super.updateMarkerViews(annotation);
	}

	/**
	 * Returns null for any input that is not file-based, such as an input opened from outside the
	 * workspace.
	 */
	protected IFile getInputFile()
	{
		IEditorInput editorInput = getEditorInput();
		IFile file = null;

		if (editorInput instanceof IFileEditorInput)
		{
			IFileEditorInput ife = (IFileEditorInput) getEditorInput();

			file = ife.getFile();
		}

		return file;
	}

	/**
	 * Returns null unless the provider's annotation model for this input is marker-based.
	 */
	public AbstractMarkerAnnotationModel getMarkerAnnotationModel()
	{
		IAnnotationModel editorAnnotationModel = null;
		IEditorInput editorInput = getEditorInput();

		editorAnnotationModel = getDocumentProvider().getAnnotationModel(editorInput);

		if (editorAnnotationModel instanceof AbstractMarkerAnnotationModel)
		{
			return (AbstractMarkerAnnotationModel) editorAnnotationModel;
		}
		else
		{
			return null;
		}
	}

	/**
	 * see {@link IDocument#getLineOfOffset(int)}
	 */
	public int getLineNumber(int offset)
	{
		// An offset outside the document yields 0, which cannot be told apart from the first line.
		try
		{
			return getDocument().getLineOfOffset(offset);
		}
		catch (BadLocationException e)
		{
			return 0;
		}
	}

	public ITextSelection getTextSelection()
	{
		ISelection selection = getSelectionProvider().getSelection();
		ITextSelection textSelection = null;

		if (selection instanceof ITextSelection)
		{
			// needed to convert from <code>ISelection</code> to
			// <code>TextSelection</code>
			textSelection = (ITextSelection) selection;
		}

		return textSelection;
	}

	public String getSelectionText()
	{
		StyledText textWidget = getTextViewer().getTextWidget();

		return textWidget.getSelectionText();
	}

	/**
	 * StyledText.insert replaces the current widget selection, or inserts at the caret when
	 * nothing is selected.
	 */
	public void insertText(String text)
	{
		ITextViewer viewer = getTextViewer();
		StyledText widget = viewer.getTextWidget();

		widget.insert(text);
	}

	public ISelection getSelection()
	{
		return getSelectionProvider().getSelection();
	}

	/**
	 * Returns null when the indexed region at the offset is not a DOM node.
	 */
	public Node getNodeAt(int documentOffset)
	{
		StructuredTextViewer textViewer = getTextViewer();
		IndexedRegion node = ContentAssistUtils.getNodeAt(textViewer, documentOffset);
		Node result;

		if (node instanceof Node)
		{
			result = (Node) node;
		}
		else
		{
			result = null;
		}

		return result;
	}

	/**
	 * Return the annotation model extension from this editor.
	 * This allows adding and removing of annotation model extensions to/from this editor.
	 * 
	 * @return the annotation model extension from this editor, may also be <code>null</code>
	 */
	public IAnnotationModelExtension2 getAnnotationModelExtension2()
	{
		IAnnotationModel annotationModel = getAnnotationModel();

		if (!(annotationModel instanceof IAnnotationModelExtension2))
		{
			return null;
		}

		return (IAnnotationModelExtension2) annotationModel;
	}

	/**
	 * Return the annotation model extension from this editor.
	 * This allows adding and removing of annotation model extensions to/from this editor.
	 * 
	 * @return the annotation model extension from this editor, may also be <code>null</code>
	 */
	public IAnnotationModelExtension getAnnotationModelExtension()
	{
		IAnnotationModel annotationModel = getAnnotationModel();

		if (!(annotationModel instanceof IAnnotationModelExtension))
		{
			return null;
		}

		return (IAnnotationModelExtension) annotationModel;
	}

	public IAnnotationModel getAnnotationModel()
	{
		// Goes through getAdapter so that the ISourceViewer fallback applies.
		ISourceViewer sourceViewer = (ISourceViewer) getAdapter(ISourceViewer.class);

		if (sourceViewer == null)
		{
			return null;
		}

		IAnnotationModel result = sourceViewer.getAnnotationModel();

		return result;
	}

	@Override
	public void createPartControl(Composite parent)
	{
		// The listener is added after the superclass creates the viewer, so later input swaps
		// re-attach dirty tracking to the new document.
		super.createPartControl(parent);

		TextViewer textViewer = getTextViewer();

		TextInputListener textInputListener = new TextInputListener();

		textViewer.addTextInputListener(textInputListener);
		mDisposeHandlers.add(() -> textViewer.removeTextInputListener(textInputListener));
	}

	private class TextInputListener implements ITextInputListener
	{
		public void inputDocumentAboutToBeChanged(IDocument aOldInput,
			IDocument aNewInput)
		{
		}

		public void inputDocumentChanged(IDocument aOldInput, IDocument aNewInput)
		{
			initDirtyManagement(aNewInput);
		}
	}

	@Override
	protected void firePropertyChange(int propertyId)
	{
		super.firePropertyChange(propertyId);
	}

	private IRewriteTarget getRewriteTarget()
	{
		return (IRewriteTarget) getAdapter(IRewriteTarget.class);
	}

	public IDOMModel getDOMModel()
	{
		IDOMDocument domDocument = getDOMDocument();

		IDOMModel model = domDocument.getModel();

		return model;
	}

	public void beginCompoundChange()
	{
		getRewriteTarget().beginCompoundChange();
	}

	public void endCompoundChange()
	{
		getRewriteTarget().endCompoundChange();
	}

	public IUndoManager getUndoManager()
	{
		StructuredTextViewer textViewer = getTextViewer();

		if (textViewer != null)
			return textViewer.getUndoManager();
		else
			return null;
	}

	private String getLineDelimiter(Node node)
	{
		TextPosition textPosition = EclipseInternalUtils.getTextPosition(node);
		IDocument doc = getDocument();

		String lineDelimiter = null;

		try {
			lineDelimiter = doc.getLineDelimiter(0);

			int line = doc.getLineOfOffset(textPosition.offset);

			if (line > 1) {
				lineDelimiter = doc.getLineDelimiter(line - 1);
			}
		}
		catch (BadLocationException e) {
			Logger.log(Logger.INFO, e.getMessage());
		}

		if (lineDelimiter == null) {
			lineDelimiter = DOMUtils.getLineSeparatorDOM(node);
		}

		return lineDelimiter;
	}

	/**
	 * A null node or a Document yields the empty region at 0. The method can modify the DOM:
	 * before an element whose previous sibling is not a text node containing a newline, it inserts
	 * a text node holding the line delimiter. Otherwise it only computes the region.
	 */
	private IRegion getRegionForFormat(Node node)
	{
		if (node != null && !(node instanceof Document))
		{
			int offset;
			int length;

			TextPosition textPosition = EclipseInternalUtils.getTextPosition(node);

			Node prev = node.getPreviousSibling();
			Node next = node.getNextSibling();

			if (prev != null)
			{
				if (node instanceof Element)
				{
					boolean insertLineDelim = false;

					if (!(prev instanceof Text text))
					{
						// there is no text node before so we add some new
						insertLineDelim = true;
					}
					else
					{
						String nodeValue = DOMUtils.getNodeValue(text);

						if (!nodeValue.contains("\n"))
						{
							// the text node before contains no line break
							insertLineDelim = true;
						}
					}

					if (insertLineDelim)
					{
						// add a line delimiter before the node to be formatted
						String lineSeparator = getLineDelimiter(node);
						Document document = DOMUtils.getDocument(node);
						Node textNode = document.createTextNode(lineSeparator);

						DOMUtils.insertBefore(textNode, node);
					}
				}

				// Skips back over text siblings, so the region starts where the nearest preceding
				// non-text sibling ends and includes the whitespace between them.
				while (prev != null && prev instanceof Text)
				{
					prev = prev.getPreviousSibling();
				}
			}

			if (prev != null)
			{
				TextPosition textPositionPrev = EclipseInternalUtils.getTextPosition(prev);

				// Example: the previous element ends at 100 and the node sits at 105 with length
				// 20. The region is offset 100, length 25; a following text node of length 3 makes
				// the length 28.
				offset = textPositionPrev.offset + textPositionPrev.length;
				length = textPosition.offset - offset + textPosition.length;
			}
			else
			{
				Node parentNode = node.getParentNode();

				if (parentNode != null)
				{
					// With no non-text predecessor, the region starts at the parent's first child.
					Node firstChild = parentNode.getFirstChild();
					TextPosition textPositionFirst = EclipseInternalUtils.getTextPosition(firstChild);

					offset = textPositionFirst.offset;
					length = textPosition.offset - offset + textPosition.length;
				}
				else
				{
					offset = textPosition.offset;
					length = textPosition.length;
				}
			}

			if (next instanceof Text)
			{
				TextPosition textPositionNext = EclipseInternalUtils.getTextPosition(next);

				length += textPositionNext.length;
			}

			// Returns null when either value is negative, so a node without a usable text position
			// is not formatted.
			if (offset > -1 && length > -1)
			{
				return new Region(offset, length);
			}
		}
		else
		{
			return new Region(0, 0);
		}

		return null;
	}

	/**
	 * A null node means the whole document. An attribute formats its owner element and a Document
	 * formats its root element. The size check uses the length of the owner document.
	 */
	public void formatNode(Node node)
	{
		if (node == null)
		{
			node = getDOMDocument();
		}

		Node formatNode;

		if (node instanceof Attr)
		{
			formatNode = ((Attr) node).getOwnerElement();
		}
		else if (node instanceof Document)
		{
			formatNode = ((Document) node).getDocumentElement();
		}
		else
		{
			formatNode = node;
		}

		TextPosition textPositionDocument = EclipseInternalUtils.getTextPosition(node.getOwnerDocument());

		if (textPositionDocument.length < LARGE_FILE_LIMIT)
		{
			formatNodeByOperation(formatNode);
		}
		else
		{
			XMLSchemaQueryUtil.DocumentManager documentManager = new XMLSchemaQueryUtil.DocumentManager();

			documentManager.reformat(formatNode, true);
		}
	}

	/**
	 * The region is not selected exactly: the selection runs from offset 0 to the region's end. A
	 * null region makes this method do nothing.
	 */
	private void formatNodeByOperation(Node node)
	{
		if (node == null)
		{
			selectAndReveal(0, 0);

			formatByOperation();
		}
		else
		{
			IRegion regionForFormat = getRegionForFormat(node);

			if (regionForFormat != null)
			{
				selectAndReveal(0, regionForFormat.getOffset() + regionForFormat.getLength());

				formatByOperation();
			}
		}
	}

	/**
	 * Passing null starts the selection at 0 with length 0 before the format operation runs.
	 */
	protected void formatDocument()
	{
		formatNodeByOperation(null);
	}

	/**
	 * Collapses the current selection at its start, runs the operation through doTextOperation
	 * (which silently does nothing if the target refuses it), then sets a selection starting at
	 * the same offset.
	 */
	private void formatByOperation()
	{
		mInsideFormating = true;

		try
		{
			ISourceViewer sourceViewer = getSourceViewer();
			Point selectedRange = sourceViewer.getSelectedRange();

			sourceViewer.setSelectedRange(selectedRange.x, 0);

			// text operation code of the viewer's format operation
			int operationCode = 23;

			doTextOperation(operationCode);

			sourceViewer.setSelectedRange(selectedRange.x, selectedRange.x);
		}
		finally
		{
			mInsideFormating = false;
		}
	}

	public boolean isInsideFormating()
	{
		return mInsideFormating;
	}

	@Override
	public void dispose()
	{
		// Detaches the document listener first, then runs the queued removals newest first, before
		// the superclass releases the viewer.
		if (mRemoveDocumentListenerHandler != null)
		{
			mRemoveDocumentListenerHandler.removeHandler();
			mRemoveDocumentListenerHandler = null;
		}

		for (int i=mDisposeHandlers.size()-1;i>=0;i--)
		{
			HandlerRegistration handlerRegistration = mDisposeHandlers.get(i);

			handlerRegistration.removeHandler();
		}

		super.dispose();
	}
}
