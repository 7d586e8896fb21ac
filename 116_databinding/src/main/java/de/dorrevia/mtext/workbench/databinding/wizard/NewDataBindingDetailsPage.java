/*
 * Loads the template named in the shared DataBindingDefinition, lists the providers it uses, seeds
 * one data source with one mapping per provider when mResult has none, and shows in red italics
 * each provider that no source generates. Each time the page is shown, templateChanged is queued
 * through CommonPlugin.asyncExec; it clears the sources, loads the template through the decorated
 * resource provider, refills mUses and the table, then creates defaults and re-colours the rows.
 * The source editor and the mapping editor both work on mResult. Selecting a source shows its
 * mappings, and any change in either editor re-runs the colouring, which needs table row i to
 * match mUses[i].
 */
package de.dorrevia.mtext.workbench.databinding.wizard;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator.DecorateMode;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition.DataMappingDefinition;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition.DataSourceDefinition;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.DefaultResourceProvider;
import de.dorrevia.mtext.workbench.common.provider.DocumentResourceProvider;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.common.syntax.UsesData;
import de.dorrevia.mtext.workbench.databinding.Messages;
import de.dorrevia.mtext.workbench.databinding.compiler.DataBindingCompiler;
import de.dorrevia.mtext.workbench.databinding.wizard.DataSourceListEditor.DataSourceSelectionListener;

