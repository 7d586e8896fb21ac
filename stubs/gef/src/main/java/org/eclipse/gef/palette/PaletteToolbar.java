package org.eclipse.gef.palette;

import java.util.List;

/**
 * Stand-in for GEF's PaletteToolbar (GEF 3.4, newer than the served 3.2): a container of palette
 * entries that the user can't reorder or change, shown above the drawers. The merge step of
 * stubs/gef adds this class to the gef bundle; its palette edit part factory shows a toolbar as
 * the served palette shows a group (GEF 3.2 has no toolbar edit part).
 */
public class PaletteToolbar extends PaletteContainer {

    /** The type of a toolbar. */
    public static final String PALETTE_TYPE_TOOLBAR_GROUP = "Palette_Toolbar_Group"; //$NON-NLS-1$

    public PaletteToolbar(String label) {
        super(label, null, null, PALETTE_TYPE_TOOLBAR_GROUP);
        setUserModificationPermission(PERMISSION_NO_MODIFICATION);
    }

    public PaletteToolbar(String label, List children) {
        this(label);
        addAll(children);
    }
}
