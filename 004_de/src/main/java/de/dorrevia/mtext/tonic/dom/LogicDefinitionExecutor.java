/*
 * Evaluates the for-each, visible-if, switch and case scripts of a template element through
 * callbacks on a LogicDefinition supplied by the owner. Each evaluator sets mCurrentExpressionType
 * so that the script id carries the matching postfix. It then builds a fresh ExpressionContext
 * that holds the current loop variable, the system scriptable and whatever the definition adds.
 * When the definition exposes dependencies and a data-change record, an evaluator first asks
 * whether the recorded dependencies interfere with the changes; if they do not, it returns the
 * stored result of the reusable instance, otherwise it evaluates under a DependenciesCollector.
 * Loop state is kept across executeForEach, nextLoop and clearLoopIndex calls.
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
 * Class encapsulating the evaluation of expressions for logic definition objects
 * (like conditional elements, parts and document parts)
 */
public class LogicDefinitionExecutor {

	/**
	 * Callbacks the executor needs from its owner: the scripts, script ids and resource name, a
	 * hook to fill the expression context, and hooks to create or reuse the element instance. The
	 * default methods return null or do nothing, which turns off dependency tracking and result
	 * reuse for implementations that keep them.
	 */
	public interface LogicDefinition {

		public Script getVisibleIf();
		
		public ForEach getForEach();
		
		public Script getSwitch();
		
		public Script getCase();
		
		public void fillExpressionContext(ExpressionContext ctx);
		
		public DocumentName getScriptResourceName();
		
		/**
		 * generateScriptId passes null here and appends its own postfix; generateScriptIdWithParam
		 * passes its param through instead.
		 */
		public String getScriptId(String postfix);
		
		/**
		 * Instance from an earlier run; when it is non-null together with a change record, the
		 * evaluators may return its stored results instead of running scripts.
		 */
		default AbstractPartInstance getInstanceForReuse() {
			return null;
		}
		
		/**
		 * executeLogic calls this with the combined for-each and visible-if result, even when that
		 * is false; nextLoop calls it with true for each further visible iteration.
		 */
		public void createOrReuseInstance(LogicDefinitionExecutor def, boolean visibleResult);
		
		/**
		 * nextLoop calls this after it moves to the next loop node.
		 */
		public void resetChildIndex();
		
		/**
		 * Copied onto every context that execute and executeString build.
		 */
		public boolean isSkipFreezing();
		
		/**
		 * A null record disables the reuse shortcut in every evaluator.
		 */
		default DataChangesRecord getDataChangesRecord() {
			return null;
		}
		
		/**
		 * With null, no DependenciesCollector is started and every script is evaluated.
		 */
		default Dependencies getCurrentDependencies() {
			return null;
		}
		
		/**
		 * executeSwitch reads and stores the switch result through this instance.
		 */
		default AbstractPartInstance getInstance() {
			return null;
		}
		
		default void setForcedSelected() {
		}
	}


	
	
