/*
 * Builds the AFP viewer editor's toolbar (zoom combo, zoom and rotate buttons, measure/select tool
 * toggles, validation, page navigation with a page-number field and a total-pages label) and
 * routes the workbench Find action to the viewer's search dialog. setActiveEditor binds every
 * action to the active AFPViewerEditor and registers this object as the viewer page's info
 * handler, so the viewer pushes zoom, page count, current page and readiness back through the
 * DocumentInfoHandler callbacks. Two pieces of state tie the parts together: mWidgetsEnabled gates
 * button enablement through StubbornActionContributionItem, and mTotalPages bounds typed page
 * numbers and next-button enablement. The widgets and actions exist only after contributeToToolBar
 * has run, and the later methods dereference them.
 */
package de.dorrevia.mtext.workbench.afpviewer.editors;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerResourceManager;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.actions.MeasureToolToggle;
import de.dorrevia.mtext.workbench.afpviewer.actions.NavNextPage;
import de.dorrevia.mtext.workbench.afpviewer.actions.NavPrevPage;
import de.dorrevia.mtext.workbench.afpviewer.actions.RotateCCW;
import de.dorrevia.mtext.workbench.afpviewer.actions.RotateCW;
import de.dorrevia.mtext.workbench.afpviewer.actions.SelectToolToggle;
import de.dorrevia.mtext.workbench.afpviewer.actions.ValidateAFP;
import de.dorrevia.mtext.workbench.afpviewer.actions.ZoomFitPage;
import de.dorrevia.mtext.workbench.afpviewer.actions.ZoomFitWidth;
import de.dorrevia.mtext.workbench.afpviewer.actions.ZoomIn;
import de.dorrevia.mtext.workbench.afpviewer.actions.ZoomOut;
import de.dorrevia.mtext.workbench.afpviewer.preferences.AFPViewerPreferences;
import de.dorrevia.mtext.workbench.afpviewer.views.outline.ListenerManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.EditorActionBarContributor;

public class AFPViewerActionBarContributor extends EditorActionBarContributor implements DocumentInfoHandler {

  /**
   * Used both as the action id and, in updateNavButtons, to find this action's toolbar item,
   * because an ActionContributionItem reports its action's id.
   */
  public final static String NAV_PREV_PAGE_ID = "de.dorrevia.mtext.workbench.afpviewer.NavPrevPage";

  public final static String NAV_NEXT_PAGE_ID = "de.dorrevia.mtext.workbench.afpviewer.NavNextPage";

  private final static String PAGE_COUNTER_DIVIDER = " / ";

  /**
   * Initial field text before the viewer reports a page; enablePageControl parses it as 0, so with
   * no pages loaded the previous button is enabled (0 != 1) and next is enabled unless mTotalPages
   * is also 0.
   */
  private final static String DEFAULT_PAGE_CURRENT_TEXT = "00000000";

  private final static String DEFAULT_PATE_COUNT_TEXT = PAGE_COUNTER_DIVIDER + "00000000";

  private final static String ZOOM_SUFFIX = "%";

  /**
   * Tint for rejected input in the zoom combo or page field; setControlBackground(control, false)
   * restores the normal list background.
   */
  private final static Color CONTROL_ERROR_COLOR = AFPViewerResourceManager.getColor(new RGB(249, 227, 228));

  private AFPViewerEditor mEditor;

  private ZoomIn mZoomIn;

  private ValidateAFP mValidateAFP;

  private ZoomOut mZoomOut;

  private ZoomFitPage mZoomFitPage;

  private ZoomFitWidth mZoomFitWidth;

  private NavNextPage mNavNextPage;

  private NavPrevPage mNavPrevPage;

  private RotateCW mRotateCW;

  private RotateCCW mRotateCCW;

  private Text mPageNum;

  private Label mPageCount;

  /**
   * Page count last reported by the viewer; valid typed 1-based page numbers run from 1 to this
   * value.
   */
  private int mTotalPages;

  private Combo mComboZoom;

  private MeasureToolToggle mMeasureToolToggle;

