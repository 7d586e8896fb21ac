package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.editor.ui.dialog.PropertiesNode;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Table label provider for the metadata viewer used by {@link SearchTreeResultPanel}: column 0
 * shows the key of a {@link PropertiesNode}, column 1 its value.
 */
public class MetadataLabelProvider extends LabelProvider implements ITableLabelProvider
{
    private static final int KEY_COLUMN = 0;

    private static final int VALUE_COLUMN = 1;

    public Image getColumnImage(Object element, int columnIndex)
    {
        return null;
    }

    public String getColumnText(Object element, int columnIndex)
    {
        if (element instanceof PropertiesNode)
        {
            PropertiesNode node = (PropertiesNode)element;
            switch (columnIndex)
            {
                case KEY_COLUMN:
                    return node.getNodeKey();
                case VALUE_COLUMN:
                    // intermediate nodes have no value
                    return node.getNodeValue() == null ? "" : node.getNodeValue(); //$NON-NLS-1$
                default:
                    break;
            }
        }
        return ""; //$NON-NLS-1$
    }
}
