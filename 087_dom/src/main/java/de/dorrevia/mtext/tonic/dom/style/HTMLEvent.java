package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.data.Script;

/**
 * Representation of a single html event behaviour including script
 */
public class HTMLEvent
{
   private String mName;
   private Script mScript;

   /**
    * Creates an instance containing the name of the html event and its script object
    * @param name Name of html event
    * @param scriptObject {@link Script} object
    */
   public HTMLEvent( String name, Script scriptObject )
   {
      mName = name;
      mScript = scriptObject;
   }

   /**
    * Returns the name of the html event
    * @return Html event name
    */
   public String getName( )
   {
      return mName;
   }

   /**
    * Returns the script of the html event
    * @return Script or null if script object is null
    */
   public String getScript( )
   {
      // If there is no script object, the result is null rather than an exception.
      return mScript == null ? null : mScript.getScript();
   }

   /**
    * Returns the script of the html event as script object
    * @return Script object
    */
   public Script getScriptObject( )
   {
      return mScript;
   }

   /**
    * Checks if given event is onclick attribute with submit
    * @return True if onclick attribute contains submit as value
    */
   public boolean isOnClickSubmitEvent( )
   {
      // Whitespace around the script text is ignored. Both the name and "submit" must match
      // exactly and case-sensitively.
      String trimValue = mScript == null ? null : mScript.getScript().trim();
      return "onclick".equals( mName ) && "submit".equals( trimValue );
   }

   /**
    * Returns a default {@link HTMLEvent} instance with null values
    * @return Default instance
    */
   public static HTMLEvent getDefaultInstance( )
   {
      // Both fields are null, so getName and getScript return null and isOnClickSubmitEvent
      // returns false.
      return new HTMLEvent( null, null );
   }

}
