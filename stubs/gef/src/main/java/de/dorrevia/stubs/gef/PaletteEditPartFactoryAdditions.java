package de.dorrevia.stubs.gef;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteToolbar;
import org.eclipse.gef.ui.palette.PaletteEditPartFactory;

/**
 * Added to GEF's PaletteEditPartFactory: a PaletteToolbar (added to the gef bundle by this build)
 * gets the edit part of a palette group, the served palette's container for entries that are
 * always shown; the served factory would take it for a tool entry.
 */
public class PaletteEditPartFactoryAdditions extends PaletteEditPartFactory {

    public EditPart createEditPart(EditPart parentEditPart, Object model) {
        if (model instanceof PaletteContainer
                && PaletteToolbar.PALETTE_TYPE_TOOLBAR_GROUP.equals(((PaletteContainer) model).getType())) {
            return createGroupEditPart(parentEditPart, model);
        }
        return super.createEditPart(parentEditPart, model);
    }
}
