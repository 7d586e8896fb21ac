package de.dorrevia.mtext.workbench.datamapping.editors.metadata;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.datamapping.MetaDataModel;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditorComposite;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelTreeContentProvider;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelInstanceEditor;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.MetaDataTreeContentProvider;
import de.dorrevia.mtext.workbench.datamapping.refactoring.DataModelTranslationCollector;
import de.dorrevia.mtext.workbench.datamapping.refactoring.MetadataTranslationCollector;

import java.util.Locale;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Editor for editing a meta data model.
 */
public class MetadataEditorComposite extends DataModelEditorComposite
{

    /**
     * Composite which holds the composites which allows to edit a node of the meta data model
     */
    private MetadataNodeDetailsComposite mMetadataNodeDetailsComposite;

    // composite in the upper right part (to the right of the tree)
    private Composite mRightUpperPart;

    /**
     * Constructor.
     * 
     * @param fParent parent
     * @param editor parent editor
     * @param formToolkit form toolkit service
     * @param dataModelTreeContentProvider content provider for the tree
     * @param allowModelEditing true if model editing operations are allowed
     */
    public MetadataEditorComposite(Composite fParent, IDataModelInstanceEditor editor, FormToolkit formToolkit,
                    DataModelTreeContentProvider dataModelTreeContentProvider, boolean allowModelEditing)
    {
        super(fParent, editor, formToolkit, dataModelTreeContentProvider, allowModelEditing);
    }

    /**
     * Sets the current locale.
     * 
     * @param currentLocale a locale
     */
    public void setCurrentLocale(Locale currentLocale)
    {
        super.setCurrentLocale(currentLocale);

        ((MetaDataTreeContentProvider)mDataModelTreeContentProvider).setCurrentLocale(currentLocale);
        nodeInstanceChanged();
    }

    /**
     * Returns the base resource name of the language resources for this node.
     * 
     * @param node contentNode
     */
    protected DocumentName getLanguageResourceBaseName(DataModelNode node)
    {
        if (node instanceof MetaDataModel)
        {
            String realResourceName = ((MetaDataModel)node).getRealResourceName();
            return new DocumentName(realResourceName);
        }
        else
        {
            return super.getLanguageResourceBaseName(node);
        }
    }

    /**
     * Creates the detail composite for a content node.
     * 
     * @param node node to edit
     */
    protected void createDetailEditor(IDataModelNodeHolder node)
    {
        MetadataNode metadataNode = null;
        if (node != null && node.getNode() instanceof MetadataNode)
            metadataNode = (MetadataNode)node.getNode();

        // we do not edit system nodes (except State nodes)
        if (mAllowModelEditing
                        && (metadataNode == null
                                        || !metadataNode.isSystemNode() || MetadataNode.METADATA_STATE_NAME
                                            .equalsIgnoreCase(metadataNode.getName())))
        {
            setRightPartVisible(true);

            super.createDetailEditor(node);
        }
        else
        {
            super.createDetailEditor(null);
            setRightPartVisible(false);
        }

        setScriptEditorPartVisible(mAllowModelEditing);

        if (mMetadataNodeDetailsComposite == null)
        {
            TreeViewer treeViewer = mContentComposite == null ? null : mContentComposite.getTreeViewer();
            MetadataContentComposite metadataContentComposite = (MetadataContentComposite)mContentComposite;

            mMetadataNodeDetailsComposite =
                new MetadataNodeDetailsComposite(mRightUpperPart, treeViewer, mFormToolkit, mEditor,
                                metadataContentComposite.getOperations(), mAllowModelEditing);
            mMetadataNodeDetailsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        }

        mMetadataNodeDetailsComposite.load(node);
    }

    /**
     * Returns true when the script section can be displayed.
     * 
     * @param node a node
     */
    protected boolean canShowScriptSection(DataModelNode node)
    {
        if (node == null || !node.canHaveValue() || !super.canShowScriptSection(node))
            return false;

        return true;
    }

    /**
     * Creates the right upper part (beside the meta data model tree)
     * 
     * @param parent parent
     */
    protected void createOtherInfo(Composite parent)
    {
        mRightUpperPart =
            SWTUtils.createSection(parent, mFormToolkit, Messages.getString("MetadataEditorComposite.MetadataSection"),
                            Section.TWISTIE | Section.COMPACT | Section.EXPANDED | Section.TITLE_BAR
                                | Section.NO_TITLE_FOCUS_BOX, new GridData(SWT.FILL, SWT.BEGINNING, true,
                                            false));
    }

