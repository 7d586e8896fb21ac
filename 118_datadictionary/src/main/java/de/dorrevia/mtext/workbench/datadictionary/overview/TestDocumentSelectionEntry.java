package de.dorrevia.mtext.workbench.datadictionary.overview;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.editor.LoadingSourceContentEditorInput;
import de.dorrevia.mtext.workbench.common.editor.ScenarioLoadingSourceContentEditorInputConfiguration;
import de.dorrevia.mtext.workbench.common.editor.SourceContentProvider;
import de.dorrevia.mtext.workbench.common.editor.TestDocumentContentManager;
import de.dorrevia.mtext.workbench.common.property.DataBindingProperties;
import de.dorrevia.mtext.workbench.common.property.ModelProperties;
import de.dorrevia.mtext.workbench.common.property.ModelPropertyChangeListener;
import de.dorrevia.mtext.workbench.common.property.Scenario;
import de.dorrevia.mtext.workbench.common.property.ScenariosModel;
import de.dorrevia.mtext.workbench.common.swt.FileSelectionEntry;
import de.dorrevia.mtext.workbench.datadictionary.classic.Messages;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A composite which allows selecting a test document i.e. a file with
 * the extension 'mtx' and opening the selected file.
 * In addition it provides a combo box with available test scenarios
 * if the selected file is a data binding file.
 */
public final class TestDocumentSelectionEntry extends FileSelectionEntry {

	private final IFile mModelFile;
	private final WorkbenchResourceType[] mAllowedResourceTypes;

	private Combo mScenariosCombo;
	private List<Scenario> mTestScenarios;
	private ModelProperties mModelProperties;
	private DataBindingProperties mDataBindingProperties;
	/**
	 * The one listener instance is added to both property objects, so removing it in dispose and
	 * getScenarios detaches exactly what was attached.
	 */
	private ModelPropertyChangeListener mModelPropertyChangeListener =
			createModelPropertyChangeListener();

	/**
	 * Constructor.
	 * @param parent
	 * @param formToolkit
	 * @param modelFile
	 * 			the file of the DD model
	 * @param allowedResourceTypes
	 */
	public TestDocumentSelectionEntry(Composite parent,
			FormToolkit formToolkit,
			IFile modelFile,
			WorkbenchResourceType[] allowedResourceTypes) {
		super(parent, SWT.NONE, formToolkit,
				Messages.getString("Overview.TestDocumentLabel"), //$NON-NLS-1$
				"",
				".mtx");
		this.mModelFile = modelFile;
		this.mAllowedResourceTypes = allowedResourceTypes;
	}

	public void dispose() {
		// The listener is removed before release so no callback reaches a disposed entry. Nulling
		// the fields makes a second dispose do nothing.
		if (this.mModelProperties != null) {
			this.mModelProperties.removeModelPropertyChangeListener(
					this.mModelPropertyChangeListener);
			this.mModelProperties.release();
			this.mModelProperties = null;
		}
		if (this.mDataBindingProperties != null) {
			this.mDataBindingProperties.removeModelPropertyChangeListener(
					this.mModelPropertyChangeListener);
			this.mDataBindingProperties.release();
			this.mDataBindingProperties = null;
		}
	}

