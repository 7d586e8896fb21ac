/*
 * Builds an SWT document editor and arranges the optional panels around it. createEditorControl
 * wires resources, hyphenation, localized strings and the clipboard into an Editor. It applies the
 * global formatter settings and builds the SWT UI from a bundled layout. It then gives the dialog
 * manager and clipboard actions to the controller. show puts a FormLayout on the parent and chains
 * FormAttachments so the toolbar, property area, guide area and input area frame the editor
 * control. mUI, mDialogUI and mDialogManager are set only in createEditorControl, so show and the
 * getters depend on it having run first.
 */
package de.dorrevia.mtext.tonic.swt;

import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.config.ResourceProviderFormatterConfigurationProvider;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.EscapeOptions;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.serialize.ReaderUtil;
import de.dorrevia.mtext.tonic.editor.DocumentEditorUI;
import de.dorrevia.mtext.tonic.editor.controller.AbstractClipboardManager;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.editor.controller.DefaultStylesProvider;
import de.dorrevia.mtext.tonic.editor.controller.event.AbstractControllerEventListener;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.hyphenation.ResourceProviderHyphenationLoaderService;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.ActionHandler;
import de.dorrevia.mtext.tonic.module.Shortcut;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationLoaderService;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceNotFoundException;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.swt.controls.PropertyAreaManager;
import de.dorrevia.mtext.tonic.swt.controls.ToolbarManager;
import de.dorrevia.mtext.tonic.swt.controls.UIContributionManager;
import de.dorrevia.mtext.tonic.swt.dialog.DialogManager;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.DialogUIProvider;
import de.dorrevia.mtext.tonic.ui.common.I18N;
import de.dorrevia.mtext.tonic.ui.common.PredefinedColors;
import de.dorrevia.mtext.tonic.ui.common.UI;
import de.dorrevia.mtext.tonic.ui.common.UIActionManager;
import de.dorrevia.mtext.tonic.ui.common.UIModification;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Subclasses can change how the editor is built by overriding createEditor, and how the UI is
 * built by overriding initUI.
 */
public class SWTDocumentEditorUI
{
    /**
     * Built from mDialogUI once initUI has finished; null until createEditorControl runs.
     */
    private DialogManager mDialogManager;
    private DocumentEditorUI mUI;
    private DialogUIProvider mDialogUI;

    public SWTDocumentEditorUI()
    {
    }

