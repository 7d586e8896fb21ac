/*
 * Hosts a multi-page editor for model dialog sources, with a text source page, a graphical dialog
 * designer, pages contributed through an extension point, a forms designer, a metadata page and an
 * overview page. The source text is parsed into a syntax tree by recreateModel. The first parse
 * installs the tree; later parses are merged into it, and the content manager, design page and
 * forms page are then refreshed from the result. Source edits, test-document changes and scenario
 * switches either mark the pages for reload (mReloadPages, mSourceBaseModified) or schedule a
 * delayed refresh, and pageChange applies pending reloads when a graphical page becomes visible.
 * Visual pages write their changes back into the source before a page switch or a save. The last
 * active page index is stored as a persistent file property on dispose and restored when the
 * editor opens.
 */
package de.dorrevia.mtext.workbench.modeldesigner.editor;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.IDialogItem;
import de.dorrevia.mtext.editor.model.IModelDialogSetup;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceCodeListener;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.ISyntaxPropertyChangeListener;
import de.dorrevia.mtext.util.source.SourceCodeEvent;
import de.dorrevia.mtext.util.source.SyntaxPropertyChangeEvent;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.DelayedExecuteScheduler;
import de.dorrevia.mtext.workbench.common.editor.IVisualEditorFactory;
import de.dorrevia.mtext.workbench.common.editor.IVisualEditorPart;
import de.dorrevia.mtext.workbench.common.editor.MTextDesignerEditor;
import de.dorrevia.mtext.workbench.common.editor.MTextSourceEditor;
import de.dorrevia.mtext.workbench.common.editor.VirtualGroupItems;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineData;
import de.dorrevia.mtext.workbench.common.property.ModelProperties;
import de.dorrevia.mtext.workbench.common.property.Scenario;
import de.dorrevia.mtext.workbench.common.property.ScenariosModel;
import de.dorrevia.mtext.workbench.common.property.TranslationDirtyStateListener;
import de.dorrevia.mtext.workbench.common.provider.CommonResourceChangeListener;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.syntax.AtomMTextSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomTextFrameSyntax;
import de.dorrevia.mtext.workbench.common.syntax.DocumentSourceCode;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldContainerSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxTreeFactory;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.common.views.IDataBindingScenarioProvider;
import de.dorrevia.mtext.workbench.common.views.SyntaxTreeView;
import de.dorrevia.mtext.workbench.common.wizard.NewMTextProjectWizard;
import de.dorrevia.mtext.workbench.datadictionary.overview.AbstractOverviewPage;
import de.dorrevia.mtext.workbench.datadictionary.overview.ITestDocumentChangeListener;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelInstanceEditor;
import de.dorrevia.mtext.workbench.datamapping.editors.metadata.MetadataEditor;
import de.dorrevia.mtext.workbench.forms.api.FormsEditorFactory;
import de.dorrevia.mtext.workbench.forms.api.IFormsEditorPart;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerContentManager;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerContentManagerContext;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerEditorInput;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerPageInfo;
import de.dorrevia.mtext.workbench.forms.views.GraphicsViewProvider;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.ModelDesignerPlugin;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.ModelDialogContainerObject;
import de.dorrevia.mtext.workbench.modeldesigner.parts.ModelDesignerEditPartFactory;

import java.awt.Toolkit;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.gef.ui.views.palette.PaletteView;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 *  Graphical Model Designer Editor, consisting of a page for the "design" view
 *  and a nested {@link ModelDesignerSourceEditor}.<br>
 */
