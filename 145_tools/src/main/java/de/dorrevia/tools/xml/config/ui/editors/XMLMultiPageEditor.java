/*
 * Presents an XML document in a two-page workbench editor. One page is a design tree with node
 * editors; the other is a nested source text editor that owns the document, undo stack, saving and
 * annotations. createPages builds the text editor, the design page, focus-driven handlers and the
 * tree actions. It then connects the design page as soon as the root element has a content model
 * declaration, which may happen later through a content model cache listener. Once connected,
 * listeners carry selections between the pages, refresh the tree after document changes and
 * refresh validity indicators after annotation changes. Cleanup callbacks collected during setup
 * run in reverse order on dispose.
 */
package de.dorrevia.tools.xml.config.ui.editors;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.AbstractXPathEvaluator;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.actions.AbstractAction;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.common.util.IXMLEditorSelection;
import de.dorrevia.mtext.workbench.common.views.actions.RefreshAction;
import de.dorrevia.tools.util.CollectionUtils;
import de.dorrevia.tools.util.TextPosition;
import de.dorrevia.tools.util.eclipse.ContentModelUtils;
import de.dorrevia.tools.util.eclipse.EclipseInternalUtils;
import de.dorrevia.tools.util.eclipse.EclipseUtilsUI;
import de.dorrevia.tools.xml.config.ui.XMLConfigUIPlugin;
import de.dorrevia.tools.xml.config.ui.clipboard.NodeTransfer;
import de.dorrevia.tools.xml.config.ui.design.DesignPage;
import de.dorrevia.tools.xml.config.ui.design.IDesignViewer;
import de.dorrevia.tools.xml.config.ui.handlers.HandlerWithAction;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;
import de.dorrevia.tools.xml.config.ui.texteditor.XMLTextEditor;
import de.dorrevia.tools.xml.config.ui.tree.IScopeFilterHelper;
import de.dorrevia.tools.xml.config.ui.tree.TreeViewerItem;
import de.dorrevia.tools.xml.config.ui.util.CreationTemplateElementReader;
import de.dorrevia.tools.xml.config.ui.util.FilterScopeReader;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.INodeGuiInfo;
import de.dorrevia.tools.xml.model.modelquery.IXMLSchemaQuery;
import de.dorrevia.tools.xml.model.modelquery.ModelQueryAdapter;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension2;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;
import org.eclipse.ui.part.MultiPageEditorSite;
import org.eclipse.ui.part.MultiPageSelectionProvider;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.progress.WorkbenchJob;
import org.eclipse.ui.services.IServiceWithSources;
import org.eclipse.ui.swt.IFocusService;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IDocumentProviderExtension;
import org.eclipse.ui.texteditor.IDocumentProviderExtension3;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.sse.core.internal.undo.IStructuredTextUndoManager;
import org.eclipse.wst.sse.ui.internal.StructuredTextViewer;
import org.eclipse.wst.xml.core.internal.contentmodel.CMDocument;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.CMDocumentManager;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.CMDocumentManagerListener;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.contentmodel.util.CMDocumentCache;
import org.eclipse.wst.xml.core.internal.modelquery.ModelQueryUtil;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMElement;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.eclipse.wst.xml.ui.internal.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Also receives workspace resource change events. It is registered as a workspace listener in the
 * constructor and removed in dispose, so it listens for as long as the instance lives.
 */
public class XMLMultiPageEditor extends AbstractXMLMultiPageEditor implements IXMLEditorSelection
{
	/**
	 * Key under which the ModelQueryAdapter is stored as user data on the DOM document.
	 * connectDesignPage sets it and dispose clears it to null.
	 */
	private static final String DOCUMENT_USERDATA_MODEL_QUERY_ADAPTER = "ModelQueryAdapter";
	/**
	 * Only annotations of this type are considered by getNodeAnnotationsErrorsTexts; every other
	 * annotation type is skipped.
	 */
	private static final String ERROR_ANNOTATION_TYPE = "org.eclipse.ui.workbench.texteditor.error";

	private DesignPage mDesignViewer;
	
	/**
	 * createDesignPage and createSourcePage overwrite these defaults with the indices that addPage
	 * returns. Because createPages adds the design page first, the defaults match that order.
	 */
	private int mDesignPageIndex = 0;
	private int mSourcePageIndex = 1;

	private XMLTextEditor mTextEditor;
	
	/**
	 * Created lazily by initConnectDesignPage. It records text editor selections while the source
	 * page or another part is active.
	 */
	private TextEditorPostSelectionAdapter mTextEditorSelectionListener;

	/**
	 * Set to true at the end of initConnectDesignPage and reset to false by setEditorInput, so
	 * that prepareConnectDesignPage can connect the design page to a new input. It gates
	 * tree-selection handling, the document fixups in pageChange, and gotoNode.
	 */
	private boolean mDesignPageConnected = false;
	/**
	 * True until the first successful connect. connectDesignPage builds the quick-creation buttons
	 * and filter scopes only while it is true, so a reconnect after a new input does not add them
	 * a second time.
	 */
	private boolean mFirstDesignPageConnected = true;
	private CMDocumentManager mDocumentManager;
	private CMDocumentManagerListener mDocumentManagerListener;
	private XMLMultiPageEditorConfiguration mConfiguration;
	private Map<String, IAction> mActionMap = new HashMap<>();
	private XMLMultiPageEditorProvider mEditorProvider;
	/**
	 * Node just created by createTemplateElement. The next tree selection change moves focus to
	 * the first node value editor and then clears this field.
	 */
	private Node mSelectNodeSetFirstFocus;
	/**
	 * Creation template readers keyed by their key. Filled while the toolbar buttons are built; a
	 * later reader with the same key replaces an earlier one.
	 */
	private Map<String, CreationTemplateElementReader> mCreationToolbarElementReaderMap = new HashMap<>();
	private Clipboard mClipboard;
	/**
	 * Set at the very start of dispose. initConnectDesignPage returns early when it is set, so a
	 * connect that was posted asynchronously does nothing on an editor being disposed.
	 */
	private boolean mDisposeEntry = false;
	/**
	 * These four handler shells stay the same objects. ViewerListener puts the matching tree
	 * action into each while the tree has focus and sets it back to null when focus is lost.
	 */
	private HandlerWithAction mRemoveHandler;
	private HandlerWithAction mCopyHandler;
	private HandlerWithAction mCutHandler;
	private HandlerWithAction mPasteHandler;
	private DeleteAction mDeleteActionGlobal;
	private UndoAction2 mUndoAction;
	private RedoAction mRedoAction;
	/**
	 * Set through setActivated once the ActivationListener has handled an activation of this
	 * editor. handleEditorInputChanged shows the out-of-sync reload question only when it is true.
	 */
	private boolean mHasBeenActivated = false;
	/**
	 * Last modification stamp seen by sanityCheckState. A change in the provider's stamp since the
	 * previous check is what leads to the synchronization test.
	 */
	private long mModificationStamp;
	/**
	 * Debounced tree refresh job. The constructor creates it, modelChanged reschedules it, and
	 * dispose cancels it.
	 */
	private Job mRefreshTreeJob;
	/**
	 * Activations produced by activateHandlers. deactivateHandlers releases them and clears the
	 * list.
	 */
	private List<IHandlerActivation> mHandlerActivations = new ArrayList<IHandlerActivation>();
	/**
	 * Handlers of actions passed to registerAction(AbstractAction). They are added only when
	 * editing is enabled.
	 */
	private List<ActionHandler> mHandlers = new ArrayList<ActionHandler>();
	/** Editing is disabled when the input is not an IFileEditorInput
	 * <p>In this case we have an IStorageEditorInput
	 */
	private boolean mDisableEditing = false;
	
	/**
	 * Built in createActions and bound by ViewerListener to the workbench cut, copy and paste
	 * commands while the tree has focus. Copy and cut hold the paste action so that they can pass
	 * it the clipped node.
	 */
	public CopyAction mActionCopyGlobal;
	public CutAction mActionCutGlobal;
	public PasteAction mActionPasteGlobal;
	/**
	 * Last non-empty design selection handled by the post-selection listener, used to skip repeats
	 * of the same selection. Modifying text operations reset it to null, so the selection that
	 * follows an edit is handled even when it equals the previous one.
	 */
	private ISelection mLastSelection;
	/**
	 * Cleanup callbacks registered during init, createEditor and the design page connect. dispose
	 * calls them newest first.
	 */
	private List<HandlerRegistration> mDisposeHandlers = new ArrayList<>();
	
	/**
	 * The refresh job must exist before any document change or dispose, because modelChanged and
	 * dispose use it without a null check.
	 */
	public XMLMultiPageEditor()
	{
		super();
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
		createRefreshTreeJob();
	}

	/**
	 * Adapters are resolved in this order: the editor itself, a gotoMarker wrapper, null for the
	 * property sheet page so no page is contributed, then the superclass. As a last step it asks
	 * the nested text editor, for example for the content outline page, so mTextEditor must
	 * already exist when that fallback is reached.
	 */
	public Object getAdapter(Class type)
	{
		if (XMLMultiPageEditor.class.equals(type))
		{
			return this;
		}
		if (type == IGotoMarker.class)
		{
			return new IGotoMarker()
			{
				public void gotoMarker(IMarker marker)
				{
					XMLMultiPageEditor.this.gotoMarker(marker);
				}
			};
		}
		if (type == IPropertySheetPage.class)
		{
			return null;
		}
		Object result = super.getAdapter(type);
		if (result == null)
		{
			result = mTextEditor.getAdapter(type);
		}
		return result;
	}

	/**
	 * File inputs are editable. Storage inputs are accepted read-only through mDisableEditing,
	 * which makes registerAction and activateHandlers skip handler registration. Any other input
	 * type fails with PartInitException. Exceptions from super.init or the listener setup are
	 * logged and not rethrown, and the refresh action is installed either way.
	 */
	public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException
	{
		if (! (editorInput instanceof IFileEditorInput))
		{
			if (! (editorInput instanceof IStorageEditorInput))
			{
				throw new PartInitException("Invalid Input: Must be IFileEditorInput or IStorageEditorInput");
			}
			mDisableEditing = true;
		}
		try
		{
			super.init(site,editorInput);

			IPartService partService = site.getWorkbenchWindow().getPartService();
			// ActivationListener registers itself with the part service and the workbench in its
			// constructor. The callback added next is what unregisters it on dispose.
			ActivationListener activationListener = new ActivationListener(partService);
			mDisposeHandlers.add(() -> { activationListener.dispose(); });
		}
		catch (Exception e)
		{
			Logger.logException("exception initializing " + getClass().getName(), e);
		}
		installRefreshAction();
	}

	/**
	 * Paste is created first because copy and cut take it as a constructor argument. Undo wraps
	 * the text editor's own undo action. Only undo and redo are passed to registerAction, so only
	 * they appear in mActionMap (see getTreeAction) and among the registered handlers. The
	 * definition ids are set before registering because registerAction keys the map by them.
	 */
	private void createActions()
	{
		XMLTextEditor textEditor = getTextEditor();
		ImageDescriptor imageCut = EclipseUtils.getSharedImageDescriptor(ISharedImages.IMG_TOOL_CUT);
		ImageDescriptor imageCopy = EclipseUtils.getSharedImageDescriptor(ISharedImages.IMG_TOOL_COPY);
		ImageDescriptor imagePaste = EclipseUtils.getSharedImageDescriptor(ISharedImages.IMG_TOOL_PASTE);
		
		TreeViewer treeViewer = getTreeViewer();
		mActionPasteGlobal = new PasteAction(this, treeViewer, WorkbenchMessages.Workbench_paste, imagePaste);
		mActionPasteGlobal.setActionDefinitionId(ActionFactory.PASTE.getCommandId());
		mActionCopyGlobal = new CopyAction(this, treeViewer, WorkbenchMessages.Workbench_copy, imageCopy, mActionPasteGlobal);
		mActionCopyGlobal.setActionDefinitionId(ActionFactory.COPY.getCommandId());
		mActionCutGlobal = new CutAction(this, treeViewer, WorkbenchMessages.Workbench_cut, imageCut, mActionPasteGlobal);
		mActionCutGlobal.setActionDefinitionId(ActionFactory.CUT.getCommandId());

		ImageDescriptor imageDelete = EclipseUtils.getSharedImageDescriptor(ISharedImages.IMG_TOOL_DELETE);
		mDeleteActionGlobal = new DeleteAction(this, treeViewer, WorkbenchMessages.Workbench_delete, imageDelete);
		mDeleteActionGlobal.setActionDefinitionId(ActionFactory.DELETE.getCommandId());

		String undoId = ActionFactory.UNDO.getId();
		IAction action = textEditor.getAction(undoId);
		mUndoAction = new UndoAction2(this, treeViewer, action);
		mUndoAction.setActionDefinitionId(undoId);
		registerAction(mUndoAction);

		String redoId = ActionFactory.REDO.getId();
		// The redo label is the workbench redo text formatted with an empty argument, so no
		// operation name is appended.
		String redoText = MessageFormat.format(WorkbenchMessages.Operations_redoCommand,"");
		mRedoAction = new RedoAction(this, treeViewer, redoText, EclipseUtils.getSharedImageDescriptor(ISharedImages.IMG_TOOL_REDO));
		mRedoAction.setActionDefinitionId(redoId);
		registerAction(mRedoAction);
	}

	/**
	 * Map keyed by id. Registering a second action under the same id replaces the first.
	 */
	private void registerAction(String id, IAction action)
	{
		mActionMap.put(id,action);
	}
	
	/**
	 * Keeps the part name equal to the input name after every input change.
	 */
	protected void setInput(IEditorInput input)
	{
		super.setInput(input);
		String name = input.getName();
		setPartName(name);
	}

	protected void setInputWithNotify(IEditorInput input)
	{
		super.setInputWithNotify(input);
		String name = input.getName();
		setPartName(name);
	}
	
	/**
	 * Loads the configuration first, because createDesignPage reads it right after. The
	 * PropertyListener forwards title, dirty, input and other property changes of the nested
	 * editor to this editor, and a dispose callback removes it again.
	 */
	protected void createEditor()
	{
		loadSettings();
		mTextEditor = new XMLTextEditor();
		mTextEditor.setEditorPart(this);
		PropertyListener propertyListener = new PropertyListener();
		mTextEditor.addPropertyListener(propertyListener);
		mDisposeHandlers.add(() -> 
		{
			if (mTextEditor != null)
			{
				mTextEditor.removePropertyListener(propertyListener);
			}
		});
	}
	
	/**
	 * The configuration is looked up by the site's editor id, so different editor ids that use
	 * this class can get different settings such as tree pane or filter visibility.
	 */
	private void loadSettings()
	{
		IWorkbenchPartSite site = getSite();
		String editorId = site.getId();
		mConfiguration = XMLEditorConfigurationResolver.getInstance().getObject(editorId);
	}
	
