/*
 * Shows a formatted document's pages on one or two rendering devices, either as single or
 * side-by-side pages or as one continuous scrolling column. generatePreview measures page sizes
 * from an IPreviewView, installs paint listeners and sets up scrollbars. Scrollbar targets write
 * positions into the shared fields mCurrentPosX and mCurrentPosY, which the paint listeners read
 * when rendering. User commands enter through performAction, which dispatches on the action ident
 * to navigation, zoom, search, print, export and option handlers. Subclasses supply devices,
 * scrollbars, rulers, captions and dialogs through abstract methods, and zoom preferences are
 * loaded from and saved to a "preview" option sub-storage.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.editor.PreviewContext;
import de.dorrevia.mtext.api.editor.PreviewExtensionListener;
import de.dorrevia.mtext.api.editor.PreviewExtensionServiceProvider;
import de.dorrevia.mtext.api.editor.UIWindowContext;
import de.dorrevia.mtext.api.scripting.IProcedureContext;
import de.dorrevia.mtext.docstore.model.AutoexecProcedureTargetType;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.PaintListener;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.PrinterDevice;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.IPreviewDocument;
import de.dorrevia.mtext.editor.model.IPreviewPage;
import de.dorrevia.mtext.editor.model.IResourceInfoList;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.model.SearchOptions;
import de.dorrevia.mtext.editor.ui.dialog.DialogFactory;
import de.dorrevia.mtext.editor.ui.dialog.IBausteinDialogListener;
import de.dorrevia.mtext.editor.ui.dialog.IConfigurationDialog;
import de.dorrevia.mtext.editor.ui.dialog.ICuaInfoDialog;
import de.dorrevia.mtext.editor.ui.dialog.ISearchDialog;
import de.dorrevia.mtext.editor.ui.dialog.ISearchDialogListener;
import de.dorrevia.mtext.editor.ui.dialog.SearchDialogOptions;
import de.dorrevia.mtext.editor.view.IPreviewPageView;
import de.dorrevia.mtext.editor.view.IPreviewView;
import de.dorrevia.mtext.editor.view.ScrollBarTarget;
import de.dorrevia.mtext.editor.view.Scrollbar;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.GraphicsConfiguration;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * The preview dialog to view the format of the document.
 */
public abstract class PreviewWindow extends AbstractWindow implements IEditorWindow, IProgressParent {
	/**
	 * Prefix of the technical exception message thrown when the export file cannot be opened; the
	 * absolute file path is appended to it.
	 */
	private static final String CANNOT_WRITE_FILE = "Cannot write file ";

	/**
	 * Name of the sub-storage of the UI option storage; the constructor loads options from it and
	 * performSaveOptions writes them back to it.
	 */
	private static final String OPTION_STORAGE_NAME = "preview";

	/** the current page (starting with index 0) */
    private int mCurrentPage = 0;

    /** the current horizontal scrolling position */
    private int [] mCurrentPosX = new int[2];

    /** the current vertical position */
    private int mCurrentPosY;

    /**
     * Created from the IPreview by generatePreview. While it is null, isPagedView reports true and
     * getPageCount returns 0.
     */
    private IPreviewView mPreviewView;

    /** the total document height */
    private int mTotalHeight;

	/**
	 * Created on the first search request by setupSearchDialog and reused afterwards, so its
	 * listener and settings stay in place between searches.
	 */
	private ISearchDialog mSearchDialog;

    /**
     * One target per half (index 0 for the left or only half, 1 for the right half), created on
     * first request by getScrollbarTarget.
     */
    ScrollBarTarget [] mScrollbarTarget =  new ScrollBarTarget[2];

    /**
     * One listener per device half, each installed once by installPaintListener; index 1 is only
     * filled once double page view is switched on.
     */
    PaintListener [] mPaintListener = new PaintListener[2];

	/** the document that is shown on the preview */
    protected DocumentName mDocumentName;

    /**
     * Holds the zoom preference; the zoom actions update it, applyZoomOption reads it and
     * performSaveOptions persists it.
     */
    private PreviewOptions mOptions;

    /**
     * When true, the right device shows the page after the current one, and isPagedView treats the
     * window as paged.
     */
    private boolean mDoublePage;

	/** resource translations for several button captions and messages */
    ResourceBundle mResources;

    /**
     * Nesting counter: beginUpdate increments it, endUpdate decrements it, and isUpdating is true
     * while it is positive, so the calls must be paired.
     */
    private int mUpdating;

	private ICuaInfoDialog mCuaInfoDialog;

	/**
	 * Optional extension; when it is an IAppletPreviewExtension it installs actions, is told about
	 * closing, and may take over printing.
	 */
	private IPreviewExtension mPreviewExtension;

	private IPreviewStatusBar mStatusBar;
	/**
	 * Changed only through setOpenFromStandaloneUI, which also shows or hides the next and
	 * previous document actions.
	 */
	private boolean mOpenFromStandaloneUI;

	/**
	 * Width in twips of the widest page, computed by generatePreview; it sets the horizontal
	 * scroll range in continuous view.
	 */
	protected int mMaxPageWidth;
	/**
	 * Height of each page in page order; in continuous view it is passed to the rulers together
	 * with the divider height.
	 */
	protected int [] mPageHeights;
	/**
	 * While true, getCurrentPage returns the stored mCurrentPage even in continuous view;
	 * updateCurrentPage clears it while recomputing the page from the scroll position.
	 */
	private boolean mCurrentPageUptodate;
	/**
	 * Listeners obtained from extension service providers, registered in the constructor and
	 * unregistered on dispose; it stays null when no provider exists.
	 */
	private ArrayList<PreviewExtensionListener> mExtensionListeners;
	/**
	 * When set, PDF export goes through this callback instead of the UI's own export call.
	 */
	private ExportCallback mExportCallback;
	/**
	 * Set by the go-to, next and previous page actions so the scroll event they cause does not
	 * replace mCurrentPage with the page derived from the scroll position; updateCurrentPage
	 * clears it again.
	 */
	private boolean mInvokedFromNavigationPageAction;
	/**
	 * Divider height in twips at the current zoom; setZoom needs the old value to correct
	 * mTotalHeight before storing the new one.
	 */
	private int mPageDividerHeight;

	/**
	 * Zoom factor that performZoom100 applies; the constructor without a zoom argument uses 1.0.
	 */
	public float mDefaultZoom;

	PreviewWindow(DialogFactory dialogFactory, UI ui, DocumentUserInformationProvider userInformation,
		MTextClient client) {
		this(dialogFactory, ui, userInformation, client, 1.0f);
	}

	PreviewWindow(DialogFactory dialogFactory, UI ui, DocumentUserInformationProvider userInformation,
		MTextClient client, float zoom) {
		super(dialogFactory, ui, userInformation, client);
		mDefaultZoom = zoom;
        mOptions = new PreviewOptions();
        // mOptions has to exist before loadOptions, because loading writes into that object.
        loadOptions(getOptionStorage());
        mResources = ResourceBundle.getBundle(PreviewComponentResource.class.getName(), ui.getLocale());
        // Each listener registers with a new window context; dispose reverses this through
        // unregisterExtensionListeners.
        registerExtensionListeners();
		mInvokedFromNavigationPageAction = false;
	}

	@Override
    void dispose()
		throws OperationFailedException {
		// Extension listeners are unregistered first, and only then does the base class dispose
		// the window.
		unregisterExtensionListeners();
		super.dispose();
	}

	private OptionStorage getOptionStorage() {
        OptionStorage stg = getUI().getOptionStorage();
        return stg.getSubStorage(OPTION_STORAGE_NAME);
    }

	private void loadOptions(OptionStorage stg) {
        mOptions.load(stg);
	}

	 /**
	  * Returns the localized text, or the resource id itself when the key is missing, so a missing
	  * entry shows its key instead of throwing.
	  */
	 String getResourceString(String resourceId) {
        try {
            return mResources.getString(resourceId);
        } catch (MissingResourceException e) {
            return resourceId;
        }
    }

	/**
	 * Implemented by the subclass to update the go-to-page control with the current page index and
	 * the page count.
	 */
	abstract void setGotoPageModel(int pagehint, int pagenr);

	/**
	 * Resets page and scroll positions to the top before building; setPreviewWithoutPositionReset
	 * skips this step and leaves the clamping of old positions to generatePreview.
	 */
	public void setPreview(DocumentName documentName, IPreview preview) {
		mCurrentPage = 0;
        mCurrentPosX[0] = 0;
        mCurrentPosX[1] = 0;
        mCurrentPosY = 0;
        generatePreview(documentName, preview);
	}

