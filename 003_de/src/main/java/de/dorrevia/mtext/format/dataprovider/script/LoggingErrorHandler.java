/*
 * Collects script errors per thread, grouped by error source, and logs each error as it arrives.
 * reportAllErrors then throws everything the current thread has gathered as one
 * ScriptEvalException. Every method keys the shared cache by Thread.currentThread(), so errors
 * recorded on one thread are only seen, cleared or reported on that same thread. reportAllErrors
 * also discards the thread's map, which starts the next collection round empty.
 */
package de.dorrevia.mtext.format.dataprovider.script;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.databinding.ScriptEvalException.ErrorInfo;
import de.dorrevia.mtext.api.databinding.ScriptEvalException.ErrorType;
import de.dorrevia.mtext.format.datamapping.DataModelNode.ScriptType;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.script.DataModelScriptManager.ErrorHandler;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoggingErrorHandler implements ErrorHandler
{
   /**
    * Weak keys compare threads by identity and let an entry disappear once its thread is garbage
    * collected. Each inner HashMap is only reached through its own thread's key.
    */
   protected Cache<Thread, HashMap<IScriptErrorSource, List<ErrorInfo>>> mErrorMap = CacheBuilder.newBuilder().weakKeys().build();

   private HashMap<IScriptErrorSource, List<ErrorInfo>> getErrorMap()
   {
      // The check and the later put are not atomic, but only the current thread ever uses this
      // key, so no other thread races on it.
      HashMap<IScriptErrorSource, List<ErrorInfo>> result = mErrorMap.getIfPresent(Thread.currentThread());

      if (result == null)
      {
         result = new HashMap<>();
         mErrorMap.put(Thread.currentThread(), result);
      }

      return result;
   }

   @Override
   public void error(IScriptErrorSource source, ErrorType errorType, String message, String sourceName, int line,
                     String lineSource, int lineOffset, ScriptType scriptType)
   {
      HashMap<IScriptErrorSource, List<ErrorInfo>> hashMap = getErrorMap();

      List<ErrorInfo> errorList = hashMap.get(source);

      if (errorList == null)
      {
         errorList = new ArrayList<>();
         hashMap.put(source, errorList);
      }

      // A missing source name falls back to the metadata key of a node instance or the name of a
      // data provider; for any other source it stays null.
      if (sourceName == null)
      {
         if (source instanceof DataModelNodeInstance)
         {
            sourceName = ((DataModelNodeInstance)source).getMetadataKey();
         }
         else if (source instanceof DataProvider)
         {
            sourceName = ((DataProvider)source).getName();
         }
      }

      ErrorInfo errorInfo = new ErrorInfo(message, sourceName, line, lineOffset, lineOffset, errorType);
      errorList.add(errorInfo);

      // ERROR and RUNTIME_ERROR are logged at priority 2, WARNING at 3.
      Debug.message(errorInfo.toString(), errorTypeToPriority(errorType));
   }

   private int errorTypeToPriority(ErrorType errorType)
   {
      // Any error type not listed below also maps to 2.
      switch (errorType)
      {
         case ERROR:
         case RUNTIME_ERROR:
            return 2;

         case WARNING:
            return 3;

         default:
            return 2;
      }
   }

   @Override
   public void resetErrors(IScriptErrorSource sourceNode)
   {
      // Only the list is cleared and the key stays in the map; an empty list adds nothing to
      // reports and does not count in containsErrors.
      List<ErrorInfo> errorInfoList = getErrorMap().get(sourceNode);
      if (errorInfoList != null)
      {
         errorInfoList.clear();
      }
   }

   @Override
   public void reportAllErrors(IScriptErrorSource source, String resourceName) throws ScriptEvalException
   {
      // The source argument is not consulted: errors from every source recorded on this thread are
      // gathered.
      ArrayList<ErrorInfo> allErrors = new ArrayList<>();
      HashMap<IScriptErrorSource, List<ErrorInfo>> errorMap = getErrorMap();
      for (Map.Entry<IScriptErrorSource, List<ErrorInfo>> error : errorMap.entrySet())
      {
         allErrors.addAll(error.getValue());
      }

      // The thread's map is invalidated before the throw, so it is discarded even when an
      // exception follows.
      mErrorMap.invalidate(Thread.currentThread());

      if (allErrors.size() > 0)
      {
         throw new ScriptEvalException(resourceName, allErrors);
      }
   }

   @Override
   public boolean containsErrors(IScriptErrorSource source)
   {
      // The source argument is ignored here too; the result is true if any source on this thread
      // has at least one error.
      for (List<ErrorInfo> errorInfoList : getErrorMap().values())
      {
         if (errorInfoList.size() > 0)
         {
            return true;
         }
      }

      return false;
   }
}