import java.io.IOException;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class NewDataBindingDetailsPage extends WizardPage
{
    /**
     * Puts a DocumentResourceProvider in front of the default provider backed by the plugin's
     * resource caches, in FIRST_NONRESOLVING mode; dispose passes it to
     * DocumentResourceProvider.clear.
     */
    private IResourceProvider mResourceProvider = ResourceProviderDecorator.decorate(
            new DocumentResourceProvider(null), new DefaultResourceProvider(CommonPlugin.getInstance()
                    .getResourceCaches()), DecorateMode.FIRST_NONRESOLVING);

    private Table mAllUses;
    /**
     * Starts empty, so checkProvidersDefined does nothing before a template is loaded; entry i
     * must describe the same provider as table row i.
     */
    private UsesData[] mUses = new UsesData[0];
    /**
     * Shared with the wizard and handed to the data source editor, so edits made there are what
     * generatesProvider checks.
     */
    private final DataBindingDefinition mResult;
    private DataSourceListEditor mDataSourceEdit;
    private DataMappingListEditor mDataMappingEdit;
    /**
     * Last template name handled by templateChanged; null until the first call, so the first call
     * is never skipped.
     */
    private String mTemplate;
    /**
     * Created on first use by getItalicFont and kept for the page's lifetime.
     */
    private Font mItalicFont;

    public NewDataBindingDetailsPage(DataBindingDefinition result)
    {
        super("dataBindingDetails");
        setTitle(Messages.getString("NewDataBindingDetailsPage.TITLE"));
        setDescription(Messages.getString("NewDataBindingDetailsPage.DESCRIPTION"));
        setImageDescriptor(ImageDescriptor.createFromFile(Messages.class, "/icons/newBindingWizBan.png"));

        mResult = result;
    }

    @Override
    public void dispose()
    {
        super.dispose();
        // Releases the lazily created italic font and clears the decorated provider's state.
        ResourceHelper.destroyFont(mItalicFont);
        DocumentResourceProvider.clear(mResourceProvider);
    }

    @Override
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        if ( visible )
        {
            NewDataBindingWizard wizard = (NewDataBindingWizard)getWizard();
            // Passes the wizard's current target project to the mapping editor each time the page
            // is shown.
            mDataMappingEdit.setProject(wizard.getTargetProject());

            // The template name is read from mResult when the runnable runs, not when it is
            // queued; templateChanged returns early if the name has not changed, so showing the
            // page again keeps edited sources.
            Runnable r = new Runnable()
            {
                public void run()
                {
                    templateChanged(mResult.getTemplateName());
                }
            };

            CommonPlugin.asyncExec(r);

        }
    }
    
    public void createControl(Composite parent)
    {
        // The top pane lists the template's providers and the bottom pane holds the editors;
        // setWeights comes after both children exist because SWT needs one weight per child, here
        // 88 to 225.
        SashForm container = new SashForm(parent, SWT.VERTICAL);
        GridLayout layout = new GridLayout();
        container.setLayout(layout);

        layout.numColumns = 1;
        layout.verticalSpacing = 4;

        createAllUses(container);
        createDataPanel(container);
        setControl(container);

        container.setWeights(new int[] {88, 225});

    }

    private void createAllUses(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NONE);

        GridData gd_container = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
        gd_container.widthHint = 584;
        container.setLayoutData(gd_container);
        
        GridLayout layout = new GridLayout();
        container.setLayout(layout);

        Label title = new Label(container, SWT.NONE);
        title.setText(Messages.getString("NewDataBindingDetailsPage.TEMPLATE_PROVIDERS"));
        title.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));

        mAllUses = createAllUsesTable(container);
    }

    private void createDataPanel(Composite parent)
    {
        SashForm container = new SashForm(parent, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.verticalSpacing = 1;
        layout.marginWidth = 0;
        container.setLayout(layout);

        // One listener for both editors, so a change to a source or a mapping re-colours the
        // provider rows.
        DataBindingModifiedListener modifyListener = new DataBindingModifiedListener()
        {
            public void dataBindingModified(DataBindingDefinition dataBinding)
            {
                checkProvidersDefined();
            }
            
            public void dataSourceModified(DataSourceDefinition dataSource)
            {
                checkProvidersDefined();
                
            }
        };
        
        mDataSourceEdit = new DataSourceListEditor(container, SWT.NONE, mResult);
        GridData layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        layoutData.widthHint = 274;
        mDataSourceEdit.setLayoutData(layoutData);
        mDataSourceEdit.addDataBindingModifiedListener(modifyListener);

        mDataMappingEdit = new DataMappingListEditor(container, SWT.NONE);
        mDataMappingEdit.addDataBindingModifiedListener(modifyListener);
        layoutData = new GridData(SWT.END, SWT.BEGINNING, true, false);
        layoutData.widthHint = 304;
        mDataMappingEdit.setLayoutData(layoutData);

        // Showing the selected source in the mapping editor keeps the two editors on the same
        // DataSourceDefinition.
        mDataSourceEdit.addSelectionListener(new DataSourceSelectionListener()
        {
            public void dataSourceSelected(DataSourceDefinition dataSource)
            {
                mDataMappingEdit.setData(dataSource);
            }
        });
    }

    private Table createAllUsesTable(Composite parent)
    {
        Table result = new Table(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION
                | SWT.HIDE_SELECTION);
        result.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        result.setBackground(result.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        return result;
    }

    private void templateChanged(String newValue)
    {
        // equals on the stored name means a repeated name, such as the page being shown again,
        // leaves the sources and the table untouched.
        if ( mTemplate != null && mTemplate.equals(newValue) )
        {
            return;
        }
        
        mTemplate = newValue;
        
        // Existing sources are dropped as soon as the name changes, even when the new name is
        // empty.
        mResult.removeDataSources();
        mDataSourceEdit.reload();
        
        if ( newValue == null || newValue.length() == 0 )
        {
            // The error is shown but the page stays completable.
            updateStatus(Messages.getString("NewDataBindingDetailsPage.SELECT_TEMPLATE"), true);
            return;
        }

        DocumentName templateName = DocumentName.fromPath(newValue);
        IDocumentResource template;
        // mUses and the rows are cleared together before loading, so a failed load leaves them
        // empty and still in step.
        mUses = new UsesData[0];
        
        mAllUses.removeAll();
        
        try
        {
            template = (IDocumentResource)mResourceProvider.loadResource(null, templateName, ResourceType.TEMPLATE);
        }
        catch (ResourceNotFoundException e)
        {
            // A missing template and an unreadable one get different messages; both end the update
            // with no providers listed.
            updateStatus(Messages.format("NewDataBindingDetailsPage.NON_EXISTING_TEMPLATE", newValue), true);
            return;
        }
        catch (ProviderException e)
        {
            updateStatus(Messages.format("NewDataBindingDetailsPage.CANNOT_READ_TEMPLATE", newValue), true);
            return;
        }

        try
        {
            updateUsesTable(template);
        }
        catch (IOException e)
        {
            updateStatus(Messages.format("NewDataBindingDetailsPage.CANNOT_READ_TEMPLATE", newValue), true);
            return;
        }

        // Defaults are created before the check so that the new sources already count as
        // generating their providers.
        updateStatus(null, true);
        createDefaultProviders();
        checkProvidersDefined();
    }

    private void updateUsesTable(IDocumentResource template) throws IOException
    {
        mAllUses.removeAll();
        // mUses is replaced by what DataBindingCompiler.readUses finds, and row i shows entry i's
        // provider view string.
        mUses = DataBindingCompiler.readUses(template);

        for (int i = 0; i < mUses.length; i++)
        {
            TableItem it = new TableItem(mAllUses, SWT.NONE);
            it.setText(mUses[i].getProvider().toViewString());
        }
    }

    private void createDefaultProviders()
    {
        // Only runs when mResult has no source at all, so any existing source blocks every
        // default.
        if ( !mResult.getDataSources().hasNext() )
        {
            for (int i = 0; i < mUses.length; i++)
            {
                VariableName provider = mUses[i].getProvider();
                // The source is named after the provider and gets the model resource twice joined
                // by a colon; a model resource "Orders" gives "Orders:Orders".
                DataSourceDefinition ds = new DataSourceDefinition(provider.toViewString(), mUses[i]
                        .getModelResource()
                        + ":" + mUses[i].getModelResource());
                mResult.addDataSource(ds);
                // Each default source gets one mapping with the provider name, an empty second
                // argument and the same "model:model" value.
                ds.addMapping(new DataMappingDefinition(provider.toViewString(), "", mUses[i].getModelResource()
                        + ":" + mUses[i].getModelResource()));
            }

            mDataSourceEdit.reload();
        }
    }

    private void checkProvidersDefined()
    {
        Color normalColor = mAllUses.getForeground();
        Font normalFont = mAllUses.getFont();
        Font italics = getItalicFont(normalFont);
        Color red = normalFont.getDevice().getSystemColor(SWT.COLOR_RED);
        
        for (int i = 0; i < mUses.length; i++)
        {
            VariableName provider = mUses[i].getProvider();
            // getItem(i) relies on the table holding at least mUses.length rows; SWT throws for an
            // index out of range.
            TableItem item = mAllUses.getItem(i);
            // Unmatched providers get the italic font and the system red; matched ones get back
            // the table's own font and foreground colour.
            if (!mResult.generatesProvider(provider) )
            {
                item.setFont(italics);
                item.setForeground(red);
            }
            else
            {
                item.setFont(normalFont);
                item.setForeground(normalColor);
            }
        }
    }

    private Font getItalicFont(Font normalFont)
    {
        if ( mItalicFont == null )
        {
            // Takes the first FontData of the table font and keeps its name and height with the
            // ITALIC style; later calls return the cached font whatever font they pass.
            FontData fontData = normalFont.getFontData()[0];
            mItalicFont = ResourceHelper.getFont(normalFont.getDevice(),
                    new FontData(fontData.getName(), fontData.getHeight(), SWT.ITALIC));
        }
        
        return mItalicFont;
    }

    private void updateStatus(String message, boolean canComplete)
    {
        setErrorMessage(message);
        // A null message clears the error; every call in this class passes true, so errors never
        // stop the page from completing.
        setPageComplete(canComplete);
    }

    DataBindingDefinition getResult()
    {
        return mResult;
    }
}
