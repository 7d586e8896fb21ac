/*
 * Builds the designer's main form and replaces the details editor whenever the selected template
 * item changes. The form body holds a vertical sash split 70/30. Its upper part is a horizontal
 * sash with the content editor beside a details section, and its lower part is a data-providers
 * section. load passes the template to the content and data-providers editors only. When a
 * selection arrives through templateItemSelectionChanged, the item's exact class is looked up in
 * PAGE_KEYS_MAP and the previous details editor is disposed. createDetailEditor then builds a new
 * one and registers the content editor as its change listener, and the selected object is loaded
 * into it.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.components;

import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.datamapping.util.DataBindingHelper;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.TemplateDesignerPlugin;
import de.dorrevia.mtext.workbench.templatedesigner.editor.TemplateDesignerContentEditor;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.CaseDefaultObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.CaseObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.ConditionElseBlockObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.ConditionObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.ConditionThenBlockObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateObject.DocumentTemplateItemType;
import de.dorrevia.mtext.workbench.templatedesigner.model.IncludeObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.InsertionPointObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.LoopObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.ModelObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.SetObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.SwitchObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.WithObject;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * UI component for the designers main area showing form with sash.
 */
public class MainComposite extends Composite implements TemplateItemSelectionListener
{
    /**
     * Maps each designer model class to the item type that chooses its details editor. Lookups use
     * getClass(), so only these exact classes match. A subclass or any other class gives null,
     * which createDetailEditor turns into a non-editable empty composite.
     */
    private static Map<Class, DocumentTemplateItemType> PAGE_KEYS_MAP = new HashMap<Class, DocumentTemplateItemType>();
    static
    {
        PAGE_KEYS_MAP.put(ModelObject.class, DocumentTemplateItemType.MODEL);
        PAGE_KEYS_MAP.put(LoopObject.class, DocumentTemplateItemType.LOOP);
        PAGE_KEYS_MAP.put(SetObject.class, DocumentTemplateItemType.SET);
        PAGE_KEYS_MAP.put(WithObject.class, DocumentTemplateItemType.WITH);
        PAGE_KEYS_MAP.put(ConditionObject.class, DocumentTemplateItemType.CONDITION);
        PAGE_KEYS_MAP.put(ConditionElseBlockObject.class,
                DocumentTemplateItemType.CONDITION_ELSE);
        PAGE_KEYS_MAP.put(ConditionThenBlockObject.class,
                DocumentTemplateItemType.CONDITION_THEN);
        PAGE_KEYS_MAP.put(SwitchObject.class, DocumentTemplateItemType.SWITCH);
        PAGE_KEYS_MAP.put(CaseObject.class, DocumentTemplateItemType.CASE);
        PAGE_KEYS_MAP.put(CaseDefaultObject.class, DocumentTemplateItemType.CASE_DEFAULT);
        PAGE_KEYS_MAP.put(DocumentTemplateObject.class, DocumentTemplateItemType.TEMPLATE);
        PAGE_KEYS_MAP.put(InsertionPointObject.class, DocumentTemplateItemType.INSERTION_POINT);
        PAGE_KEYS_MAP.put(IncludeObject.class, DocumentTemplateItemType.INCLUDE);
    }

	/**
	 * Taken from the editor in the constructor and used to create and adapt every form widget
	 * here, so it must be set before initialize runs.
	 */
	private FormToolkit mFormToolkit;

    // Form containing all sections
    private Form 						mForm;

    // containing main editors
    private SashForm 					mSashForm;

    // Editor Composites
    private ContentEditorComposite 		mContentComposite;
    private DataProvidersEditorComposite	mDataProvidersComposite;

    // SashForm containing the content and details areas
    private SashForm                    mContentSashForm;

    private TemplateDesignerContentEditor    mEditor;

    private Composite               	mDetailsComposite;
    private AbstractEditorComposite mCurrentEditor;

    private DataBindingHelper mDataBindingHelper;

    public MainComposite(Composite parent, TemplateDesignerContentEditor editor)
    {
        super(parent, SWT.NONE);

        mEditor = editor;
        mFormToolkit = mEditor.getFormToolkit();

        // mEditor and mFormToolkit must be assigned before this call, since createForm and every
        // section builder read them.
        initialize();
    }

    private void initialize()
    {
        GridLayout layout = new GridLayout(1, false);
        SWTUtils.resetMarginsGridLayout(layout);
        setLayout(layout);

        createForm();
    }

    /**
     * Creates the form with its title and body.
     */
    private void createForm()
    {
        GridLayout layout = new GridLayout();
        GridData data = new GridData(GridData.FILL_BOTH);
        data.horizontalIndent = 0;
        data.verticalIndent = 0;
        mForm = mFormToolkit.createForm(this);
        mForm.setLayoutData(data);
        mForm.getBody().setLayout(layout);
        mForm.setText(Messages.getString("TemplateContentEditorTitle"));
        mForm.setImage(TemplateDesignerPlugin.getImage("icons/dynamicDocumentTemplate.gif"));

        FormColors colors = mFormToolkit.getColors();
        Color top = colors.getColor(IFormColors.H_GRADIENT_END);
        Color bot = colors.getColor(IFormColors.H_GRADIENT_START);
        // Paints the title area with one vertical gradient stop at 100 percent. It runs from the
        // H_GRADIENT_END color at the top to H_GRADIENT_START at the bottom.
        mForm.setTextBackground(new Color[] { top, bot }, new int[] { 100 }, true);

        // form body
        createMainSashForm(mForm.getBody());

    }

