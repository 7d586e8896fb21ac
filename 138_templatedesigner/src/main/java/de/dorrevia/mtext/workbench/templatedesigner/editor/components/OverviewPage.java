/*
 * Builds the template designer's overview page, a two-pane form for a template file. The left pane
 * holds a test data binding selector and the inherited testing, scenario, data source, embedded
 * object and parameter sections. The right pane shows editable data binding properties (title,
 * icon, image, description, regression test flag) and a tree of the models the template
 * references. Edits in the property fields go through the undo/redo operations object and mark the
 * editor dirty. Programmatic reloads set mInternalChange so they create no operations. Index
 * changes, template property changes and file selection changes all lead back into refresh, which
 * rebuilds the page's state on the UI thread.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.components;

import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.property.DataBindingProperties;
import de.dorrevia.mtext.workbench.common.property.FileDialogCellEditor;
import de.dorrevia.mtext.workbench.common.property.ICellEditorFactory;
import de.dorrevia.mtext.workbench.common.property.ModelPropertyChangeListener;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyCellEditor;
import de.dorrevia.mtext.workbench.common.property.TemplateProperties;
import de.dorrevia.mtext.workbench.common.property.TextDialogCellEditor;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.swt.FileSelectionChangeListener;
import de.dorrevia.mtext.workbench.common.swt.FileSelectionEntry;
import de.dorrevia.mtext.workbench.common.swt.ModelTreeComposite;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.util.DataBindingFactory;
import de.dorrevia.mtext.workbench.common.util.TextLimitation;
import de.dorrevia.mtext.workbench.databinding.editors.databinding.AbstractTestDataBindingComposite;
import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;
import de.dorrevia.mtext.workbench.datadictionary.indexer.IndexChangeListener;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.DataSourceSelectionComposite;
import de.dorrevia.mtext.workbench.datamapping.util.DataBindingHelper;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.editor.ICommonEditorOperationsExtension;
import de.dorrevia.mtext.workbench.templatedesigner.editor.TemplateDesignerEditor;
import de.dorrevia.mtext.workbench.templatedesigner.editor.TemplateDesignerUndoRedoOperations;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.operations.IWorkbenchOperationSupport;

/**
 * The page uses a resource provider that hands the editor's in-memory data binding definition to
 * test runs. It also implements the editor operations extension so the undo/redo actions and dirty
 * marking reach the data binding helper.
 */
