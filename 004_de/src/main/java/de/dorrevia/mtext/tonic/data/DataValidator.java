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

/**
 * Keeps track of all validation states
 *
 */
public class DataValidator implements Context {

  /**
   * Holds all collected validation errors. The message of each error (See {@link Error}) added with the same key is stored
   * in the {@code mAdditional} list of the initial error. If the error message of the same key is duplicated it is only
   * added once
   *
   */
  private static class ErrorMap extends LinkedHashMap<ErrorKey, Error> {
    /**
     * Unlike a plain map, a second put for an existing key keeps the first Error and only adds the
     * new message to it. The incoming Error object is discarded.
     */
    @Override
    public Error put(ErrorKey key, Error value) {
      Error previous = get(key);
      if (previous != null) {
        // do not dismiss error which can already be present as an error message
        // instead add message an error and return the error
        previous.add(value.getMessage());
        // The retained error is returned, not the value passed in, so callers holding the new
        // object see no change on it.
        return previous;
      }
      return super.put(key, value);
    }

  }

  /**
   * A general implementation of an error, holds simple message information
   *
   */
  public static class Error {

    private final String mMessage;

    private List<String> mAdditional;

    /**
     * Creates a validation error with a message
     *
     * @param message
     *          the error message
     */
    public Error(String message) {
      mMessage = message;
    }

    /**
     * Get the validation error message
     *
     * @return error message
     */
    public String getMessage() {
      // mAdditional stays null until a second, different message arrives, so a single-message
      // error returns its message unchanged.
      if (mAdditional == null) {
        return mMessage;
      } else {
        // Messages are joined by line breaks. For example, initial "A" with additional ["B", "C"]
        // gives "A\nB\nC".
        StringBuilder result = new StringBuilder(mMessage);
        for (String s : mAdditional) {
          result.append("\n");
          result.append(s);
        }
        return result.toString();
      }
    }

    /**
     * Adds a new error message to an existing error
     *
     * @param message
     *          the additional message
     */
    void add(String message) {
      // Duplicates are dropped, whether they match the initial message or one already added, so
      // repeated puts for the same key never grow the text.
      if (Objects.equals(mMessage, message)) {
        // message is identical with the initial message
        return;
      }
      if (mAdditional != null) {
        for (String s : mAdditional) {
          if (Objects.equals(s, message)) {
            // message is already present in error list
            return;
          }
        }
        mAdditional.add(message);
        return;
      }

      mAdditional = new ArrayList<String>();
      mAdditional.add(message);
    }

  }

  /**
   * An error which is bound to one or more data nodes
   *
   */
  public static class DataNodeError extends Error {
    private final List<DataNode> mDataNodes;
    private DataNode mDataNode = null;

    /**
     * Creates an error not bound to any data node.
     *
     * @param message
     *          the error message
     */
    public DataNodeError(String message) {
      super(message);
      // This shared empty list is immutable. An error built by this constructor has no data nodes
      // and cannot take any through addDataNode.
      mDataNodes = Collections.<DataNode>emptyList();
    }

    /**
     * Creates an error bound to a single data node.
     *
     * @param dataNode
     *          the initial data node
     * @param message
     *          the error message
     */
    public DataNodeError(DataNode dataNode, String message) {
      super(message);
      mDataNodes = new ArrayList<>();
      mDataNodes.add(dataNode);
      mDataNode = dataNode;
    }

    /**
     * Adds a data node to the error
     *
     * @param dataNode
     *          the new data node to be added
     */
    public void addDataNode(DataNode dataNode) {
      // Duplicates are filtered with equals, so each node appears at most once.
      if (!mDataNodes.contains(dataNode)) {
        mDataNodes.add(dataNode);
      }
    }

    /**
     * Gets the list of all data nodes bound to this error
     *
     * @return the list of nodes
     */
    public List<DataNode> getDataNodes() {
      // This is the live internal list, not a copy.
      return mDataNodes;
    }

    /**
     * The input data node
     *
     * @return the input/main data node
     */
    public DataNode getDataNode() {
      return mDataNode;
    }

