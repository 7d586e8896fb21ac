/*
 * RPC callback for Boolean results that ignores successes and only logs failures through the
 * inherited exception formatting.
 */
package de.dorrevia.mtext.tonic.service;

import com.google.gwt.user.client.rpc.AsyncCallback;

public class BooleanAsyncCallback extends AbstractCallback implements AsyncCallback<Boolean>
   {
   @Override
   public void onFailure(Throwable caught)
      {
      handleException(caught);
      }

   @Override
   public void onSuccess(Boolean result)
      {
      }
   }
