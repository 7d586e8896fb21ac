package de.dorrevia.mtext.workbench.searchtree.modeltree;

import java.util.ArrayList;
import java.util.List;

/**
 * Query root of a document search tree folder (element documentQuery): besides the query it holds
 * the user roles allowed to see the folder. In the file the roles are one ";"-separated attribute;
 * an empty list means everyone.
 */
public class DocumentTreeNode extends ModelTreeQueryRootNode {

    /** Separator of the roles in the users attribute. */
    public static final String USERS_SEPARATOR = ";"; //$NON-NLS-1$

    private List<String> mUsers = new ArrayList<String>();

    public DocumentTreeNode(String name, String id) {
        super(NodeType.documentQuery, name, id);
    }

    /**
     * @param users the roles as saved, e.g. "admin;clerk"; null or empty gives no roles
     */
    public DocumentTreeNode(String users) {
        this(null, null);
        if (users != null) {
            for (String user : users.split(USERS_SEPARATOR)) {
                String trimmed = user.trim();
                if (trimmed.length() > 0) {
                    mUsers.add(trimmed);
                }
            }
        }
    }

    /**
     * @return a copy of the roles, in their order
     */
    public List<String> getUsers() {
        return new ArrayList<String>(mUsers);
    }

    public void setUsers(List<String> users) {
        mUsers = users == null ? new ArrayList<String>() : new ArrayList<String>(users);
    }

    /**
     * @return the roles joined by the separator, as written to the users attribute; empty for none
     */
    public String getChildrenAsString() {
        return String.join(USERS_SEPARATOR, mUsers);
    }
}
