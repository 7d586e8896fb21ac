package de.dorrevia.mtext.workbench.datadictionary.overview;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.MTextModelSingletonType;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.SyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.device.SWTDeviceUtil;
import de.dorrevia.mtext.workbench.common.dialogs.SystemColorDialog;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.workbench.common.property.IDocumentNameProvider;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;
import de.dorrevia.mtext.workbench.common.property.InfoIconPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.InfoIconSelectionDialog;
import de.dorrevia.mtext.workbench.common.property.ModelProperties;
import de.dorrevia.mtext.workbench.common.property.ShortcutTextExtension;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.swt.FileSelectionChangeListener;
import de.dorrevia.mtext.workbench.common.swt.ModelTreeComposite;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelPreviewSyntax;
import de.dorrevia.mtext.workbench.common.views.SyntaxTreeProvider;
import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;
import de.dorrevia.mtext.workbench.datadictionary.api.DictionaryVariableBase;
import de.dorrevia.mtext.workbench.datadictionary.classic.Messages;
import de.dorrevia.mtext.workbench.datadictionary.indexer.IndexChangeListener;
import de.dorrevia.mtext.workbench.datadictionary.indexer.SourceIndexer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;

/**
 * Subclasses implement setHelpContextId, createPreviewDebug and createExplainDebug, and all three
 * run inside this constructor: the first from initialize, the other two while the testing section
 * is built. They therefore run before any field initializer or constructor body of the subclass,
 * so they must not depend on subclass state set there.
 */
public abstract class AbstractOverviewPage extends Composite 
{

	/**
	 * Pixel indent applied to both the show-in-document-structure label and its check box, so the
	 * two stay on the same baseline in their row.
	 */
	private static final int LABEL_VERTICAL_INDENT = 5;

	/**
	 * Pixel width hint shared by the left-hand labels, so the controls after them line up across
	 * the rows of the using-in-document and info panels.
	 */
	public static final int LABEL_WIDTH_HINT = 200;

	/**
	 * Created lazily by getFormToolkit on first use, which happens during initialize; every form
	 * control on the page is made with this one toolkit, and dispose releases it.
	 */
	private FormToolkit mFormToolkit;
	
	/**
	 * The form that aggregates the sections of descriptions, preview etc. 
	 */
	private Form mForm;
	
	/**
	 * The referenced model file 
	 */
	private IFile mModelFile;
	
	/**
	 * The document name provider
	 */
	private IDocumentNameProvider mDocumentNameProvider;
	
	/**
	 * Provides the syntax tree, the model properties 
	 */
	protected SyntaxTreeProvider mSyntaxTreeProvider;
	
	/**
	 * The model references composite shows the models that are referenced by this
	 * model. 
	 */
	ModelTreeComposite mModelDependenciesComposite;

	/**
	 * The model dependent composite shows the models that are using this
	 * model
	 */
	ModelTreeComposite mModelDependantsComposite;	

	/**
	 * The variable references composite shows the variable referenced by this
	 * model. 
	 */
	private VariableDependenciesComposite mVariableDependenciesComposite;
	
	/** Number of nested updates in progress */
	private int mUpdating;
	
	/** The icon images for the debug active document link */
	private Image mDebugAsExplainImg;

	/**
	 * Stays null until the first addTestDocumentChangeListener call; handleTestDocumentChange
	 * notifies its entries, and dispose clears the list and sets it back to null.
	 */
	private ArrayList<ITestDocumentChangeListener> mTestDocumentChangeListeners;

	/** The allow resolve check box */
	private Button mAllowResolve;
	/** The allow deletion check box */
	private Button mAllowDeletion;
	/** The resolve on insert check box */
	private Button mResolveOnInsert;

	/** The editbox control that holds the description */
	AbstractResourceBundleTextEditor mDescriptionEditor;

	/** The editbox control that holds the model line description text */
	AbstractResourceBundleTextEditor mModelLineDescriptionEditor;

	/**
	 * Editor for the model title; it writes through storeChangedModelTitle only while no refresh
	 * is in progress.
	 */
	AbstractResourceBundleTextEditor mModelLineDescriptionTitleEditor;
	
	/** The editbox control that holds the preview */
	AbstractResourceBundleTabbedEditor mModelPreview;
	
	/** The editbox control that holds the preview hint */
	AbstractResourceBundleTabbedEditor mModelPreviewHint;

	/** The text control that is part of the model info icon property descriptor */
	private Label mInfoIconLabel;
	
	/** The image control that is part of the model info icon property descriptor */
	private Label mInfoIconImage;
	
	/** The label provider for the icon images */
	private InfoIconPropertyDescriptor.IconLabelProvider mInfoIconProvider = new InfoIconPropertyDescriptor.IconLabelProvider();
	
	/** The label that is part of the model info color property descriptor */
	private Label mInfoColorLabel;
	
	/** The image that is part of the model info color property descriptor */
	private Image mInfoColorImage;
	
	/** The extent of the model info color image */
	private Point mInfoColorExtent;
	
	/**
	 * Check box whose checked state is the inverse of the root's hidden-in-document-structure
	 * flag.
	 */
	private Button mShowInDocumentStructure;
	
	/**
	 * Test document picker; changing its selection stores the model property, toggles the two
	 * debug hyperlinks and notifies the test document listeners.
	 */
	private TestDocumentSelectionEntry mTestDocumentEdit;
	
	/**
	 * Read-only combo whose indices 0, 1 and 2 stand for the singleton types NONE,
	 * PHYSICALDOCUMENT and LOGICALDOCUMENT; getSelectedSingletonType and setSingletonType hold
	 * this mapping, so both must change together with the item order.
	 */
	private CCombo mSingletonCombo;
	
	/** The text that is part of the shortcut property descriptor */
	private ShortcutTextExtension mShortcutText;

	/** The registration for the index change listener */
	private HandlerRegistration mIndexChangeListenerRegistration;
	
	/**
	 * The constructor 
	 */
	public AbstractOverviewPage(Composite parent, SyntaxTreeProvider syntaxTreeProvider, IFile modelFile)
	{
		super(parent, SWT.CENTER);
		// Stored before initialize because the section builders read the root element from it to
		// create the translation key providers.
		mSyntaxTreeProvider = syntaxTreeProvider;
		// The document name is looked up from the provider's root on each call, so editors get the
		// root current at call time rather than at construction.
		mDocumentNameProvider = new IDocumentNameProvider()
		{

			@Override
			public DocumentName getDocumentName()
			{
				return getDocumentNameFromSyntax();
			}

			public SyntaxElement getDocument()
			{
				return null;
			}

		};
		// Set before initialize because the testing section passes getModelFile() into the test
		// document entry while it is built.
		mModelFile = modelFile;
		initialize();
		
		// The first fill of the controls is queued with asyncExec, so right after construction the
		// controls still hold their defaults until the display loop runs that refresh.
		refresh(true);
	}

	/**
	 * Initializes the page
	 */
	private void initialize()
	{
		// FillLayout lets the single scrolled form created in createMainComposite take up the
		// whole page.
		setLayout (new FillLayout(SWT.NONE));
		setLayoutData (new TableWrapData(TableWrapData.FILL));
		
		// Composite that holds the scrolled form body
		Composite mainComposite = createMainComposite();

		// The subclass hook receives the form body, so the help context covers both columns.
		setHelpContextId(mainComposite);

		// Left column of the equal-width two-column grid from createMainComposite; the order of
		// the following create calls is the top-to-bottom order of its sections.
		Composite leftPart = createComposite(mainComposite);
		leftPart.setLayout (new GridLayout ());
		leftPart.setLayoutData (new GridData(GridData.FILL_BOTH));

		createDescriptionSection(leftPart);
		createUsingInDocumentSection(leftPart);
		createModelSearchSection(leftPart);		
		createTestingSection(leftPart);		

		// Right column holding the three reference views, filled by refresh through their setInput
		// calls.
		Composite rightPart = createComposite(mainComposite);
		rightPart .setLayout (new GridLayout ());
		rightPart .setLayoutData (new GridData(GridData.FILL_BOTH));
		createVariablesDependencies(rightPart);
		createModelDependencies(rightPart);
		createModelDependents(rightPart);
		
		// Listener that is resposible to refresh the model references
		IndexChangeListener indexChangeListener = new IndexChangeListener()
		{
			public void indexChanged()
			{
				refresh(true);
			}
		};

		SourceIndexer indexer = getIndexer();
		indexer.addIndexChangeListener(indexChangeListener);
		
		// Register listener removal as handler registration
		mIndexChangeListenerRegistration = () -> {
				indexer.removeIndexChangeListener(indexChangeListener);
		};
		
	}
	
	/**
	 * Called once from initialize with the form body, before any section has been created.
	 */
	protected abstract void setHelpContextId(Composite composite);

