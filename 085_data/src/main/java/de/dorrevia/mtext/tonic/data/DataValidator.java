/*
 * Validates data node values, caches which nodes have been validated, and collects the resulting
 * errors under ErrorKey keys. A call to validate either queues a PostponedValidation while a
 * nested level is open, or runs the node's DataNodeValidation at once. A failed validation stores
 * a DataNodeError in mErrors and links its key to each dependency in the active scope, so that
 * enableValidationErrorsFor can bring the error back later. clear hides the existing errors
 * instead of deleting them, and errors raised inside an ignore scope stay hidden until
 * unignoreValidationErrorsFor. Problems reported through exceptions are kept in a separate map and
 * are counted by getErrorCount and hasErrors.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningException;
import de.dorrevia.mtext.tonic.data.script.dependencies.DependenciesCollector;
import de.dorrevia.mtext.tonic.data.script.dependencies.ObjectIdentity;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.function.Function;
import java.util.stream.Collectors;

public class DataValidator implements Context
{
   /**
    * Holds one main message plus any further distinct messages that ErrorMap merges in when a
    * second error is put under the same key.
    */
   public static class Error
   {
      private final String mMessage;
      private List<String> mAdditional;

      public Error(String message)
      {
         mMessage = message;
      }

      /**
       * Joins the main message with each additional message on its own line, so "A" with "B" added
       * gives "A\nB".
       */
      public String getMessage()
      {
         if (mAdditional == null)
         {
            return mMessage;
         }
         StringBuilder result = new StringBuilder(mMessage);
         for (String s : mAdditional)
         {
            result.append("\n");
            result.append(s);
         }
         return result.toString();
      }

      /**
       * A message equal to the main one or to one already added is ignored; the list is created on
       * first use, so the duplicate scan runs only once the list exists.
       */
      void add(String message)
      {
         if (Objects.equals(mMessage, message))
         {
            return;
         }
         if (mAdditional == null)
         {
            mAdditional = new ArrayList<>();
         }
         else
         {
            for (String s : mAdditional)
            {
               if (Objects.equals(s, message))
               {
                  return;
               }
            }
         }
         mAdditional.add(message);
      }
   }

   /**
    * Keeps every node that shares this error, and in mDataNode the node the error was first raised
    * for.
    */
   public static class DataNodeError extends Error
   {
      private final List<DataNode> mDataNodes;
      private DataNode mDataNode = null;

      /**
       * An error built this way holds no nodes, and getDataNode returns null.
       */
      public DataNodeError(String message)
      {
         super(message);
         mDataNodes = Collections.emptyList();
      }

      public DataNodeError(DataNode dataNode, String message)
      {
         super(message);
         mDataNodes = new ArrayList<>();
         mDataNodes.add(dataNode);
         mDataNode = dataNode;
      }

      /**
       * Each node is kept at most once; validate calls this when a node whose key was already
       * validated asks again.
       */
      public void addDataNode(DataNode dataNode)
      {
         if (!mDataNodes.contains(dataNode))
         {
            mDataNodes.add(dataNode);
         }
      }

      public List<DataNode> getDataNodes()
      {
         return mDataNodes;
      }

      public DataNode getDataNode()
      {
         return mDataNode;
      }

      /**
       * The input node can only be switched to a node already listed; any other node leaves
       * mDataNode unchanged.
       */
      public void setInputDataNode(DataNode node)
      {
         if (mDataNodes.contains(node))
         {
            mDataNode = node;
         }
      }
   }

   /**
    * Error that targets a content id instead of a node; the id is null when the error is built
    * from a message only.
    */
   public static class ContentIdError extends Error
   {
      private String mContentId;

      public ContentIdError(String message)
      {
         super(message);
         mContentId = null;
      }

      public ContentIdError(String message, String contendId)
      {
         super(message);
         mContentId = contendId;
      }

      public String getTargetContentId()
      {
         return mContentId;
      }
   }

   /**
    * Errors built from ValidationProblemException, keyed by keys that carry the message; clear
    * removes them outright.
    */
   private final ErrorMap mValidationProblems = new ErrorMap();
   /**
    * Validation and provisioning errors per node, keyed by node-only keys; after clear they stay
    * here but are hidden through mDisabledErrors.
    */
   private final ErrorMap mErrors = new ErrorMap();
   /**
    * Keys of nodes whose current value has been checked; valueChanged removes a key so that the
    * next validate runs again.
    */
   private final Set<ErrorKey> mValidatedNodes = new HashSet<>();
   /**
    * Keys whose next validation reports the definition's error message without evaluating the
    * value.
    */
   private final Set<ErrorKey> mInvalidNodes = new HashSet<>();
   private Language mLanguage;
   /**
    * The top list receives validate calls while at least one nested level is open.
    */
   private final Stack<List<PostponedValidation>> mNestedLevels = new Stack<>();
   /**
    * Maps each dependency, compared by identity, to the keys of the errors found while it was in
    * the active scope.
    */
   private final Map<ObjectIdentity, HashSet<ErrorKey>> mDependencyKeyToErrorKeyMap = new HashMap<>();
   /**
    * Error keys hidden since the last clear; they come back through enableValidationErrorsFor, or
    * are dropped when their node is validated again.
    */
   private Set<ErrorKey> mDisabledErrors = new HashSet<>();
   /**
    * Set when the validation state metadata node is validated or one of its errors is enabled
    * again; only clear resets it.
    */
   private boolean mValidationStateValueAccessed;
   public static final String METADATA_NODE_VALIDATION_STATE_NAME = "Metadata.ValidationState";
   /**
    * Keys of errors raised while an ignore scope was active; they are left out of the enabled
    * errors.
    */
   private Set<ErrorKey> mIgnoredErrors = new HashSet<>();
   /**
    * For each ignore scope node, the error keys it caused to be ignored, so that the scope can
    * release them later.
    */
   private final Map<DataNode, HashSet<ErrorKey>> mDataNodeScopeToIgnoredErrorKeyMap = new HashMap<>();
   private final Set<DataNode> mActiveIgnoreScopes = new HashSet<>();

   public DataValidator(Language language)
   {
      mLanguage = language;
   }

   /**
    * Only a real change triggers revalidation, because variable names and error messages are
    * resolved with getLanguage().
    */
   public void setLanguage(Language language)
   {
      if (!Utils.nullEqual(mLanguage, language))
      {
         mLanguage = language;
         revalidateErrorNodes();
      }
   }

   public Language getLanguage()
   {
      return mLanguage;
   }

   public Language getValidationLanguage()
   {
      return LanguageContext.get();
   }

   /*
    * Drops the enabled errors and validates their nodes again
    */
   private void revalidateErrorNodes()
   {
      // Takes the keys as a snapshot before the loop, because removing entries and revalidating
      // both change mErrors.
      Set<ErrorKey> nodeKeys = new HashSet<>();
      nodeKeys.addAll(getEnabledErrorsKeys());
      for (ErrorKey dataNodeKey : nodeKeys)
      {
         mErrors.remove(dataNodeKey);
         mValidatedNodes.remove(dataNodeKey);
         // The key was removed from mValidatedNodes just before, so the node's validation runs
         // again instead of hitting the cache.
         dataNodeKey.getNode().validateValue();
      }
   }

   /*
    * Marks the node as invalid so that its next validation reports the error message directly.
    */
   public void addInvalidNode(DataNode node)
   {
      mInvalidNodes.add(ErrorKey.create(node));
   }

   /*
    * Removes the invalid mark of the node.
    */
   public void removeInvalidNode(DataNode node)
   {
      mInvalidNodes.remove(ErrorKey.create(node));
   }

   /**
    * Reads the dependency scope at call time, so a postponed validation later runs with this scope
    * and not with the scope active at endNestedLevel.
    */
   void validate(DataNode node, Object value)
   {
      List<Object> activeScope = DependenciesCollector.getActiveScope();
      if (getCurrentNestedLevelList() != null)
      {
         getCurrentNestedLevelList().add(new PostponedValidation(node, value, activeScope));
         return;
      }
      validate(node, value, activeScope);
   }

   protected void validate(DataNode node, Object value, List<Object> activeScope)
   {
      ErrorKey key = ErrorKey.create(node);
      // For the validation state node, every dependency in scope is linked to its key; the
      // validation itself still runs further down.
      if (METADATA_NODE_VALIDATION_STATE_NAME.equals(node.getPath()))
      {
         mValidationStateValueAccessed = true;
         for (Object dependencyKey : activeScope)
         {
            storeErrorKey(key, dependencyKey);
         }
      }
      else if (mValidatedNodes.contains(key))
      {
         if (hasError(node))
         {
            for (Object dependencyKey : activeScope)
            {
               storeErrorKey(key, dependencyKey);
            }
         }
      }
      else
      {
         // The first validation after clear drops the old disabled error; otherwise ErrorMap would
         // merge the new message into the stale error.
         if (mDisabledErrors.contains(key))
         {
            mDisabledErrors.remove(key);
            mErrors.remove(key);
         }
         // Unlinks this key from the current dependencies; the links are added again below only if
         // this validation fails.
         for (Object dependencyKey : activeScope)
         {
            HashSet<ErrorKey> collectedErrorKeys = mDependencyKeyToErrorKeyMap.get(ObjectIdentity.of(dependencyKey));
            if (collectedErrorKeys != null)
            {
               collectedErrorKeys.remove(key);
            }
         }
      }
      // This check looks at mErrors directly and ignores the disabled state; the requesting node
      // is recorded on the cached error.
      if (mValidatedNodes.contains(key))
      {
         Error error = mErrors.get(key);
         if (error != null && error instanceof DataNodeError)
         {
            ((DataNodeError)error).addDataNode(node);
         }
         return;
      }
      AbstractDataNodeDef def = node.getDefinition();
      DataNodeValidation validation = def.getValidation();
      DataNode providerNode = node;
      // Follows the reference chain to the node that supplies values; if a reference resolves to
      // null, the provider uses the root of the node being validated.
      while (providerNode instanceof DataNodeRef)
      {
         providerNode = ((DataNodeRef)providerNode).getResolvedReference();
      }
      DataNodeProvider dataNodeProvider = new DataNodeProvider(providerNode == null ? node.getRootNode() : providerNode.getRootNode());
      try
      {
         if (validation != null)
         {
            String errorMessage = null;
            if (mInvalidNodes.contains(key))
            {
               String varName = validation.getVariableName(getLanguage(), node.getPath(), node.getName());
               // Invalid values are not validated; the error message is reported directly
               errorMessage = validation.getErrorMessage(varName, def.getDataType(), dataNodeProvider, def, node.getPath(), getLanguage());
               // The invalid mark is used once; the next validation evaluates the value normally.
               mInvalidNodes.remove(key);
            }
            else
            {
               ExpressionContext expressionContext = validation.isScriptValidation() ? node.getExpressionContext() : null;
               errorMessage = validation.validate(value, node.getName(), def.getDataType(), dataNodeProvider, def, node.getPath(), getLanguage(), expressionContext, getValidationLanguage());
            }
            // A null or empty message means the value is valid.
            if (Utils.isNotEmpty(errorMessage))
            {
               DataNodeError error = new DataNodeError(node, errorMessage);
               addValidationError(key, error);
               for (Object dependencyKey : activeScope)
               {
                  storeErrorKey(key, dependencyKey);
               }
               handleIgnored(key);
            }
         }
         // The key is marked validated even when the definition has no validation, so later calls
         // return early.
         mValidatedNodes.add(key);
      }
      catch (IDataNodeProvider.DataNodeScriptInProgress e)
      {
         // A script still in progress leaves the node unvalidated, so a later call tries again.
         mValidatedNodes.remove(key);
      }
      catch (IDataNodeProvider.DataNodeProviderException e)
      {
         // missing data nodes are not reported as validation errors
      }
   }

   /**
    * If the key already has an error, ErrorMap merges the message into it; listeners are notified
    * on each call either way.
    */
   protected void addValidationError(ErrorKey key, DataNodeError error)
   {
      mErrors.put(key, error);
      fireValidationErrorAdded();
   }

   /**
    * Each key is recorded under every active scope, so unignoreValidationErrorsFor on any one of
    * those scope nodes can release it.
    */
   private void handleIgnored(ErrorKey key)
   {
      if (!mActiveIgnoreScopes.isEmpty())
      {
         mIgnoredErrors.add(key);
         for (DataNode activeIgnoreScope : mActiveIgnoreScopes)
         {
            HashSet<ErrorKey> ignoreScopeErrors = mDataNodeScopeToIgnoredErrorKeyMap.get(activeIgnoreScope);
            if (ignoreScopeErrors == null)
            {
               ignoreScopeErrors = new HashSet<>();
               mDataNodeScopeToIgnoredErrorKeyMap.put(activeIgnoreScope, ignoreScopeErrors);
            }
            ignoreScopeErrors.add(key);
         }
      }
   }

   private void storeErrorKey(ErrorKey key, Object dependencyKey)
   {
      // Compared by reference, so a node is never linked as a dependency of its own error.
      if (dependencyKey != key.getNode())
      {
         HashSet<ErrorKey> collectedDataNodeKeys = mDependencyKeyToErrorKeyMap.get(ObjectIdentity.of(dependencyKey));
         if (collectedDataNodeKeys == null)
         {
            collectedDataNodeKeys = new HashSet<>();
            mDependencyKeyToErrorKeyMap.put(ObjectIdentity.of(dependencyKey), collectedDataNodeKeys);
         }
         collectedDataNodeKeys.add(key);
      }
   }

   private List<PostponedValidation> getCurrentNestedLevelList()
   {
      // Null when no level is open, which makes validate run at once.
      return mNestedLevels.isEmpty() ? null : mNestedLevels.peek();
   }

   /**
    * Only clears the cache mark; an existing error stays in mErrors until the node is validated
    * again.
    */
   void valueChanged(DataNode node)
   {
      ErrorKey key = ErrorKey.create(node);
      mValidatedNodes.remove(key);
   }

   /*
    * Returns the enabled data node errors followed by the validation problems
    */
   public Iterable<Error> getErrors()
   {
      return getErrorsAsCollection();
   }

   public Collection<Error> getErrorsAsCollection()
   {
      // Builds a new list on each call: enabled node errors in insertion order, then validation
      // problems.
      ArrayList<Error> result = new ArrayList<>();
      result.addAll(getEnabledErrors());
      result.addAll(mValidationProblems.values());
      return result;
   }

   private Collection<Error> getEnabledErrors()
   {
      return getEnabled(Map.Entry::getValue);
   }

   private Collection<ErrorKey> getEnabledErrorsKeys()
   {
      return getEnabled(Map.Entry::getKey);
   }

   private <T> Collection<T> getEnabled(Function<Map.Entry<ErrorKey, Error>, T> mapper)
   {
      // An error counts as enabled when its key is neither disabled nor ignored.
      return mErrors.entrySet().stream().filter(e -> !mDisabledErrors.contains(e.getKey()) && !mIgnoredErrors.contains(e.getKey())).map(mapper).collect(Collectors.toList());
   }

   public int getErrorCount()
   {
      return getEnabledErrors().size() + mValidationProblems.size();
   }

   public boolean hasErrors()
   {
      return !getEnabledErrors().isEmpty() || !mValidationProblems.isEmpty();
   }

   /*
    * Checks whether the node has an enabled error or is referenced by a validation problem
    */
   public boolean hasError(DataNode node)
   {
      // Only disabled keys are skipped here, so an ignored error still makes this return true.
      ErrorKey key = ErrorKey.create(node);
      Error error = !mDisabledErrors.contains(key) ? mErrors.get(key) : null;
      if (error != null)
      {
         return true;
      }
      for(Error e : mValidationProblems.values()) {
         if(e instanceof DataNodeError && ((DataNodeError)e).getDataNodes().contains(node)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Uses the same lookup as hasError: first the node's own error, then the first validation
    * problem that lists the node.
    */
   public Error getError(DataNode node)
   {
      ErrorKey key = ErrorKey.create(node);
      Error error = !mDisabledErrors.contains(key) ? mErrors.get(key) : null;
      if (error != null)
      {
         return error;
      }
      for(Error e : mValidationProblems.values()) {
         if(e instanceof DataNodeError && ((DataNodeError)e).getDataNodes().contains(node)) {
            return e;
         }
      }
      return null;
   }

   public void clear()
   {
      // Errors are hidden rather than removed, so enableValidationErrorsFor can restore them; the
      // ignored sets are left unchanged.
      mValidationStateValueAccessed = false;
      mValidatedNodes.clear();
      mDisabledErrors.addAll(mErrors.keySet());
      mValidationProblems.clear();
   }

   public void addDataProvisioningError(DataNode target, DataProvisioningException e)
   {
      // The error is enabled at once; if the key already holds an error, ErrorMap merges the
      // message into it. The node is not marked as validated.
      ErrorKey key = ErrorKey.create(target);
      mDisabledErrors.remove(key);
      mErrors.put(key, new DataNodeError(target, e.getLocalizedMessage()));
   }

   public void addValidationProblemException(ValidationProblemException e)
   {
      Error error;
      // The target decides the error type: a data node first, then a content id, otherwise an
      // error with the message only.
      if (e.getDataNode() != null)
      {
         error = new DataNodeError(e.getDataNode(), e.getLocalizedMessage());
      }
      else if (e.getContentId() != null)
      {
         error = new ContentIdError(e.getLocalizedMessage(), e.getContentId());
      }
      else
      {
         error = new DataNodeError(e.getLocalizedMessage());
      }
      // skip problems that were already reported for the same target
      ErrorKey errorKey = ErrorKey.create(e);
      for (Error foundError : mValidationProblems.values())
      {
         if (error.getMessage() == foundError.getMessage())
         {
            if(error instanceof ContentIdError && foundError instanceof ContentIdError && ((ContentIdError)error).getTargetContentId() == ((ContentIdError)foundError).getTargetContentId())
               return;
            if(error instanceof DataNodeError && foundError instanceof DataNodeError && ((DataNodeError)error).getDataNode() == ((DataNodeError)foundError).getDataNode())
               return;
         }
      }
      // A key built from the same target and message finds the existing entry, and ErrorMap merges
      // the messages.
      mValidationProblems.put(errorKey, error);
   }

   /**
    * Contains the key for the maps used to collect errors
    */
   protected static class ErrorKey
   {

      /**
       * The error message, or null for keys created for a data node only
       */
      private String mErrorMessage;
      /**
       * Points to the data in case of data related failures. If set mContentId is null
       */
      private DataNode mNode;

      /**
       * The content id the error refers to. If set mNode is null
       */
      private String mContentId;
      /**
       * true for keys created from a content id or from a message only
       */
      private boolean mValidationError;

      /**
       * Node-only key with a null message and a false flag, so it never equals a key built from a
       * ValidationProblemException.
       */
      ErrorKey(DataNode node)
      {
         mNode = node;
         mValidationError = false;
      }

      ErrorKey(DataNode node, String errorMessage)
      {
         mNode = node;
         mErrorMessage = errorMessage;
      }

      ErrorKey(String contentId, String errorMessage)
      {
         mContentId = contentId;
         mErrorMessage = errorMessage;
         mValidationError = true;
      }

      ErrorKey(String errorMessage)
      {
         mErrorMessage = errorMessage;
         mValidationError = true;
      }

      /**
       * Checks the targets in the same order as addValidationProblemException: data node, then
       * content id, then message only.
       */
      public static ErrorKey create(ValidationProblemException e)
      {
         if (e.getDataNode() != null)
         {
            return new ErrorKey(e.getDataNode(), e.getLocalizedMessage());
         }
         else if (e.getContentId() != null)
         {
            return new ErrorKey(e.getContentId(), e.getLocalizedMessage());
         }
         return new ErrorKey(e.getLocalizedMessage());
      }

      public DataNode getNode()
      {
         return mNode;
      }

      public static ErrorKey create(DataNode node)
      {
         return new ErrorKey(node);
      }

      /**
       * Combines all four fields, matching equals; node equality is left to DataNode.equals.
       */
      @Override
      public int hashCode()
      {
         final int prime = 31;
         int result = 1;
         result = prime * result + ((mContentId == null) ? 0 : mContentId.hashCode());
         result = prime * result + ((mErrorMessage == null) ? 0 : mErrorMessage.hashCode());
         result = prime * result + ((mNode == null) ? 0 : mNode.hashCode());
         result = prime * result + (mValidationError ? 1231 : 1237);
         return result;
      }

      @Override
      public boolean equals(Object obj)
      {
         if (this == obj)
            return true;
         if (obj == null)
            return false;
         if (getClass() != obj.getClass())
            return false;
         ErrorKey other = (ErrorKey)obj;
         if (mContentId == null)
         {
            if (other.mContentId != null)
               return false;
         }
         else if (!mContentId.equals(other.mContentId))
            return false;
         if (mErrorMessage == null)
         {
            if (other.mErrorMessage != null)
               return false;
         }
         else if (!mErrorMessage.equals(other.mErrorMessage))
            return false;
         if (mNode == null)
         {
            if (other.mNode != null)
               return false;
         }
         else if (!mNode.equals(other.mNode))
            return false;
         if (mValidationError != other.mValidationError)
            return false;
         return true;
      }
   }

   public Set<ErrorKey> getValidatedNodesCopy()
   {
      // The set is new, but the ErrorKey objects are shared with the original.
      return (Set<ErrorKey>)((HashSet<ErrorKey>)mValidatedNodes).clone();
   }

   /**
    * Scans linearly; every key in mValidatedNodes comes from ErrorKey.create(DataNode), so mNode
    * is set.
    */
   public boolean isValidated(String nodePath)
   {
      for (ErrorKey key : mValidatedNodes)
      {
         if (nodePath.equals(key.mNode.getPath()))
         {
            return true;
         }
      }
      return false;
   }

   public boolean isValidated(DataNode datanode)
   {
      return mValidatedNodes.contains(ErrorKey.create(datanode));
   }

   /**
    * Holds one deferred call together with its captured scope; a null scope becomes an empty list
    * so that the loops in validate can run over it.
    */
   private static class PostponedValidation
   {
      public DataNode mNode;
      public Object mValue;
      private List<Object> mScope;

      public PostponedValidation(DataNode node, Object value, List<Object> activeScope)
      {
         mNode = node;
         mValue = value;
         mScope = activeScope != null ? activeScope : Collections.EMPTY_LIST;
      }
   }

   public void startNestedLevel()
   {
      // Has to be matched by endNestedLevel; until then validate only queues work on this level.
      mNestedLevels.push(new ArrayList<>());
   }

   public void endNestedLevel(boolean throwAway)
   {
      // The queued validations call the protected validate directly, so they run at once even if
      // an outer level is still open; throwAway discards them.
      List<PostponedValidation> parentLevel = mNestedLevels.pop();
      if (parentLevel.isEmpty() || throwAway)
      {
         return;
      }
      for (PostponedValidation postponedValidation : parentLevel)
      {
         validate(postponedValidation.mNode, postponedValidation.mValue, postponedValidation.mScope);
      }
   }

   // Map that merges the message of an error put under an existing key into the existing error.
   private static class ErrorMap extends LinkedHashMap<ErrorKey, Error>
   {
      @Override
      public Error put(ErrorKey key, Error value)
      {
         // Returns the existing error instead of the replaced one; the first error object under a
         // key is kept and gains the new message.
         Error previous = get(key);
         if (previous != null)
         {
            previous.add(value.getMessage());
            return previous;
         }
         return super.put(key, value);
      }
   }

   /**
    * Notified only from addValidationError, not for provisioning errors or validation problems.
    */
   public static interface DataValidatorListener
   {
      public void validationErrorAdded();
   }

   public void enableValidationErrorsFor(Object dependencyKey)
   {
      // Every error linked to the dependency is enabled again; the link itself is kept for later
      // calls.
      HashSet<ErrorKey> errorKeys = mDependencyKeyToErrorKeyMap.get(ObjectIdentity.of(dependencyKey));
      if (errorKeys == null)
      {
         return;
      }
      mDisabledErrors.removeAll(errorKeys);
      for (ErrorKey dataNodeKey : errorKeys)
      {
         DataNode dataNode = dataNodeKey.getNode();
         if (dataNode != null)
         {
            String path = dataNode.getPath();
            // If one of the keys belongs to the validation state node, the accessed flag is set;
            // one match is enough, so the loop stops.
            if (METADATA_NODE_VALIDATION_STATE_NAME.equals(path))
            {
               mValidationStateValueAccessed = true;
               break;
            }
         }
      }
   }

   public static DataValidator get()
   {
      return ContextRegistry.getInstance().get(DataValidator.class);
   }

   public boolean isValidationStateAccessed()
   {
      return mValidationStateValueAccessed;
   }

   /**
    * Scopes form a set, so starting the same node twice still needs only one stop.
    */
   public void startIgnoringErrors(DataNode dataNode)
   {
      mActiveIgnoreScopes.add(dataNode);
   }

   public void stopIgnoringErrors(DataNode dataNode)
   {
      mActiveIgnoreScopes.remove(dataNode);
   }

   public void unignoreValidationErrorsFor(DataNode dataNode)
   {
      // mIgnoredErrors is shared, so a key recorded under this scope is released even if another
      // scope also ignored it.
      HashSet<ErrorKey> dataNodeIgnoredErrors = mDataNodeScopeToIgnoredErrorKeyMap.get(dataNode);
      if (!Utils.isEmpty(dataNodeIgnoredErrors))
      {
         mIgnoredErrors.removeAll(dataNodeIgnoredErrors);
         mDataNodeScopeToIgnoredErrorKeyMap.remove(dataNode);
      }
   }

   public boolean isIgnoringErrors()
   {
      return !mActiveIgnoreScopes.isEmpty();
   }

   /**
    * Listeners run in the order they were added; adding one twice notifies it twice.
    */
   private List<DataValidatorListener> mDataValidatorListeners = new ArrayList<>();

   public void addDataValidatorListener(DataValidatorListener dataValidatorListener)
   {
      mDataValidatorListeners.add(dataValidatorListener);

   }

   public void removeDataValidatorListener(DataValidatorListener dataValidatorListener)
   {
      mDataValidatorListeners.remove(dataValidatorListener);

   }

   private void fireValidationErrorAdded()
   {
      for (DataValidatorListener listener : mDataValidatorListeners)
      {
         listener.validationErrorAdded();
      }
   }
}