	/**
	 * Creates the source page of the multi-page editor.
	 */
	protected void createSourcePage()
	{
		if (mTextEditor == null)
		{
			createEditor();
		}
		try
		{
			IEditorInput editorInput = getEditorInput();
			// The nested editor is added as a page with this editor's input, and its index is
			// remembered for all page comparisons.
			int index = addPage(mTextEditor,editorInput);
			String title = XMLEditorMessages.SourcePage_Title;
			setPageText(index,title);
			mSourcePageIndex = index;
			TextViewer textViewer = mTextEditor.getTextViewer();
			TextInputListener textInputListener = new TextInputListener();
			// The TextInputListener reconnects the design page to every new input document the
			// viewer receives.
			textViewer.addTextInputListener(textInputListener);
			firePropertyChange(IWorkbenchPartConstants.PROP_TITLE);
		}
		catch (PartInitException e)
		{
			// The error is shown and then rethrown as RuntimeException, which createPages logs and
			// rethrows, aborting page creation.
			ErrorDialog.openError(getShell(),"Error creating nested text editor", null, e.getStatus());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates the design page of the multi-page editor.
	 */
	protected void createDesignPage()
	{
		// The flags come from mConfiguration, so createEditor (through loadSettings) must have run
		// before this method.
		Composite container = getContainer();
		
		boolean showFilterControl = mConfiguration.isShowFilterControl();
		boolean showTreePane = mConfiguration.isShowTreePane();
		boolean showNodeEditorHintControl = mConfiguration.isShowNodeEditorHintControl();
		boolean showUpDownButtons = mConfiguration.isShowUpDownButtons();
		DesignPage designPage = createDesignPageControl(container, mEditorProvider, showTreePane, showNodeEditorHintControl, showUpDownButtons);
		int index = addPage(designPage);
		String title = designPage.getTitle();
		setPageText(index,title);
		mDesignViewer = designPage;
		mDesignPageIndex = index;
		designPage.setVisibleFilter(showFilterControl);
	}

	/**
	 * Factory hook: a subclass can return its own DesignPage built with the same flags.
	 */
	protected DesignPage createDesignPageControl(Composite container, XMLMultiPageEditorProvider editorProvider, boolean showTreePane, boolean showNodeEditorHintControl, boolean showUpDownButtons)
	{
		return new DesignPage(container, SWT.NONE, this, editorProvider, showTreePane, showNodeEditorHintControl, showUpDownButtons);
	}
	
	/**
	 * Creates the pages of this multi-page editor.
	 * @see org.eclipse.ui.part.MultiPageEditorPart#createPages()
	 */
	protected void createPages()
	{
		// The order matters. The editor and configuration come before the design page. The design
		// page comes before the code that uses its tree viewer. The source page comes before
		// prepareConnectDesignPage, which needs the DOM of the text editor. Actions are created
		// last because they need the text editor's undo action and the clipboard.
		try
		{
			createEditor();
			mEditorProvider = new XMLMultiPageEditorProvider(this);
			createDesignPage();
			createSourcePage();
			initDesignPage();
			createContributions();
			hookGlobalHandlers();
			prepareConnectDesignPage();
	
			IEditorActionBarContributor contributor = getEditorSite().getActionBarContributor();
			if (contributor instanceof MultiPageEditorActionBarContributor)
			{
				((MultiPageEditorActionBarContributor) contributor).setActiveEditor(this);
			}
			// The page index saved in the plugin preferences is restored when it is valid. For
			// example, with two pages a stored 1 opens page 1, while a stored 5 or -1 opens the
			// source page.
			int activePageIndex = getPreferenceStore().getInt("lastActivePage");
			if ((activePageIndex >= 0) && (activePageIndex < getPageCount()))
			{
				setActivePage(activePageIndex);
			}
			else
			{
				setActivePage(mSourcePageIndex);
			}
			Display display = mTextEditor.getTextViewer().getTextWidget().getDisplay();
			// The clipboard is tied to the display of the text widget and is shared by all tree
			// actions through getClipboard.
			mClipboard = new Clipboard(display);
			createActions();
		} catch (Exception e)
		{
			Logger.logException(e);
			throw new RuntimeException(e);
		}
	}
	
	public IHandlerService getHandlerService()
	{
		IHandlerService handlerService = getEditorSite().getService(IHandlerService.class);
		return handlerService;
	}

	/**
	 * ViewerListener hooks itself to the tree and removes its listeners when the tree is disposed,
	 * so no reference to it is kept here.
	 */
	private void hookGlobalHandlers()
	{
		IHandlerService handlerService = getHandlerService();
		TreeViewer viewer = getTreeViewer();
		new ViewerListener(viewer, handlerService);		
	}

	/**
	 * The tree control is registered with the focus service under the id XMLEditorTree. The four
	 * handler shells start without actions; ViewerListener fills them on focus.
	 */
	private void createContributions()
	{
		Control control = getTreeViewer().getControl();
		IFocusService service = getSite().getService(IFocusService.class);
		service.addFocusTracker(control, "XMLEditorTree");
		
		mRemoveHandler = new HandlerWithAction();
		mCopyHandler = new HandlerWithAction();
		mCutHandler = new HandlerWithAction();
		mPasteHandler = new HandlerWithAction();
	}
	
	/**
	 * The design page context is active only while the tree control has focus.
	 */
	private void initDesignPage()
	{
		TreeViewer treeViewer = getTreeViewer();
		// activate the design page context while the tree has the focus
		treeViewer.getControl().addFocusListener(new FocusListener()
		{
			IContextActivation currentContext = null;
			
			public void focusGained(FocusEvent e)
			{
				activateContext();
			}

			public void focusLost(FocusEvent e)
			{
				deactivateContext();
			}
			
			private void activateContext()
			{
				// Any previous activation is released first, so at most one activation is held at
				// a time.
				deactivateContext();
				if (currentContext == null)
				{
					IContextService service = getSite().getService(IContextService.class);
					currentContext = service.activateContext("de.dorrevia.tools.xml.config.ui.designPage");
				}
			}
			
			private void deactivateContext()
			{
				if (currentContext != null)
				{
					currentContext.getContextService().deactivateContext(currentContext);
					currentContext = null;
				}
			}
		});
	}
	
	/**
	 * Gets the document displayed for this page
	 *
	 * @return The IDocument displayed for this page
	 */
	public IDocument getDocument()
	{
		IDocument document = null;
		if (mTextEditor != null)
		{
			document = mTextEditor.getDocument();
		}
		return document;
	}

	protected IDOMDocument getDOMDocument()
	{
		IDOMDocument document = mTextEditor.getDOMDocument();
		return document;
	}

	protected IDOMModel getDOMModel()
	{
		return mTextEditor.getDOMModel();
	}

	private void fixExtensionInDocument(Document document)
	{
		XMLEditorUtils.fixExtensions(document);
	}
	
	/**
	 * Fixes extensions first and then the namespaces of elements. It changes the DOM, and so the
	 * source text too, which is why callers suppress change notifications around it.
	 */
	private void fixDocument(Document document)
	{
		fixExtensionInDocument(document);
		XMLEditorUtils.fixNamespaceOfElements(document);
	}
	
	/**
	 * Sets up the content model manager to load documents automatically, synchronously and with
	 * cached resolved URIs. If the root element already has a declaration, the design page
	 * connects at once. Otherwise, including for a document without a root element, a cache
	 * listener connects it later.
	 */
	private void prepareConnectDesignPage()
	{
		IDOMDocument idomDocument = getDOMDocument();
		
		ModelQuery modelQuery = ModelQueryUtil.getModelQuery(idomDocument);
		mDocumentManager = modelQuery.getCMDocumentManager();
		mDocumentManager.setPropertyEnabled(CMDocumentManager.PROPERTY_AUTO_LOAD, true);
		mDocumentManager.setPropertyEnabled(CMDocumentManager.PROPERTY_ASYNC_LOAD, false);
		mDocumentManager.setPropertyEnabled(CMDocumentManager.PROPERTY_USE_CACHED_RESOLVED_URI, true);
		Element documentElement = idomDocument.getDocumentElement();
		CMElementDeclaration elementDeclaration = null;
		if (documentElement != null)
		{
			elementDeclaration = modelQuery.getCMElementDeclaration(documentElement);
		}
		if (elementDeclaration != null)
		{
			initConnectDesignPage();
		}
		else
		{
			// the content model is not yet loaded, connect the design page as soon as it is available
			mDocumentManagerListener = new CMDocumentManagerListener()
			{
				public void cacheCleared(CMDocumentCache cache)
				{
				}

				// Only status 3 for URIs that do not start with inferred-document is acted on, and
				// then only if the root now resolves to a declaration. In that case the listener
				// removes itself from the manager and the cache and posts the connect to the UI
				// thread. Status 4 is logged; other statuses are ignored.
				public void cacheUpdated(CMDocumentCache cache, String uri, int oldStatus, int newStatus, CMDocument cmDocument)
				{
					System.out.println("cacheUpdated() - status: " + newStatus + ", uri: " + uri);
					switch (newStatus)
					{
						case 3:
							// content model document loaded
							if (! uri.startsWith("inferred-document"))
							{
								IDOMDocument document = getDOMDocument();
								Element inferredDocumentElement = document.getDocumentElement();
								CMElementDeclaration inferredElementDeclaration = ContentModelUtils.getCMElementDeclaration(inferredDocumentElement);
								if (inferredElementDeclaration != null)
								{
									if ((mDocumentManager != null) && (mDocumentManagerListener != null))
									{
										mDocumentManager.removeListener(mDocumentManagerListener);
									}
									// Detaching from both the manager and the cache stops further
									// callbacks once the connect has been scheduled.
									cache.removeListener(this);
									doDelayedConnectDesignPage();
								}
							}
							break;
						case 4:
							// content model document could not be loaded
							String msg = "Error Loading ContentModel document uri:" + uri;
							Logger.log(IStatus.ERROR, msg);
							break;
					}
				}
				
				public void propertyChanged(CMDocumentManager cmDocumentManager, String property)
				{
					// Currently we don't need to handle this event
				}
			};
			mDocumentManager.addListener(mDocumentManagerListener);
			// If the model never loads, this callback detaches the listener when the editor is
			// disposed.
			mDisposeHandlers.add(() ->
			{
				if ((mDocumentManager != null) && (mDocumentManagerListener != null))
				{
					mDocumentManager.removeListener(mDocumentManagerListener);
					mDocumentManagerListener = null;
				}
			});
		}
	}

	/**
	 * May be called from the loading thread, so it only posts initConnectDesignPage to the tree's
	 * display. The runnable checks for disposal again because the editor may have closed before it
	 * runs.
	 */
	private synchronized void doDelayedConnectDesignPage()
	{
		TreeViewer treeViewer = getTreeViewer();
		Control treeControl = treeViewer.getControl();
		boolean treeViewerDisposed = treeControl.isDisposed();
		if ((mDesignPageConnected == false) && (! treeViewerDisposed))
		{
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					TreeViewer currentTreeViewer = getTreeViewer();
					if ((currentTreeViewer != null) && (! currentTreeViewer.getControl().isDisposed()))
					{
						initConnectDesignPage();
					}
				}
			};
			treeControl.getDisplay().asyncExec(runnable);
		}
	}
	
	/**
	 * Returns early when the page is already connected or disposal has started. Otherwise it
	 * ensures the validation builder, creates the schema query, fixes the document silently and
	 * sets the caption. It then wires selection, double-click, annotation and document listeners.
	 * The flags are set only at the end.
	 */
	private synchronized void initConnectDesignPage()
	{
		if ((mDesignPageConnected == true) || (mDisposeEntry == true))
		{
		    return;
		}
		IFile file = getInputFile();
		if (file != null)
		{
			IProject project = getInputFile().getProject();
			String builderId = "org.eclipse.wst.validation.validationbuilder";
			// For file inputs the project gains the validation builder if it lacks it.
			boolean hasBuilder = EclipseUtils.hasBuilder(project, builderId);
			if (hasBuilder == false)
			{
				EclipseUtils.addBuilderToProject(project, builderId);
			}
		}

        IDocument idocument = getDocument();
		IDOMDocument domDocument = getDOMDocument();
		IXMLSchemaQuery xmlSchemaQuery = connectDesignPage(idocument, domDocument);

		// fix the document without recording undo steps and without making it dirty
		IDOMModel model = getDOMModel();
		// The fixups run with undo management off and change notification ignored, inside one
		// compound change. The finally block restores both even when fixing fails. Clearing the
		// dirty state afterwards keeps the fixups alone from marking the editor dirty.
		model.disableUndoManagement();
		mTextEditor.startIgnoreChange();
		mTextEditor.beginCompoundChange();
		try
		{
			fixDocument(domDocument);
		}
		finally
		{
			mTextEditor.endCompoundChange();
            mTextEditor.finishIgnoreChange();
			model.enableUndoManagement();
		}
		model.setDirtyState(false);

		String caption = xmlSchemaQuery.getCaption();
		mDesignViewer.setCaption(caption);
		
		ISelectionProvider designViewerSelectionProvider = mDesignViewer.getSelectionProvider();
		if (designViewerSelectionProvider instanceof IPostSelectionProvider)
		{
			((IPostSelectionProvider) designViewerSelectionProvider).addPostSelectionChangedListener(new ISelectionChangedListener()
			{
				public void selectionChanged(SelectionChangedEvent event)
				{
					// Selection handling runs only while the design page is shown. An empty
					// selection disables the node values composite.
					int activePage = getActivePage();

					if (activePage == mDesignPageIndex)
					{
						ISelection selection = event.getSelection();
						if (! selection.isEmpty())
						{
							// prevent reacting to the same selection twice
							if ((mLastSelection == null) || (! mLastSelection.equals(selection)))
							{
								refreshContentOutlineSelectionAccordingToDesignViewer();
								onTreeViewerSelectionChanged(event);
								mLastSelection = selection;
							}
						}
						else
						{
							mDesignViewer.disableCurrentNodeValuesComposite();
						}
					}

					Object eventSource = event.getSource();
					// The status line is updated only for events whose source is the tree viewer,
					// whatever page is active. Exceptions are logged so that the listener does not
					// fail.
					if (getTreeViewer().equals(eventSource))
					{
						try
						{
							ISelection selectionToPass = event.getSelection();
							updateStatusLine(selectionToPass);
						}
						catch (Exception exception)
						{
							Logger.logException(exception);
						}
					}
				}
			});
		}
		else
		{
			// Without post-selection support, the design selection is pushed straight into the
			// text editor and the outline page.
			designViewerSelectionProvider.addSelectionChangedListener(new ISelectionChangedListener()
			{
				public void selectionChanged(SelectionChangedEvent event)
				{
					int activePage = getActivePage();

					if (activePage == mDesignPageIndex)
					{
						ISelection selection = event.getSelection();
						ISelectionProvider textViewerSelectionProvider = getTextEditor().getSelectionProvider();
						textViewerSelectionProvider.setSelection(selection);
	
						if (! selection.isEmpty())
						{
							IContentOutlinePage outlinePage = (IContentOutlinePage) getAdapter(IContentOutlinePage.class);
							outlinePage.setSelection(selection);
							onTreeViewerSelectionChanged(event);
						}
						else
						{
							mDesignViewer.disableCurrentNodeValuesComposite();
						}
					}
				}
			});
		}
		// A double click selects the element's text and switches to the source page, but only when
		// a text position was found.
		mDesignViewer.getTree().addListener(SWT.MouseDoubleClick, new Listener()
		{
			public void handleEvent(Event event)
			{
				boolean selectTextInEditorAccordingSelectionInTree = selectTextInEditorAccordingSelectionInTree();
				if (selectTextInEditorAccordingSelectionInTree)
				{
					setActivePage(mSourcePageIndex);
				}
			}
			
		});
		ISelectionProvider textEditorSelectionProvider = getTextEditor().getSelectionProvider();
		
		// One adapter instance is kept in the field. It is added as a post-selection listener when
		// the provider supports that, otherwise as a plain listener.
		if (mTextEditorSelectionListener == null)
		{
			mTextEditorSelectionListener = new TextEditorPostSelectionAdapter();
		}
		if (textEditorSelectionProvider instanceof IPostSelectionProvider)
		{
			((IPostSelectionProvider)textEditorSelectionProvider).addPostSelectionChangedListener(mTextEditorSelectionListener);
		}
		else
		{
			textEditorSelectionProvider.addSelectionChangedListener(mTextEditorSelectionListener);
		}

		IAnnotationModel annotationModel = mTextEditor.getAnnotationModel();
		annotationModel.addAnnotationModelListener(new IAnnotationModelListener()
			{
				public void modelChanged(IAnnotationModel annModel)
				{
					// Annotation model events may arrive off the UI thread. The refresh of
					// validity indicators is posted to the UI thread and skipped if the design
					// viewer is gone by then.
					CommonPlugin.asyncExec(
						new Runnable()
						{
							public void run()
							{
								IDesignViewer designViewer = getDesignViewer();
								if (designViewer != null)
								{
									if (! designViewer.isDisposed())
									{
										designViewer.refreshValidityIndicators();
									}
								}
							}
						});
				}
			});
		IDocumentListener documentListener = new IDocumentListener()
		{
			@Override
			public void documentChanged(DocumentEvent event)
			{
				// Only changes made while the design page is active schedule a tree refresh.
				// Source page edits are picked up by the refresh in pageChange when the design
				// page is shown again.
				if (getActivePage() == mDesignPageIndex)
				{
					modelChanged();
				}
			}
						
			@Override
			public void documentAboutToBeChanged(DocumentEvent event)
			{
			}
			
		};
		idocument.addDocumentListener(documentListener);
		// The document listener is removed on dispose through this callback.
		mDisposeHandlers.add(() ->
		{
			idocument.removeDocumentListener(documentListener);
		});
		mDesignPageConnected = true;
		mFirstDesignPageConnected = false;
	}

