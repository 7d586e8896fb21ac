/*
 * Wizard page for a new model file that adds a read-only combo of model types below the inherited
 * folder and file name fields. Each combo entry's index matches its position in MODEL_TYPES, and
 * typeComboUpdated turns the selected index back into mCurrentModelType. The page is complete only
 * when the base page is complete and a type is set. getCurrentModelType gives the chosen Part
 * class to the wizard.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class TonicModelPage extends SimpleNewFileWizardMainPage
{
    /**
     * Pairs a Part class with the suffix of its message key, so two entries can share a Part class
     * and differ only in their label.
     */
    static class ModelType
    {
        private final Class<? extends Part> mPartClass;

        private final String mKeySuffix;

        /**
         * Private, yet callable from the enclosing TonicModelPage, which uses it for the cell
         * entry; other code uses the one-argument form.
         */
        private ModelType(Class<? extends Part> partClass, String keySuffix)
        {
            mPartClass = partClass;
            mKeySuffix = keySuffix;
        }

        protected ModelType(Class<? extends Part> partClass)
        {
            this(partClass, null);
        }

        Class<? extends Part> getPartClass()
        {
            return mPartClass;
        }

        /**
         * Builds the label key. For example, DocumentPart gives TonicModelPage.DocumentPart, and
         * the cell entry gives TonicModelPage.CellPart.
         */
        String getMessageKey()
        {
            return "TonicModelPage."
                    + (mKeySuffix != null ? mKeySuffix : mPartClass.getSimpleName());
        }
    }

    /**
     * The list order defines the combo indices. ContainerPart appears twice, once under the
     * CellPart label, so both of those entries yield the same Part class.
     */
    private static List<ModelType> MODEL_TYPES = new ArrayList<ModelType>();
    static
    {
        MODEL_TYPES.add(new ModelType(DocumentPart.class));
        MODEL_TYPES.add(new ModelType(SectionPart.class));
        MODEL_TYPES.add(new ModelType(ContainerPart.class));
        MODEL_TYPES.add(new ModelType(ParPart.class));
        MODEL_TYPES.add(new ModelType(TablePart.class));
        MODEL_TYPES.add(new ModelType(RowPart.class));
        MODEL_TYPES.add(new ModelType(ContainerPart.class, "CellPart"));
    }

    /**
     * Index 2 selects the third entry, ContainerPart.
     */
    private static int DEFAULT_MODEL_TYPE_INDEX = 2;

    protected ModelType mCurrentModelType;

    public TonicModelPage(ISelection selection)
    {
        super(selection);
        setTitle(Messages.getString("TonicModelPage.PageTitle"));
        setDescription(Messages.getString("TonicModelPage.PageDesc"));
    }

    protected String getDefaultFileName()
    {
        return Messages.getString("TonicModelWizard.DefaultModelName");
    }

    protected String getExtension()
    {
        return "model";
    }

    public void createControl(Composite parent)
    {
        super.createControl(parent);
        Composite composite = (Composite) getControl();

        new Label(composite, SWT.NONE);
        Label label = new Label(composite, SWT.NONE);
        label.setText(Messages.getString("TonicModelPage.ModelType"));

        Combo cbType = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        initCombo(cbType);
    }

    protected void initCombo(Combo cbType)
    {
        cbType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        loadTypeCombo(cbType);

        cbType.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                typeComboUpdated(cbType);
            }
        });
    }

    private void loadTypeCombo(Combo cbType)
    {

        for (ModelType modelType : MODEL_TYPES)
        {
            cbType.add(Messages.getString(modelType.getMessageKey()));
        }

        // select does not fire a selection event, so typeComboUpdated is called directly to set
        // the initial type.
        cbType.select(DEFAULT_MODEL_TYPE_INDEX);
        typeComboUpdated(cbType);
    }

    public boolean isPageComplete()
    {
        if (super.isPageComplete() && mCurrentModelType != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Dereferences mCurrentModelType, so it needs a type to be set; isPageComplete checks that.
     */
    public Class<? extends Part> getCurrentModelType()
    {
        return mCurrentModelType.getPartClass();
    }

    private void typeComboUpdated(final Combo cbType)
    {
        int selectionIndex = cbType.getSelectionIndex();
        // An index of -1 means no selection and clears the type. updateButtons then refreshes the
        // wizard buttons through isPageComplete.
        mCurrentModelType = selectionIndex == -1 ? null : MODEL_TYPES.get(selectionIndex);
        getContainer().updateButtons();
    }
}
