/*
 * Evaluates a part's control scripts (visible-if, for-each, switch and case) and drives iteration
 * over the for-each result. Each evaluation builds a fresh ExpressionContext that binds the
 * current loop node and carries a script id. The id's postfix is chosen from
 * mCurrentExpressionType, which every execute method sets on entry and clears in a finally block.
 * When the definition supplies dependencies, each script is first checked against the recorded
 * data changes. If nothing relevant changed, the previous instance's stored result is returned and
 * validation errors for that script are re-enabled. Otherwise a DependenciesCollector wraps the
 * evaluation. For loops, executeLogic handles the first node, and each nextLoop call advances to
 * the next visible node and asks the definition to create or reuse an instance for it.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeList;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptIdGenerator;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataChangesRecord;
import de.dorrevia.mtext.tonic.data.script.dependencies.Dependencies;
import de.dorrevia.mtext.tonic.data.script.dependencies.DependenciesCollector;
import de.dorrevia.mtext.tonic.data.script.dependencies.ObjectIdentity;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.dom.part.ResolvedForEach;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Executor for visible-if, for-each, switch and case script statements
 */
public class LogicDefinitionExecutor {

  /**
   * Callback the executor works against: it supplies the scripts, ids and context bindings, and
   * receives instance creation requests. The defaults return null. With them, visible-if, for-each
   * and case skip the dependency check and always evaluate their script.
   */
  public interface LogicDefinition {

    Script getVisibleIf();

    ForEach getForEach();

    Script getSwitch();

    Script getCase();

    void fillExpressionContext(ExpressionContext context);

    DocumentName getScriptResourceName();

    String getScriptId(String paramName);

    /**
     * Previous instance whose stored visibility, loop data or case result may be returned instead
     * of re-running a script.
     */
    default AbstractPartInstance getInstanceForReuse() {
      return null;
    }

    /**
     * Called by nextLoop with true for each further visible loop node, and by executeLogic with
     * the combined for-each and visible-if outcome.
     */
    void createOrReuseInstance(LogicDefinitionExecutor executor, boolean visibility);

    /**
     * Invoked after every loop advance so child numbering restarts for the new loop node.
     */
    void resetChildIndex();

    /**
     * Copied into every expression context built by execute and executeString.
     */
    boolean isSkipFreezing();

    default DataChangesRecord getDataChangesRecord() {
      return null;
    }

    default Dependencies getCurrentDependencies() {
      return null;
    }

    default AbstractPartInstance getInstance() {
      return null;
    }

    default void setForcedSelected() {
    }

  }

  /**
   * Postfixes appended to the definition's script id, so each kind of statement evaluated for the
   * same element gets a distinct id; generateScriptId picks one from mCurrentExpressionType.
   */
  private static final ScriptIdPostfix VISIBLE_IF_ID_POSTFIX = ScriptIdPostfix.VISIBLE_IF;
  private static final ScriptIdPostfix VISIBLE_IF_MARKER_ID_POSTFIX = ScriptIdPostfix.VISIBLE_IF_MARKER;
  private static final ScriptIdPostfix FOR_EACH_ID_POSTFIX = ScriptIdPostfix.FOR_EACH;
  private static final ScriptIdPostfix DATA_URI_ID_POSTFIX = ScriptIdPostfix.DATA_URI;
  private static final ScriptIdPostfix SWITCH_ID_POSTFIX = ScriptIdPostfix.SWITCH;
  private static final ScriptIdPostfix CASE_ID_POSTFIX = ScriptIdPostfix.CASE;

  /**
   * Kind of statement currently being evaluated; only used to select the script id postfix.
   */
  protected enum ExpressionType {
    VISIBLE_IF,
    VISIBLE_IF_MARKER,
    FOR_EACH,
    SWITCH,
    CASE
  }

  private final LogicDefinition mLogicDefinition;

  /**
   * Current loop element; null when there is no for-each, nothing matched, or the loop has run
   * past its last node.
   */
  private DataNode mLoopNode;
  /**
   * Stored without a leading "$"; if no alias is given, setLoopNode falls back to the first loop
   * node's name.
   */
  private String mLoopNodeName; //optional alias
  /**
   * Position within mLoopList or mForEachResult; reset to 0 by clearLoopIndex and incremented
   * before each lookup in nextLoop.
   */
  private int mLoopIndex;
  /**
   * Set only when the for-each result is a scripted node list; otherwise nextLoop walks the cached
   * sibling list instead.
   */
  private DataNodeList mLoopList;
  /**
   * Null or empty means executeForEach succeeds without any loop node.
   */
  private String mForEachExpr;
  protected ExpressionType mCurrentExpressionType;
  /**
   * Passed to SystemScriptable for every context this executor creates.
   */
  private SystemScriptable.SystemPropertiesAccessListener mDestinationListener;