  private SelectToolToggle mSelectToolToggle;

  /**
   * Read by StubbornActionContributionItem on every item update and written only by
   * setViewerReady.
   */
  private boolean mWidgetsEnabled = true;

  private final LocalResourceManager mResourceManager = new LocalResourceManager(JFaceResources.getResources());

  /**
   * Holds the preference-store listeners installed by the two tool toggles together with their
   * removers, so dispose can unregister them.
   */
  private final ListenerManager mListenerManager = new ListenerManager();

  /**
   * JFace shows an action item as enabled only when the action is enabled and isEnabledAllowed
   * returns true, so while the viewer is not ready these buttons stay disabled even if their
   * action reports enabled.
   */
  public class StubbornActionContributionItem extends ActionContributionItem {

    public StubbornActionContributionItem(IAction action) {
      super(action);
    }

    @Override
    protected boolean isEnabledAllowed() {
      return mWidgetsEnabled;
    }
  }

  /**
   * Used for validation so that button ignores mWidgetsEnabled and stays usable whether or not the
   * viewer is ready.
   */
  public class AlwaysActionContributionItem extends ActionContributionItem {

    public AlwaysActionContributionItem(IAction action) {
      super(action);
    }

    @Override
    protected boolean isEnabledAllowed() {
      return true;
    }
  }

  @Override
  public void contributeToMenu(IMenuManager menuManager) {
    // JFace asks AFPSearchAction.isEnabled to decide whether Find is available for this editor.
    getActionBars().setGlobalActionHandler(ActionFactory.FIND.getId(), new AFPSearchAction());
  }

  @Override
  public void contributeToToolBar(final IToolBarManager toolBarManager) {
    // The call order here is the left-to-right order of the contributions on the toolbar.
    createZoomCombo(toolBarManager);
    createZoomButtons(toolBarManager);
    createRotateButtons(toolBarManager);
    toolBarManager.add(new Separator());
    createMeasureToolToggle(toolBarManager);
    createSelectToolToggle(toolBarManager);
    toolBarManager.add(new Separator());
    createValidateAFP(toolBarManager);
    toolBarManager.add(new Separator());
    createNavButtons(toolBarManager);
    createPageSelector(toolBarManager);
    createPageCount(toolBarManager);
  }

  private void createValidateAFP(IToolBarManager toolBarManager) {
    mValidateAFP = new ValidateAFP();
    mValidateAFP.setToolTipText(Messages.getString("AFPViewer.Toolbar.ValidateAFPToolTip"));
    mValidateAFP.setId("de.dorrevia.mtext.workbench.afpviewer.validateAFP");
    mValidateAFP.setImageDescriptor(AFPViewerPlugin.getImageDescriptor("iconValidate.png"));
    toolBarManager.add(new AlwaysActionContributionItem(mValidateAFP));
  }

