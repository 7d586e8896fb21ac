package org.apache.xmlgraphics.util.workaround;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/*
 * A type of the modified XML Graphics Commons build that this program was made with (stubs/fop,
 * README "Stand-ins"), written from its callers: Graphics2D implementations for output formats
 * that can't clip or paint translucently prepare a {@link G2DDrawingAction} with it.
 */
/**
 * Prepares shape drawing tasks for outputs that can't do all that a Graphics2D asks. A task whose
 * shape these methods set to null paints nothing and is to be dropped.
 */
public final class G2DWorkaroundUtil {

    private G2DWorkaroundUtil() {
    }

    /**
     * Applies the clip to the task, both in the user space of the task: a shape that the clip
     * holds wholly stays as it is, one that the clip misses becomes null, and of any other shape
     * only the part inside the clip stays. A stroked shape cut by the clip becomes the fill of
     * the area that the stroke paints inside the clip; a rectangular result stays a
     * {@link Rectangle2D}.
     * @param action the task
     * @param clip the clip, or null for none
     */
    public static void doClipping(G2DDrawingAction action, Shape clip) {
        if (action.shape == null || clip == null) {
            return;
        }
        Shape painted = action.fill ? action.shape : action.stroke.createStrokedShape(action.shape);
        Rectangle2D bounds = painted.getBounds2D();
        if (clip.contains(bounds)) {
            return;
        }
        Area area = new Area(painted);
        area.intersect(new Area(clip));
        if (area.isEmpty()) {
            action.shape = null;
            return;
        }
        action.shape = area.isRectangular() ? area.getBounds2D() : area;
        action.fill = true;
        action.stroke = null;
    }

    /**
     * Drops the shape of a task whose paint is a fully transparent color.
     * @param action the task
     */
    public static void doTestZeroOpacity(G2DDrawingAction action) {
        if (action.paint instanceof Color && ((Color) action.paint).getAlpha() == 0) {
            action.shape = null;
        }
    }
}
