/*
 * Builds the initial workbench layout of the PCL viewer perspective: a project explorer folder on
 * the left of the editor area and a folder holding the fonts view and the error log below it. It
 * also registers shortcuts so the perspective and its views can be reached from the perspective
 * bar and the show-view menu.
 */
package de.dorrevia.mtext.workbench.pclviewer.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class PCLViewerPerspective implements IPerspectiveFactory {

    private static final String ERROR_LOG_ID = "org.eclipse.pde.runtime.LogView";
    /**
     * Uses the fully qualified class name as the id, so the shortcut added below refers to this
     * perspective by the same value.
     */
    public static final String PERSPECTIVE_ID = PCLViewerPerspective.class.getName();

    public void createInitialLayout(IPageLayout layout) {
        // Project explorer on left
        IFolderLayout overviewFolder = layout.createFolder("overviewFolder", IPageLayout.LEFT, 0.25f, IPageLayout.ID_EDITOR_AREA);
        overviewFolder.addView(IPageLayout.ID_PROJECT_EXPLORER);

        // Fonts view and error log under the editor
        IFolderLayout bottomFolder = layout.createFolder("bottomFolder", IPageLayout.BOTTOM, 0.75f, IPageLayout.ID_EDITOR_AREA);
        // In a vertical split the upper part keeps the ratio, so with BOTTOM and 0.75 the editor
        // keeps three quarters and this folder gets the lower quarter.
        bottomFolder.addView("de.dorrevia.mtext.workbench.pclviewer.fonts");
        bottomFolder.addView(ERROR_LOG_ID);

        // Add to perspective shortcut bar
        layout.addPerspectiveShortcut(PERSPECTIVE_ID);
        // Show views in windows menu
        layout.addShowViewShortcut(IPageLayout.ID_PROJECT_EXPLORER);
        // The dump view is not placed in any folder, so it only appears when opened from the
        // show-view menu.
        layout.addShowViewShortcut("de.dorrevia.mtext.workbench.pclviewer.dump");
        layout.addShowViewShortcut("de.dorrevia.mtext.workbench.pclviewer.fonts");
        layout.addShowViewShortcut(ERROR_LOG_ID);
    }

}
