/*
 * Collects the results of asynchronous work, namely attachment loads, image loads and data
 * provisioning. It reports failures to the controller's validation manager and asks the controller
 * to reformat once no loader has pending requests. The connect overloads register the inner
 * listeners. When a loader reports that all its resources are loaded, reformat checks every
 * service for pending work first. The provisioning listener, installed as the global handler,
 * decides for each request whether it runs now, waits in a delayed queue for
 * executeDelayedDataProvisioning, or is skipped.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioning;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningException;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningExecutorFactory;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningGlobalHandler;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningParam;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningPendingException;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningResultHandler;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningResultNode;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.additional.Pages;
import de.dorrevia.mtext.tonic.dom.additional.ResourceKey;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.resource.AbstractResourceLoadingService;
import de.dorrevia.mtext.tonic.resource.ResourceLoadingService;
import de.dorrevia.mtext.tonic.resource.font.FontService;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationLoaderService;
import de.dorrevia.mtext.tonic.resource.loader.ResourceNotFoundException;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This handler collects asynchronously running requests like loading resources and executing data provision until no other asynchronous requests are
 * pending and then it reformats the document.
 *
 */
public class DocumentReformatHandler
{
	private final Controller mController;

	private class AttachmentListener implements ResourceLoadingService.AttachmentResourceListener
	{
		@Override
		public void resourceLoaded(AttachmentSection.AttachmentResourceKey resource, Pages pages)
		{
			DocumentReformatHandler.this.resourceUpdated(resource);
		}

		@Override
		public void resourceLoadFailed(AttachmentSection.AttachmentResourceKey resource)
		{
			// The failure is reported unless the resource is marked throw-error and the failure
			// was a not-found. A missing page range is formatted as an empty string.
			if (!resource.isThrowError() || !(resource.getException() instanceof ResourceNotFoundException))
			{
				final String pageRange = resource.getPageRange();

				DocumentReformatHandler.this.resourceFailed(resource,
						DocumentReformatHandler.this.mController.formatMessage("AttachmentNotFound", resource.getURL(),
								pageRange == null ? "" : pageRange));
			}
		}

		@Override
		public void allResourcesLoaded()
		{
			// The reformat shows the caret only if it is visible now.
			reformat(!DocumentReformatHandler.this.mController.getCaret().isHidden());
		}
	}

	private class ImageListener implements ResourceLoadingService.ImageResourceListener
	{
		@Override
		public void resourceLoaded(AbstractImage.ImageResourceKey resource, ImageMetadata image)
		{
			DocumentReformatHandler.this.resourceUpdated(resource);
		}

		@Override
		public void resourceLoadFailed(AbstractImage.ImageResourceKey resource)
		{
			// A throw-error not-found stays silent. With a URL, or with no exception, the message
			// names the URL. Otherwise the exception's own message is shown.
			if (resource.isThrowError() && resource.getException() instanceof ResourceNotFoundException)
			{}
			else if (!Utils.isEmpty(resource.getURL()) || resource.getException() == null)
			{
				DocumentReformatHandler.this.resourceFailed(resource,
						DocumentReformatHandler.this.mController.formatMessage("ImageNotFound", resource.getURL()));
			}
			else
			{
				DocumentReformatHandler.this.resourceFailed(resource, resource.getException().getMessage());
			}
		}

		@Override
		public void allResourcesLoaded()
		{
			reformat(!DocumentReformatHandler.this.mController.getCaret().isHidden());
		}
	}

	private final AttachmentListener mAttachmentListener = new AttachmentListener();
	private final ImageListener mImageListener = new ImageListener();
	private final DataProvisioningListener mProvisioningListener = new DataProvisioningListener();
	/**
	 * If set, resource loader requests are pending and reformatting waits for them to finish.
	 */
	private boolean mPendingResourceLoaderRequests = false;

	public DocumentReformatHandler(Controller controller)
	{
		this.mController = controller;
	}

