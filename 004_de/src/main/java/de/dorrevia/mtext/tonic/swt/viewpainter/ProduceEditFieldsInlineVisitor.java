package de.dorrevia.mtext.tonic.swt.viewpainter;

import de.dorrevia.mtext.tonic.editor.controller.AbstractInlineFieldManager;
import de.dorrevia.mtext.tonic.swt.controls.InlineFieldManager;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.Map;

/**
 * Diese Implementierung legt im {@link #visitInlineFieldStart(de.dorrevia.mtext.tonic.view.InlineFieldView, java.util.Map)}
 * für jedes Inline-Feld über den {@link InlineFieldManager} ein Eingabefeld an bzw. aktualisiert ein wiederverwendetes.
 */
public class ProduceEditFieldsInlineVisitor extends AbstractPaintViewVisitor {
    private final InlineFieldManager mFieldManager;

    /**
     * @param transform transformationsMatrix (inkl. Zoom)
     * @param clipRect sichtbarer Bereich
     * @param contentWidthMpt Breite des Inhalts in MPT
     * @param gcProvider liefert den Grafikkontext
     * @param fieldManager verwaltet die Eingabefelder
     */
    public ProduceEditFieldsInlineVisitor(AffineTransform transform, Rectangle clipRect, int contentWidthMpt,
            GraphicProvider gcProvider, InlineFieldManager fieldManager) {
        super(transform, clipRect, contentWidthMpt, gcProvider);
        mFieldManager = fieldManager;
        // The transform is handed over before any add call in visitInlineFieldStart.
        mFieldManager.setTransform(transform);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData) {
        // There is no clip test here: every inline field gets an edit field, visible or not.
        final Point parentPosition = Point.valueOf(getCurrentOffsetX(), getCurrentOffsetY());

        final AbstractInlineFieldManager.AddFieldResultProvider result = mFieldManager.add(parentPosition, element, false);

        // Only reused fields are updated. A newly added field is left as add produced it.
        if (result.isReused()) {
            mFieldManager.updateReusedField(result.getResultField(), parentPosition, element, false);
        }

        return super.visitInlineFieldStart(element, userData);
    }
}