    /**
     * Set a new input node
     *
     * @param node
     *          the new input data node
     */
    public void setInputDataNode(DataNode node) {
      // Only a node already bound to this error can become the input node. Any other node is
      // silently ignored.
      if (mDataNodes.contains(node)) {
        mDataNode = node;
      }
    }
  }

  /**
   * An error for a specified content id
   *
   */
  public static class ContentIdError extends Error {

    private String mContentId;

    /**
     * Creates an error without a content id.
     *
     * @param message
     *          the error message
     */
    public ContentIdError(String message) {
      super(message);
      mContentId = null;
    }

    /**
     * Creates an error for a specified content id.
     *
     * @param message
     *          the error message
     */
    public ContentIdError(String message, String contendId) {
      super(message);
      mContentId = contendId;
    }

    /**
     * Get the target content id
     *
     * @return the content id
     */
    public String getTargetContentId() {
      return mContentId;
    }

  }

  /**
   * Problems reported through ValidationProblemException. They are never disabled or ignored, and
   * clear() drops them.
   */
  private final ErrorMap mValidationProblems = new ErrorMap();
  /**
   * Errors from node validation and provisioning, keyed per node. Insertion order is kept for
   * reporting.
   */
  private final ErrorMap mErrors = new ErrorMap();

  /**
   * Nodes whose current value needs no new validation run. Any validate call for these returns
   * early.
   */
  private final Set<ErrorKey> mValidatedNodes = new HashSet<>();

  /**
   * One-shot markers: the next validation of such a node reports the definition's error message
   * instead of checking the value.
   */
  private final Set<ErrorKey> mInvalidNodes = new HashSet<>();

  private Language mLanguage;

  /**
   * One list per open nested level. While any level is open, validations are queued in the top
   * list.
   */
  private final Stack<List<PostponedValidation>> mNestedLevels = new Stack<>();

  /**
   * Maps each dependency object seen in an active scope to the errors found while it was active.
   * This lets enableValidationErrorsFor re-enable exactly those errors.
   */
  private final Map<ObjectIdentity, HashSet<ErrorKey>> mDependencyKeyToErrorKeyMap = new HashMap<>();

  /**
   * Errors kept in mErrors but hidden from counts and listings until re-enabled or revalidated.
   */
  private Set<ErrorKey> mDisabledErrors = new HashSet<>();

  /**
   * a flag to capture accesses to the validation state since this information could have an influence to the outcome of
   * the validation of other content items
   */
  private boolean mValidationStateValueAccessed;

  public static final String METADATA_NODE_VALIDATION_STATE_NAME = "Metadata.ValidationState";;

  /**
   * Errors raised inside an ignore scope. Hidden from listings but still reported by hasError and
   * getError.
   */
  private Set<ErrorKey> mIgnoredErrors = new HashSet<>();

  /**
   * Per-scope record of ignored keys, so that ending one scope's ignoring releases only its own
   * keys.
   */
  private final Map<DataNode, HashSet<ErrorKey>> mDataNodeScopeToIgnoredErrorKeyMap = new HashMap<>();

  private final Set<DataNode> mActiveIgnoreScopes = new HashSet<>();

  private List<DataValidatorListener> mDataValidatorListeners = new ArrayList<>();

  /**
   * Creates a data validator for a specified language.
   *
   * @param language
   *          the settings language
   */
  public DataValidator(Language language) {
    mLanguage = language;
  }

  /**
   * Configure a new language location for validation, this will invoke a re-validation process of all problematic nodes
   *
   * @param language
   */
  public void setLanguage(Language language) {
    // Revalidation runs only on an actual change, since it discards and rebuilds every enabled
    // error.
    if (!Utils.nullEqual(mLanguage, language)) {
      mLanguage = language;

      revalidateErrorNodes();
    }
  }

  /**
   * Gets the language into which the error messages are to be translated
   *
   * @return the validation error messages language
   */
  public Language getLanguage() {
    return mLanguage;
  }

  /**
   * Gets the language of the current language context, which is used for the validation.
   *
   * @return the validation language
   */
  public Language getValidationLanguage() {
    return LanguageContext.get();
  }