public class OverviewPage extends AbstractTestDataBindingComposite
		implements ICommonEditorOperationsExtension
{
	private SashForm mSashForm;
	private IFile mFile;
	private TemplateProperties mTemplateProperties;
	private Composite mTestingBodyComposite;
	private FileSelectionEntry mTestDataBindingEdit;
	private IndexChangeListener mIndexChangeListener;
	private ModelTreeComposite mUsedModelsComposite;
	private Composite mLeftPart;
	/**
	 * Package-visible so the anonymous listeners and the undo/redo operations can reach the owning
	 * editor.
	 */
	TemplateDesignerEditor mEditor;
	/**
	 * While true, the modify listeners on the four property fields neither record undo operations
	 * nor re-check dirtiness. reloadDataBindingProperties and disableUndoManagement set it.
	 */
	boolean mInternalChange;
	/**
	 * The icon and image fields are typed as TextDialogCellEditor so that either a plain file
	 * dialog editor or a translatable resource-bundle editor can be assigned, depending on
	 * m_SkipLanguageDialog.
	 */
	ResourceBundleStringPropertyCellEditor mDBTitle;
	TextDialogCellEditor mDBIcon;
	TextDialogCellEditor mDBImage;
	ResourceBundleStringPropertyCellEditor mDBDescription;

	/**
	 * Wraps the base resource provider; its mDataBindingFile is kept in step with the selected
	 * test data binding file by refreshDataBindingTestProperties.
	 */
	private DataBindingResourceProvider mDataBindingResourceProvider;
	
	/**
	 * Last test data binding file read from the selector. It is touched on selection and on
	 * dispose, and it decides which properties the regression test checkbox writes to.
	 */
	protected IFile mSelectedDataBindingFile;
	/**
	 * Base provider returned by the superclass; kept so dispose can undecorate it again.
	 */
	private IResourceProvider mDecoratedResourceProvider;
	private IDocumentListener mDataBindingListener;
	/**
	 * When true, the next load of the selected data binding document returns the stored resource
	 * unchanged, without the editor's in-memory definition. loadResource clears it after that one
	 * load.
	 */
	private boolean mDataBindingChanged;
	private ScrolledComposite mScrolledComposite;
	/**
	 * True when the data binding document has no connected translations, or they could not be
	 * read; the icon and image fields then use a plain image file dialog instead of the
	 * language-aware editor.
	 */
	private boolean m_SkipLanguageDialog;
	private ModelPropertyChangeListener mPropertyChangeListener;

	/**
	 * Order matters here. The undo context must exist before the operations object is built.
	 * mFormToolkit must be set before initialize builds the form. initialize creates
	 * mPropertyChangeListener, which is registered only afterwards. The final refresh fills all
	 * widgets from the current files and properties.
	 */
	public OverviewPage(Composite parent, int style, IFile file, TemplateDesignerEditor editor) 
	{
		// No resource name is passed to the superclass here; the page supplies its own resource
		// provider through createResourceProvider.
		super(parent, style, null);
		mFile = file;
		mEditor = editor;
		mTemplateProperties = editor.getTemplateProperties();
		createUndoRedoActionsSupport();
		mOperations = new TemplateDesignerUndoRedoOperations(this, mEditor.getDataBindingHelper());
		mFormToolkit = getFormToolkit();
		initialize();
		mTemplateProperties.addModelPropertyChangeListener(mPropertyChangeListener);
		refresh();
	}

	/**
	 * Creates both listeners and the form. The index listener skips refreshes while the data
	 * binding helper is updating its buffer, so a write by the helper itself does not trigger a
	 * full page refresh.
	 */
	private void initialize() 
	{
		setLayout(new GridLayout());
		mPropertyChangeListener = new ModelPropertyChangeListener() 
		{
			@Override
			public void reloaded() {
				onTemplatePropertiesChanged();
			}
			
			@Override
			public void propertyChange(String propertyName, String value, String oldValue) {
				onTemplatePropertiesChanged();
			}
		};
		createForm();
		initScenarios();
		// Registered on the global data dictionary indexer; dispose removes it again, otherwise
		// the indexer would keep calling refresh on a disposed page.
		mIndexChangeListener = new IndexChangeListener() 
		{
			@Override
			public void indexChanged() 
			{
				if ( !mEditor.getDataBindingHelper().isUpdatingBuffer() )
					refresh();
			}
		};
		DataDictionary.getDefault().getIndexer().addIndexChangeListener(mIndexChangeListener);
		contributeToToolbar();
	}

	/**
	 * Creates the top form with a gradient title background from H_GRADIENT_END to
	 * H_GRADIENT_START across 100 percent of the height. All further content goes into the form
	 * body.
	 */
	private void createForm() 
	{
		// layout and configure the topform
		GridLayout gridLayout = new GridLayout();
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalIndent = 0;
		gridData.verticalIndent = 0;
		// create the topform
		mForm = mFormToolkit.createForm(this);
		mForm.setLayoutData(gridData);
		mForm.getBody().setLayout(gridLayout);
		mForm.setText(Messages.getString("TemplateContentEditorTitle"));
		FormColors colors = mFormToolkit.getColors();
		Color top = colors.getColor(IFormColors.H_GRADIENT_END);
		Color bot = colors.getColor(IFormColors.H_GRADIENT_START);
		mForm.setTextBackground(new Color[] { top, bot }, new int[] { 100 },
				true);
		createMainSashForm(mForm.getBody());
	}

	/**
	 * The left part must be created before the right part, because the data binding properties
	 * section reads the selected file from mTestDataBindingEdit, which the left part creates. Both
	 * panes start at equal width (weights 50/50).
	 */
	private void createMainSashForm(Composite parent) 
	{
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		GridLayout gridLayout = new GridLayout(2, false);
		SWTUtils.resetMarginsGridLayout(gridLayout);
		mSashForm = new SashForm(parent, SWT.HORIZONTAL | SWT.SMOOTH);
		mSashForm.setLayout(gridLayout);
		mSashForm.setLayoutData(gridData);
		mFormToolkit.adapt(mSashForm);
		createLeftSashFormPart(mSashForm);
		createRightSashFormPart(mSashForm);
		mSashForm.setWeights(new int[]{ 50, 50 });
	}

	/**
	 * The left column sits in a vertically scrolling composite. Its minimum height is set to the
	 * content's preferred height, so a scrollbar appears instead of squeezing the sections when
	 * the pane is shorter.
	 */
	private void createLeftSashFormPart(SashForm sashForm) 
	{
		mScrolledComposite = new ScrolledComposite(sashForm, SWT.V_SCROLL);
		mScrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mScrolledComposite.setExpandHorizontal(true);
		mScrolledComposite.setExpandVertical(true);
		mLeftPart = mFormToolkit.createComposite(mScrolledComposite);
		mLeftPart.setLayout(new GridLayout());
		mLeftPart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mScrolledComposite.setContent(mLeftPart);
		
		createTestingComposite(mLeftPart);
		createTestLink(mLeftPart);
		createScenariosComposite(mLeftPart);
		
		createDataSourcesComposite(mLeftPart);
		createEmbeddedObjectsComposite(mLeftPart);
		createParametersComposite(mLeftPart);

		mScrolledComposite.setMinHeight(mLeftPart.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y);
		sashForm.layout(true, true);
	}
	
	/**
	 * Re-lays out the whole sash form first, then resets the scroll minimum to the new preferred
	 * height of the content. It runs after the test sections change size.
	 */
	private void layoutScrolledComposite()
	{
		mSashForm.layout(true, true);
		int height = ((Composite)mScrolledComposite.getContent()).computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		mScrolledComposite.setMinHeight(height);
	}

	private void createRightSashFormPart(SashForm sashForm) 
	{
		Composite rightPart = mFormToolkit.createComposite(sashForm);
		rightPart.setLayout(new GridLayout());
		createDataBindingProperties(rightPart);
		createUsedModels(rightPart);
	}

	/**
	 * Builds the data binding property editors. The translations found for the selected data
	 * binding document decide whether icon and image use the language-aware editor. If no file is
	 * selected, docName stays null and is passed as such to the helper and to the cell editors.
	 * The field values themselves are filled by reloadDataBindingProperties at the end.
	 */
	private void createDataBindingProperties(Composite parent) 
	{
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		FormToolkit formToolkit = getFormToolkit();
		Composite composite = SWTUtils.createSection(parent, formToolkit, 
				Messages.getString("TemplateDesignerEditor.OverviewPage.DATA_BINDING_PROPERTIES"), 
				Section.TITLE_BAR, layoutData);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		final DataBindingHelper dataBindingHelper = mEditor.getDataBindingHelper();

		Label titleLabel = new Label(composite, SWT.NONE);
		titleLabel.setText(Messages.getString("TemplateDesignerEditor.OverviewPage.TITLE"));
		titleLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		IFile dbFile = getDataBindingFile();
		DocumentName docName = null;
		if ( dbFile != null )
			docName = DocumentName.fromResourceName("\\" + dbFile.getFullPath().toString()); 
		List<Locale> translations = null; 
		try
		{
			translations = dataBindingHelper.getConnectedTranslations(docName);
		}
		catch ( Exception ex )
		{
			// Ignored: the fields are then edited without the language dialog
		}
		// An empty or unavailable translation list leads to the plain file dialog editors for icon
		// and image; any non-empty list switches both to the translatable editor below.
		if ( translations != null && translations.size() > 0 )
			m_SkipLanguageDialog = false;
		else
			m_SkipLanguageDialog = true;
		// Used by the translatable icon and image editors to create the per-language value editor,
		// restricted to image resources.
		ICellEditorFactory imageFileCellEditorFactory = new ICellEditorFactory()
		{
			final WorkbenchResourceType allowedType = WorkbenchResourceType.IMAGE;

			@Override
			public CellEditor createCellEditor(Composite comp) 
			{
				return new FileDialogCellEditor(
						comp, new WorkbenchResourceType[] { allowedType }, false, true, true);
			}
		};
		mDBTitle = new ResourceBundleStringPropertyCellEditor(composite, SWT.BORDER, docName, 
				dataBindingHelper.new TitleTranslationKeyProvider(), 
				false)
		{
			// Each property editor overrides deactivate with an empty body so the cell editor
			// control stays shown as a permanent form field instead of closing as it would in a
			// table cell.
			public void deactivate()
			{
				// Keep the editor active
			}
		};
		Control titleControl = mDBTitle.getControl();
		titleControl.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		titleControl.setVisible(true);
		mDBTitle.getTextControl().addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				// User edits become undoable title operations. Programmatic changes
				// (mInternalChange true) pass silently.
				if ( !mInternalChange && dataBindingHelper != null )
				{
					String textFieldValue = getTextFieldValue(mDBTitle);
					mOperations.doModifyDBTitleAction(mDBTitle, textFieldValue);
					mEditor.checkDirty();
				}
			}
		}

				);
		// Limit is 128 minus the 10 characters of "%Label0001" plus 1, that is 119 characters for
		// the title.
		new TextLimitation(mDBTitle.getTextControl(), 
				128-"%Label0001".length() + 1).activateLimitation();

		Label iconLabel = new Label(composite, SWT.NONE);
		iconLabel.setText(Messages.getString("TemplateDesignerEditor.OverviewPage.ICON"));
		iconLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// Same choice as for the image field below: plain image file dialog without translations,
		// resource-bundle editor with the image file factory otherwise.
		if ( m_SkipLanguageDialog )
		{
			mDBIcon = new FileDialogCellEditor(
					composite, SWT.BORDER, new WorkbenchResourceType[]{ WorkbenchResourceType.IMAGE }, false, true, false, false)
			{
				public void deactivate()
				{
					// Keep the editor active
				}
			};
		}
		else
		{
			mDBIcon = new ResourceBundleStringPropertyCellEditor(composite, SWT.BORDER, docName, 
					dataBindingHelper.new IconTranslationKeyProvider(), imageFileCellEditorFactory, 
					false)
			{
				public void deactivate()
				{
					// Keep the editor active
				}
			};
		}
		Control iconControl = mDBIcon.getControl();
		iconControl.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		iconControl.setVisible(true);
		mDBIcon.getTextControl().addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				if ( !mInternalChange && dataBindingHelper != null )
				{
					String textFieldValue = getTextFieldValue(mDBIcon);
					mOperations.doModifyDBIconAction(mDBIcon, textFieldValue);
					mEditor.checkDirty();
				}
			}
		}

				);
		
		Label imageLabel = new Label(composite, SWT.NONE);
		imageLabel.setText(Messages.getString("TemplateDesignerEditor.OverviewPage.IMAGE"));
		imageLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		if ( m_SkipLanguageDialog )
		{
			mDBImage = new FileDialogCellEditor(
					composite, SWT.BORDER, new WorkbenchResourceType[]{ WorkbenchResourceType.IMAGE }, false, true, false, false)
			{
				public void deactivate()
				{
					// Keep the editor active
				}
			};
		}
		else
		{
			mDBImage = new ResourceBundleStringPropertyCellEditor(composite, SWT.BORDER, docName, 
					dataBindingHelper.new ImageTranslationKeyProvider(), imageFileCellEditorFactory, 
					false)
			{
				public void deactivate()
				{
					// Keep the editor active
				}
			};
		}
		Control imageControl = mDBImage.getControl();
		imageControl.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		imageControl.setVisible(true);
		mDBImage.getTextControl().addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				if ( !mInternalChange && dataBindingHelper != null )
				{
					String textFieldValue = getTextFieldValue(mDBImage);
					mOperations.doModifyDBImageAction(mDBImage, textFieldValue);
					mEditor.checkDirty();
				}
			}
		}

				);
		
		// Description field; like the title it is always the translatable editor, regardless of
		// m_SkipLanguageDialog.
		Label dscLabel = new Label(composite, SWT.NONE);
		dscLabel.setText(Messages.getString("TemplateDesignerEditor.OverviewPage.Description"));
		dscLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		mDBDescription = new ResourceBundleStringPropertyCellEditor(composite, SWT.BORDER, docName, 
				dataBindingHelper.new DescriptionTranslationKeyProvider(), 
				false)
		{
			public void deactivate()
			{
				// Keep the editor active
			}
		};
		Text dscControl = mDBDescription.getTextControl();
		dscControl.setVisible(true);
		dscControl.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		dscControl.addModifyListener( new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				if ( !mInternalChange && dataBindingHelper != null )
				{
					String textFieldValue = getTextFieldValue(mDBDescription);
					mOperations.doModifyDBDescriptionAction(mDBDescription, textFieldValue);
					mEditor.checkDirty();
				}
			}
		}

				);
		// Spans both grid columns. The initial state comes from the properties of the file
		// selected when the page is built. A load error is only logged, and the box then shows
		// whatever isForRegTest returns.
		final Button regTestCheckBox  =  new Button( composite, SWT.CHECK  );
		regTestCheckBox.setText(Messages.getString("TemplateDesignerEditor.OverviewPage.RegressionTest"));
		GridData regTestGridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		regTestGridData.horizontalSpan=2;
		regTestCheckBox.setLayoutData(regTestGridData);
		mSelectedDataBindingFile = mTestDataBindingEdit.getSelectedFile();
		DataBindingProperties dataBindingProperties = DataBindingProperties.getDataBindingProperties(mSelectedDataBindingFile);
		try {
			dataBindingProperties.load(null);
		} catch (CoreException | IOException e) {
			CommonPlugin.logError(OverviewPage.class, e.toString());
		}
		regTestCheckBox.setSelection(dataBindingProperties.isForRegTest());
		regTestCheckBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				// Looks the properties up again at click time, so the flag goes to the file
				// selected now, which refreshDataBindingTestProperties may have changed since
				// creation.
				DataBindingProperties dataBindingPropertiesSel = DataBindingProperties.getDataBindingProperties(mSelectedDataBindingFile);
				dataBindingPropertiesSel.setForRegTest(regTestCheckBox.getSelection());
			}
		});

		// Limit is 254 minus 10 plus 1, that is 245 characters for the description.
		new TextLimitation(mDBDescription.getTextControl(), 
				254-"%Label0004".length() + 1).activateLimitation();;
				// Fills the four fields once now that they all exist.
				reloadDataBindingProperties();
	}

	private void createUsedModels(Composite parent)
	{
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		Composite usedModelsComposite = SWTUtils.createSection(parent, getFormToolkit(), 
				Messages.getString("TemplateDesignerEditor.OverviewPage.USED_MODELS_TITLE"), 
				Section.TITLE_BAR, layoutData);
		usedModelsComposite.setLayout(new GridLayout());
		usedModelsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Tree of model files referenced by the template. Children are loaded lazily through the
		// indexer, relative to the template's project folder.
		mUsedModelsComposite = new ModelTreeComposite(usedModelsComposite, SWT.NONE, getFormToolkit())
		{
			@Override
			public ILazyTreeContentProvider createContentProvider()
			{
				return new ModelsContentProvider()
				{
					@Override
					public List<IFile> loadModels(IFile model)
					{
						FolderName base = FolderName.fromProjectName(mFile.getProject().getName());
						return DataDictionary.getDefault().getIndexer().getModelReferences(null, base, model);
					}
				};
			}
		};
	}

	/**
	 * Builds the test data binding selector. The entry shows a non-editable name, initially the
	 * one stored in the template properties, or "" when none is stored. Its dialog filter offers
	 * only data binding documents of the template's project.
	 */
	private void createTestingComposite(Composite parent) 
	{
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		mTestingBodyComposite = SWTUtils.createSection(parent, getFormToolkit(), 
				Messages.getString("TemplateDesignerEditor.OverviewPage.TESTING_TITLE"), 
				Section.TITLE_BAR, layoutData);
		mTestingBodyComposite.setLayout(new GridLayout(2, false));
		String testDataBindingDocument = mTemplateProperties.getTestDataBindingDocument();
		String testDocumentName = testDataBindingDocument != null ? testDataBindingDocument : "";
		mTestDataBindingEdit = new FileSelectionEntry(
				mTestingBodyComposite, SWT.NONE, mFormToolkit,
				Messages.getString("TemplateDesignerEditor.OverviewPage.TestDataBindingLabel"),
				testDocumentName, ".dataBinding", false) 
		{
			@Override
			protected ResourceTypeFileDialogFilter createResourceTypeFileDialogFilter() 
			{
				return new ResourceTypeFileDialogFilter(
						mFile.getProject(), true, WorkbenchResourceType.DOCUMENT_DATA_BINDING);
			}
			@Override
			protected String getWizardId() 
			{
				return "de.dorrevia.mtext.workbench.datamapping.newMappingConfigWizard";
			}
			@Override
			protected boolean isEditable() 
			{
				return false;
			}
			@Override
			protected boolean doSelectFile(String fileName) 
			{
				// Touches the previously selected file before switching. The new file is accepted
				// only if its template matches this one or the user confirms the mismatch.
				touchDataBindingFile();
				if (checkDataBindingsTemplate(getSelectedFile(fileName)))
				{
					if(mEditor!=null  &&  mEditor.isDataBindingDirty())
					{
						// Yes saves data binding and metadata first, No switches without saving,
						// and Cancel (null) aborts the whole selection.
						Boolean questionResult=  CommonPlugin.questionYesNoCancelMessage( Messages.getString( "OverviewPage.QUESTION" ),Messages.getString( "OverviewPage.SaveDataBindingDocument" )); 
						if(questionResult==null)
							return false;

						if(Boolean.TRUE.equals(questionResult))
						{
							mEditor.getDataBindingHelper().saveDataBinding(null);
							mEditor.saveMetadata(null);
						}
					}					
					if(super.doSelectFile(fileName))
					{
						// The template update runs while the editor's data binding document
						// listener is removed, so that listener does not see the update; it is
						// reinstalled right after.
						mEditor.uninstallDataBindingDocumentListener();
						mEditor.getDataBindingHelper().updateTemplate(mFile);
						mEditor.installDataBindingDocumentListener();						
						return true;
					}
					else
					{
						return false;
					}
				}
				else
				{
					return false;
				}
			}
		};
		// Stores the chosen name in the template properties. Their change event then reaches
		// onTemplatePropertiesChanged, which copies the name back into the selector as its default
		// value.
		mTestDataBindingEdit.setFileSelectionChangeListener(new FileSelectionChangeListener() 
		{
			@Override
			public void fileSelectionChanged(boolean fromDialog) 
			{
				mTemplateProperties.setTestDataBindingDocument(mTestDataBindingEdit.getSelectedFileName());
			}
		});
	}

	/**
	 * Touching changes the file's modification stamp in the workspace. A CoreException is
	 * swallowed, so a missing or inaccessible file does not stop a selection change or dispose.
	 */
	private void touchDataBindingFile() 
	{
		if (mSelectedDataBindingFile != null) 
		{
			try {
				mSelectedDataBindingFile.touch(null);
			} catch (CoreException e) {
			}
		}
	}

	private String checkNull(String text) 
	{
		return text == null ? "" : text;
	}

	/**
	 * Copies title, icon, image and description from the editor's current definition into the
	 * fields under mInternalChange, so no undo operations are recorded. Without a definition all
	 * four fields are emptied and disabled. null values from the definition become "".
	 */
	private void reloadDataBindingProperties()
	{
		mInternalChange = true;
		try 
		{
			DataBindingDefinition dataBinding = getDataBindingDefinition();
			String title = "";
			String iconName = "";
			String imageName = "";
			String description = "";
			if (dataBinding != null) {
				title = checkNull(dataBinding.getTitle());
				iconName = checkNull(dataBinding.getIconName());
				imageName = checkNull(dataBinding.getImageName());
				description = checkNull(dataBinding.getDescription());
			}
			boolean enabled = dataBinding != null;
			mDBTitle.getControl().setEnabled(enabled);
			mDBTitle.setValue(title);
			mDBIcon.getControl().setEnabled(enabled);
			mDBIcon.setValue(iconName);
			mDBImage.getControl().setEnabled(enabled);
			mDBImage.setValue(imageName);
			mDBDescription.getControl().setEnabled(enabled);
			mDBDescription.setValue(description);
		} 
		finally 
		{
			// Reset in finally so an exception while filling cannot leave the modify listeners
			// permanently muted.
			mInternalChange = false;
			mEditor.checkDirty();
		}
	}

	private DataBindingDefinition getDataBindingDefinition()
	{
		DataBindingDefinition dataBinding = 
				mEditor.getDataBindingHelper() == null ? null : mEditor.getDataBindingHelper().getDataBindingDefinition();
		return dataBinding;
	}

	/**
	 * Returns true when no file is given or the file's template resolves to this editor's
	 * template. Otherwise it asks the user and returns the OK/Cancel answer. A load error, an
	 * empty name or an extension other than "mtxt" (any case) all leave templateFile null and lead
	 * to the question. Example: "/proj/a.mtxt" is absolute and resolved from the workspace root,
	 * while "tpl/a.mtxt" is resolved inside the data binding file's project.
	 */
	private boolean checkDataBindingsTemplate(IFile dataBindingFile) 
	{
		if (dataBindingFile != null) 
		{
			String template;
			try {
				DataBindingDefinition def = DataBindingFactory.loadDataBinding(dataBindingFile);
				template = def.getTemplateName();
			} catch (CoreException e) {
				template = null;
			}
			IFile templateFile = null;
			if (!StringUtilities.isEmpty(template)) 
			{
				IPath templatePath = new Path(template);
				if("mtxt".equalsIgnoreCase(templatePath.getFileExtension()))
				{
					if (templatePath.isAbsolute()) 
						templateFile = (IFile)dataBindingFile.getProject().getWorkspace().getRoot().findMember(templatePath);
					else 
						templateFile = (IFile)dataBindingFile.getProject().findMember(templatePath);
				}
			}
			if (templateFile == null || !templateFile.equals(mFile)) 
			{
				return CommonPlugin.questionOkCancelMessage(
						getShell(),
						Messages.getString("MessageDialogTitle.Warning"), 
						Messages.getString("OverviewPage.DifferentTemplateInDataBinding"));
			}
		}
		return true;
	}

	/**
	 * Runs the whole update synchronously on the display thread. isDisposed is checked again
	 * inside the runnable because the page may be disposed before it runs.
	 */
	@Override
	public void refresh() 
	{
		if ( !isDisposed() )
		{
			getDisplay().syncExec(new Runnable() 
			{
				@Override
				public void run() 
				{
					if ( !isDisposed() )
					{
						IFile dataBindingFile = getDataBindingFile();
						// When the selected file has become inaccessible, for example after
						// deletion, the selector is first reset to the name stored in the template
						// properties.
						if ( dataBindingFile != null && !dataBindingFile.isAccessible() )
							onTemplatePropertiesChanged();
						// update the models used by the template
						List<IFile> treeInput = DataDictionary.getDefault().getIndexer().getModelReferences(null, mFile);
						mUsedModelsComposite.setInput(treeInput);
						refreshDataBindingTestProperties();
						updateExecuteTestButtons();
						// Property fields are reloaded after the test properties, so they reflect
						// the definition current after the selection refresh; the final call
						// re-syncs the selector's default name.
						reloadDataBindingProperties();
						onTemplatePropertiesChanged();
					}
				}
			});
		}
	}

	/**
	 * Change notifications for watched resources reach the superclass only while
	 * mDataBindingListener is null and the data binding helper is not updating its buffer.
	 */
	@Override
	protected void watchedResourceChanged(DocumentName resourceName) 
	{
		if ( mDataBindingListener == null && !mEditor.getDataBindingHelper().isUpdatingBuffer() )
			super.watchedResourceChanged(resourceName);
	}
	
	/**
	 * Reads the current selection, points the test resource provider at it and loads that file's
	 * properties, or unloads them when nothing is selected. Load errors are logged and the
	 * properties are still installed. This relies on createResourceProvider having already created
	 * mDataBindingResourceProvider.
	 */
	private void refreshDataBindingTestProperties()
	{
		if ( !isDisposed() )
		{
			getDisplay().syncExec(new Runnable() 
			{
				@Override
				public void run() 
				{
					if ( !isDisposed() )
					{
						mSelectedDataBindingFile = mTestDataBindingEdit.getSelectedFile();
						mDataBindingResourceProvider.mDataBindingFile = mSelectedDataBindingFile;
						if (mSelectedDataBindingFile != null) 
						{
							DataBindingProperties dataBindingProperties =
									DataBindingProperties.getDataBindingProperties(mSelectedDataBindingFile);
							try {
								dataBindingProperties.load(null);
							} catch (CoreException e) {
								CommonPlugin.logError(OverviewPage.class, e.toString());
							} catch (IOException e) {
								CommonPlugin.logError(OverviewPage.class, e.toString());
							}
							setDataBindingProperties(dataBindingProperties);
						} else {
							setDataBindingProperties(null);
						}
						// Calls the superclass refresh, not this class's override, which would
						// loop back into this method.
						OverviewPage.super.refresh();
						layoutScrolledComposite();
					}
				}
			});
		}
	}

	/**
	 * Releases everything the page attached to shared objects. It undecorates the resource
	 * provider, removes the template property listener (setTemplateProperties(null)) and
	 * unregisters from the indexer before the widgets are disposed.
	 */
	@Override
	public void dispose()
	{
		touchDataBindingFile();
		ResourceProviderDecorator.undecorate(mDataBindingResourceProvider, mDecoratedResourceProvider);
		setTemplateProperties(null);
		DataDictionary.getDefault().getIndexer().removeIndexChangeListener(mIndexChangeListener);
		super.dispose();
	}
	
	/**
	 * Get the current test data binding file.
	 * @return	the data binding file; null if it is not set. 
	 */
	public IFile getDataBindingFile()
	{
		return mTestDataBindingEdit == null ? null : mTestDataBindingEdit.getSelectedFile();
	}
	
	/**
	 * Set new data binding properties for the selected data binding document.
	 * @param dataBindingProperties		the data binding properties or null to unload the properties
	 */
	@Override
	public void setDataBindingProperties( DataBindingProperties dataBindingProperties )
	{
		// Moves the editor's change listener from the previous properties to the new ones, so the
		// editor hears only changes to the properties of the current file.
		DataBindingProperties prev = getDataBindingProperties();
		if ( prev != null )
			prev.removeModelPropertyChangeListener(mEditor);
		super.setDataBindingProperties( dataBindingProperties );
		if ( dataBindingProperties != null )
			dataBindingProperties.addModelPropertyChangeListener(mEditor);
	}

	/**
	 * Get the file name of the currently selected test data binding file.
	 * @return	the data binding file name 
	 */
	public String getDataBindingFileName()
	{
		return mTestDataBindingEdit.getSelectedFileName();
	}
	
	/**
	 * Save the properties to the data binding properties file. 
	 * @param monitor		progress monitor or null
	 * @exception CoreException		exception on error saving the properties.
	 */
	public void saveProperties( IProgressMonitor monitor ) throws CoreException 
	{
		// Does nothing when no properties are loaded. A store failure is logged and rethrown to
		// the caller.
		DataBindingProperties dataBindingProperties = getDataBindingProperties();
		if ( dataBindingProperties != null ) 
		{
			try {
				dataBindingProperties.store(monitor);
			} catch (CoreException e) {
				CommonPlugin.logError(OverviewPage.class,
						"Error saving test data binding properties. " + e.toString());
				throw e;
			}
		}
	}

	/**
	 * Dirty when the test data binding properties are modified or the helper reports the data
	 * binding itself as dirty; the first true result skips the second check.
	 */
	public boolean isDirty() 
	{
		boolean result = false;
		DataBindingProperties dataBindingProperties = getDataBindingProperties();
		if ( !result && dataBindingProperties != null )
			result = dataBindingProperties.isModified();
		if ( !result && mEditor.getDataBindingHelper() != null )
			result = mEditor.getDataBindingHelper().isDataBindingDirty();
		return result;
	}

	public TemplateProperties getTemplateProperties() 
	{
		return mTemplateProperties;
	}

	/**
	 * Detaches the listener from the old properties before attaching it to the new ones, so one
	 * object never receives events for both. Passing null only detaches, as dispose does, and the
	 * selector is then reset to "".
	 */
	public void setTemplateProperties(TemplateProperties templateProperties) 
	{
		if ( mTemplateProperties != null )
		{
			mTemplateProperties.removeModelPropertyChangeListener(mPropertyChangeListener);
			mTemplateProperties = null;
		}
		mTemplateProperties = templateProperties;
		if ( mTemplateProperties != null )
			mTemplateProperties.addModelPropertyChangeListener(mPropertyChangeListener);
		onTemplatePropertiesChanged();
	}

	/**
	 * Only changes the selector's default edit value, never its selected file. A missing
	 * properties object or a missing test document name both give "".
	 */
	public void onTemplatePropertiesChanged()
	{
		if ( !isDisposed() )
		{
			String testDocumentName =
					mTemplateProperties == null || mTemplateProperties.getTestDataBindingDocument() == null ?
							"" : mTemplateProperties.getTestDataBindingDocument();
					if ( mTestDataBindingEdit != null )
						mTestDataBindingEdit.setDefaultEditValue(testDocumentName);
		}
	}

	/**
	 * A test document counts as assigned only when the selected file exists and the template named
	 * by its data binding passes hasTestDocumentTemplateValid; a null data binding passes a null
	 * name to that check.
	 */
	protected boolean hasTestDocumentAssigned()
	{
		IFile selectedFile = getDataBindingFile();
		if ( selectedFile != null && selectedFile.exists() )
		{
			
			DocumentDataBinding dataBinding = getDataBinding();
			String templateName = dataBinding == null ? null : dataBinding.getTemplateName();
			boolean result = hasTestDocumentTemplateValid(templateName);
			return result;
		}
		return false;
	}
	
	protected IFile getFile()
	{
		return mFile;
	}

	/*
	 * Create a resource provider for testing. The provider supplies the data binding definition
	 * of the editor for the selected test data binding file.
	 * The method overrides the method of the parent class. 
	 */
	@Override
	protected IResourceProvider createResourceProvider() 
	{
		// The decorated chain asks the page's provider first, in FIRST_NONRESOLVING mode, and
		// otherwise falls back to the provider created by the superclass.
		mDecoratedResourceProvider = super.createResourceProvider();
		mDataBindingResourceProvider = new DataBindingResourceProvider();
		mDataBindingResourceProvider.mDataBindingFile = getDataBindingFile();
		return ResourceProviderDecorator.decorate(
				mDataBindingResourceProvider, mDecoratedResourceProvider, ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);
	}
	
	/**
	 * Puts the editor's unsaved data binding definition into test runs. When the selected data
	 * binding document is loaded, the editor's in-memory definition is attached as user data of
	 * the loaded resource.
	 */
	private class DataBindingResourceProvider extends ResourceProviderDecorator
	{
		private IFile mDataBindingFile;

		@Override
		public IResource loadResource(
				FolderName base, DocumentName name, ResourceType resourceType, String password, 
				Date validAt, String versionHash) throws ProviderException 
		{
			IResource result = super.loadResource(base, name, resourceType, password, validAt, versionHash);
			// Only a load of the selected file's document name is changed, compared after
			// converting its workspace path with PathUtil. All other resources pass through
			// unchanged.
			if ( mDataBindingFile != null && name.equals(PathUtil.toDocumentName(mDataBindingFile.getFullPath())) )
			{
				if(!mDataBindingChanged)
				{
					DataBindingDefinition dataBindingDefinition=mEditor.getDataBindingHelper().getDataBindingDefinition();
					result.setUserData(dataBindingDefinition);
				}
				// Cleared after each matching load, so setDataBindingChanged(true) suppresses the
				// substitution for exactly one load of the selected document.
				mDataBindingChanged = false;
			}
			return result;
		}
	}
	public void setDataBindingChanged(boolean value) 
	{
		mDataBindingChanged=value;
	}

	/**
	 * Listener for data source sections that change size. It recomputes the left column's
	 * preferred height as the scroll minimum and lays out the scrolled content again, like
	 * layoutScrolledComposite but without re-laying out the sash form.
	 */
	protected DataSourceSelectionComposite.LayoutListener getLayoutListener() 
	{
		return new DataSourceSelectionComposite.LayoutListener() 
		{
			@Override
			public void layoutChanged() 
			{
				if(mScrolledComposite != null) 
				{
					Point computeSize = mLeftPart.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
					mScrolledComposite.setMinHeight(computeSize.y);
					Control scrolledContent =  mScrolledComposite.getContent();
					if(scrolledContent instanceof Composite) 
						((Composite)scrolledContent).layout();				
				}
			}
		};
	}
	/**
	 * Turns a cell editor value into the string passed to the undo operations; null becomes "".
	 */
	final String getTextFieldValue(CellEditor cellEditor)
	{
		Object value = cellEditor.getValue();
		return value == null ? "" : value.toString();
	}
	
	/**
	 * Undo/Redo operations for the data binding property fields.
	 */
	TemplateDesignerUndoRedoOperations mOperations;
	
	/**
	 * Use operation framework
	 */
	private IUndoContext mContext;
	private IOperationHistory mHistory;
	
	/**
	 * Create the undo/redo history used here.
	 */
	private void createUndoRedoActionsSupport() 
	{
		mContext = createUndoContext();
		if(mContext != null) 
		{
			IWorkbenchOperationSupport support = PlatformUI
					.getWorkbench().getOperationSupport();
			IOperationHistory history = support
					.getOperationHistory();
			mHistory = history;
		}
	}

	/**
     * Returns the undo context to be used in the operations on the model
     * being edited by the editor; the context object is an object unique to
     * this editor instance.
     * 
     * @return the object undo context
     */
	public IUndoContext createUndoContext()
	{
		// ObjectUndoContext with this page as its object, so each page instance gets its own
		// context.
		IUndoContext result =new ObjectUndoContext(this,
				"Template Designer Editor undo context");
		return result;
	}

	@Override
	public IUndoContext getUndoContext() {
		return mContext;
	}

	@Override
	public IOperationHistory getOperationHistory() {
		return mHistory;
	}

	@Override
	public void markDirty() {
		setDirtyState(true);
	}

	@Override
	public void markDirty(IFile file) {
		markDirty();
	}

	public void setDirtyState(boolean dirty)
	{
		mEditor.getDataBindingHelper().setDataBindingDirty(dirty);
	}

	@Override
	public void disableUndoManagement() {
		mInternalChange = true;
	}

	@Override
	public void enableUndoManagement() {
		mInternalChange = false;
	}
	
	/**
	 * Prefix under which the superclass stores persistent settings for this page.
	 */
	protected String getPersistentPropertyPrefix()
	{
		return "TemplateDesignerEditor.OverviewPage";
	}
}
