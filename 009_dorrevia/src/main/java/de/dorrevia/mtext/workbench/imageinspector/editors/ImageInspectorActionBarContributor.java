/*
 * Builds the image inspector's editor toolbar: a channel selector, five zoom buttons,
 * previous/next page buttons, a page-number text field and a page-count label. The zoom and page
 * actions are created once in contributeToToolBar and are then retargeted by setActiveEditor,
 * which also links the editor back to this contributor, so the toolbar must be contributed before
 * an editor is activated. Editor, channel combo and page widgets are shared state read by the
 * listeners and update methods. Page numbers appear one-based in the widgets while the editor
 * works with zero-based indices.
 */
package de.dorrevia.mtext.workbench.imageinspector.editors;

import de.dorrevia.mtext.workbench.imageinspector.ImageInspectorPlugin;
import de.dorrevia.mtext.workbench.imageinspector.Messages;
import de.dorrevia.mtext.workbench.imageinspector.actions.NextImagePage;
import de.dorrevia.mtext.workbench.imageinspector.actions.PreviousImagePage;
import de.dorrevia.mtext.workbench.imageinspector.actions.ZoomIn;
import de.dorrevia.mtext.workbench.imageinspector.actions.ZoomOut;
import de.dorrevia.mtext.workbench.imageinspector.actions.ZoomTo100;
import de.dorrevia.mtext.workbench.imageinspector.actions.ZoomToFitWidth;
import de.dorrevia.mtext.workbench.imageinspector.actions.ZoomToViewAll;
import de.dorrevia.mtext.workbench.imageinspector.swt.ColorCombo;
import de.dorrevia.mtext.workbench.imageinspector.swt.SWTImageUtil;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.EditorActionBarContributor;

/** Adds some buttons to the toolbar in the editor bar */
public class ImageInspectorActionBarContributor extends EditorActionBarContributor {
	/**
	 * Action ids of the page buttons, exposed so other code can find these actions by id.
	 */
	public static final String PREV_PAGE_ID = "de.dorrevia.mtext.workbench.imageinspector.prevPage";
	public static final String NEXT_PAGE_ID = "de.dorrevia.mtext.workbench.imageinspector.nextPage";

	private static final String PAGE_COUNTER_DIVIDER = " / ";

	/**
	 * Light red background for the page field after rejected input, created once through a manager
	 * over the shared JFace resource registry.
	 */
	private static final Color CONTROL_ERROR_COLOR =
			new LocalResourceManager(JFaceResources.getResources()).createColor(new RGB(249, 227, 228));

	private ImageInspectorEditor mEditor = null;

	private ZoomToViewAll mZoomToViewAll = null;
	private ZoomToFitWidth mZoomToFitWidth = null;
	private NextImagePage mNextImagePage = null;
	private PreviousImagePage mPreviousImagePage = null;
	private ZoomTo100 mZoomTo100 = null;
	private ZoomIn mZoomIn = null;
	private ZoomOut mZoomOut = null;
	private ColorCombo mChannelCombo = null;

	private Label mPageCount;
	private Text mCurrentPage;

	/**
	 * Placeholder shown until updatePageControl writes a real page number and count.
	 */
	private static final String DEFAULT_CURRENT_PAGE_TEXT = "00000000";
	private static final String DEFAULT_PAGE_COUNT_TEXT = PAGE_COUNTER_DIVIDER + DEFAULT_CURRENT_PAGE_TEXT;

	/**
	 * Order here is the left-to-right toolbar order: channel selector, zoom buttons, separator,
	 * then page navigation.
	 */
	public void contributeToToolBar(IToolBarManager toolBarManager) {
		createChannelCombo(toolBarManager);
		createZoomButtons(toolBarManager);

		toolBarManager.add(new Separator());

		createPageControl(toolBarManager);
	}

	private void createChannelCombo(IToolBarManager toolBarManager) {
		ControlContribution result = new ControlContribution("de.dorrevia.mtext.workbench.imageinspector.channelCombo") {
			protected Control createControl(Composite parent) {
				mChannelCombo = new ColorCombo(parent);

				mChannelCombo.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						// Subtracting one makes the first combo entry map to channel -1; with "all
						// channels" as that entry, index 0 gives -1 and index 2 gives channel 1.
						mEditor.getImagePage().setChannel(mChannelCombo.getSelectionIndex() - 1);
					}
				});