	/**
	 * Builds the view and measures it: each page adds its height plus one divider, and
	 * mMaxPageWidth keeps the widest page. For example, three pages of 16838 twips with a divider
	 * of 120 give 3*16838 + 3*120 - 120 = 50754.
	 */
	private void generatePreview(DocumentName documentName, IPreview preview) {
        mDocumentName = documentName;
        mPreviewView = preview.createPreviewView();
		mPageDividerHeight = getPageDividerHeight(getDevice(false));
        mMaxPageWidth = 0;
		// Sized from getPageCount, which by now reads the new view.
		mPageHeights = new int[getPageCount()];
        mTotalHeight = 0;
        for(int i = 0; i < mPreviewView.getPageCount(); i++) {
            IPreviewPageView page = mPreviewView.getPageView(i);
            mTotalHeight += page.getHeight();
			mTotalHeight += mPageDividerHeight;
            mMaxPageWidth = Math.max(mMaxPageWidth, page.getWidth());
			mPageHeights[i] = page.getHeight();
        }
		// The loop adds a divider after every page; taking one away leaves dividers only between
		// pages.
		mTotalHeight -= mPageDividerHeight;
        // Installs the left listener only when none exists yet, so later previews reuse it.
        installPaintListener(false);
        // Clamps a page index kept from an earlier preview to the new last page; with zero pages
        // this gives -1.
        if (mCurrentPage + 1 > getPageCount()) {
            mCurrentPage = getPageCount() - 1;
        }
        // If the kept vertical position lies beyond the new document height, the range is
        // recomputed (content height minus visible height plus a margin of 20 device units) and
        // the position is moved to the end of it.
        if (mCurrentPosY > mTotalHeight) {
            int scrollHeight = 0;
            if (isPagedView()) {
                IPreviewPageView leftPage = getCurrentPageView(false);
                scrollHeight = leftPage.getHeight() - getDevice(false).getVisibleHeight()
					+ getDevice(false).deviceToTwipsYDif(20.0);
            } else {
                scrollHeight = mTotalHeight - getDevice(false).getVisibleHeight()
					+ getDevice(false).deviceToTwipsYDif(20.0);
            }
            setScrollRange(getVScrollbar(false), scrollHeight,
				getDevice(false).getVisibleHeight());
            mCurrentPosY = getVScrollbar(false).getRangeTo();
        }
		// Zoom is applied only after the page sizes are known, because the fit-to-width and
		// fit-to-height modes read the current page view.
		applyZoomOption();
        updateScrollbars();
        updateActions();
        // Captions get the document that contains the current page together with the page index
        // and count.
        updateCaptions(mPreviewView.getDocumentAtPage(mCurrentPage),
            mCurrentPage, getPageCount());
        setGotoPageModel(mCurrentPage, getPageCount());
        repaint();
    }

	public void setPreviewWithoutPositionReset(DocumentName documentName, IPreview preview) {
		generatePreview(documentName, preview);
	}

	/**
	 * Returns without a change when there is no view or the device has no width yet, since the fit
	 * modes compute from the visible area.
	 */
	protected void applyZoomOption() {
		if (mPreviewView == null) {
			return;
		}
		Device device = getDevice(false);
		if(device == null || device.getVisibleWidth() == 0) {
			return;
		}
		PreviewZoom zoom = mOptions.getZoom();
		// The zoom ident picks the mode: 1 applies the default zoom, 2 fits the page height, 3
		// switches on double page and fits the height, 4 fits the page width, and any other ident
		// applies the stored factor.
		if (zoom != null) {
			// apply the default setting from the preferences
			switch (zoom.ident()) {
			case 1:
				performZoom100();
				break;
			case 2:
				performZoomPageHeight();
				break;
			case 3:
				// Double page is switched on before fitting, so setZoom also applies the factor to
				// the right device.
				setDoublePage(true);
				performZoomPageHeight();
				break;
			case 4:
				performZoomPageWidth();
				break;
			default:
				// setZoom ignores factors outside the open interval from 0.1 to 5.
				setZoom(zoom.getZoom());
			}
		}
	}

    /**
	 * shows the error dialog if there are errors in the preview document.
	 */
	public void showErrors() {
        // Nothing is shown while no preview is loaded.
        IPreviewView previewView = getPreviewView();
        if (previewView == null) {
            return;
        }
        // A null or empty error list shows no dialog; otherwise the list is copied into an array
        // for the dialog.
        List<MTextFormatException> errors = getPreview().getErrors();
        if (errors != null && errors.size() > 0) {
            MTextFormatException [] errorArray = new MTextFormatException[errors.size()];
            errors.toArray(errorArray);
            getDialogFactory().showErrorsDialog(getWindow(), errorArray);
        }
	}

	public IPreviewView getPreviewView() {
		return mPreviewView;
	}

    /**
     * Paged means only the current page, or the page pair, is drawn with its own scrolling. This
     * holds in double page view and while no view exists; otherwise pages form one continuous
     * column.
     */
    private boolean isPagedView() {
        if (isDoublePage() || mPreviewView == null) {
            return true;
        }
        return false;
    }

	protected abstract GraphicsConfiguration getActiveScreen();
    /**
     * Installs a paint listener for drawing the preview
     * @param alternative specifies whether device for right or left half is addressed
     */
	protected void installPaintListener(final boolean alternative) {
        // Index 0 belongs to the left or only device and index 1 to the right one; each index gets
        // at most one listener.
        int index = alternative ? 1 : 0;
        if (mPaintListener[index] == null) {
            mPaintListener[index] = new PaintListener() {
                public void paint(Device device, Rectangle clipRect) {
                    // Continuous view: pages are drawn from the first one down, shifted up by the
                    // vertical scroll, until the next page's top is below the clip bottom or the
                    // pages run out. With scroll 17000, height 16838 and divider 120, page 0
                    // starts at -17000 and page 1 at -42.
                    if (!isPagedView()) {
                        int pageNr = 0;
                        int posY = -mCurrentPosY;
                        int posX = -mCurrentPosX[index];
                        int pageDividerHeight = getPageDividerHeight(device);
                        do {
                            IPreviewPageView page = getPageView(pageNr);
                            if (page == null) {
                                return;
                            }
                            page.render(device, clipRect, posX, posY, true, getActiveScreen());
                            posY += page.getHeight();
							posY += pageDividerHeight;
                            pageNr++;
                        } while (posY <= clipRect.getBottom());
                    } else {
                        // Paged view: each device draws exactly one page, and the right device
                        // draws the following page; past the last page it draws nothing.
                        IPreviewPageView page = getCurrentPageView(alternative);
                        if (page != null) {
                            page.render(device, clipRect, -mCurrentPosX[index],
                                -mCurrentPosY, true, getActiveScreen());
                        }
                    }
                }
            };
            // Each listener is attached to the device of its own half.
            getDevice(alternative).addPaintListener(mPaintListener[index]);
        }
    }
	
	/**
	 * @param device the device for which a page divider height is requested
	 * @return the height (in twips) of the space between pages.
	 */
    protected int getPageDividerHeight(Device device) {
        // A fixed gap of 8 device units converted to twips at the device's current scale; setZoom
        // recomputes it after a zoom change.
        return device.deviceToTwipsYDif(8.0);
    }

