package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.event.AbstractControllerEventListener;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayoutType;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayouts;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.user.UserInformationProvider;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.AbstractAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ChangePageTypeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ChangeResponsiveLayoutAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler.ContentDesignerExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.IModelRequestListener;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionDesignerContext;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionProperties;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.testuser.TestUserPlugin;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class ContentDesignerPage extends ContentDesignerComposite implements IActionListener, ContentDesignerModelLockingManager.ILockStateListener, ISearchableTreeDataProvider
{
	private ContentDesignerGraphicalEditor mParentEditor;
	private FormToolkit mFormToolkit;
    private ContentDesignerEditor mContentDesignerEditor;
    private PagePanel mActivePagePanel;
    private AbstractElementObject mRootObject;
    protected boolean mInternalUIContributionSelection;
    private UIContributionEditor mUIContributionEditorInput;
    private UIContributionEditor mUIContributionEditorGuide;
    private final UIContributionDesignerContext mUIContributionEditorContext; 

    private ChangePageTypeAction mFirstPageAction;
    private ChangePageTypeAction mFrontPageAction;
    private ChangePageTypeAction mBackPageAction;
    private AbstractAction mDefaultPageAction;
    private ImageHyperlink mPageTypeHyperlink;
    private ImageHyperlink mResponsiveLayoutTypeHyperlink;
    
	private void createEditorSectionToolbar(ExpandableComposite parent)
    {
		Composite composite = mFormToolkit.createComposite(parent, 536870912);
		composite.setBackground(null);
		
		GridLayout sectionLayout = new GridLayout(4, false);
		SWTUtils.resetMarginsGridLayout(sectionLayout);
		composite.setLayout(sectionLayout);
		GridData compositeLayoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        composite.setLayoutData(compositeLayoutData);
        
        new ToolBar(composite, SWT.FLAT);
        mPageTypeHyperlink = new ImageHyperlink(composite, SWT.RIGHT);
        GridData layoutData = new GridData(SWT.END, SWT.CENTER, false, true);
        layoutData.horizontalIndent = 0;
        mPageTypeHyperlink.textSpacing = 0;
        mPageTypeHyperlink.setLayoutData(layoutData);
        mPageTypeHyperlink.setImage(ContentDesignerPlugin.getImage("icons/view_menu.gif"));
        mPageTypeHyperlink.setText(Messages.getString("ChangePageTypeAction." + PageType.DEFAULT.name()));
        mPageTypeHyperlink.addHyperlinkListener(new HyperlinkAdapter()
		{
			@Override
			public void linkActivated(HyperlinkEvent e)
			{
				// Bounds are relative to the parent. They are converted to display coordinates
				// because Menu.setLocation expects them, so the menu opens just below the link.
				Rectangle rect = mPageTypeHyperlink.getBounds();
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = mPageTypeHyperlink.getParent().toDisplay(pt);

				// A fresh menu is built on every click, so responsive entries reflect the
				// document's current layouts.
				Menu menu = createPageTypeMenu().createContextMenu(getShell());
				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);
			}
		});
        
        mResponsiveLayoutTypeHyperlink = new ImageHyperlink(composite, SWT.RIGHT);
        GridData responsiveLayoutTypeHyperlinkLayoutData = new GridData(SWT.END, SWT.CENTER, false, true);
        
        //responsive layout initially not visible
        responsiveLayoutTypeHyperlinkLayoutData.exclude = true;
        mResponsiveLayoutTypeHyperlink.setVisible(false);
        
        layoutData.horizontalIndent = 0;
        mResponsiveLayoutTypeHyperlink.textSpacing = 0;
        mResponsiveLayoutTypeHyperlink.setLayoutData(responsiveLayoutTypeHyperlinkLayoutData);
        mResponsiveLayoutTypeHyperlink.setImage(ContentDesignerPlugin.getImage("icons/view_menu.gif"));
        mResponsiveLayoutTypeHyperlink.setText(Messages.getString("ResponsiveLayoutType.RESPONSIVE"));
        mResponsiveLayoutTypeHyperlink.addHyperlinkListener(new HyperlinkAdapter()
		{
			@Override
			public void linkActivated(HyperlinkEvent e)
			{
				Rectangle rect = mResponsiveLayoutTypeHyperlink.getBounds();
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = mResponsiveLayoutTypeHyperlink.getParent().toDisplay(pt);

				Menu menu = createResponsiveLayoutTypeMenu().createContextMenu(getShell());
				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);
			}
		});
        
        HandlerRegistration handlerRegistration = getController().addControllerEventListener(new AbstractControllerEventListener()
        {
        	@Override
			public void toggleResponsivePageMode(boolean enabled)
        	{
				updateResponsiveLayoutTypeHyperlinkVisibility();
			}
        	
        	@Override
			public void instantiationFinished()
        	{
        		// The label is refreshed only when responsive mode is already on.
        		boolean visible = getController().getFormatterConfiguration().isResponsivePageMode();
            	if (visible)
            		updateResponsiveLayoutTypeHyperlink();
			}
		});

		// Unregisters the controller listener together with the widget, so the controller never
		// calls into a disposed hyperlink.
		mResponsiveLayoutTypeHyperlink.addDisposeListener(e -> {
			handlerRegistration.removeHandler();
		});
      
        // Puts the toolbar into the section header rather than its body.
        parent.setTextClient(composite);
    }
    
    private MenuManager createPageTypeMenu()
    {
        // Entries appear in this fixed order.
        MenuManager menu = new MenuManager("", null, null);
        menu.add(mFirstPageAction);
        menu.add(mFrontPageAction);
        menu.add(mBackPageAction);
        menu.add(mDefaultPageAction);
        return menu;
    }
    
    private MenuManager createResponsiveLayoutTypeMenu()
    {
    	// Builds the responsive layout menu. The first entry is always the plain "responsive"
    	// layout (-1.0), followed by each distinct minimum media width from widest to narrowest. A
    	// last entry just below the smallest width is added only if some layout has no minimum
    	// width. For example, widths 1024 and 768 plus a layout without a minimum give:
    	// responsive, 1024, 768, and 767 labelled as mobile portrait.
    	List<ResponsiveLayouts> responsiveLayoutsList = ElementFinder.getResponsiveLayouts(getController().getDocument());
    	List<PixelValue> layoutTypes = new ArrayList<>();
    	PixelValue minValue = null;
    	boolean defaultFound = false;
    	for(ResponsiveLayouts responsiveLayouts : responsiveLayoutsList)
    	{
    		for(ResponsiveLayout responsiveLayout : responsiveLayouts.getLayouts())
    		{
    			// A layout without a media query or without a minimum width is the fallback. It
    			// only sets the flag and never becomes its own entry.
    			if(responsiveLayout.getMediaQuery() == null || responsiveLayout.getMediaQuery().getMinMediaWidth() == null)
    			{
    				defaultFound = true;
    				continue;
    			}
    			PixelValue minMediaWidth = responsiveLayout.getMediaQuery().getMinMediaWidth();
    			// List.contains uses equals, so each width is listed once. minValue is only
    			// compared for widths not seen before.
    			if(!layoutTypes.contains(minMediaWidth))
    			{
    				layoutTypes.add(minMediaWidth);
    				if(minValue == null || minMediaWidth.getValue() < minValue.getValue())
    					minValue = minMediaWidth;
    			}
    		}
    	}
    	
    	// Sort
    	layoutTypes.sort(new Comparator<PixelValue>() {
    		@Override
    		public int compare(PixelValue o1, PixelValue o2) {
    			if(o1.getValue() == o2.getValue())
    				return 0;
    			return o1.getValue() < o2.getValue() ? 1 : -1; 
    		}
		});
    	
    	MenuManager menu = new MenuManager("", null, null);
    	// Default layout
    	menu.add(new ChangeResponsiveLayoutAction(getController(), this, getShell(), -1.0, Messages.getString("ResponsiveLayoutType.RESPONSIVE")));
    	for(PixelValue pixelValue : layoutTypes)
    		menu.add(new ChangeResponsiveLayoutAction(getController(), this, getShell(), pixelValue.getValue(), createResponsiveLabel(pixelValue)));
    	
    	if(minValue != null && defaultFound)
    	{
    		// Clamped at 0, so a smallest width below 1 gives 0.0 rather than a negative value. A
    		// null label value resolves to mobile portrait.
    		menu.add(new ChangeResponsiveLayoutAction(getController(), this, getShell(), minValue.getValue() - 1.0 < 0.0 ? 0.0 : minValue.getValue() - 1.0, createResponsiveLabel(null)));
    	}
        return menu;
    }
    
    /**
     * Uses the name of a matching layout type when one exists. Otherwise the raw value followed by
     * "px".
     */
    private String createResponsiveLabel(PixelValue value)
    {
    	ResponsiveLayoutType layoutTypeByValue = getLayoutTypeByValue(value);
    	if(layoutTypeByValue != null)
        	return de.dorrevia.mtext.tonic.workbench.common.Messages.getString("ResponsiveLayoutType." + layoutTypeByValue.name());
    	else
    		return value.getValue() + "px";
    }
    
    public static ResponsiveLayoutType getLayoutTypeByValue(PixelValue value)
    {
    	// Null stands for the fallback layout below the smallest breakpoint, which is always shown
    	// as mobile portrait.
    	if(value == null)
    		return ResponsiveLayoutType.MOBILE_PORTRAIT;
    	for(ResponsiveLayoutType responsiveLayoutType : ResponsiveLayoutType.values())
    	{
    		// Mobile portrait and custom are never matched by value. Null is the only way to get
    		// mobile portrait, and custom never comes from here.
    		if(responsiveLayoutType.equals(ResponsiveLayoutType.MOBILE_PORTRAIT) || responsiveLayoutType.equals(ResponsiveLayoutType.CUSTOM))
    			continue;
    		if(value.equals(responsiveLayoutType.getValue()))
    			return responsiveLayoutType;
    	}
    	return null;
    }
    
    private GridLayout createGridLayoutWithoutMargins()
    {
        GridLayout layout = new GridLayout();
        SWTUtils.resetMarginsGridLayout(layout);
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        return layout;
    }
    
    private void createUIContributionEditor(Composite parent, boolean input, ContentDesignerFocusDispatcher focusDispatcher)
    {
        Composite editorParent = mFormToolkit.createComposite(parent, SWT.NONE);
        editorParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        editorParent.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
        GridLayout layout = createGridLayoutWithoutMargins();
		editorParent.setLayout(layout);
        
        Composite labelComposite = mFormToolkit.createComposite(editorParent);
        RowLayout rowLayout = new RowLayout();
        rowLayout.wrap = false;
        rowLayout.marginTop = 5;
        rowLayout.marginLeft = 10;
        labelComposite.setLayout(rowLayout);
        labelComposite.setBackground(null);
        
        Label label = new Label(labelComposite, SWT.NONE);
        // Keeps the name and height of the label's first font data and only switches to bold.
        FontData fontData = label.getFont().getFontData()[0];
        Font font = ResourceHelper.getFont(label, new FontData(fontData.getName(), fontData.getHeight(), SWT.BOLD));
        label.setFont(font);
        label.setText(Messages.getString(input ? "ContentDesignerPage.UIContributionsLabelInput" : "ContentDesignerPage.UIContributionsLabelGuide"));
       
        UIContributionEditor uiContributionEditor = new UIContributionEditor(mParentEditor.getSite(), createUIContributionChangeListener(input));
        uiContributionEditor.setDesignerContext(mUIContributionEditorContext);
        
        uiContributionEditor.createPartControl(editorParent);
        Control editorControl = uiContributionEditor.getControl();
        editorControl.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        focusDispatcher.addControl(editorControl);
        
        uiContributionEditor.setModelRequestListener(new IModelRequestListener()
        {
			@Override
			public void handleSelectElementsRequest(BasicModel[] models)
			{
				// Selection requests from the editor are ignored while this flag is set.
				if(mInternalUIContributionSelection)
					return;
				
				ContentDesignerController.MultipleEditorUIContributionOperationHandler multipleEditorUIContributionOperationHandler = getController().getMultipleEditorUIContributionOperationHandler();
				// While a multi-editor selection is active, the models are queued on the handler
				// instead of being selected right away.
				if(multipleEditorUIContributionOperationHandler.isMultipleEditorSelectionActive())
				{
					List<BasicModel> modelsToAdd = Utils.asList(models);
					multipleEditorUIContributionOperationHandler.addModelsToSelect(modelsToAdd);
				}
				else
					selectUIContributionObjects(models, mRootObject);
			}
			@Override
			public void handleSelectElementByIdRequest(String id)
			{
				AbstractObject target = mRootObject.findByID(id);
        		if(target != null)
        		{
        			List<AbstractObject> toSelect = new ArrayList<AbstractObject>();
					toSelect.add(target);
					// The element outline is switched on only for this one selection and off again
					// afterwards. An unknown id changes nothing.
					getController().setShowElementOutline(true);
					setStructureTreeSelection(toSelect);
					getController().setShowElementOutline(false);
        		}
			}
			@Override
			public void handleSelectElementByDataNodeRequest(String targetDataNode)
			{
				List<AbstractObject> toSelect = new ArrayList<AbstractObject>();
				AbstractObject target = mRootObject.findByDataNode(targetDataNode);
        		if(target != null)
        		{
					toSelect.add(target);
					setStructureTreeSelection(toSelect);
        		}
			}
			@Override
			public void handleOperationExecutionRequest(ComplexOperation operation)
			{
				ContentDesignerController controller = getController();
				ContentDesignerController.MultipleEditorUIContributionOperationHandler multipleEditorUIContributionOperationHandler = controller.getMultipleEditorUIContributionOperationHandler();
				// The operation is recorded for the multi-editor run and also executed here in
				// both cases.
				if(multipleEditorUIContributionOperationHandler.isMultipleEditorExecutionActive())
					multipleEditorUIContributionOperationHandler.addOperation(operation);
				controller.executeOperation(operation);
			}
			@Override
			public boolean handleCanBeEditedRequest(BasicModel basicModel)
			{
				AbstractObject obj = mRootObject.findByElement(basicModel);
		        // Elements with no counterpart in the object tree count as editable.
		        return obj != null ? obj.canBeEdited() : true;
			}
        });
        
        uiContributionEditor.getControl().addFocusListener(new FocusListener()
        {
			@Override
			public void focusLost(FocusEvent e)
			{}
			@Override
			public void focusGained(FocusEvent e)
			{
				// The active panel is set before the event fires, so listeners see which editor
				// gained focus.
				if(input)
					mActivePagePanel = PagePanel.UI_CONTRIBUTOR_EDITOR_INPUT;
				else
					mActivePagePanel = PagePanel.UI_CONTRIBUTOR_EDITOR_GUIDE;
				fireContentDesignerSelectionChanged();
			}
        });
        
        uiContributionEditor.getControl().setVisible(true);
        // The input flag decides the label, the content type and which field holds this editor.
        if(input)
        {
	        uiContributionEditor.setContentType(UIContributionProperties.INPUTAREACONTRIBUTIONS);
	        mUIContributionEditorInput = uiContributionEditor;
        }
        else
        {
        	uiContributionEditor.setContentType(UIContributionProperties.GUIDECONTRIBUTIONS);
        	mUIContributionEditorGuide = uiContributionEditor;
        }
    }
    
    public void selectUIContributionObjects(BasicModel[] models, AbstractObject root)
    {
    	List<AbstractObject> toSelect = new ArrayList<AbstractObject>();
    	// Models with no matching object are skipped. If none match, an empty selection is
    	// applied.
    	for(BasicModel model : models)
    	{
    		AbstractObject obj = root.findByElement(model);
        	if(obj != null)
        		toSelect.add(obj);
    	}
		select(toSelect, false);
		changeDataViewCurrentInstance(false);
    }
    
    private void createEditor(Composite parent, ContentDesignerFocusDispatcher focusDispatcher)
    {
        ContentDesigner contentDesigner = getContentDesigner();
        IResourceProvider resourceProvider = contentDesigner.getResourceProvider();
        GridLayout layout = createGridLayoutWithoutMargins();
		parent.setLayout(layout);
		
		// A user information context backed by the test user provider is pushed only when none is
		// registered. This happens before the editor control is created.
		if(ContextRegistry.getInstance().get(UserInformation.class) == null)
			ContextRegistry.getInstance().push(UserInformation.class, new UserInformationProvider(TestUserPlugin.getDefault().getTestUserProvider()));
        mContentDesignerEditor = (ContentDesignerEditor) getUI().createEditorControl(parent, resourceProvider, focusDispatcher);

        ContentDesignerController controller = getController();
        controller.setContentDesigner(contentDesigner);
        mContentDesignerEditor.reportErrors(contentDesigner);
        mContentDesignerEditor.getContentRenderer().setExceptionHandler(contentDesigner.getExceptionHandler(ContentDesignerExceptionHandler.ExceptionHandlerType.PAINT));
        mUIContributionEditorContext.setUI(getUI().getDocumentEditorUI());
        
        Control editorControl = mContentDesignerEditor.getControl();
        editorControl.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The editor context is active only while the editor control has focus.
        editorControl.addFocusListener(new FocusListener()
        {
			@Override
			public void focusLost(FocusEvent e)
			{
				deactivateContext(ContextType.EDITOR);
			}
			@Override
			public void focusGained(FocusEvent e)
			{
				mActivePagePanel = PagePanel.EDITOR;
				activateContext(ContextType.EDITOR);
				fireContentDesignerSelectionChanged();
			}
        });
        // On dispose, the paint exception handler is cleared and the controller is detached from
        // the content designer. The renderer is checked for null first.
        addDisposeListener(e -> {
        	if(mContentDesignerEditor != null && mContentDesignerEditor.getContentRenderer() != null)
            	mContentDesignerEditor.getContentRenderer().setExceptionHandler(null);
            controller.setContentDesigner(null);
        });
        // Controller listeners are installed last, after the editor, controller and exception
        // handler are set up.
        installControllerListeners();
    }
}
