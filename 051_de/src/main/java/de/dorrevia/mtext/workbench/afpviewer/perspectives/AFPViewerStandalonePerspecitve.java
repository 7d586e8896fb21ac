/*
 * Builds a standalone layout for the AFP viewer: the AFP problems view shares the bottom folder
 * with the PDE error log, the outline and property sheet sit in separate folders left of the
 * editor, and shortcuts are added for these views and the perspective.
 */
package de.dorrevia.mtext.workbench.afpviewer.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class AFPViewerStandalonePerspecitve implements IPerspectiveFactory
{

	public static final String PERSPECTIVE_ID = AFPViewerStandalonePerspecitve.class
		.getName();

	/**
	 * View id of the error log from the PDE runtime, placed in the bottom folder and offered as a
	 * show-view shortcut.
	 */
	private static final String ERROR_LOG_VIEW_ID = "org.eclipse.pde.runtime.LogView";

	@Override
	public void createInitialLayout(IPageLayout layout)
	{
		String editors = IPageLayout.ID_EDITOR_AREA;

		IFolderLayout bottom = layout.createFolder("problemsFolder",
			IPageLayout.BOTTOM, 0.8f, editors);
		bottom.addView(AFPProblemsView.VIEW_ID);
		bottom.addView(ERROR_LOG_VIEW_ID);

		IFolderLayout topLeftLayout = layout.createFolder("outlineFolder",
			IPageLayout.LEFT, 0.3f, editors);
		topLeftLayout.addView(IPageLayout.ID_OUTLINE);

		IFolderLayout leftLayout = layout.createFolder(
			"propertiesFolder", IPageLayout.LEFT, 0.4f, editors);
		leftLayout.addView(IPageLayout.ID_PROP_SHEET);
		
		layout.addPerspectiveShortcut(PERSPECTIVE_ID);
		
		layout.addShowViewShortcut(IPageLayout.ID_PROP_SHEET);

		layout.addPerspectiveShortcut(PERSPECTIVE_ID);
		
		layout.addShowViewShortcut(IPageLayout.ID_PROP_SHEET);
		// view actions
		
		layout.addShowViewShortcut(IPageLayout.ID_OUTLINE);
		
		layout.addShowViewShortcut(AFPProblemsView.VIEW_ID);

		layout.addShowViewShortcut(ERROR_LOG_VIEW_ID);
	}
}
