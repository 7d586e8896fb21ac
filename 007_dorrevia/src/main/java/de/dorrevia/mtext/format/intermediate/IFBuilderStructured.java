/*
 * Supplies a builder facade whose painter draws nothing, so a pass over the views only feeds the
 * structure tree visitor given to the constructor. Structure objects go to that visitor, and so do
 * the painter's hyperlink start and end calls; the same visitor is returned as the current view
 * visitor. The facade reports accessibility on and metrics correction off. View rectangles come
 * back empty, and the struct pointer and attachments id come back null.
 */
package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.ViewVisitor;
import de.dorrevia.mtext.format.extensions.attachments.NoopIFPainter;

import java.awt.Rectangle;

import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFHyperlinkPainter;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.render.intermediate.extensions.Hyperlink;

public class IFBuilderStructured implements  IFBuilderFacade
{
    /**
     * A non-static inner class, so its hyperlink calls can reach the enclosing instance's tree
     * visitor. Named anchors do nothing and getHyperlink returns null.
     */
    class NoopIFPainterStructured extends NoopIFPainter implements IFHyperlinkPainter {
        @Override
        public void renderNamedAnchor(String link) throws IFException {
        }

        @Override
        public void startHyperlinkContent(Hyperlink link) throws IFException {
            mStrucTree.startHyperlinkContent(link);
        }

        @Override
        public void endHyperlinkContent() throws IFException {
            mStrucTree.endHyperlinkContent();
        }

        public Hyperlink getHyperlink() {
            return null;
        }
    }

    private final IFPainter        mIFPainter = new NoopIFPainterStructured();
    private IFBuilder.StructureTreeViewVisitor mStrucTree;

    IFBuilderStructured(IFBuilder.StructureTreeViewVisitor tree) {
        mStrucTree = tree;
    }

    @Override
    public String handleStructureObject(Object obj, String payload, ElementRoleType elementRoleType) {
        return mStrucTree.insertObjectIntoTree(obj, payload, elementRoleType);
    }

    @Override
    public boolean isMetricsCorrectionEnabled() {
        return false;
    }

    @Override
    public boolean isAccessibilityEnabled() {
        return true;
    }

    @Override
    public void onDrawBorderRect() {
    }

    @Override
    public Rectangle calculateViewRec(FormattedView viewNode) {
        return new Rectangle();
    }

    @Override
    public String getStructPtrInContext(Object obj) {
        return null;
    }

    @Override
    public IFPainter getPainter() {
        return mIFPainter;
    }

    @Override
    public ViewVisitor getCurrentPainterViewVisitor() {
        return mStrucTree;
    }

    @Override
    public String getAttachmentsExtensionId() {
        return null;
    }
}
