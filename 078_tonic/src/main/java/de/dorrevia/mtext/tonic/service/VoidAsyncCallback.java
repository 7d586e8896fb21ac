package de.dorrevia.mtext.tonic.service;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * An async callback which ignores the result of the call.<br>
 * As soon as the result of the call is available, nothing happens in the client application.
 */
public class VoidAsyncCallback extends AbstractCallback implements AsyncCallback<Void>
{
   // Methods ====================================================================================================
   @Override
   public void onFailure(final Throwable caught)
   {
      // Failures go to the shared exception handling.
      handleException(caught);
   }

   /**
    * Success needs no action.
    */
   @Override
   public void onSuccess(final Void result)
   {
   }
}