    /**
     * Creates the document editor control itself.
     *
     * @param shell            parent shell
     * @param resourceProvider resource provider
     * @return document editor control
     */
    public Editor createEditorControl(final Composite shell,
                                      final IResourceProvider resourceProvider,
                                      final FocusDispatchStrategy focusDispatcher)
    {
        UIActionManager actionManager = new UIActionManager();
        ResourceLoader resourceLoader = new ResourceProviderResourceLoader(resourceProvider);

        HyphenationLoaderService hyphenationService = new ResourceProviderHyphenationLoaderService(resourceProvider);
        // Only the language part of the JVM default locale chooses the language of the UI strings.
        Language language = Language.fromString(Locale.getDefault().getLanguage());
        I18N i18n = new I18N(SWTLocalizedStrings.get(SWTLocalizedStrings.Bundle.DOCUMENT_EDITOR_UI), language);
        ClipboardManager clipboardManager = new ClipboardManager();
        // The Editor is created before the controller is configured, because the controller is
        // obtained from it.
        final Editor editor = createEditor(shell, resourceProvider, actionManager, resourceLoader,
            hyphenationService, focusDispatcher, clipboardManager);

        final ResourceProviderFormatterConfigurationProvider configProvider =
            new ResourceProviderFormatterConfigurationProvider(resourceProvider);
        final Controller controller = editor.getController();
        // Starts as the JVM default and is replaced by the configured global locale. If reading
        // the configuration throws ConfigurationException, the JVM default stays and the escape
        // options are left unchanged.
        Locale defaultLocale = Locale.getDefault();
        try
        {
            GlobalSettings global = configProvider.getFormatterConfiguration().getGlobal();
            defaultLocale = global.getDefaultLocale();

            // Escape options are copied onto the controller's formatter configuration only when
            // the global settings enable them.
            if (global.isEscapeSettingsTonic())
            {
                controller.getFormatterConfiguration().setDefaultEscapeOptions(EscapeOptions.of(global.getEscapeSettings()));
            }
        }
        catch (ConfigurationException e)
        {
            StaticLoggerFactory.getLogger(getClass()).warn("Failed to read global settings from mtext.conf.xml:" + e.getMessage(),
                e);
        }

        // The full locale string is passed here, with language and country such as "de_DE", unlike
        // the I18N setup, which uses only the language code.
        controller.setDefaultDocumentLanguage(Language.fromString(defaultLocale.toString()));

        // Must exist before initUI, because DocumentEditorUISwt receives it in its constructor.
        mDialogUI = new DialogUIProvider(actionManager, controller.getActionHandler(), i18n);
        initUI(actionManager, controller, resourceLoader, i18n, mDialogUI);
        mDialogManager = new DialogManager(mDialogUI);
        // The actions are looked up from mUI, so this step has to follow initUI. The four actions
        // are cut, copy, paste and change font family.
        clipboardManager.setActions(
            mUI.getAction(controller.getActionHandler(), ActionCode.CUT, null, i18n),
            mUI.getAction(controller.getActionHandler(), ActionCode.COPY, null, i18n),
            mUI.getAction(controller.getActionHandler(), ActionCode.PASTE, null, i18n),
            mUI.getAction(controller.getActionHandler(), ActionCode.CHANGE_FONT_FAMILY, null, i18n)
        );
        controller.setDialogManager(mDialogManager);

        // The supplier reads the controller's current caret and document on each call rather than
        // capturing them once.
        editor.setUI(() -> editor.getController().getCaretPosition().resolveDefaultElement(editor.getController().getDocument()), mUI);
        return editor;
    }

    /**
     * The UI has a SWTUILoadingListener. Overwrite it if you need another behavior.
     */
    protected void initUI(UIActionManager actionManager, Controller controller, ResourceLoader resourceLoader, I18N i18n, DialogUIProvider dialogUI)
    {
        // The SWT fallback listener is registered before the controller's listener, so it is
        // notified first.
        mUI = new DocumentEditorUISwt(actionManager, controller.getActionHandler(), resourceLoader, i18n, dialogUI);
        mUI.addUILoadingListener(new SWTUILoadingListener());
        mUI.addUILoadingListener(controller.newUILoadingListener());
        InputStream stream = getClass().getResourceAsStream("/de/dorrevia/mtext/tonic/editor/default.editor.layout.xml");
        try
        {
            // A SerializationException is only logged and mUI.init is skipped. The listeners are
            // still registered below.
            UI defaultUI = ReaderUtil.readResource(stream, UI.class, null);
            mUI.init(defaultUI);
        }
        catch (SerializationException e)
        {
            StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
        }
        mUI.registerListeners(controller);
    }

    /**
     * Factory hook that subclasses can override to return a differently built Editor from the same
     * collaborators.
     */
    protected Editor createEditor(
        final Composite shell,
        final IResourceProvider resourceProvider,
        final UIActionManager actionManager,
        final ResourceLoader resourceLoader,
        final HyphenationLoaderService hyphenationService,
        final FocusDispatchStrategy focusDispatcher,
        final AbstractClipboardManager clipboardManager)
    {
        return new Editor(shell,
            actionManager,
            resourceLoader,
            hyphenationService,
            resourceProvider,
            focusDispatcher,
            clipboardManager);
    }

