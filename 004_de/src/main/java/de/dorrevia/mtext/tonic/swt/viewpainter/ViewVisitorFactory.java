/*
 * Supplies a visitor for each painting pass from the relative and absolute transforms, the clip,
 * the content width, the graphics provider and the current selection, so painters can substitute
 * their own visitor type.
 */
package de.dorrevia.mtext.tonic.swt.viewpainter;

import de.dorrevia.mtext.tonic.swt.SingleSelection;
import de.dorrevia.mtext.tonic.view.ViewVisitor;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.List;

/**
 * Mit einer Factory kann ein abweichender ViewVisitor instanziiert werden.
 */
public interface ViewVisitorFactory {
    public ViewVisitor createViewVisitor(AffineTransform transform, AffineTransform absTransform,
            Rectangle clipRect, int contentWidthMpt, GraphicProvider gcProvider,
            List<SingleSelection> selection);
}