    private void createContentSashForm(Composite parent)
    {
        GridData gridData = new GridData(GridData.FILL_BOTH);
        
        GridLayout gridLayout = new GridLayout(2, false);
        SWTUtils.resetMarginsGridLayout(gridLayout);
        
        mContentSashForm = new SashForm(parent, SWT.HORIZONTAL | SWT.SMOOTH);
        mContentSashForm.setLayout(gridLayout);
        mContentSashForm.setLayoutData(gridData);
        mFormToolkit.adapt(mContentSashForm);

        // A SashForm places its children in creation order, so the content editor sits on the left
        // and the details section on the right.
        createContentComposite(mContentSashForm);
        createDetailsComposite(mContentSashForm);
        
        // Set after the children are created, so it replaces whatever background the toolkit's
        // adapt call gave the sash.
        mContentSashForm.setBackground(SystemColor.WIDGET_BACKGROUND);
    }
    
    private void createMainSashForm(Composite parent)
    {
        GridData gridData = new GridData(GridData.FILL_BOTH);
        
        GridLayout gridLayout = new GridLayout(2, false);
        SWTUtils.resetMarginsGridLayout(gridLayout);
        
        mSashForm = new SashForm(parent, SWT.VERTICAL | SWT.SMOOTH);
        mSashForm.setLayout(gridLayout);
        mSashForm.setLayoutData(gridData);
        mFormToolkit.adapt(mSashForm);

        // The content sash is created first and the data-providers section second, so the sash
        // gets exactly two children in top-to-bottom order for the weights below.
        createContentSashForm(mSashForm);
        createDataProvidersComposite(mSashForm);
        
        // Gives the upper content and details area 70 percent of the height and the data-providers
        // section 30 percent. The array length must match the sash's two children, or SWT rejects
        // the weights.
        mSashForm.setWeights(new int[]{70, 30});
    }

    private void createDataProvidersComposite(SashForm sashForm)
    {
        String sectionTitle = Messages.getString("DataProvidersSectionTitle");
        
        GridData sectionGridData = new GridData(GridData.FILL_BOTH);
        sectionGridData.grabExcessHorizontalSpace = true;
        sectionGridData.grabExcessVerticalSpace = true;
        
        Composite sectionComposite = SWTUtils.createSection(sashForm, mFormToolkit,
                sectionTitle, Section.TITLE_BAR, sectionGridData);
        
        GridLayout sectionGridLayout = new GridLayout();
        sectionGridLayout.numColumns = 1;
        sectionComposite.setLayout(sectionGridLayout);
        
        // Created here and handed to the data-providers editor. This class owns it and releases it
        // in dispose.
        mDataBindingHelper = new DataBindingHelper(true);
        
        mDataProvidersComposite = new DataProvidersEditorComposite(sectionComposite, mEditor,mDataBindingHelper);
        mDataProvidersComposite.setLayoutData(new GridData(GridData.FILL_BOTH));        
    }
    
    private void createDetailsComposite(Composite parent)
    {
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        GridData detailsGridData = layoutData;
        GridLayout detailsGridLayout = new GridLayout();
        
        Composite detailsComposite = mFormToolkit.createComposite(parent);
        detailsComposite.setLayoutData(detailsGridData);
        detailsComposite.setLayout(detailsGridLayout);

        String sectionTitle = Messages.getString("DetailsSectionTitle");
        // mDetailsComposite is the parent of every details editor built by createDetailEditor. A
        // new editor is built for each selection, and the previous one is disposed first.
        mDetailsComposite = SWTUtils.createSection(detailsComposite, mFormToolkit, sectionTitle,
                Section.TITLE_BAR, layoutData);

        mDetailsComposite.setLayout(new GridLayout());
        mDetailsComposite.setLayoutData(layoutData);
    }