				// The all-channels entry is added first so it takes index 0 before the editor's
				// image page fills in the rest.
				mChannelCombo.add(java.awt.Color.WHITE, SWTImageUtil.CHANNELCOMBO_ALL_CHANNELS);
				updateUI(true);

				return mChannelCombo;
			}
		};

		toolBarManager.add(result);
	}

	private void createZoomButtons(IToolBarManager toolBarManager) {
		mZoomToViewAll = new ZoomToViewAll();
		mZoomToViewAll.setToolTipText(Messages.ImageInspectorActionBarContributor_ViewAllToolTip);
		mZoomToViewAll.setId("de.dorrevia.mtext.workbench.imageinspector.zoomToViewAll");
		mZoomToViewAll.setImageDescriptor(ImageInspectorPlugin.ICON_VIEW_ALL);
		toolBarManager.add(mZoomToViewAll);

		mZoomToFitWidth = new ZoomToFitWidth();
		mZoomToFitWidth.setToolTipText(Messages.ImageInspectorActionBarContributor_FitWidthToolTip);
		mZoomToFitWidth.setId("de.dorrevia.mtext.workbench.imageinspector.zoomToFitWidth");
		mZoomToFitWidth.setImageDescriptor(ImageInspectorPlugin.ICON_FIT_WIDTH);
		toolBarManager.add(mZoomToFitWidth);

		mZoomTo100 = new ZoomTo100();
		mZoomTo100.setToolTipText(Messages.ImageInspectorActionBarContributor_Zoom100ToolTip);
		mZoomTo100.setId("de.dorrevia.mtext.workbench.imageinspector.zoomTo100");
		mZoomTo100.setImageDescriptor(ImageInspectorPlugin.ICON_ZOOM_100);
		toolBarManager.add(mZoomTo100);

		mZoomIn = new ZoomIn();
		mZoomIn.setToolTipText(Messages.ImageInspectorActionBarContributor_ZoomInToolTip);
		mZoomIn.setId("de.dorrevia.mtext.workbench.imageinspector.zoomIn");
		mZoomIn.setImageDescriptor(ImageInspectorPlugin.ICON_ZOOM_IN);
		toolBarManager.add(mZoomIn);

		mZoomOut = new ZoomOut();
		mZoomOut.setToolTipText(Messages.ImageInspectorActionBarContributor_ZoomOutToolTip);
		mZoomOut.setId("de.dorrevia.mtext.workbench.imageinspector.zoomOut");
		mZoomOut.setImageDescriptor(ImageInspectorPlugin.ICON_ZOOM_OUT);
		toolBarManager.add(mZoomOut);
	}



	/**
	 * Page navigation consists of two actions plus two control contributions, whose widgets are
	 * only created when the toolbar builds them.
	 */
	private void createPageControl(IToolBarManager toolBarManager) {
		mPreviousImagePage = new PreviousImagePage();
		mPreviousImagePage.setToolTipText(Messages.ImageInspectorActionBarContributor_PrevPageToolTip);
		mPreviousImagePage.setId(PREV_PAGE_ID);
		mPreviousImagePage.setImageDescriptor(ImageInspectorPlugin.ICON_PREVIOUS_PAGE);
		toolBarManager.add(mPreviousImagePage);

		mNextImagePage = new NextImagePage();
		mNextImagePage.setToolTipText(Messages.ImageInspectorActionBarContributor_NextPageToolTip);
		mNextImagePage.setId(NEXT_PAGE_ID);
		mNextImagePage.setImageDescriptor(ImageInspectorPlugin.ICON_NEXT_PAGE);
		toolBarManager.add(mNextImagePage);

		ControlContribution controlContribPageSelector =
			new ControlContribution("de.dorrevia.mtext.workbench.imageinspectorpageSelector") {
			protected Control createControl(Composite parent) {
				mCurrentPage = new Text(parent, SWT.BORDER | SWT.RIGHT);
				mCurrentPage.setText(DEFAULT_CURRENT_PAGE_TEXT);

				// Only the Return key commits input, so typing alone never changes the page.
				mCurrentPage.addListener(SWT.Traverse, e -> {
					// Enter key is pressed. Check whether the entered value is valid.
					if (e.detail == SWT.TRAVERSE_RETURN) {
						try {
							// Entered value is valid if value is numeric
							// (Integer.parseInt throws NumberFormatException on failure).
							int newPageNum = Integer.parseInt(mCurrentPage.getText()) - 1;

							// An editor must be associated.
							if (mEditor != null) {
								// Ask the editor to change to the entered page.
								if (mEditor.setCurrentPage(newPageNum)) {
									// Set the background to "normal".
									setControlBackground(mCurrentPage, false);
									// After a successful change the buttons are re-evaluated from
									// the text as typed; entering "1" disables the previous
									// button.
									enablePageControl();
								} 
								// Page was rejected by the editor.
								else {
									// Set background to failed.
									setControlBackground(mCurrentPage, true);
								}
							}
						} 
						// Parsing the text as int throws a NumberFormatException...
						catch (NumberFormatException nfe) {
							// ...this signals an invalid number, so set the
							// background to failed.
							setControlBackground(mCurrentPage, true);
						}
					}
				});

				return mCurrentPage;
			}};
		toolBarManager.add(controlContribPageSelector);

		ControlContribution controlContribPageCount =
			new ControlContribution("de.dorrevia.mtext.workbench.imageinspectorpageCount") {
			protected Control createControl(Composite parent) {
				mPageCount = new Label(parent, SWT.NONE);
				mPageCount.setText(DEFAULT_PAGE_COUNT_TEXT);
				return mPageCount;
			}};
		toolBarManager.add(controlContribPageCount);
	}

	/**
	 * Enables previous unless the field shows page 1 and next unless it shows the last page; with
	 * 5 images and "5" shown, next is disabled. Parsing throws if the field holds no number.
	 */
	public void enablePageControl() {
		int page = Integer.parseInt(mCurrentPage.getText());
		mPreviousImagePage.setEnabled(page != 1);
		mNextImagePage.setEnabled(page != mEditor.getImage().length);
	}

	/**
	 * Normal state uses the system list background; update forces an immediate repaint of the page
	 * field.
	 */
	private void setControlBackground(Control control, boolean error) {
		control.setBackground(error ? CONTROL_ERROR_COLOR :
			Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		mCurrentPage.update();
	}

	/**
	 * Label text becomes the divider plus the count, e.g. " / 12" for twelve pages.
	 */
	private void setPageCount(int count) {
		mPageCount.setText(PAGE_COUNTER_DIVIDER + String.valueOf(count));
	}

	/**
	 * Expects a one-based page number; writing it also clears any error background and refreshes
	 * button enablement.
	 */
	public void setCurrentPage(int currentPage) {
		mCurrentPage.setText(String.valueOf(currentPage));
		setControlBackground(mCurrentPage, false);
		enablePageControl();
	}

	public NextImagePage getNextImagePage() {
		return mNextImagePage;
	}

	public PreviousImagePage getPreviousImagePage() {
		return mPreviousImagePage;
	}

	/**
	 * Unlinks the previously active editor before linking the new one, so only one editor refers
	 * back to this contributor. A null target leaves the actions pointing at null and skips both
	 * refreshes below.
	 */
	public void setActiveEditor(IEditorPart targetEditor) {
		if (mEditor != null) {
			mEditor.setActionBarContributor(null);
		}

		mEditor = (ImageInspectorEditor)targetEditor;

		if (mEditor != null) {
			mEditor.setActionBarContributor(this);
		}

		mZoomToViewAll.setActiveEditor(mEditor);
		mZoomToFitWidth.setActiveEditor(mEditor);
		mZoomTo100.setActiveEditor(mEditor);
		mZoomIn.setActiveEditor(mEditor);
		mZoomOut.setActiveEditor(mEditor);
		mNextImagePage.setActiveEditor(mEditor);
		mPreviousImagePage.setActiveEditor(mEditor);

		// Channel combo is rebuilt for the new editor's image, then the page widgets are reloaded
		// from it.
		updateUI(true);
		updatePageControl();
	}

	/**
	 * Skipped until an editor with a loaded image is present, leaving the placeholder texts in
	 * place.
	 */
	public void updatePageControl() {
		if (mEditor != null && mEditor.getImage() != null) {
			setPageCount(mEditor.getImage().length);
			// Editor's zero-based current page becomes the one-based number shown; index 0
			// displays as 1.
			setCurrentPage(mEditor.getCurrentPage() + 1);
		}
	}

	/**
	 * Does nothing until both the editor is set and the combo widget has been created, since these
	 * happen in either order.
	 */
	public void updateUI(boolean rebuildChannelCombo) {
		if (mEditor != null && mChannelCombo != null) {
			mEditor.getImagePage().updateChannelCombo(mChannelCombo, rebuildChannelCombo);
		}
	}
}