    /**
     * Shows an editing control.
     *
     * @param shell            parent shell
     * @param resourceProvider resource provider
     * @param components       components that should be shown in editor
     * @param base             folder name of base document
     * @return document editor
     */
    public Editor show(final Composite shell,
                       final IResourceProvider resourceProvider,
                       final FocusDispatchStrategy focusDispatcher,
                       final Set<DocumentEditorComponent> components,
                       final FolderName base,
                       final Language userLanguage)
    {
        // Required because every child placed below is given FormData, which only a FormLayout
        // reads.
        shell.setLayout(new FormLayout());
        Editor editor = createEditorControl(shell, resourceProvider, focusDispatcher);
        // UI modifications from the base folder are applied only when a base is given.
        if (base != null)
        {
            mUI.applyUIModifications(editor.getController(), base, userLanguage);
        }
        Controller controller = editor.getController();

        // These hold the most recently placed neighbour on each side, so later panels attach to
        // it. With a toolbar and an input area, for example, the editor attaches under the input
        // area, which attaches under the toolbar.
        Control leftControl = null;
        Control topControl = null;
        Control rightControl = null;

        // show toolbar
        if (components.contains(DocumentEditorComponent.TOOLBAR))
        {
            ToolbarManager toolbars = new ToolbarManager();
            // The toolbar composite spans the full width at the top of the shell.
            Composite coolbar = toolbars.createToolbars(shell, mUI);

            FormData coolData = new FormData();
            coolData.left = new FormAttachment(0);
            coolData.right = new FormAttachment(100);
            coolData.top = new FormAttachment(0);
            coolbar.setLayoutData(coolData);
            topControl = coolbar;
        }

        Composite propertyComp = null;

        // show property area
        if (components.contains(DocumentEditorComponent.PROPERTY_AREA))
        {
            DefaultStylesProvider stylesProvider = new DefaultStylesProvider(controller);
            PropertyAreaManager propertyArea =
                new PropertyAreaManager(controller.getFormatterFactory(), stylesProvider);
            // A null result leaves rightControl unset, so nothing is placed on the right.
            propertyComp = propertyArea.createPropertyArea(shell, mUI);

            if (propertyComp != null)
            {
                FormData propertyData = new FormData();
                propertyData.right = new FormAttachment(100);
                // Sits below the toolbar if there is one, otherwise at the form top, and reaches
                // the bottom. It has no left attachment, so its width comes from its own size.
                propertyData.top = (topControl == null ? new FormAttachment(0) : new FormAttachment(topControl, 0));
                propertyData.bottom = new FormAttachment(100);
                propertyComp.setLayoutData(propertyData);
                rightControl = propertyComp;
            }

        }

        boolean guideArea = components.contains(DocumentEditorComponent.GUIDE_AREA);
        boolean inputArea = components.contains(DocumentEditorComponent.INPUT_AREA);

        // guide and input area
        Composite inputComp = null;
        if (guideArea || inputArea)
        {
            // One contribution manager serves both the guide area and the input area and is
            // registered with the controller.
            UIContributionManager uiContributions = new UIContributionManager(shell, editor.getController(), null);
            controller.setUIContributionManager(uiContributions);

            if (guideArea)
            {
                Composite guide = uiContributions.createGuideArea(shell);

                FormData guideData = new FormData();
                guideData.left = new FormAttachment(0);
                // The guide column fills the left edge from under the toolbar down to the bottom.
                guideData.top = topControl == null ? new FormAttachment(0) : new FormAttachment(topControl);
                guideData.bottom = new FormAttachment(100);
                guide.setLayoutData(guideData);
                leftControl = guide;
            }

            if (inputArea)
            {
                inputComp = uiContributions.createInputArea(shell);

                final FormData inputData = new FormData();
                // Fits between the guide column and the property area under the toolbar. It has no
                // bottom attachment, so its height comes from its content.
                inputData.left = (leftControl == null ? new FormAttachment(0) : new FormAttachment(leftControl));
                inputData.top = topControl == null ? new FormAttachment(0) : new FormAttachment(topControl, 0);
                inputData.right =
                    (rightControl == null ? new FormAttachment(100) : new FormAttachment(rightControl));
                inputComp.setLayoutData(inputData);

                // Captures topControl before it is reassigned to the input area, so hiding the
                // input area brings the editor back under the toolbar or to the top.
                RealignListener l = new RealignListener(editor.getControl(), topControl, inputComp);
                inputComp.addListener(SWT.Show, l);
                inputComp.addListener(SWT.Hide, l);
                topControl = inputComp;
            }
        }

        final FormData editorData = new FormData();
        editorData.left = (leftControl == null ? new FormAttachment(0) : new FormAttachment(leftControl));
        editorData.right = (rightControl == null ? new FormAttachment(100) : new FormAttachment(rightControl));
        // Offset by 1 from the top neighbour; the other edges fall back to the form edges when no
        // neighbour exists.
        editorData.top = (topControl == null ? new FormAttachment(0) : new FormAttachment(topControl, 1));
        editorData.bottom = new FormAttachment(100);
        editor.getControl().setLayoutData(editorData);

        ControllerEventListener controllerListener = createListener(shell, editor.getControl(), propertyComp,  inputComp);
        editor.getController().addControllerEventListener(controllerListener);
        // Called once with true to apply the initial state, which attaches the editor and input
        // right edges to the property area and makes it visible.
        controllerListener.propertiesShown(true);
        return editor;
    }