	/**
	 * Creates the section for the model references
	 */
	private void createModelDependencies(Composite parent)
	{
		// Collapsible section, expanded from the start, whose tree lists the files that the
		// indexer reports as referenced by the page's model file.
		Section modelReferencesSection = getFormToolkit().createSection(parent, Section.DESCRIPTION | Section.TITLE_BAR | Section.TWISTIE);

		modelReferencesSection.setText(Messages.getString("AbstractOverviewPage.ModelDependencies")); //$NON-NLS-1$
		modelReferencesSection.setDescription(Messages.getString("AbstractOverviewPage.ModelDependenciesDecription")); //$NON-NLS-1$
		modelReferencesSection.setLayout(new GridLayout ());
        modelReferencesSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // The client is created as a child of the section before being set as its client, as form
        // sections expect.
        Composite client = createModelDependenciesBodyComposite(modelReferencesSection);
        modelReferencesSection.setClient(client);                
        modelReferencesSection.setExpanded(true);
	}
	
	private Composite createModelDependenciesBodyComposite(Section parent) 
	{
  	    Composite result = createComposite(parent);  
  	    result.setLayout(new GridLayout());
  	    
  	    result.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
  	    
  	    // The tree's content provider asks the indexer for the files referenced by a given model
  	    // file; refresh sets the top-level input separately from the same indexer call.
  	    mModelDependenciesComposite = new ModelTreeComposite(result, SWT.NONE, getFormToolkit())
  	    {

			/**
			 * @see de.dorrevia.mtext.workbench.common.swt.ModelTreeComposite#createContentProvider()
			 */
			public ILazyTreeContentProvider createContentProvider ()
			{
				return new ModelTreeComposite.ModelsContentProvider()
				{

					/**
					 * @see de.dorrevia.mtext.workbench.common.swt.ModelTreeComposite.ModelsContentProvider#loadModels(org.eclipse.core.resources.IFile)
					 */
					public List<IFile> loadModels(IFile model)
					{
						SourceIndexer indexer = getIndexer();
						// With no indexer, an empty list is returned instead of null, so the tree
						// shows nothing rather than failing.
						if (indexer != null)
						{
						   return indexer.getModelReferences(null, model);
						}
						return new ArrayList<IFile>(0);
					}
				};
			}
  	    	
  	    };
  	    
  	    
  	    return result;
	}


	/**
	 * Creates the section for the models that use this model
	 */
	private void createModelDependents(Composite parent)
	{
		// Same structure as the references section, but its tree lists the models that depend on
		// this one, via getModelDependents.
		Section modelReferencesSection = getFormToolkit().createSection(parent, Section.DESCRIPTION | Section.TITLE_BAR | Section.TWISTIE);

		modelReferencesSection.setText(Messages.getString("AbstractOverviewPage.ModelDependents")); //$NON-NLS-1$
		modelReferencesSection.setDescription(Messages.getString("AbstractOverviewPage.ModelDependentsDecription")); //$NON-NLS-1$
		modelReferencesSection.setLayout(new GridLayout ());
        modelReferencesSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        Composite client = createModelDependentsBodyComposite(modelReferencesSection);
        modelReferencesSection.setClient(client);                
        modelReferencesSection.setExpanded(true);
	}
	
	private Composite createModelDependentsBodyComposite(Section parent) 
	{
  	    Composite result = createComposite(parent);  
  	    // One-pixel margins keep the dependents tree close to the section border; the references
  	    // body keeps GridLayout's default margins.
  	    GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 1;
		layout.marginWidth = 1;
		result.setLayout(layout);
  	    result.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
  	    
  	    mModelDependantsComposite = new ModelTreeComposite(result, SWT.NONE, getFormToolkit())
  	    {

			/**
			 * @see de.dorrevia.mtext.workbench.common.swt.ModelTreeComposite#createContentProvider()
			 */
			public ILazyTreeContentProvider createContentProvider ()
			{
				return new ModelTreeComposite.ModelsContentProvider()
				{
					/**
					 * @see de.dorrevia.mtext.workbench.common.swt.ModelTreeComposite.ModelsContentProvider#loadModels(org.eclipse.core.resources.IFile)
					 */
					public List<IFile> loadModels(IFile model)
					{
						SourceIndexer indexer = getIndexer();
						// As in the references tree, a missing indexer gives an empty list rather
						// than null.
						if (indexer != null)
						{
						   return indexer.getModelDependents(null, model);
						}
						return new ArrayList<IFile>(0);
					}
				};
			}
  	    	
  	    };
  	    
  	    
  	    return result;
	}
	
	/**
	 * Creates the section for the variable dependencies
	 */
	private void createVariablesDependencies(Composite parent)
	{
		// Section for the variables used in the model; refresh fills it from the indexer's
		// occurrence list for the model file.
		Section variablesDependenciesSection = getFormToolkit().createSection(parent, Section.DESCRIPTION | Section.TITLE_BAR | Section.TWISTIE);

		variablesDependenciesSection.setText(Messages.getString("AbstractOverviewPage.VariableDependencies")); //$NON-NLS-1$
		variablesDependenciesSection.setDescription(Messages.getString("AbstractOverviewPage.VariablesDependenciesDecription")); //$NON-NLS-1$
		variablesDependenciesSection.setLayout(new GridLayout ());
        variablesDependenciesSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        Composite client = createVariablesDependenciesBodyComposite(variablesDependenciesSection);
        variablesDependenciesSection.setClient(client);                
        variablesDependenciesSection.setExpanded(true);
	}
	
	/**
	 * Protected so subclasses can change the body. The returned composite becomes the section
	 * client directly, and refresh later calls setInput on mVariableDependenciesComposite, so an
	 * override must still assign that field.
	 */
	protected Composite createVariablesDependenciesBodyComposite(Section parent) 
	{
		mVariableDependenciesComposite = new VariableDependenciesComposite(parent, getFormToolkit());
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		mVariableDependenciesComposite.setLayout(layout);
		mVariableDependenciesComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
  	    
  	    return mVariableDependenciesComposite;
	}

	/**
	 * Creates the section for the model search options
	 */
	private void createModelSearchSection(Composite parent)
	{
		// Section without a description line; it takes the full width but only its natural height.
		Section description = getFormToolkit().createSection(parent, Section.TITLE_BAR | Section.TWISTIE);

		description.setText(Messages.getString("AbstractOverviewPage.MODEL_SEARCH_TITLE")); //$NON-NLS-1$
		description.setLayout(new GridLayout ());
        description.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        
        Composite client = createModelSearchBodyComposite(description);
        description.setClient(client);                
        description.setExpanded(true);
	}

	/**
	 * Creates the section for the using in document options
	 */
	private void createUsingInDocumentSection(Composite parent)
	{
		Section description = getFormToolkit().createSection(parent, Section.TITLE_BAR | Section.TWISTIE);

		description.setText(Messages.getString("AbstractOverviewPage.USING_IN_DOCUMENT_TITLE")); //$NON-NLS-1$
		description.setLayout(new GridLayout ());
        description.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        
        Composite client = createUsingInDocumentBodyComposite(description);
        description.setClient(client);                
        description.setExpanded(true);
	}

	/**
	 * Creates the description section
	 */
	private void createDescriptionSection(Composite parent)
	{
		Section description = getFormToolkit().createSection(parent, Section.TITLE_BAR | Section.TWISTIE);

		description.setText(Messages.getString("AbstractOverviewPage.DESCRIPTION_TITLE")); //$NON-NLS-1$
		description.setLayout(new GridLayout ());
        description.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        
        Composite client = createDescriptionBodyComposite(description);
        description.setClient(client);                
        description.setExpanded(true);
	}
	    
	/**
	 * Creates the testing section
	 */
	private void createTestingSection(Composite parent)
	{
		Section modelTesting = getFormToolkit().createSection(parent, Section.DESCRIPTION | Section.TITLE_BAR | Section.TWISTIE);
		modelTesting.setText(Messages.getString("AbstractOverviewPage.Testing")); //$NON-NLS-1$
		modelTesting.setDescription(Messages.getString("AbstractOverviewPage.TestingDescription")); //$NON-NLS-1$
		modelTesting.setLayout(new GridLayout ());
		modelTesting.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        
		Composite client = createTestingBodyComposite(modelTesting);
		modelTesting.setClient(client);                
		modelTesting.setExpanded(true);
	}
	
	/**
	 * Creates a composite with grid layout. 
	 */
	private Composite createCompositeWithBasicGridLayout(Composite parent) 
	{
		Composite result = createComposite(parent);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 1;
		layout.marginWidth = 1;
		layout.marginBottom = 10;
		result.setLayout(layout);
		result.setLayoutData(new GridData(GridData.FILL_BOTH));
		return result;
	}

