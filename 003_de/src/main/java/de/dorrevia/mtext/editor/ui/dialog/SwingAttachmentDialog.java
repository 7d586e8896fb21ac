/*
 * A modal Swing dialog for attaching a PDF or AFP document to a section, previewing its pages and
 * choosing which pages to use. execute() fills the controls from section PropertyValues, blocks
 * while the dialog is shown, and on OK returns the new values while listing the properties to
 * clear in the caller's toRemove. Each page is previewed as a bitmap through the
 * BitmapImageResolver. The page count is found one page at a time: mLastPageNr holds the highest
 * page known to exist, and mLastVerifiedPageNr holds the highest page probed, or Integer.MAX_VALUE
 * once the end is known. Every control is driven by an Action stored in mActions under its
 * AttachmentDialogAction key. Two EnableList groups switch controls on and off as the URL and the
 * page selection appear or vanish. Window size and zoom mode are saved to option storage each time
 * execute() returns.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.PaintListener;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.device.java2d.ImageRendererNotAvailableException;
import de.dorrevia.mtext.editor.device.swing.EnhancedJSpinner;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.model.BitmapImageData;
import de.dorrevia.mtext.editor.model.BitmapImageMetadata;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.BitmapImageResolverProvider;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.DocumentSectionProperty;
import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.editor.model.PageFooter;
import de.dorrevia.mtext.editor.model.PageHeader;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.editor.ui.AbstractScrollBar;
import de.dorrevia.mtext.editor.ui.ExportFileFormat;
import de.dorrevia.mtext.editor.ui.ExportFileInformation;
import de.dorrevia.mtext.editor.ui.HeaderFooterContainer;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingScreenDevice;
import de.dorrevia.mtext.editor.ui.SwingScrollBar;
import de.dorrevia.mtext.editor.ui.SwingUtil;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.editor.view.ScrollBarTarget;
import de.dorrevia.mtext.editor.view.Scrollbar;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.escapers.URIEscaper;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

import org.apache.xmlgraphics.image.loader.util.ImageUtil;

public class SwingAttachmentDialog extends SwingUIDialog {
	/**
	 * File formats offered by the import file browser; filled once in the static block and passed
	 * to browseFile on each import.
	 */
	private static final Set ATTACHMENT_TYPES = new HashSet();
	/**
	 * Preferred pixel width of the status label at the left of the button panel.
	 */
	private final static int LEFT_PANEL_WIDTH = 200;

	/**
	 * The width of one screen pixel in twips. It pads the page size when computing zoom and is the
	 * smallest scroll range that shows a scrollbar.
	 */
	private static final int MARGIN;

	/**
	 * Lower bound for the width and height spinners. The left and top spinners get no bound, so
	 * offsets may be negative.
	 */
	private static final UnitValue ZERO_MINUMUM;

	static {
		ATTACHMENT_TYPES.add(ExportFileFormat.PDF);
		ATTACHMENT_TYPES.add(ExportFileFormat.AFP);

		// margin of one screen pixel, in twips
		final double inch = 1;
		// inch is a double, so the division stays fractional; with ints, 1 divided by any
		// resolution above 1 would give 0. At 96 dpi this converts 1/96 inch.
		MARGIN = Constants.inchToTwipsI(inch / Toolkit.getDefaultToolkit().getScreenResolution());
		
		ZERO_MINUMUM = new UnitValue(0, UnitValue.INTERNAL);
	}

	/**
	 * Sub-storage named "AttachmentDialog"; options are loaded from it in initialize and stored
	 * back at the end of every execute.
	 */
	private OptionStorage mOptionStorage;
	private SwingOkCancelPanel mPanelButtons;
	private SwingScreenDevice mPreviewDevice;
	/**
	 * Set to true only by the OK listener; execute reads it after the modal setVisible(true) call
	 * returns.
	 */
	protected boolean mResult;
	/**
	 * Used both to probe page metadata and, through the provider created in setCurrentPage, to
	 * render the previewed page.
	 */
	private final BitmapImageResolver mImageResolver;
	private final FolderName mBase;
	private final ImportFileDialogCallback mFileBrowser;
	private final DialogFactory mDialogFactory;
	private AttachmentDialogOptions mOptions;
	/**
	 * Null means no attachment is chosen yet; many enable decisions and every URI built by
	 * formatURI depend on this value.
	 */
	private String mAttachmentUrl;
	/**
	 * Selected page ranges. Null until a URL is set or loaded; an empty selection on OK removes
	 * the attachment.
	 */
	private PageRange mPages;
	/**
	 * Image of the page now shown; stays null until some page resolves, and the preview device is
	 * hidden while it is null.
	 */
	private BitmapImageData mCurrentPage;
	/**
	 * One-based number of the page shown in the preview.
	 */
	private int mCurrentPageNr;
	/**
	 * Highest page number known to exist; 0 when no page has been confirmed.
	 */
	private int mLastPageNr;
	/**
	 * Highest page number already probed, or Integer.MAX_VALUE once the last page is known and no
	 * further probing is needed.
	 */
	private int mLastVerifiedPageNr;
	private ZoomLevel mZoom = ZoomLevel.FIT_PAGE;
	/**
	 * Maps each AttachmentDialogAction to its Swing Action; filled in installActions for every
	 * enum value.
	 */
	private final HashMap mActions = new HashMap();
	private SwingLocalizator mLocalizator;
	private RangeListModel mRangeListModel;
	private JList mRangeListbox;
	private JLabel mStatusLabel;
	private ScrollBarTarget mScrollbarTarget;
	/**
	 * Scroll offsets set by the scrollbar target and subtracted from the image origin when the
	 * preview is painted.
	 */
	private int mCurrentPosY;
	private int mCurrentPosX;
	private SwingScrollBar mVScrollbar;
	private SwingScrollBar mHScrollbar;
	private JLabel mAttachmentNameLabel;
	private Component mRangeEditorButtons;
	private JCheckBox mOriginalPageSize;
	private JCheckBox mHeaderAttachment;
	private JCheckBox mFooterAttachment;
	private JButton mBrowseResourceButton;
	private JButton mImportFileButton;
	private JPopupMenu mAddPopupMenu;
	private JPopupMenu mRemovePopupMenu;
	private EnhancedJSpinner mLeftSpin;
	private EnhancedJSpinner mTopSpin;
	private EnhancedJSpinner mWidthSpin;
	private EnhancedJSpinner mHeightSpin;
	private JCheckBox mLeftCheckbox;
	private JCheckBox mTopCheckbox;
	private JCheckBox mWidthCheckbox;
	private JCheckBox mHeightCheckbox;
	/**
	 * Controls enabled only when an attachment URL is set and the dialog is not read-only.
	 */
	private final EnableList mEmptyUrlDisabledComponents = new EnableList();
	/**
	 * Add and remove actions that need a non-null page range to work on.
	 */
	private final EnableList mEmptyPagesDisabledComponents = new EnableList();
	/**
	 * When true, the URL group stays disabled even after a URL is present.
	 */
	private boolean mReadOnly;
	/**
	 * Lets spinner models reject validation while the dialog reports isUpdating(), so programmatic
	 * changes are not treated as user edits.
	 */
	private final SpinnerUnitValueModel.ValidationCallback mValidationCallback = new SpinnerUnitValueModel.ValidationCallback() {
		public boolean doValidate(Object value) {
			return !SwingAttachmentDialog.this.isUpdating();
		}
	};
	/**
	 * Built in initialize before installActions, which creates the spinners through getLeftSpin
	 * and the other spinner getters.
	 */
	private DefaultFormatterFactory mUnitFormaterFactory;

	/**
	 * Creates the attachment dialog with the specified <code>Dialog</code> as
	 * its owner.
	 * 
	 * @param owner
	 *            the <code>Dialog</code> from which the dialog is displayed
	 * @throws java.awt.HeadlessException
	 *             if <code>GraphicsEnvironment.isHeadless()</code> returns
	 *             <code>true</code>.
	 * @see java.awt.GraphicsEnvironment#isHeadless
	 */
	public SwingAttachmentDialog(Dialog owner, DialogConfiguration configuration, DialogFactory dialogFactory,
			IHelpSystemProvider helpSystem, OptionStorage optionStorage, ImportFileDialogCallback fileBrowser,
			FolderName base, BitmapImageResolver imageResolver) throws HeadlessException {
		super(owner, configuration);
		mDialogFactory = dialogFactory;
		mFileBrowser = fileBrowser;
		mBase = base;
		mImageResolver = imageResolver;
		// initialize runs after the final fields are set and before setLocationRelativeTo. This
		// way the dialog is packed and sized from saved options before it is centered on the
		// owner.
		initialize(helpSystem, optionStorage);
		setLocationRelativeTo(owner);
	}

	/**
	 * Creates the attachment dialog with the specified <code>Frame</code> as
	 * its owner.
	 * 
	 * @param owner
	 *            the <code>Frame</code> from which the dialog is displayed
	 * @throws java.awt.HeadlessException
	 *             if <code>GraphicsEnvironment.isHeadless()</code> returns
	 *             <code>true</code>.
	 * @see java.awt.GraphicsEnvironment#isHeadless
	 */
	public SwingAttachmentDialog(Frame owner, DialogConfiguration configuration, DialogFactory dialogFactory,
			IHelpSystemProvider helpSystem, OptionStorage optionStorage, ImportFileDialogCallback fileBrowser,
			FolderName base, BitmapImageResolver imageResolver) throws HeadlessException {
		// Same setup as the Dialog-owned constructor; only the owner type differs.
		super(owner, configuration);
		mDialogFactory = dialogFactory;
		mFileBrowser = fileBrowser;
		mBase = base;
		mImageResolver = imageResolver;
		// Must come after the fields above are assigned, and before positioning, so the final size
		// is used for centering.
		initialize(helpSystem, optionStorage);
		setLocationRelativeTo(owner);
	}

	/**
	 * Creates one Action per enum value, then builds the enable groups. Every EnableList starts
	 * disabled, so each item added here is disabled at once until updateCurrentPageInfo enables
	 * it.
	 */
	private void installActions() {
		AttachmentDialogAction[] actions = AttachmentDialogAction.values();
		for (AttachmentDialogAction action : actions) {
			mActions.put(action, createAction(action));
		}

		// FIT_PAGE is the default zoom; initialize may replace it with the saved zoom mode.
		getAction(AttachmentDialogAction.ZOOM_FIT_PAGE).putValue(Action.SELECTED_KEY, Boolean.TRUE);
		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.ADD_ALL));
		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.ADD_CURRENT));
		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.ADD_REMAINING));
		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.REMOVE_ALL));
		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.REMOVE_CURRENT));
		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.REMOVE_REMAINING));

		// Copied at this point, so the empty-pages group holds only the six add and remove
		// actions. Everything added below belongs only to the empty-URL group.
		mEmptyPagesDisabledComponents.addAll(mEmptyUrlDisabledComponents);

		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.TOGGLE_ORIGINAL_SIZE));
		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.TOGGLE_HEADER_ATTACHMENT));
		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.TOGGLE_FOOTER_ATTACHMENT));
		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.TOGGLE_PAGE));
		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.FIRST_PAGE));
		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.PREV_PAGE));
		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.NEXT_PAGE));
		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.LAST_PAGE));
		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.ZOOM_FIT_HEIGHT));
		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.ZOOM_FIT_PAGE));
		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.ZOOM_FIT_WIDTH));
		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.ZOOM_FULL_SIZE));

		// The four checkbox actions that turn the left, top, width and height overrides on and
		// off.
		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.ATTACH_LEFT));
		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.ATTACH_TOP));
		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.ATTACH_WIDTH));
		mEmptyUrlDisabledComponents.add(getAction(AttachmentDialogAction.ATTACH_HEIGHT));

		// These calls create the spinners lazily, so they exist before createMainPanel lays them
		// out.
		mEmptyUrlDisabledComponents.add(getLeftSpin());
		mEmptyUrlDisabledComponents.add(getTopSpin());
		mEmptyUrlDisabledComponents.add(getWidthSpin());
		mEmptyUrlDisabledComponents.add(getHeightSpin());
	}

	private Action getAction(AttachmentDialogAction action) {
		// Never null after installActions, because every enum value gets an entry.
		return (Action) mActions.get(action);
	}

	/**
	 * Wraps an enum value in an Action that calls perform. The localizator fills in the label,
	 * icon and accelerator from the key "AttachmentDialog" plus the enum name, for example
	 * "AttachmentDialogNEXT_PAGE". For that reason mLocalizator must be set before installActions
	 * runs.
	 */
	private Action createAction(AttachmentDialogAction action) {
		AbstractAction result = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AttachmentDialogAction dialogAction = (AttachmentDialogAction) this.getValue("action");
				perform(dialogAction);
			}
		};
		// The enum is stored on the Action itself, so one anonymous class serves all actions.
		result.putValue("action", action);
		mLocalizator.setupAction("AttachmentDialog" + action.toString(), result);
		KeyStroke keyStroke = (KeyStroke) result.getValue(Action.ACCELERATOR_KEY);
		if (keyStroke != null) {
			// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the shortcut work wherever focus is inside
			// the dialog; the enum value is the key that links the input map to the action map.
			getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, action);
			getRootPane().getActionMap().put(action, result);
		}
		return result;
	}

	/**
	 * Routes each action to its handler. Navigation and range commands use mCurrentPageNr and the
	 * lazily found last page.
	 */
	private void perform(AttachmentDialogAction action) {
		switch (action) {
		case PREV_PAGE: {
			// Guards keep navigation within 1..mLastPageNr even if a disabled action is somehow
			// fired.
			if (mCurrentPageNr > 1) {
				setCurrentPage(mCurrentPageNr - 1);
			}
			break;
		}
		case NEXT_PAGE: {
			if (mCurrentPageNr < mLastPageNr) {
				setCurrentPage(mCurrentPageNr + 1);
			}
			break;
		}
		case LAST_PAGE: {
			// findLastPage may probe many pages before jumping to the end.
			setCurrentPage(findLastPage());
			break;
		}
		case FIRST_PAGE: {
			setCurrentPage(1);
			break;
		}
		case TOGGLE_PAGE: {
			togglePrintPage();
			break;
		}
		case ZOOM_FIT_PAGE: {
			setZoomLevel(ZoomLevel.FIT_PAGE);
			break;
		}
		case ZOOM_FIT_HEIGHT: {
			setZoomLevel(ZoomLevel.FIT_HEIGHT);
			break;
		}
		case ZOOM_FIT_WIDTH: {
			setZoomLevel(ZoomLevel.FIT_WIDTH);
			break;
		}
		case ZOOM_FULL_SIZE: {
			setZoomLevel(ZoomLevel.FULL_SIZE);
			break;
		}
		case BROWSE_RESOURCE: {
			browseResource();
			break;
		}
		case IMPORT_FILE: {
			importFile();
			break;
		}
		case ADD_CURRENT: {
			addPageRange(new PageRange(mCurrentPageNr, mCurrentPageNr));
			break;
		}
		case ADD_REMAINING: {
			// Covers the current page through the end, for example current page 3 of 10 gives the
			// range 3 to 10.
			addPageRange(new PageRange(mCurrentPageNr, findLastPage()));
			break;
		}
		case ADD_ALL: {
			addPageRange(new PageRange(1, findLastPage()));
			break;
		}
		case REMOVE_CURRENT: {
			removePageRange(new PageRange(mCurrentPageNr, mCurrentPageNr));
			break;
		}
		case REMOVE_REMAINING: {
			removePageRange(new PageRange(mCurrentPageNr, findLastPage()));
			break;
		}
		case REMOVE_ALL: {
			removePageRange(new PageRange(1, findLastPage()));
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Probes page after page until the end is known. The loop runs while the last probe confirmed
	 * a page, that is, while mLastPageNr equals mLastVerifiedPageNr. For a three-page attachment
	 * starting at last=1, verified=1: page 2 is probed, then page 3; page 3 reports no next page,
	 * so verified becomes MAX_VALUE and 3 is returned. A probe that fails also ends the loop,
	 * because verified moves past last.
	 */
	private int findLastPage() {
		while (mLastPageNr == mLastVerifiedPageNr) {
			verifyPageExists(mLastVerifiedPageNr + 1);
		}
		return mLastPageNr;
	}

	/**
	 * Lets the user pick a stored resource. On a choice it resets the page counters, selects all
	 * pages ("*") and shows page 1. Provider errors are shown in an error message owned by this
	 * dialog.
	 */
	private void browseResource() {
		SwingBrowseImageDialog browseDialog = new SwingBrowseImageDialog(this, this.getUIConfiguration(),
				mLocalizator.getString("AttachmentDialogATTACHMENT_RESOURCE_DIALOG_TITLE_label"));
		try {
			IResourceInfo info = browseDialog.execute(mBase, mImageResolver);
			if (info != null) {
				// The URL is set before the page ranges because setPageRanges and
				// updateCurrentPageInfo enable controls based on mAttachmentUrl.
				setAttachmentUrl(info.getFullName());
				setPageRanges(new PageRange("*"));
				setCurrentPage(1);
			}
		} catch (ProviderException e) {
			mDialogFactory.errorMessage(null, getWindow(), e.getLocalizedMessage());
		}
	}

	/**
	 * Wraps this dialog through the widget factory so it can own error messages; each call makes a
	 * new wrapper.
	 */
	public IWindow getWindow() {
		WidgetFactory factory = mDialogFactory.getWidgetFactory();
		return factory.newDialog(this, null);
	}

	/**
	 * Imports a local file. The chosen file is turned into a file URL string, and then all pages
	 * are selected and page 1 is shown, as with a browsed resource.
	 */
	private void importFile() {
		ExportFileInformation selected = mFileBrowser.browseFile(this, ATTACHMENT_TYPES, ExportFileFormat.PDF);
		if (selected != null) {
			File file = selected.getFile();
			URI uri = file.toURI();
			try {
				URL url = uri.toURL();
				String attachmentUrl = url.toString();
				setAttachmentUrl(attachmentUrl);
				setPageRanges(new PageRange("*"));
				setCurrentPage(1);
			} catch (MalformedURLException e) {
				// Logged at level 3 and also shown to the user; the previous attachment stays in
				// place.
				Debug.message("Error importing attachment '" + file + "'. " + e.getMessage(), 3);
				mDialogFactory.errorMessage(null, getWindow(), e.getLocalizedMessage());
			}
		}
	}

	/**
	 * PageRange.add returns the merged range, which replaces mPages. The last page bounds any
	 * open-ended range.
	 */
	private void addPageRange(PageRange range) {
		setPageRanges(mPages.add(range, findLastPage()));
	}

	private void removePageRange(PageRange range) {
		setPageRanges(mPages.remove(range, findLastPage()));
	}

	/**
	 * The TOGGLE_PAGE checkbox has already flipped SELECTED_KEY when this runs. A checked state
	 * therefore means the user just included the page, and it is added; otherwise it is removed.
	 */
	private void togglePrintPage() {
		if (isCurrentPageSelected()) {
			setPageRanges(mPages.add(mCurrentPageNr, findLastPage()));
		} else {
			setPageRanges(mPages.remove(mCurrentPageNr, findLastPage()));
		}
	}

	private boolean isCurrentPageSelected() {
		Action toggleAction = getAction(AttachmentDialogAction.TOGGLE_PAGE);
		boolean selected = Boolean.TRUE.equals(toggleAction.getValue(Action.SELECTED_KEY));
		return selected;
	}

	/**
	 * Marks exactly the chosen zoom toggle as selected and clears the other three, then recomputes
	 * zoom for the current page.
	 */
	private void setZoomLevel(ZoomLevel value) {
		this.mZoom = value;
		ZoomLevel[] levels = ZoomLevel.values();
		for (ZoomLevel zoom : levels) {
			Action zoomAction = getAction(zoom.getAction());
			zoomAction.putValue(Action.SELECTED_KEY, zoom.equals(value));
		}
		updateZoom();
	}

	/**
	 * Builds the dialog in dependency order. First come the option storage and localizator, which
	 * createAction needs. Then the formatter, then the actions, which the panels look up. Then the
	 * panels, which create mPanelButtons before setupDefaultButton. Last come the saved size and
	 * zoom.
	 */
	private void initialize(IHelpSystemProvider helpSystem, OptionStorage optionStorage) {
		mOptionStorage = optionStorage.getSubStorage("AttachmentDialog");
		mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());
		mOptions = new AttachmentDialogOptions();
		mOptions.load(mOptionStorage);
		setTitle(mLocalizator.getString("AttachmentDialogDIALOG_TITLE"));
		ImageIcon dialogIcon = (ImageIcon) mLocalizator.getIcon("AttachmentDialogDIALOG_icon");
		if (dialogIcon != null) {
			this.setIconImage(dialogIcon.getImage());
		}

		DefaultFormatter fmt = new UnitValueFormatter();
		fmt.setOverwriteMode(false);
		mUnitFormaterFactory = new DefaultFormatterFactory(fmt);

		installActions();
		this.setContentPane(createMainPanel());
		mPanelButtons.setupDefaultButton(this.getRootPane());
		helpSystem.enableHelpKey(getRootPane(), "bildeinfgen.htm");
		applyDialogConfiguration();
		pack();
		// Saved sizes are applied only when both are positive; otherwise the packed size stays.
		int windowWidth = mOptions.getWindowWidth();
		int windowHeight = mOptions.getWindowHeight();
		if (windowWidth > 0 && windowHeight > 0) {
			setSize(windowWidth, windowHeight);
		}

		try {
			// An unknown saved zoom name is logged and the FIT_PAGE default from installActions
			// stays.
			setZoomLevel(ZoomLevel.valueOf(mOptions.getSelectedZoomType()));
		} catch (IllegalArgumentException e) {
			Debug.message("Invalid value of SelectedZoomType in AttachmentDialog options: '"
					+ mOptions.getSelectedZoomType() + "'", 3);
		}
	}

	/**
	 * Null is treated as false so the checkbox always shows a definite state.
	 */
	private void setUseAttachmentPageSize(Boolean value) {
		if (value == null) {
			value = Boolean.FALSE;
		}
		getAction(AttachmentDialogAction.TOGGLE_ORIGINAL_SIZE).putValue(Action.SELECTED_KEY, value);
	}

	private Boolean getUseAttachmentPageSize() {
		Boolean result = (Boolean) getAction(AttachmentDialogAction.TOGGLE_ORIGINAL_SIZE)
				.getValue(Action.SELECTED_KEY);
		return result == null ? Boolean.FALSE : result;
	}

	/**
	 * Returns null when the override is unchecked, whatever the spinner holds; execute treats null
	 * and 0 alike.
	 */
	private Integer getPageLeft() {
		if (!mLeftCheckbox.isSelected()) {
			return null;
		}
		return SwingUtil.getSpinnerValue(mLeftSpin);
	}

	/**
	 * Writes the value and clears the spinner's indeterminate display.
	 */
	private void setSpinnerValue(EnhancedJSpinner spinner, Integer value) {
		SwingUtil.setSpinnerUnitValue(spinner, value, null);
		spinner.setIndeterminate(false);
	}

	/**
	 * Null unchecks the override. updateSpinnerState is called directly because the item listener
	 * fires only when the checkbox state actually changes.
	 */
	private void setPageLeft(Integer value) {
		mLeftCheckbox.setSelected(value != null);
		setSpinnerValue(mLeftSpin, value);
		updateSpinnerState(mLeftCheckbox, mLeftSpin);
	}

	private Integer getPageTop() {
		if (!mTopCheckbox.isSelected()) {
			return null;
		}
		return SwingUtil.getSpinnerValue(mTopSpin);
	}

	private void setPageTop(Integer value) {
		mTopCheckbox.setSelected(value != null);
		setSpinnerValue(mTopSpin, value);
		updateSpinnerState(mTopCheckbox, mTopSpin);
	}

	private Integer getPageWidth() {
		if (!mWidthCheckbox.isSelected()) {
			return null;
		}
		return SwingUtil.getSpinnerValue(mWidthSpin);
	}

	private void setPageWidth(Integer value) {
		mWidthCheckbox.setSelected(value != null);
		setSpinnerValue(mWidthSpin, value);
		updateSpinnerState(mWidthCheckbox, mWidthSpin);
	}

	private Integer getPageHeight() {
		if (!mHeightCheckbox.isSelected()) {
			return null;
		}
		return SwingUtil.getSpinnerValue(mHeightSpin);
	}

	private void setPageHeight(Integer value) {
		mHeightCheckbox.setSelected(value != null);
		setSpinnerValue(mHeightSpin, value);
		updateSpinnerState(mHeightCheckbox, mHeightSpin);
	}

	private void setUseHeaderAttachment(Boolean value) {
		if (value == null) {
			value = Boolean.FALSE;
		}
		getAction(AttachmentDialogAction.TOGGLE_HEADER_ATTACHMENT).putValue(Action.SELECTED_KEY, value);
	}

	/**
	 * A missing SELECTED_KEY is read as false.
	 */
	private boolean isUseHeaderAttachment() {
		Boolean result = (Boolean) getAction(AttachmentDialogAction.TOGGLE_HEADER_ATTACHMENT)
				.getValue(Action.SELECTED_KEY);
		return result == null ? false : result.booleanValue();
	}

	private void setUseFooterAttachment(Boolean value) {
		if (value == null) {
			value = Boolean.FALSE;
		}
		getAction(AttachmentDialogAction.TOGGLE_FOOTER_ATTACHMENT).putValue(Action.SELECTED_KEY, value);
	}

	private void enableHeaderAttachment(boolean enable) {
		getAction(AttachmentDialogAction.TOGGLE_HEADER_ATTACHMENT).setEnabled(enable);
	}

	private void enableFooterAttachment(boolean enable) {
		getAction(AttachmentDialogAction.TOGGLE_FOOTER_ATTACHMENT).setEnabled(enable);
	}

	private boolean isUseFooterAttachment() {
		Boolean result = (Boolean) getAction(AttachmentDialogAction.TOGGLE_FOOTER_ATTACHMENT)
				.getValue(Action.SELECTED_KEY);
		return result == null ? false : result.booleanValue();
	}

	/**
	 * Opens the dialog for a new attachment: no existing values, page 1, editable.
	 */
	public PropertyValues execute(PropertyValues toRemove, HeaderFooterContainer documentHeaders) {
		return execute(null, 1, false, toRemove, documentHeaders);
	}

	/**
	 * Shows the dialog modally and converts the user's choices into PropertyValues. Returns null
	 * on cancel. On OK, properties that should disappear from the section are written into
	 * toRemove.
	 */
	public PropertyValues execute(PropertyValues values, int currentPage, boolean readOnly, PropertyValues toRemove,
			HeaderFooterContainer documentHeaders) {
		// The header toggle is offered only when the document has a header or a layout; the footer
		// is handled the same way.
		boolean hasHeader = documentHeaders.isHeaderSet() || documentHeaders.isLayoutSet();
		boolean hasFooter = documentHeaders.isFooterSet() || documentHeaders.isLayoutSet();
		// Editing an existing attachment: its settings are loaded, and the browse and import
		// buttons are hidden so the source stays fixed.
		if (values != null) {
			setAttachmentUrl(values.getValue(DocumentSectionProperty.ATTACHMENT_URL));
			PageRange pages = values.getValue(DocumentSectionProperty.ATTACHMENT_PAGE_RANGE);
			if (pages == null) {
				// A missing range means all pages.
				pages = new PageRange("*");
			}
			setPageRanges(pages);

			setUseAttachmentPageSize(values.getValue(DocumentSectionProperty.USE_ATTACHMENT_PAGE_SIZES));

			// The header is kept unless the section explicitly sets it to null or PageHeader.NONE.
			boolean keepHeader = true;
			if (values.isSet(DocumentSectionProperty.HEADER)) {
				PageHeader currentHeader = values.getValue(DocumentSectionProperty.HEADER);
				keepHeader = currentHeader != null && !PageHeader.NONE.equals(currentHeader);
			}
			boolean keepFooter = true;
			if (values.isSet(DocumentSectionProperty.FOOTER)) {
				PageFooter currentFooter = values.getValue(DocumentSectionProperty.FOOTER);
				keepFooter = currentFooter != null && !PageFooter.NONE.equals(currentFooter);
			}
			enableHeaderAttachment(hasHeader);
			setUseHeaderAttachment(keepHeader);
			enableFooterAttachment(hasFooter);
			setUseFooterAttachment(keepFooter);

			setPageLeft(values.getValue(DocumentSectionProperty.ATTACHMENT_LEFT));
			setPageTop(values.getValue(DocumentSectionProperty.ATTACHMENT_TOP));
			setPageWidth(values.getValue(DocumentSectionProperty.ATTACHMENT_WIDTH));
			setPageHeight(values.getValue(DocumentSectionProperty.ATTACHMENT_HEIGHT));

			mBrowseResourceButton.setVisible(false);
			mImportFileButton.setVisible(false);
		} else {
			// New attachment: no URL, no ranges, and every toggle unchecked.
			setAttachmentUrl(null);
			setPageRanges(null);
			setUseAttachmentPageSize(null);
			setUseHeaderAttachment(null);
			setUseFooterAttachment(null);

			enableHeaderAttachment(hasHeader);
			enableFooterAttachment(hasFooter);

			mBrowseResourceButton.setVisible(true);
			mImportFileButton.setVisible(true);
		}
		// Read-only mode hides the range editor, disables the URL group and the OK action.
		// setCurrentPage below then refreshes enablement, which still honors mReadOnly.
		mReadOnly = readOnly;
		getRangeEditorToolbar().setVisible(!readOnly);
		mEmptyUrlDisabledComponents.setEnabled(!readOnly);
		getOkCancelButtonPanel().getActionOk().setEnabled(!readOnly);

		setCurrentPage(currentPage);
		setModal(true);
		// Blocks here until OK or Cancel hides the dialog.
		setVisible(true);

		PropertyValues result = null;
		if (mResult) {
			result = new PropertyValues();
			// With no pages chosen, the attachment URL and range are listed for removal instead of
			// being stored.
			if (mPages == null || mPages.isEmpty()) {
				toRemove.setValue(DocumentSectionProperty.ATTACHMENT_URL, null);
				toRemove.setValue(DocumentSectionProperty.ATTACHMENT_PAGE_RANGE, null);
			} else {
				result.setValue(DocumentSectionProperty.ATTACHMENT_PAGE_RANGE, mPages);
				result.setValue(DocumentSectionProperty.ATTACHMENT_URL, mAttachmentUrl);
			}
			result.setValue(DocumentSectionProperty.USE_ATTACHMENT_PAGE_SIZES, getUseAttachmentPageSize());
			if (hasHeader) {
				boolean useHeader = isUseHeaderAttachment();
				if (useHeader) {
					// A kept header that is missing or inline is represented by removing the
					// section's HEADER and LAYOUT. A non-inline document header is copied into the
					// result. An unchecked header stores PageHeader.NONE.
					if (documentHeaders.getHeader() == null || documentHeaders.getHeader().isInline()) {
						toRemove.setValue(DocumentSectionProperty.HEADER, null);
						toRemove.setValue(DocumentSectionProperty.LAYOUT, null);
					} else {
						result.setValue(DocumentSectionProperty.HEADER, documentHeaders.getHeader());
					}
				} else {
					result.setValue(DocumentSectionProperty.HEADER, PageHeader.NONE);
				}
				// Remembers the header choice in the options; the footer choice is saved the same
				// way below.
				mOptions.setKeepPageHeader(useHeader);
			}
			if (hasFooter) {
				boolean useFooter = isUseFooterAttachment();
				if (useFooter) {
					if (documentHeaders.getFooter() == null || documentHeaders.getFooter().isInline()) {
						toRemove.setValue(DocumentSectionProperty.FOOTER, null);
						toRemove.setValue(DocumentSectionProperty.LAYOUT, null);
					} else {
						result.setValue(DocumentSectionProperty.FOOTER, documentHeaders.getFooter());
					}
				} else {
					result.setValue(DocumentSectionProperty.FOOTER, PageFooter.NONE);
				}
				mOptions.setKeepPageFooter(useFooter);
			}

			Integer left = getPageLeft();
			// Unchecked or zero offsets are removed rather than stored. For example, left checked
			// with value 0 ends up in toRemove.
			if (left == null || left.intValue() == 0) {
				toRemove.setValue(DocumentSectionProperty.ATTACHMENT_LEFT, null);
			} else {
				result.setValue(DocumentSectionProperty.ATTACHMENT_LEFT, left);
			}

			Integer top = getPageTop();
			if (top == null || top.intValue() == 0) {
				toRemove.setValue(DocumentSectionProperty.ATTACHMENT_TOP, null);
			} else {
				result.setValue(DocumentSectionProperty.ATTACHMENT_TOP, top);
			}

			Integer width = getPageWidth();
			if (width == null || width.intValue() == 0) {
				toRemove.setValue(DocumentSectionProperty.ATTACHMENT_WIDTH, null);
			} else {
				result.setValue(DocumentSectionProperty.ATTACHMENT_WIDTH, width);
			}

			Integer height = getPageHeight();
			if (height == null || height.intValue() == 0) {
				toRemove.setValue(DocumentSectionProperty.ATTACHMENT_HEIGHT, null);
			} else {
				result.setValue(DocumentSectionProperty.ATTACHMENT_HEIGHT, height);
			}
		}
		// Window size and zoom are saved whether the user pressed OK or Cancel.
		Dimension d = getSize();
		mOptions.setWindowHeight(d.height);
		mOptions.setWindowWidth(d.width);
		mOptions.setSelectedZoomType(mZoom.name());

		mOptions.store(mOptionStorage);
		return result;
	}

	/**
	 * Resets the page counters for the new source and probes page 1, so mLastPageNr becomes 1 when
	 * the first page resolves. A null URL clears the name label.
	 */
	private void setAttachmentUrl(String attachmentUrl) {
		mLastPageNr = 0;
		mLastVerifiedPageNr = 0;
		mAttachmentUrl = attachmentUrl;
		if (attachmentUrl != null) {
			verifyPageExists(1);
		}
		getAttachmentNameLabel().setText(attachmentUrl == null ? "" : attachmentUrl);
	}

	/**
	 * The list model is refreshed first, because updateCurrentPageInfo selects an index into the
	 * new intervals.
	 */
	private void setPageRanges(PageRange pageRange) {
		this.mPages = pageRange;
		getRangeListModel().refresh();
		updateCurrentPageInfo();
		updateAddActionState();
	}

	/**
	 * Moves the preview to a page. The number and selection update first, even if the image fails.
	 * mCurrentPage is replaced only when metadata resolves, otherwise the previous image stays.
	 * verifyLastPage then extends the known page count and updates the navigation actions.
	 */
	private void setCurrentPage(int pageIndex) {
		mCurrentPageNr = pageIndex;
		updateCurrentPageInfo();
		if (mAttachmentUrl != null) {
			try {
				String imageUri = formatURI(pageIndex);
				BitmapImageMetadata imageMetadata = mImageResolver.getImageMetadata(imageUri);
				if (imageMetadata != null) {
					mCurrentPage = new BitmapImageData(imageUri);
					// The provider hands this dialog's resolver and base folder to the image data
					// so it can load the bitmap when drawn.
					mCurrentPage.setResolverProvider(new BitmapImageResolverProvider() {
						
						public BitmapImageResolver getBitmapResolver() {
							return mImageResolver;
						}
						
						public FolderName getBase() {
							return mBase;
						}
					});
					updateZoom();
					mPreviewDevice.repaint();
					verifyLastPage();
				}
			} catch (URISyntaxException e) {
				// URI, I/O and provider failures are only logged at level 3; the dialog stays open
				// with the previous preview.
				Debug.message("Invalid attachment URI '" + mAttachmentUrl + "'. " + e.getMessage(), 3);
			} catch (IOException e) {
				Debug.reportException("Error reading '" + mAttachmentUrl + "':" + e.getMessage(), e, 3);
			} catch (ProviderException e) {
				Debug.reportException("Error resolving '" + mAttachmentUrl + "':" + e.getMessage(), e, 3);
			}
		}
		// The preview stays visible while any page image has been loaded.
		mPreviewDevice.setVisible(mCurrentPage != null);
	}

	/**
	 * Syncs enablement, the range list selection, the include-page toggle and the status text with
	 * mCurrentPageNr. Each interval Point holds the first page in x and the last in y. For ranges
	 * 1 to 3 and 7 to 9 and current page 8, index 1 is selected and the toggle is checked.
	 */
	private void updateCurrentPageInfo() {
		if (mAttachmentUrl != null) {
			mEmptyUrlDisabledComponents.setEnabled(!mReadOnly);
			if (mPages != null) {
				mEmptyPagesDisabledComponents.setEnabled(true);
				boolean found = false;
				Point[] intervals = mPages.getRangeIntervals();
				for (int i = 0; i < intervals.length; i++) {
					Point interval = intervals[i];
					if (interval.getX() <= mCurrentPageNr && interval.getY() >= mCurrentPageNr) {
						// The bracket makes the list selection listener ignore this change;
						// otherwise it would jump to the interval start, page 7 in the example.
						beginUpdate();
						try {
							getRangeListbox().setSelectedIndex(i);
						} finally {
							endUpdate();
						}
						found = true;
						break;
					}
				}
				if (!found) {
					beginUpdate();
					try {
						getRangeListbox().clearSelection();
					} finally {
						endUpdate();
					}
				}
				getAction(AttachmentDialogAction.TOGGLE_PAGE).putValue(Action.SELECTED_KEY, found);
				updateAddActionState();
				getStatusLabel().setText(
						mLocalizator.formatString("AttachmentDialogCURRENT_PAGE_LABEL", new Integer(mCurrentPageNr)));
			} else {
				// Without a range, the add and remove actions cannot work on anything, so they are
				// disabled.
				mEmptyPagesDisabledComponents.setEnabled(false);
			}
		} else {
			mEmptyUrlDisabledComponents.setEnabled(false);
		}
	}

	/**
	 * Probes one page number beyond those already checked. The number is recorded before the call,
	 * so a failing probe is not retried and mLastPageNr stays below it. A missing page, or a page
	 * whose metadata says there is no next page, sets mLastVerifiedPageNr to MAX_VALUE, which
	 * stops all further probing.
	 */
	private void verifyPageExists(int index) {
		if (index > mLastVerifiedPageNr) {
			try {
				mLastVerifiedPageNr = index;
				String imageUri = formatURI(mLastVerifiedPageNr);
				BitmapImageMetadata imageMetadata = mImageResolver.getImageMetadata(imageUri);
				if (imageMetadata != null) {
					mLastPageNr = mLastVerifiedPageNr;
					if (imageMetadata.getHasNextPage() == null
							|| Boolean.FALSE.equals(imageMetadata.getHasNextPage())) {
						mLastVerifiedPageNr = Integer.MAX_VALUE;
					}
				} else {
					mLastVerifiedPageNr = Integer.MAX_VALUE;
				}
			} catch (IOException | ProviderException | URISyntaxException e) {
				Debug.reportException("Error probing page " + index + " of '" + mAttachmentUrl + "':" + e.getMessage(), e, 3);
			}
		}
	}

	/**
	 * When the current page has reached the probe frontier, it is recorded as the last known page
	 * and the next one is probed. For example, viewing page 2 with 2 verified probes page 3, and
	 * if it exists, NEXT becomes enabled.
	 */
	private void verifyLastPage() {
		if (mCurrentPageNr >= mLastVerifiedPageNr) {
			mLastPageNr = mCurrentPageNr;
			verifyPageExists(mCurrentPageNr + 1);
		}
		getAction(AttachmentDialogAction.FIRST_PAGE).setEnabled(mCurrentPageNr > 1);
		getAction(AttachmentDialogAction.NEXT_PAGE).setEnabled(mCurrentPageNr < mLastPageNr);
		getAction(AttachmentDialogAction.PREV_PAGE).setEnabled(mCurrentPageNr > 1);
		getAction(AttachmentDialogAction.LAST_PAGE).setEnabled(mCurrentPageNr < mLastPageNr);
	}

	/**
	 * data: URIs are used unchanged; other URLs are first escaped into a valid URI. The page
	 * number is then encoded into the URI so each page resolves as its own image.
	 */
	private String formatURI(int pageIndex) throws URISyntaxException {
		String normalizedUri = mAttachmentUrl.startsWith("data:") ? mAttachmentUrl : URIEscaper
				.toValidURIString(mAttachmentUrl);
		return ImageUtil.setURIPageNumber(normalizedUri, pageIndex);
	}

	/**
	 * MARGIN pads the page so the fit zoom leaves one screen pixel to spare.
	 */
	private int getCurrentPageWidth() {
		return mCurrentPage.getWidth() + MARGIN;
	}

	private int getCurrentPageHeight() {
		return mCurrentPage.getHeight() + MARGIN;
	}

	/**
	 * Sets the device zoom from the ratio of the available area to the padded page size, both in
	 * twips. FIT_PAGE takes the smaller ratio, so the page fits both ways. For example, an area of
	 * 7200 by 14400 and a page of 12240 by 15840 give 0.588 and 0.909, so 0.588 is used.
	 * Scrollbars are recalculated even when no page is loaded.
	 */
	private void updateZoom() {
		if (mCurrentPage != null) {
			switch (mZoom) {
			case FIT_PAGE: {
				double zoomX = getDeviceWidth() / getCurrentPageWidth();
				double zoomY = getDeviceHeight() / getCurrentPageHeight();
				if (zoomX < zoomY) {
					mPreviewDevice.setZoom(zoomX);
				} else {
					mPreviewDevice.setZoom(zoomY);
				}
				break;
			}
			case FIT_HEIGHT: {
				double zoomY = getDeviceHeight() / getCurrentPageHeight();
				mPreviewDevice.setZoom(zoomY);
				break;
			}
			case FIT_WIDTH: {
				double zoomX = getDeviceWidth() / getCurrentPageWidth();
				mPreviewDevice.setZoom(zoomX);
				break;
			}
			case FULL_SIZE: {
				mPreviewDevice.setZoom(1.0);
				break;
			}
			}
		}
		updateScrollbars();
	}

	/**
	 * Converts the device height in pixels, reduced by the scrollbar thickness under the condition
	 * below, into twips using the vertical resolution. For example, 600 pixels at 96 dpi are 6.25
	 * inches.
	 */
	private double getDeviceHeight() {
		double h = mPreviewDevice.getHeight();
		if (!mHScrollbar.isVisible()) {
			h -= mHScrollbar.getScrollbarWidth();
		}
		return Constants.inchToTwips(h / mPreviewDevice.getPixelsPerInchY());
	}

	/**
	 * Same conversion as getDeviceHeight, using the horizontal resolution and the vertical
	 * scrollbar.
	 */
	private double getDeviceWidth() {
		double w = mPreviewDevice.getWidth();

		if (!mVScrollbar.isVisible()) {
			w -= mVScrollbar.getScrollbarWidth();
		}

		return Constants.inchToTwips(w / mPreviewDevice.getPixelsPerInchX());
	}

	/**
	 * Built lazily and also used by execute and initialize. OK sets mResult and hides the dialog,
	 * which ends the modal call in execute. Cancel first closes an open add or remove popup, and
	 * hides the dialog only when neither popup is visible.
	 */
	private SwingOkCancelPanel getOkCancelButtonPanel() {
		if (mPanelButtons == null) {
			mPanelButtons = new SwingOkCancelPanel();
			mPanelButtons.add(getStatusLabel(), BorderLayout.WEST);
			mPanelButtons.add(createAttachmentNamePanel(), BorderLayout.CENTER);
			mPanelButtons.addOkListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mResult = true;
					setVisible(false);
				}
			});
			mPanelButtons.addCancelListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (getAddPopupMenu().isVisible()) {
						getAddPopupMenu().setVisible(false);
					} else {
						if (getRemovePopupMenu().isVisible()) {
							getRemovePopupMenu().setVisible(false);
						} else {
							setVisible(false);
						}
					}
				}
			});
		}
		return mPanelButtons;
	}

	private JLabel getStatusLabel() {
		if (mStatusLabel == null) {
			mStatusLabel = new JLabel();
			mStatusLabel.setBorder(new EmptyBorder(0, 4, 0, 0));
			mStatusLabel.setPreferredSize(new Dimension(LEFT_PANEL_WIDTH, 15));
		}
		return mStatusLabel;
	}

	/**
	 * Assigns the browse and import button fields that execute shows or hides.
	 */
	private Component createAttachmentNamePanel() {
		JPanel result = new JPanel();
		result.setBorder(new EmptyBorder(2, 0, 2, 16));
		result.setLayout(new BorderLayout());

		result.add(getAttachmentNameLabel(), BorderLayout.CENTER);
		JPanel inner = new JPanel();
		inner.setLayout(new GridLayout(1, 2));
		result.add(inner, BorderLayout.EAST);
		mBrowseResourceButton = new JButton(getAction(AttachmentDialogAction.BROWSE_RESOURCE));
		inner.add(mBrowseResourceButton);
		mImportFileButton = new JButton(getAction(AttachmentDialogAction.IMPORT_FILE));
		inner.add(mImportFileButton);
		return result;
	}

	private JLabel getAttachmentNameLabel() {
		if (mAttachmentNameLabel == null) {
			mAttachmentNameLabel = new JLabel();
			mAttachmentNameLabel.setBorder(new EmptyBorder(0, 4, 0, 0));
		}
		return mAttachmentNameLabel;
	}

	/**
	 * Creating the button panel here sets mPanelButtons, which initialize uses right after
	 * setContentPane.
	 */
	private JPanel createMainPanel() {
		JPanel result = new JPanel();
		result.setLayout(new BorderLayout(1, 1));
		result.add(getOkCancelButtonPanel(), BorderLayout.SOUTH);
		result.add(createContentPanel(), BorderLayout.CENTER);
		return result;
	}

	private Component createContentPanel() {
		JPanel result = new JPanel();
		result.setLayout(new BorderLayout(1, 1));
		result.add(createConfigurationPanel(), BorderLayout.WEST);
		result.add(createPreviewPanel(), BorderLayout.CENTER);
		return result;
	}

	/**
	 * The resize listener re-runs the zoom so the fit modes track the preview size.
	 */
	private Component createPreviewPanel() {
		JPanel result = new JPanel();
		result.setBorder(BorderFactory.createEtchedBorder());
		result.setLayout(new BorderLayout(0, 0));
		result.add(createPreviewToolbar(), BorderLayout.NORTH);
		result.add(getPreviewDevice(), BorderLayout.CENTER);
		result.add(getVScrollbar().getComponent(), BorderLayout.EAST);
		result.add(getHScrollbar().getComponent(), BorderLayout.SOUTH);

		result.setPreferredSize(new Dimension(500, 600));
		result.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				updateZoom();
			}
		});
		return result;
	}

	private Component createPreviewToolbar() {
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);

		toolbar.add(getAction(AttachmentDialogAction.FIRST_PAGE));
		toolbar.add(getAction(AttachmentDialogAction.PREV_PAGE));
		toolbar.add(getAction(AttachmentDialogAction.NEXT_PAGE));
		toolbar.add(getAction(AttachmentDialogAction.LAST_PAGE));

		toolbar.addSeparator();
		toolbar.add(createToggleButton(AttachmentDialogAction.ZOOM_FIT_PAGE));
		toolbar.add(createToggleButton(AttachmentDialogAction.ZOOM_FIT_HEIGHT));
		toolbar.add(createToggleButton(AttachmentDialogAction.ZOOM_FIT_WIDTH));
		toolbar.add(createToggleButton(AttachmentDialogAction.ZOOM_FULL_SIZE));
		toolbar.addSeparator();
		toolbar.add(new JCheckBox(getAction(AttachmentDialogAction.TOGGLE_PAGE)));
		return toolbar;
	}

	private JToggleButton createToggleButton(AttachmentDialogAction action) {
		JToggleButton result = new JToggleButton(getAction(action));
		result.setHideActionText(true);
		return result;
	}

	private SwingScreenDevice getPreviewDevice() {
		if (mPreviewDevice == null) {
			// The override follows the existing comment: no left bar is reserved in the preview.
			mPreviewDevice = new SwingScreenDevice() {
				// Don't display the left bar
				protected int getLeftShift() {
					return 0;
				}
			};

			// Draws the page shifted by the scroll offsets. If no image renderer is available, the
			// preview is hidden instead of failing each repaint.
			mPreviewDevice.addPaintListener(new PaintListener() {
				public void paint(Device device, Rectangle clipRect) {
					if (mCurrentPage != null) {
						try {
							device.drawImage(-mCurrentPosX, -mCurrentPosY, mCurrentPage.getWidth(),
									mCurrentPage.getHeight(), 0, mCurrentPage);
						} catch (ImageRendererNotAvailableException e) {
							mPreviewDevice.setVisible(false);
						}
					}
				}
			});
		}
		return mPreviewDevice;
	}

	/**
	 * Left column with the range editor, range list, three toggles and the size and position
	 * fields. validate runs before measuring, so the preferred size reflects the children, and it
	 * is then raised to at least 200 by 400.
	 */
	private Component createConfigurationPanel() {
		JPanel result = new JPanel();
		result.setBorder(BorderFactory.createEtchedBorder());
		result.setLayout(new BorderLayout());
		JLabel rangesLabel = new JLabel();
		rangesLabel.setBorder(new EmptyBorder(4, 4, 4, 4));
		mLocalizator.setupLabel("AttachmentDialogRANGES_LABEL", rangesLabel);
		JPanel inner = new JPanel();
		result.add(inner, BorderLayout.NORTH);
		inner.setLayout(new BorderLayout());
		inner.add(rangesLabel, BorderLayout.CENTER);
		inner.add(getRangeEditorToolbar(), BorderLayout.EAST);

		inner = new JPanel();
		result.add(inner, BorderLayout.CENTER);
		inner.setLayout(new BorderLayout(0, 4));
		inner.add(createRangeList(), BorderLayout.CENTER);

		inner = new JPanel();
		result.add(inner, BorderLayout.SOUTH);

		inner.setLayout(new BorderLayout(0, 4));
		JPanel checkboxes = new JPanel(new GridLayout(3, 1));
		checkboxes.add(getOriginalPageSize(), BorderLayout.SOUTH);
		checkboxes.add(getHeaderAttachment(), BorderLayout.SOUTH);
		checkboxes.add(getFooterAttachment(), BorderLayout.SOUTH);
		inner.add(checkboxes, BorderLayout.NORTH);

		inner.add(createSizeAndPositionPanel(), BorderLayout.SOUTH);

		result.validate();
		Dimension origPrefSize = result.getPreferredSize();
		final int minWidth = 200;
		final int minHeight = 400;
		Dimension prefSize = new Dimension(Math.max(minWidth, origPrefSize.width), Math.max(minHeight,
				origPrefSize.height));
		result.setPreferredSize(prefSize);
		return result;
	}

	/**
	 * REMAINDER on the spinner constraint ends each row, so each row holds one checkbox followed
	 * by its spinner.
	 */
	private JPanel createSizeAndPositionPanel() {
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints spinConstraints = new GridBagConstraints();
		spinConstraints.fill = GridBagConstraints.HORIZONTAL;
		spinConstraints.gridwidth = GridBagConstraints.REMAINDER;
		spinConstraints.anchor = GridBagConstraints.NORTHWEST;
		spinConstraints.weightx = 1.0;
		spinConstraints.insets = new Insets(4, 4, 4, 4);

		GridBagConstraints checkboxConstraints = (GridBagConstraints) spinConstraints.clone();
		checkboxConstraints.gridwidth = 1;
		checkboxConstraints.weightx = 0.0;

		JPanel result = new JPanel(layout);
		result.add(getLeftCheckbox(), checkboxConstraints);
		result.add(getLeftSpin(), spinConstraints);
		result.add(getTopCheckbox(), checkboxConstraints);
		result.add(getTopSpin(), spinConstraints);
		result.add(getWidthCheckbox(), checkboxConstraints);
		result.add(getWidthSpin(), spinConstraints);
		result.add(getHeightCheckbox(), checkboxConstraints);
		result.add(getHeightSpin(), spinConstraints);

		return result;
	}

	/**
	 * The model starts at initialValue centimetres, steps by 0.1 and applies the given bounds. It
	 * also consults mValidationCallback. The editor field gets a UnitValueFormatter and is left
	 * editable.
	 */
	private void setupUnitValueSpinner(EnhancedJSpinner spinner, double initialValue, UnitValue minimum, UnitValue maximum,
			DefaultFormatterFactory factory) {
		SpinnerUnitValueModel spinnerModel = new SpinnerUnitValueModel(new UnitValue(initialValue, UnitValue.CM), 0.1,
				minimum, maximum, mValidationCallback);
		spinner.setModel(spinnerModel);

		JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) spinner.getEditor();
		editor.getTextField().setFormatterFactory(new DefaultFormatterFactory(new UnitValueFormatter()));
		editor.getTextField().setEditable(true);
	}

	private JCheckBox getOriginalPageSize() {
		if (mOriginalPageSize == null) {
			mOriginalPageSize = new JCheckBox(getAction(AttachmentDialogAction.TOGGLE_ORIGINAL_SIZE));
		}
		return mOriginalPageSize;
	}

	private EnhancedJSpinner getLeftSpin() {
		if (mLeftSpin == null) {
			mLeftSpin = new EnhancedJSpinner();
			setupUnitValueSpinner(mLeftSpin, 0.0, null, null, mUnitFormaterFactory);
		}
		return mLeftSpin;
	}

	private EnhancedJSpinner getTopSpin() {
		if (mTopSpin == null) {
			mTopSpin = new EnhancedJSpinner();
			setupUnitValueSpinner(mTopSpin, 0.0, null, null, mUnitFormaterFactory);
		}
		return mTopSpin;
	}

	private EnhancedJSpinner getWidthSpin() {
		if (mWidthSpin == null) {
			mWidthSpin = new EnhancedJSpinner();
			setupUnitValueSpinner(mWidthSpin, 0.0, ZERO_MINUMUM, null, mUnitFormaterFactory);
		}
		return mWidthSpin;
	}

	private EnhancedJSpinner getHeightSpin() {
		if (mHeightSpin == null) {
			mHeightSpin = new EnhancedJSpinner();
			setupUnitValueSpinner(mHeightSpin, 0.0, ZERO_MINUMUM, null, mUnitFormaterFactory);
		}
		return mHeightSpin;
	}

	private JCheckBox getLeftCheckbox() {
		if (mLeftCheckbox == null) {
			mLeftCheckbox = new JCheckBox(getAction(AttachmentDialogAction.ATTACH_LEFT));
			addItemStateListener(mLeftCheckbox, getLeftSpin());
		}
		return mLeftCheckbox;
	}

	/**
	 * Keeps the spinner enabled only while its checkbox is checked.
	 */
	protected void addItemStateListener(final JCheckBox checkbox, final EnhancedJSpinner spinner) {
		checkbox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				updateSpinnerState(checkbox, spinner);
			}
		});
	}

	private void updateSpinnerState(JCheckBox checkbox, final EnhancedJSpinner spinner) {
		spinner.setEnabled(checkbox.isSelected());
	}

	private JCheckBox getTopCheckbox() {
		if (mTopCheckbox == null) {
			mTopCheckbox = new JCheckBox(getAction(AttachmentDialogAction.ATTACH_TOP));
			addItemStateListener(mTopCheckbox, getTopSpin());
		}
		return mTopCheckbox;
	}

	private JCheckBox getWidthCheckbox() {
		if (mWidthCheckbox == null) {
			mWidthCheckbox = new JCheckBox(getAction(AttachmentDialogAction.ATTACH_WIDTH));
			addItemStateListener(mWidthCheckbox, getWidthSpin());
		}
		return mWidthCheckbox;
	}

	private JCheckBox getHeightCheckbox() {
		if (mHeightCheckbox == null) {
			mHeightCheckbox = new JCheckBox(getAction(AttachmentDialogAction.ATTACH_HEIGHT));
			addItemStateListener(mHeightCheckbox, getHeightSpin());
		}
		return mHeightCheckbox;
	}

	private JCheckBox getHeaderAttachment() {
		if (mHeaderAttachment == null) {
			mHeaderAttachment = new JCheckBox(getAction(AttachmentDialogAction.TOGGLE_HEADER_ATTACHMENT));
		}
		return mHeaderAttachment;
	}

	private JCheckBox getFooterAttachment() {
		if (mFooterAttachment == null) {
			mFooterAttachment = new JCheckBox(getAction(AttachmentDialogAction.TOGGLE_FOOTER_ATTACHMENT));
		}
		return mFooterAttachment;
	}

	private Component createRangeList() {
		JScrollPane scroll = new JScrollPane(getRangeListbox());
		return scroll;
	}

	/**
	 * ADD_CURRENT is enabled only when the current page is not included, and REMOVE_CURRENT only
	 * when it is.
	 */
	private void updateAddActionState() {
		boolean selected = isCurrentPageSelected();
		getAction(AttachmentDialogAction.ADD_CURRENT).setEnabled(!selected);
		getAction(AttachmentDialogAction.REMOVE_CURRENT).setEnabled(selected);
	}

	private JPopupMenu getAddPopupMenu() {
		if (mAddPopupMenu == null) {
			mAddPopupMenu = new JPopupMenu();
			mAddPopupMenu.add(getAction(AttachmentDialogAction.ADD_REMAINING));
			mAddPopupMenu.add(getAction(AttachmentDialogAction.ADD_ALL));
		}
		return mAddPopupMenu;
	}

	private JPopupMenu getRemovePopupMenu() {
		if (mRemovePopupMenu == null) {
			mRemovePopupMenu = new JPopupMenu();
			mRemovePopupMenu.add(getAction(AttachmentDialogAction.REMOVE_REMAINING));
			mRemovePopupMenu.add(getAction(AttachmentDialogAction.REMOVE_ALL));
		}
		return mRemovePopupMenu;
	}

	/**
	 * The drop-down buttons are components rather than actions, so they are added to the URL group
	 * separately; result.add returns the added button.
	 */
	private Component getRangeEditorToolbar() {
		if (mRangeEditorButtons == null) {
			JToolBar result;
			mRangeEditorButtons = result = new JToolBar();
			result.setFloatable(false);
			result.add(getAction(AttachmentDialogAction.ADD_CURRENT));
			mEmptyUrlDisabledComponents.add(result.add(createDropDownButton(getAddPopupMenu())));
			result.add(getAction(AttachmentDialogAction.REMOVE_CURRENT));
			mEmptyUrlDisabledComponents.add(result.add(createDropDownButton(getRemovePopupMenu())));
		}
		return mRangeEditorButtons;
	}

	/**
	 * A button with only an icon that opens the popup just below itself. The action listener also
	 * covers keyboard activation.
	 */
	private JButton createDropDownButton(final JPopupMenu popupMenu) {
		final JButton down = new JButton();
		down.setText("");

		down.setIcon(new ImageIcon(mLocalizator.getResourceUrl("dropdown.gif")));
		down.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				popupMenu.show(down, 0, down.getHeight());
			}
		});
		down.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				popupMenu.show(down, 0, down.getHeight());
			}
		});
		return down;
	}

	/**
	 * Single selection list of range strings. Picking an interval jumps to its first page; for the
	 * second interval, 7 to 9, page 7 is shown. Events during programmatic updates or while
	 * adjusting are ignored.
	 */
	private JList getRangeListbox() {
		if (mRangeListbox == null) {
			mRangeListbox = new JList();
			mRangeListbox.setModel(getRangeListModel());
			mRangeListbox.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			mRangeListbox.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					if (!isUpdating()) {
						if (!e.getValueIsAdjusting()) {
							JList list = (JList) e.getSource();
							int sel = list.getSelectedIndex();
							if (sel > -1) {
								Point[] intervals = mPages.getRangeIntervals();
								setCurrentPage(intervals[sel].getX());
							}
						}
					}
				}
			});
		}
		return mRangeListbox;
	}

	private RangeListModel getRangeListModel() {
		if (mRangeListModel == null) {
			mRangeListModel = new RangeListModel();
		}
		return mRangeListModel;
	}

	/**
	 * Receives scroll moves and repaints with the new offset. A page step is one fifth of the
	 * range and a line step one fiftieth; for a range of 10000 these are 2000 and 200.
	 */
	private ScrollBarTarget getScrollbarTarget() {
		if (mScrollbarTarget == null) {
			mScrollbarTarget = new ScrollBarTarget() {
				public void moveTo(Scrollbar.Orientation direction, int position) {
					if (Scrollbar.Orientation.HORIZONTAL.equals(direction)) {
						mCurrentPosX = position;
					} else {
						mCurrentPosY = position;
					}
					getPreviewDevice().repaint();
				}

				public int getPageSize(Scrollbar.Orientation direction) {
					if (Scrollbar.Orientation.HORIZONTAL.equals(direction)) {
						return getHScrollbar().getRangeTo() / 5;
					}
					return getVScrollbar().getRangeTo() / 5;
				}

				public int getLineSize(Scrollbar.Orientation direction) {
					if (Scrollbar.Orientation.HORIZONTAL.equals(direction)) {
						return getHScrollbar().getRangeTo() / 50;
					}
					return getVScrollbar().getRangeTo() / 50;
				}
			};
		}
		return mScrollbarTarget;
	}

	private SwingScrollBar getVScrollbar() {
		if (mVScrollbar == null) {
			JScrollBar component = new JScrollBar(JScrollBar.VERTICAL);
			mVScrollbar = new SwingScrollBar(Scrollbar.Orientation.VERTICAL, getScrollbarTarget(), component,
					getPreviewDevice());
		}
		return mVScrollbar;
	}

	private SwingScrollBar getHScrollbar() {
		if (mHScrollbar == null) {
			JScrollBar component = new JScrollBar(JScrollBar.HORIZONTAL);
			mHScrollbar = new SwingScrollBar(Scrollbar.Orientation.HORIZONTAL, getScrollbarTarget(), component,
					getPreviewDevice());
		}
		return mHScrollbar;
	}

	/**
	 * Ranges below MARGIN hide the scrollbar and reset it to 0. Otherwise the relative position is
	 * kept: position 500 of an old range of 1000 becomes 1000 in a new range of 2000.
	 */
	private void setScrollRange(AbstractScrollBar scrollbar, int range, int visibleAmount) {
		int minRange = MARGIN;
		if (range < minRange) {
			scrollbar.setVisible(false);
			scrollbar.setPosition(0);
		} else {
			int pos = scrollbar.getPosition();
			int oldRange = scrollbar.getRangeTo();
			scrollbar.setRange(0, range, visibleAmount);
			if (pos > 0 && oldRange > 0) {
				scrollbar.setPosition(pos * range / oldRange);
			}
			scrollbar.setVisible(true);
		}
	}

	private void updateScrollbars() {
		if (mCurrentPage != null) {
			Device dev = getPreviewDevice();

			// Each range is the page size minus half the visible extent, and the visible amount is
			// one third of it. For example, a page width of 12255 with visible width 6000 gives a
			// range of 9255 and a thumb of 2000.
			int width = getCurrentPageWidth() - dev.getVisibleWidth() / 2;
			int height = getCurrentPageHeight() - dev.getVisibleHeight() / 2;

			int widthVisibleAmount = dev.getVisibleWidth() / 3;
			int heightVisibleAmount = dev.getVisibleHeight() / 3;

			setScrollRange(getHScrollbar(), width, widthVisibleAmount);
			setScrollRange(getVScrollbar(), height, heightVisibleAmount);
		}
	}

	/**
	 * Each zoom mode names its toolbar toggle. The constant's name is saved in options and
	 * restored with valueOf, so renaming one invalidates stored settings.
	 */
	private enum ZoomLevel {
		FIT_PAGE {
			AttachmentDialogAction getAction() {
				return AttachmentDialogAction.ZOOM_FIT_PAGE;
			}
		},
		FIT_HEIGHT {
			AttachmentDialogAction getAction() {
				return AttachmentDialogAction.ZOOM_FIT_HEIGHT;
			}

		},
		FIT_WIDTH {
			AttachmentDialogAction getAction() {
				return AttachmentDialogAction.ZOOM_FIT_WIDTH;
			}

		},
		FULL_SIZE {
			AttachmentDialogAction getAction() {
				return AttachmentDialogAction.ZOOM_FULL_SIZE;
			}
		};

		abstract AttachmentDialogAction getAction();
	}

	/**
	 * Each name also forms the resource key "AttachmentDialog" plus the name used by createAction,
	 * and it is the action map key for accelerators.
	 */
	private enum AttachmentDialogAction {
		PREV_PAGE,
		NEXT_PAGE,
		FIRST_PAGE,
		LAST_PAGE,
		TOGGLE_PAGE,
		ZOOM_FIT_PAGE,
		ZOOM_FIT_HEIGHT,
		ZOOM_FIT_WIDTH,
		ZOOM_FULL_SIZE,
		BROWSE_RESOURCE,
		IMPORT_FILE,
		TOGGLE_ORIGINAL_SIZE,
		TOGGLE_HEADER_ATTACHMENT,
		TOGGLE_FOOTER_ATTACHMENT,
		ADD_CURRENT,
		ADD_REMAINING,
		ADD_ALL,
		REMOVE_CURRENT,
		REMOVE_REMAINING,
		REMOVE_ALL,
		ATTACH_LEFT,
		ATTACH_TOP,
		ATTACH_WIDTH,
		ATTACH_HEIGHT
	}

	/**
	 * Mirrors mPages.getRangeStrings() and fires list events for the change. When the length
	 * shrinks, the removed tail is reported, and when it grows, the added tail is reported. The
	 * shared prefix is then reported as changed: going from 3 entries to 1 removes 1 to 2 and
	 * changes 0 to 0.
	 */
	private class RangeListModel extends AbstractListModel {
		private String[] mValues;

		public RangeListModel() {
			refresh();
		}

		public int getSize() {
			return mValues.length;
		}

		public Object getElementAt(int index) {
			return mValues[index];
		}

		public void refresh() {
			int prevLen = mValues == null ? 0 : mValues.length;
			// A null page range shows as an empty list.
			mValues = mPages == null ? new String[0] : mPages.getRangeStrings();
			if (prevLen > mValues.length) {
				fireIntervalRemoved(this, mValues.length, prevLen - 1);
			} else {
				if (prevLen < mValues.length) {
					fireIntervalAdded(this, prevLen, mValues.length - 1);
				}
			}
			// With both lengths 0 this reports the interval 0 to -1.
			fireContentsChanged(this, 0, Math.min(mValues.length, prevLen) - 1);

		}
	}

	/**
	 * Switches a group of actions and components on or off together. The state starts false, so
	 * items are disabled as they are added. setEnabled touches the items only when the group state
	 * changes, so items enabled elsewhere are not reset by a repeated call with the same value.
	 */
	private static class EnableList {
		private final List mObjects = new ArrayList();

		private boolean mEnabled;

		public void setEnabled(boolean enabled) {
			if (mEnabled != enabled) {
				mEnabled = enabled;
				for (Object object : mObjects) {
					update(object);
				}
			}
		}

		private void update(Object object) {
			// An object could be both an Action and a Component, so both checks run independently.
			if (object instanceof Action) {
				((Action) object).setEnabled(mEnabled);
			}
			if (object instanceof Component) {
				((Component) object).setEnabled(mEnabled);
			}
		}

		public void add(Action action) {
			mObjects.add(action);
			update(action);
		}

		/**
		 * Shares the same objects as the source list and applies this list's current state to
		 * them.
		 */
		public void addAll(EnableList source) {
			mObjects.addAll(source.mObjects);
			for (Object object : source.mObjects) {
				update(object);
			}
		}

		public void add(Component component) {
			mObjects.add(component);
			update(component);
		}

	}
}
