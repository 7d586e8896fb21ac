/*
 * Lets the user pick the template for the new data binding through a node editor tied by XPath to
 * the Template element of the wizard's XML document, and lists the providers that template uses.
 * Both a value change in that editor and each showing of the page lead to templateChanged.
 * templateChanged stores the name in the shared DataBindingDefinition, loads the template through
 * a decorated resource provider and rewrites the provider table. Only the table is filled here;
 * the provider list read from the template is not kept.
 */
package de.dorrevia.mtext.workbench.databinding.wizard;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator.DecorateMode;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.DefaultResourceProvider;
import de.dorrevia.mtext.workbench.common.provider.DocumentResourceProvider;
import de.dorrevia.mtext.workbench.common.syntax.UsesData;
import de.dorrevia.mtext.workbench.databinding.Messages;
import de.dorrevia.mtext.workbench.databinding.compiler.DataBindingCompiler;
import de.dorrevia.mtext.workbench.datamapping.HelpIds;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.IValueChangeListener;
import de.dorrevia.tools.xml.config.ui.nodeeditor.ValueChangeListenerAdapter;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.WorkspaceFileNodeEditor;
import de.dorrevia.tools.xml.config.ui.wizards.NewXMLFileWizardHelper;

import java.beans.PropertyChangeEvent;
import java.io.IOException;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * The page selects the template of the new data binding and lists the providers it uses.
 */
public class NewDataBindingTemplatePage extends WizardPage
{
    /**
     * Matches on local-name with contains, so element prefixes do not matter: a root whose local
     * name contains DocumentDataBinding, then a child whose local name contains Template.
     */
    private static final String TEMPLATE_NAME_XMLPATH = "/*[contains(local-name(),'DocumentDataBinding')]/*[contains(local-name(),'Template')]";

    /**
     * Set by createTemplateEdit from the helper's node editor, which is cast to
     * WorkspaceFileNodeEditor; setVisible gives it the wizard's target project.
     */
    private WorkspaceFileNodeEditor mTemplateNameEditor;
    private final DataBindingDefinition mResult;
    private Table mAllUses;
    
    /**
     * Same combination as the details page: the document provider first, then the cache-backed
     * default provider.
     */
    private IResourceProvider mResourceProvider = ResourceProviderDecorator.decorate(
            new DocumentResourceProvider(null), 
            new DefaultResourceProvider(CommonPlugin.getInstance().getResourceCaches()), 
            DecorateMode.FIRST_NONRESOLVING);

    public NewDataBindingTemplatePage(DataBindingDefinition result)
    {
        super("NewDataBindingTemplate");
        setTitle(Messages.getString("NewDataBindingTemplatePage.TITLE"));
        setDescription(Messages.getString("NewDataBindingTemplatePage.DESCRIPTION"));
        setImageDescriptor(ImageDescriptor.createFromFile(Messages.class, "/icons/newBindingWizBan.png"));
        
        mResult = result;
    }

    public void createControl(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        container.setLayout(layout);
        layout.numColumns = 1;
        layout.verticalSpacing = 4;

        // createTemplateEdit calls getWizard(), so the page must already belong to a
        // NewDataBindingWizard when createControl runs.
        createTemplateEdit(container);

        Label title = new Label(container, SWT.NONE);
        title.setText(Messages.getString("NewDataBindingTemplatePage.TEMPLATE_PROVIDERS"));
        title.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
        
        mAllUses = createAllUsesTable(container);

        setControl(container);
        
        HelpIds.setHelpContextId(container, "ID_NewDataBindingWizardMainPage");
    }