	/**
	 * Enum định nghĩa các loại ExpressionType cho logic definition.
	 */
	protected enum ExpressionType {
		/**
		 * Selects the postfix in generateScriptId; while the field holds null, the generic SCRIPT
		 * postfix is used.
		 */
		VISIBLE_IF, VISIBLE_IF_MARKER, FOR_EACH, SWITCH, CASE
	}

	
	/**
	 * One postfix per expression type. DATA_URI is not tied to a type and is appended only in
	 * getDataUriExpressionContext.
	 */
	private static final ScriptIdPostfix VISIBLE_IF_ID_POSTFIX = ScriptIdPostfix.VISIBLE_IF;
	private static final ScriptIdPostfix VISIBLE_IF_MARKER_ID_POSTFIX = ScriptIdPostfix.VISIBLE_IF_MARKER;
	private static final ScriptIdPostfix FOR_EACH_ID_POSTFIX = ScriptIdPostfix.FOR_EACH;
	private static final ScriptIdPostfix DATA_URI_ID_POSTFIX = ScriptIdPostfix.DATA_URI;
	private static final ScriptIdPostfix SWITCH_ID_POSTFIX = ScriptIdPostfix.SWITCH;
	private static final ScriptIdPostfix CASE_ID_POSTFIX = ScriptIdPostfix.CASE;
	
	
	/**
	 * Each execute method sets this on entry and clears it in a finally block, so script ids built
	 * afterwards do not carry a stale postfix.
	 */
	protected ExpressionType mCurrentExpressionType;
	private final LogicDefinition mLogicDefinition;
	/**
	 * Node of the current iteration, exposed to scripts as "$" + mLoopNodeName; null when the
	 * for-each found nothing or the loop is exhausted.
	 */
	private DataNode mLoopNode;
	private String mLoopNodeName;
	/**
	 * Index into mLoopList or mForEachResult; nextLoop increments it and clearLoopIndex resets it
	 * to 0.
	 */
	private int mLoopIndex;
	/**
	 * Set only when the for-each result is a list; otherwise nextLoop walks mForEachResult.
	 */
	private DataNodeList mLoopList;
	private String mForEachExpr;
	private SystemScriptable.SystemPropertiesAccessListener mDestinationListener;
	/**
	 * Ensures mForEachResult is filled once per pass through nextLoop; it is reset together with
	 * the list when the loop ends.
	 */
	private boolean mForEachResultLoaded = false;
	/**
	 * Built by initResolvedForEachDataNode; addLoopNodeRef uses it only while mLoopNode is null.
	 */
	private DataNodeRef mResolvedForEachDataNodeRef;
	private List<DataNode> mForEachResult = new ArrayList<DataNode>();
	/**
	 * True when executeForEachCheckDependencies took the loop node from the reused instance.
	 * executeVisibleIf then returns that instance's visibility for an empty condition, and it
	 * skips its own reuse check for a real condition.
	 */
	private boolean mLoopNodeReused;
	
	/**
	 * Only the for-each script and alias are read here. A missing or empty alias leaves
	 * mLoopNodeName null, so setLoopNode later takes the name of the first loop node.
	 */
	public LogicDefinitionExecutor(LogicDefinition logicDefinition, SystemScriptable.SystemPropertiesAccessListener destinationListener) {
		mLogicDefinition = logicDefinition;
		mDestinationListener = destinationListener;
		if(mLogicDefinition.getForEach() != null) {
			mForEachExpr = mLogicDefinition.getForEach().getScript();
			String loopVariable = mLogicDefinition.getForEach().getAlias();
			if(loopVariable != null && !loopVariable.isEmpty()) {
				setLoopNodeName(loopVariable);
			} 
		}
	}

	protected boolean evalExpression(String expression) {
		// The false default goes to ExpressionUtil; null or any non-Boolean result counts as
		// false, because only Boolean.TRUE passes the equals check.
		Object result = execute(new Expression<>(expression, Boolean.class), false);
		return result == null ? false : Boolean.TRUE.equals(result);
	}
	
	/**
	 * Thực thi biểu thức với kiểu T.
	 * 
	 * @param <T>        kiểu dữ liệu trả về
	 * @param expression biểu thức cần thực thi
	 * @param defValue   giá trị mặc định
	 * @return kết quả thực thi
	 */
	private <T> T execute(Expression<T> expression, T defValue) {
		// A new context is built per call, so the loop variable and the script id reflect the
		// executor's state at this moment.
		ExpressionContext expressionCtx = getExpressionContext();
		expressionCtx.setSkipFreezing(mLogicDefinition.isSkipFreezing());
		return ExpressionUtil.execute(expression, expressionCtx, defValue);
	}
	
	/**
	 * Thực thi biểu thức chuỗi.
	 * 
	 * @param expressionStr biểu thức chuỗi
	 * @return chuỗi kết quả
	 */
	private String executeString(String expressionStr) {
		// Same setup as execute, but the script runs as a string expression and the result is a
		// String.
		ExpressionContext expressionCtx = getExpressionContext();
		expressionCtx.setSkipFreezing(mLogicDefinition.isSkipFreezing());
		return ExpressionUtil.executeStringExpresion(expressionStr, expressionCtx);
	}
	