	@Override
	protected void createControls() {
		super.createControls();

		FormToolkit formToolkit = this.getFormToolkit();
		Composite parent = this.getParent();

		// Without a toolkit a plain SWT label is used. Otherwise the toolkit creates it so it
		// matches the form styling.
		if (formToolkit == null) {
			Label scenariosLabel = new Label(parent, SWT.NONE);
			scenariosLabel.setText(Messages.getString(
					"TestDocumentSelectionEntry.ScenarioCaption"));
		} else {
			formToolkit.createLabel(parent, Messages.getString(
					"TestDocumentSelectionEntry.ScenarioCaption"));
		}

		this.mScenariosCombo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
		this.mScenariosCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.mScenariosCombo.addSelectionListener(new SelectionListener() {
			// A null name clears the configured scenario in the model properties.
			@Override public void widgetSelected(SelectionEvent e) {
				Scenario selectedScenario = getSelectedScenario();
				// Use null if no scenario is selected
				setConfiguredScenarioName(selectedScenario == null
						? null
						: selectedScenario.getName());
			}
			// Pressing Enter in the combo is handled like a normal selection.
			@Override public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
	}

	protected ResourceTypeFileDialogFilter createResourceTypeFileDialogFilter() {
		return new ResourceTypeFileDialogFilter(this.mModelFile.getProject(),
				true,
				this.mAllowedResourceTypes);
	}

	protected String getWizardId() {
		return "de.dorrevia.tools.mtext.doceditor.wizards.DocEditorNewWizard";
	}

	protected String getOpenEditorId() {
		return "de.dorrevia.mtext.workbench.doceditor.editors.DocumentEditor";
	}

	@Override
	protected IEditorInput createEditorInput() throws MTextException {
		IEditorInput editorInput;
		IFile file = this.getSelectedFile();
		if (file != null &&
				WorkbenchResourceType.DOCUMENT_DATA_BINDING.equals(
						WorkbenchResourceType.getResourceType(file))) {
			// If the selected file is a data binding file we create
			// a source content editor input for the active test scenario (if
			// any is selected) in order to open the document within the
			// selected scenario.
			IProject project = file.getProject();
			// The editor target keeps the data binding file's path with its extension replaced,
			// e.g. "docs/letter.abc" becomes "docs/letter.mtxz".
			IFile targetFile = project.getFile(file.getProjectRelativePath().
					removeFileExtension().addFileExtension("mtxz"));
			ScenariosModel scenariosModel = this.getScenarios(file);
			List<Scenario> testScenarios = scenariosModel.getAvailableScenarios();
			// Check if the selected scenario (if any) is valid, i.e. is available
			// in the current data binding file.
			Scenario testActiveScenario = this.getSelectedScenario();
			// The combo selection may belong to a previously shown data binding file. A scenario
			// missing from this file's list is dropped so the file's own active scenario is used.
			if (testActiveScenario != null && !testScenarios.contains(testActiveScenario)) {
				testActiveScenario = null;
			}
			// If no test scenario is active (or the active scenario is invalid)
			// we use the scenario configured in the data binding file
			if (testActiveScenario == null) {
				testActiveScenario = scenariosModel.getActiveScenario();
			}
			SourceContentProvider scProvider = TestDocumentContentManager.
					getInstance().createSourceContentProvider(file);
			try {
				scProvider.createSourceContent(CommonPlugin.
						getWorkbenchResourceProvider(), testActiveScenario);
			} catch (CoreException e) {
				CommonPlugin.errorMessage(this.getClass(),
						Messages.getString("TestDocumentSelectionEntry.ERROR_TITLE"),
						e.getLocalizedMessage(), e.getStatus());
				// The error was already shown to the user, so the exception carries no message.
				throw new MTextException();
			} // end of catch
			String title = Messages.format(
					"TestDocumentSelectionEntry.DocumentEditorTestDataBindingTitle",
					this.getSelectedFile().getName());
			ScenarioLoadingSourceContentEditorInputConfiguration
					loadingSourceContentEditorInputConfiguration =
							new ScenarioLoadingSourceContentEditorInputConfiguration(
									testActiveScenario, testScenarios);
			editorInput = new LoadingSourceContentEditorInput(scProvider,
					targetFile, title, loadingSourceContentEditorInputConfiguration);
		} else {
			editorInput = super.createEditorInput();
		}
		return editorInput;
	}

	/**
	 * Returns the test scenarios available for the given file. This method loads
	 * the data binding of the given file and gathers the test scenarios defined
	 * in the data binding file.
	 * @param file
	 * @return
	 */
	protected ScenariosModel getScenarios(IFile file) {
		// Only one DataBindingProperties is held at a time. The same file reuses it. Another file
		// first loses the listener and is released, so no stale file keeps notifying this entry.
		if (this.mDataBindingProperties != null) {
			if (file.equals(this.mDataBindingProperties.getModelFile())) {
				return new ScenariosModel(this.mDataBindingProperties);
			} else {
				this.mDataBindingProperties.removeModelPropertyChangeListener(
						this.mModelPropertyChangeListener);
				this.mDataBindingProperties.release();
				this.mDataBindingProperties = null;
			} // end of else
		} // end of if
		// Each instance obtained here is released once, either when another file is chosen or in
		// dispose.
		this.mDataBindingProperties = DataBindingProperties.getDataBindingProperties(file);
		// Load failures are only logged. The listener is still attached, and the scenarios model
		// is built from whatever state the properties have.
		try {
			this.mDataBindingProperties.load(new NullProgressMonitor());
		} catch (CoreException e) {
			CommonPlugin.logError(this.getClass(), "Error loading test scenarios of "
					+ file + ". " + e.getMessage());
		} catch (IOException e) {
			CommonPlugin.logError(this.getClass(), "Error loading test scenarios of "
					+ file + ". " + e.getMessage());
		}
		this.mDataBindingProperties.addModelPropertyChangeListener(
				this.mModelPropertyChangeListener);
		ScenariosModel scenariosModel = new ScenariosModel(this.mDataBindingProperties);
		return scenariosModel;
	}

	/**
	 * Creates and returns a {@link ModelPropertyChangeListener} which
	 * reloads the scenarios on any property change or reload.
	 * @return
	 */
	protected ModelPropertyChangeListener createModelPropertyChangeListener() {
		return new ModelPropertyChangeListener() {
			@Override
			public void propertyChange(String propertyName, String value,
					String oldValue) {
				reloadScenarios(false);
			}
			@Override
			public void reloaded() {
				reloadScenarios(false);
			}
		};
	}

	@Override
	protected void fireFileSelectionChanged() {
		// Every file change also rebuilds the scenario combo for the new file.
		super.fireFileSelectionChanged();
		this.reloadScenarios(true);
	}

	/**
	 * Reloads the scenario combo box.
	 * @param databindingChanged
	 * 			true if called because the selected file changed
	 */
	protected void reloadScenarios(boolean databindingChanged) {
		// Clearing first means a missing file or one that is not a data binding leaves the combo
		// empty, which disables it below.
		this.mScenariosCombo.removeAll();
		IFile file = this.getSelectedFile();
		if (file != null && file.exists() &&
				WorkbenchResourceType.DOCUMENT_DATA_BINDING.equals(
						WorkbenchResourceType.getResourceType(file))) {
			ScenariosModel scenariosModel = this.getScenarios(file);
			Scenario selectedScenario = scenariosModel.getSelectedScenario();
			String selected = null;
			// Prefer the scenario configured in the model properties
			selected = this.getConfiguredScenarioName();
			if (selected == null && selectedScenario != null) {
				selected = selectedScenario.getName();
			}
			this.mTestScenarios = scenariosModel.getAvailableScenarios();
			// Sorting fixes the order of mTestScenarios. Combo item i is added from element i
			// below, and getSelectedScenario maps combo index to list index by this same order.
			Collections.sort(mTestScenarios, new Comparator() {
				Comparator lexical = UI.getInstance().getLexicalComparator();
				@Override
				public int compare(Object o1, Object o2) {
					Scenario s1 = (Scenario) o1;
					Scenario s2 = (Scenario) o2;
					return lexical.compare(s1.getLabel(), s2.getLabel());
				}
			});
			int idx = -1;
			int sizei = this.mTestScenarios.size();
			for (int i = 0; i < sizei; i++) {
				Scenario scenario = this.mTestScenarios.get(i);
				String label = scenario.getLabel();
				// An empty label only changes the displayed text. Matching against the selected
				// name still uses the scenario name.
				if (StringUtilities.isEmpty(label)) {
					label = Messages.getString(
							"TestDocumentSelectionEntry.DefaultScenarioValue");
				}
				this.mScenariosCombo.add(label);
				// If several scenarios share the selected name, the last one in sorted order is
				// selected.
				if (selected != null && selected.equals(scenario.getName())) {
					idx = i;
				}
			}
			// With no match the combo stays unselected, and getSelectedScenario returns null.
			if (idx > -1) {
				this.mScenariosCombo.select(idx);
			}
		} // end of if
		this.mScenariosCombo.setEnabled(this.mScenariosCombo.getItemCount() > 0);
	}

	/**
	 * Returns the name of the configured test scenario in the model
	 * properties.
	 * @return
	 */
	protected String getConfiguredScenarioName() {
		this.loadModelProperties();
		return (this.mModelProperties == null) ? null : this.mModelProperties.
				getTestScenarioName();
	}

	/**
	 * Set the name of the configured test scenario in the model
	 * properties.
	 * @param name
	 */
	private void setConfiguredScenarioName(String name) {
		this.loadModelProperties();

		if (this.mModelProperties != null) {
			// Set the active scenario
			this.mModelProperties.setTestScenarioName(name);
		}

		// Notify listeners without reloading the scenarios
		super.fireFileSelectionChanged();
	}

	/**
	 * Loads the properties of the model file.
	 */
	protected void loadModelProperties() {
		// Model properties are loaded once and reused by every later get or set of the scenario
		// name.
		if (this.mModelProperties == null) {
			this.mModelProperties = ModelProperties.getModelProperties(this.mModelFile);
			try {
				// Load model properties
				this.mModelProperties.load(new NullProgressMonitor());

				this.mModelProperties.addModelPropertyChangeListener(
						this.mModelPropertyChangeListener);
			} catch (CoreException e) {
				CommonPlugin.logError(this.getClass(), "Error loading properties of "
						+ this.mModelFile + ". " + e.getMessage());
			} catch (IOException e) {
				CommonPlugin.logError(this.getClass(), "Error loading properties of "
						+ this.mModelFile + ". " + e.getMessage());
			}
		}
	}

	/**
	 * Return the selected {@link Scenario test scenario} in the context of the
	 * selected data binding file or null if there is no selected scenario or
	 * no scenarios are available.
	 * @return
	 * 			null if there is no scenario selected
	 */
	public Scenario getSelectedScenario() {
		int selectionIndex = this.mScenariosCombo.getSelectionIndex();
		// mTestScenarios is null until a data binding file has been shown. An empty combo reports
		// index -1, so a stale list is never read.
		if (this.mTestScenarios != null &&
				selectionIndex >= 0 &&
				selectionIndex < this.mTestScenarios.size()) {
			return this.mTestScenarios.get(selectionIndex);
		} else {
			return null;
		}
	}
}