  private void revalidateErrorNodes() {
    // Keys are copied first, because validateValue adds to mErrors while the loop runs. Only
    // enabled errors are revalidated.
    Set<ErrorKey> nodeKeys = new HashSet<>();
    nodeKeys.addAll(getEnabledErrorsKeys());

    // The order matters. The old error must go first, or ErrorMap.put would merge the new-language
    // message into it. The validated flag must go next, or validate would return early.
    for (ErrorKey dataNodeKey : nodeKeys) {
      mErrors.remove(dataNodeKey); // remove old error message to have new clean (with new language applied) message
      mValidatedNodes.remove(dataNodeKey); // mark node as not validated to trigger validation
      dataNodeKey.getNode().validateValue(); // do validation
    }
  }

  /**
   * Mark the given DataNode as invalid for the next valiation round.
   *
   * @param node
   */
  public void addInvalidNode(DataNode node) {
    // The marker is consumed by the next validation of this node.
    mInvalidNodes.add(ErrorKey.create(node));
  }

  public void removeInvalidNode(DataNode node) {
    mInvalidNodes.remove(ErrorKey.create(node));
  }

  /**
   * Validates the data node value. If a nested level is currently active the validation is postponed till that nested
   * level is ended.
   *
   * @param node
   *          the data node
   * @param value
   *          the value to validate
   */
  void validate(DataNode node, Object value) {
    // The scope is captured now, because at the end of the nested level a different scope may be
    // active.
    List<Object> activeScope = DependenciesCollector.getActiveScope();

    if (getCurrentNestedLevelList() != null) {
      getCurrentNestedLevelList().add(new PostponedValidation(node, value, activeScope));
      return;
    } else {
      validate(node, value, activeScope);
    }
  }

  /**
   * Validate the node (as being executed within the defined scope strategy which informs the dependencies tracker which
   * objects are used within which context
   *
   * @param node
   * @param value
   * @param activeScope
   */
  protected void validate(DataNode node, Object value, List<Object> activeScope) {
    ErrorKey key = ErrorKey.create(node);

    // Reading the validation state creates a dependency from every scope object to this key, so
    // enabling a scope also flags the state as accessed.
    if (METADATA_NODE_VALIDATION_STATE_NAME.equals(node.getPath())) {
      // the validation state node itself: collect dependencies between the validation and the accessing scope

      mValidationStateValueAccessed = true;

      for (Object dependencyKey : activeScope) {
        storeErrorKey(key, dependencyKey);
      }

    } else {
      if (!mValidatedNodes.contains(key)) {
        // A disabled error from an earlier round is dropped entirely, so revalidation starts clean
        // instead of re-enabling a stale message.
        if (mDisabledErrors.contains(key)) {
          mDisabledErrors.remove(key);
          mErrors.remove(key);
        }

        // Old links from this scope are removed. They are re-added below only if the new run finds
        // an error.
        for (Object dependencyKey : activeScope) {
          HashSet<ErrorKey> collectedErrorKeys = mDependencyKeyToErrorKeyMap.get(ObjectIdentity.of(dependencyKey));
          if (collectedErrorKeys != null) {
            collectedErrorKeys.remove(key);
          }
        }
      } else {
        // An already validated node with an error is linked to the current scope as well, so
        // enabling that scope re-enables the error.
        if (hasError(node)) {
          for (Object dependencyKey : activeScope) {
            storeErrorKey(key, dependencyKey);
          }
        }
      }
    }

    // An already validated node is not checked again. It is only bound to the existing error.
    if (mValidatedNodes.contains(key)) {
      Error error = mErrors.get(key);
      if (error != null && error instanceof DataNodeError) {
        ((DataNodeError) error).addDataNode(node);
      }
      return;
    }
    AbstractDataNodeDef def = node.getDefinition();

    DataNodeValidation validation = def.getValidation();
    DataNode providerNode = node;
    // References are followed to the end of the chain. A chain ending in null falls back to the
    // node's own root.
    while (providerNode instanceof DataNodeRef) {
      providerNode = ((DataNodeRef) providerNode).getResolvedReference();
    }
    DataNodeProvider dataNodeProvider = new DataNodeProvider(providerNode == null? node.getRootNode(): providerNode.getRootNode());

    try {
      if (validation != null) {
        String errorMessage = null;
        // The one-shot marker is cleared only after the message was built. If getErrorMessage
        // throws, the marker stays.
        if (mInvalidNodes.contains(key)) {
          String varName = validation.getVariableName(getLanguage(), node.getPath(), node.getName());
          errorMessage = validation.getErrorMessage(varName, def.getDataType(),
              dataNodeProvider, def, node.getPath(), getLanguage());

          // remove invalid key
          mInvalidNodes.remove(key);
        } else {
          // Only script validations receive an expression context.
          ExpressionContext expressionContext = validation.isScriptValidation() ? node.getExpressionContext() : null;

          errorMessage = validation.validate(value, node.getName(), def.getDataType(), dataNodeProvider, def,
              node.getPath(), getLanguage(), expressionContext, getValidationLanguage());
        }

        // No message means the value passed validation.
        if (Utils.isNotEmpty(errorMessage)) {
          DataNodeError error = new DataNodeError(node, errorMessage);
          addValidationError(key, error);

          for (Object dependencyKey : activeScope) {
            storeErrorKey(key, dependencyKey);
          }

          handleIgnored(key);
        }
      }
      // A node counts as validated even when its definition has no validation.
      mValidatedNodes.add(key);
    } catch (IDataNodeProvider.DataNodeScriptInProgress ignore) {
      // ignore and remove validated node
      mValidatedNodes.remove(key);
    } catch (IDataNodeProvider.DataNodeProviderException e) {
      // ignore fot this node
    }
  }

