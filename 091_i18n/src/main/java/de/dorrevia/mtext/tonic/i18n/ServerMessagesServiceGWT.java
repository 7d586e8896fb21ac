/*
 * Implements ServerMessagesService for GWT by returning the localized text from one ServerMessages
 * instance, created by GWT.create and shared through a static field.
 */
package de.dorrevia.mtext.tonic.i18n;

import com.google.gwt.core.client.GWT;

import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service(platform = Service.Platform.GWT)
public class ServerMessagesServiceGWT implements ServerMessagesService
{

  private static final ServerMessages MESSAGES = GWT.create(ServerMessages.class);

  @Override
  public String noTargetDefined()
  {
    return MESSAGES.noTargetDefined();
  }
}
