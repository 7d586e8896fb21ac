/*
 * Defines the six columns of the test user table and the text each cell shows.
 * initColumnProperties returns parallel arrays of localized titles, images, sorters, widths and
 * flags, one entry per column, in column order. getDataForColumnText turns a row object and column
 * index into display text. Both the view's label provider and TestUserSorter call it, so a row
 * sorts by exactly the text it shows. Server names and the cached flag are looked up through the
 * plugin's shared TestUserHandler each time a cell is read.
 */
package de.dorrevia.mtext.workbench.testuser.views;

import de.dorrevia.mtext.workbench.controlcenter.views.AbstractViewColumns;
import de.dorrevia.mtext.workbench.controlcenter.views.TypeViewerSorter;
import de.dorrevia.mtext.workbench.testuser.Messages;
import de.dorrevia.mtext.workbench.testuser.TestUserHandler;
import de.dorrevia.mtext.workbench.testuser.TestUserPlugin;
import de.dorrevia.mtext.workbench.testuser.model.TestUser;

import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.graphics.Image;

public class TestUsersColums extends AbstractViewColumns
{
    /**
     * These indexes must match the positions in every array built by initColumnProperties and the
     * tree column order created by the view; renumbering one without the others mismatches
     * headers, widths and cell text.
     */
    final static int STATE_COLUMN_INDEX = 0;
    final static int SERVER_NAME_COLUMN_INDEX = 1;
    final static int LOGIN_ID_INDEX = 2;
    final static int USER_NAME_INDEX = 3;
    final static int USER_GUID_INDEX = 4;
    final static int USER_CACHED_INDEX = 5;

    /**
     * Set the column names, column sorters, images and widths of the column.
     * 
     * @return an array consisting of an array of column names, an array of images, an array of needed column sorters, an
     *         array of column widths and an array of flags.
     */
    protected Object[] initColumnProperties()
    {
        final String STATE_COLUMN = Messages.getString("TestUsersColums.state");  //$NON-NLS-1$
        final String SERVER_NAME_COLUMN = Messages.getString("TestUsersColums.server_name");   //$NON-NLS-1$
        final String LOGIN_ID_COLUMN = Messages.getString("TestUsersColums.login_id");  //$NON-NLS-1$
        final String USER_NAME_COLUMN = Messages.getString("TestUsersColums.user_name");  //$NON-NLS-1$
        final String USER_GUID_COLUMN = Messages.getString("TestUsersColums.user_GUID");  //$NON-NLS-1$
        final String USER_CACHED_COLUMN = Messages.getString("TestUsersColums.user_cached");  //$NON-NLS-1$

        // Each inner array holds six entries, index-aligned with the constants above. For example,
        // position 4 gives the GUID title, a TestUserSorter for USER_GUID_INDEX and a width of
        // 260. All images are null here; the view draws the state column's icon itself.
        return new Object[] {
            new String[] { STATE_COLUMN, SERVER_NAME_COLUMN, LOGIN_ID_COLUMN, USER_NAME_COLUMN, USER_GUID_COLUMN,
                USER_CACHED_COLUMN },
            new Image[] { null, null, null, null, null, null },
            new ViewerSorter[] {
                new TestUserSorter(TypeViewerSorter.SORT_NAME, TestUsersColums.STATE_COLUMN_INDEX),
                new TestUserSorter(TypeViewerSorter.SORT_NAME, TestUsersColums.SERVER_NAME_COLUMN_INDEX),
                new TestUserSorter(TypeViewerSorter.SORT_NAME, TestUsersColums.LOGIN_ID_INDEX),
                new TestUserSorter(TypeViewerSorter.SORT_NAME, TestUsersColums.USER_NAME_INDEX),
                new TestUserSorter(TypeViewerSorter.SORT_NAME, TestUsersColums.USER_GUID_INDEX),
                new TestUserSorter(TypeViewerSorter.SORT_NAME, TestUsersColums.USER_CACHED_INDEX) },
            new Integer[] { 50, 200, 80, 150, 260, 80 },
            new Boolean[] { true, true, true, true, true, true } };
    }

    /**
     * Returns an empty string instead of null for objects that are not TestUser and for unknown
     * indexes, so callers can compare or display the result without null checks.
     */
    static public String getDataForColumnText(Object obj, int columnIndex)
    {
        if (!(obj instanceof TestUser))
            return ""; //$NON-NLS-1$
        TestUser user = (TestUser) obj;

        switch (columnIndex)
        {
        case STATE_COLUMN_INDEX:
            // The state column shows only an icon, so its text is empty and sorting on it compares
            // equal strings for every row.
            return ""; //$NON-NLS-1$
        case SERVER_NAME_COLUMN_INDEX:
            // The user stores only a server id; the name is resolved through the handler on each
            // call, so a renamed server shows its new name after the viewer refreshes.
            return getTestUserHandler().getServerName(user.getServerId());
        case LOGIN_ID_INDEX:
            return user.getLoginId();
        case USER_NAME_INDEX:
            return user.getPresentationName();
        case USER_GUID_INDEX:
            return user.getGUID();
        case USER_CACHED_INDEX:
            // A user counts as cached when the handler's information list has a file info entry
            // for it. The view uses the same test to pick the state icon, so this column and that
            // icon always agree.
            if (getTestUserHandler().getTestUserInformationList().getTestUserFileInfo(user) != null)
                return Messages.getString("TestUsersColums.yes");
            return Messages.getString("TestUsersColums.no");
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * Looks up the handler through the plugin singleton on each call rather than caching it.
     */
    private static TestUserHandler getTestUserHandler()
    {
        return TestUserPlugin.getDefault().getTestUserHandler();
    }
}
