package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.api.databinding.DataBindingNotFoundException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.editor.common.IDocumentTemplate;
import de.dorrevia.mtext.editor.common.IDocumentTemplateFolder;
import de.dorrevia.mtext.editor.common.IProjectInformation;
import de.dorrevia.mtext.editor.ui.dialog.SelectionResult;

import java.beans.PropertyChangeEvent;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Controller for the application selection panel.
 */
@SuppressWarnings("javadoc")
public class ApplicationSelectionPanelController extends AbstractTemplateSelectionController
{

    private ApplicationSelectionPanelModel mModel;

    private ApplicationSelectionPanel mView;

    private TreeSelectionListener mSelectionListener;

    private final DataMappingProvider mDataMappingProvider;

    /**
     * Create a new controller for the specified model and view.
     * @param view
     * @param model
     * @param dataMappingProvider
     */
    public ApplicationSelectionPanelController(final ApplicationSelectionPanel view, final ApplicationSelectionPanelModel model,
        final DataMappingProvider dataMappingProvider)
    {
        mView = view;
        mModel = model;
        mDataMappingProvider = dataMappingProvider;
    }

    /**
     * Get the model for this controller.
     * @return the model
     */
    public ApplicationSelectionPanelModel getModel()
    {
        return mModel;
    }

    /**
     * Get the view controlled by this controller.
     * @return the view
     */
    public ApplicationSelectionPanel getView()
    {
        return mView;
    }

    /**
     * Create the selection listener for the tree.
     * @return the listener
     */
    public TreeSelectionListener createSelectionListener()
    {
        // Each call replaces the stored listener. getSelectionListener() returns only the latest
        // one, and null before the first call.
        mSelectionListener = new TreeSelectionListener()
        {
            @Override
            public void valueChanged(final TreeSelectionEvent e)
            {
                // Only the lead paths are passed on; other paths of a multiple selection play no
                // part.
                performTreeSelection(e.getOldLeadSelectionPath(), e.getNewLeadSelectionPath());
            }
        };
        return mSelectionListener;
    }

    /**
     * Get a selection listener that can be used for the tree selection in the view.
     * @return the selection listener
     */
    public TreeSelectionListener getSelectionListener()
    {
        return mSelectionListener;
    }

    /**
     * Perform a tree selection of a project, folder or template.
     * @param previous previously selected tree path
     * @param path newly selected tree path
     */
    private void performTreeSelection(TreePath previous, TreePath path)
    {
        // The view gets the path first, even when it is null.
        mView.setSelectedApplicationPath(path);
        Object selection = getSelectedNode(path);
        if (selection != null)
        {
            if (selection instanceof IProjectInformation)
            {
                IProjectInformation project = (IProjectInformation) selection;
                mModel.setSelectionResult(new SelectionResult(project.getName(), null));
                mView.setAppDescription(project.getIcon(), project.getDescription(), null);
                // A project can always be finished directly and never continued.
                mView.setFinishEnabled(true, false);
            }
            else if (selection instanceof IDocumentTemplateFolder)
            {
                // Folders clear the result and description and disable finish and continue.
                mModel.setSelectionResult(null);
                mView.setAppDescription(null, null, null);
                mView.setFinishEnabled(false, false);
            }
            else if (selection instanceof IDocumentTemplate)
            {
                IDocumentTemplate template = (IDocumentTemplate) selection;
                mModel.setSelectionResult(new SelectionResult(template));
                mView.setAppDescription(template.getIcon(), template.getDescription(), template.getImage());
                switch (template.getResourceType())
                {
                    case DOCUMENT_DATA_BINDING:
                        try
                        {
                            // The binding is fetched again below; a missing binding in either call
                            // ends up in the catch.
                            DataSelectionNeeded dataSelectionNeeded = getDataSelectionNeeded(mDataMappingProvider, template);
                            TemplateDataSourceService service = SwingDataMappingUI.getService();
                            DocumentDataBinding dataBinding = mDataMappingProvider.getDataBinding(template, true);
                            service.initProvider(dataBinding);
                            boolean userInteractionNeeded = service.isUserInteractionNeeded(dataBinding);
                            // Continue needs a source that may be chosen and a service wanting
                            // input. Finish is blocked only when a source is required and input is
                            // needed. E.g. optional sources plus interaction enable both; required
                            // plus interaction gives continue only.
                            boolean continueEnabled = !dataSelectionNeeded.equals(DataSelectionNeeded.none) && userInteractionNeeded;
                            boolean finishEnabled = !dataSelectionNeeded.equals(DataSelectionNeeded.required) || !userInteractionNeeded;
                            mView.setFinishEnabled(finishEnabled, continueEnabled);
                        }
                        catch (DataBindingNotFoundException e)
                        {
                            // A missing binding disables both buttons and clears the result, so
                            // the template cannot be finished.
                            mView.setFinishEnabled(false, false);
                            mModel.setSelectionResult(null);
                            String message = mView.getLocalizator().formatString("ERROR_READING_DATABINDING", template.getFullName());
                            mView.setError(message);
                        }
                        break;
                    case TEMPLATE:
                        mView.setFinishEnabled(true, false);
                        break;
                    // Other resource types leave the buttons unchanged.
                    default:
                        break;
                }
            }
        }
        else
        {
            mModel.setSelectionResult(null);
            mView.setAppDescription(null, null, null);
        }
        Object old = getSelectedNode(previous);
        // The event carries the old and new nodes; either is null when its path was null.
        PropertyChangeEvent evt = new PropertyChangeEvent(this, "selection", old, selection);
        mView.propertyChanged(evt);
    }

    /**
     * Get the last node of the given path or <code>null</code>.
     * @return selected node
     */
    private Object getSelectedNode(TreePath selection)
    {
        if (selection != null)
        {
            return selection.getLastPathComponent();
        }
        return null;
    }

}