	/**
	 * Executes the given user action
	 *
	 * @param action
	 * @param data data associated with the action (may be null)
	 */
    public Object performAction(PreviewAction action, Object data)
			throws OperationFailedException {
		// Every action first resets the status bar to the permanent message, so an earlier result
		// such as an export success message is replaced.
		setStatusMessage(getPermanentStatusMessage());
		// Dispatches on the action ident; only the ident 36 branch returns a value, and idents
		// with no case do nothing and return null.
		switch (action.getIdent()) {
		case 1:
			performFirstPage();
			break;
		case 2:
			performNextPage();
			break;
		case 3:
            performPrevPage();
			break;
		case 4:
			performLastPage();
			break;
		case 5:
            performGotoPage(data);
			break;
		case 6:
            // Exit checks for unsaved changes unless data is Boolean false.
            boolean checkSaveChanges = true;
            if (data != null) {
                checkSaveChanges = ((Boolean) data).booleanValue();
            }
			performExit(checkSaveChanges);
            break;
		case 7:
			performClose();
            break;
		case 8:
			performHelp((String) data);
			break;
		case 9:
            performAbout();
			break;
		case 11:
			performZoomIn();
			break;
		case 12:
			performZoomOut();
			break;
		case 13:
			performZoom100();
			break;
		case 14:
			performZoomPageWidth();
			break;
		case 15:
			performZoomPageHeight();
			break;
		case 16:
			performSaveOptions();
			break;
		case 17:
            // Without parameters the print dialog appears only if the UI option asks for it; with
            // explicit parameters it is never shown in this branch.
            checkParamType(action, data, PrintCommandParameters.class);
            performPrint(((PrintCommandParameters) data),
                data == null && getUI().internalGetUIOptions().isPrintWithDialog());
			break;
        case 18:
            checkParamType(action, data, PrintCommandParameters.class);
			// Always shows the print dialog.
			performPrint(((PrintCommandParameters) data), true);
            break;
        case 19:
            checkParamType(action, data, RemotePrintConfiguration.class);
            performRemotePrint((RemotePrintConfiguration) data);
            break;
		case 20:
            checkParamType(action, data, PrintCommandParameters.class);
			performPrint((PrintCommandParameters) data, true);
			break;
		case 21:
			performConfigurationDialog();
			break;
		case 22:
			performSearchDialog();
            break;
		case 23:
			performToggleDoublePage();
			break;
		case 24:
            performShowDocumentList(getDocumentName().getFolderName());
            break;
        case 25:
			performSearchString((String)data);
			break;

		case 26:
            performSearchAgain();
            break;
        case 27:
            performCuaInfoDialog();
            break;
        case 28:
            checkParamType(action, data, Boolean.class);
            // A Boolean true scrolls the right half; null or false scrolls the left half. The step
            // is -1 here and +1 for ident 30.
            performVerticalScroll((Boolean) data, -1);
            break;
        case 29:
            performScrollPageDown();
            break;
        case 30:
            checkParamType(action, data, Boolean.class);
            performVerticalScroll((Boolean) data, +1);
            break;
        case 31:
            performScrollPageUp();
            break;
        case 32:
            checkParamType(action, data, Boolean.class);
            performHorizontalScroll((Boolean) data, +1);
            break;
        case 33:
            checkParamType(action, data, Boolean.class);
            performHorizontalScroll((Boolean) data, -1);
            break;
        case 34:
            perfromScrollTop();
            break;
        case 35:
            perfromScrollBottom();
            break;
        case 36:
            checkParamType(action, data, ActiveHelpExecutionData.class);
            // Returns the explain result to the caller instead of null.
            return performActiveHelp((ActiveHelpExecutionData) data);

        case 37:
            performToggleRulers();
            break;
        case 38:
            checkParamType(action, data, Boolean.class);
            performShowRulers((Boolean) data);
            break;
        case 39:
            performToggleRulerUnit();
            break;
        case 40:
            checkParamType(action, data, Boolean.class);
            performSetRulerUnitInch((Boolean) data);
            break;
        case 41:
            checkParamType(action, data, ExecuteProcedureActionData.class);
            performExecuteProcedure((ExecuteProcedureActionData)data, false);
            break;
        case 42:
            checkParamType(action, data, ExecuteProcedureActionData.class);
            performExecuteProcedure((ExecuteProcedureActionData)data, true);
            break;
        case 44:
            performFocusMenu();
            break;
		case 45:
			// data can be something or null
			if (data == null) {
				performExport();
			} else {
				checkParamType(action, data, ExportFileInformation.class);
				performExport((ExportFileInformation) data, true);
			}
			break;
		case 46:
			performOpenNextDocument(false);
			break;
		case 47:
			performOpenNextDocument(true);
			break;
		case 48:
			performShowPopupMenu();
			break;

		}
		return null;
    }

	/**
	 * presents a file dialog for one of the supported file formats
	 * @return the user specified export destination and file format combination (null for abort)
	 */
	abstract ExportFileInformation showExportFileDialog();

	private void performExport()
		throws OperationFailedException {
		// A null result means the user cancelled, so nothing is exported.
		ExportFileInformation exportFile = showExportFileDialog();
		if (exportFile != null) {
			performExport(exportFile, true);
		}
	}
	
	/**
	 * performs the given export to the specified file
	 * @param exportInfo the export file information
	 * @param closeOutputStream passed on to an editor that has the same document open
	 */
	void performExport(ExportFileInformation exportInfo,  boolean closeOutputStream)
		throws OperationFailedException	{
		UI ui = getUI();
		// If an editor has the same document open, the export is handed to that editor; otherwise
		// the stream is opened and the export is done here.
		Editor editor = ui.findEditorWindow(getDocumentName());
		if (editor != null) {
			editor.performExport(exportInfo,  closeOutputStream);
		} else {
			OutputStream output;
			try {
				output = exportInfo.openStream();
			} catch (FileNotFoundException e) {
				File file = exportInfo.getFile();
				String errorMessage = formatMessage("ERROR_FILE_SAVE", new Object[] { e.getLocalizedMessage() });
				errorMessage(errorMessage, "exportfilewriteerror.htm");
				String msg = CANNOT_WRITE_FILE + file.getAbsolutePath();
				Debug.reportException(msg, e);
				throw new OperationFailedException(msg,
						formatMessage("ERROR_WRITE_FILE", file.getAbsolutePath()),
						e, false /* written message to console */);
			}
			try {
				// The inner export maps errors to OperationFailedException; here its cause is
				// logged before the exception is rethrown.
				performExport(output, exportInfo);
			} catch (OperationFailedException ex) {
				Throwable reason = ex.getCause();
				Debug.reportException("Operation failed. Reason: ", reason);
				throw ex;
			} 
			finally {
				// The stream is closed whether the export succeeded or threw, and a close error is
				// ignored.
				try {
					output.close();
				} catch (IOException ignored) {
					// ignored
				}
			}
		}
		// The success message needs a file name, so exports without a file leave the status bar
		// unchanged.
		File file = exportInfo.getFile();
		if(file != null) {
			setStatusMessage(formatMessage("MESSAGE_EXPORT_SUCCESS", 
				new String[] { getDocumentName().getName(), file.toString() }
			));
		}
	}

	/**
	 * The preview offers only PDF, whatever the value of extendedFormats.
	 */
	@Override
	Set<ExportFileFormat> getConfiguredExportFormats(boolean extendedFormats) {
		HashSet<ExportFileFormat> result = new HashSet<>();
		result.add(ExportFileFormat.PDF);
		return result;
	}

	private void performExport(OutputStream stream, ExportFileInformation exportInfo)
		throws OperationFailedException {
		// The format comes from the explicit format, then from the file name, and finally defaults
		// to the raw document format.
		File file = exportInfo.getFile();
		ExportFileFormat format = exportInfo.getFormat();
		if(format == null) {
			format = ExportFileFormat.fromFileName(file.getName());
			if(format == null) {
				format =ExportFileFormat.MTEXT_RAW_DOCUMENT;
			}
		}		
		UI ui = getUI();
		try {
			// Only the format with ident 6 is exported; every other format throws an
			// OperationFailedException saying it is not supported.
			switch(format.getIdent()) {
			case 6:
				// An installed callback replaces the UI's server-side export.
				if (mExportCallback != null) {
					mExportCallback.exportDocument(ui, this,  getDocumentName(), 
							getExecutionEnvironment().getPrintParams(),  
							format.getMimeType(), exportInfo.getPages(),  stream);
				} else {
						ui.exportDocument(getServerSideProvider(), this, getDocumentName(), 
							getExecutionEnvironment().getPrintParams(),  format.getMimeType(), 
							exportInfo.getPages(), stream);
				}
				break;
			default:
				throw new OperationFailedException("The requested export format " + format.getMimeType() 
				+ " is not supported in preview.",
				MessageFormat.format("The requested export format {0} is not supported in preview.", 
					 format.getMimeType())); //$NON-NLS-1$
			}
		} catch (DocumentExportException e) {
			// If the export reports reasons, they are shown in an error dialog and the exception
			// becomes an OperationAbortedException; without reasons the original exception is
			// rethrown.
			Exception [] reasons = e.getReasons();
			if(reasons.length != 0) {
				getDialogFactory().showErrorsDialog(
					getWindow(),
					formatMessage("MESSAGE_EXPORT_ERRORS", getDocumentName()), 										
					reasons);
				throw new OperationAbortedException(e);											
			}
			throw e;
		} catch(IOException e) {
			throw new OperationFailedException(e.getMessage(),  
				e.getLocalizedMessage(),  e);
		} finally {
			// The stream is closed in every case; a failing close throws an
			// OperationFailedException, which in Java replaces any exception already leaving the
			// try block.
			try {							
				stream.close();
			} catch (IOException e) {
				throw new OperationFailedException(e.getMessage(),  
					e.getLocalizedMessage(),  e);
			}
		}
	}