  /**
   * Add a validation error to the error list
   *
   * @param key
   *          the error key
   * @param error
   *          the error
   */
  protected void addValidationError(ErrorKey key, DataNodeError error) {
    // Listeners are notified even when put only merged a message into an existing error.
    mErrors.put(key, error);

    fireValidationErrorAdded();
  }

  private void handleIgnored(ErrorKey key) {
    // The key is recorded both globally and under every active ignore scope.
    if (!mActiveIgnoreScopes.isEmpty()) {
      mIgnoredErrors.add(key);

      for (DataNode activeIgnoreScope : mActiveIgnoreScopes) {

        HashSet<ErrorKey> ignoreScopeErrors = mDataNodeScopeToIgnoredErrorKeyMap.get(activeIgnoreScope);
        if (ignoreScopeErrors == null) {
          ignoreScopeErrors = new HashSet<DataValidator.ErrorKey>();
          mDataNodeScopeToIgnoredErrorKeyMap.put(activeIgnoreScope, ignoreScopeErrors);
        }

        ignoreScopeErrors.add(key);
      }
    }
  }

  /**
   * The comparison is by reference, so a node does not become a dependent of itself.
   */
  private void storeErrorKey(ErrorKey key, Object dependencyKey) {
    // do not keep track to dependents to itself
    if (dependencyKey != key.getNode()) {
      HashSet<ErrorKey> collectedDataNodeKeys = mDependencyKeyToErrorKeyMap.get(ObjectIdentity.of(dependencyKey));
      if (collectedDataNodeKeys == null) {
        collectedDataNodeKeys = new HashSet<>();
        mDependencyKeyToErrorKeyMap.put(ObjectIdentity.of(dependencyKey), collectedDataNodeKeys);
      }

      collectedDataNodeKeys.add(key);
    }
  }

  private List<PostponedValidation> getCurrentNestedLevelList() {
    return mNestedLevels.isEmpty() ? null : mNestedLevels.peek();
  }

  /**
   * Mark the given node as not validated (used to enforce a validation process if the return values are used in other nodes)
   *
   * @param node
   *          the data node
   */
  void valueChanged(DataNode node) {
    ErrorKey key = ErrorKey.create(node);

    // The existing error stays in place until the next validate call replaces or keeps it.
    mValidatedNodes.remove(key);
  }

  /**
   * Gets the errors, as a copy of the internal error collections
   *
   * @return the errors
   */
  public Iterable<Error> getErrors() {
    return getErrorsAsCollection();
  }