  private void createZoomCombo(final IToolBarManager toolBarManager) {
    ControlContribution controlContrib = new ControlContribution("de.dorrevia.mtext.workbench.afpviewerpageSelector") {
      protected Control createControl(Composite parent) {
        mComboZoom = new Combo(parent, SWT.NONE);
        mComboZoom.setLayoutData(GridDataFactory.fillDefaults());
        // Array indices match the combo item indices, which lets the selection listener map a
        // selected index straight back to a level.
        int[] zoomLevels = new int[] { 5, 10, 15, 25, 50, 75, 100, 150, 200, 400, 500, 600, 700, 800 };
        for (int zoomLevel : zoomLevels) {
          mComboZoom.add(zoomLevel + ZOOM_SUFFIX);
        }

        /**
         * Handle combo selection.
         */
        mComboZoom.addListener(SWT.Selection, event -> {
          // For example, selecting the seventh entry (index 6, "100%") passes 100 to setZoom.
          int zoomLevel = zoomLevels[mComboZoom.getSelectionIndex()];
          mEditor.getViewerPage().setZoom(zoomLevel);
        });

        /**
         * Handle enter on text
         */
        mComboZoom.addTraverseListener(e -> {
          if (e.detail == SWT.TRAVERSE_RETURN) {
            // Consumes Return so it is not handled as an ordinary traversal and only applies the
            // typed zoom.
            e.doit = false;
            e.detail = SWT.TRAVERSE_NONE;

            String userLevel = mComboZoom.getText();
            // Stripping the suffix lets both "150%" and "150" parse to 150.
            if (userLevel.contains(ZOOM_SUFFIX)) {
              userLevel = userLevel.replace(ZOOM_SUFFIX, "");
            }

            int level = -1;
            try {
              level = Integer.parseInt(userLevel);
              // Accepted range matches the ends of the preset list; a valid entry is rewritten
              // with the suffix, e.g. "150" becomes "150%", before zooming.
              if (level >= 5 && level <= 800) {
                mComboZoom.setText(level + ZOOM_SUFFIX);
                mEditor.getViewerPage().setZoom(level);
                setControlBackground(mComboZoom, false);
                return;
              }
              // Out-of-range values such as 900 only tint the combo; zoom is unchanged and the
              // typed text stays as entered.
              setControlBackground(mComboZoom, true);
            } catch (NumberFormatException e1) {
              setControlBackground(mComboZoom, true);
            }
          }
        });

        return mComboZoom;
      }
    };
    toolBarManager.add(controlContrib);
  }