    /**
     * Builds the details editor for a page key. A null key (from an empty selection or an unmapped
     * class) and any unlisted key give an EmptyDetailComposite with false. CONDITION_ELSE,
     * CONDITION_THEN and CASE_DEFAULT give one with true, and LOOP and WITH share
     * DataProviderDetailsComposite. For example, a selected CaseObject maps to CASE and yields a
     * CaseComposite.
     */
    private AbstractEditorComposite createDetailEditor(DocumentTemplateItemType pageKey)
    {
        AbstractEditorComposite details = null;
        if (pageKey == null)
        {
            details = new EmptyDetailComposite(mDetailsComposite, mEditor, false);
        }
        else
        {
            switch (pageKey)
            {
                case MODEL:
                {
                    details = new ModelDetailsComposite(mDetailsComposite, mEditor);
                    break;
                }
                case LOOP:
                case WITH:
                {
                    details = new DataProviderDetailsComposite(mDetailsComposite, mEditor);
                    break;
                }
                case SET:
                {
                    details = new SetDetailsComposite(mDetailsComposite, mEditor);
                    break;
                }
                case CONDITION:
                {
                    details = new ConditionDetailsComposite(mDetailsComposite, mEditor);
                    break;
                }
                case CONDITION_ELSE:
                case CONDITION_THEN:
                {
                    details = new EmptyDetailComposite(mDetailsComposite, mEditor, true);
                    break;
                }
                case TEMPLATE:
                {
                    details = new DocumentTemplateDetailsComposite(mDetailsComposite, mEditor);
                    break;
                }
                case INSERTION_POINT:
                {
                    // Lets the user pick the rules file name of the selected insertion point.
                    details = new InsertionPointDetailsComposite(mDetailsComposite, mEditor);
                    break;
                }
                case INCLUDE:
                {
                    details = new IncludeDetailsComposite(mDetailsComposite, mEditor);
                    break;
                }
                case SWITCH:
                {
                    details = new SwitchComposite(mDetailsComposite, mEditor);
                    break;
                }
                case CASE:
                {
                    details = new CaseComposite(mDetailsComposite,mEditor);
                    break;
                }
                case CASE_DEFAULT:
                {
                    details = new EmptyDetailComposite(mDetailsComposite, mEditor, true);
                    break;
                }
                default:
                {
                    details = new EmptyDetailComposite(mDetailsComposite, mEditor, false);
                    break;
                }
            }
        }
        // Registers the content editor for change notifications from this details editor, then
        // fires once right away so it learns of the editor just shown. mContentComposite already
        // exists because it is built during construction.
        details.addEditorChangeListener(mContentComposite);
        details.fireDetailsEditorChanged();
        
        // Lays out the details section again so the newly added editor is sized and shown.
        mDetailsComposite.layout();
        
        return details;
    }

    private void createContentComposite(Composite parent)
    {
        GridData layoutData = new GridData(GridData.FILL_BOTH);
        GridData detailsGridData = layoutData;
        GridLayout detailsGridLayout = new GridLayout();

        Composite contentComposite = mFormToolkit.createComposite(parent);
        contentComposite.setLayoutData(detailsGridData);
        contentComposite.setLayout(detailsGridLayout);

        String sectionTitle = Messages.getString("ContentSectionTitle");
        
        GridData sectionGridData = new GridData(GridData.FILL_BOTH);
        sectionGridData.grabExcessHorizontalSpace = true;
        sectionGridData.grabExcessVerticalSpace = true; 
        
        Composite sectionComposite = SWTUtils.createSection(contentComposite, mFormToolkit,
                sectionTitle, Section.TITLE_BAR, sectionGridData);

        GridLayout sectionGridLayout = new GridLayout();
        sectionGridLayout.numColumns = 1;
        sectionComposite.setLayout(sectionGridLayout);
        
        // Passes this composite, which implements TemplateItemSelectionListener, so selection
        // events can reach templateItemSelectionChanged.
        mContentComposite = new ContentEditorComposite(sectionComposite, mEditor,this);
        mContentComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
    }
    
    @Override
    public void dispose()
    {
        // Disposes the child editors and the binding helper owned by this composite before the
        // widget itself is disposed.
        mContentComposite.dispose();
        
        mDataProvidersComposite.dispose();
        mDataBindingHelper.dispose();
        
        super.dispose();
    }

    /**
     * Loads the document template to be edited.
     * 
     * @param documentTemplate
     */
    public void load(DocumentTemplateObject documentTemplate)
    {
        // Only the content and data-providers editors receive the template. The details area is
        // not touched until a selection arrives.
        mContentComposite.load(documentTemplate);
        
        mDataProvidersComposite.load(documentTemplate);
    }    
    
    /**
     * The form.
     * 
     * @return form
     */
    public Form getForm()
    {
        return mForm;
    }
    
    @Override
    public void templateItemSelectionChanged(SelectionChangedEvent event)
    {
        // Assumes the selection is structured and its elements are AbstractDesignerObject
        // instances. Only the first element is used. An empty selection leaves both the object and
        // the key null, which produces an empty details editor loaded with null.
        IStructuredSelection selection = (IStructuredSelection) event.getSelection();
        AbstractDesignerObject designerObject = null;
        DocumentTemplateItemType key = null;
        if (!selection.isEmpty())
        {
            designerObject = (AbstractDesignerObject) selection.getFirstElement();
            key = PAGE_KEYS_MAP.get(designerObject.getClass());
        }

        // Lookup page and switch showing detail of current pages composite 
        if(mCurrentEditor != null)
        {
        	// The old editor is disposed before the new one is created under the same details
        	// section, so only one details editor is shown at a time.
        	mCurrentEditor.dispose();
        }

        mCurrentEditor = createDetailEditor(key);
        if(mCurrentEditor != null)
        {
        	mCurrentEditor.load(designerObject);
        }
    }

	public ContentEditorComposite getContentComposite() 
	{
		return mContentComposite;
	}   
	
	public DataProvidersEditorComposite getDataProvidersComposite() 
	{
		return mDataProvidersComposite;
	} 
}