	/**
	 * Tạo và cấu hình ExpressionContext.
	 * 
	 * @return ExpressionContext
	 */
	private ExpressionContext getExpressionContext() {
		// The id depends on mCurrentExpressionType, so this must run while the calling evaluator
		// has the type set.
		final String id = generateScriptId();
		ExpressionContext expressionCtx = createExpressionContext(id);
		// The definition fills the context after the loop reference, script id and system
		// scriptable are already in place.
		mLogicDefinition.fillExpressionContext(expressionCtx);
		return expressionCtx;
	}
	
	/**
	 * Tạo ExpressionContext với scriptId.
	 * 
	 * @param id scriptId
	 * @return ExpressionContext
	 */
	private ExpressionContext createExpressionContext(String id) {
		ExpressionContext expressionCtx = new ExpressionContext();
		addLoopNodeRef(expressionCtx);
		expressionCtx.setScriptID(id);
		SystemScriptable.addSystemScriptable(expressionCtx, mDestinationListener);
		return expressionCtx;
	}
	
	/**
	 * Tạo ExpressionContext cho DATA_URI.
	 * 
	 * @param id scriptId
	 * @return ExpressionContext
	 */
	ExpressionContext getDataUriExpressionContext(String id) {
		// The DATA_URI postfix is appended to the caller's id before it goes through the
		// generator, so the context gets its own id instead of the one from
		// mCurrentExpressionType.
		final String dataUriId = generateScriptId(id + DATA_URI_ID_POSTFIX);
		return createExpressionContext(dataUriId);
	}
	
	/**
	 * Thêm loop node ref vào expression context.
	 * 
	 * @param expressionCtx ExpressionContext
	 */
	public void addLoopNodeRef(ExpressionContext expressionCtx) {
		// The current loop node takes precedence; the resolved for-each reference is exposed only
		// while no loop node is set. Names get a "$" prefix, so an alias "$row", stored as "row",
		// is exposed again as "$row".
		if(mLoopNode != null) {
			final DataNodeRef loopNodeRef = buildLoopNodeRef(null);
			expressionCtx.addScriptable("$" + mLoopNodeName, loopNodeRef.getScriptable());
		} else if(mResolvedForEachDataNodeRef != null) {
			expressionCtx.addScriptable("$" + mResolvedForEachDataNodeRef.getName(), mResolvedForEachDataNodeRef.getScriptable());
		}
	}
	
	/**
	 * Thêm loop node ref vào data container.
	 * 
	 * @param parentDataContainer DataContainer
	 */
	public void addLoopNodeRef(DataContainer parentDataContainer) {
		// Unlike the context variant, this has no fallback to the resolved for-each reference, and
		// the returned reference is not kept.
		if(mLoopNode != null) {
			// no need to do resolve: the reference will refer to the resolved data node directly
			buildLoopNodeRef(parentDataContainer);
		}		
	}

	/**
	 * Xây dựng loop node ref.
	 * 
	 * @param parent DataNodeParent
	 * @return DataNodeRef
	 */
	public DataNodeRef buildLoopNodeRef(DataNodeParent parent) {
		// The loop-node flag is what getLoopNodeFromInstance later searches for in an instance's
		// data.
		return new DataNodeRef.Builder(parent)
				.setLoopNode(true).setName(mLoopNodeName)
				.setResolvedReference(mLoopNode)
				.build();
	}

	/**
	 * Đặt tên loop node.
	 * 
	 * @param loopNodeName tên loop node
	 */
	private void setLoopNodeName(String loopNodeName) {
		// Strips one leading "$", for example "$row" becomes "row".
		if(loopNodeName.startsWith("$")) {
			loopNodeName = loopNodeName.substring(1);
		}
		mLoopNodeName = loopNodeName;
	}
	
	/**
	 * Đặt loop node.
	 * 
	 * @param node DataNode
	 */
	void setLoopNode(DataNode node) {
		mLoopNode = node;
		// An explicit alias wins. Otherwise the first non-null node names the variable, and that
		// name persists, because clearLoopIndex leaves it untouched.
		if(mLoopNode != null && mLoopNodeName == null) {
			mLoopNodeName = mLoopNode.getName();
		}
	}