	private void performRemotePrint(RemotePrintConfiguration data)
			throws OperationFailedException {
		UI ui = getUI();
		// If an editor has the same document open, remote printing is delegated to it, and only
		// the status message is set here.
		Editor editor = ui.findEditorWindow(getDocumentName());
		if (editor != null) {
			// there is already an editor with the same document open -
			// invoke the printing functionality on the editor
			editor.performAction(EditorAction.PRINT_REMOTE, data);
		}
		else {
			// there is no editor for the same document - print from here
			MultiProperties originalPrintParams = getExecutionEnvironment().getPrintParams();
			// The print parameters are replaced for this call only; the finally block restores the
			// original ones even on abort or failure.
			try {
				if (data.isShowDialog()) {
					UIOptions uiOptions = getUIOptions();
					String localPrinterName = getDialogFactory().showPrinterSelectionDialog(
							getWindow(), uiOptions.getLastSelectedOmsLocalPrinter());
					// Cancelling the printer selection throws OperationAbortedException, so no
					// success status is set.
					if (localPrinterName == null) {
						throw new OperationAbortedException();
					}
					uiOptions.setLastSelectedOmsLocalPrinter(localPrinterName);
					// The data object itself is changed, so later uses of the same object do not
					// show the dialog again.
					data.setShowDialog(false);
					// The copy keeps all existing parameters and adds the chosen local printer
					// under its key.
					MultiProperties printParams = new MultiProperties();
					if (originalPrintParams != null) {
						printParams.addAll(originalPrintParams);
					}
					printParams.setProperty("*MT-SELECTED-PRINTER", localPrinterName);
					getExecutionEnvironment().setPrintParams(printParams);
				}
				ui.printDocumentRemote(getServerSideProvider(), 
						this, getDocumentName(), data,  
						getExecutionEnvironment().getPrintParams());
			} 
			finally {
				getExecutionEnvironment().setPrintParams(originalPrintParams);
			}
		}
		// Both branches reach this line when nothing has thrown.
		setStatusMessage(formatPrintSuccessMessage(getDocumentName(), data));
	}

	/** moves the focus to the menu */
	abstract void performFocusMenu();

	abstract void performShowPopupMenu();

    /**
     * Switches from mm -> inch to inch -> mm depending
     * on the current setting.
     */
    private void performToggleRulerUnit() {
        // Flips the current ruler unit between inch and mm.
        setRulerUnitInch(!isRulerUnitInch());
    }

    /**
     * Sets ruler unit to inch?
     *
     * @param data if true unit is set to inch, if false to mm
     */
    private void performSetRulerUnitInch(Boolean data) {
        setRulerUnitInch(data);
    }

    /**
     * @param rulerUnitInch if true measuring unit is inch otherwise mm
     */
    abstract void setRulerUnitInch(boolean rulerUnitInch);
    /**
     * @return true if measuring unit is set to inch otherwise false (mm)
     */
    abstract boolean isRulerUnitInch();
    private void performShowRulers(Boolean data) {
        // Unboxes the Boolean, so the action must carry a non-null value.
        setRulersVisible(data.booleanValue());
    }

    /**
     * Switches toolbars visibility
     *
     */
    private void performToggleRulers() {
        setRulersVisible(!isRulersVisible());
    }

    /**
     * @param show if true rulers will be made visible, otherwise their visibility will be cancelled
     */
    abstract void setRulersVisible(boolean show);

    /**
     * @return true if rulers are visible
     */
    abstract boolean isRulersVisible();

    /**
     * zoom out.
     */
	private void performZoomOut() {
        // Each step divides the factor by 1.25: 1.0, 0.8, 0.64 and so on. After ten steps it is
        // about 0.107, and the eleventh (0.086) is ignored by setZoom.
        setZoom(getZoom() / 1.25);
		// The option stores the factor the device actually has, as an integer percent (0.8 becomes
		// 80), so a rejected zoom keeps the old value.
		mOptions.setZoom(PreviewZoom.forValue((int) (getZoom() * 100.0)));
	}

	/**
     * zooms in.
	 */
	private void performZoomIn() {
        // Each step multiplies by 1.25; from 1.0 seven steps reach about 4.77, and the eighth
        // (5.96) is ignored by setZoom.
        setZoom(getZoom() * 1.25);
		mOptions.setZoom(PreviewZoom.forValue((int) (getZoom() * 100.0)));
    }

    /**
     * zooms to 100%.
     */
	private void performZoom100() {
        // 100% means mDefaultZoom, which is not necessarily 1.0.
        setZoom(mDefaultZoom);
		mOptions.setZoom(PreviewZoom.ZOOM_NORMAL);
	}
	
	private void perfromScrollTop() {
		// A hidden scrollbar means the whole range fits (see setScrollRange), so nothing is
		// scrolled.
		AbstractScrollBar scrollbar = getVScrollbar(false);
        if (scrollbar.isVisible()) {
            scrollbar.setPosition(0);
        }
	}

	private void perfromScrollBottom() {
        AbstractScrollBar scrollbar = getVScrollbar(false);
        if (scrollbar.isVisible()) {
            scrollbar.setPosition(scrollbar.getRangeTo());
        }
	}

	private void performHorizontalScroll(Boolean alternative, int amount) {
        boolean alt = alternative == null ? false : alternative.booleanValue();
        AbstractScrollBar scrollbar = getHScrollbar(alt);
        if (scrollbar.isVisible()) {
            // The sign of amount gives the direction of one step on the chosen half's scrollbar.
            scrollbar.stepUp(amount);
        }
	}
	
	private void performVerticalScroll(Boolean alternative, int amount) {
        boolean alt = alternative == null ? false : alternative.booleanValue();
        AbstractScrollBar scrollbar = getVScrollbar(alt);
        if (scrollbar.isVisible()) {
            scrollbar.stepUp(amount);
        }
	}

	private void performToggleDoublePage() {
        // Switching on fits the page height and records the double zoom option; switching off
        // records normal zoom but leaves the current factor as it is.
        setDoublePage(!isDoublePage());
        if (isDoublePage()) {
            performZoomPageHeight();
			mOptions.setZoom(PreviewZoom.ZOOM_DOUBLE);
		}
		else {
			mOptions.setZoom(PreviewZoom.ZOOM_NORMAL);
		}
        updateScrollbars();
    }
	
	private void performSearchAgain() {
        performSearchString(null);
	}

	private void performSearchString(String value) {
		// On the very first call without a string, the dialog is created and opened instead of
		// searching; a first call with a string searches right away.
		if (mSearchDialog == null) {
	        setupSearchDialog();
	        if (value == null) {
                performSearchDialog();
	            return;
	        }
	    }
	    // Later calls pass the value on to the existing dialog, including null for search-again.
	    mSearchDialog.searchString(value);
	}

	private void performSearchDialog() {
        if (mSearchDialog == null) {
            setupSearchDialog();
        }
        mSearchDialog.show();
	}
	
	private void setupSearchDialog() {
	    mSearchDialog = getDialogFactory().newSearchDialog(getWindow());
	    mSearchDialog.addSearchListener(newSearchDialogListener());
	    // The replace callback below does nothing and returns 0, and replace is hidden in the
	    // dialog.
	    mSearchDialog.setReplaceVisible(false);
	}
	
	private ISearchDialogListener newSearchDialogListener() {
	    return new ISearchDialogListener() {
	        public int replace(String searchString, String replaceString, SearchDialogOptions options) {
	            /* nothing to do */
	            return 0;
	        }
	        
	        // Without a selection, the search starts at the current page's end offset when going
	        // backward and at its start offset when going forward. With a selection, it starts at
	        // the selection's X for backward and Y for forward; the range runs from 0 to the
	        // preview end offset plus one.
	        protected SearchOptions createSearchOptions(SearchDialogOptions options) {
	            Point selection = mPreviewView.getSelection();
	            SearchOptions searchOpt;
	            int docCursor;
	            boolean backwards = options.isBackwardSearch();
	            if (selection == null) {
	                IPreviewPage page = getCurrentPageView(false).getPreviewPage();
	                docCursor = backwards ? page.getEndOffset() : page.getStartOffset();
	            }
	            else {
	                docCursor = backwards ? selection.getX() : selection.getY();
	            }
	            searchOpt = options.createSearchOptions(0, getPreview().getEndOffset() + 1, docCursor);
	            return searchOpt;
	        }
	        
	        public int search(String searchString, SearchDialogOptions options) {
	            SearchOptions searchOpt = createSearchOptions(options);
	            // A hit is selected and scrolled into view and returns 2; no hit clears the
	            // selection, shows a message and returns 0.
	            Point selection = getPreview().findString(searchString, searchOpt);
	            getPreviewView().setSelection(selection);
	            if (selection != null) {
	                scrollToView(selection.getX());
	                return 2;
	            }
	            showSearchFinishedMessage(searchString);
	            return 0;
	        }
	        
	        public void cancelFilter() {
	            /* not implemented  */
	        }
	        
	        public void close() {
	            // Closing the dialog removes the highlight and repaints.
	            getPreviewView().setSelection(null);
	            repaint();
	        }
	    };
	}
	
	private void performZoomPageWidth() {
        // Fit to width: the visible width times the current zoom gives the unzoomed width, minus
        // 1.5 scrollbar widths when the vertical bar shows. With width 9000 at zoom 1.0, no bar
        // and a page of 11906, the new zoom is about 0.756.
        double pageWidth = (double)mPreviewView.getPageView(getCurrentPage()).getWidth();
        double scrollbarWidth = 0;
		AbstractScrollBar scrollbar = getVScrollbar(false);
        if(scrollbar.isVisible()) {
            scrollbarWidth = getDevice(false).deviceToTwipsXDif(scrollbar.getScrollbarWidth());
        }
        double currentWidth = (getDevice(false).getVisibleWidth() - 1.5 * scrollbarWidth) * getZoom();
        setZoom(currentWidth / pageWidth);
        mOptions.setZoom(PreviewZoom.ZOOM_PAGEWIDTH);
	}

