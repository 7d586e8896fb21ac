/*
 * Declares what view-type handlers such as CommandBoxLineViewTypeHandler receive from the
 * intermediate-format builder: its painter and current painter view visitor, view geometry,
 * structure pointers, attachment and accessibility or metrics settings, and hooks for structure
 * objects and border drawing.
 */
package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.ViewVisitor;

import java.awt.Rectangle;

import org.apache.fop.render.intermediate.IFPainter;

public interface IFBuilderFacade {
    IFPainter getPainter();
    
    ViewVisitor getCurrentPainterViewVisitor();
    
    Rectangle calculateViewRec(FormattedView view);

    String getStructPtrInContext(Object formatContext);
    
    String getAttachmentsExtensionId();
    
    boolean isAccessibilityEnabled();
    boolean isMetricsCorrectionEnabled();
    
    // structure
    String handleStructureObject(Object object, String parentPointer, ElementRoleType role);
    void onDrawBorderRect();
}
