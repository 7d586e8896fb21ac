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
 * This abstract thumb panel manager implements basic management functionality that is independent from a
 * specific graphic library. Things like adding/removing/highlighting a thumbnail have to be implemented by a
 * sub class.
 */
public abstract class AbstractThumbPanelManager implements PageSelectionListener, PropertyChangeListener {
    private final Action mPageAction;
    // List that holds thumbnails
    private final List<AbstractThumb> mThumbs;
    private int mCurrentPage = 0;
    private boolean mRootEditable = false;

    protected Root mRoot;
    protected final String[] mUserRoles;

    protected AbstractThumbPanelManager(Action pageAction) {
        mPageAction = pageAction;
        mThumbs = new ArrayList<>();

        // Save the user roles for later use
        mUserRoles = UserRolesContext.getUserRolesFromContext();
    }

    protected Action getPageAction() {
        return mPageAction;
    }

    protected List<AbstractThumb> getThumbs() {
        return mThumbs;
    }

    protected int getCurrentPage() {
        return mCurrentPage;
    }

    protected void setCurrentPage(int pageNumber) {
        mCurrentPage = pageNumber;
    }

    @Override
    public <T> void propertyChange(UIElement action, UIElement.Property<T> property, T oldValue, T newValue) {
        // The property is compared by identity. A null document leaves the current root unchanged.
        if (Action.PARAMETER == property) {
            Document document = (Document) newValue;
            if (document != null) {
                setRoot(document.getRoot());
            }
        }
    }

    /**
     * This method can be used in subclasses to activate/deactivate the gui dependent on the properties of the
     * root.
     */
    protected void setRoot(Root root) {
        // Save the root as it is subsequently needed
        mRoot = root;

        // The root is editable only if the user roles allow editing the root part
        mRootEditable = mRoot != null &&
                mRoot.getRootPart().isAllowed(UserRolesContext.getUserRolesFromContext(), PartOperation.EDIT);
    }

    protected boolean isRootEditable() {
        return mRootEditable;
    }

    protected boolean isDocumentPartEditable(AbstractSection section) {
        return ElementFinder.getEditableDocumentPart(section, mUserRoles) != null;
    }

    @Override
    public void pageSelected(int pageNumber) {
        selectThumb(pageNumber);
    }

    /**
     * Synchronizes the given thumb with the current page selection. This method can be overridden by subclasses
     * in order to implement different behavior, e.g. only highlight the thumb without selecting the current
     * section.
     *
     * @param pageNumber
     *            The number of the page that was selected.
     */
    protected void selectThumb(int pageNumber) {
        int size = mThumbs.size();
        // With no thumbs, or the same page, nothing is selected visually, yet mCurrentPage is
        // still updated below.
        if (pageNumber != mCurrentPage && size > 0) {
            // -1 means no thumb is selected. An index past the list, for example after thumbs were
            // removed, is not deselected.
            if (mCurrentPage != -1 && mCurrentPage < size) {
                mThumbs.get(mCurrentPage).deselect();
            }

            // Page numbers past the end select the last thumb: page 7 with 5 thumbs selects index
            // 4, and 4 is stored as the current page.
            pageNumber = Math.min(pageNumber, size - 1);
            AbstractThumb thumb = mThumbs.get(pageNumber);
            thumb.select();
            selectSection(thumb.getSectionNumber());
        }
        mCurrentPage = pageNumber;
    }

    protected abstract void selectSection(int sectionNumber);

    /**
     * Resets to page 0 and a non-editable state with no root.
     */
    public void clear() {
        mThumbs.clear();
        mCurrentPage = 0;
        mRootEditable = false;
        mRoot = null;
    }

    /**
     * This inner class represents a thumb in the thumb panel. It has all the necessary information together and
     * knows what to do on user interaction. It also has the necessary properties to represent the selected state.
     */
    public abstract class AbstractThumb {
        private final int mPageNumber;
        private final int mSectionNumber;

        protected AbstractThumb(int pageNumber, int sectionNumber) {
            mPageNumber = pageNumber;
            mSectionNumber = sectionNumber;
        }

        public int getPageNumber() {
            return mPageNumber;
        }

        public int getSectionNumber() {
            return mSectionNumber;
        }

        protected void widgetSelected() {
            // The page number is left set as the action parameter after perform.
            mPageAction.setProperty(Action.PARAMETER, mPageNumber);
            mPageAction.perform();
        }

        public abstract void select();

        public abstract void deselect();

        public abstract void selectSection();

        public abstract void sectionStart();

        public abstract void sectionEnd();
    }
}
