/*
 * Builds the user administration perspective. createInitialLayout stores the page layout in
 * mFactory, then lays out view folders, adds the navigate action set, a perspective shortcut and
 * Show View shortcuts, and hides the editor area. Every helper reads mFactory, so they only work
 * after createInitialLayout has set it. Folders are placed relative to the editor area or to
 * folders made earlier, so the creation order in addViews matters.
 */
package de.dorrevia.mtext.workbench.muser;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class MUserViewPerspectiveFactory implements IPerspectiveFactory {

	/**
	 * Eclipse looks up views by these ID strings, so each must equal the ID a view is registered
	 * under.
	 */
	public final static String USERS_VIEW = "de.dorrevia.mtext.workbench.muser.views.UsersView";
	public final static String ROLES_VIEW = "de.dorrevia.mtext.workbench.muser.views.RolesView";
	public final static String CONTENTHUB_USERRIGHTS_VIEW = "de.dorrevia.mtext.workbench.muser.views.ContentHubUserRightsView";
	public final static String ATTRDEFS_VIEW = "de.dorrevia.mtext.workbench.muser.views.AttributeDefinitionsView";
	public final static String COMPANY_VIEW = "de.dorrevia.mtext.workbench.muser.views.CompanyDepartmentView";
	public final static String SYSCONFIG_VIEW = "de.dorrevia.mtext.workbench.muser.views.SystemConfigView";
	public final static String GLOBAL_CONFIG_VIEW = "de.dorrevia.mtext.workbench.muser.views.ContentHubConfigView";
	public final static String FOLDER_VIEW = "de.dorrevia.mtext.workbench.controlcenter.views.FolderView";
	public final static String USERS_FOLDERRIGHTS_VIEW = "de.dorrevia.mtext.workbench.controlcenter.views.UsersView";
	public final static String SERVER_DESCRIPTOR_VIEW = "de.dorrevia.mtext.workbench.controlcenter.views.ServerDescriptorView";
	public final static String SERVER_INFO_VIEW = "de.dorrevia.mtext.workbench.controlcenter.views.ServerInfoView";
	
	// areas
	private static final String SERVERS_AREA = "serversArea";
	/**
	 * Folder IDs; later folders name earlier ones as their reference part.
	 */
	private static final String SERVER_INFO_AREA = "serverInfoArea";
	private static final String DOCUMENT_AREA = "documentArea";
	private static final String NAVIGATOR_AREA = "navigatorArea";
	private static final String FOLDER_AREA = "folderArea";
	
	/**
	 * Holds the layout only for the duration of createInitialLayout's helper calls.
	 */
	private IPageLayout mFactory;  
	

	public void createInitialLayout(IPageLayout layout) {

		// Must be assigned before the helpers run, since they all use this field.
		mFactory = layout;
		
		addViews();
		addActionSets();
		addPerspectiveShortcuts();
		addViewShortcuts();
		
		// MUser view does not show any "regular" editors, so don't set the area visible:
		layout.setEditorAreaVisible(false);

	}
	
	private void addViews() {
		// Creates the overall folder layout.
		IFolderLayout lLeftFolder = createArea(FOLDER_AREA, IPageLayout.LEFT, 0.75f, mFactory.getEditorArea(), COMPANY_VIEW);
		lLeftFolder.addView(FOLDER_VIEW);

		// The server folders
		createArea(SERVERS_AREA, IPageLayout.BOTTOM, 0.8f, FOLDER_AREA, SERVER_DESCRIPTOR_VIEW);
		// Refers to SERVERS_AREA, so it must come after the line above.
		createArea( SERVER_INFO_AREA, IPageLayout.RIGHT, 0.5f, SERVERS_AREA, SERVER_INFO_VIEW);

		// The document folder
		IFolderLayout lBottomRightFolder = createArea(DOCUMENT_AREA, IPageLayout.RIGHT, (float) 0.2, FOLDER_AREA, USERS_VIEW);
		lBottomRightFolder.addView(ROLES_VIEW);  
		lBottomRightFolder.addView(ATTRDEFS_VIEW);  
		lBottomRightFolder.addView(USERS_FOLDERRIGHTS_VIEW);
		lBottomRightFolder.addView(CONTENTHUB_USERRIGHTS_VIEW);
		lBottomRightFolder.addView(SYSCONFIG_VIEW);
		lBottomRightFolder.addView(GLOBAL_CONFIG_VIEW);

		// The navigator folder
		createArea(NAVIGATOR_AREA, IPageLayout.RIGHT, (float) 0.25, mFactory.getEditorArea(), IPageLayout.ID_PROP_SHEET);
	}
	
	/**
	 * 	Creates a folder area and adds views to it.
	 */
	private IFolderLayout createArea(String areaName, int position, float ratio, String refIdName, String viewId) {
		// Wraps the single view ID in an array and delegates to the array overload.
		return this.createArea(areaName, position, ratio, refIdName, new String[] { viewId });
	}
	
	/**
	 *	Creates a folder area and adds views to it.
	 */
	private IFolderLayout createArea(String areaName, int position, float ratio, String refIdName, String[] viewArray) {

		// The ratio divides the space of the reference part named by refIdName, which must already
		// exist in the layout.
		IFolderLayout lFolderLayout = mFactory.createFolder(areaName, position, ratio, refIdName);
		// Views are added in array order, which is their tab order in the folder.
		for (int i = 0; i < viewArray.length; i++) {
			lFolderLayout.addView(viewArray[i]);
		}

		return lFolderLayout;
	}
	

	private void addActionSets() {
		// Standard Eclipse action set for navigation commands.
		mFactory.addActionSet("org.eclipse.ui.NavigateActionSet");
	}
	
	private void addPerspectiveShortcuts() {  
		mFactory.addPerspectiveShortcut("de.dorrevia.mtext.workbench.controlcenter.perspectives.MUserViewPerspectiveFactory");
	}
	
	private void addViewShortcuts() {
		// Show View shortcuts for the views listed here and the standard problem and property
		// views.
		mFactory.addShowViewShortcut(SERVER_DESCRIPTOR_VIEW);
		mFactory.addShowViewShortcut(FOLDER_VIEW);
		mFactory.addShowViewShortcut(USERS_VIEW);
		mFactory.addShowViewShortcut(ROLES_VIEW);
		mFactory.addShowViewShortcut(USERS_VIEW);
		mFactory.addShowViewShortcut(ATTRDEFS_VIEW);
		mFactory.addShowViewShortcut(SYSCONFIG_VIEW);
		mFactory.addShowViewShortcut(USERS_FOLDERRIGHTS_VIEW);		
		mFactory.addShowViewShortcut(GLOBAL_CONFIG_VIEW);
        mFactory.addShowViewShortcut(IPageLayout.ID_PROBLEM_VIEW);
        mFactory.addShowViewShortcut(IPageLayout.ID_PROP_SHEET);
	}
	
}
