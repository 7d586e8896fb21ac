/*
 * Shows the direct children of a TreeNode input as a flat two-column table inside a tree widget.
 * The first column holds each child's name, under a title chosen by whether the editor reports a
 * template tree. The second column holds the name of the project of the file the editor finds for
 * that name, or a not-found text. The content provider returns the input's children as top-level
 * rows and reports none below them, so no row can expand.
 */
package de.dorrevia.mtext.workbench.searchtree.editor;

import de.dorrevia.mtext.workbench.searchtree.Messages;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Content viewer for model list.
 */
public class ModelListTableViewer extends TreeViewer {

    /**
     * Used once for the first column's title and again on each label request of the status column
     * to look up the file.
     */
    ICommonTreeEditorOperationsExtension mEditor;

    /**
     * Constructor.
     * 
     * @param parent Parent composite
     * @param style Table style
     * @param editor Editor used to look up model files
     */
    public ModelListTableViewer(Composite parent, int style, ICommonTreeEditorOperationsExtension editor) {
        super(parent, style);
        mEditor = editor;
        Tree tree = getTree();

        GridData tgd = new GridData(GridData.FILL_BOTH);
        tgd.grabExcessVerticalSpace = true;
        tgd.grabExcessHorizontalSpace = true;
        tree.setLayoutData(tgd);

        TreeColumn nameColumn = new TreeColumn(tree, SWT.NONE);
        // The title is fixed at construction; it does not follow later changes of the editor's
        // template state.
        nameColumn.setText(editor.isTemplateTree() ? Messages.getString("ModelListTableViewer.TEMPLATE_COLUMN_TITLE")
            : Messages.getString("ModelListTableViewer.COLUMN_MODEL_NAME"));
        nameColumn.setWidth(200);

        TreeColumn statusColumn = new TreeColumn(tree, SWT.NONE);
        statusColumn.setText(Messages.getString("ModelListTableViewer.COLUMN_STATUS"));
        statusColumn.setWidth(100);

        tree.setHeaderVisible(true);

        setLabelProvider(new ModelListViewerLabelProvider());

        setContentProvider(new ModelListViewerContentProvider());
    }

    /** Content provider for model list table view */
    private class ModelListViewerContentProvider implements IStructuredContentProvider, ITreeContentProvider {

        @Override
        public Object[] getElements(Object inputElement) {
            // Any input that is not a TreeNode, null included, yields null instead of an empty
            // array.
            if (inputElement != null && inputElement instanceof TreeNode) {
                return ((TreeNode) inputElement).getChildren().toArray();
            }
            return null;
        }

        @Override
        public void dispose() {
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            // Together with getParent and hasChildren this makes every row a leaf, keeping the
            // tree a flat list.
            return null;
        }

        @Override
        public Object getParent(Object element) {
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            return false;
        }
    }

    /** Label provider for model list table view */
    private class ModelListViewerLabelProvider extends BaseLabelProvider implements ITableLabelProvider {

        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        @Override
        public String getColumnText(Object element, int columnIndex) {
            if (element instanceof TreeNode) {
                String nodeName = ((TreeNode) element).getName();
                switch (columnIndex) {
                // Column 0 is the name column and column 1 the status column, matching the order
                // the columns are created in the constructor.
                case 0:
                    return nodeName;
                case 1:
                    // The file is looked up again each time this cell is rendered, so the status
                    // follows files that appear or disappear once the viewer refreshes.
                    IResource resource = findFile(nodeName);
                    return resource == null ? Messages.getString("ModelListTableViewer.NOT_FOUND") : resource
                        .getProject().getName();
                default:
                    return Messages.getString("ModelListTableViewer.UNKNOWN_COLUMN");
                }
            }
            // Elements that are not TreeNode instances get a fixed text in every column.
            return Messages.getString("ModelListTableViewer.UNKNOWN_OBJECT");
        }

        private IResource findFile(String modelName) {
            return mEditor.findFile(modelName);
        }
    }
}
