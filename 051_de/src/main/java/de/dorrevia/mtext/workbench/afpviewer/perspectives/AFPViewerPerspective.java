/*
 * Builds the initial layout of the AFP viewer perspective by carving three folders out of the
 * editor area and registering shortcuts for its views and for itself.
 */
package de.dorrevia.mtext.workbench.afpviewer.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class AFPViewerPerspective implements IPerspectiveFactory
{

	/**
	 * The id is the fully qualified class name, so moving or renaming the class changes it.
	 */
	public static final String PERSPECTIVE_ID = AFPViewerPerspective.class
		.getName();

	@Override
	public void createInitialLayout(IPageLayout layout)
	{
		String editors = IPageLayout.ID_EDITOR_AREA;

		IFolderLayout bottom = layout.createFolder("problemsFolder",
			IPageLayout.BOTTOM, 0.8f, editors);
		bottom.addView(AFPProblemsView.VIEW_ID);
		bottom.addView("org.eclipse.ui.views.ProblemView");

		// Each folder splits the current editor area, so order matters: the bottom folder takes
		// 20% of the height, this one 30% of the width, and the properties folder 40% of the
		// remaining 70%, about 28%, leaving the editor about 42%.
		IFolderLayout topLeftLayout = layout.createFolder("outlineFolder",
			IPageLayout.LEFT, 0.3f, editors);
		// put outline next to the navigator view
		topLeftLayout.addView("org.eclipse.ui.navigator.ProjectExplorer");
		topLeftLayout.addView(IPageLayout.ID_OUTLINE);

		IFolderLayout leftLayout = layout.createFolder(
			"propertiesFolder", IPageLayout.LEFT, 0.4f, editors);
		leftLayout.addView(IPageLayout.ID_PROP_SHEET);

		layout.addPerspectiveShortcut(PERSPECTIVE_ID);

		// view actions
		layout.addShowViewShortcut("org.eclipse.ui.navigator.ProjectExplorer");
		layout.addShowViewShortcut("org.eclipse.ui.views.ProblemView");
		layout.addShowViewShortcut(IPageLayout.ID_PROP_SHEET);
		layout.addShowViewShortcut(IPageLayout.ID_OUTLINE);

		layout.addShowViewShortcut(AFPProblemsView.VIEW_ID);

	}
}
