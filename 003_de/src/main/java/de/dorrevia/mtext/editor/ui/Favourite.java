package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.device.Shortcut;
import de.dorrevia.mtext.editor.model.ClipboardFormat;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named favourite holding byte contents of a given clipboard format, placed in a FavouriteFolder
 * tree. mModified tracks name and contents, mDescriptionModified tracks the description, and
 * setShortcut sets neither.
 */
public class Favourite implements Cloneable, Serializable{
    /**
     * Must stay unchanged, or favourites serialized with this value can no longer be read.
     */
    private static final long serialVersionUID = -8838127507749170219L;

    private final String mIdent;

    private String mName;

    private String mDescription;

    private boolean mDescriptionModified;

    private ClipboardFormat mContentType;

    private byte mContents[];

    private Shortcut mShortcut;

    private FavouriteFolder mFolder;

    private boolean mModified;

    /**
     * Leaves the ident null; every other field keeps its default.
     */
    protected Favourite() {
        mIdent = null;
    }

    /**
     * Prevent direct instantiation
     */
    Favourite(String aIdent, String aName, String aDescription,
            Shortcut aShortcut, ClipboardFormat aContentType, byte[] aContents) {
        mIdent = aIdent;
        mName = aName;
        mDescription = aDescription;
        mShortcut = aShortcut;
        mContentType = aContentType;
        mContents = aContents;
    }

    /**
     * <p>Returns the contents of the favourite.</p>
     *
     * <p>The return value is never <code>null</code>. If the favourite does
     * not have any contents, an empty array is returned.</p>
     */
    public byte[] getContents(IResourceProvider aResourceProvider) {
        // Returns the stored array itself, not a copy, so changes made by the caller alter this
        // favourite without marking it modified.
        return mContents == null ? new byte[0] : mContents;
    }

    /**
     * Set the contents of this favourite
     * @param aContentType
     * @param aContents
     */
    public void setContents(ClipboardFormat aContentType, byte[] aContents) {
        mContentType = aContentType;
        // The array is kept by reference, not copied.
        mContents = aContents;
        mModified = true;
    }

    /**
     * Returns the (optional) description of the favourite element.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Assigns a new description to the favourite element and
     * marks the favourite as modified if it differs from its
     * previous description.
     * @param aDescription specifies the new description. If the
     *          description does not differ from its current value
     *          this method does nothing.
     * @see #isDescriptionModified()
     */
    public void setDescription(String aDescription) {
        // When the current description is null, only a non-null description marks it modified.
        if (mDescription == null ? aDescription != null : !mDescription.equals(aDescription)) {
            mDescription = aDescription;
            mDescriptionModified = true;
        }
    }

    /**
     * Returns whether this element's description has been modified.
     */
    public boolean isDescriptionModified() {
        return mDescriptionModified;
    }

    /**
     * Returns the (internal) id of the favourite.
     *
     * <p>The id can be used to uniquely identify a favourite even if its name changed.</p>
     *
     */
    public String getIdent() {
        return mIdent;
    }

    public String getName() {
        return mName;
    }

    /**
     * Assigns a new name to the favourite.
     * @param aName specifies the new name of the favourite.
     */
    public void setName(String aName) {
        mName = aName;
        mModified = true;
    }

    /**
     * @return the corresponding shortcut.
     * @see #setShortcut
     */
    public Shortcut getShortcut() {
        return mShortcut;
    }

    /**
     * Assigns a new shortcut to the favourite.
     * @param aShortcut specifies the new shortcut.
     * @see #getShortcut
     */
    public void setShortcut(Shortcut aShortcut) {
        mShortcut = aShortcut;
    }

    public FavouriteFolder getFolder() {
        return mFolder;
    }

    void setFolder(FavouriteFolder aFolder) {
        mFolder = aFolder;
    }

    public ClipboardFormat getContentType(IResourceProvider aLoader) {
        return mContentType;
    }

    /**
     * Returns an array of objects which represents the path between
     * the given favourite and its corresponding root node.
     *
     * <p>The first element of the array is the (corresponding) root
     * item followed by the next descending folders and the given favourite
     * itself as last item within this path.</p>
     *
     * <p>The elements of the array can either be {@link FavouriteFolder} or
     * {@link Favourite} instances only.</p>
     */
    public Object[] getPath() {
        ArrayList res = new ArrayList();
        res.add(this);
        FavouriteFolder parent;
        for (parent = getFolder(); parent != null; parent = parent.getParent()) {
            // Inserting at the front puts the root first and this favourite last. A favourite
            // without a folder yields a path holding only itself.
            res.add(0, parent);
        }
        return res.toArray(new Object[res.size()]);
    }

    /**
     * Returns an array of (zero-based) indices which denotes the corresponding path to this
     * favourite within the tree hierarchy.
     *
     * <p>E.g., a returned array of the form <code>1,0,4</code> indicates that this favourite
     * can be found by following indices into the second sub folder (index 1) within
     * its root favourite dir, selecting the first child (index 0) of this folder and selecting
     * the fith entry (index 4) within this folder.</p>
     *
     * <p>This method behaves similar to {@link #getPath()}
     */
    public int[] getPathIndices() {
        // Requires a folder. Without one, getFolder() returns null and this line throws
        // NullPointerException.
        Object[] path = getFolder().getPath();
        // One slot per folder on the path. The first length - 1 slots hold each folder's index in
        // its parent, and the last holds this favourite's index among its folder's items. For the
        // folder path root, A, B the result is { index of A in root, index of B in A, index of
        // this in B }.
        int[] result = new int[path.length];
        for (int i = 0; i < path.length - 1; ++i) {
            result[i] = ((FavouriteFolder)path[i]).indexOfChild((FavouriteFolder)path[i + 1]);
        }
        result[result.length - 1] = getFolder().indexOfItem(this);
        return result;
    }

    @Override
    public Object clone() {
        try {
            // Shallow copy: the clone shares the contents array, shortcut and folder with this
            // instance. The class implements Cloneable, so the exception branch is not reached.
            return super.clone();
        }
        catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Returns whether the content of this favourite has been modified.
     */
    public boolean isModified() {
        return mModified;
    }

    /**
     * Sets the modified state of the content.
     * Setting <code>aContentModified</code>
     * to <code>false</code> indicates that the
     * favourite (name, short cut..) has been saved but
     * <b>the contents are missing</b>.
     */
    public void setModified(boolean aContentModified) {
        mModified = aContentModified;
    }

}