  /**
   * The for-each script and alias are read once here; an alias "$row" is stored as "row" and bound
   * again as "$row".
   */
  public LogicDefinitionExecutor(LogicDefinition logicDefinition,
                                 SystemScriptable.SystemPropertiesAccessListener listener) {
    mLogicDefinition = logicDefinition;
    mDestinationListener = listener;
    if (mLogicDefinition.getForEach() != null) {
      mForEachExpr = mLogicDefinition.getForEach().getScript();
      String loopVariable = mLogicDefinition.getForEach().getAlias();
      if (loopVariable != null && !loopVariable.isEmpty()) {
        setLoopNodeName(loopVariable);
      }
    }
  }

  /**
   * Only an actual Boolean.TRUE counts as true; a failed evaluation falls back to false, so a
   * broken visible-if hides the element.
   */
  protected boolean evalExpression(String expression) {
    Object result = execute(new Expression<>(expression, Boolean.class), false);
    return result == null ? false : Boolean.TRUE.equals(result);
  }

  /**
   * Executes the given expression using an {@link ExpressionContext} instance.
   *
   * @param expression  Expression to execute.
   * @param defaultResult  Default result, if expression execution failed or returns null
   * @return  Result of expression execution
   */
  private <T> T execute(Expression<T> expression, T defaultResult) {
    // A new context per call, so the loop binding and script id reflect the loop node and
    // expression type at this moment.
    ExpressionContext expressionContext = getExpressionContext();
    expressionContext.setSkipFreezing(mLogicDefinition.isSkipFreezing());
    return ExpressionUtil.execute(expression, expressionContext, defaultResult);
  }

  /**
   * Executes the given expression using an {@link ExpressionContext} instance.
   *
   * @param expression  Expression to execute.
   * @return  Result of expression execution
   */
  private String executeString(String expression) {
    ExpressionContext expressionContext = getExpressionContext();
    expressionContext.setSkipFreezing(mLogicDefinition.isSkipFreezing());
    return ExpressionUtil.executeStringExpresion(expression, expressionContext);
  }

  /**
   * Creates an {@link ExpressionContext} instance.
   *
   * @return  New {@link ExpressionContext} instance
   */
  private ExpressionContext getExpressionContext() {
    //prepare expression context
    String scriptId = generateScriptId();
    // The definition fills the context only after the loop binding, script id and system
    // scriptable are in place.
    ExpressionContext result = createExpressionContext(scriptId);
    mLogicDefinition.fillExpressionContext(result);
    return result;
  }

  /**
   * Base context without the definition's own bindings; data-URI contexts use it directly.
   */
  private ExpressionContext createExpressionContext(String scriptId) {
    ExpressionContext result = new ExpressionContext();
    addLoopNodeRef(result);
    result.setScriptID(scriptId);
    SystemScriptable.addSystemScriptable(result, mDestinationListener);
    return result;
  }

  /**
   * The id is the part reference's script id followed by the data-URI postfix, scoped by document
   * like all other ids.
   */
  ExpressionContext getDataUriExpressionContext(String partRefScriptId) {
    return createExpressionContext(generateScriptId(partRefScriptId + DATA_URI_ID_POSTFIX));
  }

  /**
   * Adds binding for loop node
   *
   * @param result Expression context to add the binding to
   */
  public void addLoopNodeRef(ExpressionContext result) {
    // A set loop node takes precedence over the resolved for-each reference; either way the
    // binding name is "$" plus the name, e.g. "row" becomes "$row".
    if (mLoopNode != null) {
      //using loop node
      DataNodeRef loopNodeRef = buildLoopNodeRef(null);
      result.addScriptable("$" + mLoopNodeName, loopNodeRef.getScriptable());

    } else if (mResolvedForEachDataNodeRef != null) {
      //use the resolved foreach data node reference
      result.addScriptable("$" + mResolvedForEachDataNodeRef.getName(),
              mResolvedForEachDataNodeRef.getScriptable());
    }
  }