	/**
	 * Puts the preview hint editor above the preview editor, each in its own sub-composite. Both
	 * providers cast the root element to MTextDocumentSyntax when the page is built, so the root
	 * must have that type at construction.
	 */
	protected Composite createModelSearchBodyComposite(Composite parent) 
	{
		// Composite for all preview elements
		Composite result = createCompositeWithBasicGridLayout(parent);

		FormToolkit formToolkit = getFormToolkit();
		
		// Composite for preview hint
		Composite previewHintComposite = createCompositeWithBasicGridLayout(result);
		// The hint editor stores edits through storeChangedPreviewHint only while no refresh is
		// running, so values set by refresh are not written back into the syntax tree.
		mModelPreviewHint = new AbstractResourceBundleTabbedEditor(previewHintComposite, SWT.NONE, new ModelTextHintTranslationKeyProvider(
								(MTextDocumentSyntax)mSyntaxTreeProvider.getRootElement()), 
								Messages.getString("AbstractOverviewPage.PREVIEW_HINT_LABEL"), //$NON-NLS-1$
								mDocumentNameProvider, 
								formToolkit)
		{
			/**
			 * @see de.dorrevia.mtext.workbench.datadictionary.overview.AbstractResourceBundleTabbedEditor#storeChangedValue(java.lang.String)
			 */
			@Override
			protected void storeChangedValue(String value)
			{
				if (!isUpdating())
				{
					storeChangedPreviewHint(value);
				}
			}
		};     
		
		// Composite for preview
		Composite previewComposite = createCompositeWithBasicGridLayout(result);
		// Same guard for the preview text, which is stored through storeChangedPreview.
		mModelPreview = new AbstractResourceBundleTabbedEditor(previewComposite, SWT.NONE, new ModelPreviewTranslationKeyProvider(
								(MTextDocumentSyntax)mSyntaxTreeProvider.getRootElement()), 
								Messages.getString("AbstractOverviewPage.PREVIEW_LABEL"), //$NON-NLS-1$
								mDocumentNameProvider, 
								formToolkit)
		{
			/**
			 * @see de.dorrevia.mtext.workbench.datadictionary.overview.AbstractResourceBundleTabbedEditor#storeChangedValue(java.lang.String)
			 */
			@Override
			protected void storeChangedValue(String value)
			{
				if (!isUpdating())
				{
					storeChangedPreview(value);
				}
			}
		};     

		Composite preview = formToolkit.createComposite(result);
		preview.setLayout(new GridLayout(1, false));
		preview.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Draws the toolkit's borders around the flat child controls of result.
		formToolkit.paintBordersFor(result);
				
		return result;
	}

