/*
 * Watches image and attachment loading and data provisioning for the editor, turning load failures
 * into validation errors and successes into removed errors. When a loader reports that all its
 * resources are loaded, the controller is asked to reformat only if no service still has pending
 * work: hyphenation, fonts, images, attachments, or the resource loader flag set from outside. The
 * inner provisioning listener acts as the global handler and decides whether each provisioning
 * request runs now, is refused or is queued. Queued requests wait until executeDelayed runs them.
 * The executing list ties shouldExecute and executeDelayed to handleResult and handleFailure. The
 * connect methods must be called before any events reach these listeners.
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
 * Reformats the document once all pending formatter requests are finished. This is communicating with
 * {@link ResourceLoadingService}, the hyphenation service and {@link DataProvisioning}.
 */
public class DocumentReformatHandler
  {
  /**
   * Source of the validation manager, formatter factory, caret, document and message texts; every
   * callback goes through it.
   */
  private final Controller mController;

  /**
   * Created once per handler, so the connect methods register these exact instances with the
   * services.
   */
  private final AttachmentListener mAttachmentListener = new AttachmentListener();
  private final ImageListener mImageListener = new ImageListener();
  private final DataProvisioningListener mProvisioningListener = new DataProvisioningListener();

  /**
   * While true, hasPendingFormatterRequests reports pending work, so every reformat requested by
   * the listeners is skipped.
   */
  private boolean mPendingResourceLoaderRequests = false;

  public DocumentReformatHandler(Controller controller)
    {
    mController = controller;
    }

  /**
   * Messages are re-shown only when an error for this key was actually removed, so a successful
   * load with no earlier error causes no message refresh.
   */
  private void resourceUpdated(ResourceKey resource)
    {
    AbstractValidationManager validationManager = mController.getValidationManager();
    if (validationManager != null && validationManager.removeResourceError(resource))
      {
      validationManager.showMessages();
      }
    }

  /**
   * Records the error under the resource key and shows it at once; without a validation manager
   * the failure produces no message.
   */
  private void resourceFailed(ResourceKey resource, String message)
    {
    AbstractValidationManager validationManager = mController.getValidationManager();
    if (validationManager != null)
      {
      validationManager.addResourceError(resource, message);
      validationManager.showMessages();
      }
    }

  /**
   * Called from each loader's allResourcesLoaded; showCaret is passed on unchanged. Because each
   * service signals on its own, only a callback arriving when no service is busy triggers the
   * reformat.
   */
  private void reformat(boolean showCaret)
    {
    if (!hasPendingFormatterRequests()) // do not reformat document too often when multiple requests were seen first
      {
      mController.reformatDocumentAfterAllLoadsFinished(showCaret);
      }
    }

  /**
   * Returns true if resource loader requests are pending or if the hyphenation service, the attachment service, the image
   * service or the font service has pending formatting requests.
   */
  protected boolean hasPendingFormatterRequests()
    {
    FormatterFactory factory = mController.getFormatterFactory();
    HyphenationLoaderService hyphenationService = factory.getHyphenationManager().getHyphenationService();

    if (mPendingResourceLoaderRequests || (hyphenationService != null && hyphenationService.hasPendingRequests()))
      {
      return true;
      }
    FontService fontService = factory.getFontMetricsManager().getFontService();
    if (fontService != null && fontService.hasPendingRequests())
      {
      return true;
      }
    // Image and attachment services are only asked when they extend
    // AbstractResourceLoadingService, because hasPendingRequests is called through that type;
    // other implementations count as idle.
    ResourceLoadingService.AttachmentService attachmentService;
    ResourceLoadingService.ImageService imageService = factory.getImageService();
    if (imageService instanceof AbstractResourceLoadingService && ((AbstractResourceLoadingService) imageService).hasPendingRequests())
      {
      return true;
      }
    attachmentService = factory.getAttachmentService();
    if (attachmentService instanceof AbstractResourceLoadingService
        && ((AbstractResourceLoadingService) attachmentService).hasPendingRequests())
      {
      return true;
      }
    return false;
    }

  /**
   * Null services are ignored, so the caller can pass whatever the factory returns.
   */
  public void connect(ResourceLoadingService.AttachmentService attachmentService)
    {
    if (attachmentService != null)
      {
      attachmentService.addResourceListener(mAttachmentListener);
      }
    }

  public void connect(ResourceLoadingService.ImageService imageService)
    {
    if (imageService != null)
      {
      imageService.addResourceListener(mImageListener);
      }
    }

  /**
   * Even for a null factory, this resets the executed names and the delayed queue, hides the
   * execute button and clears validation messages.
   */
  public void connect(DataProvisioningExecutorFactory dataProvisioning)
    {
    if (dataProvisioning != null)
      {
      dataProvisioning.setGlobalHandler(mProvisioningListener);
      }
    mProvisioningListener.clear();
    }

  public void clear()
    {
    mProvisioningListener.clear();
    }

  /**
   * While disabled, every provisioning request is reset and refused without being queued, so
   * enabling later does not replay it.
   */
  public void disableDataProvisioning()
    {
    mProvisioningListener.disable();
    }

  public void enableDataProvisioning()
    {
    mProvisioningListener.enable();
    }

  public void executeDelayedDataProvisioning()
    {
    mProvisioningListener.executeDelayed();
    }

  /**
   * Feeds the flag read by hasPendingFormatterRequests; the caller must set it back to false, or
   * reformatting stays blocked.
   */
  public void setPendingResourceRequests(boolean pending)
    {
    mPendingResourceLoaderRequests = pending;
    }

  private class AttachmentListener implements ResourceLoadingService.AttachmentResourceListener
    {
    @Override
    public void resourceLoaded(AttachmentSection.AttachmentResourceKey key, Pages resource)
      {
      resourceUpdated(key);
      }

    @Override
    public void resourceLoadFailed(AttachmentSection.AttachmentResourceKey key)
      {
      // The message is skipped only when the key is set to throw errors and the cause is a
      // ResourceNotFoundException; for example, a key that does not throw but hit a not-found
      // still gets the AttachmentNotFound message.
      if (!key.isThrowError() || !(key.getException() instanceof ResourceNotFoundException))
        {
        // A null page range becomes an empty string, so the message argument is never null.
        String pageRange = key.getPageRange();
        resourceFailed(key, mController.formatMessage("AttachmentNotFound", key.getURL(), pageRange == null ? "" : pageRange));
        }
      }

    public void allResourcesLoaded()
      {
      // Whether the caret is visible at this moment decides whether the reformat shows it.
      reformat(!mController.getCaret().isHidden());
      }
    }

  private class ImageListener implements ResourceLoadingService.ImageResourceListener
    {
    @Override
    public void resourceLoaded(AbstractImage.ImageResourceKey key, ImageMetadata image)
      {
      resourceUpdated(key);
      }

    @Override
    public void resourceLoadFailed(AbstractImage.ImageResourceKey key)
      {
      if (!key.isThrowError() || !(key.getException() instanceof ResourceNotFoundException))
        {
        // Without a URL, the ImageNotFound text would have nothing to name, so the exception's own
        // message is used if there is one; otherwise the URL-based text is used, even for an empty
        // URL.
        if (Utils.isEmpty(key.getURL()) && key.getException() != null)
          {
          resourceFailed(key, key.getException().getMessage());
          }
        else
          {
          resourceFailed(key, mController.formatMessage("ImageNotFound", key.getURL()));
          }
        }
      }

    public void allResourcesLoaded()
      {
      reformat(!mController.getCaret().isHidden());
      }
    }

  /**
   * Global handler for provisioning runs. It tracks names already requested since the last clear,
   * a queue of delayed requests and the instances running now. It also updates the execute button
   * and the validation messages as the queue changes.
   */
  private class DataProvisioningListener implements DataProvisioningGlobalHandler
    {
    /**
     * Lets errors of one provisioning instance be added to and removed from the validation
     * manager. Keys are equal only when they wrap the very same object, whatever that object's
     * equals says.
     */
    private final class DataProvisioningResourceKey implements ResourceKey
      {
      private final DataProvisioning mDataProvisioning;

      DataProvisioningResourceKey(DataProvisioning dataProvisioning)
        {
        mDataProvisioning = dataProvisioning;
        }

      @Override
      public int hashCode()
        {
        return mDataProvisioning.hashCode();
        }

      @Override
      public boolean equals(Object obj)
        {
        if (obj == this)
          {
          return true;
          }
        if (obj instanceof DataProvisioningResourceKey)
          {
          return ((DataProvisioningResourceKey) obj).mDataProvisioning == mDataProvisioning;
          }
        return false;
        }

      public boolean isThrowError()
        {
        return false;
        }
      }

    /**
     * Names seen by shouldExecute since the last clear; a repeated name is delayed instead of run.
     * A name is appended on every call, so it can appear more than once.
     */
    private final Collection<String> mAlreadyExecuted = new ArrayList<>(4);
    /**
     * Kept in arrival order, holding one entry per equal DelayedDataProvisioning; executeDelayed
     * runs it from front to back.
     */
    private final List<DelayedDataProvisioning> mDelayed = new ArrayList<>(4);
    /**
     * Added when a run is allowed or started from the queue and removed in handleResult and
     * handleFailure; while an instance is here, nested requests for it are refused.
     */
    private final List<DataProvisioning> mExecuting = new ArrayList<>();
    private boolean mDisabled;

    /**
     * Only ends the executing state unless the controller applies data provisioning.
     */
    public void handleResult(DataProvisioningResultNode data, DataProvisioningResultHandler resultHandler)
      {
      if (mController.isApplyDataProvisioning())
        {
        // The operation is installed as the data node change strategy, so the result handler's
        // changes go into it; the controller then executes it with a callback that fires
        // EXECUTE_DATA_PROVISIONING.
        ProvisioningDataChangeOperation op = new ProvisioningDataChangeOperation(null, resultHandler.getParameterUpdater());
        resultHandler.setDataNodeChangeStrategy(op);
        resultHandler.handleResult(data);
        // Removed before the operation is executed, so a request of the same provisioning raised
        // while the result is applied passes the nesting check.
        mExecuting.remove(resultHandler.getDataProvisioning());
        mController.executeDataChangeOperation(op, () -> mController.fireEditorAction(ActionCode.EXECUTE_DATA_PROVISIONING, null));
        }
      else
        {
        mExecuting.remove(resultHandler.getDataProvisioning());
        }
      }

    /**
     * Empties the queue inside the contexts pushed for the document root; the finally pops them
     * even if an entry throws an unchecked exception.
     */
    public void executeDelayed()
      {
      AbstractValidationManager validationManager = mController.getValidationManager();
      Root root;
      List<Class<? extends Context>> contexts = ContextRegistry.getInstance().pushContexts(
          (root = mController.getDocument().getRoot()));
      try
        {
        while (mDelayed.size() > 0)
          {
          DelayedDataProvisioning delayed = mDelayed.remove(0);
          if (validationManager != null)
            {
            // Clears the error from an earlier failed run of this provisioning before it is tried
            // again.
            validationManager.removeResourceError(new DataProvisioningResourceKey(delayed.getDataProvisioning()));
            }
          try
            {
            // Only a run that returns normally is marked executing; after a pending exception the
            // entry is neither executing nor queued again.
            delayed.execute();
            mExecuting.add(delayed.getDataProvisioning());
            }
          catch (DataProvisioningPendingException e)
            { /* a pending request needs no handling here */ }
          catch (DataProvisioningException e)
            {
            // Goes through handleFailure, which records the error and fires the action just like a
            // direct failure.
            handleFailure(e, delayed.getResultHandler());
            }
          }
        }
      finally
        {
        ContextRegistry.getInstance().popContexts(contexts);
        }
      mController.showExecuteProvisioningButton(mDelayed.size() > 0);
      if (validationManager != null)
        {
        validationManager.showMessages();
        }
      }

    /**
     * Forgets executed names and queued entries, so the next requests run at once again; the
     * executing list and the disabled flag are kept.
     */
    public void clear()
      {
      mAlreadyExecuted.clear();
      mDelayed.clear();
      mController.showExecuteProvisioningButton(false);
      AbstractValidationManager validationManager = mController.getValidationManager();
      if (validationManager != null && validationManager.clear())
        {
        validationManager.showMessages();
        }
      }

    /**
     * Removes at most the first queued entry for this provisioning and its error; the executing
     * list is not touched.
     */
    public void removePending(DataProvisioning dataProvisioning)
      {
      AbstractValidationManager validationManager = mController.getValidationManager();
      boolean validationManagerUpdated = false;
      for (int i = 0; i < mDelayed.size(); i++)
        {
        DelayedDataProvisioning pending = mDelayed.get(i);
        if (pending.isProvisioning(dataProvisioning))
          {
          mDelayed.remove(i);
          if (validationManager != null
              && validationManager.removeResourceError(new DataProvisioningResourceKey(pending.getDataProvisioning())))
            {
            validationManagerUpdated = true;
            }
          break;
          }
        }
      mController.showExecuteProvisioningButton(mDelayed.size() > 0);
      if (validationManager != null && validationManagerUpdated)
        {
        validationManager.showMessages();
        }
      }

    /**
     * Mirrors the success path: it ends the executing state, lets the result handler see the
     * exception, records a DataProvisioningFailed error keyed by the instance and fires
     * EXECUTE_DATA_PROVISIONING.
     */
    public void handleFailure(DataProvisioningException exception, DataProvisioningResultHandler resultHandler)
      {
      mExecuting.remove(resultHandler.getDataProvisioning());
      resultHandler.handleFailure(exception);
      ResourceKey key = new DataProvisioningResourceKey(resultHandler.getDataProvisioning());
      resourceFailed(key, mController.formatMessage("DataProvisioningFailed", exception.getName(), exception.getLocalizedMessage()));
      mController.fireEditorAction(ActionCode.EXECUTE_DATA_PROVISIONING, null);
      }

    /**
     * Returns true only when the run may start now, and then marks the instance executing; every
     * false result either refuses the request or queues it.
     */
    public boolean shouldExecute(DataProvisioning dataProvisioning, String name, List<DataProvisioningParam> params, String dataMapping,
                                 List<DataProvisioningParam> dataMappingParameters, DataProvisioningResultHandler resultHandler)
      {
      if (mDisabled)
        {
        dataProvisioning.reset();
        return false;
        }
      if (mExecuting.contains(dataProvisioning))
        {
        return false; // may not execute nested requests of the same data provisioning
        }
      // The name is recorded before the parameter check. For example, a first request A with an
      // empty parameter is delayed, and a later A with all values filled is delayed too, because
      // its name is already known.
      boolean delay = mAlreadyExecuted.contains(name);
      mAlreadyExecuted.add(name);

      if (!delay)
        {
        // Any null or empty parameter value delays the run; an empty parameter list never causes a
        // delay.
        for (DataProvisioningParam param : params)
          {
          String v = param.getValue();
          if (v == null || v.isEmpty())
            {
            delay = true;
            break;
            }
          }
        }
      if (delay)
        {
        DelayedDataProvisioning delayed = new DelayedDataProvisioning(dataProvisioning, name, params, dataMapping,
                                                                      dataMappingParameters, resultHandler);
        boolean found = false;
        // An equal queued entry is replaced in place by the new request, which takes over its slot
        // in the queue.
        for (int i = 0; i < mDelayed.size(); i++)
          {
          if (delayed.equals(mDelayed.get(i)))
            {
            mDelayed.set(i, delayed);
            found = true;
            break;
            }
          }
        if (!found)
          {
          mDelayed.add(delayed);
          }
        mController.showExecuteProvisioningButton(true);
        return false;
        }
      mExecuting.add(dataProvisioning);
      return true;
      }

    public boolean hasPending()
      {
      return mDelayed.size() > 0;
      }

    public void enable()
      {
      mDisabled = false;
      }

    public void disable()
      {
      mDisabled = true;
      }
    }
  }