    /**
     * Returns true when there is a special info visible
     */
    protected boolean hasOtherInfo()
    {
        return true;
    }

    /**
     * Creates the composite which display the actual structure of the line instance.
     * 
     * @param parent parent
     * @param dataModelTreeContentProvider tree content provider for data model trees.
     */
    protected void createDataModelContentComposite(Composite parent,
                    DataModelTreeContentProvider dataModelTreeContentProvider)
    {
        mContentComposite =
            new MetadataContentComposite(parent, (IDataModelInstanceEditor)mEditor, mFormToolkit,
                            dataModelTreeContentProvider, this, mAllowModelEditing);
        mContentComposite.addDataModelEditorCompositeListener(this);
    }

    /*
     * Special implementation for MetadataEditorComposite
     */
    public void nodeChanged(IDataModelEditor.NodeChangeType type, IDataModelNodeHolder node)
    {
        if (type == IDataModelEditor.NodeChangeType.GENERAL || type == IDataModelEditor.NodeChangeType.EXTERNAL)
        {
            resetComputedNodes();

            if (type == IDataModelEditor.NodeChangeType.EXTERNAL && mCurrentEditor != null)
            {
                mCurrentEditor.reload();
            }
        }

        IDataModelNodeHolder detailDataModelNode = mMetadataNodeDetailsComposite.getDataModelNode();

        IDataModelNodeHolder nodeChanged = node != null ? node : mMetadataNodeDetailsComposite.getDataModelNode();
        
        // first part of the node changes
        ((MetadataContentComposite)mContentComposite).nodeChanged(type, nodeChanged);
        
        // update right section
        if (nodeChanged != null && nodeChanged.equals(detailDataModelNode))
        {
            mMetadataNodeDetailsComposite.nodeChanged(type, true);
        }
    }

    protected void resetComputedNodes()
    {
        ((MetaDataTreeContentProvider)mDataModelTreeContentProvider).resetComputedNodes();
    }

    /**
     * The structure of the model was changed outside - refresh all children
     */
    protected void dataModelStructureChanged()
    {
        super.dataModelStructureChanged();

        ((MetadataContentComposite)mContentComposite).refreshTree();
    }

    /**
     * Adds the name of the selected node to the details section header
     */
    protected void updateDetailsSectionText(IDataModelNodeHolder selectedNode)
    {
        super.updateDetailsSectionText(selectedNode);

        if (selectedNode != null && mDataModelTreeContentProvider != null)
        {
            String nodeName =
                ((ITableLabelProvider)mDataModelTreeContentProvider).getColumnText(selectedNode, 0);
            String title = Messages.getString("MetadataEditorComposite.MetadataSection") + ": " + nodeName;
            Section section = (Section)mRightUpperPart.getParent();
            section.setText(title);
            section.layout();
        }
    }

    protected String getStructureSectionTitle()
    {
        return Messages.getString("MetadataEditorComposite.MetadataStructureSection");
    }

    /**
     * Called when the instance of the node has changed - forces an update of the view
     */
    public void nodeInstanceChanged()
    {
        resetComputedNodes();

        ((MetadataContentComposite)mContentComposite).nodeInstanceChanged();
        mMetadataNodeDetailsComposite.nodeInstanceChanged();
    }

    /*
     * Select the node for the marker and display the marker
     */
    public void gotoMarker(IMarker marker)
    {
        try
        {
            Map attributes = marker.getAttributes();

            if (attributes.containsKey("DATAMODEL_INSTANCE"))
            {
                mContentComposite.selectNode((String)attributes
                                .get("DATAMODEL_INSTANCE"), true);
                if (getNodeScriptEditorHelper() != null)
                {
                    getNodeScriptEditorHelper().gotoMarker(marker);
                }
            }
            else
            {
                super.gotoMarker(marker);
            }
        }
        catch (CoreException e)
        {
            CommonPlugin.logError(getClass(), "Error by selecting marker.", e);
        }
    }

    /**
     * Returns the translation collector which should be used for searching for nodes which should be translated.
     * 
     * @param dataModel model
     */
    protected DataModelTranslationCollector getTranslationCollector(IDataModelNodeHolder dataModel)
    {
        return new MetadataTranslationCollector(dataModel);
    }
}
