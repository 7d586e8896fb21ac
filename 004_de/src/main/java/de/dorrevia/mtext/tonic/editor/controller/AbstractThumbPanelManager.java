package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.AbstractSection;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.ui.common.PropertyChangeListener;
import de.dorrevia.mtext.tonic.ui.common.UIElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic manager for all type of thumb panels (page and node thumbs)
 */
public abstract class AbstractThumbPanelManager implements PageSelectionListener, PropertyChangeListener {
    /** Action to set the current page */
    private final Action mPageAction;

    /** List of all existing thumbs (sorted by their page number) */
    private final List<AbstractThumb> mThumbs;

    /** Current page */
    private int mCurrentPage = 0;
    /** Marker if current root is editable */
    private boolean mRootEditable = false;
    /** Current root */
    protected Root mRoot;
    /** Optional user roles from context */
    protected final String[] mUserRoles;

    /**
     * Creates a new thumb panel manager.
     *
     * @param pageAction action to set page number
     */
    protected AbstractThumbPanelManager(Action pageAction) {
        mPageAction = pageAction;
        mThumbs = new ArrayList<AbstractThumb>();
        // The roles are read once here and used by isDocumentPartEditable. setRoot reads them
        // again from the context at each call.
        mUserRoles = UserRolesContext.getUserRolesFromContext();
    }

    /**
     * Returns the action for page changes
     *
     * @return the page action
     */
    protected Action getPageAction() {
        return mPageAction;
    }

    /**
     * Returns the list of all current thumbs
     *
     * @return the list of all current thumbs
     */
    protected List<AbstractThumb> getThumbs() {
        return mThumbs;
    }

    /**
     * Returns the current page
     *
     * @return current page
     */
    protected int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Sets the current page
     *
     * @param currentPage current page
     */
    protected void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
    }

    /**
     * Called when a property changes. Sets the root of the new document if the parameter has changed.
     *
     * @param <T> type of property value
     * @param source element that has changed
     * @param property the property that has changed
     * @param oldValue old property value
     * @param newValue new property value
     */
    @Override
    public <T> void propertyChange(UIElement source, UIElement.Property<T> property, T oldValue, T newValue) {
        // The property is compared by identity. The new value must be a Document, or the cast
        // throws. A null document leaves the current root unchanged.
        if (Action.PARAMETER == property) {
            Document document = (Document) newValue;
            if (document != null) {
                setRoot(document.getRoot());
            }
        }
    }

    /**
     * Sets root for which the thumbs are computed
     *
     * @param root root for which the thumbs are computed
     */
    protected void setRoot(Root root) {
        mRoot = root;
        // Editability is decided on the root part with the roles in the context at this moment,
        // not with mUserRoles.
        mRootEditable = (mRoot != null && mRoot.getRootPart().isAllowed(UserRolesContext.getUserRolesFromContext(), PartOperation.EDIT));
    }


    /**
     * Returns if the current root is editable
     * @return if the current root is editable
     */
    protected boolean isRootEditable() {
        return mRootEditable;
    }

    /**
     * Returns if the document part of an area is editable
     * @param area area to check
     * @return if the document part of an area is editable
     */
    protected boolean isDocumentPartEditable(AbstractSection area) {
        if (ElementFinder.getEditableDocumentPart(area, mUserRoles) != null) {
            return true;
        }
        return  false;
    }

    /**
     * Called to change the page number. Selects the thumb for the passed in page.
     *
     * @param page new page number
     */
    @Override
    public void pageSelected(int page) {
        selectThumb(page);
    }

    /**
     * Selects the thumb for the given page number and selects its section
     *
     * @param page page number
     */
    protected void selectThumb(int page) {
        // Check if thumb already was selected
        int thumbCount = mThumbs.size();
        // Nothing is selected when the page is already current or there are no thumbs. In both
        // cases mCurrentPage is still overwritten below.
        if (page != mCurrentPage && thumbCount > 0) {
            // A current page of -1, or one past the thumb list, has no thumb to deselect.
            if (mCurrentPage != -1 && mCurrentPage < thumbCount) {
                mThumbs.get(mCurrentPage).deselect();
            }

            // The page is used as a list index, which relies on the thumbs being sorted with one
            // per page. Pages past the end select the last thumb: with 5 thumbs, page 9 selects
            // thumb 4 and stores 4. A negative page other than the current one makes get throw.
            page = Math.min(page, thumbCount - 1);
            AbstractThumb t = mThumbs.get(page);
            t.select();
            selectSection(t.getSectionNumber());
        }
        // With no thumbs, the requested page is stored unclamped.
        mCurrentPage = page;
    }

    /**
     * Select the section in the document view
     *
     * @param sectionNumber number of section
     */
    protected abstract void selectSection(int sectionNumber);

    /**
     * Clears all data
     */
    public void clear () {
        mThumbs.clear();
        // After clear, page 0 counts as current. A later selectThumb(0) therefore does nothing
        // until the current page changes.
        mCurrentPage = 0;
        mRootEditable = false;
        mRoot = null;
    }

    /**
     * Abstract view of a thumb (single-view thumbs and compound thumbs)
     */
    public abstract class AbstractThumb {
        /** Page number of the thumb */
        private final int mPageNumber;
        /** Section number */
        private final int mSectionNumber;

        /**
         * Creates a new thumbnail
         *
         * @param pageNumber number of page
         * @param sectionNumber number of section
         */
        protected AbstractThumb(int pageNumber, int sectionNumber) {
            // The page number doubles as the index of this thumb in the manager's thumb list.
            mPageNumber = pageNumber;
            mSectionNumber = sectionNumber;
        }

        /**
         * Returns the page number
         *
         * @return page number
         */
        public int getPageNumber() {
            return mPageNumber;
        }

        /**
         * Returns the section number
         *
         * @return the section number
         */
        public int getSectionNumber() {
            return mSectionNumber;
        }

        /**
         * Called if widget was selected. Sets new page via the page action
         */
        protected void widgetSelected() {
            // mCurrentPage is not changed here. The page change goes through the page action.
            mPageAction.setProperty(Action.PARAMETER, Integer.valueOf(mPageNumber));
            mPageAction.perform();
        }

        /**
         * Called if thumb becomes active
         */
        public abstract void select();

        /**
         * Called if thumb becomes inactive
         */
        public abstract void deselect();

        /**
         * Called if section selection changes
         */
        public abstract void selectSection();

        /**
         * Adds the start of a section to the thumb
         */
        public abstract void sectionStart();

        /**
         * Adds the end of a section to the thumb
         */
        public abstract void sectionEnd();
    }
}
