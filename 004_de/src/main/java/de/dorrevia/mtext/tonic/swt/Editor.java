/*
 * Builds an SWT document editor by joining a Controller to an EditorContentRenderer. The
 * constructor reads the "preview" destination to get FOP font and image settings, and builds
 * hyphenation, image, attachment and formatter services from them. It then creates the controller,
 * the content panel and the spell-check manager in that order, because each later step reads
 * fields set by an earlier one. Listeners are attached through HandlerRegistration handles, and
 * one dispose listener on the panel's control removes them and releases the controller and the
 * image service. The protected create methods are hooks that subclasses can override.
 */
package de.dorrevia.mtext.tonic.swt;

import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProviderFactory;
import de.dorrevia.mtext.docstore.provider.IResourceStorage;
import de.dorrevia.mtext.docstore.provider.ResourceProviderURIResolver;
import de.dorrevia.mtext.format.config.ResourceProviderFormatterConfigurationProvider;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.editor.controller.AbstractClipboardManager;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.editor.controller.DocumentProvider;
import de.dorrevia.mtext.tonic.editor.controller.MouseEventHandler;
import de.dorrevia.mtext.tonic.editor.controller.PartInstanceProvider;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.editor.spellcheck.DefaultSpellChecker;
import de.dorrevia.mtext.tonic.editor.spellcheck.DictionaryProvider;
import de.dorrevia.mtext.tonic.editor.spellcheck.ResourceLoadDictionaryProvider;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellChecker;
import de.dorrevia.mtext.tonic.format.DestinationCaches;
import de.dorrevia.mtext.tonic.format.FopFontService;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.format.HyphenationResourceChangeListener;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfiguration;
import de.dorrevia.mtext.tonic.format.intermediate.DestinationConfigurationHelper;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.tonic.resource.AttachmentServiceJVM;
import de.dorrevia.mtext.tonic.resource.ImagePreviewCache;
import de.dorrevia.mtext.tonic.resource.ImageServiceJVM;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationLoaderService;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationManager;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.swt.service.DictionaryLoaderServiceJVM;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.UIActionManager;
import de.dorrevia.mtext.tonic.ui.tool.TableElementResizeParameter;
import de.dorrevia.mtext.tonic.utils.server.logger.EventLoggerJVM;
import de.dorrevia.mtext.tonic.utils.server.logger.ServerLoggerFactory;
import de.dorrevia.mtext.tonic.utils.shared.logger.EventLogger;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;

