/*
 * Mutable holder for one notification: payload bytes, client id, component and response type. It
 * is filled either through the full constructor or through the setters, and
 * Sender.readNotification yields one for ClientMessageProcessor.
 */
package de.dorrevia.notifications;

import de.dorrevia.notifications.api.ComponentId;
import de.dorrevia.notifications.api.NotificationEvent;
import de.dorrevia.notifications.api.NotificationResponseType;

public class NotificationEventImpl implements NotificationEvent
{
  /**
   * Defaults to the interface constant ID_CLIENT_UNKNOWN until set; the other fields start as
   * null.
   */
  protected String mClientId = NotificationEventImpl.ID_CLIENT_UNKNOWN;
  protected ComponentId mComponent = null;
  protected NotificationResponseType mResponseType = null;
  protected byte[] mData = null;

  public NotificationEventImpl()
  {
    
  }
  /**
   * Stores the given array reference itself, so later changes to the caller's array show through
   * getData.
   */
  public NotificationEventImpl(byte[] data, String clientId, ComponentId component,
      NotificationResponseType responseType)
  {
    mData = data;
    mClientId = clientId;
    mComponent = component;
    mResponseType = responseType;
  }
  
  public void setClientId(String clientId)
  {
    mClientId = clientId;
  }
  public void setComponentId(ComponentId component)
  {
    mComponent = component;
  }
  public void setResponseType(NotificationResponseType responseType)
  {
    mResponseType = responseType;
  }
  public void setData(byte[] data)
  {
    mData = data;
  }
  
  @Override
  public String getClientId()
  {
    return mClientId;
  }

  @Override
  public ComponentId getComponentId()
  {
    return mComponent;
  }

  @Override
  public NotificationResponseType getResponseType()
  {
    return mResponseType;
  }

  /**
   * Returns the stored array, not a copy.
   */
  @Override
  public byte[] getData()
  {
    return mData;
  }
  
  /**
   * Output includes only the client id and the component, with "null" printed for an unset
   * component. The data and the response type are left out.
   */
  @Override
  public String toString()
  {
    StringBuffer result = new StringBuffer("NotificationEvent: "); //$NON-NLS-1$
    result.append("for "); //$NON-NLS-1$
    result.append(mClientId);
    result.append("component "); //$NON-NLS-1$
    result.append(mComponent);
    
    return result.toString();
  }
  
}