  private void setControlBackground(Control control, boolean error) {
    // update forces the new background to paint immediately rather than on the next paint cycle.
    control.setBackground(error ? CONTROL_ERROR_COLOR : Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
    control.update();
  }

  private void createPageSelector(final IToolBarManager toolBarManager) {
    ControlContribution controlContrib = new ControlContribution("de.dorrevia.mtext.workbench.afpviewerpageSelector") {
      protected Control createControl(Composite parent) {
        mPageNum = new Text(parent, SWT.RIGHT | SWT.BORDER);
        mPageNum.setText(DEFAULT_PAGE_CURRENT_TEXT);
        mPageNum.addListener(SWT.Traverse, e -> {
          if (e.detail == SWT.TRAVERSE_RETURN) {
            try {
              // Field text is 1-based and scrollToPage takes a 0-based index: typing "3" with 10
              // pages scrolls to index 2; "0" gives -1 and is rejected, as is 11.
              int newPageNum = Integer.parseInt(mPageNum.getText()) - 1;
              if (newPageNum >= 0 && newPageNum < mTotalPages) {
                mEditor.getViewerPage().scrollToPage(newPageNum);
                setControlBackground(mPageNum, false);
                return;
              }
              setControlBackground(mPageNum, true);
            } catch (NumberFormatException e1) {
              setControlBackground(mPageNum, true);
            }
          }
        });
        // Selecting everything on focus lets a typed number replace the old one; losing focus
        // drops the selection highlight.
        mPageNum.addFocusListener(new FocusListener() {

          @Override
          public void focusLost(FocusEvent e) {
            final Text t = (Text) e.widget;
            if (t.getSelectionCount() > 0) {
              t.clearSelection();
            }
          }

          @Override
          public void focusGained(FocusEvent e) {
            final Text t = (Text) e.widget;
            // The listener is attached only to mPageNum, so t and mPageNum are the same widget
            // here.
            mPageNum.selectAll();
            t.selectAll();
          }
        });
        return mPageNum;
      }
    };
    toolBarManager.add(controlContrib);
  }

  private void createPageCount(final IToolBarManager toolBarManager) {
    ControlContribution controlContrib = new ControlContribution("de.dorrevia.mtext.workbench.afpviewerpageCount") {
      @Override
      protected Control createControl(Composite parent) {
        mPageCount = new Label(parent, SWT.NONE);
        mPageCount.setText(DEFAULT_PATE_COUNT_TEXT);
        return mPageCount;
      }
    };
    toolBarManager.add(controlContrib);
  }

  private void createNavButtons(final IToolBarManager toolBarManager) {
    mNavPrevPage = new NavPrevPage();
    mNavPrevPage.setToolTipText(Messages.getString("AFPViewer.Toolbar.NavPrevPage"));
    mNavPrevPage.setId(NAV_PREV_PAGE_ID);
    mNavPrevPage.setImageDescriptor(AFPViewerPlugin.getImageDescriptor("iconNavPrevious.gif"));
    toolBarManager.add(new StubbornActionContributionItem(mNavPrevPage));

    mNavNextPage = new NavNextPage();
    mNavNextPage.setToolTipText(Messages.getString("AFPViewer.Toolbar.NavNextPage"));
    mNavNextPage.setId(NAV_NEXT_PAGE_ID);
    mNavNextPage.setImageDescriptor(AFPViewerPlugin.getImageDescriptor("iconNavNext.gif"));
    toolBarManager.add(new StubbornActionContributionItem(mNavNextPage));
  }

  private void createZoomButtons(final IToolBarManager toolBarManager) {
    mZoomIn = new ZoomIn();
    mZoomIn.setToolTipText(Messages.getString("AFPViewer.Toolbar.ZoomIn"));
    mZoomIn.setId("de.dorrevia.mtext.workbench.afpviewer.zoomIn");
    mZoomIn.setImageDescriptor(AFPViewerPlugin.getImageDescriptor("iconZoomIn.gif"));
    toolBarManager.add(new StubbornActionContributionItem(mZoomIn));

    mZoomOut = new ZoomOut();
    mZoomOut.setToolTipText(Messages.getString("AFPViewer.Toolbar.ZoomOut"));
    mZoomOut.setId("de.dorrevia.mtext.workbench.afpviewer.zoomOut");
    mZoomOut.setImageDescriptor(AFPViewerPlugin.getImageDescriptor("iconZoomOut.gif"));
    toolBarManager.add(new StubbornActionContributionItem(mZoomOut));

    mZoomFitPage = new ZoomFitPage();
    mZoomFitPage.setToolTipText(Messages.getString("AFPViewer.Toolbar.ZoomFitPage"));
    mZoomFitPage.setId("de.dorrevia.mtext.workbench.afpviewer.zoomFitPage");
    mZoomFitPage.setImageDescriptor(AFPViewerPlugin.getImageDescriptor("iconZoomPage.gif"));
    toolBarManager.add(new StubbornActionContributionItem(mZoomFitPage));

    mZoomFitWidth = new ZoomFitWidth();
    mZoomFitWidth.setToolTipText(Messages.getString("AFPViewer.Toolbar.ZoomFitWidth"));
    mZoomFitWidth.setId("de.dorrevia.mtext.workbench.afpviewer.zoomFitWidth");
    mZoomFitWidth.setImageDescriptor(AFPViewerPlugin.getImageDescriptor("iconZoomWidth.gif"));
    toolBarManager.add(new StubbornActionContributionItem(mZoomFitWidth));
  }

  private void createRotateButtons(final IToolBarManager toolBarManager) {
    mRotateCCW = new RotateCCW();
    mRotateCCW.setToolTipText(Messages.getString("AFPViewer.Toolbar.RotateCCW"));
    mRotateCCW.setId("de.dorrevia.mtext.workbench.afpviewer.rotateCCW");
    mRotateCCW.setImageDescriptor(AFPViewerPlugin.getImageDescriptor("iconRotateCCW.png"));
    toolBarManager.add(new StubbornActionContributionItem(mRotateCCW));

    mRotateCW = new RotateCW();
    mRotateCW.setToolTipText(Messages.getString("AFPViewer.Toolbar.RotateCW"));
    mRotateCW.setId("de.dorrevia.mtext.workbench.afpviewer.rotateCW");
    mRotateCW.setImageDescriptor(AFPViewerPlugin.getImageDescriptor("iconRotateCW.png"));
    toolBarManager.add(new StubbornActionContributionItem(mRotateCW));
  }

  private void createMeasureToolToggle(final IToolBarManager toolBarManager) {
    mMeasureToolToggle = new MeasureToolToggle();
    mMeasureToolToggle.setToolTipText(Messages.getString("AFPViewer.Toolbar.MesaureTool"));
    mMeasureToolToggle.setId("de.dorrevia.mtext.workbench.afpviewer.measureTool");
    mMeasureToolToggle.setImageDescriptor(AFPViewerPlugin.getImageDescriptor("iconRuler3.png"));
    // Keeps the two toggles mutually exclusive when the preference changes; it dereferences
    // mSelectToolToggle, which contributeToToolBar creates right after this method.
    IPropertyChangeListener measureToolPropertyListener = event -> {
      if (event.getProperty().equals("showMeasureTool")) {
        boolean showMeasureTool = AFPViewerPreferences.getBooleanValue(event.getNewValue());
        mMeasureToolToggle.setChecked(showMeasureTool);
        mSelectToolToggle.setChecked(!showMeasureTool);
      }
    };
    // Registers the listener with the plugin's preference store and keeps the matching remove call
    // for mListenerManager.dispose.
    mListenerManager.install(measureToolPropertyListener, AFPViewerPlugin.getPreferences().getPreferenceStore()::addPropertyChangeListener,
      AFPViewerPlugin.getPreferences().getPreferenceStore()::removePropertyChangeListener);
    toolBarManager.add(new StubbornActionContributionItem(mMeasureToolToggle));
  }

  private void createSelectToolToggle(final IToolBarManager toolBarManager) {
    mSelectToolToggle = new SelectToolToggle();
    mSelectToolToggle.setToolTipText(Messages.getString("AFPViewer.Toolbar.SelectTool"));
    mSelectToolToggle.setId("de.dorrevia.mtext.workbench.afpviewer.selectTool");
    mSelectToolToggle.setImageDescriptor(AFPViewerPlugin.getImageDescriptor("elementSelectionTool.png"));
    // Mirror of the measure-tool listener: a "showSelectTool" change checks one toggle and
    // unchecks the other.
    IPropertyChangeListener selectToolPropertyListener = event -> {
      if (event.getProperty().equals("showSelectTool")) {
        boolean showSelectTool = AFPViewerPreferences.getBooleanValue(event.getNewValue());
        mMeasureToolToggle.setChecked(!showSelectTool);
        mSelectToolToggle.setChecked(showSelectTool);
      }
    };
    mListenerManager.install(selectToolPropertyListener, AFPViewerPlugin.getPreferences().getPreferenceStore()::addPropertyChangeListener,
      AFPViewerPlugin.getPreferences().getPreferenceStore()::removePropertyChangeListener);
    toolBarManager.add(new StubbornActionContributionItem(mSelectToolToggle));
  }

  /**
   * Recomputes navigation enablement from the displayed 1-based page: with 5 of 5 pages, previous
   * is enabled and next disabled. Non-numeric field text leaves both buttons unchanged.
   */
  public void enablePageControl() {
    int page;
    try {
      page = Integer.parseInt(mPageNum.getText());
    } catch (NumberFormatException e) {
      return;
    }
    mNavPrevPage.setEnabled(page != 1);
    mNavNextPage.setEnabled(page != mTotalPages);
    // Refresh is needed so the toolbar items re-read the action state and mWidgetsEnabled.
    updateNavButtons();
  }

  public void updateNavButtons() {
    // Only the two navigation items are refreshed; they are found by the action ids set in
    // createNavButtons.
    IContributionItem[] items = getActionBars().getToolBarManager().getItems();
    for (IContributionItem item : items) {
      String id = item.getId();
      if (id != null && (id.equals(NAV_PREV_PAGE_ID) || id.equals(NAV_NEXT_PAGE_ID))) {
        item.update();
      }
    }
  }

  @Override
  public void setActiveEditor(IEditorPart targetEditor) {
    // Any other editor disables the viewer controls; mEditor keeps its previous value in that
    // case.
    if (targetEditor instanceof AFPViewerEditor) {
      mEditor = (AFPViewerEditor) targetEditor;
      // From here on the viewer page reports zoom, pages and readiness back to this contributor.
      mEditor.getViewerPage().setInfoHandler(this);

      // Initializes the toggles from the preference so exactly one of them is checked.
      mMeasureToolToggle.setChecked(AFPViewerPlugin.getPreferences().isMeasureToolEnabled());
      mSelectToolToggle.setChecked(!AFPViewerPlugin.getPreferences().isMeasureToolEnabled());

      mNavPrevPage.setActiveEditor(mEditor);
      // The navigation actions also get this contributor, in addition to the editor the other
      // actions receive.
      mNavPrevPage.setActionBarContributor(this);
      mNavNextPage.setActiveEditor(mEditor);
      mNavNextPage.setActionBarContributor(this);
      mZoomIn.setActiveEditor(mEditor);
      mZoomOut.setActiveEditor(mEditor);
      mZoomFitPage.setActiveEditor(mEditor);
      mZoomFitWidth.setActiveEditor(mEditor);
      mRotateCW.setActiveEditor(mEditor);
      mRotateCCW.setActiveEditor(mEditor);
      mValidateAFP.setActiveEditor(mEditor);

      // Uses the page text and mTotalPages currently held, until the new editor's viewer reports
      // its own values.
      enablePageControl();
    }
    else {
      setViewerReady(false);
    }
  }

  @Override
  public void setCurrentZoom(int currentZoom) {
    // Zoom is reported in percent, e.g. 150 is shown as "150%".
    mComboZoom.setText(currentZoom + ZOOM_SUFFIX);
    mComboZoom.update();
  }

  @Override
  public void setTotalPages(int totalPages) {
    mTotalPages = totalPages;
    // Label reads like " / 12" for 12 pages, following the page-number field.
    mPageCount.setText(PAGE_COUNTER_DIVIDER + Integer.toString(mTotalPages));
    mPageCount.update();
  }

  @Override
  public void setCurrentPage(int currentPage) {
    // Viewer reports 0-based pages and the field shows 1-based, so 0 is shown as "1". The error
    // tint is cleared and the navigation buttons are recomputed.
    mPageNum.setText(Integer.toString(currentPage + 1));
    setControlBackground(mPageNum, false);
    mPageCount.update();
    enablePageControl();
  }

  @Override
  public void setViewerReady(boolean enabled) {
    // Set before the action setEnabled calls, because each of those triggers an item update that
    // reads this flag through isEnabledAllowed. Validation is not included and stays enabled.
    mWidgetsEnabled = enabled;
    mPageNum.setEnabled(enabled);
    mPageCount.setEnabled(enabled);
    mNavNextPage.setEnabled(enabled);
    mNavPrevPage.setEnabled(enabled);
    mComboZoom.setEnabled(enabled);
    mZoomIn.setEnabled(enabled);
    mZoomOut.setEnabled(enabled);
    mZoomFitPage.setEnabled(enabled);
    mZoomFitWidth.setEnabled(enabled);
    mRotateCW.setEnabled(enabled);
    mRotateCCW.setEnabled(enabled);
    mMeasureToolToggle.setEnabled(enabled);
    mSelectToolToggle.setEnabled(enabled);
  }

  @Override
  public void setCurrentRotation(int degrees) {
  }

  @Override
  public void dispose() {
    // Releases resources from the local manager and unregisters the preference listeners installed
    // for the tool toggles.
    mResourceManager.dispose();
    mListenerManager.dispose();
  }

  /**
   * Global Find handler that opens the viewer page's search dialog.
   */
  private class AFPSearchAction extends Action {

    public AFPSearchAction() {
      // Binding to the standard find/replace command id makes that command's key binding invoke
      // run.
      setActionDefinitionId("org.eclipse.ui.edit.findReplace");
    }

    public void run() {
      mEditor.getViewerPage().showSearchDialog();
    }

    public boolean isEnabled() {
      try {
        // Any exception, such as mEditor still being null before an AFP editor was activated,
        // reports the action as disabled.
        return mEditor.getViewerPage().isReady();
      }
      catch (Exception e) {
        return false;
      }
    }
  };
}