    /**
     * Reattaches the editor's top edge when the input area is shown or hidden. It edits the
     * editor's existing FormData in place and then lays out the parent again.
     */
    private static class RealignListener implements Listener
    {
        private final Control mEditor;
        private final Control mToolbar;
        private final Control mInputArea;

        RealignListener(Control editor, Control toolbar, Control inputArea)
        {
            mEditor = editor;
            mToolbar = toolbar;
            mInputArea = inputArea;
        }

        @Override
        public void handleEvent(Event event)
        {
            FormData editorData = (FormData)mEditor.getLayoutData();
            if (event.type == SWT.Show)
            {
                editorData.top = new FormAttachment(mInputArea, 1);
            }
            else if (event.type == SWT.Hide)
            {
                // With no toolbar, the editor returns to the top of the form.
                editorData.top = (mToolbar == null ? new FormAttachment(0) : new FormAttachment(mToolbar, 1));
            }
            mEditor.getParent().layout();
        }
    }

    protected DialogManager getDialogManager()
    {
        return mDialogManager;
    }

    /**
     * Returns a listener that toggles the property area by moving the editor and input right edges
     * between the property area and the form's right edge. Nothing happens when there is no
     * property area.
     */
    private ControllerEventListener createListener(final Composite parent, final Control editor, final Composite propArea, final Composite inputArea)
    {
        return new AbstractControllerEventListener()
        {
            @Override
            public void propertiesShown(boolean shown)
            {
                if (propArea != null)
                {
                    if (shown)
                    {
                        FormData editorData = (FormData)editor.getLayoutData();
                        editorData.right = new FormAttachment(propArea);
                        FormData propData = (FormData)propArea.getLayoutData();
                        // -1 is SWT.DEFAULT, so the area takes its preferred width again.
                        propData.width = -1;

                        if (inputArea != null)
                        {
                            FormData inputData = (FormData)inputArea.getLayoutData();
                            inputData.right = new FormAttachment(propArea);
                        }
                        propArea.setVisible(true);
                    }
                    else
                    {
                        FormData editorData = (FormData)editor.getLayoutData();
                        editorData.right = new FormAttachment(100);
                        propArea.setVisible(false);

                        if (inputArea != null)
                        {
                            FormData inputData = (FormData)inputArea.getLayoutData();
                            inputData.right = new FormAttachment(100);
                        }
                    }
                    // Passing true for both arguments flushes cached sizes and lays out all
                    // descendants, so the moved attachments take effect.
                    parent.layout(true, true);
                }
            }
        };
    }

    public AbstractDocumentEditorUI getDocumentEditorUI()
    {
        return mUI;
    }

