/*
 * Shows an icon for a property value and edits that value through a selection dialog. The label
 * provider builds a resource path from the value, loads the icon and caches a single image. The
 * cell editor opens an InfoIconSelectionDialog and hands back its first selected element as the
 * new value.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.ui.UI;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class InfoIconPropertyDescriptor extends PropertyDescriptor {

    static final String APP_ICON_EXTENSION = ".gif";  //$NON-NLS-1$
    static final String APP_ICON_PREFIX = "app";      //$NON-NLS-1$
    static final String RESOURCE_PATH = "resource/";  //$NON-NLS-1$

    public InfoIconPropertyDescriptor(Object id, String displayName) {
        super(id, displayName);
        setLabelProvider(new IconLabelProvider());
    }

    /**
     * Caches one image with the key it was loaded for and owns it: a null element or a new key
     * disposes the previous image before it is replaced.
     */
    public static class IconLabelProvider extends LabelProvider {

        private Image mImage;
        private String mKey;

        public Image getImage(Object element) {
            if (element == null) {
                mKey = null;
                if (mImage != null) {
                    mImage.dispose();
                }
                mImage = null;
            } else if (mKey == null || !mKey.equals(element)) {
                mKey = element.toString();
                ImageDescriptor desc = ImageDescriptor.createFromFile(UI.class, RESOURCE_PATH + APP_ICON_PREFIX + mKey + APP_ICON_EXTENSION);
                if (mImage != null) {
                    mImage.dispose();
                }
                mImage = (desc == null ? null : desc.createImage());
            }
            return mImage;
        }

        @Override
        public void dispose() {

            // Frees the cached image along with the provider, since this class created it.
            super.dispose();
            if (mImage != null) {
                mImage.dispose();
            }
        }
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent) {
        return new InfoIconPropertyCellEditor(parent);
    }

    private static class InfoIconPropertyCellEditor extends DialogCellEditor {

        public InfoIconPropertyCellEditor(Composite parent) {
            super(parent);
        }

        protected Object openDialogBox(Control cellEditorWindow) {

            InfoIconSelectionDialog dlg = new InfoIconSelectionDialog(cellEditorWindow.getShell());

            // On OK the first selected element becomes the value; on cancel null is returned,
            // which DialogCellEditor takes as no change.
            if (dlg.open() == Window.OK) {
                return dlg.getResult()[0];
            }

            return null;
        }
    }
}