  /**
   * Does nothing unless a loop node is set; the reference is built with the container as its
   * parent.
   */
  public void addLoopNodeRef(DataContainer dataContainer) {
    if (mLoopNode != null) {
      buildLoopNodeRef(dataContainer);
    }
  }

  /**
   * The loop-node flag is what getLoopNodeFromInstance later searches an instance's data for.
   */
  public DataNodeRef buildLoopNodeRef(DataNodeParent parent) {
    return new DataNodeRef.Builder(parent)
            .setLoopNode(true)
            .setName(mLoopNodeName)
            .setResolvedReference(mLoopNode)
            .build();
  }

  /**
   * Only one leading "$" is removed, so "$$x" becomes "$x".
   */
  private void setLoopNodeName(String loopNodeName) {
    if (loopNodeName.startsWith("$")) {
      loopNodeName = loopNodeName.substring(1);
    }
    mLoopNodeName = loopNodeName;
  }

  /**
   * The name is derived only while none is set, so the first loop node's name stays in use for
   * later nodes unless an alias was configured.
   */
  void setLoopNode(DataNode loopNode) {
    mLoopNode = loopNode;
    if (mLoopNode != null && mLoopNodeName == null) {
      mLoopNodeName = mLoopNode.getName();
    }
  }

  /**
   * Without an expression in progress the generic SCRIPT postfix is used; during executeSwitch,
   * for example, the id is getScriptId(null) plus the SWITCH postfix, then passed to the
   * ScriptIdGenerator.
   */
  public String generateScriptId() {
    //assign script id
    ScriptIdPostfix postfix = ScriptIdPostfix.SCRIPT;
    //evaluate, whether to add special expression type suffix...
    if (mCurrentExpressionType != null) {
      switch (mCurrentExpressionType) {
        case FOR_EACH:
          postfix = FOR_EACH_ID_POSTFIX;
          break;
        case VISIBLE_IF:
          postfix = VISIBLE_IF_ID_POSTFIX;
          break;
        case VISIBLE_IF_MARKER:
          postfix = VISIBLE_IF_MARKER_ID_POSTFIX;
          break;
        case SWITCH:
          postfix = SWITCH_ID_POSTFIX;
          break;
        case CASE:
          postfix = CASE_ID_POSTFIX;
          break;
      }
    }
    String id = mLogicDefinition.getScriptId(null) + postfix.getPostfix();
    return generateScriptId(id);
  }

  /**
   * Uses the parameter-specific id as is, without any expression-type postfix.
   */
  public String generateScriptIdWithParam(String paramName) {
    String id = mLogicDefinition.getScriptId(paramName);
    return generateScriptId(id);
  }

  /**
   * The generator is looked up from the ServiceRegistry on every call and scoped by the script
   * resource's document name.
   */
  private String generateScriptId(String elementScriptId) {
    DocumentName docName = mLogicDefinition.getScriptResourceName();
    ScriptIdGenerator scriptIdGenerator =
            ServiceRegistry.getInstance().getService(ScriptIdGenerator.class);
    return scriptIdGenerator.generateScriptId(docName, elementScriptId);
  }

  /**
   * Gets the next visible loop node. Loop-node set on success, otherwise null.
   *
   * @return Was a next loop-node found?
   */
  public boolean nextLoop() {
    //move to next index
    if (mLoopNode != null) {
      // The sibling list is built once per loop pass, starting from the node executeForEach
      // selected; the flag is cleared when the loop ends.
      if (!mForEachResultLoaded) {
        loadForEachResult(mLoopNode);
        mForEachResultLoaded = true;
      }
      // The index is advanced before lookup because index 0 was already handled by executeLogic.
      // With siblings A, B and C, successive calls yield B, then C; then index 3 gives null and
      // the loop ends.
      mLoopIndex++;
      if (mLoopList != null) {
        mLoopNode = mLoopList.getInstance(mLoopIndex);
      } else {
        // Past the end of the cached list the loop node becomes null, which ends the loop below.
        mLoopNode = mLoopIndex < mForEachResult.size() ? mForEachResult.get(mLoopIndex) : null;
      }
      //reset element.childNumber
      mLogicDefinition.resetChildIndex();
    }
    //does a node exist?
    if (mLoopNode != null) {
      boolean visible = executeVisibleIf();
      if (visible) {
        //reuse or create for the found next "visible" node
        mLogicDefinition.createOrReuseInstance(this, visible);
        // Runs after the instance is created or reused for this node.
        mLogicDefinition.setForcedSelected();
        return true;
      } else {
        //try next loop
        return nextLoop();
      }
    }

    // Clears the cache so a later loop pass rebuilds it from its new first node.
    mForEachResultLoaded = false;
    mForEachResult.clear();
    //loop finished
    return false;
  }

