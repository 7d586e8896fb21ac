package de.dorrevia.notifications;

import de.dorrevia.notifications.api.ComponentId;
import de.dorrevia.notifications.api.NotificationEvent;
import de.dorrevia.notifications.api.NotificationResponseType;

/**
 * Mutable holder for a notification. The client id starts as ID_CLIENT_UNKNOWN, and component,
 * response type and data stay null until set.
 */
public class NotificationEventImpl implements NotificationEvent
{
   /**
    * Client id
    */
   protected String mClientId = ID_CLIENT_UNKNOWN;

   /**
    * Component
    */
   protected ComponentId mComponent = null;
   
   /**
    * Expected response
    */
   protected NotificationResponseType mResponseType = null;
   
   /**
    * Component specific data
    */
   protected byte[] mData = null;

   /**
    * Constructor.
    * 
    */
   public NotificationEventImpl()
   {
   }
   
   
   
   /**
    * Full constructor.
    * 
    * @param theData
    * @param theClientId
    * @param theComponentId
    * @param theResponseType
    */
   public NotificationEventImpl(byte[] theData, String theClientId,
         ComponentId theComponentId, NotificationResponseType theResponseType)
   {
      // The array is stored by reference, not copied, so later changes to it by the caller show up
      // in this event.
      mData = theData;
      mClientId = theClientId;
      mComponent = theComponentId;
      mResponseType = theResponseType;
   }

   /**
    * Set client.
    * 
    * @param theClientId
    */
   public void setClientId(String theClientId)
   {
      mClientId = theClientId;
   }
   
   /**
    * Set component ID.
    * 
    * @param theValue
    */
   public void setComponentId(ComponentId theValue)
   {
      mComponent = theValue;
   }

   /**
    * Set response type.
    * 
    * @param theValue
    */
   public void setResponseType(NotificationResponseType theValue)
   {
      mResponseType = theValue;
   }
   
   /**
    * Set data.
    * 
    * @param theData
    */
   public void setData(byte[] theData)
   {
      mData = theData;
   }

   /**
    * Return the clientId for this event.
    * 
    * @return the clientId
    */
   public String getClientId()
   {
      return mClientId;
   }

   /**
    * Return the component id for this event.
    * 
    * @return the id
    */
   @Override
   public ComponentId getComponentId()
   {
      return mComponent;
   }

   /**
    * Return the expected response.
    * 
    * @return the expected response
    */
   public NotificationResponseType getResponseType()
   {
      return mResponseType;
   }
   

   /**
    * Return the data of the event.
    * 
    * @return the data
    */
   @Override
   public byte[] getData()
   {
      // Returns the internal array itself; writing to it changes the event.
      return mData;
   }
   
   @Override
   public String toString()
   {
      // Only the client id and component appear in the text; data and response type are left out.
      StringBuffer result = new StringBuffer("NotificationEvent: ");
      result.append("for ");
      result.append(mClientId);
      result.append("component ");
      result.append(mComponent);
      
      return result.toString();
   }
}