	private void performZoomPageHeight() {
        // Fit to height works the same way: with a visible height of 12000 at zoom 1.0 and a page
        // of 16838, the zoom becomes about 0.713.
        double pageHeight = (double)mPreviewView.getPageView(getCurrentPage()).getHeight();
        double currentHeight = (double)getDevice(false).getVisibleHeight() * getZoom();
        setZoom(currentHeight / pageHeight);
		// In double page view the caller records the double zoom option instead.
		if (!isDoublePage()) {
			mOptions.setZoom(PreviewZoom.ZOOM_FULL);
		}
	}
	
	void performSaveOptions() {
        // The subclass writes its UI state into the options first; then they are stored in the
        // sub-storage, that storage is flushed, and finally the UI stores its own options.
        updateOptions();
        OptionStorage stg = getOptionStorage();
        mOptions.store(stg);
        stg.store();
	    getUI().storeOptions();
    }
    
    private void performPrint(PrintCommandParameters parameters, boolean showDialog) throws OperationFailedException {
        print(parameters, showDialog);
	}

	abstract void appendAdditionalCuaInfo(List list);

	private void performCuaInfoDialog() {
        // Collects the CUA entries, lets the subclass add its own, and reuses a single dialog
        // instance.
        List list = AbstractCuaMap.getCuaInfoList(1, this);
		appendAdditionalCuaInfo(list);
		if (mCuaInfoDialog == null) {
			mCuaInfoDialog = getDialogFactory().newCuaInfoDialog(getWindow());
		}
		mCuaInfoDialog.setData(list);
		mCuaInfoDialog.execute();
	}

	abstract void updateOptions();
	
	abstract void updateColorOptions();

	/**
     * Sets the zoom
     * @param value the new zoom it is set to the value if it is
	 * 	greater than 0.1 and smaller than 5
     */
	void setZoom(double value) {
		// Factors outside the open interval from 0.1 to 5 are ignored completely: device, height
		// and scrollbars stay as they are.
		if (value > 0.1 && value < 5.0) {
			getDevice(false).setZoom(value);
			if (isDoublePage()) {
				getDevice(true).setZoom(value);
			}
			int pageDividerHeight = getPageDividerHeight(getDevice(false));
			// Replaces the divider share of the total height: with 3 pages and a divider going
			// from 120 to 80, 360 is subtracted and 240 added.
			mTotalHeight = mTotalHeight - mPageDividerHeight * mPreviewView.getPageCount() +
				pageDividerHeight * mPreviewView.getPageCount();
			mPageDividerHeight = pageDividerHeight;
			updateScrollbars();
		}
	}

	/**
     * @return the zoom of the view as a fraction value
     */
    public double getZoom() {
		return getDevice(false).getZoom();
	}
	
    /**
     * @param alternative use device of left or right half
     * @return the device for rendering the preview
     */
    abstract Device getDevice(boolean alternative);
    
    /**
     * @return the device for printing the preview
     */
    abstract PrinterDevice getPrinterDevice();

    abstract void enableAction(PreviewAction action, Object param, boolean enabled);

    /**
     * Set the visibility of the action.
     *
     * @param action the action
     * @param param the additional parameter or null
     * @param components the components for which the action's visibility should be changed
     * @param show if true the action will be made visible, otherwise the action will be made invisible
     */
    public void showAction(PreviewAction action, Object param,
        ActionDependentComponents components, boolean show)
    {
        showAction(false, action, param, components, show);
    }

    boolean isActionVisible(PreviewAction action, Object param, ActionDependentComponents components) {
        return isActionVisible((AbstractUIAction) action, param, components);
    }
    
	abstract void selectAction(PreviewAction action, Object param, boolean select);

	/**
	 * @param alternative  use scrollbar of left or right half
	 * @return the horizontal scrollbar
	 */
    abstract AbstractScrollBar getHScrollbar(boolean alternative);

    /**
     * @param alternative use scrollbar of left or right half
     * @return the vertical scrollbar
     */
	abstract AbstractScrollBar getVScrollbar(boolean alternative);

	void performExit(boolean checkSaveChanges) throws OperationFailedException {
        // The UI is fetched before performClose disposes the window, and is then passed to the
        // base exit.
        UI ui = getUI();
        performClose();
        super.performExit(ui, checkSaveChanges);
	}

	private void performClose()
			throws OperationFailedException {
		// Returns at once when the window is already closing, so repeated closes do nothing.
		if (isClosing()) {
			return;
		}
		// An applet extension is told about the close before the window is disposed.
		if (mPreviewExtension != null && mPreviewExtension instanceof IAppletPreviewExtension) {
			((IAppletPreviewExtension)mPreviewExtension).closePreview(this);
		}
		dispose();
	}

	void scrollPages(int count) {
		// Clamps the target to the range from 0 to count-1; with no pages it becomes 0, which
		// setCurrentPage then rejects.
		int page = getCurrentPage() + count;
        if(page >= getPageCount()) {
            page = getPageCount() - 1;
        }
		if(page < 0) {
			page = 0;
		}
        setCurrentPage(page);
	}

	private void performGotoPage(Object data) {
		// The value is 1-based; non-Integer data is ignored.
		if(data instanceof Integer) {
            int value = ((Integer) data).intValue();
			// The flag is set before the page change, so the scroll event it causes does not
			// overwrite the chosen page.
			mInvokedFromNavigationPageAction = true;
            setCurrentPage(value - 1);
		}
	}

	private void performNextPage() {
		mInvokedFromNavigationPageAction = true;
        setCurrentPage(getCurrentPage() + 1);
	}

	private void performPrevPage() {
		mInvokedFromNavigationPageAction = true;
        setCurrentPage(getCurrentPage() - 1);
	}

	private void performScrollPageDown() {
		// Paged view moves one page; continuous view scrolls by one visible height.
		if(isPagedView()) {
			performNextPage();
		}
		else {
			AbstractScrollBar scrollbar = getVScrollbar(false);
            if (scrollbar.isVisible()) {
                scrollbar.setPosition(scrollbar.getPosition() + getDevice(false).getVisibleHeight());
            }
        }
	}

	private void performScrollPageUp() {
		if(isPagedView()) {
			performPrevPage();
		}
		else {
			AbstractScrollBar scrollbar = getVScrollbar(false);
			if (scrollbar.isVisible()) {
				scrollbar.setPosition(scrollbar.getPosition() - getDevice(false).getVisibleHeight());
			}
		}
	}

	private void performLastPage() {
        setCurrentPage(getPageCount() - 1);
	}

	private void performFirstPage() {
        setCurrentPage(0);
	}

	private void performHelp(String topic) {
		getDialogFactory().showHelpWindow(getWindow(), "druckvorschauffnen.htm"); //$NON-NLS-1$
	}

	public int getCurrentPage() {
		// In continuous view the page is computed from the scroll position unless the stored page
		// is marked as current.
		if (isPagedView() || mCurrentPageUptodate) {
			return mCurrentPage;
		}
		else {
			// continuous view: the page covering the middle of the visible area
			int pos = 0;
			int pageDividerHeight = getPageDividerHeight(getDevice(false));
			int halfScreen = getDevice(false).getVisibleHeight() / 2;
			// When scrolled to the very end, the last page counts as current even if an earlier
			// page fills the middle.
			if (getVScrollbar(false).getRangeTo() == mCurrentPosY) {
				return getPageCount() - 1;
			}
			for (int i = 0; i < getPageCount() - 1; i++) {
				IPreviewPageView page = mPreviewView.getPageView(i);
				// A page counts as current while its bottom is more than half a screen below the
				// scroll top. With heights of 16838, divider 120, half screen 6000 and scroll
				// 11000, page 0 gives 10838 and is skipped, page 1 gives 27796 and is returned.
				if (pos + page.getHeight() - halfScreen > mCurrentPosY) {
					return i;
				}
				pos += page.getHeight();
				pos += pageDividerHeight;
			}
			return getPageCount() - 1;
		}
	}
	
	/**
	 * @return the total number of pages in the preview
	 */
	public int getPageCount() {
		return mPreviewView == null ? 0 : mPreviewView.getPageCount();
	}
	