  /**
   * Gets the error collection, the objects being returned in this collection are a copy of the internal error map
   *
   * @return all error object being currently inside the validator collected in a collection
   */
  public Collection<Error> getErrorsAsCollection() {
    // The list is new on each call, but the Error objects in it are the ones the validator holds.
    ArrayList<Error> errors = new ArrayList<Error>();
    errors.addAll(getEnabledErrors());
    errors.addAll(mValidationProblems.values());
    return errors;
  }

  private Collection<Error> getEnabledErrors() {
    return getEnabled(e -> e.getValue());
  }

  private Collection<ErrorKey> getEnabledErrorsKeys() {
    return getEnabled(e -> e.getKey());
  }

  private <T> Collection<T> getEnabled(Function<Map.Entry<ErrorKey, Error>, T> mapper) {
    // Disabled and ignored errors are left out. Insertion order of mErrors is kept.
    return mErrors.entrySet()
        .stream()
        .filter(e -> !mDisabledErrors.contains(e.getKey()) && !mIgnoredErrors.contains(e.getKey()))
        .map(mapper)
        .collect(Collectors.toList());
  }

  /**
   * Get the total count of errors and validation problems
   *
   * @return error count + validation problems count
   */
  public int getErrorCount() {
    // Validation problems are always counted, whatever their key.
    return getEnabledErrors().size() + mValidationProblems.size();
  }