    /**
     * onUILoadingFailed reinitializes the UI from the bundled default layout and logs any parse
     * error. The other two callbacks do nothing.
     */
    private class SWTUILoadingListener implements AbstractDocumentEditorUI.UILoadingListener
    {
        @Override
        public void onUILoaded(final AbstractDocumentEditorUI ui)
        {
        }

        @Override
        public void onUILoadingFailed(Exception error)
        {
            InputStream stream = getClass().getResourceAsStream("/de/dorrevia/mtext/tonic/editor/default.editor.layout.xml");
            try
            {
                UI defaultUI = ReaderUtil.readResource(stream, UI.class, null);
                mUI.init(defaultUI);
            }
            catch (SerializationException e)
            {
                StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
            }
        }

        @Override
        public void onUIModified(UIModification modification)
        {
        }
    }

    /**
     * Extends the editor UI with predefined colors and action names read from a configured editor
     * layout resource.
     */
    public static class DocumentEditorUISwt extends DocumentEditorUI
    {
        private PredefinedColors mPredefinedColors;
        /**
         * Starts as an empty array, so callers receive an empty array when no configured layout
         * could be read.
         */
        private String[] mALEActions = new String[0];

        public DocumentEditorUISwt(UIActionManager actionManager, ActionHandler<ActionCode> handler,
                                   ResourceLoader resourceLoader, I18N i18n, DialogUIProvider dialogUI)
        {
            super(actionManager, handler, resourceLoader, i18n, dialogUI);
            // Binds a tab character to INSERT_CHARACTER for this UI's handler.
            handler.setActionShortcut(ActionCode.INSERT_CHARACTER, "\t", new Shortcut(true, false, false, 9));
        }

        @Override
        public void init(UI ui)
        {
            if(ui != UI.EMPTY) {
                //ALEActions needs to read the editor_layout.xml file for this part to exists
                loadConfigurationEditorLayout();
            }
            super.init(ui);
        }

        /**
         * Loads DEFAULT_EDITOR_LAYOUT_XML from its project folder and keeps its predefined colors
         * and action names. A missing resource is ignored silently. Any other error is logged, and
         * the earlier values stay.
         */
        private void loadConfigurationEditorLayout()
        {
            Resource resource;
            try
            {
                resource = mResourceLoader.loadResource(DEFAULT_EDITOR_LAYOUT_XML.getFolderName().getProjectFolder(), DEFAULT_EDITOR_LAYOUT_XML, null);
                Input input = resource.getRepresentation(Input.INPUT);
                Reader reader = new Reader();
                UI ui = reader.read(input, UI.class);
                mPredefinedColors = ui.getPredefinedColors();
                mALEActions = getAleActions(ui);
            }
            catch (ResourceNotFoundException e)
            {
                //we don't care if theres no file to read
            }
            catch (Exception e)
            {
                LOGGER.warn("Error reading " + DEFAULT_EDITOR_LAYOUT_XML +
                    " (" + e.getMessage() + ")");
            }
        }

        @Override
        public PredefinedColors getPredefinedColors()
        {
            // Colors from the configured layout take precedence, and the superclass value is used
            // when none were read.
            if (mPredefinedColors != null)
            {
                return mPredefinedColors;
            }

            return super.getPredefinedColors();
        }
        
        /**
         * Returns the stored array itself rather than a copy.
         */
        public String[] getALEActions()
        {
         return mALEActions;
        }
    }

	/**
	 * Collects, in toolbar order, the names of actions whose code is EXECUTE_ACTION_LINK. The
	 * result is an empty array when there are none.
	 */
	public static String[] getAleActions(UI ui) {
		ArrayList<String> actions = new ArrayList<>();
		for(Action action : ui.getToolbars().getActions()) {
		    if(action.getActionCode() == ActionCode.EXECUTE_ACTION_LINK) {
                actions.add(action.getName());
        }
		}
		return actions.toArray(new String[actions.size()]);
	}
}
