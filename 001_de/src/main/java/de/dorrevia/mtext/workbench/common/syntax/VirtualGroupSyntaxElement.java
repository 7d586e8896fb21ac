/*
 * A syntax element that carries only a bounding rectangle, so it can sit in a syntax tree where
 * only coordinates are read. Bounds start as a zero-size rectangle at the origin and are replaced
 * whole by setBounds. Nearly every other operation of the two interfaces does nothing or returns a
 * fixed value such as null, false, 0 or an empty array. The element has no parent, root, source
 * code, children or properties.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.util.source.IRootSyntaxElement;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

import java.util.HashMap;
import java.util.List;

/**
 * Stellt ein virtuelles Syntaxelement dar, dem eine (vorberechnete) Koordinate zugeordnet werden kann.
 */
public class VirtualGroupSyntaxElement implements IGrfObjectSyntaxElement, ISyntaxElement {

    /**
     * Starts as a zero-size rectangle at the origin, so getBounds gives a rectangle even before
     * setBounds is called; setBounds can still store null here.
     */
    private Rectangle rect = new Rectangle(0, 0, 0, 0);

    /**
     * Liefert die Koordinaten des Elements.
     *
     * @return Koordinaten des Elements
     */
    @Override
    public Rectangle getBounds() {
        // Hands out the stored reference without copying it, so the caller and this element share
        // one Rectangle object.
        return rect;
    }

    /**
     * Setzt die Koordinaten des Elements.
     *
     * @param bounds neue Koordinaten des Elements
     */
    public void setBounds(Rectangle bounds) {
        // Stores the given reference as it is; a null argument is accepted and later returned by
        // getBounds.
        this.rect = bounds;
    }

    @Override
    public Object clone() {
        return null;
    }

    public void setSourceCode(ISourceCode sourceCode) {
    }

    @Override
    public void setSnippet(ISourceSnippet snippet) {
    }

    @Override
    public void setPropertyValue(String propertyName, Object value) {
    }

    public void setParent(ISyntaxElement parent, boolean handleParentList) {
    }

    public void setParent(ISyntaxElement parent) {
    }

    @Override
    public boolean remove(ISyntaxElement command, boolean destroy) {
        return false;
    }

    public ISyntaxElement remove(int index) throws ArrayIndexOutOfBoundsException {
        return null;
    }

    @Override
    public void moveChild(int fromIndex, int toIndex) {
    }

    public void mergeChanges(ISyntaxElement source) {
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    /**
     * Answers true for every argument, while getChildCount reports zero children.
     */
    public boolean isInChildTree(ISyntaxElement element) {
        return true;
    }

    @Override
    public boolean isFullUpdate() {
        return false;
    }

    @Override
    public int indexOf(ISyntaxElement child) {
        // Returns 0 for any argument, whether or not it is a child here.
        return 0;
    }

    @Override
    public ISourceCode getSourceCode() {
        return null;
    }

    @Override
    public ISourceSnippet getSnippet() {
        // Each call builds a new empty snippet: size is 0, every lookup returns null and every
        // change is ignored. Callers therefore get a non-null snippet, even though setSnippet
        // keeps nothing.
        return new ISourceSnippet() {

            @Override
            public int size() {
                return 0;
            }

            public void setSource(ISourceCode value) {
            }

            @Override
            public void set(ISyntaxElement syntaxElement, String newValue, Object tag, InsertionPoint insertAt,
                Object insertTag) {
            }

            public void removeTagged() {
            }

            @Override
            public ISourceCodeLine remove(Object tag) {
                return null;
            }

            @Override
            public ISourceCode getSource() {
                return null;
            }

            @Override
            public ISourceCodeLine get(Object tag) {
                return null;
            }

            @Override
            public ISourceCodeLine get(int index) throws ArrayIndexOutOfBoundsException {
                return null;
            }

            @Override
            public ISourceCodeLine find(Object tag) {
                return null;
            }

            public ISourceSnippet createNew() {
                return null;
            }

            public void clear() {
            }

            @Override
            public void add(ISourceSnippet source) {
            }

            public void add(ISourceCodeLine line) {
            }

            public void add(String text, Object tag) {
            }
        };
    }

    public ISourceCodeLine[] getSelectionLines() {
        return null;
    }

    @Override
    public IRootSyntaxElement getRoot() {
        return null;
    }

    @Override
    public Object getPropertyValue(String propertyName) {
        return null;
    }

    public String[] getPropertyNames() {
        return null;
    }

    public Class[] getPropertyClasses() {
        return null;
    }

    @Override
    public ISyntaxElement getParent() {
        return null;
    }

    public void getLines(List<ISourceCodeLine> lines, boolean canGenerate) {
    }

    public void getLines(List<ISourceCodeLine> lines) {
    }

    @Override
    public ISourceCodeLine[] getLines(boolean canGenerate) {
        // Returns an empty array rather than null, unlike getSelectionLines, so callers can
        // iterate over the result without a null check.
        return new ISourceCodeLine[0];
    }

    @Override
    public ISourceCodeLine[] getLines() {
        return new ISourceCodeLine[0];
    }

    @Override
    public int getChildCount() {
        // Because this is 0, callers that loop up to getChildCount never reach getChild, which
        // returns null for any index.
        return 0;
    }

    @Override
    public ISyntaxElement getChild(int index) throws ArrayIndexOutOfBoundsException {
        return null;
    }

    @Override
    public void fullUpdate() {
    }

    public void firePropertyChangeEvent(Object source, ISyntaxElement propertySource, String propertyName) {
    }

    @Override
    public ISyntaxElement findLine(ISourceCodeLine line) {
        return null;
    }

    @Override
    public void destroy() {
    }

    public void clear() {
    }

    public void addChild(ISyntaxElement command) {
    }

    /**
     * The context is ignored; only setBounds changes what this element reports.
     */
    @Override
    public void update(HashMap context) {
    }
}
