package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * Action to derive columns.
 */
public class TreeDeriveColumnsAction extends AbstractTreeAction
{
    /** The constant defining the derive-columns-action-id*/
    private static final String DERIVE_COLUMNS_ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.tree.deriveColumns";

    /** Key for message to get the text for the derive action */
    private static final String DERIVE_COLUMNS_TEXT_MSG_KEY = "ContentDesignerPage.DeriveColumnsAction"; //$NON-NLS-1$

    /** The derive-columns-action-id */
    public final static String DERIVE_COLUMNS_ACTION_ID = "deriveColumns"; //$NON-NLS-1$

    /** The icon file for the derive-action */
    private static final String DERIVE_COLUMNS_ICON_FILE_DESCRIPTOR = "icons/columns.gif"; //$NON-NLS-1$

    /** The table whose columns are derived */
    private Table mTable;

    /**
     * Creates an instance.
     * 
     * @param treeViewer the tree viewer
     * @param contentDesigner the content designer
     * @param table the table whose columns are derived
     */
    public TreeDeriveColumnsAction(TreeViewer treeViewer, ContentDesigner contentDesigner,
            Table table)
    {
        // The table is fixed at construction. Columns are derived for that table regardless of the
        // later selection.
        super(treeViewer, contentDesigner);

        mTable = table;
        setActionDefinitionId(DERIVE_COLUMNS_ACTION_DEFINITION_ID);
        setText(Messages.getString(DERIVE_COLUMNS_TEXT_MSG_KEY));
        // The id constant is public so other code can find this action by id.
        setId(DERIVE_COLUMNS_ACTION_ID);
        setImageDescriptor(ContentDesignerPlugin.getImageDescriptor(DERIVE_COLUMNS_ICON_FILE_DESCRIPTOR));
    }

    /**
     * {@inheritDoc}
     */
    public void run()
    {
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable()
        {
            public void run()
            {
                try
                {
                    // No about-to-execute or executed notification is sent when this succeeds.
                    getContentDesigner().getDesignerPage().getController().deriveTableColumns(
                            mTable);
                }
                catch (OperationFailedException ofe)
                {
                    // On failure, listeners get the current tree selection. The dialog uses a
                    // fixed message rather than the exception's text.
                    notifyTreeActionFailed(getSelectedObjects());
                    CommonPlugin.errorMessage(getClass(), Messages
                            .getString("ContentDesigner.ErrorMsgTitle"), //$NON-NLS-1$
                            Messages.getString("TreeDeriveColumnsAction.error")); //$NON-NLS-1$
                }
            }
        });
    }

}