	/**
	 * A successful load clears an earlier error stored under the same key, and messages are
	 * redrawn only when an error was actually removed.
	 */
	private void resourceUpdated(ResourceKey resource)
	{
		final AbstractValidationManager validationManager = this.mController.getValidationManager();

		if (validationManager != null && validationManager.removeResourceError(resource))
		{
			validationManager.showMessages();
		}
	}

	private void resourceFailed(ResourceKey resource, String message)
	{
		final AbstractValidationManager validationManager = this.mController.getValidationManager();

		if (validationManager != null)
		{
			validationManager.addResourceError(resource, message);
			validationManager.showMessages();
		}
	}

	/**
	 * Every listener's all-loaded notice comes through here. Only the notice that arrives when no
	 * service is busy triggers the reformat.
	 */
	private void reformat(boolean showCaret)
	{
		if (!this.hasPendingFormatterRequests())
		{
			this.mController.reformatDocumentAfterAllLoadsFinished(showCaret);
		}
	}

	/**
	 * The checks run in order: the flag, hyphenation, fonts, images, attachments. Image and
	 * attachment services that do not extend AbstractResourceLoadingService are treated as idle.
	 */
	protected boolean hasPendingFormatterRequests()
	{
		final FormatterFactory factory = this.mController.getFormatterFactory();
		final HyphenationLoaderService hyphenationService = factory.getHyphenationManager().getHyphenationService();

		// && binds tighter than ||, so the hyphenation service is queried only when the flag is
		// false and the service exists.
		if (this.mPendingResourceLoaderRequests || hyphenationService != null && hyphenationService.hasPendingRequests())
		{
			return true;
		}
		else
		{
			final FontService fontService = factory.getFontMetricsManager().getFontService();
			if (fontService != null && fontService.hasPendingRequests())
			{
				return true;
			}
			else
			{
				final ResourceLoadingService.ImageService imageService = factory.getImageService();

				if (imageService instanceof AbstractResourceLoadingService)
				{
					if (((AbstractResourceLoadingService) imageService).hasPendingRequests())
					{
						return true;
					}
				}
				final ResourceLoadingService.AttachmentService attachmentService = factory.getAttachmentService();

				if (attachmentService instanceof AbstractResourceLoadingService)
				{
					if (((AbstractResourceLoadingService) attachmentService).hasPendingRequests())
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	public void connect(ResourceLoadingService.AttachmentService attachmentService)
	{
		if (attachmentService != null)
		{
			attachmentService.addResourceListener(this.mAttachmentListener);
		}
	}

	public void connect(ResourceLoadingService.ImageService imageService)
	{
		if (imageService != null)
		{
			imageService.addResourceListener(this.mImageListener);
		}
	}

	public void connect(DataProvisioningExecutorFactory dataProvisioning)
	{
		if (dataProvisioning != null)
		{
			dataProvisioning.setGlobalHandler(this.mProvisioningListener);
		}
		// Installing the handler also resets the listener's queues and errors, even when no
		// factory is given.
		this.mProvisioningListener.clear();
	}

	public void clear()
	{
		this.mProvisioningListener.clear();
	}

	public void disableDataProvisioning()
	{
		this.mProvisioningListener.disable();
	}

	public void enableDataProvisioning()
	{
		this.mProvisioningListener.enable();
	}

	public void executeDelayedDataProvisioning()
	{
		this.mProvisioningListener.executeDelayed();
	}
	
	/**
	 * Setting this back to false does not reformat by itself. The reformat comes with a later
	 * all-loaded notice.
	 */
	public void setPendingResourceRequests(boolean pending)
	{
		mPendingResourceLoaderRequests = pending;
	}

	private class DataProvisioningListener implements DataProvisioningGlobalHandler
	{
		/**
		 * Keys the validation error of one provisioning definition. Equality is by reference to
		 * the definition, so a new key built for the same object finds the stored error.
		 */
		private final class DataProvisioningResourceKey implements ResourceKey
		{
			private final DataProvisioning mDataProvisioning;

			DataProvisioningResourceKey(DataProvisioning dataProvisioning)
			{
				this.mDataProvisioning = dataProvisioning;
			}

			@Override
			public int hashCode()
			{
				return this.mDataProvisioning.hashCode();
			}

			@Override
			public boolean equals(Object obj)
			{
				if (obj == this)
				{
					return true;
				}
				else if (obj instanceof DataProvisioningResourceKey)
				{
					if (((DataProvisioningResourceKey) obj).mDataProvisioning == this.mDataProvisioning)
					{
						return true;
					}
					return false;
				}
				else
				{
					return false;
				}
			}

			@Override
			public boolean isThrowError()
			{
				return false;
			}
		}

		/**
		 * Names that have already passed shouldExecute once. Any later request with one of these
		 * names is delayed, and only clear() resets this.
		 */
		private final Collection<String> mAlreadyExecuted = new ArrayList<>(4);
		/**
		 * The queue of postponed requests, holding at most one entry per definition as judged by
		 * DelayedDataProvisioning.equals.
		 */
		private final List<DelayedDataProvisioning> mDelayed = new ArrayList<>(4);
		/**
		 * Definitions started but not yet finished. Further requests for them are refused, and the
		 * result and failure callbacks remove them.
		 */
		private final List<DataProvisioning> mExecuting = new ArrayList<DataProvisioning>();
		private boolean mDisabled;

		/**
		 * When the controller applies provisioning, the result is written into a
		 * ProvisioningDataChangeOperation set as the node change strategy. That operation is
		 * executed afterwards, and the provisioning action fires once it completes.
		 */
		@Override
		public void handleResult(DataProvisioningResultNode node, DataProvisioningResultHandler resultHandler)
		{
			if (DocumentReformatHandler.this.mController.isApplyDataProvisioning())
			{
				final ProvisioningDataChangeOperation op = new ProvisioningDataChangeOperation(null, resultHandler.getParameterUpdater());

				resultHandler.setDataNodeChangeStrategy(op);
				resultHandler.handleResult(node);
				this.mExecuting.remove(resultHandler.getDataProvisioning());

				DocumentReformatHandler.this.mController.executeDataChangeOperation(op,
						() -> DocumentReformatHandler.this.mController.fireEditorAction(ActionCode.EXECUTE_DATA_PROVISIONING, null));
			}
			else
			{
				this.mExecuting.remove(resultHandler.getDataProvisioning());
			}
		}

		/**
		 * Pushes the document root's contexts so each execute() finds its ResourceLoaderContext,
		 * and drains the queue from the front. A pending exception leaves the entry untracked, and
		 * other failures go to handleFailure. The finally block pops the contexts even on an
		 * unexpected error.
		 */
		public void executeDelayed()
		{
			final AbstractValidationManager validationManager = DocumentReformatHandler.this.mController.getValidationManager();
			final Root root = DocumentReformatHandler.this.mController.getDocument().getRoot();
			final List<Class<? extends Context>> types = ContextRegistry.getInstance().pushContexts(root);

			try
			{
				while (this.mDelayed.size() > 0)
				{
					final DelayedDataProvisioning dataProvisioning = this.mDelayed.remove(0);

					// Just in case a previous stored data provisioning exception is left
					if (validationManager != null)
					{
						validationManager.removeResourceError(new DataProvisioningResourceKey(dataProvisioning.getDataProvisioning()));
					}
					try
					{
						dataProvisioning.execute();
						this.mExecuting.add(dataProvisioning.getDataProvisioning());
					}
					catch (@SuppressWarnings("unused") DataProvisioningPendingException e)
					{}
					catch (DataProvisioningException e)
					{
						this.handleFailure(e, dataProvisioning.getResultHandler());
					}
				}
			}
			finally
			{
				ContextRegistry.getInstance().popContexts(types);
			}
			// The button reflects whatever is still queued after the drain.
			DocumentReformatHandler.this.mController.showExecuteProvisioningButton(this.mDelayed.size() > 0);
			if (validationManager != null)
			{
				validationManager.showMessages();
			}
		}

		public void clear()
		{
			this.mAlreadyExecuted.clear();
			this.mDelayed.clear();
			DocumentReformatHandler.this.mController.showExecuteProvisioningButton(false);

			final AbstractValidationManager validationManager = DocumentReformatHandler.this.mController.getValidationManager();

			if (validationManager != null && validationManager.clear())
			{
				validationManager.showMessages();
			}
		}

		/**
		 * Removes only the first queued entry with the same definition. The button and messages
		 * are refreshed only when they changed.
		 */
		@Override
		public void removePending(DataProvisioning dataProvisioning)
		{
			final AbstractValidationManager validationManager = DocumentReformatHandler.this.mController.getValidationManager();
			boolean validationManagerUpdated = false;

			for (int i = 0; i < this.mDelayed.size(); i++)
			{
				final DelayedDataProvisioning dpNode = this.mDelayed.get(i);

				if (!dpNode.isProvisioning(dataProvisioning))
				{
					continue;
				}

				this.mDelayed.remove(i);

				if (validationManager != null)
				{
					if (validationManager.removeResourceError(new DataProvisioningResourceKey(dpNode.getDataProvisioning())))
					{
						validationManagerUpdated = true;
					}
				}
				break;
			}
			DocumentReformatHandler.this.mController.showExecuteProvisioningButton(this.mDelayed.size() > 0);
			if (validationManager != null && validationManagerUpdated)
			{
				validationManager.showMessages();
			}
		}

		@Override
		public void handleFailure(DataProvisioningException e, DataProvisioningResultHandler resultHandler)
		{
			this.mExecuting.remove(resultHandler.getDataProvisioning());
			resultHandler.handleFailure(e);

			final ResourceKey resource = new DataProvisioningResourceKey(resultHandler.getDataProvisioning());

			DocumentReformatHandler.this.resourceFailed(resource, DocumentReformatHandler.this.mController.formatMessage("DataProvisioningFailed",
					e.getName(), e.getLocalizedMessage()));
			DocumentReformatHandler.this.mController.fireEditorAction(ActionCode.EXECUTE_DATA_PROVISIONING, null);
		}

		@Override
		public boolean shouldExecute(DataProvisioning dataProvisioning, String name, List<DataProvisioningParam> params, String dataMapping,
				List<DataProvisioningParam> dataMappingParams, DataProvisioningResultHandler resultHandler)
		{
			// While disabled, every request is refused and its definition is reset.
			if (this.mDisabled)
			{
				dataProvisioning.reset();
				return false;
			}

			if (this.mExecuting.contains(dataProvisioning))
			{
				return false;
			}

			// Example: the first request named "orders" with non-empty parameters runs and is
			// tracked. A second "orders" is delayed because the name was seen. Any request with a
			// null or "" parameter value is delayed too.
			boolean delay = this.mAlreadyExecuted.contains(name);

			this.mAlreadyExecuted.add(name);
			if (!delay)
			{
				for (DataProvisioningParam param : params)
				{
					final String v = param.getValue();

					if (v == null || v.isEmpty())
					{
						delay = true;
						break;
					}
				}
			}
			if (delay)
			{
				final DelayedDataProvisioning delayed = new DelayedDataProvisioning(dataProvisioning, name, params, dataMapping, dataMappingParams,
						resultHandler);
				boolean found = false;
				
				// An equal queued entry is replaced in place, keeping its queue position.
				// Otherwise the new entry is appended.
				for (int i = 0; i < this.mDelayed.size(); i++)
				{
					if (delayed.equals(this.mDelayed.get(i)))
					{
						this.mDelayed.set(i, delayed);
						found = true;
						break;
					}
				}
				if (!found)
				{
					this.mDelayed.add(delayed);
				}
				DocumentReformatHandler.this.mController.showExecuteProvisioningButton(true);
				return false;
			}
			this.mExecuting.add(dataProvisioning);
			return true;
		}

		@Override
		public boolean hasPending()
		{
			// Only the delayed queue counts. Running requests in mExecuting do not make this true.
			if (this.mDelayed.size() > 0)
			{
				return true;
			}
			return false;
		}

		public void enable()
		{
			this.mDisabled = false;
		}

		public void disable()
		{
			this.mDisabled = true;
		}
	}
}
