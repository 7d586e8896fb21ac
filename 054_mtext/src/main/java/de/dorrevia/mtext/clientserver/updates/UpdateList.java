/*
 * Keeps UpdateInfo entries in insertion order under a list name and type number, and serializes
 * them as one list element. Lookups compare folder and document name, where a folder starting with
 * \library is mapped to the stored \lib prefix and both names go through
 * ResourceType.fixDocumentNameExtension before comparing. addList reuses that lookup to merge
 * another list without adding entries already found here.
 */
package de.dorrevia.mtext.clientserver.updates;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.misc.XmlPrintWriter;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Generic list class used to store updates and remove_document requests
 * 
 */
public class UpdateList {
    private static final String OLD_LIBRARY_PREFIX = "\\lib";

    /**
     * Entries are added only as UpdateInfo through add, which is what lets get and remove cast
     * without a check.
     */
    protected ArrayList mList = new ArrayList();

    protected String mListName;

    protected int mType;

    public static final int LIST_DOCUMENTS = 0;

    public static final String LIST_NAME_DOCUMENTS = "documents";

    public static final int LIST_REMOVE_DOCUMENTS = 1;

    public static final String LIST_NAME_REMOVE_DOCUMENTS = "removeDocuments";

    /**
     * Number of list types, used as the length of arrays indexed by LIST_DOCUMENTS (0) and
     * LIST_REMOVE_DOCUMENTS (1).
     */
    public static final int LIST_SIZE = 2;

    /**
     * A name that matches neither constant, including null, falls back to the documents list:
     * "removeDocuments" gives 1, "foo" gives 0.
     */
    public static final int nameToListIndex(String name) {
        if (LIST_NAME_DOCUMENTS.equals(name)) {
            return LIST_DOCUMENTS;
        } else if (LIST_NAME_REMOVE_DOCUMENTS.equals(name)) {
            return LIST_REMOVE_DOCUMENTS;
        }
        return LIST_DOCUMENTS;
    }

    /**
     * The instances shown are created by UpdatePackageContent.init, one per list type.
     */
    UpdateList(String listName, int type) {
        mListName = listName;
        mType = type;
    }

    public void add(UpdateInfo value) {
        mList.add(value);
    }

    public UpdateInfo remove(int index) {
        return (UpdateInfo) mList.remove(index);
    }

    public void clear() {
        mList.clear();
    }

    public Iterator iterator() {
        return mList.iterator();
    }

    public int size() {
        return mList.size();
    }

    public UpdateInfo get(int index) {
        return (UpdateInfo) mList.get(index);
    }

    public int getType() {
        return mType;
    }

    public UpdateInfo findByPath(String path) {
        // Splits at the last backslash: "\lib\a.xml" gives idx 4, folder "\lib\" and name "a.xml";
        // "a.xml" (no backslash) or "\lib\" (nothing after it) returns null.
        final int idx = path.lastIndexOf('\\');
        if (idx + 1 == path.length() || idx < 0) {
            return null;
        }
        // folder including the trailing \\
        String folder = path.substring(0, idx + 1);
        String name = path.substring(idx + 1);

        return findByPath(folder, name);
    }

    public UpdateInfo findByPath(final String folder, final String name) {
        String folder2 = folder;

        // the stored zip folders use the \\lib prefix instead of \\library, hence map it now
        if (folder2.startsWith("\\library")) {
            folder2 = folder2.substring("\\library".length());
            folder2 = OLD_LIBRARY_PREFIX + folder2;
        }
        // The folder is compared exactly, but the names are compared only after both pass through
        // the same extension fix; the first matching entry in list order wins.
        final String name2 = ResourceType.fixDocumentNameExtension(name);

        for (int i = 0; i < size(); i++) {
            UpdateInfo updateInfo = get(i);
            if (updateInfo.getZipFolder().equals(folder2)) {
                final String updateName = ResourceType.fixDocumentNameExtension(updateInfo.getZipName());
                if (updateName.equals(name2)) {
                    return updateInfo;
                }
            }
        }

        return null;
    }

    public boolean isEmpty() {
        return mList.isEmpty();
    }

    public int indexOf(Object object) {
        return mList.indexOf(object);
    }

    /**
     * Adds all entries of the update list, excluding entries which are already existing
     * 
     * @param updateList
     */
    public void addList(UpdateList updateList) {
        // Entries are added in source order; one whose folder and name are already found here is
        // skipped.
        for (int i = 0; i < updateList.size(); i++) {
            UpdateInfo updateInfo = updateList.get(i);
            // Because the lookup also runs against entries added earlier in this loop, a name
            // repeated inside the source list is added only once.
            if (findByPath(updateInfo.getZipFolder(), updateInfo.getZipName()) == null) {
                add(updateInfo);
            }
        }
    }

    /**
     * Each entry writes its own element inside the list element, in list order.
     */
    public void writeXML(XmlPrintWriter writer) {
        writer.startTag("list");
        writer.attribute("name", mListName);
        for (int i = 0; i < size(); i++) {
            get(i).writeXML(writer);
        }
        writer.closeTag();
    }
}