	/**
	 * Sinh scriptId.
	 * 
	 * @return scriptId
	 */
	public String generateScriptId() {
		ScriptIdPostfix scriptIdPostfix = ScriptIdPostfix.SCRIPT;
		if (mCurrentExpressionType != null) {
			switch (mCurrentExpressionType) {
			case VISIBLE_IF:
				scriptIdPostfix = VISIBLE_IF_ID_POSTFIX; 
				break;
			case VISIBLE_IF_MARKER:
				scriptIdPostfix = VISIBLE_IF_MARKER_ID_POSTFIX; 
				break;
			case FOR_EACH:
				scriptIdPostfix = FOR_EACH_ID_POSTFIX; 
				break;
			case SWITCH:
				scriptIdPostfix = SWITCH_ID_POSTFIX;
				break;
			case CASE:
				scriptIdPostfix = CASE_ID_POSTFIX;
				break;
			}
		}
		// The definition's id (asked with a null param) plus the type postfix, made unique per
		// script resource by the registered ScriptIdGenerator.
		final String prefixedId = mLogicDefinition.getScriptId(null) + scriptIdPostfix.getPostfix();
		return generateScriptId(prefixedId);
	}
	
	/**
	 * Sinh scriptId với param.
	 * 
	 * @param param param
	 * @return scriptId
	 */
	public String generateScriptIdWithParam(String param) {
		final String prefixedId = mLogicDefinition.getScriptId(param);
		return generateScriptId(prefixedId);
	}

	/**
	 * Sinh scriptId từ prefixedId.
	 * 
	 * @param prefixId prefix id
	 * @return scriptId
	 */
	private String generateScriptId(String prefixId) {
		DocumentName scriptResourceName = mLogicDefinition.getScriptResourceName();
		// The generator is looked up in the service registry on every call.
		ScriptIdGenerator scriptIdGenerator = ServiceRegistry.getInstance().getService(ScriptIdGenerator.class);
		return scriptIdGenerator.generateScriptId(scriptResourceName, prefixId);
	}

	/**
	 * Nhảy sang vòng lặp tiếp theo.
	 * 
	 * @return true nếu có loop tiếp theo
	 */
	public boolean nextLoop() {
		// Advances only when a loop node exists; mLoopNode is still the first node here, because
		// executeForEach set it at index 0.
		if(mLoopNode != null) {
			if(!mForEachResultLoaded) {
				// On the first advance the first node and its same-definition siblings are cached,
				// so later indexes read from the cache.
				loadForEachResult(mLoopNode);
				mForEachResultLoaded = true;
			}
			// Index 0 was consumed by executeForEach, so the first call moves to index 1.
			mLoopIndex++;
			if(mLoopList != null) {
				mLoopNode = mLoopList.getInstance(mLoopIndex);
			} else {
				// check if for each is a single value (e.g. one data node container or something) or a collection/list
				// in this case we only get the value for the first index, and when being at an index > 0, the data node will be null (-> no more loops)
				mLoopNode = mLoopIndex < mForEachResult.size() ? mForEachResult.get(mLoopIndex) : null;
			}
			mLogicDefinition.resetChildIndex();
		}
		
		// execute until any visible if result is true 
		if(mLoopNode != null) {
			// Iterations whose visible-if is false are skipped by recursing, so a single call can
			// pass over several indexes before it returns true.
			final boolean visibleIfResult = executeVisibleIf();
			if(visibleIfResult) {
				mLogicDefinition.createOrReuseInstance(this, visibleIfResult);
				// mark this logic definition as selected
				mLogicDefinition.setForcedSelected();
				return true;
			} else {
				return nextLoop();
			}
		} 
		
		// reset for next execution
		mForEachResultLoaded = false;
		// Reached when the loop is exhausted or never had a node; only the cache is reset, so
		// mLoopIndex stays as it is until clearLoopIndex runs.
		mForEachResult.clear();
		return false;
	}
	
	private void loadForEachResult(DataNode dataNode) {
		loadForEachResult(dataNode, true);
	}

