/*
 * Produces styled labels and icons for tree elements by delegating to each TreeItem. For text, the
 * item builds its styled name through a fresh LabelBuilder over one StyleHelper shared by all
 * instances. For icons, the item names the icon and the plugin resolves that name to an image.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.providers;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.views.StyleHelper;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class XDomLabelProvider extends LabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

    private static final StyleHelper HELPER = new StyleHelper();

    @Override
    public StyledString getStyledText(Object aElement) {
        if (aElement instanceof TreeItem) {
            return ((TreeItem) aElement).getTreeItemName(new LabelBuilder(HELPER));
        } else {
            // Text lookup is strict and throws for any element that is not a TreeItem.
            throw new IllegalStateException(
                    String.format("Unsupported tree element selected [%s]", String.valueOf(aElement)));
        }
    }

    @Override
    public Image getImage(Object aElement) {
        if (aElement instanceof TreeItem) {
            final String iconName = ((TreeItem) aElement).getTreeIconName();
            return iconName != null ? AFPViewerPlugin.getImage(iconName) : null;
        } else {
            // Image lookup is lenient by contrast: unknown elements, like items without an icon
            // name, simply get no image.
            return null;
        }
    }
}
