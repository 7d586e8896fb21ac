/*
 * Builds the content designer's SWT editor on top of the generic editor by supplying a content
 * designer controller, a content renderer wired to that controller, and a font event listener for
 * destination caches. The controller is created first and kept in mController. The renderer
 * factory then connects table resizing, error handling and reformatting to it, and adds a caret
 * listener that keeps the activated view in step with the caret or the selected image. Font
 * resolution errors reported while destination caches are built are collected in mExceptions, and
 * reportErrors later passes them to the designer's exception handler.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.tonic.editor.controller.AbstractClipboardManager;
import de.dorrevia.mtext.tonic.editor.controller.CaretListener;
import de.dorrevia.mtext.tonic.editor.controller.CaretPosition;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.editor.controller.MouseEventHandler;
import de.dorrevia.mtext.tonic.format.DestinationCaches;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfiguration;
import de.dorrevia.mtext.tonic.format.exception.FontProcessingException;
import de.dorrevia.mtext.tonic.format.intermediate.DestinationConfigurationHelper;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.resource.ImagePreviewCache;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationLoaderService;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.swt.AwtFontMetricsManager;
import de.dorrevia.mtext.tonic.swt.Editor;
import de.dorrevia.mtext.tonic.swt.EditorContentRenderer;
import de.dorrevia.mtext.tonic.swt.FocusDispatchStrategy;
import de.dorrevia.mtext.tonic.swt.SWTLocalizedStrings;
import de.dorrevia.mtext.tonic.swt.viewpainter.ActivatedViewManager;
import de.dorrevia.mtext.tonic.ui.common.UIActionManager;
import de.dorrevia.mtext.tonic.ui.tool.TableElementResizeParameter;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.EventLogger;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler.ContentDesignerExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerExceptionHandlerListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.fop.apps.FOPException;
import org.apache.fop.events.Event;
import org.apache.fop.events.EventListener;
import org.apache.fop.events.model.EventSeverity;
import org.eclipse.swt.widgets.Composite;

public class ContentDesignerEditor extends Editor {
	/**
	 * Set in createControler and used by every listener built afterwards, so it must be non-null
	 * before createContentRenderer runs.
	 */
	private ContentDesignerController mController;
	/**
	 * Created on the first recorded font error and null until then, which reportErrors treats the
	 * same as an empty list.
	 */
	private List<FontProcessingException> mExceptions;

	public ContentDesignerEditor(Composite parent, UIActionManager actionManager, ResourceLoader resourceLoader,
            HyphenationLoaderService hyphenationLoader, IResourceProvider resourceProvider,
            FocusDispatchStrategy dispatchStrategy, AbstractClipboardManager clipboardManager) {
        super(parent, actionManager, resourceLoader, hyphenationLoader, resourceProvider, dispatchStrategy,
                clipboardManager);
    }

    protected Controller createControler(UIActionManager actionManager, ResourceLoader resourceLoader,
            EventLogger eventLogger, FormatterFactory formatterFactory, FormatterConfiguration configuration,
            Logger logger) {
        mController = new ContentDesignerController(formatterFactory, configuration, logger, actionManager,
                resourceLoader, eventLogger, SWTLocalizedStrings.get(SWTLocalizedStrings.Bundle.CONTROLLER_MESSAGES),
                ContentDesignerPlugin.getDefault().getAutoCorrectionConfigProvider());
        return mController;
    }

    protected EditorContentRenderer createContentRenderer(Composite parent, IResourceProvider resourceProvider,
            ImagePreviewCache imageCache, AwtFontMetricsManager fontManager, FocusDispatchStrategy focusDispatcher) {
        // createActivatedViewManager is called here, so the renderer and the caret listener share
        // one ActivatedViewManager instance.
        ContentDesignerEditorContentRenderer renderer = new ContentDesignerEditorContentRenderer(parent, fontManager,
                mController, resourceProvider, imageCache, focusDispatcher, createActivatedViewManager());
        renderer.setResizeListener(new MouseEventHandler.TableElementResizeListener() {
			public void tableRowResized(TableElementResizeParameter parameter) {
				// Row and column resizes dragged in the renderer become controller actions, with
				// the resize parameters as the action argument.
				mController.safePerformAction(ActionCode.RESIZE_ROW, parameter);
			}

			public void tableColumnResized(TableElementResizeParameter parameter) {
				mController.safePerformAction(ActionCode.RESIZE_COLUMN, parameter);
			}
		});
		renderer.setExceptionHandlerListener(new ContentDesignerExceptionHandlerListener() {
			@Override
			public void handleErrors(ContentDesignerExceptionHandler exceptionHandler) {
				mController.handleErrors(exceptionHandler);
			}

			@Override
			public void init(ContentDesignerExceptionHandler exceptionHandler) {
				// Each handler is initialised against the template file that is current when this
				// listener is called.
				exceptionHandler.init(mController.getCurrentTemplateFile());
			}

		});
		renderer.setReformatHandler(mController.createResponsiveReformatHandler());
		return renderer;
	}

	private ActivatedViewManager createActivatedViewManager() {
		final ActivatedViewManager activatedViewManager = new ActivatedViewManager(mController);

		mController.addCaretListener(new CaretListener() {

			public void caretPositionChanged(CaretPosition caretPos, boolean scrollToIsCaret) {
				// On a caret move, the check runs on the content view that holds the caret.
				checkActivated(caretPos.getContentView());
			}

			public void imageSelected(ImageView imageView, boolean selected) {
				// For an image selection, the check runs on the image's parent view.
				checkActivated(imageView.getParent());
			}

			private void checkActivated(ParentedView parentedView) {
				// Nothing changes while the view stays inside an already activated view; otherwise
				// the old activation is cleared first.
				if (!activatedViewManager.isInActivatedView(parentedView)) {
					activatedViewManager.clear(true);
					// While the designer page reports an internal editor selection, the old
					// activation is still cleared, but no new element is activated.
					if (!mController.getContentDesigner().getDesignerPage().isInternalEditorSelection()) {
						activatedViewManager.activate(mController.getElementFromView(parentedView));
					}
				}
			}
		});

		return activatedViewManager;
	}

	public ContentDesignerEditorContentRenderer getContentRenderer() {
		return (ContentDesignerEditorContentRenderer) mContentPanel;
	}

	private EventListener createEventListener() {
		return new EventListener() {
			private static final String FAILED_TO_RESOLVE_FONT = "failedToResolveFont";

			/** @see org.apache.fop.events.EventListener#processEvent(org.apache.fop.events.Event) */
			public void processEvent(Event event) {
				// Only error-severity events with the failed-to-resolve-font key are recorded;
				// other severities and keys are ignored.
				if (EventSeverity.ERROR.equals(event.getSeverity())) {
					String eventKey = event.getEventKey();
					if (FAILED_TO_RESOLVE_FONT.equals(eventKey)) {
						if (mExceptions == null) {
							mExceptions = new ArrayList<FontProcessingException>();
						}
						// The event's url parameter is inserted into the localized message, which
						// becomes the exception's title.
						String title = Messages.format("FontProcessingException.Message",
								(String) event.getParam("url"));
						mExceptions.add(new FontProcessingException(title));
					}
				}
			}
		};
	}

	protected DestinationCaches getDestinationCaches(DestinationConfigurationHelper configHelper,
			Destination destination) throws ConfigurationException, FOPException {
		// A new listener is created for each call, but all of them add to this editor's single
		// mExceptions list.
		return configHelper.getDestinationCaches(destination, createEventListener());
	}

	public void reportErrors(ContentDesigner contentDesigner) {
		// Does nothing when no font errors were recorded, including when the list was never
		// created.
		if (Utils.isNotEmpty(mExceptions)) {
			ContentDesignerExceptionHandler exceptionHandler = contentDesigner
					.getExceptionHandler(ContentDesignerExceptionHandler.ExceptionHandlerType.INIT_EDITOR);
			// The handler is tied to the designer's current file before any exception is added to
			// it.
			exceptionHandler.init(contentDesigner.getCurrentFile());
			for (FontProcessingException fontProcessingException : mExceptions) {
				exceptionHandler.handleUncategorizedException(fontProcessingException);
			}
			// The collected errors are handed to the designer in one call, after all of them have
			// been added.
			contentDesigner.handleErrors(exceptionHandler);
		}
	}

}