  /**
   * Flattened for-each nodes, with references resolved, used when no mLoopList exists.
   */
  private List<DataNode> mForEachResult = new ArrayList<>();
  private boolean mForEachResultLoaded = false;
  /**
   * True when the for-each result was recovered from the previous instance. executeVisibleIf then
   * skips its own change check, and with no visible-if script it returns the instance's stored
   * visibility. Reset only by clearLoopIndex.
   */
  private boolean mLoopNodeReused;
  /**
   * Built by initResolvedForEachDataNode and bound only while no mLoopNode is set.
   */
  private DataNodeRef mResolvedForEachDataNodeRef;

  private void loadForEachResult(DataNode dataNode) {
    loadForEachResult(dataNode, true);
  }

  /**
   * A reference contributes its resolved target, and that target's same-definition siblings,
   * through the single-argument overload. Siblings are children of the parent with the same
   * definition, starting at index 1: the first such child is expected to be the starting node,
   * which is what getLoopNodeFromInstance returns. Requires a non-null parent.
   */
  private void loadForEachResult(DataNode dataNode, boolean firstSibling) {
    if (dataNode != null) {
      if (dataNode instanceof DataNodeRef) {
        DataNode resolvedReference = ((DataNodeRef) dataNode).getResolvedReference();
        if (resolvedReference != null) {
          loadForEachResult(resolvedReference);
        }
      } else {
        mForEachResult.add(dataNode);
      }
      if (firstSibling) {
        List<DataNode> siblings =
                dataNode.getParent().getChildrenByDef(dataNode.getDefinition());
        for (int i = 1, l = siblings.size(); i < l; i++) {
          loadForEachResult(siblings.get(i), false);
        }
      }
    }
  }

