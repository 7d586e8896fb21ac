/*
 * Holds the layout and syntax state of one form page in the designer: the page's absolute
 * boundaries and top, the document's root syntax, and a form page syntax element that collects the
 * page's elements. That form page syntax is created in one of two ways. createFormPageSyntax
 * inserts it before the root's model preview, or appends it if there is none. The first accepted
 * addElement inserts it at the position of the added element's top-level ancestor. Both paths copy
 * the page top and boundaries into it, while containsElement and compareElements match elements by
 * class and line text.
 */
package de.dorrevia.mtext.workbench.forms.editors;

import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.view.DocumentView;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.editor.VirtualGroupItems;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineData;
import de.dorrevia.mtext.workbench.common.parts.PageBoundaries;
import de.dorrevia.mtext.workbench.common.syntax.FormPageSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelPreviewSyntax;
import de.dorrevia.mtext.workbench.forms.model.AddChildModelListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the boundaries of the current form page in the current document
 * together with the form page syntax element holding the page's elements.
 */
public class FormsDesignerPageInfo implements PageBoundaries
{
    private DocumentView mDocumentView;
    /**
     * Copied into the form page syntax only when that syntax is created; a later setPageBoundaries
     * does not update an existing form page syntax.
     */
    private Rectangle mPageBoundaries;
    /**
     * Like the boundaries, copied into the form page syntax only at creation time.
     */
    private int mPageTop;

    private MTextDocumentSyntax mRootSyntax;
    /**
     * Null until createFormPageSyntax runs with a root or addElement first accepts an element.
     * While it is null, removeElement does nothing and containsElement returns false.
     */
    private FormPageSyntax mFormPageSyntax;

    private AddChildModelListener mListener;

    private int mDocumentPosition;
    /**
     * Defaults to true; this class only stores and returns it.
     */
    private boolean mGenerateGrfMGrafSourceCodeLine = true;

    private List<AbstractGuidelineData> mGuidelineDataList = new ArrayList<AbstractGuidelineData>();
    private List<VirtualGroupItems> mVirtualGroups = new ArrayList<VirtualGroupItems>();
    private String mGridSettings;
    private boolean mInactiveDimmed;
    private ISyntaxElement mActiveElement;
    /**
     * Checked with List.contains, so matching uses equals. showElement keeps the list free of
     * duplicates.
     */
    private List<ISyntaxElement> mHiddenElements = new ArrayList<ISyntaxElement>();

    public FormsDesignerPageInfo(DocumentView documentView, Rectangle pageBoundaries, int pageTop,
                                 MTextDocumentSyntax root, int documentPosition,
                                 AddChildModelListener listener)
    {
        mListener = listener;
        mDocumentView = documentView;
        mPageBoundaries = pageBoundaries;
        mPageTop = pageTop;
        mRootSyntax = root;
        mDocumentPosition = documentPosition;
    }

    public DocumentView getDocumentView()
    {
        return mDocumentView;
    }

    public void setDocumentView(DocumentView documentView)
    {
        mDocumentView = documentView;
    }

    /**
     * Gets the absolute page boundaries.
     *
     * @return the absolute page boundaries, based on the main document origin
     */
    public Rectangle getPageBoundaries()
    {
        return mPageBoundaries;
    }

    /**
     * Gets the absolute page boundaries.
     *
     * @return the absolute page boundaries, based on the main document origin
     */
    public org.eclipse.draw2d.geometry.Rectangle getPageBoundariesDraw2D()
    {
        // Builds a new draw2d rectangle on each call, so changing the result does not alter the
        // stored boundaries.
        return new org.eclipse.draw2d.geometry.Rectangle(mPageBoundaries.getLeft(),
                mPageBoundaries.getTop(), mPageBoundaries.getWidth(), mPageBoundaries.getHeight());
    }

    public void setPageBoundaries(Rectangle pageBoundaries)
    {
        mPageBoundaries = pageBoundaries;
    }

    public int getPageTop()
    {
        return mPageTop;
    }

    public void setPageTop(int pageTop)
    {
        mPageTop = pageTop;
    }

    /**
     * Adds a model element to the current form page syntax element.
     * If the form page syntax does not yet exist, it will be created and inserted in the syntax model
     * at the position of the element's top-level parent.
     *
     * @param syntaxElement the new syntax element to be added
     */
    public void addElement(ISyntaxElement syntaxElement)
    {
        // Elements whose parent chain never reaches the document root yield null and are silently
        // ignored.
        ISyntaxElement parentElement = findTopLevelParentElement(syntaxElement);
        if(parentElement != null && parentElement.getParent() instanceof MTextDocumentSyntax)
        {
            if(mFormPageSyntax == null)
            {
                // The index is read before the insert, so the form page takes the ancestor's
                // place. For example, an ancestor at index 3 leaves the form page at 3 and the
                // ancestor after it.
                int index = parentElement.getParent().indexOf(parentElement);
                mFormPageSyntax = new FormPageSyntax(null, parentElement.getParent().getSourceCode());
                ((MTextDocumentSyntax)parentElement.getParent()).addChild(index, mFormPageSyntax);

                mFormPageSyntax.setPageTop(mPageTop);
                mFormPageSyntax.setPageBoundaries(mPageBoundaries);
            }

            // An element that is already a child of the form page is not added again.
            if(mFormPageSyntax.indexOf(syntaxElement) == -1)
                mFormPageSyntax.addChild(syntaxElement);
        }
    }

    private ISyntaxElement findTopLevelParentElement(ISyntaxElement syntaxElement)
    {
        ISyntaxElement result = syntaxElement;
        // Stops at the element whose parent is the document root, which may be the element itself.
        // It returns null if the chain ends first.
        while(result != null && !(result.getParent() instanceof MTextDocumentSyntax))
            result = result.getParent();

        return result;
    }