	/**
	 * sets the current page (zero based). If in continuous view the view is scrolled to the page start.
	 * If in double view both pages are set.
     * @param currentPage the new current page
     */
	public void setCurrentPage(int currentPage) {
		// A request for the same page or an index outside the range is ignored, so actions and
		// captions are not updated.
		if (currentPage != mCurrentPage && currentPage > -1 && currentPage < getPageCount()) {
			mCurrentPage = currentPage;
			// Marks the stored page as current, so getCurrentPage does not recompute it from a
			// scroll position that has not moved yet.
			mCurrentPageUptodate = true;
			if (!isPagedView()) {
				// Continuous view: the page top is the sum of the earlier pages and dividers, and
				// the vertical scrollbar moves there.
				int top = 0;
				int pageDividerHeight = getPageDividerHeight(getDevice(false));
				for (int i = 0; i < currentPage; i++) {
					top += mPreviewView.getPageView(i).getHeight();
					top += pageDividerHeight;
				}
				getVScrollbar(false).setPosition(top);
			}
			else {
				// Paged view: ranges are recomputed for the new page size, then all four
				// scrollbars go back to the origin and both halves repaint.
				updateScrollbars();
				getVScrollbar(false).setPosition(0);
				getHScrollbar(false).setPosition(0);
				getVScrollbar(true).setPosition(0);
				getHScrollbar(true).setPosition(0);
				repaint();
			}
			updateActions();
			updateCaptions(mPreviewView.getDocumentAtPage(mCurrentPage),
				mCurrentPage, getPageCount());
		}
	}

	abstract void updateCaptions(IPreviewDocument document, int currentPage, int pageCount);

	public void updateScrollbars() {
        // Without a current page (no view or no pages) the scrollbars stay as they are.
        IPreviewPageView leftPage = getCurrentPageView(false);
		if (leftPage == null) {
			return;
		}
        Device dev = getDevice(false);
        int scrollWidth;
		int scrollHeight;
        // The range is the content size minus the visible size plus a margin of 20 device units:
        // one page in paged view, the widest page and total height in continuous view.
        if (isPagedView()) {
            scrollWidth = leftPage.getWidth() - dev.getVisibleWidth()
                + dev.deviceToTwipsYDif(20.0);
            scrollHeight = leftPage.getHeight() - dev.getVisibleHeight()
                + dev.deviceToTwipsYDif(20.0);
        }
        else {
            scrollWidth = mMaxPageWidth - dev.getVisibleWidth() + dev.deviceToTwipsYDif(20.0);
            scrollHeight = mTotalHeight - dev.getVisibleHeight() + dev.deviceToTwipsYDif(20.0);
        }
        int widthVisibleAmount = Math.abs(dev.getVisibleWidth());
        int heightVisibleAmount = Math.abs(dev.getVisibleHeight());
        int positionH = getHScrollbar(false).getPosition();
        // The position is clamped to the new range first, so the proportional rescale in
        // setScrollRange starts from a valid position.
        if (positionH > scrollWidth) {
            getHScrollbar(false).setPosition(scrollWidth);
        }
        setScrollRange(getHScrollbar(false), scrollWidth, widthVisibleAmount);
        int positionV = getVScrollbar(false).getPosition();
        if (positionV > scrollHeight) {
            getVScrollbar(false).setPosition(scrollHeight);
        }
        setScrollRange(getVScrollbar(false), scrollHeight, heightVisibleAmount);
        // Rulers get one page in paged view and all page heights with dividers in continuous view.
        if (isPagedView()) {
            updateRulerSizes(false, new int [] { leftPage.getWidth() }, 0,
                    new int[] { leftPage.getHeight() }, 0);
        } else {
            updateRulerSizes(false, new int [] { mMaxPageWidth }, 0,
                    mPageHeights, getPageDividerHeight(dev));
        }

		// Double page view resets the left positions and gives the right scrollbars the right
		// page's width but the left vertical range.
		if (isDoublePage()) {
			getVScrollbar(false).setPosition(0);
			getHScrollbar(false).setPosition(0);
			IPreviewPageView rightPage = getCurrentPageView(true);
            if (rightPage != null) {
                dev = getDevice(true);
                scrollWidth = rightPage.getWidth() - dev.getVisibleWidth()
					+ dev.deviceToTwipsYDif(20.0);
                setScrollRange(getHScrollbar(true), scrollWidth, widthVisibleAmount);
                setScrollRange(getVScrollbar(true), scrollHeight, heightVisibleAmount);
                // The right vertical scrollbar follows the left one.
                getVScrollbar(true).setPosition(getVScrollbar(false).getPosition());
                updateRulerSizes(true, new int [] { rightPage.getWidth() }, 0,
                    new int[] {rightPage.getHeight() }, 0);
            }
            else {
                updateRulerSizes(true, new int [] { leftPage.getWidth() }, 0,
                    new int[] {leftPage.getHeight() }, 0);
            }
		}
	}
	
	abstract void updateRulerSizes(boolean alternative, int [] pageWidths, int pageOffsetX,
        int [] pageHeights, int pageOffsetY);

	/**
	 * scrolls the view so that the given offset becomes visible.
     * @param offset the offset (0 based) to scroll to
     */
	void scrollToView(int offset) {
		// Continuous view: the target is the page top plus the location inside the page; if no
		// location is known, the page top alone is used. If the page is not found, the index is -1
		// and the top stays 0.
		if (!isPagedView()) {
			int page = getPageAtOffset(offset);
			int top = 0;
			Device dev = getDevice(false);
			int pageDividerHeight = getPageDividerHeight(dev);
			for (int i = 0; i < page; i++) {
				top += getPageView(i).getHeight();
				top += pageDividerHeight;
			}
			Point loc = getPreviewView().getLocation(offset);
			boolean repaintNeeded = true;
			if (loc != null) {
				if (scrollToView(getVScrollbar(false), dev.getVisibleHeight(), top + loc.getY())) {
					repaintNeeded = false;
				}
				if (scrollToView(getHScrollbar(false), dev.getVisibleWidth(), loc.getX())) {
					repaintNeeded = false;
				}
			}
			else {
				if (scrollToView(getVScrollbar(false), dev.getVisibleHeight(), top)) {
					repaintNeeded = false;
				}
			}
			// An explicit repaint is only issued when no scrollbar moved.
			if (repaintNeeded) {
				repaint();
			}
		}
		else {
			// Paged view switches to the page first, which repaints, and then scrolls within the
			// page.
			int page = getPageAtOffset(offset);
			boolean repaintNeeded = true;
			if (page != getCurrentPage()) {
                setCurrentPage(page);
                repaintNeeded = false;
            }
			Point loc = getPreviewView().getLocation(offset);
			if(loc != null) {
				Device dev = getDevice(false);
				if (scrollToView(getVScrollbar(false), dev.getVisibleHeight(), loc.getY())) {
					repaintNeeded = false;
				}
				if (scrollToView(getHScrollbar(false), dev.getVisibleWidth(), loc.getX())) {
					repaintNeeded = false;
				}
			}
			if (repaintNeeded) {
				repaint();
			}
		}
	}

	/**
	 * Scrolls only when the position is outside the range from curr to curr plus visible, and then
	 * centers it, clamped to the range from 0 to rangeTo. With curr 0, visible 10000, position
	 * 25000 and rangeTo 40000, the new position is 20000. Returns whether it scrolled.
	 */
	boolean scrollToView(AbstractScrollBar scrollbar, int visibleRange, int position) {
		int curr = scrollbar.getPosition();
		if (curr > position || curr + visibleRange < position) {
			scrollbar.setPosition(Math.min(scrollbar.getRangeTo(),
				Math.max(position - visibleRange / 2, 0)));
			return true;
		}
		return false;
	}

	private void setScrollRange(AbstractScrollBar scrollbar, int range, int visibleAmount) {
		// Ranges under 100 hide the scrollbar and reset it to 0.
		if (range < 100) {
			scrollbar.setVisible(false);
			scrollbar.setPosition(0);
		}
		else {
			int pos = scrollbar.getPosition();
            int oldRange = scrollbar.getRangeTo();
			scrollbar.setRange(0, range, visibleAmount);
			// Otherwise the relative position is kept: position 5000 in an old range of 10000
			// becomes 10000 in a new range of 20000.
			if (pos > 0 && oldRange > 0) {
				double resize = (double) range / (double) oldRange;
				scrollbar.setPosition((int)(pos * resize));
			}
			scrollbar.setVisible(true);
		}
	}

	IPreviewPageView getCurrentPageView(boolean alternative) {
        // The alternative half shows the page after the current one; past the last page it returns
        // null.
        int page = alternative ? getCurrentPage() + 1 : getCurrentPage();
        if (page < getPageCount()) {
            return getPreviewView().getPageView(page);
        }
        return null;
	}

	public IPreviewPageView getPageView(int page) {
		// Returns null for an index at or beyond the page count.
		return page < getPageCount() ? getPreviewView().getPageView(page) : null;
    }
    