	/**
	 * A reference is replaced by its resolved node, which is loaded with its own siblings;
	 * afterwards the reference's siblings are loaded as well. Siblings are loaded without
	 * recursion into their own siblings.
	 */
	private void loadForEachResult(DataNode dataNode, boolean loadSiblings) {
		if(dataNode != null) {
			if(dataNode instanceof DataNodeRef) {
				final DataNode resolvedReference = ((DataNodeRef)dataNode).getResolvedReference();
				if(resolvedReference != null) {
					loadForEachResult(resolvedReference);
				}
			} else {
				mForEachResult.add(dataNode);
			}
			if(loadSiblings) {
				// Siblings are the parent's children with the same definition; index 0 is skipped.
				final List<DataNode> siblings = dataNode.getParent().getChildrenByDef(dataNode.getDefinition());
				for(int i = 1; i < siblings.size(); i++) {
					loadForEachResult(siblings.get(i), false);
				}
			}
		}
	}

	/**
	 * Thực thi condition VISIBLE_IF.
	 * 
	 * @return true nếu visible
	 */
	public boolean executeVisibleIf() {
		// Sets the postfix type for the script id; the outer finally block clears it again.
		mCurrentExpressionType = ExpressionType.VISIBLE_IF;
		try {
			final Script condition = mLogicDefinition.getVisibleIf();
			final AbstractPartInstance<?> instanceForReuse = mLogicDefinition.getInstanceForReuse();
			// A missing or empty condition, or design mode, counts as visible, unless the loop
			// node came from a reused instance; then that instance's earlier visibility is kept.
			if ((condition == null) || condition.isEmpty() || Root.getDesignMode()) {
				if(mLoopNodeReused && instanceForReuse != null) {
					return instanceForReuse.isVisible();
				}
				return true;
			}
			
			// Pairs the condition with the current loop node, so dependencies are recorded
			// separately for each iteration.
			final ObjectIdentity key = ObjectIdentity.of(condition, mLoopNode);
			Dependencies currentDependencies = mLogicDefinition.getCurrentDependencies();
			DependenciesCollector dependenciesCollector = null;
			if(currentDependencies != null) {
				
				if(!mLoopNodeReused) {
					DataChangesRecord changes = mLogicDefinition.getDataChangesRecord();

					if(instanceForReuse != null && changes != null) {
						// reuse instance if no dependency can be found to data that has changed
						if(!currentDependencies.interferes(key, changes, true)) {
							final DataValidator dv = DataValidator.get();
							if(dv != null) {
								dv.enableValidationErrorsFor(key);
							}
							return instanceForReuse.isVisible();
						}
					}
				}
				// Records what the evaluation reads under the key; the finally block finishes the
				// collection even when the script throws.
				dependenciesCollector = new DependenciesCollector(key, currentDependencies);
				dependenciesCollector.start();
			}
			try {
				return evalExpression(condition.getScript());
			} finally {
				if(dependenciesCollector != null) {
					dependenciesCollector.finish();
				}
			}
		} finally {
			mCurrentExpressionType = null;
		}
	}

	/**
	 * Finds the loop-node reference in the instance data and returns the first node that shares
	 * its definition under the same parent, that is, the start of the iteration and not the node
	 * of this instance. Returns null if nothing matches.
	 */
	private DataNode getLoopNodeFromInstance(AbstractPartInstance<?> instance) {
		if(instance == null) {
			return null;
		}
		for(DataNode dataNode: instance.getData()) {
			if(dataNode instanceof DataNodeRef && ((DataNodeRef)dataNode).isLoopNode()) {
				DataNode resolvedReference = ((DataNodeRef)dataNode).getResolvedReference();
				if(resolvedReference != null) {
					List<DataNode> siblings = resolvedReference.getParent().getChildrenByDef(resolvedReference.getDefinition());
					if(!siblings.isEmpty()) {
						return siblings.get(0);
					}
				}
			}
		}
		return null;
	}