    public void removeElement(ISyntaxElement syntaxElement)
    {
        if(mFormPageSyntax == null)
           return;

        int index = mFormPageSyntax.indexOf(syntaxElement);
        if(index != -1)
           mFormPageSyntax.remove(index);
    }

    public FormPageSyntax getFormPageSyntax()
    {
        return mFormPageSyntax;
    }

    public void createFormPageSyntax()
    {
        if(mRootSyntax != null)
        {
            // Each call builds a new form page syntax from the root's source code and makes it the
            // current one.
            mFormPageSyntax = new FormPageSyntax(null, mRootSyntax.getSourceCode());

            ModelPreviewSyntax modelPreview = mRootSyntax.getModelPreview();
            if(modelPreview != null)
            {
                // Inserting at the preview's index places the form page directly before the model
                // preview.
                int index = mRootSyntax.indexOf(modelPreview);
                mRootSyntax.addChild(index, mFormPageSyntax);

                // Without the guard, a preview at index 0 would have no preceding sibling. With a
                // preview at index 2, the page goes to 2 and takes the snippet of child 1.
                if(index > 0)
                    mFormPageSyntax.setSnippet(mRootSyntax.getChild(index-1).getSnippet());
            }
            else mRootSyntax.addChild(mFormPageSyntax);

            mFormPageSyntax.setPageTop(mPageTop);
            mFormPageSyntax.setPageBoundaries(mPageBoundaries);
        }
    }

    public AddChildModelListener getAddChildModelListener()
    {
        return mListener;
    }

    public int getDocumentPosition()
    {
        return mDocumentPosition;
    }

    public ISourceCode getSourceCode()
    {
        // Prefers the form page's source code, falls back to the root's, and returns null when
        // neither exists.
        if(mFormPageSyntax != null)
            return mFormPageSyntax.getSourceCode();
        else if(mRootSyntax != null)
            return mRootSyntax.getSourceCode();
        else return null;
    }

    public boolean isGenerateGrfMGrafSourceCodeLine()
    {
        return mGenerateGrfMGrafSourceCodeLine;
    }

    public void setGenerateGrfMGrafSourceCodeLine(boolean generateGrfMGrafSourceCodeLine)
    {
        mGenerateGrfMGrafSourceCodeLine = generateGrfMGrafSourceCodeLine;
    }

    public List<AbstractGuidelineData> getGuidelineDataList()
    {
        return mGuidelineDataList;
    }

    public List<VirtualGroupItems> getVirtualGroups()
    {
        return mVirtualGroups;
    }

    public void setGridSettings(String value)
    {
        mGridSettings = value;
    }

    public String getGridSettings()
    {
        return mGridSettings;
    }

    public boolean containsElement(ISyntaxElement element)
    {
        // Searches every descendant of the form page depth-first with compareElements, not only
        // its direct children.
        return containsElement(mFormPageSyntax, element);
    }

    private boolean containsElement(ISyntaxElement root, ISyntaxElement element)
    {
        if(root == null || element == null)
            return false;

        for(int i = 0; i < root.getChildCount(); i++)
        {
            ISyntaxElement child = root.getChild(i);
            if(compareElements(child, element))
                return true;

            // Descends into each child's subtree before moving on to the next sibling.
            if(containsElement(child, element))
                return true;
        }

        return false;
    }

    /**
     * Compares two source code elements.
     * 2 elements are equal, if they have the same class and the same source code lines.
     *
     * @param element1 the 1st element
     * @param element2 the 2nd element.
     * @return true, if both elements are equal, else false
     */
    public static boolean compareElements(ISyntaxElement element1, ISyntaxElement element2)
    {
        // An element with a null snippet never matches, even when compared with itself.
        if(element1 == null || element1.getSnippet() == null ||
           element2 == null || element2.getSnippet() == null)
        {
            return false;
        }

        // check equality at first
        if(element1.equals(element2))
            return true;

        // elements must have the same class
        if(element1.getClass() != element2.getClass())
            return false;

        // elements must have the same nr of lines
        ISourceCodeLine[] lines1 = element1.getLines();
        ISourceCodeLine[] lines2 = element2.getLines();
        // For example, an element with three lines never equals one with two, whatever their text.
        if(lines1.length != lines2.length)
            return false;

        // the element lines must be equal
        for (int i = 0; i < lines1.length; i++)
        {
            // Texts must match exactly, line by line and in order.
            if(!lines1[i].getText().equals(lines2[i].getText()))
                return false;
        }

        return true;
    }

    public boolean containsSourceLine(ISourceCodeLine line)
    {
        // Precondition: the form page syntax must already exist here.
        if(mFormPageSyntax.findLine(line) != null)
            return true;

        return false;
    }

    public MTextDocumentSyntax getRootSyntax()
    {
        return mRootSyntax;
    }

    public boolean isInactiveDimmed()
    {
        return mInactiveDimmed;
    }

    public void setInactiveDimmed(boolean dimmed)
    {
        mInactiveDimmed = dimmed;
    }

    public ISyntaxElement getActiveElement()
    {
        return mActiveElement;
    }

    public void setActiveElement(ISyntaxElement selectedElement)
    {
        this.mActiveElement = selectedElement;
    }

    public boolean isHiddenElement(ISyntaxElement element)
    {
        return mHiddenElements.contains(element);
    }

    public void showElement(ISyntaxElement element, boolean hide)
    {
        if(hide)
        {
            // Hiding adds the element only once; showing removes it and does nothing if it was not
            // hidden.
            if(!mHiddenElements.contains(element))
                mHiddenElements.add(element);
        }
        else mHiddenElements.remove(element);
    }
}
