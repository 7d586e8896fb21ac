package de.dorrevia.mtext.tonic.dom.style;

import java.util.ArrayList;
import java.util.List;

public class HTMLEvents
{
   private List<HTMLEvent> mValues;

   /**
    * Returns the html events
    * @return Iterable over the html events
    */
   public Iterable<HTMLEvent> getValues( )
   {
      // The result is null until setValues or addValue has been called on the builder.
      return mValues;
   }

   /**
    * Returns html event object on given name
    * @param name Name of the event
    * @return {@link HTMLEvent} object or null
    */
   public HTMLEvent get( String name )
   {
      if( mValues == null )
      {
         // With no list set, every lookup misses.
         return null;
      }
      for( HTMLEvent htmlEvent : mValues )
      {
         // A null name throws a NullPointerException here when the list has entries. With
         // duplicate names, the first match in list order wins.
         if( name.equals( htmlEvent.getName() ) )
         {
            return htmlEvent;
         }
      }
      return null;
   }

   // region builder methods
   public static Builder builder( )
   {
      return new Builder();
   }

   public static class Builder
         extends
         de.dorrevia.mtext.tonic.utils.shared.builder.Builder<HTMLEvents>
   {

      @Override
      protected HTMLEvents createInstance( )
      {
         return new HTMLEvents();
      }

      public Builder setValues( List<HTMLEvent> values )
      {
         // This stores the caller's list itself, so later addValue calls append to that same list.
         getBuiltInstance().mValues = values;
         return this;
      }

      /**
       * Adds given event to list of html events in instance
       * @param value {@link HTMLEvent} object to be added
       * @return Self Builder instance
       */
      public Builder addValue( HTMLEvent value )
      {
         // The list is created lazily on the first add, and only when setValues has not supplied
         // one.
         if( getBuiltInstance().mValues == null )
         {
            getBuiltInstance().mValues = new ArrayList<>();
         }
         getBuiltInstance().mValues.add( value );
         return this;
      }
   }
   // endregion

}