	private de.dorrevia.mtext.tonic.data.script.DataNode executeForEachCheckDependencies() {
		de.dorrevia.mtext.tonic.data.script.DataNode dataNode;
		Dependencies currentDependencies = mLogicDefinition.getCurrentDependencies();
		DependenciesCollector dependenciesCollector = null;
		if(currentDependencies != null) {
			final AbstractPartInstance<?> instance = mLogicDefinition.getInstanceForReuse();
			DataChangesRecord changes = mLogicDefinition.getDataChangesRecord();
			// Here the key is the for-each script object alone, not paired with a loop node as in
			// executeVisibleIf.
			final Object key = mLogicDefinition.getForEach().getScriptObject();
			
			if(instance != null && changes != null) {
				// reuse data instance for loop node if no dependency can be found to data that has changed
				if(!currentDependencies.interferes(key, changes, true)) {
					final DataNode loopNode = getLoopNodeFromInstance(instance);
					if(loopNode != null) {
						final DataValidator dv = DataValidator.get();
						if(dv != null) {
							dv.enableValidationErrorsFor(key);
						}
						mLoopNodeReused = true;
						// The first node's scriptable is returned, so executeForEach handles it
						// like a freshly evaluated result.
						return loopNode.getScriptable();
					}
				}
			}

			
			
			// must evaluate 	
			dependenciesCollector = new DependenciesCollector(key, currentDependencies);
			dependenciesCollector.start();
		}
		try {
			final Object result = execute(new Expression<>(mForEachExpr, Object.class), null);
			// A null result or any result that is not a script DataNode means nothing to loop
			// over.
			if (!(result instanceof de.dorrevia.mtext.tonic.data.script.DataNode)) {
				return null;
			}
			
			dataNode = (de.dorrevia.mtext.tonic.data.script.DataNode)result;
			dataNode.addInstanceDependency();
		} finally {
			if(dependenciesCollector != null) {
				dependenciesCollector.finish();
			}
		}
		return dataNode;
	}

