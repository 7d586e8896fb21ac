/*
 * Carries the outcome of a document validation: a state that starts as NOT_VALIDATED_YET, and an
 * error iterator that stays null until setErrors is called. checkUsed makes each instance
 * single-use: the first call sets the flag, and any later call throws ResultReusedException.
 */
package de.dorrevia.mtext.client;

import de.dorrevia.mtext.api.FormattingFailedException;
import de.dorrevia.mtext.api.ResultReusedException;
import de.dorrevia.mtext.api.ValidationResult;
import de.dorrevia.mtext.api.ValidationResultState;

import java.util.Iterator;

public class ValidationResultImpl
   implements ValidationResult
{
   private boolean mUsed;
   private ValidationResultState mState;
   private Iterator<FormattingFailedException> mIterator;

   public ValidationResultImpl()
   {
      mState = ValidationResultState.NOT_VALIDATED_YET;
      mUsed = false;
   }

   public ValidationResultState getState()
   {
      return mState;
   }

   public void setState(ValidationResultState state)
   {
      mState = state;
   }

   public Iterator<FormattingFailedException> getErrors()
   {
      // Returns the stored iterator itself, so errors consumed by one caller are gone for the
      // next.
      return mIterator;
   }

   public void setErrors(Iterator<FormattingFailedException> iterator)
   {
      mIterator = iterator;
   }

   /**
    * <p>Marks this result as used; throws if it has already been used.</p>
    */
   public void checkUsed()
   {
      if(mUsed)
      {
         throw new ResultReusedException("This instance of ValidationResult has "
               + "already been used in a previous call of Job.validateDocument()");
      }
      else
      {
         mUsed = true;
      }
   }
}