  /**
   * Checks if the validator has any errors
   *
   * @return <code>true</code> if validation errors exist
   */
  public boolean hasErrors() {
    if (getEnabledErrors().isEmpty() && mValidationProblems.isEmpty()) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Check if the given node is a cause or any other error for a collected {@link Error} object.
   *
   * @param node
   *          the node to check
   * @return <code>true</code> if the {@link DataNode} is causing or is used to issue a validation error
   */
  public boolean hasError(DataNode node) {
    ErrorKey key = ErrorKey.create(node);
    // Disabled errors are skipped here, but ignored ones still count.
    Error error = !mDisabledErrors.contains(key) ? mErrors.get(key) : null;

    if (error != null) {
      return true;
    } else {
      // Problems match when the node is one of the error's bound nodes, not only its input node.
      for (Error e : mValidationProblems.values()) {
        if (e instanceof DataNodeError && ((DataNodeError) e).getDataNodes().contains(node)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Get the {@link Error} which is bound to the specified data node.
   *
   * @param node
   *          the node
   * @return the {@link Error} object or null if no error has been found
   */
  public Error getError(DataNode node) {
    ErrorKey key = ErrorKey.create(node);

    Error error = !mDisabledErrors.contains(key) ? mErrors.get(key) : null;

    if (error != null) {
      return error;
    } else {
      for (Error e : mValidationProblems.values()) {
        if (e instanceof DataNodeError && ((DataNodeError) e).getDataNodes().contains(node)) {
          return e;
        }
      }
    }
    return null;
  }

  /**
   * Clear the validation state and the validation problems. Existing errors are disabled.
   */
  public void clear() {
    // Existing errors are disabled rather than removed, so enableValidationErrorsFor can restore
    // them without revalidation. Invalid and ignored markers are untouched.
    mValidationStateValueAccessed = false;
    mValidatedNodes.clear();
    mDisabledErrors.addAll(mErrors.keySet());

    mValidationProblems.clear();
  }

  /**
   * Adds a provisioning error for the given node
   *
   * @param target
   *          the data node containing the error
   * @param e
   *          the data provisioning exception
   */
  public void addDataProvisioningError(DataNode target, DataProvisioningException e) {
    ErrorKey key = ErrorKey.create(target);

    // The key is re-enabled, and put merges the message into any existing error for the node. No
    // listener is notified.
    mDisabledErrors.remove(key);
    mErrors.put(key, new DataNodeError(target, e.getLocalizedMessage()));
  }

  /**
   * Add a ValidationProblemException to the list of occurred errors
   *
   * @param e
   */
  public void addValidationProblemException(ValidationProblemException e) {
    Error error;
    if (e.getDataNode() != null) {
      error = new DataNodeError(e.getDataNode(), e.getLocalizedMessage());
    } else if (e.getContentId() != null) {
      error = new ContentIdError(e.getLocalizedMessage(), e.getContentId());
    } else {
      error = new DataNodeError(e.getLocalizedMessage());
    }

    // A new problem is dropped if one with the same message already has the same content id, or
    // the same input node by reference. Two message-only problems with equal text also match,
    // since both input nodes are null.
    ErrorKey errorKey = ErrorKey.create(e);
    // filter duplicate validation error messages associated with the same node
    for (Error existingError : mValidationProblems.values()) {
      if (Objects.equals(error.getMessage(), existingError.getMessage())) {
        if (error instanceof ContentIdError && existingError instanceof ContentIdError) {
          if (Objects.equals(((ContentIdError) error).getTargetContentId(), ((ContentIdError) existingError).getTargetContentId())) {
            return;
          }
        }
        if (error instanceof DataNodeError && existingError instanceof DataNodeError) {
          if (((DataNodeError) error).getDataNode() == (((DataNodeError) existingError).getDataNode())) {
            return;
          }
        }
      }
    }

    // An equal key merges messages through ErrorMap.put instead of adding a second entry.
    mValidationProblems.put(errorKey, error);
  }

  /**
   * Check if nodePath is validated
   *
   * @param nodePath
   *          the node path to check
   * @return <code>true</code> if it is validated
   */
  public boolean isValidated(String nodePath) {
    // Linear scan over all validated keys. nodePath must not be null.
    for (ErrorKey key : mValidatedNodes) {
      if (nodePath.equals(key.mNode.getPath())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Holds a node and an additional error meaning
   */
  protected static class ErrorKey {

    /**
     * Node keys come from create(DataNode) and carry only the node. Problem keys also carry the
     * message, and keys without a node set mValidationError, so they never equal a node key.
     */
    private String mErrorMessage;
    private DataNode mNode;
    private String mContentId;
    private boolean mValidationError;

    ErrorKey(DataNode node) {
      mNode = node;
      mValidationError = false;
    }

    ErrorKey(DataNode node, String errorMessage) {
      mNode = node;
      mErrorMessage = errorMessage;
    }

    ErrorKey(String contentId, String errorMessage) {
      mContentId = contentId;
      mErrorMessage = errorMessage;
      mValidationError = true;
    }

    ErrorKey(String errorMessage) {
      mErrorMessage = errorMessage;
      mValidationError = true;
    }

    public static ErrorKey create(ValidationProblemException e) {
      if (e.getDataNode() != null) {
        return new ErrorKey(e.getDataNode(), e.getLocalizedMessage());
      } else if (e.getContentId() != null) {
        return new ErrorKey(e.getContentId(), e.getLocalizedMessage());
      } else {
        return new ErrorKey(e.getLocalizedMessage());
      }
    }

    public DataNode getNode() {
      return mNode;
    }

    public static ErrorKey create(DataNode node) {
      return new ErrorKey(node);
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((mContentId == null) ? 0 : mContentId.hashCode());
      result = prime * result + ((mErrorMessage == null) ? 0 : mErrorMessage.hashCode());
      result = prime * result + ((mNode == null) ? 0 : mNode.hashCode());
      // These are the hash values Boolean uses for true and false.
      result = prime * result + (mValidationError ? 1231 : 1237);
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      ErrorKey other = (ErrorKey) obj;
      if (mContentId == null) {
        if (other.mContentId != null) {
          return false;
        }
      } else if (!mContentId.equals(other.mContentId)) {
        return false;
      }
      if (mErrorMessage == null) {
        if (other.mErrorMessage != null) {
          return false;
        }
      } else if (!mErrorMessage.equals(other.mErrorMessage)) {
        return false;
      }
      if (mNode == null) {
        if (other.mNode != null) {
          return false;
        }
      } else if (!mNode.equals(other.mNode)) {
        return false;
      }
      if (mValidationError != other.mValidationError) {
        return false;
      }

      return true;
    }

  }

  public Set<ErrorKey> getValidatedNodesCopy() {
    // Shallow copy: the ErrorKey objects are shared with the validator.
    return (Set<ErrorKey>) ((HashSet<ErrorKey>) mValidatedNodes).clone();
  }

  /**
   * Check whether the given datanode is validated.
   *
   * @param datanode
   * @return true if the datanode is validated false otherwise
   */
  public boolean isValidated(DataNode datanode) {
    return mValidatedNodes.contains(ErrorKey.create(datanode));
  }

  public void startNestedLevel() {
    // Each start must be paired with endNestedLevel. Ending with no open level throws
    // EmptyStackException.
    mNestedLevels.push(new ArrayList<DataValidator.PostponedValidation>());
  }

  public void endNestedLevel(boolean throwAway) {
    List<PostponedValidation> parentLevel = mNestedLevels.pop();

    // With throwAway the queued validations are discarded unchecked.
    if ((!parentLevel.isEmpty()) && (!throwAway)) {

      for (PostponedValidation postponedValidation : parentLevel) {
        // Queued entries run at once through the three-argument validate, even if an outer level
        // is still open.
        validate(postponedValidation.mNode, postponedValidation.mValue, postponedValidation.mScope);
      }
    }

  }

  /**
   * A wrapper class for postponed validations
   */
  private static class PostponedValidation {
    public DataNode mNode;
    public Object mValue;
    private List<Object> mScope;

    public PostponedValidation(DataNode node, Object value, List<Object> activeScope) {
      mNode = node;
      mValue = value;
      // A null scope becomes an empty list, so the scope loops in validate need no null checks.
      mScope = activeScope != 	null ? activeScope : Collections.emptyList();
    }

  }

  /**
   * Informs the validator that validation errors caused by specified dependency are now relevant
   *
   * @param dependencyKey
   *          the dependency causing validation errors to be enabled again
   */
  public void enableValidationErrorsFor(Object dependencyKey) {
    HashSet<ErrorKey> errorKeys = mDependencyKeyToErrorKeyMap.get(ObjectIdentity.of(dependencyKey));

    if (errorKeys != null) {
      // All linked keys are re-enabled, and they stay in the map for later calls.
      mDisabledErrors.removeAll(errorKeys);

      for (ErrorKey dataNodeKey : errorKeys) {
        DataNode dataNode = dataNodeKey.getNode();
        // One validation-state key among them is enough to mark the state as accessed.
        if (dataNode != null && METADATA_NODE_VALIDATION_STATE_NAME.equals(dataNode.getPath())) {
          mValidationStateValueAccessed = true;
          break;
        }
      }
    }
  }

  /**
   * Gets the global instance of the data validator from the context registry
   *
   * @return the data validator
   */
  public static DataValidator get() {
    return ContextRegistry.getInstance().get(DataValidator.class);
  }

  public boolean isValidationStateAccessed() {
    return mValidationStateValueAccessed;
  }

  public void startIgnoringErrors(DataNode dataNode) {
    // Scopes are a set, so starting twice for one node is undone by a single stop.
    mActiveIgnoreScopes.add(dataNode);
  }

  /**
   * Ending a scope stops new errors being ignored under it. Errors already ignored stay hidden
   * until unignoreValidationErrorsFor.
   */
  public void stopIgnoringErrors(DataNode dataNode) {

    mActiveIgnoreScopes.remove(dataNode);
  }

  public void unignoreValidationErrorsFor(DataNode dataNode) {

    HashSet<ErrorKey> dataNodeIgnoredErrors = mDataNodeScopeToIgnoredErrorKeyMap.get(dataNode);

    if (!Utils.isEmpty(dataNodeIgnoredErrors)) {
      // retract all error keys in the global list
      mIgnoredErrors.removeAll(dataNodeIgnoredErrors);

      mDataNodeScopeToIgnoredErrorKeyMap.remove(dataNode);
    }
  }

  public boolean isIgnoringErrors() {
    return !mActiveIgnoreScopes.isEmpty();
  }

  public void addDataValidatorListener(DataValidatorListener dataValidatorListener) {
    // Plain list: the same listener can be added twice and is then notified twice.
    mDataValidatorListeners.add(dataValidatorListener);
  }

  public void removeDataValidatorListener(DataValidatorListener dataValidatorListener) {
    mDataValidatorListeners.remove(dataValidatorListener);
  }

  private void fireValidationErrorAdded() {
    for (DataValidatorListener listener : mDataValidatorListeners) {
      listener.validationErrorAdded();
    }
  }

  public interface DataValidatorListener {

    void validationErrorAdded();
  }
}
