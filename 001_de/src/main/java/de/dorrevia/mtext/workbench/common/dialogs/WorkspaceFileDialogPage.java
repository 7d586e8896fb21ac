/*
 * Implements a workspace file chooser page: a filtered resource tree, a text field listing the
 * chosen paths separated by ", ", an optional page spinner for multi-page images, and an optional
 * preview pane. Tree selection changes rewrite the text through onSelectionChanged. Typed text
 * flows through fileTextModified, updateOKStatus and validateFileText back into mSelectedList and
 * the tree. Three boolean guards stop these two directions, and the spinner, from re-triggering
 * one another. Previews are rendered on background threads and posted back with a request counter,
 * so only the newest request reaches the canvas. Splitter position, show-all state and last
 * directory persist in a dialog settings section.
 */
package de.dorrevia.mtext.workbench.common.dialogs;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderURIResolver;
import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.java2d.RendererGraphics2DDevice;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.PreviewReaderException;
import de.dorrevia.mtext.editor.ui.IServerSideProvider;
import de.dorrevia.mtext.editor.ui.RetrievePrintLstResult;
import de.dorrevia.mtext.editor.ui.SwingBarcodeResolver;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.config.ResourceProviderFormatterConfigurationProvider;
import de.dorrevia.mtext.format.intermediate.MTextIFRendererFactory;
import de.dorrevia.mtext.render.IPreviewRenderer;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.editor.SourceContentProvider;
import de.dorrevia.mtext.workbench.common.editor.TestDocumentContentManager;
import de.dorrevia.mtext.workbench.common.property.DataBindingProperties;
import de.dorrevia.mtext.workbench.common.property.Scenario;
import de.dorrevia.mtext.workbench.common.property.ScenariosModel;
import de.dorrevia.mtext.workbench.common.property.TemplateProperties;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.swt.SWTImageUtil;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizard;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.render.intermediate.IFException;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageManager;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.SubImageNotFoundException;
import org.apache.xmlgraphics.image.loader.impl.DefaultImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.ImageBuffered;
import org.apache.xmlgraphics.image.loader.util.ImageUtil;
import org.eclipse.core.internal.resources.Resource;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.wizards.IWizardDescriptor;