	/**
	 * Creates a fresh schema query for the DOM and stores its adapter on the document as user
	 * data. The toolbar and filters are built only on the first connect. TextInputListener also
	 * calls this method for every new input document, without the rest of initConnectDesignPage.
	 */
	protected IXMLSchemaQuery connectDesignPage(IDocument idocument, IDOMDocument domDocument) 
	{
		IXMLSchemaQuery xmlSchemaQuery = XMLSchemaQueryUtil.createXMLSchemaQuery(domDocument);
		ModelQueryAdapter modelQueryAdapter = new ModelQueryAdapter(xmlSchemaQuery);
		domDocument.setUserData(DOCUMENT_USERDATA_MODEL_QUERY_ADAPTER, modelQueryAdapter, null);

		if (mFirstDesignPageConnected)
		{
			connectDesignPage_CreateQuickCreationToolBar(xmlSchemaQuery);
			connectDesignPage_FillFilterComboInDesignPage(xmlSchemaQuery);
		}

		if ((mDesignViewer != null) && (idocument != null))
		{
			mDesignViewer.setDocument(idocument);
		}
		return xmlSchemaQuery;
	}

	private void connectDesignPage_CreateQuickCreationToolBar(IXMLSchemaQuery xmlSchemaQuery) 
	{
		// Each button carries its key as widget data under "name", and the shared listener reads
		// it back to call createTemplateElement(key).
		SelectionListener creationToolbarItemSelectionListener = new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				Widget selectedWidget = (Widget)e.getSource();
				String key = (String)selectedWidget.getData("name");
				createTemplateElement(key);
			}
		};
		
		List<CreationTemplateElementReader> creationToolbarElementReaders = xmlSchemaQuery.getCreationToolbarElementReaders();
		
		for (CreationTemplateElementReader creationToolbarElementReader : creationToolbarElementReaders)
		{
			String key = creationToolbarElementReader.getKey();
			Map<String, String> nodeValueMap = creationToolbarElementReader.getNodeValueMap();
			// Button data starts as a copy of the reader's node values. The reader itself is added
			// under "self_object" and its key under "name", which overwrite any node values with
			// those names.
			Map buttonDataMap =  new HashMap(nodeValueMap);
			buttonDataMap.put("self_object", creationToolbarElementReader);
			buttonDataMap.put("name", key);
			// Label, tooltip and image key are sub-node values of the reader. The image is
			// resolved through the schema query.
			String label = creationToolbarElementReader.getSubNodeValue("label");
			String tooltip = creationToolbarElementReader.getSubNodeValue("tooltip");
			String imageKey = creationToolbarElementReader.getSubNodeValue("image");
			Image image = xmlSchemaQuery.getImage(imageKey);
			mCreationToolbarElementReaderMap.put(key, creationToolbarElementReader);
			mDesignViewer.createNodeCreationButton(label, image, tooltip, buttonDataMap, creationToolbarItemSelectionListener);
		}
	}

	private void connectDesignPage_FillFilterComboInDesignPage(IXMLSchemaQuery xmlSchemaQuery)
	{
		List<FilterScopeReader> filterScopeReaders = xmlSchemaQuery.getFilterScopeReaders();
		for (FilterScopeReader filterScopeReader : filterScopeReaders)
		{
			IScopeFilterHelper scopeFilterHelperAdapter = filterScopeReader.getScopeFilterHelperAdapter();
			mDesignViewer.addFilterScope(scopeFilterHelperAdapter);
		}
	}	
	
	/**
	 * Disposes the design page only if it is not already disposed, then drops the reference.
	 */
	private void disposeDesignPage()
	{
		if ((mDesignViewer != null) && (! mDesignViewer.isDisposed()))
		{
			mDesignViewer.dispose();
			mDesignViewer = null;
		}
	}
	
	/**
	 * The shell in which this editor's GUI is being displayed.
	 */
	private Shell getShell() {
		return getSite().getShell();
	}
	
	/**
	 * @see org.eclipse.ui.ISaveablePart#doSave(IProgressMonitor)
	 */
	public void doSave(IProgressMonitor monitor) 
	{
		mTextEditor.doSave(monitor);
	}

	/**
	 * @see org.eclipse.ui.ISaveablePart#doSaveAs()
	 */
	public void doSaveAs() 
	{
		// Save As may give the nested editor a new input, so the design page is reconnected to
		// whatever input it now holds.
		mTextEditor.doSaveAs();
		IEditorInput editorInput = mTextEditor.getEditorInput();
		setEditorInput(editorInput);
	}
	
	/**
	 * Clearing the connected flag lets prepareConnectDesignPage, or its delayed listener, connect
	 * again. The tree is then expanded two levels.
	 */
	private void setEditorInput(IEditorInput editorInput)
	{
		mDesignPageConnected = false;
		prepareConnectDesignPage();
		setInputWithNotify(editorInput);
		getTreeViewer().expandToLevel(2);
	}

	/**
	 * @see org.eclipse.ui.ISaveablePart#isSaveAsAllowed()
	 */
	public boolean isSaveAsAllowed() {
		return true;
	}

	/**
	 * Stores the new page index in the plugin preferences. Showing the design page clears node
	 * editors, fixes the document and refreshes the tree if connected, maps the text selection
	 * into the tree and updates the outline and the properties view. Showing the source page
	 * copies the design selection into the text editor. The action bar contributor is told about
	 * the new page in both cases.
	 */
	protected void pageChange(int newPageIndex)
	{
		super.pageChange(newPageIndex);
		saveLastActivePageIndex(newPageIndex);
		if (newPageIndex == mDesignPageIndex)
		{
			mDesignViewer.clearNodeEditors();
			if (mDesignPageConnected)
			{
				IDOMDocument document = getDOMDocument();
				// Here only change notifications are suppressed around the fixups. Undo management
				// and dirty state are left as they are, unlike in initConnectDesignPage.
				getTextEditor().startIgnoreChange();
				try
				{
					fixDocument(document);
				}
				finally
				{
					getTextEditor().finishIgnoreChange();
				}
				mDesignViewer.getTreeViewer().refresh(true);
			}
			if (mConfiguration.isShowTreePane())
			{
				// With a tree pane, the text selection is mapped to a tree selection when
				// possible. Without one, the root element is selected so the node editors show it.
				ISelection selection = getTextEditorSelectionNode();
				ISelection selectionInTree = XMLEditorUtils.getSelectionInTree(selection);
				if (selectionInTree != null)
				{
					getTextEditor().getSelectionProvider().setSelection(null);
					setTreeSelection(selectionInTree);
				}
			}
			else
			{
				// without tree pane the document element is selected
				Element documentElement = getDOMDocument().getDocumentElement();
				IStructuredSelection selection = new StructuredSelection(documentElement);
				setTreeSelection(selection);
			}
			onTreeViewerSelectionChanged();
			refreshContentOutlineSelectionAccordingToDesignViewer();
			// When the properties view is open, it receives a null selection from this editor.
			IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			if (activePage != null) 
			{
				IViewPart viewPart = activePage.findView(CommonPlugin.getPropertiesViewID());
				if (viewPart instanceof PropertySheet)
				{
					PropertySheet view = (PropertySheet)viewPart;
					view.selectionChanged(this, null);
				}
			}
		}
		else if (newPageIndex == mSourcePageIndex)
		{
			ISelection selection = getDesignViewerSelection();
			if (selection != null)
			{
				getTextEditor().getSelectionProvider().setSelection(selection);
			}
			mDesignViewer.clearNodeEditors();
		}
		
		IEditorActionBarContributor contributor = getEditorSite().getActionBarContributor();
		if (contributor instanceof XMLMultiPageEditorContributor)
		{
			((XMLMultiPageEditorContributor)contributor).setActivePage(this,newPageIndex);
		}
	}
	
	/**
	 * Returns null when no node is selected in the design tree.
	 */
	private ISelection getDesignViewerSelection()
	{
		ISelection ret = null;
		Node selectedNode = getDesignViewerSelectedNode();
		if (selectedNode != null)
		{
			ret = new StructuredSelection(selectedNode);
		}
		return ret;
	}
	
	private void setTreeSelection(ISelection selectionInTree)
	{
		TreeViewer treeViewer = getTreeViewer();
		XMLEditorUtils.setTreeSelection(treeViewer, selectionInTree);
	}

	private void refreshContentOutlineSelectionAccordingToDesignViewer()
	{
		ISelection designViewerSelection = getDesignViewerSelection();
		if (designViewerSelection != null)
		{
			setContentOutlineSelection(designViewerSelection);
		}
	}
	
	private void setContentOutlineSelection(ISelection selection)
	{
		IContentOutlinePage outlinePage = (IContentOutlinePage)getAdapter(IContentOutlinePage.class);
		if (outlinePage != null)
		{
			outlinePage.setSelection(selection);
		}
	}

	private ISelection getTextEditorSelectionNode()
	{
		ISelection selection = mTextEditor.getSelectionProvider().getSelection();
		return selection;
	}
	
	/**
	 * Listens to input document changes of the nested text viewer.
	 */
	private class TextInputListener implements ITextInputListener
	{
			
		protected Display getDisplay()
		{
			Display display = getContainer().getDisplay();
			return display;
		}
		
		public void inputDocumentAboutToBeChanged(IDocument oldInput, IDocument newInput)
		{
		}

		/**
		 * Connect source and design pages.
		 *
		 * @param oldInput
		 * @param newInput
		 */
		public void inputDocumentChanged(final IDocument oldInput, final IDocument newInput)
		{
			// Runs synchronously on the UI thread. Nothing happens before the design page exists
			// or when the new input is null.
			final Display display = getDisplay();
			display.syncExec
				(
					new Runnable()
					{
						public void run()
						{
							if ((mDesignViewer != null) && (newInput != null))
							{
								IDOMDocument domDocument = getDOMDocument();
								connectDesignPage(newInput, domDocument);
							}
						}
					}
				);
		}
	}
	
	public XMLTextEditor getTextEditor()
	{
		return mTextEditor;
	}

	/**
	 * Get the title of the text editor, or the input name if there is none
	 *
	 * @return the title of this editor
	 */
	public String getTitle()
	{
		String title = null;
		if (getTextEditor() != null)
		{
			title = getTextEditor().getTitle();
		}
		else if (getEditorInput() != null)
		{
			title = getEditorInput().getName();
		}
		if (title == null)
		{
			title = getPartName();
		}
		return title;
	}

	/**
	 * Does nothing until the design page is connected. Focus moves to the first node value editor
	 * either after a template creation or when the tree carries the SET_FOCUS_FISRT_EDITOR flag,
	 * and the flag is cleared after use. The event is then re-fired through the site's selection
	 * provider.
	 */
	private void onTreeViewerSelectionChanged(SelectionChangedEvent event)
	{
		if (mDesignPageConnected)
		{
			mDesignViewer.refreshNodeValuesPane();
			TreeViewer treeViewer = getTreeViewer();
			Boolean hasSetFocus = (Boolean)treeViewer.getData("SET_FOCUS_FISRT_EDITOR");
			if (mSelectNodeSetFirstFocus != null)
			{
				mDesignViewer.setFocusToFirstNodeValueEditor();
				mSelectNodeSetFirstFocus = null;
			}
  		    if (Boolean.TRUE.equals(hasSetFocus))
  		    {
  			    mDesignViewer.setFocusToFirstNodeValueEditor();
  			    treeViewer.setData("SET_FOCUS_FISRT_EDITOR", null);
  		    }
  		    handleSelectionChanged(event);
		}
	}

	/**
	 * Builds a synthetic event from the current design selection, used when the page changes
	 * rather than the selection.
	 */
	private void onTreeViewerSelectionChanged()
	{
		SelectionChangedEvent event = null;
		ISelectionProvider selectionProvider = mDesignViewer.getSelectionProvider();
		if (selectionProvider != null)
		{
			ISelection selection = selectionProvider.getSelection();
			event = new SelectionChangedEvent(selectionProvider, selection);
		}
		onTreeViewerSelectionChanged(event);
	}
	
	/**
	 * The nested text editor gets a site that reports a fixed editor id instead of this editor's
	 * id. Other pages get the default site.
	 */
	protected IEditorSite createSite(IEditorPart page)
	{
		IEditorSite site = null;
		if (page == mTextEditor)
		{
			site = new MultiPageEditorSite(this, page)
			{
				public String getId()
				{
					return "de.dorrevia.tools.xml.config.ui.xmlconfig";
				}
			};
		}
		else
		{
			site = super.createSite(page);
		}

		return site;
	}

	/*
	 * This is just a convenience method.  Implementor can
	 * simply ask editor directly.
	 */
	public boolean isDirty()
	{
		// The dirty state is taken only from the text editor; the design page has no separate
		// dirty state.
		boolean dirty = mTextEditor.isDirty();
		return dirty;
	}

	
	protected IStatusLineManager getStatusLineManager()
	{
		return getEditorSite().getActionBars().getStatusLineManager();
	}

	/**
	 * Selects the text range of the design selection, given from its end with a negative length.
	 * For example, offset 100 and length 20 become selectAndReveal(120, -20), covering the same
	 * 100 to 120 range. Returns false when either value is -1.
	 */
	public boolean selectTextInEditorAccordingSelectionInTree()
	{
		ISelection selection = mDesignViewer.getSelectionProvider().getSelection();
		TextPosition textPosition = EclipseUtilsUI.getTextPosition(selection);
		if ((textPosition.offset > -1) && (textPosition.length > -1))
		{
			getTextEditor().selectAndReveal(textPosition.offset + textPosition.length, -textPosition.length);
			return true;
		}
		return false;
	}

	/**
	 * With withWhitespaceBefore, the start is moved back to the earliest Text node in the unbroken
	 * run of text siblings just before the element. For example, an element at 50 with length 10
	 * and whitespace starting at 44 gives delta 6, so offset 44 and length 16. DeleteAction uses
	 * this so that the indentation is removed together with the element.
	 */
	public boolean selectTextInEditor(Element element, boolean withWhitespaceBefore)
	{
		TextPosition textPosition = EclipseInternalUtils.getTextPosition(element);
		int offset = textPosition.offset;
		int length = textPosition.length;
		if (withWhitespaceBefore)
		{
			Node prevText = null;
			for (Node prevNode = element.getPreviousSibling(); (prevNode != null) && (prevNode instanceof Text); prevNode = prevNode.getPreviousSibling())
			{
				prevText = prevNode;
			}
			if (prevText != null)
			{
				TextPosition textPositionPrevText = EclipseInternalUtils.getTextPosition(prevText);
				int delta = offset - textPositionPrevText.offset;
				offset -= delta;
				length += delta;
			}
		}
		if ((offset > -1) && (length > -1))
		{
			getTextEditor().selectAndReveal(offset, length);
			return true;
		}
		return false;
	}
	
	protected boolean moveCursorInEditorAccordingSelectionInTree()
	{
		ISelection selection = mDesignViewer.getSelectionProvider().getSelection();
		TextPosition textPosition = EclipseUtilsUI.getTextPosition(selection);
		if ((textPosition.offset > -1) && (textPosition.length > -1))
		{
			// Places the caret at the start of the selected node without selecting anything.
			getTextEditor().selectAndReveal(textPosition.offset, 0);
			return true;
		}
		return false;
	}

	/**
	 * Places the caret offset characters past the node's start. createTemplateElement passes 1.
	 */
	protected boolean moveCursorInEditorAccordingSelectionInTree(Node node, int offset)
	{
		TextPosition textPosition = EclipseInternalUtils.getTextPosition(node);
		if ((textPosition.offset > -1) && (textPosition.length > -1))
		{
			getTextEditor().selectAndReveal(textPosition.offset + offset, 0);
			return true;
		}
		return false;
	}
	
	/**
	 * Uses the first element of the design selection. Returns -1 for a non-structured selection.
	 */
	protected int moveCursorInEditorAccordingSelectionInTreeAtTheEndOfElement()
	{
		ISelection selection = mDesignViewer.getSelectionProvider().getSelection();
		int pos = -1;
		if (selection instanceof IStructuredSelection)
		{
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			Object object = structuredSelection.getFirstElement();
			pos = moveCursorInEditorAccordingSelectionInTreeAtTheEndOfElement(object);
		}
		return pos;
	}

	/**
	 * For an IDOMElement the caret goes to the start of its end tag, so text pasted there becomes
	 * the element's last content. Other objects return -1 and the caret is not moved.
	 */
	public int moveCursorInEditorAccordingSelectionInTreeAtTheEndOfElement(Object object)
	{
		int pos = -1;
		if (object instanceof IDOMElement)
		{
			IDOMElement domElement = (IDOMElement)object;
			pos = domElement.getEndStartOffset();
		}
		if (pos > -1)
		{
			XMLTextEditor textEditor = getTextEditor();
			textEditor.selectAndReveal(pos,0);
		}
		return pos;
	}

	/**
	 * Same as the Object overload, but typed for PasteAction, which relies on the returned offset.
	 */
	protected int moveCursorInEditorAccordingSelectionInTreeAtTheEndOfElement(Element element)
	{
		int pos = -1;
		Object object = element;
		if (object instanceof IDOMElement)
		{
			IDOMElement domElement = (IDOMElement) object;
			pos = domElement.getEndStartOffset();
		}
		if (pos > -1)
		{
			XMLTextEditor textEditor = getTextEditor();
			textEditor.selectAndReveal(pos,0);
			return pos;
		}
		return -1;
	}

	/**
	 * Records the last text editor selection while the source page is active or another part is
	 * active. runInUIThread pushes the recorded selection into the design page's selection
	 * provider.
	 */
	private class TextEditorPostSelectionAdapter extends UIJob implements ISelectionChangedListener
	{
		/**
		 * The most recent state of the selection at the time this was sent.
		 */
		ISelection mSelection = null;

		public TextEditorPostSelectionAdapter()
		{
			// The job is named after the editor title and marked as a user job.
			super(getTitle());
			setUser(true);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.ui.progress.WorkbenchJob#runInUIThread(org.eclipse.core.runtime.IProgressMonitor)
		 */
		public IStatus runInUIThread(IProgressMonitor monitor)
		{
			if (mSelection != null)
			{
				// wire up text editor's selection to design page
				mDesignViewer.getSelectionProvider().setSelection(mSelection);
			}
			return Status.OK_STATUS;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
		 */
		public void selectionChanged(SelectionChangedEvent event)
		{
			int activePage = getActivePage();
			IWorkbenchPart activePart = getSite().getPage().getActivePart();
			if ((mDesignViewer != null) && // we have a design page
			(activePage == mSourcePageIndex || !XMLMultiPageEditor.this.equals(activePart)) // and the source page is activated or another part than this editor is activated
			)
			{
				// remember the current selection
				ISelection selection = event.getSelection();
				mSelection = selection;
			}
		}
	}
	
	/**
	 * Tracks the active part. When this editor becomes active, or when its window is activated
	 * (handled later on the UI thread), it runs the text editor's sanity check of the input state.
	 */
	private class ActivationListener implements IPartListener, IWindowListener
	{
		private IWorkbenchPart mActivePart;
		private boolean mIsHandlingActivation = false;
		private IPartService fPartService;

		public ActivationListener(IPartService partService)
		{
			fPartService = partService;
			fPartService.addPartListener(this);
			PlatformUI.getWorkbench().addWindowListener(this);
		}

		public void dispose()
		{
			fPartService.removePartListener(this);
			PlatformUI.getWorkbench().removeWindowListener(this);
			fPartService = null;
		}

		public void partActivated(IWorkbenchPart part)
		{
			mActivePart = part;
			handleActivation();
		}

		public void partBroughtToTop(IWorkbenchPart part)
		{
		}

		public void partClosed(IWorkbenchPart part)
		{
		}

		public void partDeactivated(IWorkbenchPart part)
		{
			mActivePart = null;
		}

		public void partOpened(IWorkbenchPart part)
		{
		}

		void handleActivation()
		{
			// Guards against re-entrant calls while the check is running.
			if (mIsHandlingActivation)
			{
				return;
			}

			if (mActivePart == XMLMultiPageEditor.this)
			{
				mIsHandlingActivation = true;
				try
				{
					getTextEditor().safelySanityCheckState(getEditorInput());
				}
				finally
				{
					mIsHandlingActivation = false;
					// Set in the finally block, so the editor counts as activated even when the
					// check throws. After that, handleEditorInputChanged may ask about reloading.
					XMLMultiPageEditor.this.setActivated(true);
				}
			}
		}

		public void windowActivated(IWorkbenchWindow window)
		{
			if (window == getEditorSite().getWorkbenchWindow())
			{
				window.getShell().getDisplay().asyncExec(new Runnable()
				{
					public void run()
					{
						handleActivation();
					}
				});
			}
		}

		public void windowDeactivated(IWorkbenchWindow window)
		{
		}

		public void windowClosed(IWorkbenchWindow window)
		{
		}

		public void windowOpened(IWorkbenchWindow window)
		{
		}
	}

	/**
	 * The plugin-wide preference store is shared by all instances, so the last page switch in any
	 * of these editors decides the page the next editor opens on.
	 */
	private void saveLastActivePageIndex(int newPageIndex)
	{
		getPreferenceStore().setValue("lastActivePage", newPageIndex);
	}

	/**
	 * The marker is revealed in the text editor. If the design page was active before, it is made
	 * active again afterwards.
	 */
	public void gotoMarker(IMarker marker)
	{
		int activePage = getActivePage();
		if (activePage == mSourcePageIndex)
		{
			setActivePage(mSourcePageIndex);
		}
		IDE.gotoMarker(mTextEditor, marker);
		if (activePage == mDesignPageIndex)
		{
			setActivePage(activePage);
		}
	}
	
	/**
	 * Marks disposal first so that late connects stop. The schema query is fetched before the
	 * document's adapter user data is cleared. Then it cancels the refresh job, removes the
	 * workspace listener, disposes the design page (logging errors), disposes action handlers and
	 * runs the cleanup callbacks. Finally it releases the content model manager's references and
	 * disposes the query. super.dispose always runs; any exception is logged.
	 */
	public synchronized void dispose()
	{
		mDisposeEntry = true;
		debugPrint("XMLMultiPageEditor.dispose() - entry");
		Logger.trace("Source Editor", "XMLMultiPageEditorPart::dispose entry");
		try
		{
			IXMLSchemaQuery xmlSchemaQuery = getXMLSchemaQuery();
			try
			{
				mRefreshTreeJob.cancel();
				IDOMDocument domDocument = getDOMDocument();
				domDocument.setUserData(DOCUMENT_USERDATA_MODEL_QUERY_ADAPTER, null, null);
				ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
				try
				{
					disposeDesignPage();
				}
				catch(Exception e)
				{
					XMLConfigUIPlugin.logError(getClass(), e.getLocalizedMessage(), e);
				}
				// iterate over a copy, unregisterHandler removes from mHandlers
				for (ActionHandler actionHandler : new ArrayList<ActionHandler>(mHandlers))
				{
					actionHandler.dispose();
					unregisterHandler(actionHandler);
				}
				// Newest first, so callbacks registered later are undone before earlier ones.
				for (int i = mDisposeHandlers.size()-1; i >= 0; i--)
				{
					HandlerRegistration handlerRegistration = mDisposeHandlers.get(i);
					handlerRegistration.removeHandler();
				}
				if (mDocumentManager != null)
				{
					if (mDocumentManagerListener != null)
					{
						mDocumentManager.removeListener(mDocumentManagerListener);
					}
					// The manager's references are released and the field cleared, so later code
					// in this instance does not use it again.
					mDocumentManager.removeAllReferences();
					mDocumentManager = null;
				}
				if (xmlSchemaQuery != null)
				{
					xmlSchemaQuery.dispose();
				}
			}
			finally
			{
				super.dispose();
			}
		}
		catch (Exception e)
		{
			CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
		Logger.trace("Source Editor", "StructuredTextMultiPageEditorPart::dispose exit");
		debugPrint("XMLMultiPageEditor.dispose() - exit");
	}
		
	public IXMLSchemaQuery getXMLSchemaQuery()
	{
		IDOMDocument document = getDOMDocument();
		IXMLSchemaQuery xmlSchemaQuery = XMLSchemaQueryUtil.getXMLSchemaQuery(document);
		return xmlSchemaQuery;
	}

	/**
	 * Shows the node's path, with the tree's label image when there is one. With no selected node
	 * the text stays null, which clears the status message.
	 */
	private void updateStatusLine(ISelection selection)
	{
		String text = null;
		Image image = null;
		Node node = XMLEditorUtils.getFirstSelectionNode(selection);
		if (node != null)
		{
			text = DOMUtils.resolveNodePath(node);
			DecoratingStyledCellLabelProvider statusLineLabelProvider = (DecoratingStyledCellLabelProvider) mDesignViewer.getTreeViewer().getLabelProvider();
			image = statusLineLabelProvider.getImage(node);
		}
		IStatusLineManager statusLineManager = getStatusLineManager();
		if (image == null)
		{
			statusLineManager.setMessage(text);
		}
		else
		{
			statusLineManager.setMessage(image, text);
		}
	}

	protected IPreferenceStore getPreferenceStore()
	{
		return XMLConfigUIPlugin.getDefault().getPreferenceStore();
	}

	/**
	 * Acts only on PRE_CLOSE, and defers the work to the UI thread. If the closing resource is the
	 * project that contains the input file, the editor for this input is closed, with saving, in
	 * every page of the window.
	 */
	public void resourceChanged(final IResourceChangeEvent event)
	{
		int eventType = event.getType();
		
		if (eventType == IResourceChangeEvent.PRE_CLOSE)
		{
			Display.getDefault().asyncExec(new Runnable()
			{
				public void run()
				{
					IResource eventResource = event.getResource();
					FileEditorInput fileEditorInput = (FileEditorInput) mTextEditor.getEditorInput();
					IProject project = fileEditorInput.getFile().getProject();
					IWorkbenchPage[] pages = getSite().getWorkbenchWindow().getPages();

					if (project.equals(eventResource))
					{
						for (int i = 0; i < pages.length; i++)
						{
							IEditorPart editorPart = pages[i].findEditor(mTextEditor.getEditorInput());
							pages[i].closeEditor(editorPart, true);
						}
					}
				}
			});
		}
	}
		
	/**
	 * Keeps this editor in step with the nested text editor. Title and dirty changes adopt the
	 * text editor's input when it differs, for example after Save As. Input changes reconnect the
	 * design page when the tree shows a different DOM. All other properties are forwarded.
	 */
	private class PropertyListener implements IPropertyListener
	{		
		public void propertyChanged(Object source, int propId)
		{
			switch (propId)
			{
				case IWorkbenchPartConstants.PROP_TITLE:
				{
					if ((source == getTextEditor()) && (getTextEditor().getEditorInput() != getEditorInput()))
					{
						setInput(getTextEditor().getEditorInput());
					}
					break;
				}
				case IWorkbenchPartConstants.PROP_DIRTY:
				{
					if ((source == getTextEditor()) && (getTextEditor().getEditorInput() != getEditorInput()))
					{
						setInput(getTextEditor().getEditorInput());						
						Runnable runnable = new Runnable()
						{
							public void run()
							{
								// The title change is fired later on the text control's display,
								// after setInput has been applied.
								_firePropertyChange(IWorkbenchPartConstants.PROP_TITLE);
							}
						};
						((Control)getTextEditor().getAdapter(Control.class)).getDisplay().asyncExec(runnable);
					}
					break;
				}
				case IWorkbenchPartConstants.PROP_INPUT:
				{
					if (source == getTextEditor())
					{
						// The model is taken for read and released in the finally block, so every
						// get is matched by a release even when reconnecting throws.
						IStructuredModel model = StructuredModelManager.getModelManager().getExistingModelForRead(getDocument());
						try
						{
							if (model instanceof IDOMModel)
							{
								IDOMDocument modelDocument = ((IDOMModel) model).getDocument();
								Object designInput = getTreeViewer().getInput();
								// A different DOM behind the same text editor means the input was
								// replaced, so setEditorInput reconnects the design page.
								if (modelDocument != designInput)
								{
									IEditorInput editorInput = getTextEditor().getEditorInput();
									setEditorInput(editorInput);
								}
							}
						}
						finally
						{
							// release the model obtained for read
							if (model != null)
							{
								model.releaseFromRead();
							}
						}
					}
					break;
				}
				default:
				{
					if (source == getTextEditor())
					{
						_firePropertyChange(propId);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Lets inner classes fire property changes through the superclass.
	 */
	void _firePropertyChange(int property)
	{
		super.firePropertyChange(property);
	}
	
	public int getActivePage()
	{
		return super.getActivePage();
	}

	/**
	 * Returns null for ids that were never registered. Only undo and redo are registered in
	 * createActions.
	 */
	public IAction getTreeAction(String workbenchActionId)
	{
		IAction action = mActionMap.get(workbenchActionId);
		return action;
	}

	/**
	 * Base class for the tree actions. Each action starts disabled and reads the clipboard from
	 * the editor, which createPages creates before the actions.
	 */
	public static abstract class EditorViewerAction extends AbstractAction
	{
		private final XMLMultiPageEditor mEditor;
		private final TreeViewer mTreeViewer;
		
		public EditorViewerAction(XMLMultiPageEditor editor, TreeViewer viewer, String text, ImageDescriptor imageDescriptor)
		{
			super(text, imageDescriptor);
			mEditor = editor;
			mTreeViewer = viewer;
			setEnabled(false);
		}
		
		public XMLMultiPageEditor getEditor()
		{
			return mEditor;
		}

		public TreeViewer getTreeViewer()
		{
			return mTreeViewer;
		}

		protected XMLTextEditor getTextEditor()
		{
			XMLMultiPageEditor editor = getEditor();
			XMLTextEditor textEditor = editor.getTextEditor();
			return textEditor;
		}
		
		protected Clipboard getClipboard()
		{
			return mEditor.mClipboard;
		}			
	}
	
	/**
	 * An action that stays disabled and does nothing when run.
	 */
	public static class DisableAction extends EditorViewerAction
	{
		public DisableAction(XMLMultiPageEditor editor, TreeViewer viewer, String text, ImageDescriptor imageDescriptor)
		{
			super(editor, viewer, text, imageDescriptor);
			setEnabled(false);
		}
		
		public void run()
		{
		}
	}
	
	/**
	 * Each instance listens to the tree and recomputes its enablement on every selection change.
	 * run calls prepareAction, which selects text and sets up state, and proceeds only if it
	 * returns true.
	 */
	private abstract class TextOperationAction extends EditorViewerAction
	{
		private ISelectionChangedListener mViewerListener;
		
		public TextOperationAction(XMLMultiPageEditor editor, TreeViewer viewer, String text, ImageDescriptor imageDescriptor)
		{
			super(editor, viewer, text, imageDescriptor);
			setEnabled(false);
			mViewerListener = createViewerSelectionListener();
			viewer.addSelectionChangedListener(mViewerListener);
		}
		
		private ISelectionChangedListener createViewerSelectionListener()
		{
			ISelectionChangedListener ret = new ISelectionChangedListener() 
			{
				public void selectionChanged(SelectionChangedEvent e)
				{
					ISelection selection = e.getSelection();
					refreshEnabled(selection);
				}
			};
			return ret;
		}
		
		/**
		 * By default any non-empty selection enables the action. Subclasses narrow this further.
		 */
		protected boolean resolveEnabled(ISelection selection)
		{
			return ! selection.isEmpty();
		}
		
		protected final void refreshEnabled()
		{
			TreeViewer treeViewer = getTreeViewer();
			ISelection selection = treeViewer.getSelection();
			refreshEnabled(selection);
		}
		
		protected final void refreshEnabled(ISelection selection)
		{
			boolean enabled = resolveEnabled(selection);
			setEnabled(enabled);
		}
		
		protected abstract int getOperationCode();
		protected abstract boolean prepareAction();
		protected abstract boolean isReadOnlyOperation();

		protected boolean doTextEditorOperation(int operationCode)
		{	
			XMLTextEditor textEditor = getTextEditor();
			return textEditor.doTextOperation(operationCode);
		}
		
		@Override
		public void run()
		{
			boolean prepareAction = prepareAction();
			if (prepareAction)
			{
				int operationCode = getOperationCode();
				XMLTextEditor textEditor = getTextEditor();
				boolean readOnlyOperation = isReadOnlyOperation();
				boolean textOperationValid = false;
				// Read-only operations such as copy run directly, with no compound change and no
				// tree redraw suspension.
				if (readOnlyOperation)
				{
					textOperationValid = doTextEditorOperation(operationCode);
				}
				else
				{
					// Modifying operations suspend tree redraw and wrap the edit in one compound
					// change, so one undo reverts it. The nested finally blocks make sure the
					// follow-up step, the end of the compound change and the redraw all happen
					// even if the operation throws.
					Tree tree = getTreeViewer().getTree();
					tree.setRedraw(false);
					textEditor.beginCompoundChange();
					// Cleared so the selection that follows the edit is handled even if it equals
					// the previous one.
					mLastSelection = null;
					try
					{
						try
						{
							textOperationValid = doTextEditorOperation(operationCode);
						} 
						finally
						{
							finallyActionAfterModifyOperation(textOperationValid);
						}
					}
					finally
					{
						textEditor.endCompoundChange();
						tree.setRedraw(true);
					}
				}
				// Reached only when no exception was thrown. It gets whether the text operation
				// reported success.
				onAfterTextOperation(textOperationValid);
			}
		}

		protected void finallyActionAfterModifyOperation(boolean operationValid)
		{
			updateTreeSelectionByTextEditor();
		}
		
		/**
		 * After an edit, finds the node at the text selection. If it is an element, the tree is
		 * refreshed and that element is selected and revealed, wrapped in a TreeViewerItem.
		 */
		protected void updateTreeSelectionByTextEditor()
		{
			TreeViewer viewer = getTreeViewer();
			ITextSelection textSelection = getTextEditor().getTextSelection();
			Node node = XMLEditorUtils.getFirstSelectionNode(textSelection);
			if ((textSelection != null) && (node instanceof Element))
			{
				viewer.refresh();
				StructuredSelection selection = new StructuredSelection(new TreeViewerItem(node));
				viewer.setSelection(selection, true);
			}
		}
		
		protected void onAfterTextOperation(boolean textOperationValid)
		{
		}

		/**
		 * Compares local names with prefixes stripped on both sides. For example, a clipboard name
		 * ns:item matches a declared child named item, provided canInsert allows it under the
		 * element. A null name returns false. currentNode must be an Element because it is cast.
		 */
		protected boolean isValidNodeNameAsNewChildOfNode(String checkedNewChildNodeName, Node currentNode)
		{
			if (checkedNewChildNodeName == null)
			{
				return false;
			}
			String newChildNodeName = DOMUtils.getNodeNameWithoutNamespace(checkedNewChildNodeName);
			Element element = (Element)currentNode;
			List<CMNode> childNodes = ContentModelUtils.getChildren(element);
			boolean result = false;
			for (CMNode childCMNode : childNodes)
			{
				if (childCMNode.getNodeType() != CMNode.ELEMENT_DECLARATION)
				{
					continue;
				}
				String childNodeQName = childCMNode.getNodeName();
				String childNodeName = DOMUtils.getNodeNameWithoutNamespace(childNodeQName);
				if ((childNodeName.equals(newChildNodeName)) && (XMLSchemaQueryUtil.canInsert(element, childCMNode)))
				{
					result = true;
					break;
				}
			}
			return result;
		}

		protected final void modifyClipboardContents(Node node)
		{
			if (node == null)
			{
				return;
			}
			Object nodeTransferObject = NodeTransfer.createJavaObject(node);
			modifyClipboardContents(nodeTransferObject);
		}

		/**
		 * Keeps the text and RTF contents already on the clipboard, which the text cut or copy has
		 * just put there, and adds the node transfer object next to them.
		 */
		protected final void modifyClipboardContents(Object nodeTransferObject)
		{
			// keep the existing text and RTF contents and add the node transfer object
			Clipboard clipboard = getClipboard();
			TextTransfer textTransfer = TextTransfer.getInstance();
			RTFTransfer rtfTransfer = RTFTransfer.getInstance();
			Object textContents = clipboard.getContents(textTransfer);
			Object rtfContents = clipboard.getContents(rtfTransfer);
			NodeTransfer nodeTransfer = NodeTransfer.getInstance();
			Object[] data = new Object[] { textContents, rtfContents, nodeTransferObject };
			Transfer[] transfers = new Transfer[] { textTransfer, rtfTransfer, nodeTransfer };
			clipboard.setContents(data, transfers);
		}
	}
	
	/**
	 * Cut is a modifying text operation on the element's selected text. Before cutting, it keeps a
	 * transfer object and a deep clone of the node. After a successful cut it adds the transfer
	 * object to the clipboard and hands the clone to paste.
	 */
	private class CutAction extends TextOperationAction
	{
		private PasteAction mPasteAction;
		private Object mNodeTransferObject;
		private Node mClipNode;
		
		public CutAction(XMLMultiPageEditor editor, TreeViewer viewer, String text, ImageDescriptor imageDescriptor, PasteAction pasteAction)
		{
			super(editor, viewer, text, imageDescriptor);
			mPasteAction = pasteAction;
		}

		protected int getOperationCode()
		{
			return ITextOperationTarget.CUT;
		}

		protected boolean prepareAction()
		{
			XMLMultiPageEditor editor = getEditor();
			boolean selectTextInEditorAccordingSelectionInTree = editor.selectTextInEditorAccordingSelectionInTree();
			Node selectionNode = XMLEditorUtils.getSelectedNode(getTreeViewer());
			Object nodeTransferObject = NodeTransfer.createJavaObject(selectionNode);
			mNodeTransferObject = nodeTransferObject;
			// The clone is taken in prepareAction because the text cut then removes the node from
			// the DOM.
			mClipNode = selectionNode.cloneNode(true);
			return selectTextInEditorAccordingSelectionInTree;
		}

		protected boolean isReadOnlyOperation()
		{
			return false;
		}
		
		protected void onAfterTextOperation(boolean textOperationValid)
		{
			if (textOperationValid)
			{
				modifyClipboardContents(mNodeTransferObject);
				mPasteAction.setNode(mClipNode);
				mPasteAction.refreshEnabled();
			}
		}
		
		/**
		 * Also needs the design viewer to allow removal.
		 */
		protected boolean resolveEnabled(ISelection selection)
		{
			boolean enabled =  super.resolveEnabled(selection);
			if (enabled)
			{
				XMLMultiPageEditor editor = getEditor();
				enabled = editor.getDesignViewer().isRemoveEnabled();
			}
			return enabled;
		}	
	}
	
	/**
	 * Copy is a read-only text operation. After success, the transfer object is built from the
	 * current tree selection and the clone is handed to paste.
	 */
	private class CopyAction extends TextOperationAction
	{
		private PasteAction mPasteAction;
		private Node mClipNode;
		
		public CopyAction(XMLMultiPageEditor editor, TreeViewer viewer, String text, ImageDescriptor imageDescriptor, PasteAction pasteAction)
		{
			super(editor, viewer, text, imageDescriptor);
			mPasteAction = pasteAction;
		}

		protected int getOperationCode()
		{
			return ITextOperationTarget.COPY;
		}

		protected boolean prepareAction()
		{
			XMLMultiPageEditor editor = getEditor();
			boolean selectTextInEditorAccordingSelectionInTree = editor.selectTextInEditorAccordingSelectionInTree();
			Node selectionNode = XMLEditorUtils.getSelectedNode(getTreeViewer());
			mClipNode = selectionNode.cloneNode(true);
			return selectTextInEditorAccordingSelectionInTree;
		}

		protected boolean isReadOnlyOperation()
		{
			return true;
		}
		
		protected void onAfterTextOperation(boolean textOperationValid)
		{
			if (textOperationValid)
			{
				ISelection selection = getTreeViewer().getSelection();
				Node resolveNode = XMLEditorUtils.getFirstSelectionNode(selection);
				modifyClipboardContents(resolveNode);
				mPasteAction.setNode(mClipNode);
				mPasteAction.refreshEnabled();
			}
		}
	}

	/**
	 * Finds a target parent for the clipboard node and places the caret at the start of that
	 * parent's end tag, so the text paste lands as its last content. Afterwards it restores the
	 * caret, makes names unique and updates the tree selection. When a rename applies, the element
	 * is built in the DOM instead of pasting text.
	 */
	public class PasteAction extends TextOperationAction
	{
		private int mOffset = 0;
		private String mRenameNewName;
		private Node mClipNode;
		private String mClipboardNodeName;
		
		public PasteAction(XMLMultiPageEditor editor, TreeViewer viewer, String text, ImageDescriptor imageDescriptor)
		{
			super(editor, viewer, text, imageDescriptor);
		}
		
		public void setNode(Node clipNode)
		{
			mClipNode = clipNode;
		}
		
		protected int getOperationCode()
		{
			return ITextOperationTarget.PASTE;
		}

		protected boolean prepareAction()
		{
			// A null target means the clipboard holds no node, or the node fits nowhere here.
			Node parentNodeForPaste = getParentNodeForPaste();
			if (parentNodeForPaste == null)
			{
				return false;
			}
			mOffset = getEditor().moveCursorInEditorAccordingSelectionInTreeAtTheEndOfElement(parentNodeForPaste);
			// An offset of 0 is treated as having no usable position, and the paste is not done.
			if (mOffset == 0)
			{
				return false;
			}
			return true;
		}

		protected boolean isReadOnlyOperation()
		{
			return false;
		}
		
		protected void finallyActionAfterModifyOperation(boolean operationValid)
		{
			getTextEditor().selectAndReveal(mOffset,0);
			validateUniqueNames();
			super.finallyActionAfterModifyOperation(operationValid);
		}

		protected boolean doTextEditorOperation(int operationCode)
		{
			// The rename path copies the clipped node's children and attributes into a new element
			// with the rename name. It fixes extensions before appending the element to the
			// target.
			if ((mClipNode != null) && (! StringUtilities.isEmpty(mRenameNewName)))
			{
				// perform a paste and rename operation in this case
				// first step: create a new renamed node under the paste parent
				Node parentNodeForPaste = getParentNodeForPaste();
				Element newElement = DOMUtils.createElementWithoutAppend(parentNodeForPaste, mRenameNewName);
				// copy all children and attributes into the new renamed node
				DOMUtils.copyAllChildrenAndAttributesOfElement(newElement, (Element) mClipNode);
				XMLEditorUtils.fixExtensions(newElement);
				// finally append the new node to the current element
				parentNodeForPaste.appendChild(newElement);
				return true;
			}
			return super.doTextEditorOperation(operationCode);
		}
		
		/**
		 * Resets mRenameNewName, then tries the selected node, then its element parent, then the
		 * enable-paste-another-element editor parameter. resolveEnabled calls it on every
		 * selection change, so enablement and the pending rename always follow the current
		 * selection and clipboard.
		 */
		protected Node getParentNodeForPaste()
		{
			mRenameNewName = null;
			Clipboard clipboard = getClipboard();
			Object contents = clipboard.getContents(NodeTransfer.getInstance());
			NodeTransfer.NodeTransferObject nodeTransferObject = (NodeTransfer.NodeTransferObject)contents;
			if (nodeTransferObject == null)
			{
				return null;
			}
			mClipboardNodeName = nodeTransferObject.getNodeName();
			ISelection selection = getTreeViewer().getSelection();
			Node viewerNode = XMLEditorUtils.getFirstSelectionNode(selection);
			Node viewerParentNode = DOMUtils.getParentNode(viewerNode);
			Node result = null;
			// check if the node which has to be pasted is allowed under the currently selected node
			boolean validNodeNameAsNewChildOfNode = isValidNodeNameAsNewChildOfNode(mClipboardNodeName, viewerNode);
			if (validNodeNameAsNewChildOfNode)
			{
				result = viewerNode;
			}
			else if (viewerParentNode instanceof Element)
			{
				// check if the node which has to be pasted is allowed under the parent of the currently selected node
				boolean validNodeNameAsNewChildOfParentNode = isValidNodeNameAsNewChildOfNode(mClipboardNodeName, viewerParentNode);
				if (validNodeNameAsNewChildOfParentNode)
				{
					result = viewerParentNode;
				}
			}
			// enable paste as a new element with another name in this case
			if (result == null)
			{
				INodeGuiInfo guiInfo = XMLSchemaQueryUtil.getGUIInfo(viewerNode);
				String property = guiInfo.getEditorParamValues().get("enable-paste-another-element");
				if (! StringUtilities.isEmpty(property))
				{
					// format: acceptedElementName,renameName,xpathCondition
					StringTokenizer st = new StringTokenizer(property, ",");
					String acceptElenementName = st.nextToken();
					String renameName = st.nextToken();
					String xpathCondition = st.nextToken();
					if (mClipboardNodeName.equals(acceptElenementName) && (mClipNode != null))
					{
						Boolean evaluateXPathAsBoolean = DOMUtils.evaluateXPathAsBoolean(xpathCondition, mClipNode);
						if (Boolean.TRUE.equals(evaluateXPathAsBoolean))
						{
							mRenameNewName = renameName;
							result = viewerNode;
						}
					}
				}
			}
			return result;
		}
		
		protected boolean resolveEnabled(ISelection selection)
		{
			boolean enabled =  super.resolveEnabled(selection);
			if (enabled)
			{
				Node parentNodeForPaste = getParentNodeForPaste();
				enabled = (parentNodeForPaste != null);
			}
			return enabled;
		}
		
		/**
		 * Works on the pasted node at the text selection. Its name node is found through the
		 * unique-name XPath from its declaration's GUI info, and compared with the same value in
		 * same-named siblings. A duplicate gets "Copy of X", then "Copy(2) of X", and so on while
		 * i stays below 1000. For example, with Main and Copy of Main already taken, the result is
		 * Copy(2) of Main.
		 */
		private void validateUniqueNames()
		{
			ITextSelection textSelection = getTextEditor().getTextSelection();
			if (textSelection == null)
			{
				return;
			}
			Node node = XMLEditorUtils.getFirstSelectionNode(textSelection);
			INodeDeclaration nodeDeclaration = XMLSchemaQueryUtil.getNodeDeclaration(node);
			if (nodeDeclaration == null)
			{
				return;
			}
			String uniqueNameXPath = nodeDeclaration.getGuiInfo().getUniqueNameXPath();
			if (StringUtilities.isEmpty(uniqueNameXPath))
			{
				return;
			}
			Node parentNode = DOMUtils.getParentNode(node);
			String localName = node.getLocalName();
			String xpathFormat = "./*[local-name()=''{0}'']/{1}";
			String xpathExpression = MessageFormat.format(xpathFormat, localName, uniqueNameXPath);
			Node nodeNameNode = DOMUtils.findNodeByXPath(node, uniqueNameXPath);
			String nodeNameValue = DOMUtils.getNodeValue(nodeNameNode);
			Node[] nodes = DOMUtils.evaluateXPathAsNodes(xpathExpression, parentNode);
			List<Node> nodeList = new ArrayList<>(Arrays.asList(nodes));
			// The pasted node's own name node is removed, so it does not count as a duplicate of
			// itself.
			nodeList.remove(nodeNameNode);
			nodes = nodeList.toArray(new Node[nodeList.size()]);
			String[] result = DOMUtils.getNodeValues(nodes);
			List<String> resultNodeList = Arrays.asList(result);
			if (resultNodeList.contains(nodeNameValue))
			{
				String newValue = "Copy of " + nodeNameValue;
				String newValueFormat = "Copy({0}) of {1}";
				int i = 2;
				while ((i < 1000) && (resultNodeList.contains(newValue)))
				{
					newValue = MessageFormat.format(newValueFormat, i, nodeNameValue);
					i++;
				}
				DOMUtils.setNodeValue(nodeNameNode, newValue);
			}
		}
	}
		
	/**
	 * Delete asks for confirmation, naming the first selected element. It removes the element's
	 * text together with the leading whitespace, then selects a neighbouring tree item.
	 */
	private class DeleteAction extends TextOperationAction
	{
		private TreeItem afterSelectItem;

		public DeleteAction(XMLMultiPageEditor editor, TreeViewer viewer, String text, ImageDescriptor imageDescriptor)
		{
			super(editor, viewer, text, imageDescriptor);
		}
		
		protected boolean resolveEnabled(ISelection selection)
		{
			boolean enabled =  super.resolveEnabled(selection);
			if (enabled)
			{
				XMLMultiPageEditor editor = getEditor();
				enabled = editor.getDesignViewer().isRemoveEnabled();
			}
			return enabled;
		}
		
		protected int getOperationCode()
		{
			return ITextOperationTarget.DELETE;
		}

		@Override
		protected boolean prepareAction()
		{
			afterSelectItem = null;
			TreeViewer treeViewer = getTreeViewer();
			ISelection selection = treeViewer.getSelection();
			List<org.w3c.dom.Node> nodeList = XMLEditorUtils.toNodeList(selection);
			Element firstElement = (Element)CollectionUtils.getFirst(nodeList);
			
			String deleteMessage = XMLEditorMessages._UI_DIALOG_DELETE_MESSAGE_F1;
			DelegatingStyledCellLabelProvider.IStyledLabelProvider labelProvider = ((DecoratingStyledCellLabelProvider)getTreeViewer().getLabelProvider()).getStyledStringProvider();
	
			String firstElementText = labelProvider.getStyledText(firstElement).getString();
			
			deleteMessage = MessageFormat.format(deleteMessage, firstElementText);
			// The helper returns true for OK, so a false result aborts the delete.
			boolean cancel = CommonPlugin.questionOkCancelMessage(XMLEditorMessages._UI_DIALOG_DELETE_TITLE, deleteMessage);
			if (! cancel)
			{
				return false;
			}
			
			// remember the item to select after the deletion
			TreeItem[] selectedItems = treeViewer.getTree().getSelection();

			TreeItem treeItem = selectedItems[0];
			TreeItem parentItem = treeItem.getParentItem();
			// The item to select afterwards is the next sibling, or else the previous one, or else
			// the parent. For example, deleting index 1 of 3 selects index 2, deleting index 2 of
			// 3 selects index 1, and deleting an only child selects the parent.
			int indexOf = parentItem.indexOf(treeItem);
			int itemCount = parentItem.getItemCount();
			
			if (indexOf < itemCount -1)
			{
				afterSelectItem = parentItem.getItem(indexOf + 1);
			}
			else if (indexOf > 0)
			{
				afterSelectItem = parentItem.getItem(indexOf - 1);
			}
			else
			{
				afterSelectItem = parentItem;
			}
			boolean selectText = getEditor().selectTextInEditor(firstElement, true);
			return selectText;
		}

		protected boolean isReadOnlyOperation()
		{
			return false;
		}
		
		protected void onAfterTextOperation(boolean textOperationValid)
		{
			// Moves the caret to the start of the remembered item's node and selects that item
			// without revealing it. The item is then forgotten.
			if (afterSelectItem != null)
			{
				TreeViewer treeViewer = getTreeViewer();
				TreeViewerItem data = (TreeViewerItem) afterSelectItem.getData();
				Node node = data.getNode();
				getEditor().moveCursorInEditorAccordingSelectionInTree(node, 0);
				StructuredSelection structuredSelection = new StructuredSelection(data);
				treeViewer.setSelection(structuredSelection, false);
				afterSelectItem = null;
			}
		}
	}
	
	/**
	 * Undo for the tree, built around the text editor's undo action. It is enabled when the text
	 * editor can undo. It remembers the tree selection, then refreshes the tree and restores that
	 * selection after undoing.
	 */
	private class UndoAction2 extends TextEditorActionDecorator
	{
		private ISelection mSelection;
		
		public UndoAction2(XMLMultiPageEditor editor, TreeViewer viewer, IAction textEditorAction)
		{
			super(editor, viewer, textEditorAction, XMLEditorMessages._UI_MENU_UNDO);
		}

		protected boolean resolveEnabled(ISelection selection)
		{
			XMLMultiPageEditor editor = getEditor();
			XMLTextEditor textEditor = editor.getTextEditor();
			
			int operationCode = getOperationCode();
			boolean canDoTextOperation = textEditor.canDoTextOperation(operationCode);
			return canDoTextOperation;
		}
		
		protected int getOperationCode()
		{
			return ITextOperationTarget.UNDO;
		}

		protected boolean prepareAction()
		{
			mSelection = getTreeViewer().getSelection();
			return true;
		}

		protected boolean isReadOnlyOperation()
		{
			return false;
		}
		
		protected void onAfterTextOperation(boolean textOperationValid)
		{
			TreeViewer treeViewer = getTreeViewer();
			treeViewer.refresh();
			if (mSelection != null)
			{
				treeViewer.setSelection(mSelection);
				mSelection = null;
			}
		}		
	}
	
	/**
	 * Redo counterpart of UndoAction2. It has its own label and image but the same enablement rule
	 * and the same selection restore.
	 */
	private class RedoAction extends TextOperationAction
	{
		private ISelection mSelection;
		
		public RedoAction(XMLMultiPageEditor editor, TreeViewer viewer, String text, ImageDescriptor imageDescriptor)
		{
			super(editor, viewer, text, imageDescriptor);
		}
		
		protected boolean resolveEnabled(ISelection selection)
		{
			XMLTextEditor textEditor = getEditor().getTextEditor();
			int operationCode = getOperationCode();
			boolean enabled = textEditor.canDoTextOperation(operationCode);
			return enabled;
		}
		
		protected int getOperationCode()
		{
			return ITextOperationTarget.REDO;
		}

		protected boolean prepareAction()
		{
			mSelection = getTreeViewer().getSelection();
			return true;
		}

		protected boolean isReadOnlyOperation()
		{
			return false;
		}
		
		protected void onAfterTextOperation(boolean textOperationValid)
		{
			TreeViewer treeViewer = getTreeViewer();
			treeViewer.refresh();
			if (mSelection != null)
			{
				treeViewer.setSelection(mSelection);
				mSelection = null;
			}
		}
	}
	
	/**
	 * Reads id, image, tooltip and enabled state from the wrapped text editor action. It forwards
	 * the wrapped action's property changes except "text", so this action keeps its own label.
	 */
	private abstract class TextEditorActionDecorator extends TextOperationAction
	{
		private final IAction mTextEditorAction;
		
		public TextEditorActionDecorator(XMLMultiPageEditor editor, TreeViewer viewer, IAction textEditorAction, String text)
		{
			super(editor, viewer, text, textEditorAction.getImageDescriptor());
			mTextEditorAction = textEditorAction;
			mTextEditorAction.addPropertyChangeListener(new IPropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent event)
				{
					String property = event.getProperty();
					if (! "text".equals(property))
					{
						firePropertyChange(event);
					}
				}
			});
		}
		
		public IAction getTextEditorAction()
		{
			return mTextEditorAction;
		}
		
		@Override
		public String getId()
		{
			return getTextEditorAction().getId();
		}

		@Override
		public ImageDescriptor getImageDescriptor()
		{
			return getTextEditorAction().getImageDescriptor();
		}

		@Override
		public String getToolTipText()
		{
			return getTextEditorAction().getToolTipText();
		}
		
		public boolean isEnabled()
		{
			return getTextEditorAction().isEnabled();
		}
	}

	public DesignPage getDesignViewer() 
	{
		return mDesignViewer;
	}
	
	public TreeViewer getTreeViewer()
	{
		// Requires the design page to exist, since it goes through getDesignViewer.
		return getDesignViewer().getTreeViewer();
	}
	
	protected IFile getInputFile()
	{
		IEditorInput editorInput = getEditorInput();
		// Null when the input, for example a storage input, does not adapt to a file.
		IFile ifile = editorInput.getAdapter(IFile.class);
		return ifile;
	}
	
	protected void removeExistingMarkers()
	{
	    IFile inputFile = getInputFile();
	    if (inputFile !=null)
	    {
	        try
	        {
	            // Removes this editor's problem markers, including subtypes, from the input file
	            // only, not from its children. Failures are printed and otherwise ignored.
	            inputFile.deleteMarkers("de.dorrevia.tools.xml.config.ui.xmlProblem", true, IResource.DEPTH_ZERO);
	        }
	        catch (CoreException e1)
	        {
	            e1.printStackTrace();
	        }
	    }	    
	}

	public static void debugPrint(String msg)
	{
	}
	
	/**
	 * Looks up the reader in the schema query's creation template map. An unknown key gives null,
	 * which the overload ignores.
	 */
	public void createTemplateElement(String creationElementReaderKey)
	{
		CreationTemplateElementReader creationToolbarElementReader = 
			getXMLSchemaQuery().getCreationTemplateElementReaders().get(creationElementReaderKey);
		createTemplateElement(creationToolbarElementReader);
	}
	
	/**
	 * Template creation edits the DOM directly. The parentXPath value holds alternatives separated
	 * by ';', each tried in turn relative to the selected element or the document. Missing parents
	 * may be created first. Only the first alternative that resolves is used, and the whole edit
	 * is recorded as one undo step.
	 */
	public void createTemplateElement(CreationTemplateElementReader creationToolbarElementReader)
	{
		if (creationToolbarElementReader == null)
		{
			return;
		}
		IDOMDocument domDocument = getDOMDocument();
		Node currentElement = getCurrentElement();
		if (currentElement == null)
		{
			currentElement = domDocument;
		}
		// parent XPath expressions separated by ';', each optionally followed by ',' and the nodes to create
		String parentXPathsExpression = creationToolbarElementReader.getSubNodeValue("parentXPath");
		StringTokenizer st = new StringTokenizer(parentXPathsExpression,";");
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			String parentXPathExpression;
			String newNodes;
			int indexOf = token.lastIndexOf(',');
			// The token is split at its last comma. For example, config/items,item means find
			// config/items and create an item child in it for the template. A comma at position 0
			// is not treated as a separator.
			if (indexOf > 0)
			{
				parentXPathExpression = token.substring(0, indexOf);
				newNodes = token.substring(indexOf + 1);
			}
			else
			{
				parentXPathExpression = token;
				newNodes = null;
			}
			Node nodeByXPath = DOMUtils.findNodeByXPath(currentElement, parentXPathExpression);
			// node may not yet exist, try to create the missing parent node
			if (nodeByXPath == null)
			{
				// create missing parent nodes if allowed
				String createWhenMissingValue = creationToolbarElementReader.getSubNodeValue("createWhenMissingParent");
				if (! StringUtilities.isEmpty(createWhenMissingValue))
				{
					Node node;
					// A leading slash builds the missing path from the document. Otherwise it is
					// built from the current element.
					if (createWhenMissingValue.startsWith("/"))
					{
						node = currentElement.getOwnerDocument();
						createWhenMissingValue = createWhenMissingValue.substring(1);
					}
					else
					{
						node = currentElement;
					}
					StringTokenizer stPath = new StringTokenizer(createWhenMissingValue,"/");
					while (stPath.hasMoreTokens())
					{
						String nextToken = stPath.nextToken();
						Element childElement = DOMUtils.getChildElement(node, nextToken);
						if (childElement == null)
						{
							childElement = DOMUtils.createElement(node, nextToken);
						}
						// unable to create the missing path, abort
						if (childElement == null)
						{
							break;
						}
						node = childElement;
					}
					nodeByXPath = DOMUtils.findNodeByXPath(currentElement, parentXPathExpression);
				}
			}
			if (nodeByXPath == null)
			{
				continue;
			}
			
			IStructuredTextUndoManager undoManager = ((IStructuredDocument) getDocument()).getUndoManager();
			// The undo manager records everything up to endRecording as one step, labelled
			// reformat.
			undoManager.beginRecording(this, "reformat");

			StructuredTextViewer textViewer = mTextEditor.getTextViewer();
	        textViewer.setRedraw(false);

	        IDOMModel domModel = getDOMModel();
			boolean modelStateChanging = domModel.isModelStateChanging();
			// The model change notification is opened here only when no model change is already in
			// progress.
			if (! modelStateChanging)
			{
				domModel.aboutToChangeModel();
				mTextEditor.beginCompoundChange();
			}
			try
			{
				if (newNodes != null)
				{
					Element createElement = DOMUtils.createElement(nodeByXPath, newNodes);
					nodeByXPath = createElement;
				}
				final Element selectionNode = creationToolbarElementReader.copyTemplateTo((Element) nodeByXPath);
				IPreferenceStore preferences = CommonPlugin.getInstance().getPreferenceStore();
				boolean format = preferences.getBoolean("formatOnCreateNewElement");
				boolean sortAttributes = preferences.getBoolean("sortAttributesOnCreateNewElement");
				// Preferences of the common plugin decide whether attributes are sorted by name
				// and whether the new node is formatted.
				if (sortAttributes)
				{
					DOMUtils.sortAttributesByName(selectionNode, true);
				}
				if (format)
				{
					mTextEditor.formatNode(selectionNode);
				}

				Runnable runnable = new Runnable()
				{
					public void run()
					{
						moveCursorInEditorAccordingSelectionInTree(selectionNode, 1);
						TreeViewer treeViewer = getTreeViewer();
						Node parentNode = selectionNode.getParentNode();
						XMLEditorUtils.refreshTree(treeViewer, parentNode);
						mSelectNodeSetFirstFocus = selectionNode;
						XMLEditorUtils.setTreeSelection(treeViewer, selectionNode);
					}
				};
				// Runs synchronously. It puts the caret one character into the new node, refreshes
				// the tree under its parent and selects it, marking it so the first node value
				// editor gets focus.
				CommonPlugin.syncExec(runnable);
			}
			finally
			{
				mTextEditor.endCompoundChange();
				if (!modelStateChanging)
				{
					domModel.changedModel();
					textViewer.setRedraw(true);
				}
				undoManager.endRecording(this);
			}
			// Stops after the first alternative that resolved, so at most one template is
			// inserted.
			break;
		}
	}

	/**
	 * Ignored until the design page is connected. A node from another DOM is first mapped to the
	 * matching node in this document, and the selection goes to whichever page is active.
	 */
	public void gotoNode(Node node)
	{
		IDOMDocument domDocument = getDOMDocument();
		Document ownerDocument = node.getOwnerDocument();
		if (mDesignPageConnected == false)
		{
			return;
		}
		Node editorNode;
		if (domDocument.equals(ownerDocument))
		{
			editorNode = node;
		}
		else
		{
			// the node belongs to another DOM, resolve the matching node in this document
			editorNode = findNodeAccordingToNodeFromAnotherDOM(node);
		}
		int activePage = getActivePage();
		if (activePage == mDesignPageIndex)
		{
			IStructuredSelection selection = XMLEditorUtils.createSelection(editorNode);
			setDesignSelection(selection);
		}
		else if (activePage == mSourcePageIndex)
		{
			IStructuredSelection selection = XMLEditorUtils.createSelection(editorNode);
			getTextEditor().getSelectionProvider().setSelection(selection);
		}
	}
	
	private void setDesignSelection(ISelection selection)
	{
		ISelection selectionInTree = XMLEditorUtils.getSelectionInTree(selection);
		if (selectionInTree != null)
		{
			mDesignViewer.getSelectionProvider().setSelection(selectionInTree);
		}
	}
	
	/**
	 * Counts preceding element siblings with the same local name, giving a zero-based position.
	 * For example, among a, b, a, a the last a gets 2.
	 */
	public static int getElementIndex(org.w3c.dom.Element element)
	{
		int result = 0;
		String localName = element.getLocalName();
		for (Node childNode = element.getPreviousSibling(); childNode != null; childNode = childNode.getPreviousSibling())
		{
			String childLocalName = childNode.getLocalName();
			short nodeType = childNode.getNodeType();
			if ((nodeType == Node.ELEMENT_NODE) && (localName.equals(childLocalName)))
			{
				result++;
			}
		}
		return result;
	}
	
	/**
	 * Builds a local-name path for the node and evaluates it against this document. A single match
	 * is returned directly. With several matches, an element takes the match at its same-name
	 * sibling index if that is in range, and otherwise the first match. Attributes and other node
	 * types take the first match. No match gives null.
	 */
	private Node findNodeAccordingToNodeFromAnotherDOM(Node node)
	{
		Node result;
		// With the doubled quotes, each path step comes out as *[(local-name()='name')].
		String nodePath = DOMUtils.resolveNodePath(node, "*[(local-name()=''{0}'')]");
		IDOMDocument document = getDOMDocument();
		Node[] nodesByXPath = DOMUtils.evaluateXPathAsNodes(nodePath, document);
		if ((nodesByXPath != null) && (nodesByXPath.length != 0))
		{
			if (nodesByXPath.length == 1)
			{
				result = nodesByXPath[0];
			}
			else
			{
				// resolve uncertainty by comparing with the position index in the other DOM
				Node nodeByXPath = nodesByXPath[0];
				short nodeType = node.getNodeType();
				if (nodeType == Node.ATTRIBUTE_NODE)
				{
					// for attribute nodes the first match is used
					result = nodeByXPath;
				}
				else if (nodeType == Node.ELEMENT_NODE)
				{
					Element element = (Element)node;
					int elementIndex = getElementIndex(element);
					if (elementIndex < nodesByXPath.length)
					{
						result = nodesByXPath[elementIndex];
					}
					else
					{
						result = nodeByXPath;
					}
				}
				else
				{
					result = nodeByXPath;
				}
			}
		}
		else
		{
			result = null;
		}
		return result;
	}

	/**
	 * While the tree has focus, binds the delete, cut, copy and paste commands to the tree actions
	 * through the shared handler shells. Each activation is created only once until focus is lost.
	 */
	private class ViewerListener implements FocusListener, DisposeListener
	{
		private TreeViewer mViewer;

		private IHandlerService handlerService;

		private IHandlerActivation mDeleteActivation;

		private IHandlerActivation mCopyActivation;

		private IHandlerActivation mCutActivation;

		private IHandlerActivation mPasteActivation;
			
		public ViewerListener(TreeViewer viewer, IHandlerService handlerService)
		{
			mViewer = viewer;
			this.handlerService = handlerService;
			mViewer.getTree().addFocusListener(this);
			mViewer.getTree().addDisposeListener(this);
		}

		public void focusGained(FocusEvent e)
		{
			Object source = e.getSource();
			// Only focus events whose source is the Tree activate the handlers.
			if (source instanceof Tree)
			{
				activate();
			}
		}

		public void focusLost(FocusEvent e)
		{
			deactivate();
		}

		/**
		 * Releases each activation and clears the action of its shell, so the commands fall back
		 * to other handlers when the tree loses focus.
		 */
		private void deactivate()
		{
			if (mDeleteActivation != null)
			{
				handlerService.deactivateHandler(mDeleteActivation);
				mDeleteActivation = null;
				mRemoveHandler.setAction(null);
			}
			if (mCopyActivation != null)
			{
				handlerService.deactivateHandler(mCopyActivation);
				mCopyActivation = null;
				mCopyHandler.setAction(null);
			}
			if (mCutActivation != null)
			{
				handlerService.deactivateHandler(mCutActivation);
				mCutActivation = null;
				mCutHandler.setAction(null);
			}
			if (mPasteActivation != null)
			{
				handlerService.deactivateHandler(mPasteActivation);
				mPasteActivation = null;
				mPasteHandler.setAction(null);
			}
		}

		private void activate()
		{
			if (mDeleteActivation == null)
			{
				mRemoveHandler.setAction(mDeleteActionGlobal);
				mDeleteActivation = handlerService.activateHandler("org.eclipse.ui.edit.delete", mRemoveHandler);
			}
			if (mCutActivation == null)
			{
				mCutHandler.setAction(mActionCutGlobal);
				mCutActivation = handlerService.activateHandler("org.eclipse.ui.edit.cut", mCutHandler);
			}
			if (mCopyActivation == null)
			{
				mCopyHandler.setAction(mActionCopyGlobal);
				mCopyActivation = handlerService.activateHandler("org.eclipse.ui.edit.copy", mCopyHandler);
			}
			if (mPasteActivation == null)
			{
				mPasteHandler.setAction(mActionPasteGlobal);
				mPasteActivation = handlerService.activateHandler("org.eclipse.ui.edit.paste", mPasteHandler);
			}
		}

		@Override
		public void widgetDisposed(DisposeEvent e)
		{
			// Unhooks itself once the tree is disposed.
			mViewer.getTree().removeFocusListener(this);
			mViewer.getTree().removeDisposeListener(this);
		}
	}

	public XMLMultiPageEditorProvider getEditorProvider()
	{
		return mEditorProvider;
	}
	
	public Clipboard getClipboard()
	{
		return mClipboard;
	}
	
	/** Returns the element selected in the design page
	 */
	public Element getCurrentElement()
	{
		// Returns the first node of the design selection, cast to Element.
		ISelection selection = mDesignViewer.getSelectionProvider().getSelection();
		Node node = XMLEditorUtils.getFirstSelectionNode(selection);
		return (Element)node;
	}
	
	/**
	 * Captures the text after a dotted or hyphenated key and a colon. For example,
	 * cvc-complex-type.2.4: Invalid content yields Invalid content.
	 */
	private static final Pattern WST_VALIDATION_MESSAGE_PATTERN = Pattern.compile(
		"[\\w]+(?:[-][\\w]+)*(?:[.][\\w]+)*[:][\\s]*" + "(?<message>.+)", Pattern.CASE_INSENSITIVE);
	/**
	 * Finds a quoted attribute name anywhere in a message, ignoring case. For example, Attribute
	 * 'id' must appear yields id.
	 */
	private static final Pattern WST_ATTRIBUTE_MESSAGE_PATTERN = Pattern.compile(
		"attribute[\\s]+[\\'\\\"](?<nodeName>\\w[_\\w]*)[\\'\\\"].*", Pattern.CASE_INSENSITIVE);
	/**
	 * Element counterpart of the attribute pattern. For example, element 'item' is not allowed
	 * yields item.
	 */
	private static final Pattern WST_ELEMENT_MESSAGE_PATTERN = Pattern.compile(
		"element[\\s]+[\\'\\\"](?<nodeName>\\w[_\\w]*)[\\'\\\"].*", Pattern.CASE_INSENSITIVE);
		
	/**
	 * An attribute uses the range of its owner element. An unknown position gives an empty array;
	 * otherwise the annotations within that range are returned.
	 */
	private Annotation[] getNodeAnnotations(Node node)
	{
		Node annotationNode;
		if (node instanceof Attr)
		{
			Attr attr = (Attr)node;
			annotationNode = attr.getOwnerElement();
		}
		else
		{
			annotationNode = node;
		}
		TextPosition textPosition = EclipseInternalUtils.getTextPosition(annotationNode);
		int offset = textPosition.offset;
		int length = textPosition.length;
		if ((offset < 0) || (length < 0))
		{
			return new Annotation[0];
		}
		IAnnotationModelExtension2 annotationModelExtension2 = mTextEditor.getAnnotationModelExtension2();
		Annotation[] nodeAnnotations = EclipseUtilsUI.getNodeAnnotations(annotationModelExtension2, offset, length);
		return nodeAnnotations;
	}

	/**
	 * Strips the key prefix only from validation markers of the XML core validator. Other markers,
	 * and messages that do not match, are returned unchanged.
	 */
	private String extractErrorMessage(String markerMessage, String markerType)
	{
		String result = null;
		if (isWstValidationMarker(markerType))
		{
			Matcher matcher = WST_VALIDATION_MESSAGE_PATTERN.matcher(markerMessage);
			if (matcher.matches())
			{
				String group = matcher.group("message");
				result = group;
			}
		}
		if (result == null)
		{
			result = markerMessage;
		}
		return result;
	}
	
	private boolean isWstValidationMarker(String markerType)
	{
		return markerType.equals("org.eclipse.wst.xml.core.validationMarker");
	}
	
	private boolean isKWValidationMarker(String markerType)
	{
		return markerType.equals("de.dorrevia.tools.xml.config.ui.xmlProblem");
	}
	
	/**
	 * Collects error messages for an element, an attribute, or a named child of an element.
	 * Validator messages count when the attribute or element name they contain matches, ignoring
	 * case. This editor's own markers count when their marker attributes name the same node and
	 * owner. A null node gives an empty array.
	 */
	public String[] getNodeAnnotationsErrorsTexts(Node node, boolean isChildAttribute, String childNodeName, boolean ignoreWSTErrors)
	{
		if (node == null)
		{
			return new String[0];
		}
		Node annotationNode;
		String nodeName;
		String ownerNodeName;
		boolean isAttribute;
		// For an attribute, annotations come from the owner element and are matched against the
		// attribute's name.
		if (node instanceof Attr)
		{
			Attr attr = (Attr)node;
			annotationNode = attr.getOwnerElement();
			nodeName = attr.getNodeName();
			ownerNodeName = annotationNode.getNodeName();
			isAttribute = true;
		}
		else
		{
			annotationNode = node;
			// With childNodeName, the element's annotations are matched against that child's name,
			// and isChildAttribute decides which pattern and marker attributes apply.
			if (childNodeName != null)
			{
				nodeName = childNodeName;
				isAttribute = isChildAttribute;
				ownerNodeName = annotationNode.getNodeName();
			}
			else
			{
				nodeName = annotationNode.getNodeName();
				isAttribute = false;
				ownerNodeName = null;
			}
		}
		String annotationNodeName = annotationNode.getNodeName();
		Annotation[] nodeAnnotations = getNodeAnnotations(annotationNode);
		List<String> resultMessages = new ArrayList<String>();
		for (Annotation annotation : nodeAnnotations)
		{
			String type = annotation.getType();
			String text = annotation.getText();
			if (ERROR_ANNOTATION_TYPE.equals(type) && (annotation instanceof MarkerAnnotation))
			{
				MarkerAnnotation mAnnotation = (MarkerAnnotation)annotation;
				IMarker marker = mAnnotation.getMarker();
				try {
					String markerType = marker.getType();
					if (isWstValidationMarker(markerType))
					{
						if (! ignoreWSTErrors)
						{
							String message = extractErrorMessage(text, markerType);
							// The pattern runs on the raw annotation text, while the stored
							// message is the stripped one.
							Pattern pattern = isAttribute ? WST_ATTRIBUTE_MESSAGE_PATTERN : WST_ELEMENT_MESSAGE_PATTERN;
							Matcher matcher = pattern.matcher(text);
							if (matcher.find())
							{
								String nameInMessage = matcher.group("nodeName");
								if (nodeName.equalsIgnoreCase(nameInMessage))
								{
									resultMessages.add(message);
								}
							}
						}
					}
					else if (isKWValidationMarker(markerType))
					{
						Object markerOwnerElementName = marker.getAttribute("XMLConfigValidator.OWNER_ELEMENT_NAME");
						if (isAttribute)
						{
							Object markerAttrName = marker.getAttribute("XMLConfigValidator.ATTR_NAME");
							if ((markerAttrName != null) && (nodeName.equals(markerAttrName)) && (annotationNodeName.equals(markerOwnerElementName)))
							{
								resultMessages.add(text);
							}
						}
						else
						{
							Object markerElementName = marker.getAttribute("XMLConfigValidator.ELEMENT_NAME");
							if (nodeName.equals(markerElementName))
							{
								// When checking the element itself, ownerNodeName is null and the
								// marker's owner is not compared.
								if ((ownerNodeName == null) || (annotationNodeName.equals(markerOwnerElementName)))
								{
									resultMessages.add(text);
								}
							}
						}
					}
				}
				catch (CoreException e)
				{
				}
			}
		}
		return resultMessages.toArray(new String[resultMessages.size()]);
	}
	
	protected void firePropertyChange(int propertyId)
	{
		super.firePropertyChange(propertyId);
	}
	public Node getElementByXPath(String xPathExpression)
	{
		AbstractXPathEvaluator xPathEvaluator = XMLEditorUtils.getXPathEvaluator();
		IDOMDocument document = getDOMDocument();
		// The XPath is evaluated against the whole DOM document, not the current selection.
		return xPathEvaluator.evaluateXPathAsNode(xPathExpression, document);
	}
	
	public void selectElementByXPath(String xPathExpression)
	{
		// Runs later on the UI thread. It switches to the design page first and then selects the
		// node found by the XPath.
		Display.getDefault().asyncExec(new Runnable()
		{
			public void run()
			{
				if (getActivePage() != mDesignPageIndex)
				{
					setActivePage(mDesignPageIndex);
				}
				Node node = getElementByXPath(xPathExpression);
				setTreeSelection(new StructuredSelection(node));
			}
		});
	}

	protected void installRefreshAction()
	{
		// The global refresh action reloads the file from disk (the file only, not its children),
		// then calls setInput again. Errors are logged, and setInput still runs.
		IAction action = new RefreshAction()
		{
			public void run()
			{
				// refresh the resource
				IEditorInput input = getEditorInput();
				try
				{
					IFile file = input.getAdapter(IFile.class);
					file.refreshLocal(IResource.DEPTH_ZERO, null);
				}
				catch (CoreException e)
				{
					CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
				}
				// invoke set input to force markup update
				setInput(input);
			}
		};
		getEditorSite().getActionBars().setGlobalActionHandler(ITextEditorActionConstants.REFRESH, action);
	}

	/**
	 * Checks the synchronized state of the current input.
	 */
	protected void sanityCheckState()
	{
		IEditorInput input = getEditorInput();

		IDocumentProvider provider = mTextEditor.getDocumentProvider();
		if (provider == null)
		{
			return;
		}

		if (provider instanceof IDocumentProviderExtension3)
		{
			IDocumentProviderExtension3 extension = (IDocumentProviderExtension3) provider;
			long stamp = provider.getModificationStamp(input);
			if (stamp != mModificationStamp)
			{
				mModificationStamp = stamp;
				if (!extension.isSynchronized(input))
				{
					handleEditorInputChanged(provider);
				}
			}

		}
		else
		{
			if (mModificationStamp == -1)
			{
				mModificationStamp = provider.getSynchronizationStamp(input);
			}
			long stamp = provider.getModificationStamp(input);
			if (stamp != mModificationStamp)
			{
				mModificationStamp = stamp;
				if (stamp != provider.getSynchronizationStamp(input))
				{
					handleEditorInputChanged(provider);
				}
			}
		}
	}
	
	/**
	 * Handles a potential change of the editor input.
	 * 
	 * @param provider the document provider
	 */
	@SuppressWarnings({ "deprecation" })
	protected void handleEditorInputChanged(IDocumentProvider provider)
	{
		Shell shell = getSite().getShell();

		if (provider == null)
		{

			close(false);

		}
		else
		{

			IEditorInput input = getEditorInput();
			String inputName = input.getToolTipText();

			if (provider.isDeleted(input))
			{

				if (isSaveAsAllowed())
				{

					String title = Messages.getString("Editor_error_activated_deleted_save_title"); //$NON-NLS-1$
					String msg = Messages.format("Editor_error_activated_deleted_save_message", new Object[]
					{ inputName }); //$NON-NLS-1$
					String[] buttons = new String[] {Messages.getString("Editor_error_activated_deleted_save_button_save"), //$NON-NLS-1$
													Messages.getString("Editor_error_activated_deleted_save_button_close")}; //$NON-NLS-1$
					MessageDialog dialog = new MessageDialog(shell, title, null, msg, MessageDialog.QUESTION, buttons, 0);
					if (dialog.open() == 0)
					{
						IProgressMonitor pm = new NullProgressMonitor();
						doSave(pm);
						if (pm.isCanceled())
						{
							handleEditorInputChanged(provider); // Recurse
						}
					}
					else
					{
						close(false);
					}

				}
				else
				{

					String title = Messages.getString("Editor_error_activated_deleted_close_title"); //$NON-NLS-1$
					String msg = Messages.format("Editor_error_activated_deleted_close_message", new Object[]
					{ inputName }); //$NON-NLS-1$
					if (MessageDialog.openConfirm(shell, title, msg))
					{
						close(false);
					}

				}
			}
			else
			{

				String title = Messages.getString("Editor_error_activated_outofsync_title"); //$NON-NLS-1$
				String msg = Messages.format("Editor_error_activated_outofsync_message", new Object[]
				{ inputName }); //$NON-NLS-1$
				if (mHasBeenActivated && MessageDialog.openQuestion(shell, title, msg))
				{
					try
					{
						if (provider instanceof IDocumentProviderExtension)
						{
							IDocumentProviderExtension extension = (IDocumentProviderExtension) provider;
							extension.synchronize(input);
						} 
						else
						{
							setInput(input);
						}
					}
					catch (CoreException x)
					{
						IStatus status = x.getStatus();
						if (status == null || status.getSeverity() != IStatus.CANCEL)
						{
							title = Messages.getString("Editor_error_refresh_outofsync_title"); //$NON-NLS-1$
							msg = Messages.format("Editor_error_refresh_outofsync_message", new Object[]
							{ inputName }); //$NON-NLS-1$
							ErrorDialog.openError(shell, title, msg, x.getStatus());
						}
					}
				}
			}	
		}
	}
	
	/**
	 * Sets the mHasBeenActivated field. This field is used to notify that the editor window to which
	 * this editor belongs has been recently activated.
	 * @param activated 
	 * @see #handleEditorInputChanged(IDocumentProvider)
	 */
	public void setActivated(boolean activated)
	{
		mHasBeenActivated = activated;
	}
	
	/**
	 * The close is deferred to a later UI event and done through the workbench page.
	 */
	public void close(final boolean save)
	{
		CommonPlugin.asyncExec(new Runnable()
		{ 
			public void run()
			{ 
				getSite().getPage().closeEditor(XMLMultiPageEditor.this, save);
			} 
		});
	}
	
	/**
	 * Debounces refreshes. Each change cancels the pending run and schedules a new one 200 ms
	 * later, so a burst of edits made within 200 ms of each other causes one refresh after the
	 * last edit.
	 */
	private void modelChanged()
	{
		if (getActivePage() == mDesignPageIndex)
		{
			mRefreshTreeJob.cancel();
			mRefreshTreeJob.schedule(200);
		}
	}
	
	private void createRefreshTreeJob()
	{
		mRefreshTreeJob = doCreateRefreshTreeJob();
		mRefreshTreeJob.setSystem(true);
	}

	protected Job doCreateRefreshTreeJob()
	{
		// A system WorkbenchJob, so it runs on the UI thread. It cancels itself when the viewer is
		// gone; otherwise it posts the refresh once more.
		return new WorkbenchJob("Refresh XMLTreeViewer")
		{
			public IStatus runInUIThread(IProgressMonitor monitor)
			{
				TreeViewer viewer = getTreeViewer();
				if ((viewer == null) || (viewer.getControl().isDisposed()))
				{
					return Status.CANCEL_STATUS;
				}
				if (! viewer.getControl().isDisposed())
				{
					doDelayedRefreshTree();
				}
				return Status.OK_STATUS;
			}
		};
	}

	/**
	 * Posts viewer.refresh through asyncExec and checks again for disposal when the refresh runs.
	 */
	private synchronized void doDelayedRefreshTree()
	{
		final TreeViewer viewer = getTreeViewer();
		if ((viewer != null) && (! viewer.getControl().isDisposed()))
		{
			viewer.getControl().getDisplay().asyncExec(new Runnable() 
			{
				@Override
				public void run()
				{
					if (! viewer.getControl().isDisposed())
					{
						viewer.refresh();
					}
				}
			});
		}
	}
	
	/**
	 * Register handlers
	 */
	protected void activateHandlers()
	{
		if (mDisableEditing != true)
		{
			IHandlerService handlerService = (IHandlerService) getService(IHandlerService.class);
			if (handlerService != null)
			{
				for (ActionHandler handler: mHandlers)
				{
					String actionDefinitionId = handler.getAction().getActionDefinitionId();
					IHandlerActivation handlerActivation = handlerService.activateHandler(actionDefinitionId, handler);
					mHandlerActivations.add(handlerActivation);
				}
			}
		}
	}
	
	/**
	 * Unregister handlers
	 */
	protected void deactivateHandlers()
	{
		if (mDisableEditing != true)
		{
			IHandlerService handlerService = (IHandlerService) getService(IHandlerService.class);
			if (handlerService != null)
			{
				for (IHandlerActivation handlerActivation : mHandlerActivations)
				{
					handlerService.deactivateHandler(handlerActivation);
				}
			}
			mHandlerActivations.clear();
		}
	}
	
	@SuppressWarnings("rawtypes")
	public IServiceWithSources getService(Class service)
	{
		return (IServiceWithSources)getEditorSite().getService(service);
	}
	
	/**
	 * Registers the action under its action definition id. If editing is enabled, the
	 * {@link ActionHandler} associated to this action is remembered for the handler service.
	 * 
	 * @param action the {@link AbstractAction} to register
	 */
	protected void registerAction(AbstractAction action)
	{
		if (mDisableEditing != true)
		{
			ActionHandler handler = action.getActionHandler();
			mHandlers.add(handler);
		}
		String actionDefinitionId = action.getActionDefinitionId();
		registerAction(actionDefinitionId, action);
	}
	
	/**
	 * @param handler
	 */
	protected void unregisterHandler(ActionHandler handler)
	{
		if (mDisableEditing != true)
		{
			mHandlers.remove(handler);
		}
	}
	
	/**
	 * Fire the selection changed event through the site's selection provider, so that
	 * listeners such as the property sheet are notified.
	 */
	protected void handleSelectionChanged(SelectionChangedEvent event)
	{
		ISelectionProvider parentProvider = getSite().getSelectionProvider();
		if (parentProvider instanceof MultiPageSelectionProvider)
		{
			final SelectionChangedEvent newEvent = new SelectionChangedEvent(parentProvider, event.getSelection());
			final MultiPageSelectionProvider prov = (MultiPageSelectionProvider)parentProvider;
			EclipseUtils.getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					prov.fireSelectionChanged(newEvent);
				}
			});
		}
	}
	
	private Node getDesignViewerSelectedNode()
	{
		// Reads the selected node from the design tree viewer.
		Node selectedNode = XMLEditorUtils.getSelectedNode(mDesignViewer.getTreeViewer());
		return selectedNode;
	}
	
	public XMLMultiPageEditorConfiguration getConfiguration()
	{
		return mConfiguration;
	}
	
	/**
	 * @return Message set in design pane
	 */
	public String getDesignMessage()
	{
		return getDesignViewer().getMessage();
	}
	
	/**
	 * @return Message type set in design pane
	 */
	public int getDesignMessageType()
	{
		return getDesignViewer().getMessageType();
	}
	
	protected void setDesignMessage(String message, int type)
	{
		getDesignViewer().setMessage(message, type);
	}
}