	protected Composite createUsingInDocumentBodyComposite(Composite parent) 
	{
		// Composite for all using in document elements
		Composite result = createCompositeWithBasicGridLayout(parent);

		FormToolkit formToolkit = getFormToolkit();
		
		// Composite for using in document
		Composite usingInDocument = formToolkit.createComposite(result);
		usingInDocument.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Four columns, filled row by row. The singleton label takes one cell and the combo spans
		// the other three. Allow-resolve and resolve-on-insert each put a label and a check box in
		// the second row. Allow-deletion fills only two cells of the third row.
		usingInDocument.setLayout(new GridLayout(4, false));

		// Singleton
		Label singletonLabel = formToolkit.createLabel(usingInDocument, Messages.getString("AbstractOverviewPage.SingletonLabel")); //$NON-NLS-1$
		GridData labelLayoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
		labelLayoutData.widthHint = LABEL_WIDTH_HINT;
		singletonLabel.setLayoutData(labelLayoutData);
		
		mSingletonCombo = new CCombo(usingInDocument, SWT.FLAT | SWT.READ_ONLY | SWT.BORDER | SWT.DROP_DOWN);
		mSingletonCombo.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 3, 1));
		formToolkit.adapt(mSingletonCombo);
		mSingletonCombo.add(Messages.getString("AbstractOverviewPage.NoneValue")); //$NON-NLS-1$
		mSingletonCombo.add(Messages.getString("AbstractOverviewPage.PhysicalDocumentValue")); //$NON-NLS-1$
		mSingletonCombo.add(Messages.getString("AbstractOverviewPage.LogicalDocumentValue")); //$NON-NLS-1$
		// Index 0 (none) is shown until the queued refresh selects the stored type.
		mSingletonCombo.select(0);
		mSingletonCombo.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e)
			{
				// An index of -1 (no selection) or any index past the three items maps to NONE.
				storeChangedSingleton(getSelectedSingletonType());
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
				widgetSelected(e);
			}
			
		});
		
		// Allow Resolve
		Label allowResolveLabel = formToolkit.createLabel(usingInDocument, Messages.getString("AbstractOverviewPage.AllowModelResolutionButton")); //$NON-NLS-1$
		GridData allowResolveLabelLayout = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
		allowResolveLabelLayout.widthHint = LABEL_WIDTH_HINT;
		allowResolveLabel.setLayoutData(allowResolveLabelLayout);
			
		mAllowResolve = formToolkit.createButton(usingInDocument, "", SWT.CHECK); //$NON-NLS-1$
		mAllowResolve.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (!isUpdating())
				{
					// The root keeps a prohibition flag, so a checked box is stored as resolve not
					// prohibited.
					storeChangedAllowResolve(mAllowResolve.getSelection());
				}
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
				widgetSelected(e);
			}
		});
		mAllowResolve.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 1, 1));
		
		// Resolve on insert
		Label resolveOnInsertLabel = formToolkit.createLabel(usingInDocument, Messages.getString("AbstractOverviewPage.ResolveOnInsertButton")); //$NON-NLS-1$
		// Right-aligned and without a width hint, so this label sits directly beside the
		// allow-resolve box in the same row.
		GridData resolveOnInsertLabelLayout = new GridData(SWT.END, SWT.CENTER, false, false, 1, 1);
		resolveOnInsertLabel.setLayoutData(resolveOnInsertLabelLayout);
			
		mResolveOnInsert = formToolkit.createButton(usingInDocument, "", SWT.CHECK); //$NON-NLS-1$
		mResolveOnInsert.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (!isUpdating())
				{
					// Turning resolve-on-insert on also stores allow-deletion and allow-resolve as
					// true, matching the checked and disabled state that
					// updateAllowResolveEnablement then shows. Turning it off leaves both stored
					// flags unchanged.
					storeChangedResolveOnInsert(mResolveOnInsert.getSelection());
					if (mResolveOnInsert.getSelection())
					{
						storeChangedAllowDeletion(true);
						storeChangedAllowResolve(true);
					}
				}
				
				// Enable or disable the allow resolve depending on the value of the
				// resolve on insert
				updateAllowResolveEnablement();
				
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
				widgetSelected(e);
			}
		});
		GridData resolveOnInsertButtonLayout = new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 1, 1);
		mResolveOnInsert.setLayoutData(resolveOnInsertButtonLayout);
		
		// Allow delete
		Label allowDeletionLabel = formToolkit.createLabel(usingInDocument, Messages.getString("AbstractOverviewPage.AllowModelDeletionButton")); //$NON-NLS-1$
		GridData allowDeletionLabelLayout = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
		allowDeletionLabelLayout.widthHint = LABEL_WIDTH_HINT;
		allowDeletionLabel.setLayoutData(allowDeletionLabelLayout);
			
		mAllowDeletion = formToolkit.createButton(usingInDocument, "", SWT.CHECK); //$NON-NLS-1$
		mAllowDeletion.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (!isUpdating())
				{
					storeChangedAllowDeletion(mAllowDeletion.getSelection());
					// Unchecking deletion while resolve is also unchecked stores resolve as
					// allowed. Example: deletion on, resolve off, user unchecks deletion. Deletion
					// is stored as prohibited and resolve as allowed, and the update below still
					// shows the resolve box unchecked and disabled because deletion is off.
					if ((!mAllowDeletion.getSelection()) && !mAllowResolve.getSelection())
					{
						storeChangedAllowResolve(true);
					}
				}
				
				// Enable or disable the allow resolve depending on the value of the
				// resolve on insert
				updateAllowResolveEnablement();
				
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
				widgetSelected(e);
			}
		});
		mAllowDeletion.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 1, 1));

		
		return result;
	}
	
	protected Composite createDescriptionBodyComposite(Composite parent) 
	{
		Composite result = createCompositeWithBasicGridLayout(parent);

		FormToolkit formToolkit = getFormToolkit();
		
		// Composite for description
		Composite description = formToolkit.createComposite(result, SWT.NONE);
		// Three-column grid shared by the title and description editors created next.
		description.setLayout(new GridLayout(3, false));
		GridData layoutData = new GridData (SWT.FILL, SWT.TOP, true, true);
		description.setLayoutData(layoutData);
		
		// Title editor first, then the description editor, both inside the three-column composite;
		// each writes to the root only while no refresh is running.
		mModelLineDescriptionTitleEditor = new AbstractResourceBundleTextEditor(description, SWT.NONE, new TitleTranslationKeyProvider(
						(MTextDocumentSyntax)mSyntaxTreeProvider.getRootElement()), 
						Messages.getString("AbstractOverviewPage.ModelTitleTitle"), mDocumentNameProvider, formToolkit, 128) //$NON-NLS-1$
		{
			/**
			 * @see de.dorrevia.mtext.workbench.datadictionary.overview.AbstractResourceBundleTextEditor#storeChangedValue(java.lang.String)
			 */
			@Override
			protected void storeChangedValue(String value)
			{
				if (!isUpdating())
				{
					storeChangedModelTitle(value);
				}
			} 
		};     
		
		mDescriptionEditor = new AbstractResourceBundleTextEditor(description, SWT.NONE, new DescriptionTranslationKeyProvider(
								(MTextDocumentSyntax)mSyntaxTreeProvider.getRootElement()), 
								Messages.getString("AbstractOverviewPage.DESCRIPTION_CAPTION"), mDocumentNameProvider, formToolkit, 254) //$NON-NLS-1$
		{
			/**
			 * @see de.dorrevia.mtext.workbench.datadictionary.overview.AbstractResourceBundleTextEditor#storeChangedValue(java.lang.String)
			 */
			@Override
			protected void storeChangedValue(String value)
			{
				if (!isUpdating())
				{
					storeChangedDescription(value);
				}
			}
		};     
		
		// The document structure options go below the description editors in the same
		// single-column result composite.
		createDocumentStructureOptionsComposite(result, formToolkit);
		
		return result;
	}

	/**
	 * @return the singleton type selected in the combo
	 */
	private MTextModelSingletonType getSelectedSingletonType() 
	{
		// Any index other than 0, 1 or 2, including -1 when nothing is selected, falls to the
		// default branch and yields NONE.
		int selectionIndex = mSingletonCombo.getSelectionIndex();
		switch (selectionIndex)
		{
		case 0:  return MTextModelSingletonType.NONE; 
		case 1:  return MTextModelSingletonType.PHYSICALDOCUMENT; 
		case 2:  return MTextModelSingletonType.LOGICALDOCUMENT;
		default: return MTextModelSingletonType.NONE;
		}
	}

	/**
	 * Selects the combo entry for the given singleton type
	 */
	private void setSingletonType(MTextModelSingletonType singletonType) 
	{
		// A null type selects index 0, just like NONE.
		if (singletonType != null)
		{
			switch (singletonType)
			{
			case NONE:            mSingletonCombo.select(0); break;
			case PHYSICALDOCUMENT: mSingletonCombo.select(1); break;
			case LOGICALDOCUMENT:   mSingletonCombo.select(2); break;
			default:              mSingletonCombo.select(0); 
			}
		}
		else
		{
			mSingletonCombo.select(0);
		}
	}

	/**
	 * Creates the composite with the document structure appearance options
	 */
	private void createDocumentStructureOptionsComposite(Composite parent, FormToolkit formToolkit)
	{
		// Composite for description
		Composite documentStructure = formToolkit.createComposite(parent, SWT.NONE);
		// Two columns: the separator and title span both, the show-in-structure label and box
		// share one row, and the description panel spans the next row.
		documentStructure.setLayout(new GridLayout(2, false));
		GridData layoutData = new GridData (SWT.FILL, SWT.TOP, true, true);
		documentStructure.setLayoutData(layoutData);

		Label separator = formToolkit.createLabel(documentStructure, "", SWT.SEPARATOR|SWT.HORIZONTAL); //$NON-NLS-1$
		separator.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 2, 1)); 

		Label title = formToolkit.createLabel(documentStructure, Messages.getString("AbstractOverviewPage.DocumentStructureAppearanceTitle")); //$NON-NLS-1$
		title.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 2, 1)); 
		
		// Show in document structure
		Label showInDocumentStructureLabel = formToolkit.createLabel(documentStructure, Messages.getString("AbstractOverviewPage.ShowInDocumentStructureCheckbox")); //$NON-NLS-1$
		GridData showInDocumentStructureLabelLayout = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
		showInDocumentStructureLabelLayout.widthHint = LABEL_WIDTH_HINT;
		showInDocumentStructureLabelLayout.verticalIndent = LABEL_VERTICAL_INDENT;
		showInDocumentStructureLabel.setLayoutData(showInDocumentStructureLabelLayout);
		
		mShowInDocumentStructure = formToolkit.createButton(documentStructure, "", SWT.CHECK); //$NON-NLS-1$
		mShowInDocumentStructure.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// The root stores the inverse, so checking the box clears the
				// hidden-in-document-structure flag.
				storeChangedShowInDocumentStructure(mShowInDocumentStructure.getSelection());				
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
				widgetSelected(e);
			}
		});
		GridData showInDocumentStructureButtonLayout = new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 1, 1);
		showInDocumentStructureButtonLayout.verticalIndent = LABEL_VERTICAL_INDENT;
		mShowInDocumentStructure.setLayoutData(showInDocumentStructureButtonLayout);

		// Description
		Composite descriptionPanel = formToolkit.createComposite(documentStructure);
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		descriptionPanel.setLayout(layout);
		descriptionPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1)); 

		// Editor for the model line description, placed in a margin-free three-column panel below
		// the show-in-structure row; it stores only while no refresh runs.
		mModelLineDescriptionEditor = new AbstractResourceBundleTextEditor(descriptionPanel, SWT.NONE, new ModelLineDescriptionTranslationKeyProvider(
				(MTextDocumentSyntax)mSyntaxTreeProvider.getRootElement()), 
				Messages.getString("AbstractOverviewPage.DpyDescriptionTitle"), mDocumentNameProvider, formToolkit)	//$NON-NLS-1$
		{
			/**
			 * @see de.dorrevia.mtext.workbench.datadictionary.overview.AbstractResourceBundleTextEditor#storeChangedValue(java.lang.String)
			 */
			@Override
			protected void storeChangedValue(String value)
			{
				if (!isUpdating())
				{
					storeChangedModelLineDescription(value);
				}
			} 
		};     
		
		// The info panel is added to the document structure composite, not the description panel,
		// so it gets its own row below it.
		createInfoSelectionComposite(documentStructure, formToolkit);
	}

	/**
	 * Creates the selection composite for the model info elements stored in the model line (dictionary line)
	 */
	private void createInfoSelectionComposite(Composite parent, FormToolkit formToolkit)
	{
		Composite infoPanel = formToolkit.createComposite(parent);
		// Nine columns, one for each control added below in order: icon title, icon image, icon
		// name, icon button, color title, color name, color button, shortcut title and shortcut
		// text.
		GridLayout infoLayout = new GridLayout(9, false);
		infoLayout.marginWidth = 0;
		infoLayout.marginHeight = 0;
		infoPanel.setLayout(infoLayout);
		infoPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1)); 
				
		// Label for the icon
		Label label = formToolkit.createLabel(infoPanel, Messages.getString("AbstractOverviewPage.IconTitle")); //$NON-NLS-1$
		GridData labelLayoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
		labelLayoutData.widthHint = LABEL_WIDTH_HINT;
		label.setLayoutData(labelLayoutData);
		
		// Image control for the icon image
		mInfoIconImage = formToolkit.createLabel(infoPanel, "", SWT.RIGHT); //$NON-NLS-1$
		// Fixed 22 by 22 pixel cell, so the icon cell keeps its size whether or not an image is
		// shown.
		mInfoIconImage.setLayoutData(new GridData(22, 22));

		// The icon image title
		mInfoIconLabel = formToolkit.createLabel(infoPanel, Messages.getString("AbstractOverviewPage.NoIconTitle"), SWT.CENTER); //$NON-NLS-1$
		GridData infoIconLabelLayoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
		mInfoIconLabel.setLayoutData(infoIconLabelLayoutData);
		
		// The edit button to open the icon selection dialog
		Button infoIconSelectionButton = formToolkit.createButton(infoPanel, "...", SWT.PUSH); //$NON-NLS-1$
		infoIconSelectionButton.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				InfoIconSelectionDialog dlg = new InfoIconSelectionDialog(getShell());
				ISyntaxElement root = mSyntaxTreeProvider.getRootElement();
				
				// The dialog is preselected with the stored icon only when the root is document
				// syntax; otherwise it opens without an initial selection.
				if (root instanceof MTextDocumentSyntax)
		        {
		            String infoIcon = ((MTextDocumentSyntax)root).getModelInfoIcon();
		            dlg.setInitialSelection(infoIcon);
		        }
				// Only when the dialog returns OK is the first result element, cast to String,
				// stored and shown.
				if (dlg.open() == InfoIconSelectionDialog.OK)
				{
					storeChangedInfoIcon((String)dlg.getResult()[0]);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
				widgetSelected(e);
			}
		});		
		
		// Label for the info color
		Label infoColorTitleLabel = formToolkit.createLabel(infoPanel, Messages.getString("AbstractOverviewPage.ColorTitle")); //$NON-NLS-1$
		GridData infoColorLabelLayoutData = new GridData();
		infoColorLabelLayoutData.horizontalIndent = 30;
		infoColorTitleLabel.setLayoutData(infoColorLabelLayoutData);
		
		// Label to show the color name
		mInfoColorExtent = computeImageSize(parent);
		// Created on the parent's display rather than through the toolkit, so dispose releases it
		// separately.
		mInfoColorImage = new Image(parent.getDisplay(), mInfoColorExtent.x, mInfoColorExtent.y);
		
		mInfoColorLabel = formToolkit.createLabel(infoPanel, Messages.getString("AbstractOverviewPage.NoColorTitle")); //$NON-NLS-1$
		
		// The edit button to open the color selection dialog
		Button infoColorSelectionButton = formToolkit.createButton(infoPanel, "...", SWT.PUSH); //$NON-NLS-1$
		infoColorSelectionButton.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				SystemColorDialog dlg = new SystemColorDialog(getShell());
				ISyntaxElement root = mSyntaxTreeProvider.getRootElement();
				if (root instanceof MTextDocumentSyntax)
		        {
					Color infoColor = ((MTextDocumentSyntax)root).getModelInfoColor();
		            dlg.setColor(infoColor);
		        }

				if (dlg.open() == InfoIconSelectionDialog.OK)
				{
					// The chosen color is stored on the root and the swatch and name are redrawn
					// at once.
					storeChangedInfoColor(dlg.getColor());
				}
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
				widgetSelected(e);
			}
		});

		// Label for the shortcut
		Label infoShortcutTitleLabel = formToolkit.createLabel(infoPanel, Messages.getString("AbstractOverviewPage.ShortcutTitle")); //$NON-NLS-1$
  	    GridData infoShortcutLabelLayoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
  	    // Indent of 30 pixels separates the shortcut group from the color button, just as for the
  	    // color title.
  	    infoShortcutLabelLayoutData.horizontalIndent = 30;
  	    infoShortcutTitleLabel.setLayoutData(infoShortcutLabelLayoutData);

		Text shortcutText = formToolkit.createText(infoPanel, ""); //$NON-NLS-1$
  	    GridData shortcutTextLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
  	    shortcutText.setLayoutData(shortcutTextLayoutData);
		// The extension reports edits through valueChanged, which stores the shortcut on the root
		// at once; refresh writes it back into the field through setShortcut.
		mShortcutText = new ShortcutTextExtension(shortcutText)
		{
			public void valueChanged(String newValue)
			{
				storeChangedInfoShortcut(newValue);
			}
			
		};
		
	}

	/**
	 * Measures the dialog font height on a temporary GC and returns a width of three heights minus
	 * 6 pixels. Example: a font height of 15 gives a swatch of 39 by 15 pixels.
	 */
	private Point computeImageSize(Control window) 
	{
		GC gc = new GC(window);
		int height;
	    try 
	    {
           Font f = JFaceResources.getFontRegistry().get(JFaceResources.DIALOG_FONT);
           gc.setFont(f);
           height = gc.getFontMetrics().getHeight();
	    } 
	    finally 
	    {
     	   // The GC holds a native resource, so it is disposed in finally even if the font lookup
     	   // throws.
     	   gc.dispose();
	    }
	    Point  p = new Point(height*3-6, height);
	    return p;
	}

	/**
	 * Storing the changed info color
	 */
	private void storeChangedInfoColor(Color value)
	{
		ISyntaxElement root = mSyntaxTreeProvider.getRootElement();
		if ( root instanceof MTextDocumentSyntax)
        {
			((MTextDocumentSyntax)root).setModelInfoColor (value);
        }
		// The color label is redrawn even when the root is not document syntax and nothing was
		// stored.
		updateInfoColorLabel(value);
	}
	
	/**
	 * Storing the changed info icon
	 */
	private void storeChangedInfoIcon(String value)
	{
		ISyntaxElement root = mSyntaxTreeProvider.getRootElement();
		if (root instanceof MTextDocumentSyntax)
        {
			((MTextDocumentSyntax)root).setModelInfoIcon (value);
        }

		// As with the color, the icon label is updated whether or not the root accepted the value.
		updateInfoIconLabel(value);
	}	

	/**
	 * Storing the changed info shortcut
	 */
	private void storeChangedInfoShortcut(String value)
	{
		// The shortcut field is not redrawn here because the edit came from that field itself.
		ISyntaxElement root = mSyntaxTreeProvider.getRootElement();
		if (root instanceof MTextDocumentSyntax)
        {
			((MTextDocumentSyntax)root).setModelInfoShortcut (value);
        }
	}	
	
	private void updateInfoIconLabel(String value) 
	{
		// An empty value shows the no-icon caption and removes the image; otherwise the value is
		// used both as caption and as the key for the icon image.
		if (StringUtilities.isEmpty(value))
		{
			mInfoIconLabel.setText(Messages.getString("AbstractOverviewPage.NoIconTitle")); //$NON-NLS-1$
			mInfoIconImage.setImage((Image)null);
		}
		else
		{
		  mInfoIconLabel.setText(value);
		  // The image comes from mInfoIconProvider, which is disposed in dispose.
		  mInfoIconImage.setImage(mInfoIconProvider.getImage(value));
		}
	}

	/**
	 * Repaints the shared swatch image: a black outline from y=2 with height extent.y-4, then a
	 * fill inset by one pixel. Example: a 39 by 15 extent gives an outline at (0,2) of 38 by 11
	 * and a fill at (1,3) of 37 by 10. The two top rows and the last row stay untouched.
	 */
	private void updateInfoColorLabel(Color value) 
	{
		Display display = mInfoColorLabel.getDisplay();
		org.eclipse.swt.graphics.Color swtColor;
		if (value == null)
		{
			// No color means an empty name and a black fill inside the black outline.
			swtColor = display.getSystemColor(SWT.COLOR_BLACK);
		}
		else
		{
			swtColor = SWTDeviceUtil.mtextColorToSWTColor(display, value);
		}
		mInfoColorLabel.setText(value == null ? "" : value.getName()); //$NON-NLS-1$
		GC gc = new GC(mInfoColorImage);
		try
		{
			gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
			gc.drawRectangle(0, 2, mInfoColorExtent.x-1, mInfoColorExtent.y-4);
			gc.setBackground(swtColor);
			gc.fillRectangle(1,3, mInfoColorExtent.x-2, mInfoColorExtent.y-5);
		}
		finally
		{
		  gc.dispose();
		}
		mInfoColorLabel.setImage(mInfoColorImage);
		// Packing the label and then its parent resizes both to fit the new name and image width.
		mInfoColorLabel.pack();
		mInfoColorLabel.getParent().pack();
	}
	
	private void updateInfoShortcutLabel(String shortcut)
	{
		try
		{
			// A shortcut that cannot be parsed is logged instead of thrown, so refresh goes on to
			// reset the preview editors.
			mShortcutText.setShortcut(shortcut);
		}
		catch (ParseException e)
		{
			DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}




	/**
	 * Finds the model preview syntax element for the given editor. If a model
	 * preview element is not yet present in the editor's document tree then
	 * a new element is created for the editor.
	 */
	private ModelPreviewSyntax findModelPreviewSyntax()
	{
		ModelPreviewSyntax preview = null;
		ISyntaxElement root = mSyntaxTreeProvider.getRootElement();
        if (root instanceof MTextDocumentSyntax)
        {
            preview = ((MTextDocumentSyntax)root).getModelPreview();
            if (preview == null)
            {
            	preview = new ModelPreviewSyntax(root, root.getSourceCode()); 
            }
        }
		// Null when the root is not document syntax; both preview store methods then store
		// nothing.
		return preview;
	}
		
	/**
	 * Stores the changed preview
	 */
	protected void storeChangedPreview(String text)
	{
		ModelPreviewSyntax preview = findModelPreviewSyntax();
		if (preview != null)
        {
			// Lines are split with BufferedReader rules, so \n, \r and \r\n all end a line and a
			// trailing line break adds no empty entry; "a\r\nb\n" becomes ["a", "b"].
			preview.setPreviewText(loadStringLinesToArray(text));
        }
	}

	/**
	 * Stores the changed preview hint
	 */
	protected void storeChangedPreviewHint(String text)
	{
		ModelPreviewSyntax preview = findModelPreviewSyntax();
		if (preview != null)
        {
			preview.setPreviewHint(loadStringLinesToArray(text));
        }
	}

	/**
	 * Stores the changed description
	 */
	protected void storeChangedDescription(String text)
	{
		// Description, title and model line description are stored as plain text, without
		// splitting into lines.
		ISyntaxElement root = mSyntaxTreeProvider.getRootElement();
        if (root instanceof MTextDocumentSyntax)
        {
        	((MTextDocumentSyntax)root).setDescription(text);
        }
	}
	
	/**
	 * Stores the changed model line description
	 */
	protected void storeChangedModelLineDescription(String text)
	{
		ISyntaxElement root = mSyntaxTreeProvider.getRootElement();
        if (root instanceof MTextDocumentSyntax)
        {
        	((MTextDocumentSyntax)root).setModelLineDescription(text);
        }
	}
	
	/**
	 * Stores the changed model title
	 */
	protected void storeChangedModelTitle(String text)
	{
		ISyntaxElement root = mSyntaxTreeProvider.getRootElement();
        if (root instanceof MTextDocumentSyntax)
        {
        	((MTextDocumentSyntax)root).setModelTitle(text);
        }
	}

	/**
	 * Stores the allow resolve option
	 */
	private void storeChangedAllowResolve(boolean value)
	{
		// The root keeps prohibition flags, so each allow value is stored negated; true here
		// clears resolve-prohibited.
		ISyntaxElement root = mSyntaxTreeProvider.getRootElement();
        if (root instanceof MTextDocumentSyntax)
        {
        	((MTextDocumentSyntax)root).setResolveProhibited(!value);
        }
	}

	/**
	 * Reads back the inverse of resolve-prohibited; when the root is not document syntax it
	 * returns false, which updateAllowResolveEnablement shows as unchecked.
	 */
	private boolean getStoredAllowResolve()
	{
		ISyntaxElement root = mSyntaxTreeProvider.getRootElement();
        if (root instanceof MTextDocumentSyntax)
        {
        	return (!((MTextDocumentSyntax)root).isResolveProhibited());
        }
        return false;
	}

	/**
	 * Same inversion for deletion; false for a root of another type disables the allow-resolve box
	 * in updateAllowResolveEnablement.
	 */
	private boolean getStoredAllowDeletion()
	{
		ISyntaxElement root = mSyntaxTreeProvider.getRootElement();
        if (root instanceof MTextDocumentSyntax)
        {
        	return !(((MTextDocumentSyntax)root).isDeleteProhibited());
        }
        return false;
	}

	/**
	 * Stores the resolve on insert option
	 */
	private void storeChangedResolveOnInsert(boolean value)
	{
		ISyntaxElement root = mSyntaxTreeProvider.getRootElement();
        if (root instanceof MTextDocumentSyntax)
        {
        	((MTextDocumentSyntax)root).setResolveOnInsert(value);
        }
	}

	/**
	 * Stores the allow deletion option
	 */
	private void storeChangedAllowDeletion(boolean value)
	{
		// Stored negated, so true clears the delete-prohibited flag.
		ISyntaxElement root = mSyntaxTreeProvider.getRootElement();
        if (root instanceof MTextDocumentSyntax)
        {
        	((MTextDocumentSyntax)root).setDeleteProhibited(!value);
        }
	}

	/**
	 * Stores the show in document structure option
	 */
	private void storeChangedShowInDocumentStructure(boolean value)
	{
		ISyntaxElement root = mSyntaxTreeProvider.getRootElement();
        if (root instanceof MTextDocumentSyntax)
        {
        	((MTextDocumentSyntax)root).setHiddenInDocumentStructure(!value);
        }
	}

	/**
	 * Stores the changed singleton mode
	 */
	private void storeChangedSingleton(MTextModelSingletonType value)
	{
		// The combo's mapped type is stored unchanged; NONE is also what an unmapped combo index
		// produces.
		ISyntaxElement root = mSyntaxTreeProvider.getRootElement();
        if (root instanceof MTextDocumentSyntax)
        {
        	((MTextDocumentSyntax)root).setModelSingleton(value);
        }
	}

	protected Composite createTestingBodyComposite(Composite parent) 
	{
		Composite result = createComposite(parent);  
		
 	    GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 1;
		layout.marginWidth = 1;
		// A 20-pixel bottom margin leaves space under the debug links, where the other bodies use
		// 10.
		layout.marginBottom = 20;
		result.setLayout(layout);

 	    result.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
  	    
		FormToolkit formToolkit = getFormToolkit();
		
		// Edit elements for the test document model property
		Composite testDocument = formToolkit.createComposite(result);
		testDocument.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		testDocument.setLayout(new GridLayout(2, false));

		// Model properties may be null; the test document reads below check for that before use.
		ModelProperties modelProperties = (ModelProperties)mSyntaxTreeProvider.getModelProperties();		
		mTestDocumentEdit = new TestDocumentSelectionEntry(testDocument, formToolkit, 
				getModelFile(), getAllowedResourceTypes());

		// Label naming the project default test document; it gets text only when a default exists
		// and is hidden when the model's own test document exists.
		Label defaultTestDocumentLabel = formToolkit.createLabel(result, ""); //$NON-NLS-1$
		
		// Debugging section
		String imageIdent = Messages.getString("Overview.DebugIcon"); //$NON-NLS-1$
	    ImageDescriptor desc = Messages.getImageDescriptor (imageIdent);
	    // One debug image is shared by both hyperlinks; dispose releases it once.
	    mDebugAsExplainImg = desc.createImage();
	    ImageHyperlink debugAsExplain = formToolkit.createImageHyperlink(result, SWT.NONE);
	    debugAsExplain.setText(Messages.getString("Overview.DebugAsExplain")); //$NON-NLS-1$
	    debugAsExplain.setImage(mDebugAsExplainImg);
	    debugAsExplain.addHyperlinkListener(createExplainDebug());

	    ImageHyperlink debugAsPreview = formToolkit.createImageHyperlink(result, SWT.NONE);
	    debugAsPreview.setText(Messages.getString("Overview.DebugAsPreview")); //$NON-NLS-1$
	    debugAsPreview.setImage(mDebugAsExplainImg);
	    debugAsPreview.addHyperlinkListener(createPreviewDebug());
	    
		// The two hyperlinks stay enabled if either the model's own test document or the project
		// default exists. The default label stays visible only when the default exists and the own
		// file does not. Example: own file missing, default existing: the label shows the default
		// path and both links stay enabled.
		IFile testDocumentFile = modelProperties == null ? null : modelProperties.getTestDocumentFile();
		IFile defaultTestDocumentFile = modelProperties == null ? null : modelProperties.getDefaultTestDocumentFile();
		String testDocumentName = "";
		String defaultTestDocumentName = "";
		boolean testDocumentExist = false;
		if (defaultTestDocumentFile != null)
		{
			defaultTestDocumentName = PathUtil.toMTextPath(defaultTestDocumentFile.getFullPath(), true, false);
			defaultTestDocumentLabel.setText(Messages.format("AbstractOverviewPage.projectDefaultLabel", defaultTestDocumentName));
			if (defaultTestDocumentFile.exists())
			{
				testDocumentExist = true;
			}
		}
		if (testDocumentFile != null)
		{
			testDocumentName = PathUtil.toMTextPath(testDocumentFile.getFullPath(), true, false);
			if (testDocumentFile.exists())
			{
				testDocumentExist = true;
				defaultTestDocumentLabel.setVisible(false);
			}
		}
		// The entry starts with the model's own test document path, or empty text when none is
		// set, even when a project default exists.
		mTestDocumentEdit.setDefaultEditValue(testDocumentName);
		if (!testDocumentExist)
		{
			debugAsExplain.setEnabled(false);
			debugAsPreview.setEnabled(false);
			defaultTestDocumentLabel.setVisible(false);
		}
	    
	    mTestDocumentEdit.setFileSelectionChangeListener(new FileSelectionChangeListener()
	    {
			public void fileSelectionChanged(boolean fromDialog)
			{
				IFile selectedFile = mTestDocumentEdit.getSelectedFile();
				// An existing selected file is stored by its full workspace path; otherwise the
				// raw entered name is stored. In that case the links and default label follow
				// whether the project default exists. Listeners are notified in every case.
				if ((selectedFile != null) && (selectedFile.exists()))
				{
					String fullPath = selectedFile.getFullPath().toString();
				    setTestDocumentModelProperty(fullPath);
					defaultTestDocumentLabel.setVisible(false);
					debugAsExplain.setEnabled(true);
				    debugAsPreview.setEnabled(true);
				}
				else
				{
					String newText = mTestDocumentEdit.getSelectedFileName();
					setTestDocumentModelProperty(newText);
					// The default file was captured when this section was built, so a later change
					// of the project default is not seen here.
					if ((defaultTestDocumentFile != null) && (defaultTestDocumentFile.exists()))
					{
						defaultTestDocumentLabel.setVisible(true);
						debugAsExplain.setEnabled(true);
					    debugAsPreview.setEnabled(true);
					}
					else
					{
						debugAsExplain.setEnabled(false);
						debugAsPreview.setEnabled(false);		
					}
				}
				handleTestDocumentChange();
			}
			
		});
		

        formToolkit.paintBordersFor(result);
        
		return result;
	}

	/**
	 * Called once while the testing section is built during construction; the returned listener
	 * serves the preview debug link.
	 */
	protected abstract IHyperlinkListener createPreviewDebug();

	/**
	 * Called once while the testing section is built during construction; the returned listener
	 * serves the explain debug link.
	 */
	protected abstract IHyperlinkListener createExplainDebug();
	

	/**
	 * Called during construction to restrict which resource types the test document entry accepts;
	 * an override applies to that entry when it is created.
	 */
	public WorkbenchResourceType[] getAllowedResourceTypes()
	{
		return new WorkbenchResourceType[] {WorkbenchResourceType.DOCUMENT, WorkbenchResourceType.DOCUMENT_CONTAINER, 
				WorkbenchResourceType.DOCUMENT_DATA_BINDING};
	}

	
	/**
	 * Stores the default test document name as model property
	 */
	protected void setTestDocumentModelProperty(String testDocumentName)
	{
		// Invalid folder names and provider failures are logged through CommonPlugin and not
		// rethrown, so the entry keeps its text either way.
		try
		{
			ModelProperties modelProperties = (ModelProperties)mSyntaxTreeProvider.getModelProperties();
			if (modelProperties != null)
			{
				modelProperties.setTestDocument(testDocumentName);
			}
		} 
		catch (InvalidFolderNameException e)
		{
			CommonPlugin.logError(getClass(), e.getMessage(), e);
		}
		catch (ProviderException e)
		{
			CommonPlugin.logError(getClass(), e.getMessage(), e);
		}
	}
	
	/**
	 * Creates the client area composite
	 */
	protected Composite createComposite(Composite parent) 
	{
		FormToolkit formToolkit = getFormToolkit();
  	    Composite composite = formToolkit.createComposite(parent, SWT.NONE);
  	    return composite;
	}
	
	/**
	 * Creates the main composite for this page.
	 */
	private Composite createMainComposite()
	{
		// The form comes from a scrolled form created on this composite; its body becomes the
		// two-column grid and is returned as the main composite.
		mForm = getFormToolkit().createScrolledForm(this).getForm();
		mForm.setText(Messages.getString("AbstractOverviewPage.OverviewPage")); //$NON-NLS-1$

		// Form header colors
    	FormColors colors = getFormToolkit().getColors();
    	org.eclipse.swt.graphics.Color top = colors.getColor(IFormColors.H_GRADIENT_END );
    	org.eclipse.swt.graphics.Color bot = colors.getColor(IFormColors.H_GRADIENT_START);    	    
        // Header background is a vertical gradient from the H_GRADIENT_END color to the
        // H_GRADIENT_START color, reached at 100 percent.
        mForm.setTextBackground(new org.eclipse.swt.graphics.Color [] {top, bot}, new int [] {100}, true);

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		// Equal column widths give the left settings column and the right reference column the
		// same share of the body.
		layout.makeColumnsEqualWidth = true;
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		GridData layoutData = new GridData(GridData.FILL_BOTH);

		Composite mainComposite = mForm.getBody();
		mainComposite.setLayout (layout);
		mainComposite.setLayoutData (layoutData);

		return mainComposite;
	}

	/**
	 * @return the toolkit used for the forms
	 */
	public FormToolkit getFormToolkit ()
	{
		if (mFormToolkit == null)
		{
  		   // The border style set here applies to the controls the toolkit creates afterwards,
  		   // which is every control on the page.
  		   mFormToolkit = new FormToolkit(getDisplay());
  		   mFormToolkit.setBorderStyle(SWT.BORDER);
		}
		return mFormToolkit;
	}
	
	/**
	 * Performs a dispose of the Composite. Used to clear the model dependencies
	 * page.
	 */
	@Override
	public void dispose()
	{
		// The index listener is detached first, so no index change can queue another refresh on a
		// page being disposed; refreshes already queued check isDisposed when they run.
		if (mIndexChangeListenerRegistration != null)
		{
			mIndexChangeListenerRegistration.removeHandler();
			mIndexChangeListenerRegistration = null;
		}
		// The toolkit is disposed before the children it created; those widgets are disposed by
		// super.dispose at the end.
		mFormToolkit.dispose();
		
		// Clear references
		mModelDependenciesComposite = null;
		mModelDependantsComposite = null;
		
		if (mDebugAsExplainImg != null)
		{
			mDebugAsExplainImg.dispose();
			mDebugAsExplainImg= null;
		}
		
		if (mTestDocumentChangeListeners != null)
		{
			mTestDocumentChangeListeners.clear();
			mTestDocumentChangeListeners = null;
		}
		
		if (mInfoIconProvider != null)
		{
			mInfoIconProvider.dispose();
			mInfoIconProvider = null;
		}
		
		if (mInfoColorImage != null)
		{
			mInfoColorImage.dispose();
			mInfoColorImage = null;
		}
		
		// Called last, after the page's own images, providers and listener lists have been
		// released.
		super.dispose();
	}
	
	/**
	 * Refreshes the page asynchronously.
	 */
	public void refresh(final boolean updateReferences)
	{
		// Only the queued Runnable touches the controls, and it runs on the display thread; it
		// checks isDisposed again because the page may be disposed between queuing and running.
		if (!isDisposed())
		{
		  getDisplay().asyncExec(new Runnable() 
		  {
			@Override
			public void run()
			{
				// During dispose no access is allowed
				if (isDisposed())
				{
					return;
				}
				// Raises the counter so that text editor and check box listeners skip storing
				// while the controls are filled.
				beginUpdate();
				
				try
				{
					
					// Update the references only if requested
					if (updateReferences)
					{
                        // Update the tree of the model references
						SourceIndexer indexer = getIndexer(); 
						if (indexer != null)
						{
						   List<IFile> treeInput = indexer.getModelReferences(null, mModelFile);
						   mModelDependenciesComposite.setInput(treeInput);

						   treeInput = indexer.getModelDependents(null, mModelFile);
						   mModelDependantsComposite.setInput(treeInput);
						   
						   // The indexer fills the supplied list in place rather than returning a
						   // new one.
						   List<DictionaryVariableBase> variablesList = new ArrayList<DictionaryVariableBase>();
						   indexer.getVariablesOccurrencesInFile(mModelFile, variablesList);
						   mVariableDependenciesComposite.setInput(variablesList);						   
						}
					}
					
					
					// Set the values of the controls
					ISyntaxElement root = mSyntaxTreeProvider.getRootElement();

					if (root instanceof MTextDocumentSyntax)
		            {
						MTextDocumentSyntax document = (MTextDocumentSyntax)root;
							
						String dsc = document.getDescription();
						// Null strings from the root become empty text for each text editor.
						mDescriptionEditor.setValue(dsc == null ? "" : dsc); //$NON-NLS-1$
						setSingletonType(document.getModelSingleton());
						mAllowDeletion.setSelection(!document.isDeleteProhibited());
						mAllowResolve.setSelection(!document.isResolveProhibited());
						mResolveOnInsert.setSelection(document.isResolveOnInsert());
						// Runs after the three check boxes got their stored values and may
						// override them: with resolve on insert, the other two show checked and
						// disabled whatever their stored flags say.
						updateAllowResolveEnablement();
						String dpy = document.getModelLineDescription();
						mModelLineDescriptionEditor.setValue(dpy == null ? "" : dpy); //$NON-NLS-1$
						String title = document.getModelTitle(); 
						mModelLineDescriptionTitleEditor.setValue(title == null ? "" : title);
						mShowInDocumentStructure.setSelection(!document.isHiddenInDocumentStructure());
						updateInfoIconLabel(document.getModelInfoIcon());
						updateInfoColorLabel(document.getModelInfoColor());
						updateInfoShortcutLabel(document.getModelInfoShortcut());

						// The two preview editors get no value here; resetValues is called on each
						// instead.
						mModelPreviewHint.resetValues();
						mModelPreview.resetValues();
		            }
					
				}
				finally
				{
					// The finally keeps the counter balanced if any setter throws; otherwise
					// isUpdating would stay true and edits would no longer be stored.
					endUpdate();
				}
						
			}				  
		  });
		}
	}



	public IFile getModelFile()
	{
		return mModelFile;
	}

	public void setModelFile(IFile modelFile)
	{
		// Replaces only the field; the reference views pick up the new file on the next refresh,
		// and the test document entry keeps the file it was built with.
		mModelFile = modelFile;
	}


	/**
	 * Returns the document name (name of the referenced resource) from the syntax
	 */
	private DocumentName getDocumentNameFromSyntax()
	{
		// Casts without a type check, so the root must be document syntax whenever an editor asks
		// for the document name.
		return ((MTextDocumentSyntax)mSyntaxTreeProvider.getRootElement()).getDocumentName();
	}

	/**
	 * Returns the source indexer
	 */
	private SourceIndexer getIndexer()
	{
		// Fetched from the DataDictionary default instance on each call rather than kept in a
		// field.
		return DataDictionary.getDefault().getIndexer();
	}	

	/**
	 * Increments the number of nested updates
	 */
	private void beginUpdate()
	{
		// A counter rather than a flag, so nested begin and end pairs allow storing again only
		// when the outermost pair ends.
		mUpdating++;
	}
	
	/**
	 * Decrements the number of nested updates
	 */
	private void endUpdate()
	{
		mUpdating--;
	}

	/**
	 * @return true, if a "setText" operation on some of the items of the dialog is in execution.
	 */
	public boolean isUpdating()
	{
		if (mUpdating > 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Adds a listener
	 */
	public void addTestDocumentChangeListener(ITestDocumentChangeListener listener)
	{
		// Duplicates are allowed, so a listener added twice is notified twice.
		if (mTestDocumentChangeListeners == null)
		{
			mTestDocumentChangeListeners = new ArrayList<ITestDocumentChangeListener>();
		}
		mTestDocumentChangeListeners.add(listener);
	}

	/**
	 * Removes a listener
	 */
	public void removeTestDocumentChangeListener(ITestDocumentChangeListener listener)
	{
		if (mTestDocumentChangeListeners != null)
		{
			// ArrayList.remove drops only the first matching entry, so a listener added twice
			// needs two removals.
			mTestDocumentChangeListeners.remove(listener);
		}
	}

	/**
	 * Performs the listener notification for test document listeners
	 */
	protected void handleTestDocumentChange()
	{
		if (mTestDocumentChangeListeners != null)
		{
			for (ITestDocumentChangeListener l : mTestDocumentChangeListeners)
			{
				// Listeners are called in the order they were added.
				l.testDocumentChanged();
			}
		}
	}

	/**
	 * Updates enablement and selection of the allow resolve and allow deletion
	 * check boxes depending on the resolve on insert option
	 */
	private void updateAllowResolveEnablement()
	{
		if (mResolveOnInsert.getSelection())
		{
			mAllowResolve.setEnabled(false);
			mAllowResolve.setSelection(true);
			mAllowDeletion.setEnabled(false);
			mAllowDeletion.setSelection(true);
		}
		else
		{
			// Without resolve on insert, deletion shows its stored flag and allow-resolve is
			// enabled only while deletion is checked; a disabled allow-resolve box shows
			// unchecked. Example: deletion allowed and resolve prohibited in the root: both boxes
			// are enabled, deletion is checked and resolve is unchecked.
			mAllowDeletion.setEnabled(true);
			mAllowDeletion.setSelection(getStoredAllowDeletion());
			mAllowResolve.setEnabled(mAllowDeletion.getSelection());
			if (!mAllowResolve.isEnabled())
			{
				mAllowResolve.setSelection(false);
			}
			else
			{
				mAllowResolve.setSelection(getStoredAllowResolve());
			}
		}
	}

	

	/**
	 * Loads the contents of a string buffered line by line into a String array
	 */
	private String[] loadStringLinesToArray(String text) 
	{
    	// An empty string yields an empty array; the reader is read to its end line by line, and
    	// an IOException is ignored.
    	BufferedReader rdr = new BufferedReader(new StringReader(text));
    	ArrayList<String> lines = new ArrayList<String>();
    	try 
    	{
			String line;
			while ((line = rdr.readLine()) != null)
			{
				lines.add(line);
			}
		} 
    	catch (IOException e)
		{
            // ignore
		}
		return lines.toArray(new String[lines.size()]);
	}
	
	/**
	 * Joins the lines with a newline after each one, the last included; a null array gives an
	 * empty string. Example: ["a", "b"] becomes "a\nb\n".
	 */
	private String getLinesAsString(String[] lines) 
	{
		StringBuffer result = new StringBuffer();
		if (lines != null)
		{
			for (int i=0; i < lines.length; i++)
			{
				result.append(lines[i]);
				result.append('\n');
			}
		}
		return result.toString();
	}	


	/**
	 * Preview text
	 */
	private class ModelPreviewTranslationKeyProvider extends CommonTranslationKeyProvider
	{
		public ModelPreviewTranslationKeyProvider(MTextDocumentSyntax syntaxElement)
		{
			super(syntaxElement);
		}

		/**
		 * @see de.dorrevia.mtext.workbench.datadictionary.overview.AbstractOverviewPage.CommonTranslationKeyProvider#setDefaultLanguageValue(java.lang.String)
		 */
		public void setDefaultLanguageValue(String value)
		{
			// String.split drops trailing empty strings, so the newline that getLinesAsString adds
			// after the last line does not become an extra empty line; a \r before a \n stays in
			// the line.
			String[] previewLines = value.split("\n");
			mSyntaxElement.getModelPreview().setPreviewText(previewLines);
		}

		/**
		 * @see de.dorrevia.mtext.workbench.datadictionary.overview.AbstractOverviewPage.CommonTranslationKeyProvider#getDefaultLanguageValue()
		 */
		public String getDefaultLanguageValue()
		{
			// Returns null rather than empty text when there is no syntax element or no preview
			// element.
			ModelPreviewSyntax preview = null;
			if (mSyntaxElement != null)
			{
		        preview = mSyntaxElement.getModelPreview();
			}
			
	        String result = null;		
	        if (preview != null)
	        {
	        	result = getLinesAsString(preview.getPreviewText());
	        }
			
			return result;
		}

	}

	
	/**
	 * Preview hint text
	 */
	private class ModelTextHintTranslationKeyProvider extends CommonTranslationKeyProvider
	{
		public ModelTextHintTranslationKeyProvider(MTextDocumentSyntax syntaxElement)
		{
			super(syntaxElement);
		}

		/**
		 * @see de.dorrevia.mtext.workbench.datadictionary.overview.AbstractOverviewPage.CommonTranslationKeyProvider#setDefaultLanguageValue(java.lang.String)
		 */
		public void setDefaultLanguageValue(String value)
		{
			// Same line split as for the preview text, stored as the preview hint instead.
			String[] previewLines = value.split("\n");
			mSyntaxElement.getModelPreview().setPreviewHint(previewLines);
		}

		/**
		 * @see de.dorrevia.mtext.workbench.datadictionary.overview.AbstractOverviewPage.CommonTranslationKeyProvider#getDefaultLanguageValue()
		 */
		public String getDefaultLanguageValue()
		{
			// Like the preview text provider, this returns null when the element or its preview is
			// missing.
			ModelPreviewSyntax preview = null;
			if (mSyntaxElement != null)
			{
				preview = mSyntaxElement.getModelPreview();
			}
			
	        String result = null;		
	        if (preview != null)
	        {
	        	result = getLinesAsString(preview.getPreviewHint());
	        }
	        
			return result;
		}

	}

	/**
	 * Description text
	 */
	private class DescriptionTranslationKeyProvider extends CommonTranslationKeyProvider
	{
		public DescriptionTranslationKeyProvider(MTextDocumentSyntax syntaxElement)
		{
			super(syntaxElement);
		}

		/**
		 * @see de.dorrevia.mtext.workbench.datadictionary.overview.AbstractOverviewPage.CommonTranslationKeyProvider#setDefaultLanguageValue(java.lang.String)
		 */
		public void setDefaultLanguageValue(String value)
		{
			// Stored unchanged on the bound element, with no line splitting.
			mSyntaxElement.setDescription(value);
		}

		/**
		 * @see de.dorrevia.mtext.workbench.datadictionary.overview.AbstractOverviewPage.CommonTranslationKeyProvider#getDefaultLanguageValue()
		 */
		public String getDefaultLanguageValue()
		{
			return mSyntaxElement.getDescription();
		}

	}
	

	/**
	 * Model line description text
	 */
	private class ModelLineDescriptionTranslationKeyProvider extends CommonTranslationKeyProvider
	{
		public ModelLineDescriptionTranslationKeyProvider(MTextDocumentSyntax syntaxElement)
		{
			super(syntaxElement);
		}

		/**
		 * @see de.dorrevia.mtext.workbench.datadictionary.overview.AbstractOverviewPage.CommonTranslationKeyProvider#setDefaultLanguageValue(java.lang.String)
		 */
		public void setDefaultLanguageValue(String value)
		{
			mSyntaxElement.setModelLineDescription(value);
		}

		/**
		 * @see de.dorrevia.mtext.workbench.datadictionary.overview.AbstractOverviewPage.CommonTranslationKeyProvider#getDefaultLanguageValue()
		 */
		public String getDefaultLanguageValue()
		{
			return mSyntaxElement.getModelLineDescription();
		}

	}

	/**
	 * Model title
	 */
	private class TitleTranslationKeyProvider extends CommonTranslationKeyProvider
	{
		public TitleTranslationKeyProvider(MTextDocumentSyntax syntaxElement)
		{
			super(syntaxElement);
		}

		/**
		 * @see de.dorrevia.mtext.workbench.datadictionary.overview.AbstractOverviewPage.CommonTranslationKeyProvider#setDefaultLanguageValue(java.lang.String)
		 */
		public void setDefaultLanguageValue(String value)
		{
			mSyntaxElement.setModelTitle(value);
		}

		/**
		 * @see de.dorrevia.mtext.workbench.datadictionary.overview.AbstractOverviewPage.CommonTranslationKeyProvider#getDefaultLanguageValue()
		 */
		public String getDefaultLanguageValue()
		{
			return mSyntaxElement.getModelTitle();
		}

	}

	
	/**
	 * Common methods and variables for the IResourceBundleStringEditorHelper implementations
	 */
	private abstract class CommonTranslationKeyProvider implements IResourceBundleStringEditorHelper
	{

		/** The syntax element to which the resource key refers to */
		MTextDocumentSyntax mSyntaxElement;

		/**
		 * Binds the root element passed in when the page was built; the reference is not updated
		 * if the tree provider later returns a different root.
		 */
		public CommonTranslationKeyProvider(MTextDocumentSyntax syntaxElement)
		{
			mSyntaxElement = syntaxElement; 
		}

		/**
		 * @see de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper#getFreeTranslationResourceKey()
		 */
		public String getFreeTranslationResourceKey()
		{
			// The free key is looked up by CommonPlugin for the bound element.
			return CommonPlugin.getInstance().getFreeTranslationResourceKey(mSyntaxElement);
		}

		public abstract void setDefaultLanguageValue(String value);

		public abstract String getDefaultLanguageValue();

		
		public Locale getCurrentLocale()
		{
			// No current locale
			return null;
		}

		/**
		 * @see de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper#getAvailableTranslations(de.dorrevia.mtext.resource.DocumentName)
		 */
		public List<Locale> getAvailableTranslations(DocumentName documentName) throws CoreException
		{
			// The list of translations comes from CommonPlugin for the given document name; a
			// CoreException from it is passed on to the caller.
			return CommonPlugin.getInstance().getAllTranslations(documentName);
		}
		
	}
}