  public boolean executeVisibleIf() {
    boolean result;
    mCurrentExpressionType = ExpressionType.VISIBLE_IF;
    try {
      Script script = mLogicDefinition.getVisibleIf();
      AbstractPartInstance instance = mLogicDefinition.getInstanceForReuse();
      // In design mode or without a script everything is visible, except that a reused loop keeps
      // the old instance's visibility.
      if (script == null || script.isEmpty() || Root.getDesignMode()) {
        //no script: always visible
        //or: design mode: always visible
        if (mLoopNodeReused && instance != null) {
          return instance.isVisible();
        }
        return true;
      }
      //script dependency key
      ObjectIdentity scriptKey = ObjectIdentity.of(script, mLoopNode);
      Dependencies dependencies = mLogicDefinition.getCurrentDependencies();
      DependenciesCollector dependenciesCollector = null;
      if (dependencies != null) {
        // With a reused loop node the cached visibility is not trusted here, and the script is
        // always re-evaluated with fresh dependency collection.
        if (!mLoopNodeReused) {
          //no loop node reuse, check own dependencies
          DataChangesRecord changes = mLogicDefinition.getDataChangesRecord();
          if (instance != null && changes != null &&
                  !dependencies.interferes(scriptKey, changes, true)) {
            //nothing relevant changed: use the instance result and mark as valid
            DataValidator dataValidator = DataValidator.get();
            if (dataValidator != null) {
              dataValidator.enableValidationErrorsFor(scriptKey);
            }
            return instance.isVisible();
          }
        }
        //no reuse, collect new dependencies
        dependenciesCollector = new DependenciesCollector(scriptKey, dependencies);
        dependenciesCollector.start();
      }
      //re-evaluate expression
      try {
        result = evalExpression(script.getScript());
      } finally {
        if (dependenciesCollector != null) {
          dependenciesCollector.finish();
        }
      }
    } finally {
      // Cleared even on early returns so later ids fall back to the SCRIPT postfix.
      mCurrentExpressionType = null;
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private DataNode getLoopNodeFromInstance(AbstractPartInstance<?> instance) {
    if (instance == null) {
      return null;
    }
    for (DataNode node : instance.getData()) {
      if (node instanceof DataNodeRef && ((DataNodeRef) node).isLoopNode()) {
        DataNode result = ((DataNodeRef) node).getResolvedReference();
        if (result != null) {
          List<DataNode> siblings =
                  result.getParent().getChildrenByDef(result.getDefinition());
          if (!siblings.isEmpty()) {
            return siblings.get(0);
          }
        }
      }
    }
    return null;
  }

  /**
   * Runs the foreach expression, checking dependencies to referenced data nodes to allow skipping
   * the execution.
   * If data nodes have changed an execution is needed and dependencies are collected.
   *
   * @return Scripted data node of the foreach result, or null
   */
  private de.dorrevia.mtext.tonic.data.script.DataNode executeForEachCheckDependencies() {
    Dependencies dependencies = mLogicDefinition.getCurrentDependencies();
    DependenciesCollector dependenciesCollector = null;
    if (dependencies != null) {
      AbstractPartInstance instance = mLogicDefinition.getInstanceForReuse();
      DataChangesRecord changes = mLogicDefinition.getDataChangesRecord();
      //foreach script/scripted data node key
      Object key = mLogicDefinition.getForEach().getScriptObject();
      if (instance != null && changes != null && !dependencies.interferes(key, changes, true)) {
        DataNode node = getLoopNodeFromInstance(instance);
        if (node != null) {
          //nothing relevant changed: use the instance result and mark as valid
          DataValidator dataValidator = DataValidator.get();
          if (dataValidator != null) {
            dataValidator.enableValidationErrorsFor(key);
          }
          // Tells executeVisibleIf that the loop data came from the previous instance.
          mLoopNodeReused = true;
          return node.getScriptable();
        }
      }
      //no reuse, collect new dependencies
      dependenciesCollector = new DependenciesCollector(key, dependencies);
      dependenciesCollector.start();
    }

    try {
      //re-evaluate expression
      Object result = execute(new Expression<>(mForEachExpr, Object.class), null);
      // Only scripted data nodes are accepted; any other result, or a failed evaluation, which
      // defaults to null, yields no loop.
      if (result instanceof de.dorrevia.mtext.tonic.data.script.DataNode node) {
        // Records that the instance depends on this data node.
        node.addInstanceDependency();
        return node;
      }
    } finally {
      if (dependenciesCollector != null) {
        dependenciesCollector.finish();
      }
    }
    return null;
  }

  /**
   * Checks if the foreach expression evaluates to at least one entity.<br>
   * On success the loop node is set to the first entity of the expression result.
   *
   * @return True, if expression evaluates to a valid result. Otherwise false.
   */
  public boolean executeForEach() {
    boolean result;
    // No for-each: the element is treated as a single unlooped occurrence.
    if (Utils.isEmpty(mForEachExpr)) {
      return true;
    }

    DataNode loopNode = null;
    mCurrentExpressionType = ExpressionType.FOR_EACH;
    try {
      de.dorrevia.mtext.tonic.data.script.DataNode node = executeForEachCheckDependencies();
      // An empty result, with zero instances, leaves loopNode null, so executeForEach returns
      // false.
      if (node != null && node._instanceCount() > 0) {
        if (node instanceof de.dorrevia.mtext.tonic.data.script.DataNodeList) {
          // For a list, the loop walks the list's instances by index; for a single node, nextLoop
          // later gathers its siblings instead.
          mLoopList = (DataNodeList) ((de.dorrevia.mtext.tonic.data.script.DataNodeList) node).getNode();
          loopNode = mLoopList.getInstance(0);
        } else {
          loopNode = node.getNode();
        }
      }
      // Also called with null, which clears any previous loop node.
      setLoopNode(loopNode);
    } finally {
      mCurrentExpressionType = null;
    }

    result = loopNode != null;
    return result;
  }

  /**
   * Validates the current visible-if/for-each expressions.
   * A {@link LogicDefinition#getForEach} loop is not resolved here.
   *
   * @return Is it ok?
   */
  public boolean executeLogic() {
    // Visible-if runs only when for-each found something; the definition is called with the
    // outcome either way, including false.
    boolean visible = executeForEach();
    if (visible) {
      visible &= executeVisibleIf();
    }
    mLogicDefinition.createOrReuseInstance(this, visible);
    return visible;
  }

  public void clearLoopIndex() {
    // Does not clear mForEachResult; nextLoop empties it when a loop pass finishes.
    mLoopIndex = 0;
    mLoopNode = null;
    mLoopList = null;
    mLoopNodeReused = false;
  }

  public String getLoopNodeName() {
    return mLoopNodeName;
  }

  public String executeSwitch() {
    mCurrentExpressionType = ExpressionType.SWITCH;
    try {
      // Uses getInstance rather than getInstanceForReuse, and stores every freshly computed value
      // on it via setSwitchResult.
      AbstractPartInstance instance = mLogicDefinition.getInstance();
      Script switchScript = mLogicDefinition.getSwitch();
      if (switchScript != null) {
        String switchExpression = switchScript.getScript();
        if (Utils.isNotEmpty(switchExpression)) {
          Dependencies dependencies = mLogicDefinition.getCurrentDependencies();
          DependenciesCollector dependenciesCollector = null;
          if (dependencies != null) {
            DataChangesRecord changes = mLogicDefinition.getDataChangesRecord();
            // Unchanged dependencies return the switch result stored on the instance from an
            // earlier evaluation.
            if (changes != null && !dependencies.interferes(switchScript, changes, true)) {
              //nothing relevant changed: use the instance result and mark as valid
              DataValidator dataValidator = DataValidator.get();
              if (dataValidator != null) {
                dataValidator.enableValidationErrorsFor(switchScript);
              }
              return instance.getSwitchResult();
            }
            //dependencies changed: re-evaluate
            dependenciesCollector = new DependenciesCollector(switchScript, dependencies);
            dependenciesCollector.start();
          }
          try {
            String switchValue = executeString(switchExpression);
            instance.setSwitchResult(switchValue);
            return switchValue;
          } finally {
            if (dependenciesCollector != null) {
              dependenciesCollector.finish();
            }
          }
        }
      }
      // A missing or empty switch script stores and returns null.
      instance.setSwitchResult(null);
      return null;
    } finally {
      mCurrentExpressionType = null;
    }
  }

  public String executeCase() {
    mCurrentExpressionType = ExpressionType.CASE;
    try {
      Script caseScript = mLogicDefinition.getCase();
      // Null means the element has no case script; an existing case always yields a non-null value
      // on the reuse path below.
      if (caseScript == null) {
        return null;
      }
      String caseExpression = caseScript.getScript();
      if (!Utils.isNotEmpty(caseExpression)) {
        return null;
      }
      AbstractPartInstance instance = mLogicDefinition.getInstanceForReuse();
      Dependencies dependencies = mLogicDefinition.getCurrentDependencies();
      DependenciesCollector dependenciesCollector = null;
      if (dependencies != null) {
        DataChangesRecord changes = mLogicDefinition.getDataChangesRecord();
        if (instance != null && changes != null && !dependencies.interferes(caseScript, changes, true)) {
          //nothing relevant changed: use the instance result and mark as valid
          DataValidator dataValidator = DataValidator.get();
          if (dataValidator != null) {
            dataValidator.enableValidationErrorsFor(caseScript);
          }
          String caseResult = instance.getCaseResult();
          // A stored null is reported as "" so callers can tell an evaluated case apart from a
          // missing one.
          return (caseResult == null) ? "" : caseResult;
        }
        //dependencies changed: re-evaluate
        dependenciesCollector = new DependenciesCollector(caseScript, dependencies);
        dependenciesCollector.start();
      }
      try {
        // The fresh case result is returned but not stored on the instance here.
        return executeString(caseExpression);
      } finally {
        if (dependenciesCollector != null) {
          dependenciesCollector.finish();
        }
      }
    } finally {
      mCurrentExpressionType = null;
    }
  }

  public void initResolvedForEachDataNode(AbstractPart part, AbstractPartInstance instance) {
    // Resolves the part's for-each reference against the instance's data container and element.
    // The alias and instance index are kept on a loop-node reference with no parent. If resolution
    // fails, any earlier reference stays in place.
    if (part != null && part.getResolvedForEach() != null) {
      ResolvedForEach resolvedForEach = part.getResolvedForEach();
      DataNode node = instance.getDataContainer().resolveDataNodeReference(
              resolvedForEach.getRef().toString(), instance.getElement(), null,
              resolvedForEach.getRef().getType());
      if (node != null) {
        mResolvedForEachDataNodeRef = new DataNodeRef.Builder(null)
                .setLoopNode(true)
                .setName(resolvedForEach.getAlias())
                .setRef(resolvedForEach.getRef())
                .setResolvedReference(node)
                .setInstanceIndex(resolvedForEach.getIndex())
                .build();
      }
    }
  }
}
