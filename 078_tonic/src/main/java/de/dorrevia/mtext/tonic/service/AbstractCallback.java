/*
 * Formats a caught exception into text with Utils.formatExceptionText, writes it to the GWT log
 * and returns it to subclasses.
 */
package de.dorrevia.mtext.tonic.service;

import com.google.gwt.core.client.GWT;

import de.dorrevia.mtext.tonic.utils.shared.Utils;

public abstract class AbstractCallback
   {

   protected String handleException(Throwable caught)
      {
      StringBuilder text = new StringBuilder();
      Utils.formatExceptionText(text, caught);
      String message = text.toString();
      GWT.log(message);
      return message;
      }
   }