import java.util.function.Supplier;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.fonts.FontInfo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class Editor
{
    /*-------------------------------------------------------------------------
     *	members
     *-----------------------------------------------------------------------*/

    protected final EditorContentRenderer mContentPanel;

    /**
     * Assigned before mContentPanel, because the renderer constructor and its resize callbacks
     * read it.
     */
    private final Controller mController;

    /**
     * Kept in a field so the dispose listener removes the same instance that was added to the
     * storage.
     */
    private final IResourceChangeListener mHyphenationResourceChangeListener;

    /*-------------------------------------------------------------------------
     *	constructor
     *-----------------------------------------------------------------------*/

    public Editor(Composite parent, UIActionManager actionManager,
            ResourceLoader resourceLoader,
            HyphenationLoaderService hyphenationLoader,
            IResourceProvider resourceProvider,
            FocusDispatchStrategy focusDispatcher,
            AbstractClipboardManager clipboardManager)
    {
        DestinationConfigurationHelper configHelper = new DestinationConfigurationHelper(resourceProvider);
        // Both stay null if the preview configuration fails. fopFactory is checked for null later,
        // while fs is passed on to the font manager as it is.
        FopFontService fs = null;
        FopFactory fopFactory = null;
        try
        {
            // The destination name "preview" is fixed. A ConfigurationException or FOPException
            // from any call in this block skips the rest of the block.
            Destination destination = configHelper.getDestination("preview");
            // Goes through the overridable hook, not straight to the helper.
            DestinationCaches destinationCaches = getDestinationCaches(configHelper, destination);
            fopFactory = destinationCaches.getFopFactory(
                    destination,
                    destination.getFOPConfig(),
                    new ResourceProviderURIResolver(resourceProvider),
                    resourceProvider);

            // The font info is seeded from the cache entry stored under the key "preview".
            fs = configHelper.getFontService(destination, new FontInfo(
                    destinationCaches.getFontInfoCache().get("preview")));
        }
        catch (FOPException | ConfigurationException e)
        {
            // Only the two checked exceptions are caught and logged, and construction continues
            // with null values. Runtime exceptions still propagate out of the constructor.
            ServerLoggerFactory.get().getLogger().warn(
                    "Editor configuration using settings from destination \"preview\" failed." + e.getMessage());
        }
        // Receives fs even when it is null after a failed configuration.
        AwtFontMetricsManager fontManager = new AwtFontMetricsManager(fs);
        HyphenationManager hm = new HyphenationManager(hyphenationLoader);
        // The same HyphenationManager is also handed to the FormatterFactory below.
        mHyphenationResourceChangeListener = new HyphenationResourceChangeListener(hm);

        final IResourceStorage storage = resourceProvider.getStorage();
        // Storage may be null. The dispose listener repeats this check, so adding and removing the
        // listener stay paired.
        if (storage != null)
        {
            storage.addResourceChangeListener(mHyphenationResourceChangeListener);
        }

        ImagePreviewCache imageCache = new ImagePreviewCache();
        // The image context comes only from a factory that was built successfully; otherwise the
        // cache keeps whatever default it has.
        if (fopFactory != null)
        {
            imageCache.setImageContext(fopFactory.getImageContext());
        }
        imageCache.setCacheDataUriImages(true);

        // The attachment service and the image service share this one ImagePreviewCache instance.
        final AttachmentServiceJVM attachmentService = new AttachmentServiceJVM(resourceProvider, imageCache);
        final ImageServiceJVM imageService = new ImageServiceJVM(resourceProvider, imageCache);

        final EventLogger eventLogger = new EventLoggerJVM();

        final FormatterConfiguration formatterConfiguration = new FormatterConfiguration(Language.DEFAULT);

        // This font manager is the same instance that the content panel receives in
        // createContentRenderer.
        final FormatterFactory formatterFactory = new FormatterFactory(
                fontManager, hm, attachmentService, imageService, eventLogger);
        // Must run before createContentRenderer, which passes mController to the renderer.
        // mContentPanel is still null here, so an override must not call getControl(). An override
        // also runs before the subclass's own field initializers.
        mController = createControler(actionManager,
                resourceLoader, eventLogger, formatterFactory,
                formatterConfiguration, ServerLoggerFactory.get().getLogger());
        // From here on, mContentPanel and getControl() can be used.
        mContentPanel = createContentRenderer(parent, resourceProvider, imageCache,
                fontManager, focusDispatcher);
        // Set only now because the size provider comes from the content panel.
        formatterFactory.setContentSizeProvider(mContentPanel.getResponsiveContentSizeProvider());

        mController.setContentRenderer(mContentPanel);

        // These handles are kept as locals so the dispose listener can capture them and remove
        // each one.
        HandlerRegistration caretListenerRegistration = mController.addCaretListener(mContentPanel);
        HandlerRegistration zoomListenerRegistration = mController.addZoomListener(mContentPanel);

        ControllerEventListener controllerListener = mContentPanel.createControllerListener(mController);
        HandlerRegistration controllerEventHandler = mController.addControllerEventListener(controllerListener);

        HandlerRegistration textSelectionHandlerEventHandler = mController.addTextSelectionHandlerEventListener(mContentPanel);

        // This call returns no handle, so the dispose listener removes the listener directly by
        // reference.
        mController.getTextSelectionHandler().addTextSelectionListener(clipboardManager);

        HandlerRegistration imageSelectionHandler = mController.addImageSelectionListener(clipboardManager);

        mController.setClipboardManager(clipboardManager);
        // Must come after mContentPanel is assigned, because createSpellCheckManager reads the
        // panel and its control. The controller is passed in as the PartInstanceProvider.
        mController.setSpellCheckManager(createSpellCheckManager(resourceLoader,
                formatterFactory.getFontMetricsManager(), mController));
        // Called after the renderer, clipboard and spell checker are attached to the controller.
        mController.initFonts();

        Control control = getControl();
        control.setCursor(getControl().getDisplay().getSystemCursor(SWT.CURSOR_IBEAM));
        // Runs once, when the SWT control is disposed. Handler registrations and the clipboard
        // selection listener are removed before the controller is disposed; the hyphenation
        // listener and the image service are released after that.
        control.addDisposeListener(e -> {
            caretListenerRegistration.removeHandler();
            zoomListenerRegistration.removeHandler();
            textSelectionHandlerEventHandler.removeHandler();
            imageSelectionHandler.removeHandler();
            controllerEventHandler.removeHandler();

            mController.getTextSelectionHandler().removeTextSelectionListener(clipboardManager);

            mController.dispose();

            if (storage != null)
            {
                storage.removeResourceChangeListener(mHyphenationResourceChangeListener);
            }
            imageService.dispose();
        });
    }

    /**
     * Hook for supplying DestinationCaches; the default asks the helper. It is called from the
     * constructor, so an override cannot rely on its own instance fields.
     */
    protected DestinationCaches getDestinationCaches(DestinationConfigurationHelper configHelper, Destination destination)
            throws ConfigurationException, FOPException
    {
        return configHelper.getDestinationCaches(destination);
    }

    /*-------------------------------------------------------------------------
     *	methods
     *-----------------------------------------------------------------------*/

    protected EditorContentRenderer createContentRenderer(Composite parent,
            IResourceProvider resourceProvider,
            ImagePreviewCache imageCache,
            AwtFontMetricsManager awtFontMetricsManager,
            FocusDispatchStrategy focusDispatcher)
    {
        // Needs mController to be set already; this is why the constructor creates the controller
        // first.
        EditorContentRenderer renderer = new EditorContentRenderer(parent,
                awtFontMetricsManager, mController, resourceProvider, imageCache, focusDispatcher);
        // Row and column drags reported by the renderer become RESIZE_ROW and RESIZE_COLUMN
        // actions, run through safePerformAction with the drag parameter.
        renderer.setResizeListener(new MouseEventHandler.TableElementResizeListener()
        {
            @Override
            public void tableRowResized(TableElementResizeParameter parameter)
            {
                mController.safePerformAction(ActionCode.RESIZE_ROW, parameter);
            }

            @Override
            public void tableColumnResized(TableElementResizeParameter parameter)
            {
                mController.safePerformAction(ActionCode.RESIZE_COLUMN, parameter);
            }
        });
        return renderer;
    }

    protected Controller createControler(UIActionManager actionManager,
            ResourceLoader resourceLoader, EventLogger eventLogger,
            FormatterFactory formatterFactory, FormatterConfiguration formatterConfiguration,
            Logger logger)
    {
        // Precondition: resourceLoader must also implement IResourceProviderFactory, or this cast
        // throws ClassCastException. A fresh provider is made here rather than reusing the
        // constructor's provider, and it feeds only the auto-correction configuration.
        IResourceProvider rp = ((IResourceProviderFactory) resourceLoader).newResourceProvider();
        WorkspaceAutoCorrectionConfigProvider autoCorrectionConfig = new WorkspaceAutoCorrectionConfigProvider(
                new ResourceProviderFormatterConfigurationProvider(rp));
        // The controller's messages come from the CONTROLLER_MESSAGES bundle.
        return new Controller(formatterFactory, formatterConfiguration, logger, actionManager,
                resourceLoader, eventLogger, SWTLocalizedStrings.get(SWTLocalizedStrings.Bundle.CONTROLLER_MESSAGES), autoCorrectionConfig);
    }

    protected SpellCheckManager createSpellCheckManager(ResourceLoader resourceLoader,
            FontMetricsManager fmm, PartInstanceProvider instanceProvider)
    {
        // One DictionaryProvider is shared by the checker and the manager.
        DictionaryProvider provider = new ResourceLoadDictionaryProvider(new DictionaryLoaderServiceJVM(resourceLoader));
        SpellChecker checker = new DefaultSpellChecker(provider);
        SpellCheckManager manager = new SpellCheckManagerJVM(checker, provider, fmm, instanceProvider);
        // Reads mContentPanel, so this fails if it is called before the content panel exists.
        SpellCheckManager.SpellCheckListener spellCheckListener = mContentPanel.createSpellCheckListener();
        manager.addListener(spellCheckListener);
        // Removal is tied to disposal of the control, separately from the constructor's dispose
        // listener.
        getControl().addDisposeListener(e -> manager.removeListener(spellCheckListener));
        return manager;
    }

    public Controller getController()
    {
        return mController;
    }

    /**
     * Delegates to the content panel and throws NullPointerException if called before
     * mContentPanel is assigned.
     */
    public Control getControl()
    {
        return mContentPanel.getControl();
    }

    public void setDocuments(DocumentProvider documents)
    {
        mController.setDocuments(documents);
    }

    public void setUI(Supplier<Element> elementSupplier, AbstractDocumentEditorUI ui)
    {
        mContentPanel.setUI(elementSupplier, ui);
    }
}