public class ModelDesignerEditor extends MTextDesignerEditor
		implements IResourceChangeListener, IAdaptable, ITestDocumentChangeListener,
			FormsDesignerGraphicalEditor.IModelRequestListener {

	protected Log log = LogFactory.getLog(getClass());

	/**
	 * Constant handed out unchanged by getEditorUserObjects.
	 */
	private static final int USER_OBJECTS = 216;

	/**
	 * View id looked up on the active workbench page after save-as, so that an open syntax tree
	 * view can be given this editor's tree provider again.
	 */
	private static final String SYNTAX_TREE_VIEW_ID = "de.dorrevia.mtext.workbench.common.views.SyntaxTreeView";

	/** The graphical model dialog editor. */
	protected ModelDesignerGraphicalEditor mModelDesigner;
	
	/**
	 * Stays null until createFormsPage runs, which happens only when the input resolves to a
	 * workspace file; most callers check it for null first.
	 */
	protected IFormsEditorPart mFormsDesigner;

	/** Factory for dialog items, created own for this editor. */
	private final ModelDialogFactoryProvider mFactoryProvider;

	/** Contains data corresponding to the document part of the syntax tree. */
	protected FormsDesignerContentManagerContext mSyntaxTreeData;

	/** Source code for the document being edited. */
	protected DocumentSourceCode mSourceCode;

	/** Runnable for invoking an update of the model from the source-code. */
	protected final Runnable mRefreshRunnable;

	/** WYSIWYG Editor for overview page. */
	private AbstractOverviewPage mOverviewPage;

	/** Index of the overview page. */
	private int mOverviewPageIndex;

	/** Index of the page that has been activated last. */
	private int fLastActivePageIndex;

	/** Controller for synchronizing synax-tree and content. */
	private FormsDesignerContentManager mContentManager;

	/** Listener for changes of test document related schemes. */
	private TestDocumentChangeListener mTestDocumentChangeListener;

	/** True, if {@link #mRefreshRunnable} should be executed. */
	protected boolean mSourceBaseModified;

	/** Data binding engine for the current test-document. */
	private TestDataBindingScenarioProvider mTestDataBindingScenarioProvider;

	/** Current page number displayed in the forms designer. */
	private int mCurrentFormPageNr;

	/** Property, managing the last active page. */
	private static QualifiedName LAST_PAGE_INDEX = new QualifiedName("de.dorrevia.mtext.workbench", "modeldesigner.LastPageIndex");

	/** All visual editors contributed via extension point, each placed in its own page. */
	private final ArrayList<IVisualEditorPart> mVisualEditors = new ArrayList<IVisualEditorPart>();

	/** True, if visual editors have to be reloaded.*/
	protected boolean mReloadPages;

	/** Metadata editor for the current edited model file.*/
	private MetadataEditor mMetadataPage;
	
	/**
	 * Index returned by addPage for the metadata editor; it stays zero when the input is read-only
	 * and the page is not added.
	 */
	private int mMetadataPageIndex;

	/**
	 * Set by the scenario provider before a forced recreateModel, so that updateSyntaxTreeData
	 * reloads the content even when no graphical page is active; it is cleared again as soon as
	 * that reload starts.
	 */
	private boolean mForceReload;

	/**
	 * Makes the next updateFormsDesignerUndoStack clear the forms designer's undo stack instead of
	 * updating it. It is set on form page moves and on reloads requested from source or
	 * test-document changes, and reset after one clear.
	 */
	private boolean mClearFormsDesignerUndoStack;
	
	/**
	 * Create the editor.
	 */
	public ModelDesignerEditor() {
		// The editor listens for workspace changes itself (project close) and through a separate
		// listener for test-document resources; dispose removes both.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
		// The setup reads colors and fonts from the current syntax tree at call time, so it can be
		// created before any tree exists.
		final IModelDialogSetup dialogSetup = createModelDialogSetup();
		mRefreshRunnable = createRefreshRunnable();
		// The createDialogSyntax override reaches mModelDesigner only when it is called, so the
		// graphical editor assigned below must exist by then.
		mFactoryProvider = new ModelDialogFactoryProvider(dialogSetup) {
			protected ModelDialogSyntax createDialogSyntax() {
				// the created dialog becomes the root element of the model designer
				final ModelDialogSyntax result = super.createDialogSyntax();
				mModelDesigner.getRootData().setElement(result);
				return result;
			}
			// Resolves the test document named in the model's resource properties to a workspace
			// path, or returns null when none is configured.
			public IPath getTestFileName() {
				final ModelProperties modelProperties = (ModelProperties) getSourceEditor().getResourceProperties();
				final DocumentName name = modelProperties.getTestDocumentName();
				return name == null ? null : PathUtil.fromDocumentName(name, null);
			}
		};
		mModelDesigner = new ModelDesignerGraphicalEditor(mFactoryProvider, this);
		mTestDocumentChangeListener = new TestDocumentChangeListener();
		ResourcesPlugin.getWorkspace().addResourceChangeListener(mTestDocumentChangeListener);
	}

	/**
	 * The dialog designer always receives the nodes. The forms designer is moved to the form page
	 * holding the first node, and it becomes the active page only if it selected something and the
	 * source editor was not active. Selecting from inside the text therefore does not pull the
	 * user away from it.
	 */
	protected void selectSyntaxElements(ISyntaxElement[] nodes) {
		super.selectSyntaxElements(nodes);
		mModelDesigner.selectSyntaxElements(nodes);
		boolean activated = getSourceEditor().equals(getActiveEditor());
		if (nodes.length > 0) {
			// get the page responsible for the first element
			int pageIndex = findPage(nodes[0]);
			moveToPage(pageIndex);
		}
		if (mFormsDesigner != null) {
			if (mFormsDesigner.selectSyntaxElements(nodes) && !activated) {
				setActiveEditor(mFormsDesigner);
			}
		}
	}

	/**
	 * Linear search over the form pages of the current content, where the first page containing
	 * the element wins. It returns -1 both when no page matches and when no content has been
	 * loaded yet.
	 */
	private int findPage(ISyntaxElement element) {
		if (mSyntaxTreeData != null) {
			for (int i = 0; i < mSyntaxTreeData.getPageCount(); i++) {
				FormsDesignerPageInfo page = mSyntaxTreeData
						.getPage(i);
				if (page.containsElement(element)) {
					return i;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Resolves a syntax node to its visual part. Atoms looked up while a text editor is active
	 * come from that editor itself, so they get null. Otherwise the dialog designer is asked
	 * first; failing that, the forms designer is moved to the node's page and asked for its edit
	 * part. Null means the node has no visual representation.
	 */
	protected IAdaptable find(ISyntaxElement node) {
		// if the active editor is the text editor, return null,
		// because then the find originated from this text-editor
		if (node instanceof AtomMTextSyntax && getActiveEditor() instanceof TextEditor) {
			return null;
		}

		IAdaptable result;
		result = mModelDesigner.find(node);
		if (result != null) {
			return result;
		}

		// The form page is switched first, so that the forms designer's input is the page holding
		// the node when getElementPart is asked.
		int pageIndex = findPage(node);
		moveToPage(pageIndex);
		
		if (mFormsDesigner != null) {
			result = mFormsDesigner.getElementPart(node);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Implements the interface returning items that describe the properties of
	 * the modal dialog, for example size, top-left corner.
	 */
	private IModelDialogSetup createModelDialogSetup() {
		// Apart from colors and fonts, every answer is a fixed default: no caption, items, image
		// or focus variable, zero bounds and an empty message. Colors and fonts come from the
		// current tree's model dialog when one exists.
		return new IModelDialogSetup() {
			public Color getColor() {
				final MTextDocumentSyntax syntaxTree = getSyntaxTree();
				if (syntaxTree != null && syntaxTree.getModelDialog() != null) {
					final Color bgColor = syntaxTree.getModelDialog().getBackgoundColor();
					return bgColor;
				}
				return Color.CONTROL;
			}

			// Returns the font defined at fontIndex, with missing name, family or size filled in
			// from defaultFont. It returns null when there is no tree or model dialog, or when
			// that index defines no font.
			public DialogFont getDefinedFont(int fontIndex, DialogFont defaultFont) {
				final MTextDocumentSyntax syntaxTree = getSyntaxTree();
				if (syntaxTree != null && syntaxTree.getModelDialog() != null) {
					DialogFont result = syntaxTree.getModelDialog().getFontData(fontIndex);
					if (result != null) {
						double size = result.getPointSize();
						if (size > 0.0) {
							// Example: a 10 pt font on a 96 dpi screen becomes 10 * 96 / 72 =
							// 13.33. A non-positive size instead takes the default font's size,
							// which is not converted.
							int screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
							// convert points to screen pixels
							size = (size * screenResolution / 72.0);
						} else {
							size = defaultFont.getPointSize();
						}
						String fontName = result.getFontName();
						if (fontName == null) {
							fontName = defaultFont.getFontName();
						}
						String fontFamily = result.getFontFamily();
						if (fontFamily == null) {
							fontFamily = defaultFont.getFontFamily();
						}
						result = new DialogFont(fontName, fontFamily, size, result.getStyle());
					}
					return result;
				}
				return null;
			}

			public Color getDefinedFontColor(int fontIndex) {
				final MTextDocumentSyntax syntaxTree = getSyntaxTree();
				// Only indexes above zero are looked up. Index 0, negative indexes, a missing tree
				// or model dialog, and an undefined color all give black.
				if (fontIndex > 0 && syntaxTree != null && syntaxTree.getModelDialog() != null) {
					final Color result = syntaxTree.getModelDialog().getColor(fontIndex);
					return result == null ? Color.BLACK : result;
				}
				return Color.BLACK;
			}

			public String getCaption() {
				return null;
			}

			public String getDescription() {
				return null;
			}

			public VariableName getFocusVariable() {
				return null;
			}

			public DialogUnitValue getBottom() {
				return DialogUnitValue.ZERO;
			}

			public String getImagePath() {
				return null;
			}

			public ImagePosition getImagePosition() {
				return null;
			}

			public IDialogItem getItem(int i) {
				return null;
			}

			public int getItemCount() {
				return 0;
			}

			public DialogUnitValue getRight() {
				return DialogUnitValue.ZERO;
			}

			public String getMessage() {
				return "";
			}

			public Color getMessageColor() {
				return Color.BLACK;
			}

			// Measures text as one unit per character on a single line, so a caption of 8
			// characters gives (8, 1); the caption must not be null.
			public Point getLabelSize(DialogFont font, String caption) {
				return new Point(caption.length(), 1);
			}

			public DialogUnitValue getTop() {
				return DialogUnitValue.ZERO;
			}

		};
	}

	/*
	 * (non-Javadoc) Method declared on IAdaptable
	 */
	public Object getAdapter(Class adapter) {
		// The scenario provider is created on first request and then shared, including with the
		// overview page.
		if (IDataBindingScenarioProvider.class.equals(adapter)) {
			TestDataBindingScenarioProvider dataBindingScenarioProvider = getDataBindingScenarioProvider();
			return dataBindingScenarioProvider;
		} else if (IDataModelInstanceEditor.class.equals(adapter)) {
			// May be null before createPages has built the metadata editor.
			return mMetadataPage;
		} else if (GraphicsViewProvider.class.equals(adapter) && mFormsDesigner != null) {
			// Graphics view support is delegated only when the forms designer exists; otherwise
			// the request falls through to the superclass.
			return mFormsDesigner.getAdapter(adapter);
		}

		Object result = super.getAdapter(adapter);
		return result;
	}

	/**
	 * Creates page 0 of the multi-page editor, which contains a text editor.
	 */
	protected void createSourceCodePage() {
		try {
			// Editability comes from isSourceCodeEditable, which subclasses can override.
			final ModelDesignerSourceEditor sourceEditor = new ModelDesignerSourceEditor(isSourceCodeEditable());
			setSourceEditor(sourceEditor);
			// The source page is added first, so on a fresh editor it gets index 0 and the design
			// page is inserted after it.
			int index = addPage(sourceEditor, getEditorInput());
			setPageText(index, Messages.getString("ModelDesignerEditor.SourcePage")); //$NON-NLS-1$
		} catch (PartInitException e) {
			ErrorDialog.openError(getSite().getShell(), "Error creating nested text editor", //$NON-NLS-1$
					null, e.getStatus());
		}
	}
	
	protected boolean isSourceCodeEditable() {
		return true;
	}

	/**
	 * Creates the model design page, or removes it if it may not be shown.
	 */
	protected void createDesignPage(boolean initialization) {
		// During initialization the design page cannot exist yet, so the search is skipped. Later
		// calls locate an existing ModelDesignerGraphicalEditor page so that it can be kept or
		// removed, depending on canShowModelDesignPage.
		int pageCount = getPageCount();
		int modelDesignerIndex = -1;
		if (!initialization) {
			for (int i = 0; i < pageCount; i++) {
				if (getEditor(i) instanceof ModelDesignerGraphicalEditor) {
					modelDesignerIndex = i;
					break;
				}
			}
		}
		if (canShowModelDesignPage()) {
			if (initialization || modelDesignerIndex == -1) {
				try {
					// The design page always sits right after the source page: at index 0 only
					// when no page exists yet, otherwise at 1.
					modelDesignerIndex = pageCount == 0
							? 0
							: 1;
					addPage(modelDesignerIndex, mModelDesigner, getEditorInput());
					setPageText(modelDesignerIndex, Messages.getString("ModelDesignerEditor.DialogPage")); //$NON-NLS-1$
				} catch (PartInitException e) {
					displayError("Error creating graphical editor pane.", e.getStatus());
				}
			}
		} else {
			if (!initialization && modelDesignerIndex > -1) {
				removePage(modelDesignerIndex);
			}
		}
	}
	
	protected boolean canShowModelDesignPage() {
		return true;
	}

	protected void createPages() {
		// The source page and the model must exist before the other pages, because the design,
		// forms and overview pages are built on the syntax tree parsed here.
		createSourceCodePage();
		createModelFromText();

		IFile currentFile = getCurrentFile();
		// Without a workspace file only the source page is created, and no last page is restored.
		if (currentFile != null) {
			// Pages are created in this order: source, design, contributed editors, forms
			// designer, metadata, overview. getDefaultPagesCount relies on this order to place the
			// forms page.
			createDesignPage(true);
			// create embeded editor parts, noe the source page and design page
			// are fixed, add additional pages starting at index 2
			createEditorPage();
			createFormsPage();
			createMetadataPage();
			createOverviewPage();

			// don't update before a ModelDialog has been created
			mReloadPages = true;

			// A stored index outside the current page range, such as 5 when only 4 pages exist, is
			// ignored, and the editor stays on its current page.
			int pageIndex = computeInitialPageIndex();
			if (pageIndex >= 0 && pageIndex < getPageCount()) {
				setActivePage(pageIndex);
			}
		}
	}
	
	/**
	 * File editor inputs count as writable. Storage inputs report their own read-only flag. A null
	 * storage, a failing storage lookup, a null input and any other input type all count as
	 * writable.
	 */
	private static boolean isEditorInputReadOnly(IEditorInput editorInput) {
		if (editorInput != null) {
			if (editorInput instanceof IFileEditorInput) {
				return false;
			}
			else if (editorInput instanceof IStorageEditorInput) {
				try {
					IStorage storage = ((IStorageEditorInput)editorInput).getStorage();
					if (storage == null) {
						return false;
					}
					return storage.isReadOnly();
				} catch (CoreException e) {
					return false;
				}
			}
		}
		
		return false;
	}

	private void createFormsPage() {
		if (mFormsDesigner == null) {
			// Created once. The page is inserted at getDefaultPagesCount: with one contributed
			// editor and the design page shown that is 1 + 2 = 3, directly after the source,
			// design and contributed pages.
			mFormsDesigner = FormsEditorFactory.createGraphicalEditorPart(this);
			try {
				addPage(getDefaultPagesCount(), mFormsDesigner, null);
				setPageText(getDefaultPagesCount(), Messages.getString("ModelDesignerEditor.MGrafEditorInput"));
			} catch (PartInitException e) {
				displayError("Error creating graphical editor pane.", e.getStatus());
			}
		}
	}

	private void createMetadataPage() {
		// The metadata editor object is always created, so getAdapter can hand it out, but it
		// becomes a page only for writable inputs.
		mMetadataPage = new MetadataEditor(MetadataNode.METADATA_RESOURCETYPE_MODEL);
		if (!isEditorInputReadOnly(getEditorInput())) {
			try {
				mMetadataPageIndex = addPage(mMetadataPage, getEditorInput());
				setPageText(mMetadataPageIndex, Messages.getString("ModelDesignerEditor.MetadataPage.title")); //$NON-NLS-1$
			} catch (PartInitException e) {
				displayError("Error creating metadata editor pane.", e.getStatus());
			}
		}
	}

	private void createEditorPage() {
		// Each configuration element of the visual editor extension point yields one page, whose
		// editor comes from a factory built from the element's class attribute. A contribution
		// that fails is logged and skipped, while the remaining ones are still added.
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry.getExtensionPoint("de.dorrevia.mtext.workbench.modeldesigner.visualEditor");
		IExtension[] extensions = point.getExtensions();
		for (int i = 0; i < extensions.length; i++) {
			IConfigurationElement[] elements = extensions[i].getConfigurationElements();
			for (int j = 0; j < elements.length; j++) {
				try {
					IVisualEditorFactory contributor = (IVisualEditorFactory) elements[j].createExecutableExtension("class");
					IVisualEditorPart editor = contributor.createEditorPart();
					int page = addPage(editor, getEditorInput());
					// Kept in mVisualEditors, so that page changes, source-base notifications and
					// scenario updates reach each contributed editor.
					mVisualEditors.add(editor);
					setPageText(page, Messages.getString("ModelDesignerEditor.DocumentEditorTitle"));
				} catch (CoreException e) {
					String contributorName = elements[j].getContributor().getName();
					CommonPlugin.logError(NewMTextProjectWizard.class, 
							"Failed to create visual editor contributor for " + contributorName, e);
				}
			}
		}
	}

	/**
	 * Restores the page that storeDefaultPageIndex wrote on dispose. An absent property comes back
	 * as null, which Integer.valueOf rejects with NumberFormatException, so a missing value and a
	 * malformed value both fall back to the default page.
	 */
	private int computeInitialPageIndex() {
		final IFile currentFile = getSourceEditor().getCurrentFile();
		try {
			int index = Integer.valueOf(currentFile.getPersistentProperty(LAST_PAGE_INDEX));
			return index;
		} catch (CoreException e) {
			// the property might be not set
			return getDefaultPageIndex();
		} catch (NumberFormatException e) {
			// the property may be invalid
			return getDefaultPageIndex();
		}
	}
	
	/**
	 * Returns the index of the first page whose editor class is exactly getDefaultEditorClass (a
	 * subclass does not match), or 0 when none matches.
	 */
	protected int getDefaultPageIndex() {
		for (int i = 0; i < getPageCount(); i++) {
			IEditorPart editor = getEditor(i);
			if (editor != null && editor.getClass() == getDefaultEditorClass()) {
				return i;
			}
		}
		return 0;		// first page
	}
	
	protected Class getDefaultEditorClass() {
		return ModelDesignerSourceEditor.class;
	}
	
	/**
	 * The overview page is always built here and reports test-document changes back to this
	 * editor, but it is added as a page only for writable inputs.
	 */
	private void createOverviewPage() {
		final TestDataBindingScenarioProvider dataBindingScenarioProvider = getDataBindingScenarioProvider();
		mOverviewPage = new OverviewPage(getContainer(), getSyntaxTreeProvider(),
				getSourceEditor().getCurrentFile(), this, dataBindingScenarioProvider);
		mOverviewPage.addTestDocumentChangeListener(this);
		if (!isEditorInputReadOnly(getEditorInput())) {
			mOverviewPageIndex = addPage(mOverviewPage);
			setPageText(mOverviewPageIndex, Messages.getString("ModelDesignerEditor.OverviewPage")); //$NON-NLS-1$
		}
	}

	public boolean isDirty() {
		return super.isDirty();
	}

	private void displayError(String message, IStatus status) {
		ErrorDialog.openError(getSite().getShell(), message, null, status);
	}

	/**
	 * Called when editor is removed.
	 */
	public void dispose() {
		// Both workspace listeners registered in the constructor are removed first, so resource
		// events stop arriving before the parts are torn down.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		if (mTestDocumentChangeListener != null) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(mTestDocumentChangeListener);
		}

		// The last page index is written while the source editor still exists, because the
		// property is stored on its file.
		storeDefaultPageIndex();
		if (mSourceCode != null) {
			mSourceCode.dispose();
			mSourceCode = null;
		}
		if (mOverviewPage != null) {
			mOverviewPage.dispose();
			mOverviewPage = null;
		}
		super.dispose();
	}

	/**
	 * Writes fLastActivePageIndex as a decimal string, such as "3", into a persistent property of
	 * the edited file. A CoreException is ignored, so closing the editor is not interrupted by it.
	 */
	private void storeDefaultPageIndex() {
		try {
			ModelDesignerSourceEditor sourceEditor = getSourceEditor();
			if (sourceEditor != null) {
				IFile currentFile = sourceEditor.getCurrentFile();
				if (currentFile != null) {
					currentFile.setPersistentProperty(LAST_PAGE_INDEX, Integer.toString(fLastActivePageIndex));
				}
			}
		} catch (CoreException e) {
			// ignore exceptions
		}
	}

	/**
	 * Saves the multi-page editor's document (all pages).
	 */
	public void doSave(IProgressMonitor monitor) {
		// save the editable part of the multi-page editor
		// that means the source editor (text) and the "design" page (graphical
		// editor)
		updateSourceFromVisualEditor(getActiveEditor());
		// The active visual editor has already written its content into the source. The per-page
		// layout data (grid settings, guidelines, virtual groups) goes to the content manager
		// before the source text itself is saved.
		saveGridSettings();
		saveGuidelinesData();
		saveVirtualGroups();
		getSourceEditor().doSave(monitor);
		super.doSave(monitor);

		// After the source is written, the dialog designer and the forms designer are notified of
		// the save. The metadata page is saved separately, and only when it has changes.
		// PROP_DIRTY is fired last, so the workbench reads isDirty again.
		if (mModelDesigner != null) {
			mModelDesigner.notifySaved(monitor);
		}
		if (mFormsDesigner != null) {
			mFormsDesigner.notifySaved();
		}

		if (mMetadataPage != null && mMetadataPage.isDirty()) {
			mMetadataPage.doSave(monitor);
		}

		firePropertyChange(IEditorPart.PROP_DIRTY);
	}

	/**
	 * Returns null when no content is loaded, which saveGridSettings treats as nothing to save.
	 * Otherwise the forms designer is first asked to save its grid settings, then one entry is
	 * collected for each form page that has settings. For example, three pages with settings only
	 * on the first and third give a list of two.
	 */
	private List<String> getGridSettings() {
		if (mSyntaxTreeData != null) {
			if(mFormsDesigner != null) {
				mFormsDesigner.saveGridSettings();
			}
			List<String> list = new ArrayList<String>();
			// merge all grid settings into one list
			int pageCount = mSyntaxTreeData.getPageCount();
			for (int i = 0; i < pageCount; i++) {
				FormsDesignerPageInfo pageInfo = mSyntaxTreeData.getPage(i);
				String gridSettings = pageInfo.getGridSettings();

				if (gridSettings != null) {
					list.add(gridSettings);
				}
			}
			return list;
		}
		return null;
	}
	
	private void saveGridSettings() {
		List<String> gridSettings = getGridSettings();
		if (gridSettings != null) {
			saveGridSettings(gridSettings);
		}
	}
	
	private void saveGridSettings(List<String> gridSettings) {
		getContentManager().saveGridSettings(gridSettings);
	}

	/**
	 * Concatenates the guideline lists of all form pages in page order; returns null when no
	 * content is loaded.
	 */
	private List<AbstractGuidelineData> getGuidelinesData() {
		if (mSyntaxTreeData != null) {
			List<AbstractGuidelineData> list = new ArrayList<AbstractGuidelineData>();
			for (int i = 0; i < mSyntaxTreeData.getPageCount(); i++) {
				FormsDesignerPageInfo pageInfo = mSyntaxTreeData.getPage(i);
				list.addAll(pageInfo.getGuidelineDataList());
			}
			return list;
		}
		return null;
	}

	private void saveGuidelinesData() {
		List<AbstractGuidelineData> list = getGuidelinesData();
		if (list != null) {
			saveGuidelinesData(list);
		}
	}

	private void saveGuidelinesData(List<AbstractGuidelineData> guidelines) {
		getContentManager().saveGuidelinesData(guidelines);
	}
	
	/**
	 * Unlike grid settings and guidelines, virtual groups are always passed to the content
	 * manager, as an empty list when no content is loaded.
	 */
	private void saveVirtualGroups() {
		List<VirtualGroupItems> groups = getVirtualGroups();
		getContentManager().saveVirtualGroups(groups);
	}
	
	private List<VirtualGroupItems> getVirtualGroups() {
		List<VirtualGroupItems> list = new ArrayList<VirtualGroupItems>();
		if (mSyntaxTreeData != null) {
			
			for (int i = 0; i < mSyntaxTreeData.getPageCount(); i++) {
				FormsDesignerPageInfo pageInfo = mSyntaxTreeData.getPage(i);
				list.addAll(pageInfo.getVirtualGroups());
			}
			return list;
		}
		return list;
	}

	/**
	 * Builds the model from the text of the source editor and registers a
	 * listener that triggers a reload of the pages when the source changes.
	 */
	protected void createModelFromText() {
		// Runs only while no DocumentSourceCode exists. clean() disposes it and sets it to null on
		// a new input, so the next call builds it again for the new document.
		ModelDesignerSourceEditor sourceEditor = getSourceEditor();
		if (sourceEditor != null && mSourceCode == null) {
			IDocumentProvider documentProvider = sourceEditor
					.getDocumentProvider();
			IDocument document = documentProvider.getDocument(sourceEditor
					.getEditorInput());

			if (mSourceCode == null) {
				// The model is built from the text before the listener is attached, so the initial
				// parse does not trigger a reload.
				mSourceCode = new DocumentSourceCode(document);
				recreateModel();
				mSourceCode.addSourceCodeListener(new ISourceCodeListener() {
					public void sourceModified(SourceCodeEvent event) {
						// react on events of type 5 or on any change while the
						// source editor is active
						if (event.getEventType() == 5
								|| sourceEditor.equals(getActiveEditor())) {
							// mSourceBaseModified makes the next visit to the design or overview
							// page rebuild the model. When the forms designer is active,
							// invokeReloadPages has already scheduled mRefreshRunnable; otherwise
							// it is scheduled here.
							mSourceBaseModified = true;
							if (!invokeReloadPages(true)) {
								DelayedExecuteScheduler.getInstance().add(this, mRefreshRunnable);
							}
						}
					}

					public void sourceDisposed(SourceCodeEvent event) {
					}
				});
			}
		}
	}

	/**
	 * Each run parses the whole current source again through recreateModel.
	 */
	Runnable createRefreshRunnable() {
		return new Runnable() {
			public void run() {
				recreateModel();
			}
		};
	}

	/**
	 * Re-creates the MTEXT model from the source code. Usually called after
	 * changes in render model have been done (marked by
	 * {@link #mSourceBaseModified}) or when loading a document.
	 */
	protected void recreateModel() {
		// Before createModelFromText, or after clean(), there is no source to parse.
		if (mSourceCode == null) {
			return;
		}
		// The flag is cleared before the rebuild, so a source change that arrives during the
		// rebuild sets it again and is not lost.
		mSourceBaseModified = false;
		if (getActiveEditor() instanceof FormsDesignerGraphicalEditor) {
			// we are current in the forms page, so assume that the model
			// need not to be changed
			mReloadPages = false;
		}
		final MTextSyntaxTreeFactory syntaxFactory = new MTextSyntaxTreeFactory();
		try {
			IFile currentFile = getSourceEditor().getCurrentFile();
			final DocumentName documentName;
			// An input without a workspace file is parsed under a document name built from an
			// empty path.
			if (currentFile==null) {
				documentName = DocumentName.fromPath("");
			}
			else {
				documentName = PathUtil.toDocumentName(currentFile.getFullPath());
			}
			
			// The source is always parsed into a fresh tree. The first tree is installed directly;
			// later ones are merged into it, so the tree the editor holds, and the property
			// listener that setSyntaxTree attached to it, stay the same object.
			final MTextDocumentSyntax changedSyntaxTree = syntaxFactory.buildSyntaxTree(documentName, mSourceCode, false);
			final MTextDocumentSyntax syntaxTree = getSyntaxTree();
			if (syntaxTree == null) {
				// first-time preparations
				setSyntaxTree(changedSyntaxTree);
				final ModelDialogSyntax modelDialogSyntax = changedSyntaxTree.getModelDialog();
				// The loading flag is set while the factory provider and the dialog designer's
				// root data are wired to the new tree; the finally block clears it even when that
				// throws.
				changedSyntaxTree.setLoading(true);
				try {
					mFactoryProvider.setModelDialogSyntax(modelDialogSyntax);
					mFactoryProvider.setRootSyntax(changedSyntaxTree);
					final ModelDialogContainerObject data = new ModelDialogContainerObject(
							modelDialogSyntax, mFactoryProvider);
					mModelDesigner.setRootData(data);
				} finally {
					changedSyntaxTree.setLoading(false);
				}
			} else {
				// Both trees are flagged as loading for the whole merge. The listener from
				// setSyntaxTree checks isLoading, so it does not schedule another refresh for
				// changes the merge itself causes.
				syntaxTree.setLoading(true);
				changedSyntaxTree.setLoading(true);
				try {
					// merge existing tree with new one
					syntaxTree.mergeChanges(changedSyntaxTree);
					final ModelDialogSyntax modelDialogSyntax = syntaxTree
							.getModelDialog();

					if (modelDialogSyntax != null) {
						modelDialogSyntax.assignCheckings();
					}
					mFactoryProvider.setModelDialogSyntax(modelDialogSyntax);

					// The layout data of the current form pages is saved before
					// updateSyntaxTreeData replaces those pages with ones built from the merged
					// tree.
					saveGridSettings();
					saveGuidelinesData();

					updateSyntaxTreeData(syntaxTree, false);
					updateVisualDesigners(syntaxTree);
				} finally {
					changedSyntaxTree.setLoading(false);
					syntaxTree.setLoading(false);
				}
				updateFormsDesignerUndoStack();
			}
			// Field types are taken from the content manager on both paths, so the dialog item
			// factory sees the types of the latest content.
			mFactoryProvider.setFieldTypes(getContentManager().getFieldTypes());
		} catch (IOException e) {
			// Parse failures and runtime failures are logged here and not rethrown to the caller.
			ModelDesignerPlugin.logError(
					ModelDesignerEditor.class,
					"Error reading object model from source", e); //$NON-NLS-1$
		} catch (RuntimeException e) {
			ModelDesignerPlugin.logError(
					ModelDesignerEditor.class,
					"Error reading object model from source", e); //$NON-NLS-1$
		}
	}

	/**
	 * Merges the new model dialog into the dialog designer's root data, then adds or removes the
	 * design page as canShowModelDesignPage now allows. It then reloads the forms page, and
	 * redraws the dialog designer if that is the visible page.
	 */
	private void updateVisualDesigners(MTextDocumentSyntax syntaxTree) {
		mModelDesigner.getRootData().mergeChanges(syntaxTree.getModelDialog(), mFactoryProvider);
		createDesignPage(false);
		updateFormEditor();
		IEditorPart activeEditor = getActiveEditor();
		if(activeEditor instanceof ModelDesignerGraphicalEditor) {
			((ModelDesignerGraphicalEditor)activeEditor).refreshVisuals();
		}
	}

	/**
	 * Only acts while the forms designer is the active page.
	 */
	private void generateFormsDesignerElementIds() {
		IEditorPart activeEditor = getActiveEditor();
		if (activeEditor instanceof FormsDesignerGraphicalEditor) {
			mFormsDesigner.forceGenerateElementIds();
		}
	}
	
	/**
	 * Only acts while the forms designer is active. After a form page move, or a reload that
	 * requested it, the undo stack is cleared once; otherwise it is updated.
	 */
	private void updateFormsDesignerUndoStack() {
		IEditorPart activeEditor = getActiveEditor();
		if (activeEditor instanceof FormsDesignerGraphicalEditor) {
			if(mClearFormsDesignerUndoStack) {
				mFormsDesigner.clearUndoStack();	
				mClearFormsDesignerUndoStack = false;
			} else {
				mFormsDesigner.updateUndoStack();
			}
		}
	}
	
	/**
	 * Shows the current form page in the forms designer. It does nothing unless the forms designer
	 * is the active page and the loaded content has at least one page.
	 */
	private void updateFormEditor() {
		IEditorPart activeEditor = getActiveEditor();
		if (activeEditor instanceof FormsDesignerGraphicalEditor) {

			if (mSyntaxTreeData == null || mSyntaxTreeData.getPageCount() == 0) {
				return;
			}
			// Clamps the page number when the form has shrunk; for example, page 4 of a form that
			// now has 3 pages becomes page 2, the last one.
			if (mCurrentFormPageNr >= mSyntaxTreeData.getPageCount()) {
				mCurrentFormPageNr = mSyntaxTreeData.getPageCount() - 1;
			}
			FormsDesignerPageInfo pageInfo = mSyntaxTreeData.getPage(mCurrentFormPageNr);
			if (pageInfo != null) {
				// Loading is flagged while the guidelines are removed and the new input is set, so
				// the property listener from setSyntaxTree ignores these changes.
				mSyntaxTreeData.getSyntaxTree().setLoading(true);
				try {
					mFormsDesigner.removeGuidelines();
					mFormsDesigner.setInput(createFormsEditorInput(pageInfo));
				} finally {
					mSyntaxTreeData.getSyntaxTree().setLoading(false);
				}
				updatePropertyPageSource();
			}
			((FormsDesignerGraphicalEditor) mFormsDesigner).updateChangePageActions();
		}
	}
	
	/**
	 * Reloads the content manager from the given tree only when a graphical page is active or a
	 * reload is forced. Otherwise the work is left until recreateModel runs again, for example
	 * when such a page is shown.
	 */
	private void updateSyntaxTreeData(MTextDocumentSyntax changedSyntaxTree, boolean initial) {
		final IEditorPart activeEditor = getActiveEditor();
		if (activeEditor instanceof FormsDesignerGraphicalEditor
				|| activeEditor instanceof ModelDesignerGraphicalEditor
				|| mForceReload) {
			mForceReload = false;
			FormsDesignerContentManagerContext syntaxTreeData = createFormsDesignerContentManagerContext(changedSyntaxTree);
			boolean showAllConditional = false;
			// The show-all-conditional setting is taken from the forms designer only when it is
			// the active page; otherwise it is off.
			if (activeEditor instanceof FormsDesignerGraphicalEditor) {
				showAllConditional = ((FormsDesignerGraphicalEditor) activeEditor).showAllConditional();
			}
			syntaxTreeData.setShowAllConditionalGraphics(showAllConditional);
			boolean result = getContentManager().reload(syntaxTreeData, initial);
			mFactoryProvider.setFieldTypes(getContentManager().getFieldTypes());
			// A failed reload keeps the previous page data (unless none exists yet) and retries
			// mRefreshRunnable after the delay the content manager reports. A successful reload
			// replaces mSyntaxTreeData.
			if (result || mSyntaxTreeData == null) {
				mSyntaxTreeData = syntaxTreeData;
			}
			if (!result) {
				DelayedExecuteScheduler.getInstance().add(this, mRefreshRunnable, getContentManager().getTimeToNextReload(), true);
			}
		}
	}
	
	/**
	 * Hook for subclasses that supply their own content context for a tree.
	 */
	protected FormsDesignerContentManagerContext createFormsDesignerContentManagerContext(
			MTextDocumentSyntax changedSyntaxTree) {
		return new FormsDesignerContentManagerContext(changedSyntaxTree);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.resources.IResourceChangeListener#resourceChanged(org.eclipse.core.resources.IResourceChangeEvent)
	 */
	public void resourceChanged(final IResourceChangeEvent event) {
		// On PRE_CLOSE the event's resource is the project about to close. The check runs later on
		// the UI thread through asyncExec. If this editor's file belongs to that project, the
		// editor is closed on each workbench page of the window where it is found, saving if
		// needed.
		if (event.getType() == IResourceChangeEvent.PRE_CLOSE) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					IWorkbenchPage[] pages = getSite().getWorkbenchWindow().getPages();
					for (int i = 0; i < pages.length; i++) {
						if (getSourceEditor().getEditorInput() instanceof FileEditorInput
								&& ((FileEditorInput) getSourceEditor().getEditorInput()).getFile().getProject().equals(event.getResource())) {
							IEditorPart editorPart = pages[i].findEditor(getSourceEditor().getEditorInput());
							pages[i].closeEditor(editorPart, true);
						}
					}
				}
			});
		}
	}

	/**
	 * Set the editor input for this multi-page editor (overridden to forward
	 * that to the embedded text editor).
	 */
	protected void setInput(IEditorInput input) {
		// The superclass stores the input; setEditorInput then resets the editor and rebuilds the
		// model for it.
		super.setInput(input);
		setEditorInput(input);
	}

	/**
	 * The input argument is not consulted. The path comes from the current file, and is null when
	 * the input has no workspace file.
	 */
	private IPath getInputPath(IEditorInput input) {
		IFile currentFile = getCurrentFile();
		if (currentFile != null) {
			return currentFile.getFullPath();
		}
		return null;
	}

	/**
	 * Takes care to reset the content, set properties depending on the new
	 * input and to initialize all graphical views with the model to be
	 * displayed.
	 * 
	 * @param input
	 *            the new editor input, not null.
	 */
	private void setEditorInput(IEditorInput input) {
		// clean() runs first, so the model, page data and content manager of the previous input
		// are dropped before anything is derived from the new one.
		clean();

		final String name = getNameFromInput(input);
		setPartName(name);

		final IPath resourcePath = getInputPath(input);
		if (resourcePath != null) {
			try {
				DocumentName resourceName = DocumentName
						.fromPath(PathUtil.toMTextPath(resourcePath));
				// Dialog images are resolved against the project folder of the edited resource.
				// When the path gives an invalid folder name, both the image base and the edited
				// file keep their previous values.
				mFactoryProvider.setImageBase(resourceName.getFolderName()
						.getProjectFolder());
				IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
				IFile file = workspaceRoot.getFile(PathUtil.fromAbsolutePath(resourcePath));
				mFactoryProvider.setEditedFile(file);
			} catch (InvalidFolderNameException e) {
				// skip image base
			}
		}
		if (mModelDesigner != null) {
			ModelDesignerEditPartFactory factory = mModelDesigner
					.getEditPartFactory();
			if (factory != null) {
				factory.setEditorInput(input);
			}
		}

		// If the overview page already exists and is not disposed, it is pointed at the current
		// file.
		if (mOverviewPage != null && !mOverviewPage.isDisposed()) {
			IFile currentFile = getSourceEditor().getCurrentFile();
			mOverviewPage.setModelFile(currentFile);
		}
		// Builds a new DocumentSourceCode and model, because clean() discarded the previous ones.
		createModelFromText();
	}

	/**
	 * Cleanup all things accessing the model, since it will be replaced by the
	 * editor input.
	 */
	private void clean() {
		// Dropping the content manager makes getContentManager create a new one for the current
		// file and model properties on its next use.
		if (mContentManager != null) {
			mContentManager = null;
		}
		mSyntaxTreeData = null;
		if (mSourceCode != null) {
			mSourceCode.dispose();
			mSourceCode = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.MultiPageEditorPart#setInputWithNotify(org.eclipse.ui.IEditorInput)
	 */
	protected void setInputWithNotify(IEditorInput input) {
		super.setInputWithNotify(input);
		setEditorInput(input);
	}

	/**
	 * recreateModel calls this only for the first tree. The initial content load therefore runs
	 * here with initial set to true, and the property listener is attached to that single tree,
	 * into which later parses are merged.
	 */
	protected void setSyntaxTree(MTextDocumentSyntax syntaxTree) {
		super.setSyntaxTree(syntaxTree);
		if (syntaxTree != null) {
			updateSyntaxTreeData(syntaxTree, true);
			
			// setup a property change listener for the syntaxTree to regenerate
			// the reference tree
			syntaxTree
					.addPropertyChangeListener(new ISyntaxPropertyChangeListener() {
						// Full page refresh used by the listener. It regenerates forms element
						// ids, saves the layout data of the old pages, rebuilds the page data and
						// the visual designers from the current tree, and finally updates the
						// forms undo stack.
						private final Runnable mRefreshPages = new Runnable() {
							public void run() {
								MTextDocumentSyntax changedSyntaxTree = getSyntaxTree();
								generateFormsDesignerElementIds();
								saveGridSettings();
								saveGuidelinesData();
								updateSyntaxTreeData(changedSyntaxTree, false);
								updateVisualDesigners(changedSyntaxTree);
								updateFormsDesignerUndoStack();
							}
						};
						public void propertyChanged(SyntaxPropertyChangeEvent event) {
							// While the source editor is active, any property change that is not
							// named "loading" and does not happen while the tree is loading
							// schedules a refresh. Otherwise, only geometry changes of text frames
							// are considered.
							if (getActiveEditor() == getSourceEditor() && !getSyntaxTree().isLoading()
									&& !"loading".equals(event.getPropertyName())) {
								// changes made while the source editor is active
								// refresh the pages, unless the tree is loading
								DelayedExecuteScheduler.getInstance().add(this, mRefreshPages);
							}
							else if (event.getPropertySource() instanceof AtomTextFrameSyntax) {
								final AtomTextFrameSyntax textFrame = (AtomTextFrameSyntax) event.getPropertySource();
								final String propertyName = event.getPropertyName();
								// note that relative anchor types can cause a change of the left and top of the figure
								boolean isXRelative = !Anchor.Horizontal.ABSOLUTE.equals(textFrame.getAnchorX());
								boolean isYRelative = !Anchor.Vertical.ABSOLUTE.equals(textFrame.getAnchorY());
								// Because && binds tighter than ||, width changes always refresh,
								// left only with a non-absolute horizontal anchor, and top only
								// with a non-absolute vertical anchor. For example, a left change
								// on an absolutely anchored frame causes no refresh.
								if ("width".equals(propertyName) || "left".equals(propertyName) && isXRelative
										|| "top".equals(propertyName) && isYRelative) {
									DelayedExecuteScheduler.getInstance().add(this, mRefreshPages);
								}
							}
						}
					});
		}
	}

	/**
	 * Created on first use for the current file and model properties; clean() resets it, so a new
	 * input gets a new manager.
	 */
	private FormsDesignerContentManager getContentManager() {
		if (mContentManager == null) {
			mContentManager = createContentManager();
		}
		return mContentManager;
	}
	
	protected FormsDesignerContentManager createContentManager() {
		return new FormsDesignerContentManager(
				getCurrentFile(), (ModelProperties) getSourceEditor().getResourceProperties(), this);
	}
	
	/**
	 * Gives the number of pages before the forms page: the contributed editors plus source and
	 * design page, or plus the source page alone when the design page is not shown. For example,
	 * two contributed editors with a design page give 4.
	 */
	private int getDefaultPagesCount() {
		return mVisualEditors.size() + (canShowModelDesignPage() ? 2 : 1); // source + design, or source only
	}

	/**
	 * Wraps one form page together with the edited file, which is taken from the editor input's
	 * IFile adapter.
	 */
	protected FormsDesignerEditorInput createFormsEditorInput(FormsDesignerPageInfo pageInfo) {
		return new FormsDesignerEditorInput(pageInfo, 
				(IFile) getEditorInput().getAdapter(IFile.class),
				ImageDescriptor.getMissingImageDescriptor(), 
				Messages.getString("ModelDesignerEditor.MGrafEditorInput"), 
				Messages.getString("ModelDesignerEditor.MGrafEditorInputHint"));
	}

	public ModelDesignerSourceEditor getSourceEditor() {
		return (ModelDesignerSourceEditor) super.getSourceEditor();
	}

	/**
	 * Before switching, the page being left writes its visual changes back into the source. When
	 * the source page is left, its selected lines are captured and the graphical editors'
	 * selection is cleared, so those lines can be selected there instead.
	 */
	protected void pageChange(int newPageIndex) {
		ISourceCodeLine[] lines = null;
		IEditorPart oldEditor = null;
		
		Object activeEditor = getEditor(newPageIndex);
		// The overview page is added without an editor, so getEditor gives null for its index and
		// the page object is used directly.
		if (activeEditor == null && newPageIndex == mOverviewPageIndex) {
			activeEditor = mOverviewPage;
		}
		if (fLastActivePageIndex > -1) {
			oldEditor = getEditor(fLastActivePageIndex);
			updateSourceFromVisualEditor(oldEditor);
			if (oldEditor instanceof MTextSourceEditor) {
				// lines will be computed, when we are changing from source page
				lines = ((MTextSourceEditor) oldEditor)
						.getSelectedSourceLines();
				if (activeEditor instanceof ModelDesignerGraphicalEditor) {
					((ModelDesignerGraphicalEditor) activeEditor)
							.getGraphicalViewer().deselectAll();
				}
				if (activeEditor instanceof FormsDesignerGraphicalEditor) {
					((FormsDesignerGraphicalEditor) activeEditor)
							.getGraphicalViewer().deselectAll();
				}
			}
		}

		super.pageChange(newPageIndex);

		// Recorded after super.pageChange. storeDefaultPageIndex persists this value, and the next
		// switch uses it to find the page whose changes must be written back.
		fLastActivePageIndex = newPageIndex;

		if (activeEditor instanceof ModelDesignerGraphicalEditor) {
			// Pending reloads are applied only when needed: the design page rebuilds on a source
			// change or a pending reload, the overview page only on a source change, and the forms
			// page only on a pending reload.
			if (mSourceBaseModified || mReloadPages) {
				recreateModel();
			}
			((ModelDesignerGraphicalEditor) activeEditor).refreshVisuals();
		}

		if (activeEditor instanceof OverviewPage) {
			if (mSourceBaseModified) {
				recreateModel();
			}
			OverviewPage overviewPage = (OverviewPage) activeEditor;
			overviewPage.refresh(false);
		}
		if (activeEditor instanceof FormsDesignerGraphicalEditor) {
			if (mReloadPages) {
				recreateModel();
			}
			if (oldEditor instanceof MTextSourceEditor) {
				((FormsDesignerGraphicalEditor) activeEditor)
						.selectSyntaxElements(lines);
			}
			// The forms designer is told on each switch whether it is now the shown page.
			mFormsDesigner.editorActivated();
		} else {
			if (mFormsDesigner != null) {
				mFormsDesigner.editorDeactivated();
			}
		}
		if (activeEditor instanceof ModelDesignerGraphicalEditor) {
			if (oldEditor instanceof MTextSourceEditor) {
				((ModelDesignerGraphicalEditor) activeEditor)
						.selectSyntaxElements(lines);
			}
		}
		// Contributed editors reload their content each time their page is shown.
		if (activeEditor instanceof IVisualEditorPart) {
			((IVisualEditorPart)activeEditor).reloadEditorContent();
		}
		
		final IWorkbenchPartSite wbSite = getSite();
		if (wbSite != null) {
			final IWorkbenchPage wbPage = wbSite.getPage();
			if (wbPage != null) {
				// let the palette view pick up the palette of the new page
				IViewReference paletteViewRef = wbPage.findViewReference("org.eclipse.gef.ui.palette_view");
				if (paletteViewRef!=null) {
					IViewPart paletteView = paletteViewRef.getView(false);
					if (paletteView!=null) {
						((PaletteView)paletteView).partClosed(this);
						((PaletteView)paletteView).partActivated(this);
					}
				}
			}
		}
	}
	
	
	/**
	 * Only visual editors can write back. A failure is logged and shown to the user, and the
	 * caller goes on with its page switch or save.
	 */
	private void updateSourceFromVisualEditor(IEditorPart activeEditor) {
		if (activeEditor instanceof IVisualEditorPart) {
			try {
				((IVisualEditorPart) activeEditor).updateSource();
			}
			catch (CoreException e) {
				CommonPlugin.logError(getClass(), e.getMessage(), e);
				CommonPlugin.errorMessage(getClass(), Messages.getString("ModelDesignerEditor.ErrorUpdatingSourceCode"), 
						e.getLocalizedMessage());
			}
		}
	}

	protected void handlePropertyChange(int propertyId) {
		super.handlePropertyChange(propertyId);
		// When the nested source editor changes its input, the multi-page editor adopts it. The
		// identity check keeps it from applying an input it already has.
		if (propertyId == IEditorPart.PROP_INPUT) {
			MTextSourceEditor sourceEditor = getSourceEditor();
			IEditorInput input = sourceEditor.getEditorInput();
			if (input != null && input != getEditorInput()) {
				setInput(input);
			}
		}
	}

	/**
	 * Runs asynchronously. It marks the pages for a reload that clears the forms undo stack,
	 * reconciles the source, and then resets the scenario provider and notifies its listeners.
	 */
	public void testDocumentChanged() {
		Runnable r = new Runnable() {
			public void run() {
				invokeReloadPages(true);
				getSourceEditor().invokeReconcile();
				TestDataBindingScenarioProvider provider = getDataBindingScenarioProvider();
				provider.reset();
				provider.fireChangedEvent();
			}
		};
		CommonPlugin.asyncExec(r);
	}

	/**
	 * A change inside the test document itself only reloads the pages; the scenario provider is
	 * left as it is.
	 */
	public void testDocumentContentChanged() {
		invokeReloadPages(true);
	}

	/**
	 * Returns true when the forms designer is active, in which case a refresh is scheduled right
	 * away. Otherwise the pages are marked for a reload on the next page switch, along with
	 * whether that reload clears the forms undo stack. In both cases the contributed editors are
	 * notified asynchronously.
	 */
	private boolean invokeReloadPages(boolean clearFormsDesignerUndoStack) {
		IEditorPart activeEditor = getActiveEditor();
		boolean result = activeEditor instanceof FormsDesignerGraphicalEditor;
		if (result) {
			DelayedExecuteScheduler.getInstance().add(this, mRefreshRunnable);
		} else {
			mReloadPages = true;
			mClearFormsDesignerUndoStack = clearFormsDesignerUndoStack;
		}
		Runnable r = new Runnable() {
			public void run() {
				updateVisualEditors();
			}
		};

		CommonPlugin.asyncExec(r);

		return result;
	}
	
	/**
	 * Every contributed editor learns that the source base changed, but only the one currently
	 * shown reloads immediately.
	 */
	private void updateVisualEditors() {
		for (int i = 0; i < mVisualEditors.size(); i++) {
			mVisualEditors.get(i).notifySourceBaseChanged();
		}
		IEditorPart activeEditor = getActiveEditor();
		if (activeEditor instanceof IVisualEditorPart) {
			((IVisualEditorPart)activeEditor).reloadEditorContent();
		}
	}

	/**
	 * Listener changes test-document relevant scheme-resources. When such a
	 * resource changes, the test-document preview page has to be reloaded, if
	 * this test-document resource has been modified.
	 */
	private class TestDocumentChangeListener extends CommonResourceChangeListener
			implements IResourceChangeListener {

		public TestDocumentChangeListener() {
		}

		/**
		 * Reloads the pages when the changed resource is the model's configured test document.
		 */
		protected void resourceChanged(DocumentName resourceName) {
			if (resourceName.equals(getContentManager().getTestDocumentName())) {
				testDocumentContentChanged();
			}
		}

		protected void evictResource(IResource resource) {
			// Ignores events once the editor is disposed or before its source page exists, since
			// getContentManager needs the source editor's resource properties.
			if (getSourceEditor() == null || isDisposed()) {
				return;
			}
			if (resource != null && resource.equals(getContentManager().getTestDocumentFile())) {
				testDocumentContentChanged();
			}
			else {
				super.evictResource(resource);
			}
		}
	}

	private class TestDataBindingScenarioProvider extends AbstractModelDataBindingScenarioProvider {
		/**
		 * Copies the serial initial index onto the scenario of the same name in the scenarios
		 * model, and stores that name as the test scenario. It then requests a full model rebuild
		 * without selection or callback, and notifies listeners. Nothing happens without a
		 * scenarios model.
		 */
		public void executeScenario(Scenario activeScenario) {
			final ScenariosModel scenariosModel = getScenariosModel();
			if (scenariosModel != null) {
				final String name = activeScenario.getName();
				final Scenario scenario = scenariosModel.getScenario(name);
				if (scenario != null) {
					// transport the serial initial index to the real copy of the scenario
					scenario.setSerialInitialIndex(activeScenario.getSerialInitialIndex());
				}
				mModelProperties.setTestScenarioName(name);
				handleRecreateModelRequest(null, null);
				fireChangedEvent();
			}
		}

		protected MTextSourceEditor getSourceEditor() {
			return ModelDesignerEditor.this.getSourceEditor();
		}
		
		/**
		 * Hands the scenarios model to the content manager and to each contributed visual editor.
		 */
		protected void setScenariosModel(ScenariosModel model) {
			ModelDesignerEditor.this.getContentManager().setScenarioModel(model);
			for (IVisualEditorPart part: ModelDesignerEditor.this.mVisualEditors) {
				part.setScenariosModel(model);
			}
		}

		/**
		 * The answer is computed once and cached in mHasSerial. If a reload is still pending, it
		 * is forced first, with mForceReload letting updateSyntaxTreeData run even when no
		 * graphical page is active. The document checked for a serial definition is therefore
		 * current.
		 */
		public boolean canChangeSerialLetterInstance() {
			if (mHasSerial == null) {
				if (mReloadPages) {
					mForceReload = true;
					recreateModel();
				}
				final Document document = ModelDesignerEditor.this.getContentManager().getDocument();
				mHasSerial = document != null && document.getSerialDef() != null;
			}
			return mHasSerial == null ? false : mHasSerial.booleanValue();
		}

	}

	/**
	 * Queued on the delayed scheduler instead of running inside the caller. When it runs, and the
	 * editor is not disposed, the selected elements become source lines and the model is rebuilt
	 * with a forced page reload and fresh forms element ids. Contributed editors are then
	 * notified, and the lines are selected again so the selection survives the rebuild. The
	 * callback is told last.
	 */
	public void handleRecreateModelRequest(final ISyntaxElement[] selectedElements,
			final FormsDesignerGraphicalEditor.IRecreateModelCallback callback) {
		Runnable runnable = new Runnable() {
			public void run() {
				if (!isDisposed()) {
					List<ISourceCodeLine> lines = new ArrayList<ISourceCodeLine>();
					if (selectedElements != null && selectedElements.length > 0) {
						for (ISyntaxElement element : selectedElements) {
							if (element instanceof FormFieldContainerSyntax) {
								// for forms and sections use only the
								// opening tag
								FormFieldContainerSyntax fieldContainer = (FormFieldContainerSyntax) element;
								fieldContainer.getStartSyntax().getLines(lines);
							} else if (element instanceof GrfVectorGraphicSyntax) {
								// Vector graphics are mapped through the lines of their graphics
								// command.
								GrfVectorGraphicSyntax grfSyntax = (GrfVectorGraphicSyntax) element;
								grfSyntax.getGrafCommand().getLines(lines);
							} else {
								element.getLines(lines);
							}
						}
					}
					mReloadPages = true;
					mFormsDesigner.forceGenerateElementIds();
					recreateModel();
					updateVisualEditors();
					selectSyntaxElements(lines.toArray(new ISourceCodeLine[lines.size()]));
					if (callback != null) {
						callback.modelRecreated();
					}
				}
			}
		};
		DelayedExecuteScheduler.getInstance().add(this, runnable);
	}

	
	/**
	 * Line-based counterpart of the node selection. It moves the forms designer to the page
	 * holding the first line, and makes it the active page only when it selected something and the
	 * source editor was not active. The dialog designer is not involved.
	 */
	protected void selectSyntaxElements(ISourceCodeLine[] lines) {
		boolean activated = getSourceEditor().equals(getActiveEditor());
		if (lines.length > 0) {
			// get the page responsible for the first element
			int pageIndex = findPage(lines[0]);
			moveToPage(pageIndex);
		}
		if (mFormsDesigner != null) {
			if (mFormsDesigner.selectSyntaxElements(lines)) {
				if (!activated) {
					setActiveEditor(mFormsDesigner);
				}
			}
		}
	}
	
	/**
	 * Same search as for syntax elements, matching source lines instead; returns -1 when no
	 * content is loaded or no page contains the line.
	 */
	private int findPage(ISourceCodeLine line) {
		if (mSyntaxTreeData != null) {
			for (int i = 0; i < mSyntaxTreeData.getPageCount(); i++) {
				FormsDesignerPageInfo page = mSyntaxTreeData.getPage(i);
				if (page.containsSourceLine(line)) {
					return i;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	public void doSaveAs() {
		// Grid and guideline data are read before super.doSaveAs. If save-as sets a new input,
		// setEditorInput's clean() discards mSyntaxTreeData and the content manager, and the data
		// is then written through a manager for the new file.
		List<AbstractGuidelineData> guidelinesData = getGuidelinesData();
		List<String> gridSettings = getGridSettings();
		
		List<Locale> previousTranslations = null;
		DocumentName oldModelName = null;
		if(mModelDesigner != null) {
			// The available translations and the old model name are recorded before the save-as,
			// so the dialog designer can be told what the model was saved from.
			previousTranslations = mModelDesigner.getAvailableTranslations();
			oldModelName = mModelDesigner.getModelName();
		}
		super.doSaveAs();

		saveGuidelinesData(guidelinesData);
		saveGridSettings(gridSettings);
		getSourceEditor().doSave(null);
		if (mModelDesigner != null) {
			mModelDesigner.notifySavedAs(
					previousTranslations, oldModelName, null);
		}
		if (mFormsDesigner != null) {
			mFormsDesigner.notifySaved();
		}
		if (mMetadataPage != null && mMetadataPage.isDirty()) {
			mMetadataPage.doSave(null);
		}
		firePropertyChange(IEditorPart.PROP_DIRTY);
		// An open syntax tree view on the active page is given this editor's tree provider again.
		refreshSyntaxTreeView();
	}

	private TestDataBindingScenarioProvider getDataBindingScenarioProvider() {
		if (mTestDataBindingScenarioProvider == null) {
			mTestDataBindingScenarioProvider = new  TestDataBindingScenarioProvider();
		}
		return mTestDataBindingScenarioProvider;
	}

	private void refreshSyntaxTreeView() {
		final SyntaxTreeView syntaxTreeView = (SyntaxTreeView) Workbench
				.getInstance().getActiveWorkbenchWindow().getActivePage()
				.findView(SYNTAX_TREE_VIEW_ID);
		if (syntaxTreeView != null) {
			syntaxTreeView.setTreeProvider(getSyntaxTreeProvider());
		}
	}

	/**
	 * Selects the requested element in the source editor, then notifies the syntax tree provider
	 * and the forms designer that it was located.
	 */
	public void handleLocateElementRequest(final ISyntaxElement selectedElement) {
		if (selectedElement != null) {
			final ModelDesignerSourceEditor sourceEditor = getSourceEditor();
			if (sourceEditor != null) {
				sourceEditor
						.selectSyntaxElements(new ISyntaxElement[] { selectedElement });
			}
			getSyntaxTreeProvider().fireElementLocated(selectedElement);
			mFormsDesigner.fireElementLocated(selectedElement);
		}
	}

	/**
	 * A null array is ignored; otherwise the forms designer announces the new selection.
	 */
	public void handleSelectElementsRequest(final ISyntaxElement[] selectedElements) {
		if (selectedElements != null) {
			mFormsDesigner.fireSelectionChanged(selectedElements);
		}
	}

	/**
	 * Steps one form page down or up; the bounds check in canChangePage turns a step past either
	 * end into a no-op.
	 */
	public void changePage(ChangePageDirection direction) {
		if (canChangePage(direction)) {
			if (direction == ChangePageDirection.DOWN) {
				moveToPage(mCurrentFormPageNr + 1);
			} else {
				moveToPage(mCurrentFormPageNr - 1);
			}
		}
	}

	public boolean canChangePage(ChangePageDirection direction) {
		if (direction == ChangePageDirection.DOWN) {
			return canMoveToPage(mCurrentFormPageNr + 1);
		}
		return canMoveToPage(mCurrentFormPageNr - 1);
	}

	/**
	 * A target is valid only when content with pages exists, the target differs from the current
	 * page, and it lies in 0..pageCount-1. For example, with 3 pages and page 2 shown, moving down
	 * to 3 is refused.
	 */
	private boolean canMoveToPage(int pageNr) {
		if (mSyntaxTreeData == null || mSyntaxTreeData.getPageCount() <= 0 || pageNr == mCurrentFormPageNr
				|| pageNr < 0 || pageNr >= mSyntaxTreeData.getPageCount()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Element ids are regenerated while the old page is still shown. The clear request is then
	 * recorded, the new page is shown, and the undo stack is cleared for it.
	 */
	private void moveToPage(int pageNr) {
		if (canMoveToPage(pageNr)) {
			generateFormsDesignerElementIds();
			// inc/dec selected page
			mCurrentFormPageNr = pageNr;
			mClearFormsDesignerUndoStack = true;
			updateFormEditor();
			updateFormsDesignerUndoStack();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.MultiPageEditorPart#setFocus()
	 */
	public void setFocus() {
		// When focus returns and the dialog designer is the active page, it is redrawn.
		super.setFocus();
		
		if(getActiveEditor() instanceof ModelDesignerGraphicalEditor) {
			((ModelDesignerGraphicalEditor)getActiveEditor()).refreshVisuals();
		}
	}

	protected TranslationDirtyStateListener getTranslationDirtyStateListener() {
		return mModelDesigner.getTranslationDirtyStateListener();
	}
	
	public int getEditorUserObjects() {
		return USER_OBJECTS;
	}

}