public class WorkspaceFileDialogPage
extends AbstractWorkspaceIResourceDialogPage<IFile[]> {
	/**
	 * Appended to a single path to choose one page of a multi-page image, for example
	 * "/Proj/scan.tif?page=3". Every reader locates it with indexOf and takes the rest of the
	 * string as the page number.
	 */
	private static final String PAGE_SUFFIX = "?page=";
	/**
	 * Dialog-settings key holding the parent of the last selected element, stored in
	 * Resource.toString form such as "F/Proj/images" and decoded by selectLastSelectedDirectory.
	 */
	private static final String LAST_SELECTED_DIRECTORY_KEY = "lastSelectedDirectory";
	
	/**
	 * The five types updatePreview renders: IMAGE through the image loader, and templates,
	 * documents, containers and data bindings through the server-side print list.
	 */
	public static final WorkbenchResourceType[] SUPPORTED_PREVIEW_TYPES = new WorkbenchResourceType[] {
    	WorkbenchResourceType.DOCUMENT,
    	WorkbenchResourceType.DOCUMENT_CONTAINER,
    	WorkbenchResourceType.TEMPLATE,
    	WorkbenchResourceType.DOCUMENT_DATA_BINDING,
    	WorkbenchResourceType.IMAGE, 
    };
    
     /**
      * Separates entries both in the text field and in the constructor's fileName argument. split
      * reads it as a regex, but it holds no metacharacters, so it matches literally; a path
      * containing ", " is therefore split in two.
      */
     public static final String FILE_DELIMITER = ", ";
     /**
      * Pixel-area ceiling for previews: 4,194,304 pixels, that is 2048 × 2048. convertToSWT
      * downsamples any larger image.
      */
     private static final int MAX_PREVIEW_AREA = 1024*1024*4;
     
     /**
      * Fixed in the constructor. It picks the layout built by createDialogArea and is part of the
      * settings section name, so the preview and non-preview variants remember separate bounds.
      */
     private final boolean mShowPreview;
     /**
      * First resource the default viewer filter accepted. It is reset when show-all toggles so the
      * refreshed tree records a new one, and openWizard uses it as the fallback target container.
      */
     private IResource mFirstVisible;
     /**
      * Fallback container handed to the new-file wizard when the tree has no selection and no
      * resource has passed the filter.
      */
     private IResource mDefaultContainerForNewResources;
     private Button mUseAbsolutePathButton = null;
     private FilteredTree mFilteredTree;
     protected Text mFileText;
     /**
      * True after a key press in the file field or after initial content is loaded. Only then does
      * validateFileText re-parse the text into mSelectedList; a tree-driven selection resets it.
      */
     private boolean mFileTextEdited = false;
     /**
      * Cleared while fileTextModified runs. Tree, spinner and checkbox handlers triggered by that
      * run therefore leave the text the user is typing alone.
      */
     private boolean mEnableFileTextModifyEvent = true;
     /**
      * Mirror of the file field's text. The constructor sets it before the field exists,
      * createFileControl copies it into the field, and every later edit overwrites it.
      */
     protected String mFileTextContent = "";
     /**
      * Files the dialog returns from computeResult. onSelectionChanged, validateFileText and
      * openWizard replace or refill it. Its first element also picks the project that
      * getPathFromString resolves names against.
      */
     protected List<IFile> mSelectedList;
     private boolean mAllowMultiple;
     private List<SelectionChangedListener> mSelectionChangedListeners = new ArrayList<SelectionChangedListener>();
     private Image mPreviewImage;
     /**
      * Incremented by every updatePreview call. Each background job carries the value it started
      * with, and setPreviewImage accepts only a result whose value still matches. A slow render
      * for an older selection is therefore dropped.
      */
     private int mPreviewUpdateCounter;
     private Canvas mPreviewCanvas;
     private Label mPreviewErrorLabel;
     private Sash mPreviewSplitter;
     
     private String mWizardId = null;
     private Composite mPageSelectionComposite;
     private Spinner mPageSpinner;
     /**
      * Cleared while a spinner or checkbox handler writes the file text, so selectPageSpinnerValue
      * does not then reset the spinner from that same text.
      */
     private boolean mEnableSpinnerTextModifyEvent = true;
     private Button mAllPagesCheckBox;
     private Composite mPageSpinnerComposite;
     /**
      * When false the all-pages checkbox is hidden and unchecked, so a single page must always be
      * chosen (see checkMultiplePagesNeeded).
      */
     private boolean mMultiplePages = true;
     /**
      * Gates the tree's selection listener. It stays false while the dialog area is built and
      * while selectItemsInTree mirrors the text into the tree, so these selections do not rewrite
      * the text field.
      */
     private boolean mEnableViewerSelectionEvent = false;
     private String mLastSelectedDirectory;
     private boolean mAllowUrl;
     /**
      * Created lazily from the FOP factory and shared by the preview threads and loadPageCount.
      */
     private ImageManager mImageManager;
     private boolean mAllowEmpty;
     /**
      * Built once by the synchronized getFopFactory; stays null until the first successful build.
      */
     private FopFactory mFopFactory;
     
     /**
      * Allows URLs and uses a WorkbenchContentProvider. mWizardId is set after the chained
      * constructor returns, which is early enough because only createMessageArea reads it, during
      * createDialogArea.
      */
     public WorkspaceFileDialogPage(AbstractSelectionStatusDialogAdapter dialog, IFileDialogFilter filter, String fileName, boolean showEmpty, boolean allowMultipleSelection, String wizardId) {
    	 this(dialog, filter, fileName, showEmpty, allowMultipleSelection, true, new WorkbenchContentProvider(), null);
    	 mWizardId = wizardId;
     }

     /**
      * Same as the wizard variant above, but with URL support and an explicit default container
      * chosen by the caller.
      */
     public WorkspaceFileDialogPage(AbstractSelectionStatusDialogAdapter dialog, IFileDialogFilter filter, String fileName, boolean showEmpty, boolean allowMultipleSelection, boolean allowUrl, String wizardId, IContainer defaultContainer) {
    	 this(dialog, filter, fileName, showEmpty, allowMultipleSelection, allowUrl, new WorkbenchContentProvider(), defaultContainer);
    	 mWizardId = wizardId;
     }
 
     /**
      * Disallows URLs and has no wizard button. Like every constructor except the multiplePages
      * one, it leaves mAllowEmpty false, so an empty text field is an error.
      */
     public WorkspaceFileDialogPage(AbstractSelectionStatusDialogAdapter dialog, IFileDialogFilter filter, String fileName, boolean showEmpty, boolean allowMultipleSelection) {
    	 this(dialog, filter, fileName, showEmpty, allowMultipleSelection, false, new WorkbenchContentProvider());
     }
     
     /**
      * The only constructor that can make an empty selection acceptable or force single-page
      * selection. Both flags are assigned after the chained constructor; nothing in that
      * constructor reads them.
      */
     public WorkspaceFileDialogPage(AbstractSelectionStatusDialogAdapter dialog, IFileDialogFilter filter, String fileName, boolean showEmpty, boolean allowMultipleSelection, boolean allowUrl, boolean multiplePages, boolean allowEmpty) {
    	 this(dialog, filter, fileName, showEmpty, allowMultipleSelection, allowUrl, new WorkbenchContentProvider());
    	 mMultiplePages = multiplePages; 
    	 mAllowEmpty = allowEmpty;
     }
     
     public WorkspaceFileDialogPage(AbstractSelectionStatusDialogAdapter dialog, IFileDialogFilter filter, String fileName, boolean showEmpty, boolean allowMultipleSelection, boolean allowUrl, IContentProvider contentProvider) {
    	 this(dialog, filter, fileName, showEmpty, allowMultipleSelection, allowUrl, contentProvider, null);
     }
     
     /**
      * Main constructor that every overload ends in. mShowPreview must be set before
      * getDialogSettings runs, because the settings section name includes it.
      */
     public WorkspaceFileDialogPage(AbstractSelectionStatusDialogAdapter dialog, IFileDialogFilter filter, String fileName, boolean showEmpty, boolean allowMultipleSelection, boolean allowUrl, IContentProvider contentProvider, IContainer defaultContainer) {
     	super(dialog, filter);
    	 mShowPreview = filter == null || filter.isShowPreview();
         mLabelProvider = new WorkbenchLabelProvider();
         mContentProvider = contentProvider;
         mShowEmptyFolders = showEmpty;
         mAllowMultiple = allowMultipleSelection;
         mAllowUrl = allowUrl;
         
         IDialogSettings dialogSettings = getDialogSettings();
         this.setDialogBoundsSettings(dialogSettings, Dialog.DIALOG_PERSISTLOCATION | Dialog.DIALOG_PERSISTSIZE);
         
         setTitle(Messages.getString("WorkspaceFileDialog.TITLE"));
         setMessage(Messages.getString("WorkspaceFileDialog.MESSAGE"));
     	
         // Read now, but applied only after the tree exists (selectLastSelectedDirectory), and
         // only when no initial file was given.
         mLastSelectedDirectory = readLastSelectedDirectory(dialogSettings);
     	
     	mSelectedList = new ArrayList<IFile>();
         // Normalizes the incoming list into canonical full paths. URLs are kept as given when
         // allowed. Other entries lose any page marker and "mtx:" prefix, are resolved, and are
         // kept only if the file exists. For example "mtx:img/a.tif#page=2" with root project Proj
         // becomes "/Proj/img/a.tif?page=2".
         if (fileName != null) {
         	String[] files = fileName.split(FILE_DELIMITER);
 			StringBuilder sb = new StringBuilder();
         	for (String file: files) {
         		if (mAllowUrl && EclipseUtils.isUrl(file)) {
     				if (sb.length() > 0) {
     					sb.append(FILE_DELIMITER);
     				}
     				sb.append(file);
         		} else {
         			// The image loader's helper returns a zero-based index parsed from a "page="
         			// marker, or null when there is none. Adding one restores the 1-based number
         			// that is written back after PAGE_SUFFIX.
         			Integer pageNumber = ImageUtil.getPageIndexFromURI(file);
                     if (pageNumber != null) {
                         pageNumber++;
                         // Cuts at the first '?' or, failing that, the last '#'. idx > 0 keeps a
                         // string that starts with the marker from becoming empty.
                         int idx = file.indexOf('?');
                         if (idx < 0) {
                             idx = file.lastIndexOf('#');
                         }
                         if (idx > 0) {
                             file = file.substring(0, idx);
                         }
                     }
         		
         			if (file.startsWith("mtx:")) {
         				file = file.substring(4);
         			}

         			if (file.length() > 0) {
         				try {
         					IPath filePath = new Path(file);
         					IFile resultFile;
             				// Relative paths resolve inside the filter's root project; absolute
             				// paths, or any path when no filter exists, resolve from the workspace
             				// root. Entries that are missing or throw, such as a path too short to
             				// name a file, are dropped silently.
             				if (!filePath.isAbsolute() && mFileFilter != null) {
             					resultFile = mFileFilter.getRootProject().getFile(filePath);
             				} else {
             					resultFile = ResourcesPlugin.getWorkspace().getRoot().getFile(filePath);
             				}
             				if (resultFile.exists()) {
             					if (sb.length() > 0) {
             						sb.append(FILE_DELIMITER);
             					}
             					sb.append(resultFile.getFullPath().toString());
                     			if (pageNumber != null) {
                     				sb.append(PAGE_SUFFIX);
                     				sb.append(pageNumber);
                     			}
             				}
         				} catch (Exception e) {
         				}
         			}
         		}
         	}
         	// Not yet shown. createFileControl puts this into the text field once the controls
         	// exist.
         	mFileTextContent = sb.toString();
         }
         // The default filter is registered before loadContents so the first tree input is already
         // filtered.
         mFilters.add(createDefaultViewerFilter());
         loadContents();
         
         // An explicit container wins over the filter's root project. With neither, openWizard may
         // pass the wizard a null selection.
         if (defaultContainer != null) {
        	 mDefaultContainerForNewResources = defaultContainer;
         } else if (filter != null) {
        	 mDefaultContainerForNewResources = filter.getRootProject();
         }
     }

     @SuppressWarnings("restriction")
	private IDialogSettings getDialogSettings() {
       	IDialogSettings workbenchSettings = WorkbenchPlugin.getDefault().getDialogSettings();
       	String sectionName = "de.dorrevia.mtext.workbench.common." + this.getClass().getSimpleName() + "." + mShowPreview;
       	IDialogSettings section = workbenchSettings.getSection(sectionName);
       	if (section == null) {
       		section = workbenchSettings.addNewSection(sectionName);
       	}
		return section;
	}

    @Override
    public ViewerFilter createDefaultViewerFilter() {
        return new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                if (element instanceof IResource) {
                    try {
                        boolean visible = isVisible((IResource) element);
                        if (visible && mFirstVisible == null) {
                            mFirstVisible = (IResource) element;
                        }
                        return visible;
                    } catch (CoreException e) {
                        CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
                        return false;
                    }
                }
                return false;
            }
        };
    }

    @Override
     protected Control createDialogArea(Composite parent) {
    	 mEnableViewerSelectionEvent = false;
    	 Composite composite = (Composite) super.createDialogArea(parent);

         createMessageArea(composite);
         
         Composite composite2 = mShowPreview ? createTreeWithPreview(composite) : createTreeNoPreview(composite); 	 

         if (mFileFilter != null) {
             if (mFileFilter.isShowAllButtonNeeded()) {
                 createShowAllControls(parent);
             }
             if (mFileFilter instanceof ResourceTypeFileDialogFilter) {
                 List<WorkbenchResourceType> allowedResourceTypes = ((ResourceTypeFileDialogFilter)mFileFilter).getAllowedResourceTypes();
                 if (allowedResourceTypes != null && !allowedResourceTypes.isEmpty()) {
                     if (allowedResourceTypes.size() == 1 && allowedResourceTypes.get(0).equals(WorkbenchResourceType.IMAGE)) {
                         createPageSpinnerComposites(parent);
                     }
                 }
             }
         }
         createFileControl(parent);

         applyDialogFont(composite2);
         
         applySettings();
         
         selectLastSelectedDirectory();
         
         // The preview Image is an SWT resource owned by this page, so it is released together
         // with the tree area.
         composite2.addDisposeListener((event) -> disposePreviewImage());
         mEnableViewerSelectionEvent = true;
         return composite2;
     }

    /**
     * Builds the all-pages checkbox and page spinner. The initial state comes from the text: with
     * exactly one entry carrying "?page=N" the checkbox starts unchecked and the spinner shows N;
     * otherwise all pages is checked if allowed. The row starts hidden until a loaded image
     * reports more than one page.
     */
    private void createPageSpinnerComposites(Composite parent) {
        mPageSelectionComposite = new Composite(parent, SWT.NONE);
        GridData pageCompositeLayoutData = new GridData(GridData.FILL_HORIZONTAL);
        mPageSelectionComposite.setLayoutData(pageCompositeLayoutData);
        GridLayout layout = new GridLayout(2, true);
        layout.marginLeft = 5;
        layout.marginRight = 5;
        layout.marginTop = 0;
        mPageSelectionComposite.setLayout(layout);
        
        String pageSuffix = "";
        String[] files = parseFilesFromText();
        if (files.length == 1) {
            String fileString = files[0];
            if (fileString.contains(PAGE_SUFFIX)) {
                pageSuffix = fileString.substring(fileString.indexOf(PAGE_SUFFIX) + PAGE_SUFFIX.length());
            }
        }

        mAllPagesCheckBox = new Button(mPageSelectionComposite, SWT.CHECK);
        mPageSpinnerComposite = new Composite(mPageSelectionComposite, SWT.NONE);
        
        mAllPagesCheckBox.setText(Messages.getString("WorkspaceFileDialog.ALL_PAGES"));
        mAllPagesCheckBox.setSelection(mMultiplePages && pageSuffix.isEmpty());
        // Unchecking appends "?page=<spinner text>" to the single selected file's path; checking
        // writes the bare path. Both do nothing unless exactly one tree element is selected.
        // Writing the text re-enters fileTextModified, where the cleared spinner guard stops
        // selectPageSpinnerValue from undoing the change.
        mAllPagesCheckBox.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent event) {
        	    boolean selection = mAllPagesCheckBox.getSelection();
        	    mPageSpinnerComposite.setVisible(!selection);
        	    if (!selection) {
        	        if (mEnableSpinnerTextModifyEvent) {
                        mEnableSpinnerTextModifyEvent = false;
                        try {
                            if (mEnableFileTextModifyEvent) {
                                List selectionList = getTreeSelectionList();
                                if (selectionList.size() == 1) {
                                    IFile file = (IFile)selectionList.get(0);
                                    String text = mPageSpinner.getText();
                                    mFileText.setText(getFilePathString(file, useAbsolutePath()) + PAGE_SUFFIX + text);
                                }
                            }
                        } finally {
                            mEnableSpinnerTextModifyEvent = true; 
                        }
                    }
        	    } else if (mEnableSpinnerTextModifyEvent) {
        	        mEnableSpinnerTextModifyEvent = false;
        	        try {
                    	if (mEnableFileTextModifyEvent) {
            	            List selectionList = getTreeSelectionList();
            	            if (selectionList.size() == 1) {
            	                IFile file = (IFile)selectionList.get(0);
            	                mFileText.setText(getFilePathString(file, useAbsolutePath()));
            	            }
                        }
        	        } finally {
        	            mEnableSpinnerTextModifyEvent = true;
        	        }
        	    }
        	}
        });
        
        GridData spinnerCompositeLayoutData = new GridData(GridData.FILL_HORIZONTAL);
        mPageSpinnerComposite.setLayoutData(spinnerCompositeLayoutData);
        GridLayout spinnerCompositeLayout = new GridLayout(2, false);
        mPageSpinnerComposite.setLayout(spinnerCompositeLayout);
        mPageSpinnerComposite.setVisible(!pageSuffix.isEmpty());
        
        Label pageLabel = new Label(mPageSpinnerComposite, SWT.NONE);
        pageLabel.setText(Messages.getString("WorkspaceFileDialog.PageLabel"));
        mPageSpinner = new Spinner(mPageSpinnerComposite, SWT.BORDER);
        mPageSpinner.setMinimum(1);
        mPageSpinner.setIncrement(1);
        // An unparsable or missing suffix leaves the initial selection at 0.
        int pageSelection = 0;
        if (!pageSuffix.isEmpty()) {
            try {
                pageSelection = Integer.parseInt(pageSuffix);
            } catch (NumberFormatException e) {
                // ignore. Use default zero index.
            }
        }
    	mPageSpinner.setSelection(pageSelection);
    	mPageSpinner.setPageIncrement(1);
    	// Each spinner change rewrites the text for the single selected file, for example
    	// "/Proj/scan.tif" with spinner 3 becomes "/Proj/scan.tif?page=3".
    	mPageSpinner.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (mEnableSpinnerTextModifyEvent) {
					mEnableSpinnerTextModifyEvent = false;
					try {
						if (mEnableFileTextModifyEvent) {
							List selectionList = getTreeSelectionList();
							if (selectionList.size() == 1) {
								IFile file = (IFile)selectionList.get(0);
								String text = mPageSpinner.getText();
								mFileText.setText(getFilePathString(file, useAbsolutePath()) + PAGE_SUFFIX + text);
							}
						}
					} finally {
						mEnableSpinnerTextModifyEvent = true;	
					}
				}
			}
		});

    	// Orders the checkbox and spinner for the multiplePages mode, then hides the whole row so
    	// it takes no space until setupPageSelectionComposite reports several pages.
    	checkMultiplePagesNeeded();
    	changePageSelectionCompositeVisibility(false);
	}

	/**
	 * Setting exclude removes the hidden row from the GridLayout calculation; the parent's deep
	 * layout then reclaims or restores its space.
	 */
	private void changePageSelectionCompositeVisibility(boolean visible) {
		mPageSelectionComposite.setVisible(visible);
		((GridData) mPageSelectionComposite.getLayoutData()).exclude = !visible;
        mPageSelectionComposite.getParent().layout(true, true);
	}

	/**
	 * The spinner's maximum becomes the page count, and a larger current value is clamped, so 5
	 * with a count of 3 becomes 3. It does nothing before the spinner is created.
	 */
	private void setPageSelectionLimit(int pageCount) {
		if (mPageSpinner != null) {
		    mPageSpinner.setMaximum(pageCount);
            if (mPageSpinner.getSelection() > pageCount) {
            	mPageSpinner.setSelection(pageCount);
            }
        }
	}

    /**
     * Releases the current preview and nulls the field so paint and later calls see no image. A
     * second call is harmless.
     */
    private void disposePreviewImage() {
		if (mPreviewImage != null && !mPreviewImage.isDisposed()) {
             mPreviewImage.dispose();
             mPreviewImage = null;
         }
	}

	/**
	 * A missing splitter value makes getInt throw NumberFormatException, which is ignored; zero or
	 * less also keeps the initial 50% position. The show-all state is replayed as a selection
	 * event so the filter and tree input update as if the user had clicked.
	 */
	private void applySettings() {
		IDialogSettings settings = getDialogBoundsSettings();
		
		if (mShowPreview) {
	        try {
	            int splitterPosition = settings.getInt("splitterPosition");
	            if (splitterPosition > 0) {
	                FormData sashData = (FormData) mPreviewSplitter.getLayoutData();
	                sashData.left = new FormAttachment(0, splitterPosition);
	                mPreviewSplitter.setLayoutData(sashData);
	                mPreviewSplitter.getParent().layout();
	            }
	        } catch (NumberFormatException ignore) {
	            // Ignore
	        }
		}
		
        if (mShowAllButton != null) {
            boolean checked = settings.getBoolean("showAllChecked");
            mShowAllButton.setSelection(checked);
            mShowAllButton.notifyListeners(SWT.Selection, null);
        }
	}

	/**
	 * Saves the sash offset, the show-all state and the last directory before closing. An
	 * undragged sash still has its 50% attachment with offset 0, so it saves 0 and the next open
	 * keeps the default. A sash dragged to x = 320 saves 320.
	 */
	@Override
	public boolean close() {
		IDialogSettings settings = getDialogBoundsSettings();

		if (mShowPreview) {
			FormData sashData = (FormData) mPreviewSplitter.getLayoutData();
			int splitterPosition = sashData.left.offset;
			settings.put("splitterPosition", splitterPosition);
		}
		
		if (mShowAllButton != null) {
			settings.put("showAllChecked", String.valueOf(mShowAllButton.getSelection()));
		}

		saveLastSelectedDirectory(settings);

		return super.close();
	}

	/**
	 * Nothing is written when no directory was recorded, so a previous value survives.
	 */
	private void saveLastSelectedDirectory(IDialogSettings settings) {
		if (mLastSelectedDirectory != null) {
			settings.put(LAST_SELECTED_DIRECTORY_KEY, mLastSelectedDirectory);
		}
	}

	private String readLastSelectedDirectory(IDialogSettings settings) {
		return settings.get(LAST_SELECTED_DIRECTORY_KEY);
	}
	
	/**
	 * Restores the remembered folder only when no file was preselected. Values such as "P/Proj" or
	 * "F/Proj/images" are split into a type letter and the text after the slash. The length check
	 * skips "R/" for the workspace root, and other type letters are ignored. The chosen container
	 * is selected and expanded one level.
	 */
	private void selectLastSelectedDirectory() {
		if (mSelectedList.size() > 0 || mLastSelectedDirectory == null || mLastSelectedDirectory.length() < 3) {
			return;
		}
		
		Resource resource = null;
		switch (mLastSelectedDirectory.charAt(0)) {
		case 'P': // IProject
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(mLastSelectedDirectory.substring(2)); 
			if (project instanceof Resource) {
				resource = (Resource) project;
			}
			break;
		case 'F': // IFolder
			IFolder folder = ResourcesPlugin.getWorkspace().getRoot().getFolder(getPathFromString(mLastSelectedDirectory.substring(2))); 
			if (folder instanceof Resource) {
				resource = (Resource) folder;
			}
			break;
		default:
			break;
		}
		
		if (resource != null) {
        	StructuredSelection selection = new StructuredSelection(resource); 
			mViewer.setSelection(selection);
			mViewer.expandToLevel(selection.getFirstElement(), 1);
		}
	}

	/**
	 * Without a preview the tree sits alone in the grid, sized about 60 characters wide and 18
	 * lines high.
	 */
	private Composite createTreeNoPreview(Composite composite) {
        createTreeViewer(composite);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = convertWidthInCharsToPixels(60);
        data.heightHint = convertHeightInCharsToPixels(18);
        mFilteredTree.setLayoutData(data);
        mViewer.getTree().setFont(composite.getParent().getFont());
        return composite;
	}

	/**
	 * With a preview a FormLayout is used. The sash is created first because both the tree and the
	 * canvas attach their edges to it.
	 */
	private Composite createTreeWithPreview(Composite parent) {
		Composite composite = new Composite(parent, SWT.BORDER);
		composite.setLayout(new FormLayout());
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Sash sash = createSash(composite);
		createTreeViewer(composite);
		setupTreeViewer(sash);
		createPreviewCanvas(composite, sash);
		return composite;
	}

	/**
	 * The canvas fills everything right of the sash and stays hidden until an image arrives. The
	 * error label shares that area, anchored at half height, to show status and error text
	 * instead.
	 */
	private void createPreviewCanvas(Composite composite, Sash sash) {
		mPreviewCanvas = new Canvas(composite, SWT.NONE);
		FormData previewData = new FormData();
		previewData.left = new FormAttachment(sash, 0);
		previewData.right = new FormAttachment(100, 0);
		previewData.top = new FormAttachment(0, 0);
		previewData.bottom = new FormAttachment(100, 0);
		mPreviewCanvas.setLayoutData(previewData);
		mPreviewCanvas.addPaintListener(new PaintListener() {
			
			@Override
			public void paintControl(PaintEvent e) {
             // Scales to fit the canvas but never enlarges, then centres the result. For an 800 ×
             // 1000 image in a 400 × 400 canvas, scaleX is 0.5 and scaleY 0.4, so the scale is
             // 0.4. That draws 320 × 400 at x 40, y 0 over a white rectangle.
             if (mPreviewImage != null) {
                 Rectangle previewBounds = mPreviewImage.getBounds();
                 Point canvasSize = mPreviewCanvas.getSize();
                 double scaleX = canvasSize.x / (double) previewBounds.width;
                 double scaleY = canvasSize.y / (double) previewBounds.height;
                 double scale = Math.min(1.0, Math.min(scaleX, scaleY));
                 int destWidth = (int)(scale * previewBounds.width);
                 int destHeight = (int)(scale * previewBounds.height);
                 int destX = (canvasSize.x - destWidth) / 2;
                 int destY = (canvasSize.y - destHeight) / 2;
                 e.gc.setAntialias(SWT.ON);
                 e.gc.setBackground(e.display.getSystemColor(SWT.COLOR_WHITE));
                 e.gc.fillRectangle(destX, destY, destWidth, destHeight);
                 e.gc.drawImage(mPreviewImage, 0, 0, previewBounds.width, previewBounds.height, destX, destY, destWidth, destHeight);
             }
			}
		});
		mPreviewCanvas.setVisible(false);
		
		mPreviewErrorLabel = new Label(composite, SWT.WRAP | SWT.CENTER);
		previewData = new FormData();
		previewData.left = new FormAttachment(sash, 0);
		previewData.right = new FormAttachment(100, 0);
		previewData.top = new FormAttachment(50, 0);
		mPreviewErrorLabel.setLayoutData(previewData);
	}

	/**
	 * The tree spans from the left edge to the sash, with a preferred size of 60 characters by 18
	 * lines.
	 */
	private void setupTreeViewer(Sash sash) {
		FormData treeData = new FormData();
		treeData.left = new FormAttachment(0, 0);
		treeData.right = new FormAttachment(sash, 0);
		treeData.top = new FormAttachment(0, 0);
		treeData.bottom = new FormAttachment(100, 0);
        treeData.height = convertHeightInCharsToPixels(18);
        treeData.width = convertWidthInCharsToPixels(60);
		mFilteredTree.setLayoutData(treeData);
	}

	/**
	 * The sash starts at 50% of the width. After a drag, its left edge becomes an absolute pixel
	 * offset from the left, which close later saves; moves that end at the current x are ignored.
	 */
	private Sash createSash(Composite composite) {
		mPreviewSplitter = new Sash(composite, SWT.VERTICAL);
		FormData sashData = new FormData();
		sashData.left = new FormAttachment(50, 0);
		sashData.top = new FormAttachment(0, 0);
		sashData.bottom = new FormAttachment(100, 0);
		mPreviewSplitter.setLayoutData(sashData);
		mPreviewSplitter.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event e) {
				Rectangle sashRect = mPreviewSplitter.getBounds();
				if (e.x != sashRect.x) {
					sashData.left = new FormAttachment(0, e.x);
			        composite.layout();
				}
			}
		});
		return mPreviewSplitter;
	}

	@Override
     protected TreeViewer createTreeViewer(Composite parent) {
        int style = mAllowMultiple ? SWT.MULTI : SWT.SINGLE;
        if (!mShowPreview) {
        	style |= SWT.BORDER;
        }

        PatternFilter filter = new PatternFilter();
        filter.setIncludeLeadingWildcard(true);

        mFilteredTree = new FilteredTree(parent, style, filter, true, true);
		mFilteredTree.setInitialText(Messages.getString("WorkspaceFileDialog.FilteredTree.FilterMessage"));
        mViewer = mFilteredTree.getViewer();
        
		initTreeViewer();

        mViewer.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                ISelection selection = event.getSelection();
                if (selection instanceof IStructuredSelection) {
                    Object item = ((IStructuredSelection) selection).getFirstElement();
                    // if item is a file, call okPressed only if there isn't an error
                    if (item instanceof IFile && mStatus.isOK()) {
                        okPressed();
                    } else {
                        if (mViewer.getExpandedState(item))
                            mViewer.collapseToLevel(item, 1);
                        else
                            mViewer.expandToLevel(item, 1);
                    }
                }
            }
        });

        // Only the first ISelection among the initial elements is applied and expanded; later ones
        // are ignored.
        List sel = getInitialElementSelections();
        if (sel != null) {
            for (Object o : sel) {
                if (o instanceof ISelection) {
                    ISelection s = (ISelection) o;
                    mViewer.setSelection(s, true);
                    if (s instanceof StructuredSelection) {
                    	mViewer.expandToLevel(((StructuredSelection) s).getFirstElement(), 1);
                    }
                    break;
                }
            }
        }

        return mViewer;
    }

     @Override
	protected ISelectionChangedListener getTreeSelectionChangedListener() {
		return new ISelectionChangedListener() {

             @Override
             public void selectionChanged(SelectionChangedEvent event) {
            	 if (mEnableViewerSelectionEvent) {
            		 WorkspaceFileDialogPage.this.onSelectionChanged();
            	 }
             }
         };
     }

     /**
      * Rebuilds mSelectedList to keep a stable order. Files still selected stay first in their old
      * order, then newly selected files follow in tree order, and non-files are skipped. The text
      * field is rewritten from this list, and listeners and the last-directory record are updated.
      */
     private void onSelectionChanged() {
         List<IFile> previous = mSelectedList;
         mSelectedList = new ArrayList<IFile>();
         mFileTextEdited = false;
         List selectionList = getTreeSelectionList();
         StringBuilder fileTextString = new StringBuilder();
         for (IFile f : previous) {
        	 if (selectionList.contains(f)) {
        		 mSelectedList.add(f);
        	 }
         }

         for (Object f : selectionList) {
        	 if (f instanceof IFile && !previous.contains(f)) {
        		 mSelectedList.add((IFile) f);
        	 }
         }
         
         // If only folders or projects are selected, it returns here: the list is already empty,
         // but the text field, listeners and last directory are left unchanged.
         if (!selectionList.isEmpty() && mSelectedList.isEmpty()) {
        	 return;
         }
         
         // The page row stays visible only for exactly one image file.
         if (mPageSelectionComposite != null) {
        	 if (mPageSelectionComposite.isVisible()) {
        	     if (mSelectedList.size() != 1 || !WorkbenchResourceType.IMAGE.equals(WorkbenchResourceType.getResourceType(mSelectedList.get(0)))) {
        	         changePageSelectionCompositeVisibility(false);
        	     }
        	 }
         }

         for (IFile file : mSelectedList) {
			if (fileTextString.length() > 0) {
			    fileTextString.append(FILE_DELIMITER);
			}
			fileTextString.append(getPathString(getFilePath(file, useAbsolutePath())));
		}
         // Skipped while the change comes from typing, so the user's text is not overwritten. A
         // fresh single selection resets the page row to all pages before the bare path is
         // written. setText then re-enters fileTextModified, which refreshes status and preview.
         if (mEnableFileTextModifyEvent) {
        	 if (selectionList.size() == 1 && mPageSelectionComposite != null && mPageSelectionComposite.getVisible()) {
        	     if (!mAllPagesCheckBox.getSelection()) {
        	         mAllPagesCheckBox.setSelection(true);
        	     	 mPageSpinnerComposite.setVisible(false);
        	     }
        	     checkMultiplePagesNeeded();
        	 }
        	 
             mFileText.setText(fileTextString.toString());
         }
         // Listeners receive mSelectedList itself, not a copy.
         for (SelectionChangedListener selectionChangedListener : mSelectionChangedListeners) {
        	 selectionChangedListener.selectionChanged(mSelectedList);
         }
         setLastSelectedDirectory();
     }

	/**
	 * Records the parent of the first selected element in Resource.toString form. This happens
	 * only with a WorkbenchContentProvider and a resource parent, so other content providers never
	 * update it.
	 */
	private void setLastSelectedDirectory() {
		Object selection = mViewer.getStructuredSelection().getFirstElement();
		if (mContentProvider instanceof WorkbenchContentProvider) {
			if (selection != null) {
				Object parent = ((WorkbenchContentProvider)mContentProvider).getParent(selection);
				 if (parent instanceof Resource) {
					 mLastSelectedDirectory = ((Resource)parent).toString();
				 }
			}
		 }
	}

     /**
      * In single-page mode the checkbox is hidden, unchecked and moved after the spinner, and the
      * spinner is always shown with no left margin. Otherwise the checkbox comes first with a
      * 5-pixel margin. The spinner's visibility in multi-page mode is left to the callers.
      */
     private void checkMultiplePagesNeeded() {
		if (!mMultiplePages) {
 			mAllPagesCheckBox.setVisible(false);
 			mAllPagesCheckBox.setSelection(false);
 			mAllPagesCheckBox.moveBelow(mPageSpinnerComposite);
 			mPageSpinnerComposite.setVisible(true);
 			
 			GridLayout layout = (GridLayout) mPageSelectionComposite.getLayout();
 			layout.marginLeft = 0;
 		} else {
 			mAllPagesCheckBox.setVisible(true);
 			mAllPagesCheckBox.moveAbove(mPageSpinnerComposite);
 			GridLayout layout = (GridLayout) mPageSelectionComposite.getLayout();
 			layout.marginLeft = 5;
 		}
	}

	@Override
	public void updateErrorStatus(String message) {
		if (message != null) {
            Status status = new Status(IStatus.ERROR, PlatformUI.PLUGIN_ID, IStatus.ERROR, message, null);
			updateStatus(status);
			mStatus = status;
		}
	}

	/**
	 * Listeners are kept in registration order and are never removed.
	 */
	public void addSelectionChangedListener(SelectionChangedListener selectionChangedListener) {
		mSelectionChangedListeners.add(selectionChangedListener);
	}

	/**
	 * Creates the label and file field below the tree. The label is plural when several files may
	 * be chosen.
	 */
	protected void createFileControl(Composite parent) {
    	Composite composite = new Composite(parent, SWT.NONE);
    	composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    	GridLayout layout = new GridLayout(2, false);
    	layout.marginLeft = 5;
    	layout.marginRight = 5;
    	layout.marginTop = 0;
    	layout.marginBottom = 5;
    	composite.setLayout(layout);
    	
        Label fileLabel = new Label(composite, SWT.NONE);
        if (mAllowMultiple) {
            fileLabel.setText(Messages.getString("WorkspaceFileDialog.FILE_NAMES"));
        } else {
            fileLabel.setText(Messages.getString("WorkspaceFileDialog.FILE_NAME"));
        }
        mFileText = new Text(composite, SWT.BORDER);
        mFileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The guard is cleared for the whole fileTextModified run and restored in finally, so
        // handlers triggered from there cannot rewrite the text.
        mFileText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				if (mEnableFileTextModifyEvent) {
					mEnableFileTextModifyEvent = false;
					try {
						fileTextModified(mFileText.getText());
					} finally {
						mEnableFileTextModifyEvent = true; 
					}
				}
			}
		});
        // Only real key presses mark the text as edited; setText from code does not, so
        // programmatic text is not re-parsed by validateFileText.
        mFileText.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				mFileTextEdited = true;
			}
			public void keyReleased(KeyEvent e) {
			}
		});
        // Preloaded paths are treated as edited so validateFileText turns them into mSelectedList,
        // which selectItemsInTree then mirrors into the tree.
        if (mFileTextContent != null && mFileTextContent.length() > 0) {
        	mFileText.setText(mFileTextContent);
        	mFileTextEdited = true;
        	validateFileText();
        	selectItemsInTree();
        }
    }

	/**
	 * Mirrors typed text into the page controls when the row is visible and the text holds a
	 * single entry. "?page=N" unchecks all pages and sets the spinner to N, using 0 if N is not a
	 * number. A bare path checks all pages when allowed and resets the spinner. It is skipped
	 * while a spinner handler is writing the text.
	 */
	private void selectPageSpinnerValue() {
        if (mPageSelectionComposite != null && mPageSelectionComposite.getVisible()) {
         	String[] files = parseFilesFromText();
            if (files.length == 1) {
            	String fileString = files[0];
                if (mEnableSpinnerTextModifyEvent) {
	                if (fileString.contains(PAGE_SUFFIX)) {
	                	if (mAllPagesCheckBox.getSelection()) {
	                		mAllPagesCheckBox.setSelection(false);
	                    	mPageSpinnerComposite.setVisible(true);
	                	}
	                    String pageSuffix = fileString.substring(fileString.indexOf(PAGE_SUFFIX) + PAGE_SUFFIX.length());
	                    int page = 0;
	                    try {
	                        page = Integer.parseInt(pageSuffix);
	                    } catch (NumberFormatException e) {
	                    	// ignore
	                    }
	                    mPageSpinner.setSelection(page);
	                } else {
                        if (mMultiplePages && !mAllPagesCheckBox.getSelection()) {
                        	mAllPagesCheckBox.setSelection(true);
                        	mPageSpinnerComposite.setVisible(false);
                        }
	                    mPageSpinner.setSelection(0);
	                }
                }
            }
        }
	}

	/**
	 * Selects mSelectedList in the tree with the selection listener off, so the tree follows the
	 * text without rewriting it.
	 */
	private void selectItemsInTree() {
		if (mViewer != null) {
			mEnableViewerSelectionEvent = false;
			mViewer.setSelection(new StructuredSelection(mSelectedList));
			mEnableViewerSelectionEvent = true;
		}
	}

	@Override
	protected Label createMessageArea(Composite composite) {
		
		if (mWizardId == null) {
	        Label label = new Label(composite, SWT.WRAP);
	        label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	        label.setText(getMessage());
	        label.setFont(composite.getFont());
	        
	        return label;
		} else {
	        Composite newComp = new Composite(composite, SWT.NONE);
			GridLayout gl = new GridLayout(2, false);
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			newComp.setLayout(gl);
			newComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	        
	        Label label = new Label(newComp, SWT.WRAP);
	        label.setText(getMessage());
	        label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	        label.setFont(composite.getFont());
	        
	        Button createNewButton = new Button(newComp, SWT.PUSH);
	        createNewButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        	createNewButton.setText(Messages.getString("WorkspaceFileDialog.CREATE_NEW"));
        	createNewButton.addSelectionListener(new SelectionListener() {
        		
        		public void widgetSelected(SelectionEvent e) {
                    openWizard(mWizardId);
        		}
        		
        		public void widgetDefaultSelected(SelectionEvent e) {
        		}
        	});
        	
	        return label;
		}
	}
 
	/**
	 * Opens the registered new-file wizard for the id without opening an editor. The target
	 * container is the tree selection, else mFirstVisible, else the default container, else null.
	 * On OK the created file becomes the only selection, and the tree listener then rewrites the
	 * text. A missing wizard, a wizard of another class or any other failure is logged, not shown.
	 */
	private void openWizard(String id) {
		
		@SuppressWarnings("restriction")
		IWizardDescriptor descriptor = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(id);
     	try
     	{
     		if (descriptor == null) {
     			throw new Exception(Messages.getString("WorkspaceFileDialog.WIZARD_NOT_FOUND"));
     		}
     		SimpleNewFileWizard wizard = (SimpleNewFileWizard) descriptor.createWizard();
     		wizard.setOpenEditor(false);
     		IStructuredSelection wizardContainer;
     		if (mViewer == null || mViewer.getSelection().isEmpty()) {
     			if (mFirstVisible != null) {
     				wizardContainer = new StructuredSelection(mFirstVisible);
     			} else if (mDefaultContainerForNewResources != null) {
     				wizardContainer = new StructuredSelection(mDefaultContainerForNewResources);
     			} else {
     				wizardContainer = null;
     			}
     		} else {
     			wizardContainer = (IStructuredSelection)mViewer.getSelection();
     		}
     		
     		wizard.init(PlatformUI.getWorkbench(), wizardContainer);
     		WizardDialog wDialog = new WizardDialog(getShell(), wizard);
     		
			if (wDialog.open() == Window.OK) {
				IFile newFile = wizard.getCreatedFile();
				mSelectedList.clear();
				mSelectedList.add(newFile);
				mViewer.setSelection(new StructuredSelection(mSelectedList));
			}
     	} catch (Exception ex) {
     		CommonPlugin.logError(getClass(), ex.getLocalizedMessage(), ex);
     	}
 	}

	/**
	 * Order matters: the text is stored, then updateOKStatus validates it (refilling
	 * mSelectedList) and refreshes the preview. Only then can the tree and spinner be synced to
	 * the validated list.
	 */
	protected void fileTextModified(String text) {
        mFileTextContent = text;
        updateOKStatus();
        selectItemsInTree();
        selectPageSpinnerValue();
	}

	/**
	 * The show-all toggle widens or narrows the filter and reloads the tree input, resetting
	 * mFirstVisible so the filter records a new first resource. The absolute-path checkbox exists
	 * only when relative paths are preferred; toggling it rewrites the text in the other path
	 * form.
	 */
	protected void createShowAllControls(Composite parent) {
	    	Composite composite = new Composite(parent, SWT.NONE);
	    	composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    	GridLayout layout = new GridLayout(2, false);
	    	layout.marginLeft = 5;
	    	layout.marginRight = 5;
	    	layout.marginTop = 0;
	    	layout.marginBottom = 0;
	    	composite.setLayout(layout);
	        mShowAllButton = new Button(composite, SWT.CHECK);
	        mShowAllButton.setText(mFileFilter.getShowAllButtonLabel());
	        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
            mShowAllButton.setLayoutData(layoutData);
	        mShowAllButton.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e) {
	                mFileFilter.showAll(((Button) e.getSource()).getSelection());
	                mFirstVisible = null;
	                mViewer.setInput(mInput);
	            }
	        });
	        if (preferRelativePathForModels()) {
		        mUseAbsolutePathButton = new Button(composite, SWT.CHECK);
		        mUseAbsolutePathButton.setText(Messages.getString("WorkspaceFileDialog.USE_ABSOLUTE_PATH"));
		        layoutData = new GridData(GridData.FILL_HORIZONTAL);
		        mUseAbsolutePathButton.setLayoutData(layoutData);
		        mUseAbsolutePathButton.addSelectionListener(new SelectionAdapter() {
		            public void widgetSelected(SelectionEvent e) {
		                onSelectionChanged();
		            }
		        });
	        }
	    }

    public String getFileText() {
        return mFileTextContent;
    }

    /**
     * Drops the first segment, the project, from the resolved path, so "/Proj/dir/a.png" yields
     * "dir/a.png".
     */
    public String getRelativeFilename() {
   	 	String absoluteFileName = getFileText();
   	 	IPath pathFromString = getPathFromString(absoluteFileName);
   	 	if (pathFromString != null) {
			return pathFromString.removeFirstSegments(1).toString();
   	 	}
   	 	return "";
    }
    
    /**
     * Resolves the text to a workspace file and strips the project segment when that file lies in
     * the filter's root project. With no filter the path stays absolute. The result is then
     * converted to an MText document name.
     */
    public DocumentName getResourceName() {
   	 	IProject rootProject = mFileFilter == null ? null : mFileFilter.getRootProject();
   	 	String absoluteFileName = getFileText();
   	 	IPath path = getPathFromString(absoluteFileName);
   	 	IFile file = getResourceFile(path);
   	 	if (file.getProject().equals(rootProject)) {
   	 		path = path.removeFirstSegments(1);
   	 	}
   	 	return DocumentName.fromResourceName(PathUtil.toMTextPath(path, true));
    }
    
    /**
     * The path form follows the "forceModelAbsolutePath" preference, not the absolute-path
     * checkbox.
     */
    public DocumentName[] getResourceNames() {
   	 List<DocumentName> result = new ArrayList<DocumentName>();
   	 final IPreferenceStore preferenceStore = CommonPlugin.getInstance().getPreferenceStore();
   	 boolean forceAbsolute = preferenceStore.getBoolean("forceModelAbsolutePath");
   	 for (IFile file : mSelectedList) {
   		 IPath path = getFilePath(file, forceAbsolute);
   		 result.add(DocumentName.fromResourceName(PathUtil.toMTextPath(path, true)));
   	 }
   	 return result.toArray(new DocumentName[result.size()]);
    }
    
    public String getResourceFileName() {
   	    return getResourceFileName(true);
    }
    
    /**
     * Defaults to keeping any file extension.
     */
    public String getResourceFileName(boolean allowRelativePath) {
   	 return getResourceFileName(allowRelativePath, false);
    }
    
    /**
     * Empty text gives "". A checked absolute-path box forces absolute names whatever
     * allowRelativePath says. The allowed resource types are handed to PathUtil so it can resolve
     * names per type.
     */
    public String getResourceFileName(boolean allowRelativePath, boolean removeFileExtension) {
   	 	IProject rootProject = mFileFilter == null ? null : mFileFilter.getRootProject();
   	 	String absoluteFileName = getFileText();
	    if (StringUtilities.isEmpty(absoluteFileName)) {
	  	    return "";
	    }

	    List<WorkbenchResourceType> allowedResourceTypes = null;
	    if (mFileFilter instanceof ResourceTypeFileDialogFilter) {
	    	ResourceTypeFileDialogFilter resourceTypeFileFilter = (ResourceTypeFileDialogFilter)mFileFilter;
	    	allowedResourceTypes = resourceTypeFileFilter.getAllowedResourceTypes();
	    }
	    
	    boolean useAbsolutePath = useAbsolutePath();
	    return PathUtil.getResourceFileName(rootProject, absoluteFileName, allowedResourceTypes, useAbsolutePath ? false : allowRelativePath, removeFileExtension, FILE_DELIMITER, !useAbsolutePath);
   	 }

    /**
     * Resolves a full workspace path such as "/Proj/a.png" from the workspace root.
     */
    private IFile getResourceFile(IPath path) {
   	    IWorkspace workspace= ResourcesPlugin.getWorkspace();
   	    IWorkspaceRoot root= workspace.getRoot();
        IFile file= root.getFile(path);
        return file;
   	}
   
   	@Override
   	protected void okPressed() {
         List<String> invalidFiles = validateFileText();
         if (invalidFiles != null && !invalidFiles.isEmpty()) {
             MessageBox errorBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
             errorBox.setText(Messages.getString("WorkspaceFileDialog.ERROR_DIALOG_TITLE"));
             String errorText = Messages.getString("WorkspaceFileDialog.FILE_NOT_FOUND") + ":\n";
             for (String file : invalidFiles) {
             	errorText += file +"\n";
             }
             errorBox.setMessage(errorText);
             errorBox.open();
             return;
         }
    	 if (mShowAllButton != null && mShowAllButton.getSelection() && isUpdateProjectReferences()) {
     	  	try {
				IProject rootProject = mFileFilter == null ? null : mFileFilter.getRootProject();
				if (rootProject != null) {
					WorkspaceResourceUtils.addReferencedFilesProjects(rootProject, mSelectedList);
				}
			} catch (CoreException e) {
				CommonPlugin.logError(getClass(), "Adding new referenced project failed.", e);
                CommonPlugin.errorMessage(getClass(), Messages.getString("WorkspaceFileDialog.ERROR_DIALOG_TITLE"), e.getLocalizedMessage());
			}
   	    }
        super.okPressed();
   	}
   
   	private boolean isUpdateProjectReferences() {
   		if (mFileFilter != null && mFileFilter.isUpdateProjectReferences() )  {
   			return true;
   		}
		return false;
	}

	/**
	 * Returns null when the text was not typed, which callers treat as valid. Otherwise
	 * mSelectedList is rebuilt from the entries and the unknown names are returned. The page
	 * suffix is removed only when there is a single entry. An allowed URL ends the check early,
	 * leaving later entries unchecked. Because the list refills as it goes, the first valid file's
	 * project becomes the resolution context for later entries.
	 */
	private List<String> validateFileText() {
        List<String> result = null;
        if (mFileTextEdited) {
            mSelectedList.clear();
            String[] files = parseFilesFromText();
            if (files.length == 1) {
               	String fileString = files[0];
                if (fileString.contains(PAGE_SUFFIX)) {
                	files[0] = fileString.substring(0, fileString.indexOf(PAGE_SUFFIX));
                }
            }

            result = new ArrayList<String>();
            IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();
            for (int i = 0; i < files.length; i++) {
                String fileText = files[i];
                if (mAllowUrl && EclipseUtils.isUrl(fileText)) {
                    return result;
                }
                IFile file;
                try {
                    IPath filePath = getPathFromString(fileText);
                    file = wsRoot.getFile(filePath);
                } catch (IllegalArgumentException e) {
                    file = null;
                }
                if (file == null || !file.exists()) {
                    result.add(fileText);
                } else {
                    mSelectedList.add(file);
                }
            }
        }
        return result;
    }

    /**
     * Empty text yields one empty entry, not an empty array.
     */
    private String[] parseFilesFromText() {
    	return mFileTextContent.split(FILE_DELIMITER);
	}

    @Override
    public void updateOKStatus() {
   	 boolean isOK;
   	 if (mFileTextContent != null && mFileTextContent.length() > 0) {
       	 List<String> invalidateFileNames = validateFileText();
       	 isOK = invalidateFileNames == null || invalidateFileNames.isEmpty();
   	 } else {
   		 isOK = mAllowEmpty;
   	 }
   	 
	    if (isOK) {
	   	 mStatus = new Status(IStatus.OK, PlatformUI.PLUGIN_ID, IStatus.OK, "", null);
	    } else {
	   	 mStatus = new Status(IStatus.ERROR, PlatformUI.PLUGIN_ID, IStatus.ERROR, getNoFileSelectedMessage(), null);
	    }
	    if (mShowPreview) {
	        updatePreview();
	    }
	    updateStatus(mStatus);
   }

    protected String getNoFileSelectedMessage() {
	    return Messages.getString("WorkspaceFileDialogPage.NO_FILE_SELECTED_ERROR");
    }

    @Override
    public void computeResult() {
        setResult(mSelectedList);
    }

    /**
     * Turns typed text into a workspace path, first trying to resolve it as an MText resource
     * name. The context project is the first selected file's project, or else the filter's root
     * project. Absolute names resolve with no folder; relative ones resolve inside that project.
     * With no project, or when nothing resolves, the text is converted unchanged.
     */
    private IPath getPathFromString(String fileText) {
		IProject actualProject;
		if (mSelectedList.isEmpty()) {
			actualProject = mFileFilter == null ? null : mFileFilter.getRootProject();
		} else {
			IFile lastSelectedFile = mSelectedList.get(0);
			actualProject = lastSelectedFile.getProject();
		}
		
   		if (actualProject != null) {
	    	try {
	    		DocumentName fromResourceName = DocumentName.fromResourceName(fileText);
	    		DocumentName fileDocumentName = PathUtil.toDocumentName(Path.fromOSString(PathUtil.toWorkspacePath(fileText)));
	    		FolderName rootProjectName = FolderName.fromProjectName(actualProject.getName(), true);
	    		FolderName folderName;
	    		DocumentName resourceName;
	    		if (fileDocumentName.isAbsolute()) {
	    			folderName = null;
	    			resourceName = fileDocumentName;
	    		} else {
	    			folderName = rootProjectName;
	    			resourceName = fileDocumentName;
	    		}
	    		if (fromResourceName != null) {
	        		IResourceProvider provider = CommonPlugin.getWorkbenchResourceProvider();
   	    		
	    		    String resultText = null;
	    		    DocumentName name = null;
	    		    boolean wasResolveWithType = false;
	    		    // Each allowed type is tried in order and the first hit wins, with that type's
	    		    // default extension added. wasResolveWithType is set even when resolving
	    		    // throws, so the image fallback runs only when the filter names no usable
	    		    // type.
	    		    if (mFileFilter instanceof ResourceTypeFileDialogFilter) {
	    		    	ResourceTypeFileDialogFilter resourceTypeFileFilter = (ResourceTypeFileDialogFilter)mFileFilter;
	    		    	List<WorkbenchResourceType> allowedResourceTypes = resourceTypeFileFilter.getAllowedResourceTypes();
	    		    	if (allowedResourceTypes != null) {
		    		    	for (WorkbenchResourceType workbenchResourceType : allowedResourceTypes) {
		    		    		if (workbenchResourceType != null) {
		    		    			ResourceType resourceType = workbenchResourceType.getResourceType();
		    		    			try {
		    		    				name = provider.resolveResourceName(folderName, resourceName, resourceType);
		    		    			} catch (ProviderException e) {
		    		    				// Fortsetzen mit nächstem Typ.
		    		    			}
		    		    			wasResolveWithType = true;
		    		    			if (name != null) {
		    	    					resultText = resourceType.appendDefaultExtension(name.getFullName(), false);
		    	    					break;
		    	    				}
		    		    		}
		    		    	}
	    		    	}
	    		    }
	    		    
	    		    if (!wasResolveWithType) {
		    			try {
		    	            // Fallback resolves the name as an IMAGE, always relative to the
		    	            // context project.
		    	            name = provider.resolveResourceName(rootProjectName, resourceName, ResourceType.IMAGE);
		    	            if (name != null) {
		    	            	resultText = name.getFullName();
		    	            }
						} catch (ProviderException e) {
						}
				    }
	    		    if (resultText != null) {
	        			fileText = resultText;
	        		}
	        	}
	    	} catch (InvalidFolderNameException e) {
			}
   		}
   		
       	return Path.fromOSString(PathUtil.toWorkspacePath(fileText));
     }

    @Override
	protected Status getStatus() {
		return mStatus;
	}
	
	/**
	 * Runs on the UI thread. It accepts the image only if the counter still matches, the preview
	 * controls exist, and the previous image is disposed first. It then swaps canvas and label: an
	 * image shows the canvas, and null shows the label with the message. It returns false on
	 * rejection so the caller can dispose the image it created.
	 */
	private boolean setPreviewImage(Image previewImage, String message, int updateCounter) {
        if (mPreviewErrorLabel != null && mPreviewCanvas != null) {
            boolean result = false;
            if (mPreviewUpdateCounter == updateCounter) {
                disposePreviewImage();
                mPreviewImage = previewImage;
                result = true;
                mPreviewErrorLabel.setText(message);
                mPreviewErrorLabel.getParent().layout(true);
                if (previewImage != null) {
                    if (mPreviewCanvas.isVisible()) {
                        mPreviewCanvas.redraw();
                    } else {
                        mPreviewErrorLabel.setVisible(false);
                        mPreviewCanvas.setVisible(true);
                        mPreviewCanvas.getParent().layout();
                    }
                } else if (mPreviewCanvas.isVisible()) {
                    mPreviewCanvas.setVisible(false);
                    mPreviewErrorLabel.setVisible(true);
                    mPreviewErrorLabel.getParent().layout();
                }
            }
            return result;
        }
        return false;
    }
	
	/**
	 * Called from the preview threads. The SWT Image is created on the UI thread and disposed
	 * unless setPreviewImage took ownership, including when that call throws. Nothing happens once
	 * the shell is gone.
	 */
	private void setPreviewImageData(final ImageData previewData, final String errorMessage, final int updateCounter) {
        CommonPlugin.asyncExec(new Runnable() {
            @Override
            public void run() {
                if (previewData == null) {
                    setPreviewImage(null, errorMessage, updateCounter);
                } else {
                    final Shell shell = getShell();
                    if (shell != null && !shell.isDisposed()) {
                        Image image = new Image(shell.getDisplay(), previewData);
                        boolean setResult = false;
                        try {
                            setResult = setPreviewImage(image, errorMessage, updateCounter);
                        } finally {
                            if (!setResult) {
                                image.dispose();
                            }
                        }
                    }
                }
            }
        });
    }
	
	/**
	 * Bumping the counter first makes any running job stale. Only the first of several entries is
	 * previewed. "/Proj/a.tif?page=2" is split into "/Proj/a.tif" and suffix "?page=2", which
	 * loadPreview appends to the reference. A missing file or a bad path ends with an invalid-file
	 * message. Images and document-like files start a new thread with a loading caption; other
	 * types clear the pane.
	 */
	private void updatePreview() {
		mPreviewUpdateCounter++;
		String fileName = getFileText();
		
	    if (fileName != null && fileName.contains(FILE_DELIMITER)) {
            String[] files = parseFilesFromText();
            if (files.length > 1) {
            	fileName= files[0];
            }
        }
	    
		if (fileName == null || fileName.length() <= 0 || mAllowUrl && EclipseUtils.isUrl(fileName)) {
			setPreviewImage(null, "", mPreviewUpdateCounter);
			return;
		}
		
		boolean invalidPath = true;
		try {
			String pageSuffix = "";
			if (fileName.contains(PAGE_SUFFIX)) {
			    pageSuffix = fileName.substring(fileName.indexOf(PAGE_SUFFIX));
			    fileName = fileName.substring(0, fileName.indexOf(PAGE_SUFFIX));
			}
	        IPath filePath = getPathFromString(fileName);
            IFile file = getResourceFile(filePath);
            if (file.getLocationURI() != null && file.exists()) {
				invalidPath = false;
				if (WorkbenchResourceType.IMAGE.equals(WorkbenchResourceType.getResourceType(file))) {
                    setPreviewImage(null, Messages.getString("WorkspaceFileDialog.PreviewLoadingCaption"), mPreviewUpdateCounter);
                    new Thread(createComputePreviewRunnable(file, mPreviewUpdateCounter, pageSuffix)).start();
                } else {
                    WorkbenchResourceType type = WorkbenchResourceType.getResourceType(file);
                    switch (type) {
                    case TEMPLATE:
                    case DOCUMENT:
                    case DOCUMENT_CONTAINER:
                    case DOCUMENT_DATA_BINDING:
                        setPreviewImage(null, Messages.getString("WorkspaceFileDialog.PreviewLoadingCaption"), mPreviewUpdateCounter);
                        new Thread(createDocumentPreviewRunnable(file, mPreviewUpdateCounter)).start();
                        break;
                    default:
                        setPreviewImage(null, "", mPreviewUpdateCounter);
                        break;
                    }
                }
			}
        } catch (IllegalArgumentException e) {
        }
		if (invalidPath) {
			setPreviewImage(null, Messages.format("WorkspaceFileDialog.PreviewInvalidFile", fileName), mPreviewUpdateCounter);
		}
	}

    /**
     * Renders page 0 of a document at screen resolution and posts it. Templates use their
     * configured test data binding's active scenario, falling back to raw contents; data bindings
     * use their active scenario; documents and containers use raw contents, containers unzipped.
     * At 96 dpi the zoom is 96 / 72000 ≈ 0.00133. The finally block posts a result on every path,
     * so the loading caption is always replaced.
     */
    private Runnable createDocumentPreviewRunnable(final IFile documentFile, final int updateCounter) {
        return new Runnable() {
            @Override
            public void run() {
                ImageData previewData = null;
                String errorMessage = "";
                try {
                    SourceContent content;
                    WorkbenchResourceType type = WorkbenchResourceType.getResourceType(documentFile);
                    if (WorkbenchResourceType.TEMPLATE.equals(type)) {
                        content = loadTemplateTestScenario(documentFile);
                    } else if (WorkbenchResourceType.DOCUMENT_DATA_BINDING.equals(type)) {
                        content = loadDatabindingTestScenario(documentFile);
                    } else {
                        content = loadFileContents(documentFile, WorkbenchResourceType.DOCUMENT_CONTAINER.equals(type));
                    }
                    IServerSideProvider ssp = UI.getInstance().getServerSideProvider(null);
                    RetrievePrintLstResult previewContent = ssp.retrievePrintLst(DocumentName.fromPath(documentFile.getProjectRelativePath().toString()), null, null, new MultiProperties(), content, null, null);
                    IPreview preview = UI.getInstance().preparePreview(null, previewContent.getLstStream(), previewContent.getErrors());
                    IPreviewRenderer previewRenderer = preview.getPreviewRenderer();
                    previewRenderer.setRenderOnScreen(true, GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());
                    int resolution = Toolkit.getDefaultToolkit().getScreenResolution();
                    double zoom = resolution / 72000.0;
                    RendererGraphics2DDevice device = new RendererGraphics2DDevice(zoom, zoom);
                    int widthPx = device.twipsToDeviceXDifInt(previewRenderer.getPageWidth(0));
                    int heightPx = device.twipsToDeviceYDifInt(previewRenderer.getPageHeight(0));
                    BufferedImage image = new BufferedImage(widthPx, heightPx, BufferedImage.TYPE_INT_RGB);
                    device.setGraphics(image.createGraphics());
                    device.fillRectangle(Color.WHITE, BrushStyle.BS_SOLID, 0, 0, previewRenderer.getPageWidth(0), previewRenderer.getPageHeight(0));
                    previewRenderer.renderPage(0, device, 0, 0, 0);
                    previewData = convertToSWT(image, widthPx, heightPx);
                } catch (IOException e) {
                	errorMessage = e.getLocalizedMessage();
				} catch (CoreException e) {
					errorMessage = e.getLocalizedMessage();
				} catch (InvalidFolderNameException e) {
					errorMessage = e.getLocalizedMessage();
				} catch (OperationFailedException e) {
					errorMessage = e.getLocalizedMessage();
				} catch (PreviewReaderException e) {
					errorMessage = e.getLocalizedMessage();
				} finally {
                    setPreviewImageData(previewData, errorMessage, updateCounter);
                }
            }

			// The properties are released right after the binding name is read. A relative binding
			// path resolves inside the template's project. A missing or empty binding falls back
			// to the template's own contents.
			private SourceContent loadTemplateTestScenario(IFile templateFile) throws CoreException, IOException {
				TemplateProperties props = TemplateProperties.getTemplateProperties(templateFile);
				
				String dataBindingName = props.getTestDataBindingDocument();
				props.release();
				
	            if (dataBindingName != null && dataBindingName.length() > 0) {
	            	IPath path = new Path(PathUtil.toWorkspacePath(dataBindingName));
                    IFile dataBindingFile;
	    			if (path.isAbsolute()) {
	    				dataBindingFile = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
	    			} else {
	    				dataBindingFile = templateFile.getProject().getFile(path);
	    			}
	    			if (dataBindingFile.exists()) {
	    				return loadDatabindingTestScenario(dataBindingFile);
	    			}
	            }
	            return loadFileContents(templateFile, false);
			}

			// The stream is closed even when reading it fails. Containers are read as ZIP data.
			private SourceContent loadFileContents(IFile file, boolean compressed) throws IOException, CoreException {
				InputStream fileContents = file.getContents();
				Content data;
				try {
					data = new Content(fileContents, compressed ? Compression.ZIP : Compression.NONE);
				} finally {
				    fileContents.close();
				}
				return new SourceContent(data, CommonPlugin.getWorkbenchResourceProvider());
			}

			// The properties are released in finally whether or not the scenario content is built.
			private SourceContent loadDatabindingTestScenario(IFile file) throws CoreException, IOException {
				DataBindingProperties props = DataBindingProperties.getDataBindingProperties(file);
				try {
					props.load(new NullProgressMonitor());

					ScenariosModel scenariosModel = new ScenariosModel(props);
					Scenario testActiveScenario = scenariosModel.getActiveScenario();
					SourceContentProvider scProvider = TestDocumentContentManager.getInstance().createSourceContentProvider(file);
					SourceContent content = scProvider.createSourceContent(CommonPlugin.getWorkbenchResourceProvider(), testActiveScenario);
					return content;
				} finally {
					props.release();
				}
			}
        };
    }

    /**
     * Loads the requested page as a buffered image and posts it, downsampled when large. When the
     * requested subimage does not exist, the message is extended with the file's page count if
     * that can be read, for example " Subimage count: 3.".
     */
    private Runnable createComputePreviewRunnable(final IFile imageFile, final int updateCounter, final String pageSuffix) {
        return new Runnable() {
            @Override
            public void run() {
                ImageData previewData = null;
                String errorMessage = "";
                try {
                    ImageBuffered image = (ImageBuffered) loadPreview(imageFile, pageSuffix);
                    BufferedImage bufferedImage = image.getBufferedImage();
                    ImageSize size = image.getSize();
                    int widthPx = size.getWidthPx();
                    int heightPx = size.getHeightPx();
                    previewData = convertToSWT(bufferedImage, widthPx, heightPx);
                } catch (ImageException e) {
                    errorMessage = e.getLocalizedMessage();
                    if (e instanceof SubImageNotFoundException) {
                        int pageCount = 0;
                        try {
                            pageCount = loadPageCount(imageFile);
                        } catch (Exception pageCountException) {
                            // Ignore
                        }
                        if (pageCount > 0) {
                            errorMessage += " Subimage count: " + pageCount + ".";
                        }
                    }
                } catch (IOException e) {
                    errorMessage = e.getLocalizedMessage();
                }
                setPreviewImageData(previewData, errorMessage, updateCounter);
            }
        };
    }

    /**
     * Posted to the UI thread by loadPreview. It shows the page row and caps the spinner when the
     * image reports more than one page, and hides it otherwise. It does nothing when the row was
     * never built or is already disposed.
     */
    private Runnable setupPageSelectionComposite(final Integer pageCount, final Boolean hasMorePages) {
    	return new Runnable() {
         @Override
         public void run() {
             if (mPageSelectionComposite != null && !mPageSelectionComposite.isDisposed()) {
             	 if (pageCount != null && pageCount > 1) {
             	 	changePageSelectionCompositeVisibility(true);
             	 	setPageSelectionLimit(pageCount);
                 } else {
                 	changePageSelectionCompositeVisibility(false);
                 }
             }
         }
     };
    }

    /**
     * Downsamples by ceil(sqrt(area / MAX_PREVIEW_AREA)). For 4000 × 3000, 12,000,000 / 4,194,304
     * ≈ 2.86, whose square root is ≈ 1.69, giving factor 2.
     */
    private ImageData convertToSWT(BufferedImage bufferedImage, int widthPx, int heightPx) {
        ImageData previewData = SWTImageUtil.convertToSWT(bufferedImage);
        int area = widthPx * heightPx;
        if (area > MAX_PREVIEW_AREA) {
            int downSampleFactor = (int)Math.ceil(Math.sqrt(area / (double)MAX_PREVIEW_AREA));
            previewData = SWTImageUtil.downSample(previewData, downSampleFactor);
        }
        return previewData;
    }
    
    private ImageContext getImageContext() throws IOException {
    	// The FOP factory is the image context of its image loading.
    	return getFopFactory();
	}

    @SuppressWarnings("restriction")
	private synchronized FopFactory getFopFactory() throws IOException {
    	if (mFopFactory == null) {
    		try {
    			IResourceProvider resourceProvider = CommonPlugin.getWorkbenchResourceProvider();
    			ResourceProviderFormatterConfigurationProvider configurationProvider = new ResourceProviderFormatterConfigurationProvider(resourceProvider);
    			FormatterConfiguration config = configurationProvider.getFormatterConfiguration();
    			
    			Destination destination = config.tryGetDestination("preview");
    			if (destination == null) {
    				destination = config.getDestinationDefaults();
    			}

       			MTextIFRendererFactory factory = new MTextIFRendererFactory(config, new SwingBarcodeResolver(BarcodeEngine.BARCODE4J));

    			if (destination != null) {
    				String destinationName = destination.getName();
    				FopFactory fopFactory = factory.getFopFactory(destinationName);
    				fopFactory.setUserConfig(destination.getFOPConfig(), destinationName);
	                
	                ResourceProviderURIResolver uriResolver = new ResourceProviderURIResolver(resourceProvider);
	                fopFactory.setURIResolver(uriResolver);

	    			// the returned handler is not used, only the call itself
	    			factory.newRenderer(destinationName).getDocumentHandler(null);
	    			mFopFactory = fopFactory;
    			} else {
    				mFopFactory = factory.getFopFactory();
    			}
			} catch (FOPException | ConfigurationException | IFException e) {
				throw new IOException(e);
			} 
    	}
    	return mFopFactory;
    }

    /**
     * Created on first use, with the FOP factory as its image context.
     */
    private ImageManager getImageManager() throws IOException {
    	if (mImageManager == null) {
    		mImageManager = new ImageManager(getImageContext());
    	}
		return mImageManager;
	}

    /**
     * Builds an MText reference from the project and the parent folder path, with '/' turned into
     * '\'. For example /Proj/img/scans/a.tif becomes folder "img\scans", plus any "?page=N"
     * suffix. Image info is read first so the page count can configure the spinner on the UI
     * thread before the buffered image is loaded.
     */
    private org.apache.xmlgraphics.image.loader.Image loadPreview(IFile file, String pageSuffix) throws ImageException, IOException {
        FolderName project = FolderName.fromProjectName(file.getProject().getName());
        String path = file.getParent().getProjectRelativePath().toString();
        FolderName folder;
        if (path.length() > 0) {
        	path = path.replace('/', '\\');
            folder = new FolderName(project, path);
        } else {
            folder = project;
        }
        DocumentName dn = new DocumentName(folder, file.getName());
        String fileLocation = dn.toReference();
        if (pageSuffix != null) {
        	fileLocation += pageSuffix;
        }
        
    	ImageManager imageManager = getImageManager();
    	ImageSessionContext sessionContext = getFopFactory().newFOUserAgent().getImageSessionContext();

		ImageInfo info = imageManager.getImageInfo(fileLocation, sessionContext);

    	Boolean hasMorePages = (Boolean)info.getCustomObjects().get(ImageInfo.HAS_MORE_IMAGES);
        Integer pageCount = (Integer)info.getCustomObjects().get(ImageInfo.IMAGE_COUNT);
        CommonPlugin.asyncExec(setupPageSelectionComposite(pageCount, hasMorePages));
        return imageManager.getImage(info, ImageFlavor.BUFFERED_IMAGE, sessionContext);
    }

    /**
     * Uses the file's file-system URI and a fresh session context instead of the MText reference;
     * returns null when the loader reports no image count.
     */
    private Integer loadPageCount(IFile file) throws ImageException, IOException {
        String fileLocation = file.getLocationURI().toString();
        ImageContext imageContext = getImageContext();
    	ImageManager imageManager = getImageManager();
        ImageSessionContext sessionContext = new DefaultImageSessionContext(imageContext, null);
        ImageInfo info = imageManager.getImageInfo(fileLocation, sessionContext);
        return (Integer)info.getCustomObjects().get(ImageInfo.IMAGE_COUNT);
    }

    @Override
    public IFile[] getDialogResult() {
        Object[] result = getResult();
        if (result == null) {
            return null;
        }
        return Arrays.asList(result).toArray(new IFile[result.length]);
    }
    
    /**
     * Read-only view of the live list, so it reflects later changes.
     */
    public List<IFile> getSelectedList() {
		return Collections.unmodifiableList(mSelectedList);
	}
    
    /**
     * Lets callers trigger the same validation and closing as the OK button.
     */
    public void doOK() {
        okPressed();
    }

    public void setPageMessage(String message) {
    	setMessage(message);
    }

    /**
     * Subclass hook. Returning true adds the absolute-path checkbox next to show-all and makes
     * relative paths the default.
     */
    protected boolean preferRelativePathForModels() {
    	return false;
    }

    /**
     * The checkbox decides when present; without it, paths are absolute unless the subclass
     * prefers relative ones.
     */
    private boolean useAbsolutePath() {
    	if (mUseAbsolutePathButton != null) {
    		return mUseAbsolutePathButton.getSelection();
    	}
    	return !preferRelativePathForModels();
    }

    /**
     * Notified after each tree-driven selection change with the page's own mSelectedList.
     */
    public interface SelectionChangedListener {
    	void selectionChanged(List<IFile> selection);
    }

}