    private Table createAllUsesTable(Composite parent)
    {
        Table result = new Table(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION
                | SWT.HIDE_SELECTION);
        // Unlike the details page, the table fills the remaining space both ways.
        result.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        result.setBackground(result.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        return result;
    }

    private void updateUsesTable(IDocumentResource template) throws IOException
    {
        mAllUses.removeAll();
        // A local array; row i shows the view string of entry i's provider, in the order readUses
        // returns.
        UsesData[] mUses = DataBindingCompiler.readUses(template);

        for (int i = 0; i < mUses.length; i++)
        {
            TableItem it = new TableItem(mAllUses, SWT.NONE);
            it.setText(mUses[i].getProvider().toViewString());
        }        
    }
    
    @Override
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        if ( visible )
        {
            NewDataBindingWizard wizard = (NewDataBindingWizard)getWizard();
            // The file editor gets the current target project each time the page is shown.
            mTemplateNameEditor.setProject(wizard.getTargetProject());
            
            Runnable r = new Runnable()
            {
                public void run()
                {
                    // Re-runs the load for the name already stored in mResult; there is no check
                    // for an unchanged name here, so the table is rebuilt on every showing.
                    templateChanged(mResult.getTemplateName());
                }
            }; 
            
            CommonPlugin.asyncExec(r);
            
        }
    }

    private void createTemplateEdit(Composite parent)
    {
        Composite container = NewDataBindingWizard.createRowPanel(parent, 3);
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        container.setLayoutData(layoutData);
        
        NewDataBindingWizard wizard = (NewDataBindingWizard)getWizard();
        NewXMLFileWizardHelper helper = wizard.getHelper();

        // The helper creates the editor for the node found by TEMPLATE_NAME_XMLPATH; the listener
        // is added before the editor is stored in mTemplateNameEditor.
        INodeEditorValueProvider nodeEditorValueProvider = helper.createNodeEditorByXPath(container, TEMPLATE_NAME_XMLPATH);
        IValueChangeListener templateChangeListener = new ValueChangeListenerAdapter()
        {
            public void valueChange(PropertyChangeEvent event)
            {
                // The new value is turned into a string before templateChanged checks it for
                // emptiness.
                templateChanged(event.getNewValue().toString());
            }
        };

        nodeEditorValueProvider.addValueChangeListener(templateChangeListener);
        mTemplateNameEditor = (WorkspaceFileNodeEditor)nodeEditorValueProvider.getNodeEditor();
    }

    private void templateChanged(String newValue)
    {
        // An empty name shows a prompt but leaves the table and the stored template name as they
        // were.
        if ( newValue == null || newValue.length() == 0 )
        {
            updateStatus(Messages.getString("NewDataBindingTemplatePage.SELECT_TEMPLATE"), true);
            return;
        }

        DocumentName templateName = DocumentName.fromPath(newValue);
        IDocumentResource template;

        mAllUses.removeAll();
        // The name is stored before the template is loaded, so a name that cannot be found or read
        // is still kept in mResult.
        mResult.setTemplateName(newValue);
        
        try
        {
            template = (IDocumentResource)mResourceProvider.loadResource(null, templateName, ResourceType.TEMPLATE);
        }
        catch (ResourceNotFoundException e)
        {
            // A missing template and a provider failure get different messages, and both leave the
            // table empty.
            updateStatus(Messages.format("NewDataBindingTemplatePage.NON_EXISTING_TEMPLATE", newValue), true);
            return;
        }
        catch (ProviderException e)
        {
            updateStatus(Messages.format("NewDataBindingTemplatePage.CANNOT_READ_TEMPLATE", newValue), true);
            return;
        }

        try
        {
            updateUsesTable(template);
        }
        catch (IOException e)
        {
            // Failures from DataBindingCompiler.readUses get the same message as a provider
            // failure.
            updateStatus(Messages.format("NewDataBindingTemplatePage.CANNOT_READ_TEMPLATE", newValue), true);
            return;
        }
        
        updateStatus(null, true);
    }

    private void updateStatus(String message, boolean canComplete)
    {
        setErrorMessage(message);
        // Every call in this page passes true, so an error message never stops the user from
        // moving on.
        setPageComplete(canComplete);
    }
}
