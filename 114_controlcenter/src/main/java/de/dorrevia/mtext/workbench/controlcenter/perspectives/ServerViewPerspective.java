/*
 * Builds the initial page layout of a workbench perspective. createInitialLayout keeps the given
 * IPageLayout in mFactory and then calls helpers that read that field, so it must be stored before
 * any of them runs. addViews splits the space around the editor area into five named folders, each
 * placed relative to the editor area or to a folder created earlier, and fills them with views
 * through the createArea overloads. The remaining helpers register the navigate action set, one
 * new-wizard shortcut, one perspective shortcut and the Show View shortcuts, and the editor area
 * is hidden last.
 */
package de.dorrevia.mtext.workbench.controlcenter.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Lays out the folder view, the server descriptor view, the server info view, the documents, users, packages and
 * content hub views and the property sheet.
 */
public class ServerViewPerspective implements IPerspectiveFactory {

    private static final String CONTENTHUB_RESOURCES_VIEW = "de.dorrevia.mtext.workbench.controlcenter.views.ContentHubView";
    private static final String PACKAGES_VIEW = "de.dorrevia.mtext.workbench.controlcenter.views.PackagesView";
    private static final String USERS_VIEW = "de.dorrevia.mtext.workbench.controlcenter.views.UsersView";
    private static final String DOCUMENTS_VIEW = "de.dorrevia.mtext.workbench.controlcenter.views.DocumentsView";
    private static final String SERVER_INFO_VIEW = "de.dorrevia.mtext.workbench.controlcenter.views.ServerInfoView";
    private static final String SERVER_DESCRIPTOR_VIEW = "de.dorrevia.mtext.workbench.controlcenter.views.ServerDescriptorView";
    private static final String FOLDER_VIEW = "de.dorrevia.mtext.workbench.controlcenter.views.FolderView";
    /**
     * Folder ids; later createArea calls use FOLDER_AREA and SERVERS_AREA as reference parts, so
     * each name must stay unique within the layout.
     */
    private static final String SERVERS_AREA = "serversArea";
    private static final String SERVER_INFO_AREA = "serverInfoArea";
    private static final String DOCUMENT_AREA = "documentArea";
    private static final String NAVIGATOR_AREA = "navigatorArea";
    private static final String FOLDER_AREA = "folderArea";

    /**
     * Page layout of the current createInitialLayout call, shared by every helper method.
     */
    private IPageLayout mFactory;

    public void createInitialLayout(IPageLayout factory) {
        mFactory = factory;
        addViews();
        addActionSets();
        addNewWizardShortcuts();
        addPerspectiveShortcuts();
        addViewShortcuts();
        factory.setEditorAreaVisible(false);
    }

    /**
     * Order matters: a folder may only reference the editor area or a folder already created. The
     * left or top part keeps the given ratio of the reference space, so the folder area takes 80%
     * of the width to the left of the editor area.
     */
    private void addViews() {
        //@formatter:off
        createArea(FOLDER_AREA, IPageLayout.LEFT, 0.80f, mFactory.getEditorArea(), FOLDER_VIEW   );
        // The folder area keeps 80% of its width and the server descriptor folder gets the right
        // 20%; the next call halves that column between descriptor and server info.
        createArea(SERVERS_AREA, IPageLayout.RIGHT, 0.80f, FOLDER_AREA, SERVER_DESCRIPTOR_VIEW   );
        createArea(SERVER_INFO_AREA, IPageLayout.BOTTOM, 0.50f, SERVERS_AREA, SERVER_INFO_VIEW   );
        // The folder view keeps the top 20% of its column and the bottom 80% becomes one folder
        // stacking the documents, users, packages and content hub views.
        IFolderLayout documentsArea = createArea(DOCUMENT_AREA, IPageLayout.BOTTOM, 0.20f, FOLDER_AREA, DOCUMENTS_VIEW);
        documentsArea.addView(USERS_VIEW);
        documentsArea.addView(PACKAGES_VIEW);
        documentsArea.addView(CONTENTHUB_RESOURCES_VIEW);
        // The editor area keeps the left 25% of its space and the property sheet gets the rest.
        createArea(NAVIGATOR_AREA, IPageLayout.RIGHT, 0.25f,mFactory.getEditorArea(),  IPageLayout.ID_PROP_SHEET   );
        //@formatter:on
    }

    private IFolderLayout createArea(String name, int position, float ratio, String reference, String view) {
        return createArea(name, position, ratio, reference, new String[] { view });
    }

    private IFolderLayout createArea(String name, int position, float ratio, String reference, String[] views) {
        // Views are added in array order, so the first id becomes the folder's first tab.
        IFolderLayout result = mFactory.createFolder(name, position, ratio, reference);
        for (int i = 0; i < views.length; i++) {
            result.addView(views[i]);
        }
        return result;
    }

    private void addActionSets() {
        mFactory.addActionSet(IPageLayout.ID_NAVIGATE_ACTION_SET);
    }

    private void addPerspectiveShortcuts() {
        // The id equals this class's fully qualified name.
        mFactory.addPerspectiveShortcut("de.dorrevia.mtext.workbench.controlcenter.perspectives.ServerViewPerspective");
    }

    private void addNewWizardShortcuts() {
        mFactory.addNewWizardShortcut("de.dorrevia.mtext.workbench.controlcenter.wizard.ServerDescriptorWizard");
    }

    private void addViewShortcuts() {
        mFactory.addShowViewShortcut(SERVER_DESCRIPTOR_VIEW);
        mFactory.addShowViewShortcut(SERVER_INFO_VIEW);
        mFactory.addShowViewShortcut(FOLDER_VIEW);
        mFactory.addShowViewShortcut(DOCUMENTS_VIEW);
        mFactory.addShowViewShortcut(USERS_VIEW);
        mFactory.addShowViewShortcut(PACKAGES_VIEW);
        mFactory.addShowViewShortcut(CONTENTHUB_RESOURCES_VIEW);
        mFactory.addShowViewShortcut(IPageLayout.ID_PROJECT_EXPLORER);
        mFactory.addShowViewShortcut(IPageLayout.ID_PROBLEM_VIEW);

        mFactory.addShowViewShortcut(IPageLayout.ID_PROP_SHEET);
    }
}
