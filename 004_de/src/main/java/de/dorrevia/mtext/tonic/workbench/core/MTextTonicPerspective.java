/*
 * Perspective factory that puts a navigator folder left of the editor area and a stacked folder of
 * property, data and problem views to its right. A static helper switches a part's page to this
 * perspective when it is not already showing it.
 */
package de.dorrevia.mtext.tonic.workbench.core;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;

/**
 * Definition of the perspective used by the editors and tools of this plugin.
 */
public class MTextTonicPerspective implements IPerspectiveFactory {
	/** The id string for this perspective */
	public static final String MTEXT_PERSPECTIVE_ID = "de.dorrevia.mtext.tonic.workbench.core.tonicPerspective";

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui.IPageLayout)
	 */
	@Override
	public void createInitialLayout(IPageLayout layout) {
		// The new folder takes the left 20% of the space of the reference part.
		IFolderLayout navigatorLayout = layout.createFolder("navigatorLayout", IPageLayout.LEFT, 0.20f,
				"org.eclipse.ui.editorss");
		navigatorLayout.addView("org.eclipse.ui.navigator.ProjectExplorer");

		// With RIGHT and 0.7f the reference part keeps the left 70% and this folder gets the
		// remaining 30%.
		IFolderLayout propertyLayout = layout.createFolder("propertiesLayout", IPageLayout.RIGHT, 0.7f,
				"org.eclipse.ui.editorss");
		propertyLayout.addView("org.eclipse.ui.views.PropertySheet");
		
		// Added to the same folder, so these views appear as tabs beside the property sheet.
		propertyLayout.addView("de.dorrevia.mtext.tonic.workbench.contentdesigner.dataview.DataView");
		propertyLayout.addView("org.eclipse.ui.views.ProblemView");
	}
	
	/**
	 * @param site The part to change the perspective
	 */
	public static void changePerspective(IWorkbenchPartSite site) {
		if(site == null || site.getPage() == null) {
			return;
		}
		IWorkbenchPage activePage = site.getPage();
		// Only switches when another perspective is active, so the current layout is not replaced
		// needlessly.
		if (!MTextTonicPerspective.MTEXT_PERSPECTIVE_ID.equals(activePage.getPerspective().getId())) {
			IPerspectiveRegistry reg = PlatformUI.getWorkbench().getPerspectiveRegistry();
			IPerspectiveDescriptor persp = reg.findPerspectiveWithId(MTextTonicPerspective.MTEXT_PERSPECTIVE_ID);
			activePage.setPerspective(persp);
		}
	}
}
