/*
 * A style collection variant of StyleComposite that passes every constructor argument unchanged to
 * the superclass and only replaces the section background with a light red color.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Implementation of the general stuff for StyleCollection editing.
 * 
 * 
 * @param <E>
 *            element type referred by the style collection
 * 
 */
public class StyleCollectionStyleComposite<E extends ContentElement, S extends AbstractStyle<E>> extends StyleComposite<E, S> {

    public StyleCollectionStyleComposite(Composite parent, FormToolkit formToolkit, StyleViewManager styleViewManager, S style,
            AbstractStylesCTabItem.StyleViewInfoProvider infoProvider, int swtStyle, boolean dynamic) {
        super(parent, formToolkit, styleViewManager, style, infoProvider, swtStyle, dynamic);
    }
    
    /**
     * The color comes from ResourceHelper with this composite as the first argument. It is
     * initialized only after super(...) returns, so getSectionColor returns null if called from
     * the superclass constructor.
     */
    private final Color SECTION_COLOR = ResourceHelper.getColor(this, new RGB(252, 232, 232));

    @Override
    protected Color getSectionColor() {
        return SECTION_COLOR;
    }
}