	/**
     * Updates all actions: Disables actions that cannot be performed on the
     * document and adapts toolbar layouts
     */
	public void updateActions() {
        // Enabling is based on the stored mCurrentPage, not on a page recomputed from the scroll
        // position.
        int pageCount = getPageCount();
		enableAction(PreviewAction.FIRST_PAGE, null, mCurrentPage > 0);
		enableAction(PreviewAction.PREV_PAGE, null, mCurrentPage > 0);
		enableAction(PreviewAction.LAST_PAGE, null, mCurrentPage < pageCount - 1);
		enableAction(PreviewAction.NEXT_PAGE, null, mCurrentPage < pageCount - 1);
		enableAction(PreviewAction.GOTO_PAGE, null, pageCount > 1);
		// Exit is hidden when the preview runs inside an applet and shown otherwise.
		if (isInsideApplet()) {// we are an internal preview
			showAction(PreviewAction.EXIT, null, ActionDependentComponents.ALL, false); //dont show exit
        }
        else {
            showAction(PreviewAction.EXIT, null, ActionDependentComponents.ALL, true);
		}
	}
	
	ScrollBarTarget getScrollbarTarget(boolean alternative) {
        final int index = alternative ? 1 : 0;
        if (mScrollbarTarget[index] == null) { 
            mScrollbarTarget[index] = new ScrollBarTarget() {
                // Horizontal moves update only this half's X position. Vertical moves update the
                // shared Y position, mirror it to the other half when both ranges are equal, and
                // in continuous view recompute the current page.
                public void moveTo(Scrollbar.Orientation direction, int position) {
                    if (Scrollbar.Orientation.HORIZONTAL.equals(direction)) {
                        mCurrentPosX[index] = position;
                    } else {
                        mCurrentPosY = position;
                        // keep the vertical positions of the left and right side in sync
                        AbstractScrollBar opositeScrollbar = getVScrollbar(!alternative);
                        if (opositeScrollbar.getRangeTo() == getVScrollbar(alternative).getRangeTo()) {
                            opositeScrollbar.setPosition(position);
                        }
                        if (!isPagedView()) {
                        	updateCurrentPage();
                        }
                    }
                    repaint();
                }
    
                public int getPageSize(Scrollbar.Orientation direction) {
                	// The page step is the range divided by the page count and the line step a
                	// tenth of that: a range of 50000 over 5 pages gives 10000 and 1000.
                	int range = getVScrollbar(alternative).getRangeTo();
                    return range / getPageCount();
                }
                
                public int getLineSize(Scrollbar.Orientation direction) {
                	int range = getVScrollbar(alternative).getRangeTo();
                    return range / (10 * getPageCount());
                }
            };
        }
        return mScrollbarTarget[index];
    }
    
    /**
	 * @return the name of the document that is displayed in the preview
	 */
    public DocumentName getDocumentName() {
		return mDocumentName;
	}

	/**
	 * @return the options
	 */
	PreviewOptions getOptions() {
		return mOptions;
	}

	/**
	 * setzt die neuen Optionen
	 **
	 * @param options die neuen Optionen
	 */
	void setOptions(PreviewOptions options) {
		mOptions = options;
	}

	/**
	 *  performs the printing.
	 * @param parameter the paramter for printing
	 * @param showDialog if true the printdialog is shown.
	 */
	void print(PrintCommandParameters parameter, boolean showDialog)
			throws OperationFailedException {
		// Shows a wait cursor; the finally block stops it on every path.
		ProgressOptions op = ProgressOptions.OPTIONS_WAIT_CURSOR;
		EditorProgress progress = new EditorProgress(this, op);
		try {
			progress.start();
			boolean doPrint = true;
			// If an applet extension handles printing and returns true, local printing is skipped.
			if (mPreviewExtension != null && mPreviewExtension instanceof IAppletPreviewExtension) {
				doPrint = !((IAppletPreviewExtension)mPreviewExtension).printDocument(this);
			}
			if (doPrint) {
				IPreview preview;
				IPreviewView previewView;
				String[] additionalDestinations = (parameter == null) ? 
					null : parameter.getAdditionalDestinationsNames();
				// Additional destinations need a freshly prepared preview, unless an editor has
				// the document open; in that case printing is delegated and the method returns
				// without a status message.
				if (parameter != null && additionalDestinations != null && 
						additionalDestinations.length > 0) {
					UI ui = getUI();
					Editor editor = ui.findEditorWindow(getDocumentName());
					if (editor != null) {
						editor.performAction(EditorAction.PRINT_LOCAL_OMS, parameter);
						return;
					}
					preview = ui
							.prepareDocumentPreview(
									this,
									getDocumentName(), null,
									parameter.getMfdDestinationName(),
									additionalDestinations,
									getExecutionEnvironment().getPrintParams(),
									getDebugger());
					previewView = preview.createPreviewView();
				}
				else {
					preview = getPreview();
					previewView = getPreviewView();
					// If the view is Cloneable, a clone is printed; otherwise the displayed view
					// is used.
					if(previewView instanceof Cloneable)
					{
						previewView = (IPreviewView) previewView.clone();
					}
				}
				PrinterDevice printerDevice = getPrinterDevice();
				try {
					print(getDocumentName(), preview, previewView, parameter,
							showDialog, printerDevice, progress);
				}
				 finally {
					// The printer device is disposed even when printing fails.
					printerDevice.dispose();
                }
            }
    		setStatusMessage(formatMessage("MESSAGE_PRINT_SUCCESS", new String[] { getDocumentName().getName() }));
		}
		finally {
			progress.stop();
		}
	}

    /**
     * Prints the document
     *
     * @param parameters the print parameters
     * @param showDialog if true the printdialog is shown.
     * @param printerDevice the printer device to use
     * @throws OperationFailedException printing failed
     */
    abstract void print(DocumentName docName, IPreview preview, IPreviewView pageContainer,
            PrintCommandParameters parameters, boolean showDialog, PrinterDevice printerDevice,
			IProgress progress)
			throws OperationFailedException;
		
	/**
	 * repaints the preview
	 */
	public void repaint() {
		// In double page view the right device is repainted as well.
		getDevice(false).repaint();
        if (isDoublePage()) {
            getDevice(true).repaint();
        }
	}
	
	void showCuaItem(String item, boolean visible) {
		// Only this item is handled, case-insensitively; every other item is ignored.
		if("FLOATTOOLB".equalsIgnoreCase(item)) //$NON-NLS-1$
		{
			getUI().internalGetUIOptions().setDetachableToolbars(visible);
			applyDetachableToolbarsOption(visible);
		}
	}
	
	/**
	 * @return a procedure object for the preview
	 */
	public IProcedureTargetWindow getProcedureTarget() {
		// Creates a new target on every call.
		return new PreviewProcedureTarget(getUI(), this, getMTextClient());
	}
	
	/**
	 * @return a procedure context for the preview
	 */
	public IProcedureContext getProcedureContext() {
		return new PreviewProcedureTarget(getUI(), this, getMTextClient());
	}
	
	IPreview getPreview() {
		return mPreviewView == null ? null : mPreviewView.getPreview();
	}
	
	String getResourceString(String resourceId, Object [] params) {
        try {
            // The resource text is formatted with the parameters; a missing key returns the id
            // without formatting.
            return MessageFormat.format(mResources.getString(resourceId), params);
        } catch (MissingResourceException e) {
            return resourceId;
        }
	}
	
	/**
	 * displays an information message that the search was not sucessful.
	 * @param searchString text that was searched
	 */
	protected void showSearchFinishedMessage(String searchString) {
		showMessage(getResourceString("MESSAGE_SEARCH_NOT_FOUND", new Object[] {searchString}),
			"previewsearchnotfound.htm");
	}

	/**
	 * gets the page index at a given offset [0-x]
	 * @param offset absolute position in entire document
	 * @return the page index within entire document
	 */
	int getPageAtOffset(int offset) {
		IPreview preview = getPreview();
		int result = 0;
		// Pages are numbered across all documents in order; an offset matches a page when it lies
		// in the range from its start (inclusive) to its end (exclusive). Returns -1 if no page
		// contains it.
		for (int i = 0; i < preview.getDocumentCount(); i++) {
			IPreviewDocument doc = preview.getDocument(i);
			for (int j = 0; j < doc.getChildCount(); j++) {
				IPreviewPage page = doc.getPage(j);
				if (offset >= page.getStartOffset() && offset < page.getEndOffset()) {
					return result;
				}
                result++;
            }
		}
		return -1;
	}

	/**
	 * @return true if the preview is in double view
	 */
	public boolean isDoublePage() {
		return mDoublePage;
	}

	/**
	 * @param doublePage if true the preview is switched to double view
	 */
	void setDoublePage(boolean doublePage) {
		mDoublePage = doublePage;
        selectAction(PreviewAction.TOGGLE_DOUBLE_PAGE, null, doublePage);
        if (doublePage) {
            // Switching on installs the right listener once and applies the current zoom again, so
            // the right device matches the left one.
            installPaintListener(true);
			setZoom(getZoom());
		}
	}
	
    abstract void applyDetachableToolbarsOption(boolean applyData);
    
	public void beginUpdate() {
		// Increments the nesting counter; each call needs a matching endUpdate.
		++mUpdating;
	}
	
