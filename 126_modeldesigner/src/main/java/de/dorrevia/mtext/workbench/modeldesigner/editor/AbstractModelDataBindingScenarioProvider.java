/*
 * Supplies the data binding panel with scenarios taken from the test document configured in a
 * model editor's properties. getScenariosModel builds a ScenariosModel lazily: it reads the
 * ModelProperties from the subclass's source editor, and only when the test document is a document
 * data binding resource does it load that file's DataBindingProperties and wrap them. The built
 * model is cached in mScenariosModel and handed to the subclass through setScenariosModel. reset
 * clears the cache and the serial flag, so the next query rebuilds the model.
 * getAvailableScenarios and getActiveScenario both go through the lazy getter, and
 * mModelProperties is only assigned once that getter reaches a source editor.
 */
package de.dorrevia.mtext.workbench.modeldesigner.editor;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.editor.MTextSourceEditor;
import de.dorrevia.mtext.workbench.common.property.DataBindingProperties;
import de.dorrevia.mtext.workbench.common.property.ModelProperties;
import de.dorrevia.mtext.workbench.common.property.Scenario;
import de.dorrevia.mtext.workbench.common.property.ScenariosModel;
import de.dorrevia.mtext.workbench.databinding.views.AbstractDataBindingScenarioProvider;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * Provides test and available scenarios for model based editors.
 *
 */
public abstract class AbstractModelDataBindingScenarioProvider extends
                                                              AbstractDataBindingScenarioProvider
{
    /** the model properties. */
    protected ModelProperties mModelProperties;
    /**
     * true = if the document data binding has a serial element, otherwise
     * false.
     */
    protected Boolean mHasSerial = null;
    /** contains the available scenarios and the test scenario. */
    protected ScenariosModel mScenariosModel = null;

    /**
     * Sets the internal scenario model.
     *
     * @param pScenariosModel
     *            the scenariosModel to set.
     */
    protected abstract void setScenariosModel(ScenariosModel pScenariosModel);

    /**
     * Provides access to the source editor.
     *
     * @return the source editor
     */
    protected abstract MTextSourceEditor getSourceEditor();

    /** {@inheritDoc} */
    public List<Scenario> getAvailableScenarios()
    {
        // Falls back to an empty list so callers can iterate without a null check when no scenario
        // model can be built.
        List<Scenario> result = Collections.EMPTY_LIST;
        ScenariosModel scenariosModel = this.getScenariosModel();
        if (scenariosModel != null)
        {
            result = scenariosModel.getAvailableScenarios();
        }
        return result;
    }

    /** {@inheritDoc} */
    public Scenario getActiveScenario()
    {
        // Stays null when no scenario model exists, for example when there is no source editor or
        // the test document is not a data binding.
        Scenario result = null;
        ScenariosModel scenariosModel = this.getScenariosModel();
        if (scenariosModel != null)
        {
            // A null test scenario name is mapped to the empty string before the lookup, so
            // getScenario is never called with null.
            String testScenarioName = mModelProperties.getTestScenarioName();
            result = scenariosModel.getScenario(testScenarioName == null ? ""
                    : testScenarioName);
        }
        return result;
    }


    /** {@inheritDoc} */
    public void reset()
    {
        // Clearing both fields makes the next getScenariosModel call reload the data binding
        // properties. hasSerial reports null until something sets the flag again.
        mHasSerial = null;
        mScenariosModel = null;
    }

    /** {@inheritDoc} */
    public Boolean hasSerial()
    {
        // The flag has three states, with null meaning undetermined since the last reset; this
        // class itself only ever assigns null.
        return mHasSerial;
    }

    /**
     * Provides access to the scenario model. If the instance has already been
     * initialized the returned model is returned otherwise it will be
     * initialized first.
     *
     * @return the scenario model or null if it is not available.
     */
    protected ScenariosModel getScenariosModel()
    {
        // The model is built only while the cache is empty; once it is set, later calls return the
        // same instance until reset.
        if (mScenariosModel == null)
        {
            MTextSourceEditor sourceEditor = getSourceEditor();
            if (sourceEditor != null)
            {
                // The cast requires the source editor's resource properties to be ModelProperties;
                // the assignment also supplies getActiveScenario with the properties it reads.
                mModelProperties = (ModelProperties) sourceEditor
                        .getResourceProperties();
                IFile testDocumentFile = mModelProperties
                        .getTestDocumentFile();
                if (testDocumentFile != null)
                {
                    WorkbenchResourceType resourceType = WorkbenchResourceType
                            .getResourceType(testDocumentFile);
                    // Only document data binding files yield a model. For any other resource type
                    // the cache stays null and the build is attempted again on the next call.
                    if (WorkbenchResourceType.DOCUMENT_DATA_BINDING
                            .equals(resourceType))
                    {
                        DataBindingProperties dataBindingProperties = DataBindingProperties
                                .getDataBindingProperties(testDocumentFile);
                        try
                        {
                            // A load failure is only logged, and the model is still created from
                            // whatever the properties hold, so callers receive a model rather than
                            // null.
                            dataBindingProperties.load(null);
                        }
                        catch (CoreException e)
                        {
                            CommonPlugin.logError(getClass(),
                                                  "Error saving data binding properties for "
                                                          + testDocumentFile,
                                                  e);
                        }
                        catch (IOException e)
                        {
                            CommonPlugin.logError(getClass(),
                                                  "Error saving data binding properties for "
                                                          + testDocumentFile,
                                                  e);
                        }
                        mScenariosModel = new ScenariosModel(
                                dataBindingProperties);
                        // The subclass hook receives the model once, at the moment it is built,
                        // not on every cached return.
                        setScenariosModel(mScenariosModel);
                    }
                }
            }
        }
        return mScenariosModel;
    }
}