	/**
	 * Thực thi FOR_EACH.
	 * 
	 * @return true nếu có loop node
	 */
	public boolean executeForEach() {
		// Without a for-each script the element counts as present and the loop node is not
		// touched.
		if (Utils.isEmpty(mForEachExpr)) {
			return true;
		}

		DataNode loopNode = null;
		mCurrentExpressionType = ExpressionType.FOR_EACH;
		try {
			final de.dorrevia.mtext.tonic.data.script.DataNode dataNode = executeForEachCheckDependencies();
			if (dataNode != null) {
				// With zero instances the loop node stays null and the method returns false.
				final int instanceCount = dataNode._instanceCount();
				if (instanceCount > 0) {
					if (dataNode instanceof de.dorrevia.mtext.tonic.data.script.DataNodeList) {
						// A list is kept, so nextLoop can index into it; its first element starts
						// the loop.
						mLoopList = (DataNodeList) (((de.dorrevia.mtext.tonic.data.script.DataNodeList) dataNode).getNode());
						loopNode = mLoopList.getInstance(0);
					} else {
						// For a single node nextLoop later walks mForEachResult instead of a list.
						loopNode = dataNode.getNode();
					}
				}
			}
			// This also runs with null, so a node from an earlier pass does not linger.
			setLoopNode(loopNode);
		} finally {
			mCurrentExpressionType = null;
		}
		if (loopNode != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Thực thi logic definition: foreach + visibleif
	 * @return True nếu logic definition true.
	 */
	public boolean executeLogic() {
		// Visible-if is evaluated only when the for-each yields a node, or when there is no
		// for-each script at all.
		boolean visible = executeForEach();
		if (visible) {
			visible &= executeVisibleIf();
		}
		// The instance callback runs for a false result too.
		mLogicDefinition.createOrReuseInstance(this, visible);
		return visible;
	}
	
	/**
	 * Must run before a new pass, because nextLoop never resets the index or the node. The loop
	 * name and the resolved for-each reference are kept.
	 */
	public void clearLoopIndex() {
		mLoopIndex = 0;
		mLoopNode = null;
		mLoopList = null;
		mLoopNodeReused = false;
	}

	public String getLoopNodeName() {
		return mLoopNodeName;
	}

	/**
	 * Thực thi SWITCH.
	 * 
	 * @return kết quả switch
	 */
	public String executeSwitch() {
		// Sets the postfix type for the script id; the finally block clears it again.
		mCurrentExpressionType = ExpressionType.SWITCH;
		// Xử lý switch
		try {
			String result = null;
			final AbstractPartInstance<?> instance = mLogicDefinition.getInstance();
			final Script switchExpr = mLogicDefinition.getSwitch();
			if (switchExpr != null) {
				String expressionContent;
				if (Utils.isNotEmpty(expressionContent = switchExpr.getScript())) {
					Dependencies currentDependencies = mLogicDefinition.getCurrentDependencies();
					DependenciesCollector dependenciesCollector = null;
					if(currentDependencies != null) {
						DataChangesRecord changes = mLogicDefinition.getDataChangesRecord();
						if (changes != null) {
							if (!currentDependencies.interferes(switchExpr, changes, true)) {
								final DataValidator dv = DataValidator.get();
								if(dv != null) {
									dv.enableValidationErrorsFor(switchExpr);
								}
								// No interfering change, so the switch result stored on the
								// instance by an earlier evaluation is returned.
								return instance.getSwitchResult();
							}			
						}
						
						// must evaluate 
						
						dependenciesCollector = new DependenciesCollector(switchExpr, currentDependencies);
						dependenciesCollector.start();
					}
					
					try {
						result = executeString(expressionContent);
						// The result is stored so a later run without interfering changes can
						// return it.
						instance.setSwitchResult(result);
						return result;
					} finally {
						if(dependenciesCollector != null) {
							dependenciesCollector.finish();
						}
					}
				} 
			}
			// A missing or empty switch script clears the stored result and returns null.
			instance.setSwitchResult(null);
		} finally {
			mCurrentExpressionType = null;
		}
		return null;
	}

	/**
	 * Thực thi CASE.
	 * 
	 * @return kết quả case
	 */
	public String executeCase() {
		// Sets the postfix type for the script id; the outer finally block clears it again.
		mCurrentExpressionType = ExpressionType.CASE;
		try {
			final Script caseExpr = mLogicDefinition.getCase();
			if (caseExpr == null) {
				return null;
			}

			String expressionContent;
			// A missing or empty case script returns null without looking at any instance.
			if (!Utils.isNotEmpty(expressionContent = caseExpr.getScript())) {
				return null;
			}
			
			final AbstractPartInstance<?> instance = mLogicDefinition.getInstanceForReuse();
			Dependencies currentDependencies = mLogicDefinition.getCurrentDependencies();
			DependenciesCollector dependenciesCollector = null;
			if(currentDependencies != null) {
				DataChangesRecord changes = mLogicDefinition.getDataChangesRecord();
				if (instance != null && changes != null) {
					if (!currentDependencies.interferes(caseExpr, changes, true)) {
						final DataValidator dv = DataValidator.get();
						if(dv != null) {
							dv.enableValidationErrorsFor(caseExpr);
						}
						final String result = instance.getCaseResult();
						// On the reuse path a stored null becomes "", so this path returns a
						// non-null string.
						return result == null ? "" : result;
					}			
				}
				
				// must evaluate 
				
				dependenciesCollector = new DependenciesCollector(caseExpr, currentDependencies);
				dependenciesCollector.start();
			}
			try {
				// Unlike executeSwitch, the case result is not stored on the instance here.
				return executeString(expressionContent);
			} finally {
				if(dependenciesCollector != null) {
					dependenciesCollector.finish();
				}
			}
		} finally {
			mCurrentExpressionType = null;
		}
	}

	/**
	 * Khởi tạo resolved for each data node.
	 * 
	 * @param part     AbstractPart
	 * @param instance AbstractPartInstance
	 */
	public void initResolvedForEachDataNode(AbstractPart part, AbstractPartInstance<?> instance) {
		// The reference is resolved against the instance's data container, with the instance
		// element as context; if it does not resolve, the field is left as it was.
		if(part != null && part.getResolvedForEach() != null) {
			ResolvedForEach resolvedForEach = part.getResolvedForEach();
			DataNode resolved = instance.getDataContainer().resolveDataNodeReference(
							resolvedForEach.getRef().toString(), instance.getElement(), null, resolvedForEach.getRef().getType());
			if(resolved != null) {
				// The alias is used unchanged as the name; addLoopNodeRef adds the "$" when it
				// exposes the reference to scripts.
				mResolvedForEachDataNodeRef = new DataNodeRef.Builder(null)
						.setLoopNode(true)
						.setName(resolvedForEach.getAlias())
						.setRef(resolvedForEach.getRef())
						.setResolvedReference(resolved)
						.setInstanceIndex(resolvedForEach.getIndex())
						.build();
			}
		}
	}
}