	public void endUpdate() {
	 --mUpdating;
	}
	
	public boolean isUpdating() {
	 if (mUpdating > 0) {
		 return true;
	 }
	 return false;
	}

	public void setPreviewExtension(IPreviewExtension previewExtension) {
		mPreviewExtension = previewExtension;
		// The extension's actions are installed as soon as it is set.
		installPreviewExtensionActions();
	}
	
	public IPreviewExtension getPreviewExtension() {
		return mPreviewExtension;
	}
	
	protected void installPreviewExtensionActions() {
		if (mPreviewExtension instanceof IAppletPreviewExtension) {
			((IAppletPreviewExtension)mPreviewExtension).installActions(this);
		}
	}

    private EditorExplainResult performActiveHelp(ActiveHelpExecutionData data)
            throws OperationFailedException
    {
        return performActiveHelp(data.getBase(), getDocumentName(), data.getModelName());
    }

    AbstractUIAction actionByName(String type, String name) {
        // Only the types "Action" and "PreviewAction" are resolved; any other type returns null.
        if (!"Action".equals(type)  //$NON-NLS-1$
        && !"PreviewAction".equals(type)) //$NON-NLS-1$
        {
            return null;
        }
        return PreviewAction.fromName(name);
    }

	IBausteinDialogListener createBausteinDialogListener() {
		// The preview supplies no listener for this dialog.
		return null;
	}

	public IResourceInfoList showModelSearchDialog(FolderName base, Locale locale,
		String searchString, String [] searchTreeRoot)
		throws OperationFailedException {
		// A null root array is passed on as empty; the search tree only appears when roots are
		// given, and a result is returned only when the dialog returns 1.
		prepareModelSearchDialog(base, locale, false, searchString,
			(searchTreeRoot == null ? new String[0] : searchTreeRoot), null, null, null);
		if (searchTreeRoot != null) {
			mBausteinSearchDialog.setSearchTreeVisible(true);
		}
		if (mBausteinSearchDialog.execute() == 1) {
			return mBausteinSearchDialog.getResult();
		}
		return null;
	}
	
	IPreviewStatusBar getStatusBar() {
		return mStatusBar;
	}
	
	void setStatusBar(IPreviewStatusBar statusBar) {
		mStatusBar = statusBar;
	}

	/**
	 * @return returns the current status message
	 */
	public String getStatusMessage() {
		// Returns an empty string when no status bar is set.
		return mStatusBar == null ? "" : mStatusBar.getMessage(); //$NON-NLS-1$
	}

	public void setStatusMessage(String value) {
		if (mStatusBar != null) {
			mStatusBar.setMessage(value);
		}
	}

	protected AutoexecProcedureTargetType getAutoexecProcedureTargetType() {
		return AutoexecProcedureTargetType.PREVIEW;
	}

	private void performConfigurationDialog() {
		IConfigurationDialog dialog = getDialogFactory().newConfigurationDialog(getWindow());
		UI ui = getUI();
		dialog.setOptions(getUIOptions(), null, getOptions(), null, ui.getPrinterOptions());
		// Changes are applied only when the dialog returns 1; then preview, UI and printer options
		// are replaced, printer options stored, and colors applied again.
		if (dialog.execute() == 1) {
			setOptions(dialog.getPreviewOptions());
			ui.setUIOptions(dialog.getUIOptions());
			ui.setPrinterOptions(dialog.getPrinterOptions());
			ui.storePrinterOptions(true);
			updateColorOptions();
		}
	}


	private void performOpenNextDocument(boolean next)
		throws OperationFailedException {
		// loads the next document into the preview
		UI ui = getUI();
		DocumentName docName;
		// use the document list window if it shows the folder of the current document
		DocumentListWindow docList = ui.findDocumentListWindow();
		docName = null;
		FolderName folder = mDocumentName.getFolderName(); 
		// The document list is used only if it shows the same folder and contains the current
		// document; otherwise the server is asked for the neighbour.
		if(docList != null && folder.equals(docList.getCurrentFolder()) && docList.findDocument(mDocumentName.getName(),  null) > -1 ) {
			docName = docList.getNextDocument(mDocumentName, next);
		}
		else {
			// otherwise ask the server for the neighbouring document
			docName = getServerSideProvider().getNextDocument(mDocumentName,  next);
		}
		// With no neighbour, nothing changes. Otherwise setPreview resets the position, and an
		// autoexec failure is only logged at level 3 while the new preview stays open.
		if (docName != null) {
			IPreview preview = ui.prepareDocumentPreview(this, docName, null, null, null,
					getExecutionEnvironment().getPrintParams(), getDebugger());
			setPreview(docName, preview);
            try {
                executeAutoexec(preview.getOriginalProject(), null, null);
            } catch (ProcedureInterpretException e) {
                Debug.message(e.getMessage(),  3);
            }
		} 
	}

	/**
	 * @return true, if the preview was opened from the standalone UI
	 */
	public boolean isOpenFromStandaloneUI() {
		return mOpenFromStandaloneUI;
	}

	/**
	 * Sets this flag for the current preview and shows or hides the next/previous document actions.
	 * @param openFromStandaloneUI true if the preview was opened from the standalone UI
	 */
	public void setOpenFromStandaloneUI(boolean openFromStandaloneUI) {
		// Acts only when the flag changes; the next and previous document actions are then shown
		// and enabled, or hidden and disabled.
		if (openFromStandaloneUI != mOpenFromStandaloneUI) {
			mOpenFromStandaloneUI = openFromStandaloneUI;
			showAction(PreviewAction.NEXT_DOCUMENT, null, 
					   ActionDependentComponents.ALL, openFromStandaloneUI);
			enableAction(PreviewAction.NEXT_DOCUMENT, null, openFromStandaloneUI);
			showAction(PreviewAction.PREVIOUS_DOCUMENT, null, 
					   ActionDependentComponents.ALL, openFromStandaloneUI);
			enableAction(PreviewAction.PREVIOUS_DOCUMENT, null, openFromStandaloneUI);
		}
	}
	
	// determine the visible page on change of vertical position of scrollbar
	private void updateCurrentPage() {
		// Clearing the flag makes getCurrentPage compute the page from the scroll position. After
		// a navigation action the result is discarded once, and both flags are reset at the end.
		mCurrentPageUptodate = false;
		
		int currentPage = getCurrentPage();
		
		// do not update page and caption if invoked by next/prev page action
		if (!mInvokedFromNavigationPageAction && mCurrentPage != currentPage) {
			// change the pagenumber
			mCurrentPage = currentPage;
	        
			// update pagechange and caption
			updateActions();
			updateCaptions(mPreviewView.getDocumentAtPage(mCurrentPage),
			    mCurrentPage, getPageCount());
		}
		mInvokedFromNavigationPageAction = false;
		mCurrentPageUptodate = true;
	}	
	
	public interface ExportCallback {
		/**
		 * Performs the document export in place of the UI; used when set through
		 * setExportCallback.
		 */
		public void exportDocument(UI ui, IErrorDialogProvider errorDialogProvider, DocumentName docName, 
			MultiProperties printParams, String mimeType, PageRange pageNumbers, OutputStream outputStream) 
			throws OperationFailedException,IOException;
	}
	
	private class PreviewWindowContext extends AbstractWindow.WindowContext implements PreviewContext {
		/**
		 * A preview context reports that the window may always be closed.
		 */
		protected boolean canClose() {
			return true;
		}
	}
	
	@Override
	protected UIWindowContext createWindowContext() {
		return new PreviewWindowContext();
	}
	
	private void registerExtensionListeners() {
		Iterator<PreviewExtensionServiceProvider> providers = getUI().
			getExtensionServiceProviders(PreviewExtensionServiceProvider.class);
		// The list is only created when at least one provider exists; providers that return a null
		// listener are skipped.
		if (providers.hasNext()) {
			mExtensionListeners = new ArrayList<PreviewExtensionListener>();
			PreviewWindowContext context = new PreviewWindowContext();
			while(providers.hasNext()) {
				PreviewExtensionServiceProvider next = providers.next();
				PreviewExtensionListener listener = next.newPreviewExtensionListener();
				if(listener != null) {
					mExtensionListeners.add(listener);
					listener.register(context);
				}
			}
		}
	}
	
	private void unregisterExtensionListeners() {
		if(mExtensionListeners != null) {
			int cnt = mExtensionListeners.size();
			PreviewWindowContext context = new PreviewWindowContext();
			// Each listener is unregistered with a new context instance, not with the one used
			// when it was registered.
			for(int i = 0; i < cnt; i++) {
				PreviewExtensionListener listener = mExtensionListeners.get(i);
				listener.unregister(context);
			}
		}
	}

	public void setExportCallback(ExportCallback exportCallback) {
		// Passing null restores export through the UI.
		mExportCallback = exportCallback;
	}	
}
