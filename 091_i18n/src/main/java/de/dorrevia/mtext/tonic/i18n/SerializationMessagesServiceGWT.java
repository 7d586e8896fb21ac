/*
 * Implements SerializationMessagesService for GWT by forwarding both calls unchanged to one
 * SerializationMessages instance created by GWT.create at class initialization. path fills {0} and
 * basePath fills {1}.
 */
package de.dorrevia.mtext.tonic.i18n;

import com.google.gwt.core.client.GWT;

import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service(platform = Service.Platform.GWT)
public class SerializationMessagesServiceGWT implements SerializationMessagesService
{

  private static final SerializationMessages MESSAGES = GWT.create(SerializationMessages.class);

  @Override
  public String ResourceNotFound_Absolute(String path)
  {
    return MESSAGES.ResourceNotFound_Absolute(path);
  }

  @Override
  public String ResourceNotFound_Relative(String path, String basePath)
  {
    return MESSAGES.ResourceNotFound_Relative(path, basePath);
  }
}
