/*
 * Builds the initial page layout of the perspective. A folder holding the project explorer is
 * split off to the left of the reference part, and a second folder with the properties and
 * problems views is split off below that reference. Afterwards the perspective itself and those
 * three views are registered as shortcuts.
 */
package de.dorrevia.mtext.workbench.common.classic.perspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class MTextPerspective implements IPerspectiveFactory 
{
	public static String MTEXT_PERSPECTIVE_ID = "de.dorrevia.mtext.workbench.product.perspective";

	/**
	 * Initial layout
	 * <ul>
	 * <li>Project Explorer
	 * <li>Property View
	 * <li>Problem View
	 * </ul>
	 */
	public void createInitialLayout(IPageLayout layout) {
		// Ratio 0.3 divides the space of the referenced part when the left folder is created.
		IFolderLayout leftTopLayout = layout.createFolder("navigatorLayout", IPageLayout.LEFT, 0.3f, "org.eclipse.ui.editorss");
		leftTopLayout.addView("org.eclipse.ui.navigator.ProjectExplorer");

		IFolderLayout leftBottomLayout = layout.createFolder("propertiesLayout", IPageLayout.BOTTOM, 0.75f, "org.eclipse.ui.editorss");
		leftBottomLayout.addView(IPageLayout.ID_PROP_SHEET);
		leftBottomLayout.addView("org.eclipse.ui.views.ProblemView");

		// Uses the public ID constant so that the perspective offers a shortcut to itself.
		layout.addPerspectiveShortcut(MTEXT_PERSPECTIVE_ID);
		layout.addShowViewShortcut("org.eclipse.ui.navigator.ProjectExplorer");
		layout.addShowViewShortcut("org.eclipse.ui.views.ProblemView");
		layout.addShowViewShortcut(IPageLayout.ID_PROP_SHEET);
	}
}
