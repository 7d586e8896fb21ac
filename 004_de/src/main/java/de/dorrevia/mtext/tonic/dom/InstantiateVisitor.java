/*
 * Builds or updates the tree of part instances for a document by walking its element tree, one
 * part at a time. For each part it evaluates the ForEach, Case/Switch and VisibleIf logic and then
 * creates a new instance or reuses one from the previous run. A tree of PartInfo objects mirrors
 * the parts being visited, and mCurrentPart is the cursor into it: partStart moves the cursor down
 * to a child, and partEnd either returns LOOP for the next loop instance or moves back up to the
 * parent. Whether a part must be recomputed is decided from the Change passed in, the stored
 * resource hashes and the system values read in the previous run. When published data changed
 * during a pass, visitRootEnd resets the state and returns LOOP, allowing at most 100 extra
 * passes. Contexts pushed onto the ContextRegistry and the scope stacks are popped by the matching
 * end handler, so every start/end pair must stay balanced.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataException;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.DataSource;
import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.DesignModeContext;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.data.PlatformProvider;
import de.dorrevia.mtext.tonic.data.ResolvedParam;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptIdGenerator;
import de.dorrevia.mtext.tonic.data.constant.ConstantDataLoader;
import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.DocumentNameContext;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScopeScriptable;
import de.dorrevia.mtext.tonic.data.script.RegressionTestContext;
import de.dorrevia.mtext.tonic.data.script.SystemEnvironmentPropertiesContext;
import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.data.script.SystemScriptableDestinationContext;
import de.dorrevia.mtext.tonic.data.script.SystemScriptableDocumentNameContext;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataChange;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataChangeContext;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataChangesRecord;
import de.dorrevia.mtext.tonic.data.script.dependencies.Dependencies;
import de.dorrevia.mtext.tonic.data.script.dependencies.PublishedDataChange;
import de.dorrevia.mtext.tonic.data.utils.DataUtils;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.InfinityLoopException;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.extensions.Extension;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerLogicManager;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.dom.part.LanguageDependencies;
import de.dorrevia.mtext.tonic.dom.part.OutputSettingsInstancesHolder;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.ResolvedForEach;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.ReferencedResourceContext;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ParentContext;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Visitor to instantiate the document model
 */
public class InstantiateVisitor extends DOMVisitorAdapter
{
	/**
	 * State for one part during a visit. It holds the instance currently produced for the part,
	 * the old instances that may be reused, cached Switch/Case values and the last VisibleIf/Case
	 * results among the children. Child infos are cached in mChildPartInfos and reset whenever
	 * they are visited again, so one PartInfo serves every loop round and every published-data
	 * pass.
	 */
	@SuppressWarnings("PMD.LinguisticNaming")
	class PartInfo implements LogicDefinitionExecutor.LogicDefinition
	{
		/**
		 * Info of the enclosing level. It is null for the two top-level constructors, and
		 * checkNeedRecompute and searchInstancesForReuse stop early in that case.
		 */
		private final PartInfo mParent;
		private final AbstractPart<?,?,?> mPart;
		private static final String ELSE_EXPRESSION = "else";
		/**
		 * Set in the constructor and only ORed in reset, so once true it stays true for the
		 * lifetime of this PartInfo.
		 */
		private boolean mNeedRecompute;
		protected final LogicDefinitionExecutor mLogicDefinitionExecutor;
		/**
		 * Position given to the next child instance through setPartIndex. partEnd advances it
		 * after each child part ends, and reset/resetChildIndex clear it.
		 */
		int mChildIndex;
		/**
		 * Instance most recently created or reused for this part; for top-level infos it is the
		 * Root or the given parent instance. Child infos read it as their parent through
		 * mParent.mInstanceParent.
		 */
		private AbstractPartInstanceParent mInstanceParent;
		final Map<AbstractPart, PartInfo> mChildPartInfos = new HashMap<>();
		/**
		 * Old instances of this part whose parent is the parent level's current instance, consumed
		 * in order through mReusedInstanceIndex. Newly built invisible instances are appended as
		 * well.
		 */
		private final List<AbstractPartInstance> mInstancesForReuse = new ArrayList<>();
		final PartInstanceIndex mPartInstanceIndex;
		/**
		 * Last VisibleIf result among this part's children, read by an "else" sibling.
		 */
		private InstantiateVisitor.PartInfo.ExpressionVisibleIfResults mExpressionVisibleIfResults;
		/**
		 * Last Switch/Case result stored at this level, read by "else" Case branches.
		 */
		private InstantiateVisitor.PartInfo.ExpressionSwitchResults mExpressionSwitchResults;
		/**
		 * Only set on the level built from a Root; child infos read the parent's array to add
		 * template parameters.
		 */
		private DataSource[] mTemplateParams;
		private int mReusedInstanceIndex;
		/**
		 * Instances actually reused in the current round; hideUnreusedInstances hides every other
		 * candidate.
		 */
		private final Set<AbstractPartInstance> mReusedInstances = new HashSet<>();
		private List<AbstractPartInstance> mOldInstances;
		/**
		 * Counts the instances created or reused. copyLocalDataNodes uses it modulo the parallel
		 * part's instance count.
		 */
		private int mPartInstanceCount;
		private boolean mIsSelectedInSelector = true;
		private String mSwitchValue;
		private String mCaseValue;
		private boolean mPublishedDataAccessed;
		/**
		 * Set to true by resetForNextInstantiateIteration and consumed by checkFirstVisit.
		 */
		private boolean mFirstVisit;
		/**
		 * Once set, needRecompute returns true for the rest of this PartInfo's life.
		 */
		private boolean mProducedValidationError;


		PartInfo(PartInfo parent, AbstractPart part, PartInstanceIndex partInstanceIndex, boolean forceNeedRecompute)
		{
			mParent = parent;
			mPart = part;
			mPartInstanceIndex = partInstanceIndex;

			// The root part instance is handed over as the system-properties access listener; an
			// info without a part gets null.
			mLogicDefinitionExecutor = createLogicDefinitionExecutor(mPart != null ? mPart.getRoot().getRootPartInstance() : null);

			// Must run before checkNeedRecompute, because that check reads mOldInstances, which
			// this call fills.
			searchInstancesForReuse();

			// For the info built from a Root, checkNeedRecompute returns false because there is no
			// parent, so the forced flag alone decides; every child then sees
			// mParent.mNeedRecompute.
			mNeedRecompute = forceNeedRecompute || checkNeedRecompute();

			initResolvedForEachDataNode();
		}

		/**
		 * Binds the part's resolved ForEach data node against the parent's current instance.
		 * Top-level infos have no parent instance to bind to, so they are skipped.
		 */
		private void initResolvedForEachDataNode()
		{
			if (mPart != null && mParent != null)
			{
				mLogicDefinitionExecutor.initResolvedForEachDataNode(mPart, mParent.getInstance());
			}
		}

		/**
		 * Factory hook, so a subclass can supply its own executor.
		 */
		protected LogicDefinitionExecutor createLogicDefinitionExecutor(SystemScriptable.SystemPropertiesAccessListener destinationListener)
		{
			return new LogicDefinitionExecutor(this, destinationListener);
		}

		/**
		 * Checks if necessary to recompute the logic and creates/reuses instances
		 * for the current part.
		 */
		protected boolean checkNeedRecompute()
		{
			// not relevant on frozen documents
			if ( mFrozen )
				return false;

			// the top level PartInfo has no part of its own
			if ( mParent == null )
				return false;

			// if the parent part needs recompute, the children need it too
			if ( mParent.mNeedRecompute )
				return true;

			// if the root part instance was marked as needing recompute children, then we need recompute the nested
			if ( mNeedRecomputeRootPartInstanceChildren )
				return true;

			// if the last processing changed the published data, then we have to recompute the part if accessed published data
			boolean needResetPublished = isNeedResetPublished();
			// mPublishedDataAccessed survives resets because the PartInfo is reused, so a part
			// that read published data in an earlier pass is recomputed once the published data
			// has to be reset.
			if ( needResetPublished && mPublishedDataAccessed )
				return true;

			// The selector-change and restart checks apply only when no published reset is
			// pending.
			if (!needResetPublished && mChange.isChangedSelectedInSelector(mPart))
				return true;

			// On a restart, a part is recomputed if it had a pending load itself, or if it is an
			// "else" branch whose preceding true sibling had one.
			if (!needResetPublished && mChange.isRestarted() && (mChange.hadPendingLoads(mPart) || checkElsePendingLoads(mPart)))
				return true;

			// if no old instances are available, then we must recompute
			if ( mOldInstances != null )
			{
				// An empty old-instance list means nothing can be reused.
				if ( mOldInstances.isEmpty() )
					return true;
			}
			else
			{
				// A null list is treated like an empty one: recompute.
				return true;
			}

			// if there are published data (before reset) and was changed
			if ( needResetPublished || mHadAnyPublishedData )
			{
				// check if published data was used - always recompute then
				for ( AbstractPartInstance instance: mOldInstances )
				{
					// When published data exists or is being reset, any old instance that read it
					// forces a recompute.
					if ( instance.isPublishedDataAccessed() )
						return true;
				}
			}


			// resource hashes and accessed system values are stored on the RootPartInstance
			AbstractPartInstance firstInstance = mOldInstances.get(0);
			// Only a root part instance carries the stored hashes and system values, so any other
			// part stops here and is reused.
			if ( !(firstInstance instanceof RootPartInstance rootPartInstance) )
			{
				// no root part instance, no further checks
				return false;
			}

			Set<String> storedResourceHashes = rootPartInstance.getResourceHashes();
			// When getResourceHashes yields null, compareHashes returns false, so a missing loader
			// also forces a recompute.
			if ( storedResourceHashes == null || !compareHashes(getResourceHashes(), storedResourceHashes) )
			{
				return true;
			}

			// The |= operator evaluates every check instead of stopping at the first that reports
			// a change.
			boolean result = checkNeedRecomputeOnJvm(rootPartInstance);
			result |= checkNeedRecomputeSystemDestination(rootPartInstance);
			result |= checkNeedRecomputeRegressionTest(rootPartInstance);
			result |= checkNeedRecomputeCurrentUser(rootPartInstance);
			result |= checkNeedRecomputeDocumentName(rootPartInstance);
			result |= checkNeedRecomputeEnvironmentProperties(rootPartInstance);
			return result;
		}

		/**
		 * A validation error raised while this part was computed forces a recompute even when the
		 * structural checks found nothing.
		 */
		public boolean needRecompute()
		{
			return mNeedRecompute || mProducedValidationError;
		}

		/**
		 * Checks the "else" VisibleIf and the "else" Case separately. In both cases it looks at
		 * the sibling result stored on the parent level.
		 */
		private boolean checkElsePendingLoads( AbstractPart<?,?,?> part )
		{
			if (ELSE_EXPRESSION.equalsIgnoreCase(part.getVisibleIf()))
				if (checkExpressionPartPending(getParent().getExpressionVisibleIfResults()))
					return true;


			if (part instanceof Part p)
				if (p.getCase() != null && ELSE_EXPRESSION.equalsIgnoreCase(p.getCase().getScript()))
					if (checkExpressionPartPending(getParent().getExpressionSwitchResults()))
						return true;


			return false;
		}

		private boolean checkExpressionPartPending(InstantiateVisitor.PartInfo.ExpressionResults expressionResults)
		{
			// peekExpressionPart returns a part only when the stored result was true, so only a
			// sibling that was shown can report its pending load for this "else" branch.
			AbstractPart<?, ?, ?> expressionPart = (AbstractPart<?, ?, ?>) expressionResults.peekExpressionPart();
			if (expressionPart != null)
				if (mChange.getPendingLoads().contains(expressionPart))
					return true;

			return false;
		}

		/**
		 * True in every pass after the first (mPublishedDataIteration > 0), or when a previous run
		 * left the needResetPublished flag on the root part instance.
		 */
		private boolean isNeedResetPublished()
		{
			// for performance, check first if we are in a recursive instantiate of published data
			if ( mPublishedDataIteration > 0 )
				return true;

			// the root may be null
			if ( mRoot == null )
				return false;

			RootPartInstance rootPartInstance = mRoot.getRootPartInstance();
			if ( rootPartInstance != null )
			{
				if ( rootPartInstance.isNeedResetPublished() )
					return true;
			}
			return false;
		}

		private boolean checkNeedRecomputeOnJvm(RootPartInstance rootPartInstance)
		{
			// The flag is set while computing on another platform and matters only once the code
			// runs on the JVM.
			if ( rootPartInstance.isNeedRecomputeOnJvm() && PlatformProvider.isOnJVM() )
				return true;
			return false;
		}

		private boolean checkNeedRecomputeEnvironmentProperties(RootPartInstance rootPartInstance)
		{
			// Returns false when no hash was stored, meaning the environment properties were never
			// read, or when no environment context is registered.
			SystemEnvironmentPropertiesContext systemEnvContext = ContextRegistry.getInstance().get(SystemEnvironmentPropertiesContext.class);
			String envPropHash = rootPartInstance.getSystemEnvPropertiesHash();
			if ( envPropHash == null || systemEnvContext == null )
				return false;
			if ( systemEnvContext.getPropertiesHash() != envPropHash )
				return true;
			return false;
		}

		private boolean checkNeedRecomputeDocumentName(RootPartInstance rootPartInstance)
		{
			// Recomputes only when a current name is known and differs from the stored one.
			// Example: stored "a", context "b" gives true; no context or a null name gives false.
			SystemScriptableDocumentNameContext docNameContext = ContextRegistry.getInstance().get(SystemScriptableDocumentNameContext.class);
			// only if systemDocumentName is accessed, the instance has a documentName
			if ( rootPartInstance.getDocumentName() == null )
				return false;

			String currentDocName = null;
			if ( docNameContext != null )
				currentDocName = docNameContext.getDocumentName();
			if ( currentDocName != null && !currentDocName.equals(rootPartInstance.getDocumentName()) )
				return true;
			return false;
		}

		private boolean checkNeedRecomputeCurrentUser(RootPartInstance rootPartInstance)
		{
			// if user was not accessed, then currentUser in RootPartInstance is null
			String originalCurrentUser = rootPartInstance.getCurrentUser();
			// Any other login id, including a null current one, differs from the stored value and
			// forces a recompute.
			if ( originalCurrentUser != null )
			{
				String currentUserLoginId = UserInformation.getCurrentUserLoginId();
				if ( !originalCurrentUser.equals(currentUserLoginId) )
					return true;
			}
			return false;
		}

		private boolean checkNeedRecomputeRegressionTest(RootPartInstance rootPartInstance)
		{
			boolean currentRegressionTest = false;
			RegressionTestContext regressionTestContext = ContextRegistry.getInstance().get(RegressionTestContext.class);
			if ( regressionTestContext != null )
				currentRegressionTest = regressionTestContext.getRegressionTestValue();
			// The XOR is true when the flags differ; a missing context counts as false. Example:
			// stored true and no context gives true.
			return currentRegressionTest ^ rootPartInstance.getRegressionTest();
		}

		private boolean checkNeedRecomputeSystemDestination(RootPartInstance rootPartInstance)
		{
			boolean result = false;
			// if systemDestination is not null, then the contained value has been accessed
			if ( rootPartInstance.getSystemDestination() != null )
			{
				// Without a destination context the current destination is "preview". Example:
				// stored "preview" and no context gives false.
				String currentDestination = "preview";
				SystemScriptableDestinationContext dstContext = ContextRegistry.getInstance().get(SystemScriptableDestinationContext.class);
				if ( dstContext != null )
					currentDestination = dstContext.getDestination();
				result = !currentDestination.equals(rootPartInstance.getSystemDestination());
			}
			return result;
		}

		/**
		 * Set equality by size and then by containment: {a,b} and {b,a} are equal. A null on
		 * either side counts as unequal, which leads to a recompute.
		 */
		private boolean compareHashes(Set<String> resourceHashes, Set<String> instanceHashes)
		{
			if ( resourceHashes == null || instanceHashes == null )
				return false;

			if ( resourceHashes.size() != instanceHashes.size() )
				return false;

			Iterator iterator = resourceHashes.iterator();
			while ( iterator.hasNext() )
			{
				String hash = (String) iterator.next();
				if ( !instanceHashes.contains(hash))
					return false;
			}
			return true;
		}

		private void searchInstancesForReuse()
		{
			if ( mPart == null || mParent == null )
				return;

			AbstractPartInstance<? extends AbstractPartInstance> instanceParent = null;
			// Only a part instance can be a parent. When the parent level holds the Root,
			// instanceParent stays null and every old instance becomes a candidate.
			if ( mParent.mInstanceParent instanceof AbstractPartInstance )
			{
				instanceParent = (AbstractPartInstance) mParent.mInstanceParent;

				// assure that the part instances are linked to their parts
				for (AbstractPartInstance child: instanceParent.getChildren() )
				{
					if ( child.getPart() == null )
						mPartInstanceIndex.findInstancePart(child);
				}
			}

			mInstancesForReuse.clear();
			mReusedInstanceIndex = 0;
			// The index returns every instance of the part; the loop keeps those attached to the
			// current parent instance.
			mOldInstances = mPartInstanceIndex.getPartInstanceList(mPart);
			for ( AbstractPartInstance instance: mOldInstances )
			{
				if ( instanceParent == null || instance.getParent() == instanceParent )
					mInstancesForReuse.add(instance);
			}
		}

		// Konstruktor fuer die PartInfo der ersten Ebene
		PartInfo(Root root, boolean dataChanged, DataSource... templateParams)
		{
			// Here dataChanged becomes mNeedRecompute directly, and every child level inherits it.
			this(null, null, root.getPartInstanceIndex(), dataChanged);
			mInstanceParent = root;
			mTemplateParams = templateParams;
		}

		// Konstruktor fuer die PartInfo der ersten Ebene von Teilen/Files
		PartInfo(AbstractPart parentPart, AbstractPartInstance parentInstance)
		{
			// With no parent info, neither reuse candidates nor recompute checks apply, so
			// mNeedRecompute stays false.
			this(null, parentPart, parentPart.getPartInstanceIndex(), false);

			mInstanceParent = parentInstance;
		}

		AbstractPart getPart()
		{
			return mPart;
		}

		/**
		 * The same child info is reused for every loop round and every pass; reset refreshes the
		 * reuse candidates and the per-round caches.
		 */
		PartInfo getChildPartInfo(AbstractPart part)
		{
			// assume that child part infos stay unchanged during instantiate visitor runs
			PartInfo result = mChildPartInfos.get(part);
			if (result == null)
			{
				result = createPartInfo(part);
				mChildPartInfos.put(part, result);
			}
			else
			{
				result.reset();
			}
			return result;
		}

		protected PartInfo createPartInfo(AbstractPart part)
		{
			return new PartInfo(this, part, mPartInstanceIndex, false);
		}

		@Override
		public Script getVisibleIf()
		{
			return mPart != null ? mPart.getVisibleIfScript() : null;
		}

		@Override
		public ForEach getForEach()
		{
			return mPart != null ? mPart.getForEach() : null;
		}

		@Override
		public Script getSwitch()
		{
			// Switch and Case exist only on Part. Any other part type throws, and an info without
			// a part gives null.
			if (mPart != null)
			{
				if (!(mPart instanceof Part))
					throw new UnsupportedOperationException();

				return ((Part) mPart).getSwitch();
			}
			return null;
		}

		@Override
		public Script getCase()
		{
			if (mPart != null)
			{
				if (!(mPart instanceof Part))
					throw new UnsupportedOperationException();

				return ((Part) mPart).getCase();
			}
			return null;
		}

		@Override
		public DocumentName getScriptResourceName()
		{
			// The registered DocumentNameContext is cast to DocumentNameContextDOM to look up the
			// name for this part.
			DocumentNameContextDOM documentNameContext = (DocumentNameContextDOM) ContextRegistry.getInstance().get(DocumentNameContext.class);
			DocumentName docName = null;
			if (documentNameContext != null)
			{
				docName = documentNameContext.getDocumentName(mPart);
			}
			return docName;
		}

		@Override
		public String getScriptId(String paramName)
		{
			// The prefix stays null unless a parameter name is given.
			String prefix = null;
			if (!Utils.isEmpty(paramName))
			{
				prefix = ScriptIdGenerator.genScriptIdWithParam(prefix, paramName);
			}
			String result = AbstractElement.generateScriptIDPath(mPart, prefix, null);
			return result;
		}

		@Override
		public void fillExpressionContext(ExpressionContext context)
		{
			// The part's own script resource is registered for autoload before the parent
			// instance's data fills the context.
			if (!Utils.isEmpty(getPart().getScriptResource()))
				context.addAutoLoadScript(getPart().getScriptResource(), true);

			InstantiateVisitor.fillExpressionContext(getParent().mInstanceParent, context, getPart());
		}

		/**
		 * @param visible whether the instance is visible
		 */
		@Override
		public void createOrReuseInstance(LogicDefinitionExecutor executor, boolean visible)
		{
			// A reusable candidate is tried first, and a new instance is built only when none
			// fits.
			AbstractPartInstance result = reuseInstance(executor, visible);

			if (result == null)
			{
				result = createInstance(executor, visible);
			}
			else
			{
				// Recorded so hideUnreusedInstances leaves this instance visible.
				mReusedInstances.add(result);
			}
			result.setHostLanguage(LanguageContext.get());

			// Runs before the compute steps below, so data copied from the parallel element takes
			// part in them. The counter used there is incremented afterwards, so the first
			// instance uses index 0.
			copyLocalDataNodes(result);

			mPartInstanceCount = mPartInstanceCount + 1;

			// Invalid parameters are reported only for visible PartRef instances.
			if ( mPart instanceof PartRef )
			{
				if ( visible )
				{
					result.getDataContainer().reportInvalidParameters();
				}
			}

			// The instance path is pushed so references in the compute steps resolve relative to
			// this instance; finally pops it even when computing throws.
			PartInstancePath instancePath = new PartInstancePath(result);
			ContextRegistry.getInstance().push(PartInstancePath.class, instancePath);
			try
			{
				boolean isRootPartInstance = result instanceof RootPartInstance;
				// Root part instances are left out of computeAll here because visitRootPartStart
				// computes the root container itself.
				if (needComputeAll())
				{
					if (!isRootPartInstance)
					{
						// RootPartInstances are skipped here
						result.getDataContainer().computeAll();
					}
				}
				else
				{
					// A needed JVM recompute is noted on the root part instance, and
					// checkNeedRecomputeOnJvm reads it in the next run.
					result.computeNecessary();

					if (result.needsRecomputeOnJVM())
					{
						RootPartInstance rootPartInstance;
						if ( isRootPartInstance )
							rootPartInstance = (RootPartInstance) result;
						else
							rootPartInstance = result.getRootPartInstance();

						rootPartInstance.setNeedRecomputeOnJvm(true);
					}
				}
			}
			finally
			{
				ContextRegistry.getInstance().pop(PartInstancePath.class);
			}

			mIsSelectedInSelector = result.isSelectedInSelector();

			// From here on this instance is the parent for child infos and the target of the steps
			// below.
			mInstanceParent = result;

			// handle copying of user input in shared-user-input scope
			AbstractPartInstance sharedUserInputLastChangedInstance = mPart.getSharedUserInputLastChangedInstance();
			// In shared-user-input mode the local data of the instance changed most recently
			// replaces the copy taken above.
			if (mPart.isShareUserInput() && sharedUserInputLastChangedInstance != null)
			{
				result.copyLocalDataNodesFrom(sharedUserInputLastChangedInstance);
			}

			// Inside a selector, the selection is copied from the child of the selector's last
			// changed instance that belongs to the same part.
			Element parent = mPart.getParent();
			if (parent instanceof PartSelector)
			{
				AbstractPartInstance parentSharedUserInputLastChangedInstance = ((PartSelector) parent).getSharedUserInputLastChangedInstance();
				if (parentSharedUserInputLastChangedInstance != null)
				{
					ElementList<AbstractPartInstance> children = parentSharedUserInputLastChangedInstance.getChildren();
					for (AbstractPartInstance child: children)
					{
						AbstractPart childPart = child.getPart();
						if (childPart != null && childPart.equals(mPart))
						{
							result.copySelectorSelectionFrom(child);
							break;
						}
					}
				}
			}
		}

		/**
		 * Only runs when a DesignerContext is registered. It is called after start, when
		 * mInstanceParent already holds this part's instance.
		 */
		private void resolveModificationRights()
		{
			// only relevant in Designer
			DesignerContext designerContext = ContextRegistry.getInstance().get( DesignerContext.class);
			if ( designerContext != null )
			{
				AbstractPartInstance instance = (AbstractPartInstance) mInstanceParent;
				AbstractPart part = instance.getPart();
				if ( part instanceof Part )
					((Part) part).resolveModificationRights();
			}
		}

		/**
		 * @return true if this instance and all its parents are selected in their selectors
		 */
		private boolean isSelectedInSelector()
		{
			// ANDs the flag up the chain, so one unselected ancestor makes the result false.
			if ( mIsSelectedInSelector && getParent() != null )
				return getParent().isSelectedInSelector();

			return mIsSelectedInSelector;
		}

		/**
		 * A selected, visible instance fills every scope on the stack; otherwise its entries, and
		 * those of its children, are removed.
		 */
		void fillPublishedData()
		{
			AbstractPartInstance instance = (AbstractPartInstance) mInstanceParent;
			if (isSelectedInSelector() && instance.isVisible())
			{
				for (PublishedDataScope scope: mPublishedDataScopes)
					instance.fillPublishedData(scope.getElement().getScriptable());
			}
			else
			{
				// so that invalid entries are deleted
				removeInstancePublishedData(instance);
			}

			checkHadChangedPublishedData();
		}

		/**
		 * Once a change has been detected, nothing else is checked until visitRootEnd clears the
		 * flag.
		 */
		private void checkHadChangedPublishedData()
		{
			if ( !mHadChangedPublishedData )
			{
				for (PublishedDataScope scope: mPublishedDataScopes)
				{
					// checkSnapshot also takes a fresh snapshot when it reports a change, so each
					// change is counted once.
					if ( scope.checkSnapshot() )
					{
						// indicate that any publishedData exists
						mHadAnyPublishedData = true;

						// A change only triggers another pass when some part has read published
						// data in this pass.
						if ( mAnyPublishedDataAccessed )
						{
							mHadChangedPublishedData = true;
							break;
						}
					}
				}
			}
		}

		private void removeInstancePublishedData( AbstractPartInstance<?> instance )
		{
			// The recursion descends only into instances that added published data; their children
			// are not visited otherwise.
			if ( instance.isAddedPublishedData() )
			{
				for (PublishedDataScope scope: mPublishedDataScopes)
					instance.removePublishedData(scope.getElement().getScriptable());

				for ( AbstractPartInstance child: instance.getChildren() )
					removeInstancePublishedData(child);
			}
		}

		private void copyLocalDataNodes(AbstractPartInstance result)
		{
			// The parallel element is the top of mParallelElements, pushed for an ExtensionDef
			// with a different original definition.
			Element currentParallelElement = getCurrentParallelElement();
			if (currentParallelElement != null && currentParallelElement instanceof AbstractPart)
			{
				AbstractPart parallelPart = (AbstractPart) currentParallelElement;
				PartInstanceIndex index = parallelPart.getPartInstanceIndex();
				if (index != null)
				{
					List<AbstractPartInstance> partInstanceList = index.getPartInstanceList(parallelPart);
					int instanceListSize = partInstanceList.size();
					if (instanceListSize > 0)
					{
						// Instances are matched round-robin. Example: with 3 parallel instances
						// and a count of 4, idx is 1.
						int idx = mPartInstanceCount % instanceListSize;
						AbstractPartInstance partInstance = partInstanceList.get(idx);
						if (partInstance != null)
						{
							result.copyLocalDataNodesFrom(partInstance);
							result.copySelectorSelectionFrom(partInstance);
						}
					}
				}
			}
		}

		/**
		 * Returns the hashes for the project base. A missing context, a missing loader or a loader
		 * failure gives null, which checkNeedRecompute treats as changed.
		 */
		private Set<String> getResourceHashes()
		{
			ResourceLoaderContext resourceLoaderContext = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
			if (resourceLoaderContext != null)
			{
				try
				{
					final ResourceLoader resourceLoader = resourceLoaderContext.getResourceLoader();
					if (resourceLoader == null)
					{
						return null;
					}
					return resourceLoader.getProjectResourceHashes(mPart.getRoot().getBase());
				}
				catch (ResourceLoaderException e)
				{
					return null;
				}
			}

			return null;
		}

		PartInfo getParent()
		{
			return mParent;
		}

		void incChildIndex()
		{
			mChildIndex++;
		}

		private AbstractPartInstance createInstance(LogicDefinitionExecutor logicDefinitionExecutor, boolean visible)
		{
			PartInfo parentPart = getParent();
			AbstractPartInstanceParent parent = parentPart.mInstanceParent;

			//noinspection unchecked
			AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> instanceBuilder = mPart.getInstanceBuilder(parent);
			// The new instance takes the parent level's current child index.
			instanceBuilder.setPartIndex(parentPart.mChildIndex);

			// Invisible instances are built without a data container or parameters.
			if (visible)
			{
				// The path refers to the instance still being built, so loop refs and parameters
				// resolve against it.
				ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(instanceBuilder.getBuiltInstance()));
				try
				{
					DataContainer.Builder dataContainerBuilder = DataContainer.builder(instanceBuilder.getBuiltInstance());
					DataContainer container = dataContainerBuilder.build();
					instanceBuilder.setDataContainer(container);
					logicDefinitionExecutor.addLoopNodeRef(container);
					addResolvedForEachLoopNode(container);
					// The start/stop calls form a pair around setting parameters, and both test
					// the parent's template parameters, so they stay balanced.
					checkStartSettingTemplateParams();
					try
					{
						instanceBuilder.getBuiltInstance().setParameters(getParameters(visible));
					}
					finally
					{
						checkStopSettingTemplateParams();
					}
					inicializeInstanceBuilder(instanceBuilder);
				}
				finally
				{
					ContextRegistry.getInstance().pop(PartInstancePath.class);
				}
			}

			AbstractPartInstance result = (AbstractPartInstance) instanceBuilder.setVisible(visible).build();
			mInstanceParent = result;
			// The reuse index advances only for visible instances, so a later round can take this
			// invisible one from the list.
			if (!visible)
				mInstancesForReuse.add(result);

			return result;
		}

		void inicializeInstanceBuilder(AbstractPartInstance.Builder instanceBuilder)
		{
		}

		@Override
		public DataChangesRecord getDataChangesRecord()
		{
			return mDataChangesRecord;
		}

		@Override
		public Dependencies getCurrentDependencies()
		{
			// Uses the dependencies of the parent level's instance, and the interface default when
			// that is the Root.
			if (getParent().mInstanceParent instanceof AbstractPartInstance)
			{
				return ((AbstractPartInstance) getParent().mInstanceParent).getDependencies();
			}
			return LogicDefinitionExecutor.LogicDefinition.super.getCurrentDependencies();
		}

		@Override
		public AbstractPartInstance getInstanceForReuse()
		{
			// Returns the next candidate without consuming it, or null when the candidate's parent
			// instance belongs to a different part than the parent level.
			if (mInstancesForReuse.size() > mReusedInstanceIndex)
			{
				AbstractPartInstance result = mInstancesForReuse.get(mReusedInstanceIndex);
				Element parent = result.getParent();
				PartInfo parentPartInfo = getParent();
				if (parent instanceof AbstractPartInstance && ((AbstractPartInstance) parent).getPart() != parentPartInfo.getPart())
				{
					return null;
				}
				return result;
			}

			return null;
		}

		private AbstractPartInstance reuseInstance(LogicDefinitionExecutor logicExecutor, boolean visible)
		{
			AbstractPartInstance result = getInstanceForReuse();

			if (result != null)
			{
				// An invisible reuse does not consume the candidate; the same instance can serve
				// the next round.
				if (visible)
					mReusedInstanceIndex = mReusedInstanceIndex + 1;

				// needed to generate correct reference paths (to update parameters)
				ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(result));
				try
				{
					result.setVisible(visible);

					ItemList<AbstractPartInstance.InstanceParam> parameters = getParameters(visible);
					boolean settingTemplateParams = checkStartSettingTemplateParams();
					try
					{
						// The delta flag applies only while template parameters are being set.
						result.reuse(mFragmentsChanged, parameters, settingTemplateParams && mTemplateParamsIsDelta, isNeedResetPublished(), mDataChangesRecord);
					}
					finally
					{
						checkStopSettingTemplateParams();
					}

					result.resolveDataNodeRefs();

					if (visible)
					{
						DataContainer dataContainer = result.getDataContainer();
						String loopNodeName = logicExecutor.getLoopNodeName();
						// The loop node ref is added only when the container has no child of that
						// name, so repeated reuse never adds it twice.
						if (loopNodeName != null)
						{
							List<DataNode> childrenByName = dataContainer.getChildrenByName(loopNodeName);
							if (childrenByName == null || childrenByName.isEmpty())
							{
								logicExecutor.addLoopNodeRef(dataContainer);
							}
						}
						else
						{
							addResolvedForEachLoopNode(dataContainer);
						}
					}

					Integer partIndex = result.getPartIndex();
					PartInfo parentPartInfo = getParent();
					// The part index is only raised, never lowered. Example: stored 1 with parent
					// index 3 becomes 3; stored 5 stays 5.
					if (partIndex != null && partIndex < parentPartInfo.mChildIndex)
					{
						result.setPartIndex(parentPartInfo.mChildIndex, false);
					}

					// Overridable hook, run while the instance path is still pushed.
					initReusedInstance(result);
				}
				finally
				{
					ContextRegistry.getInstance().pop(PartInstancePath.class);
				}
			}

			return result;
		}

		private boolean checkStartSettingTemplateParams()
		{
			PartInfo parentPart = getParent();
			if (parentPart.mTemplateParams != null)
			{
				mExceptionHandler.startSettingTemplateParams();
				return true;
			}

			return false;
		}

		private void checkStopSettingTemplateParams()
		{
			PartInfo parentPart = getParent();
			if (parentPart.mTemplateParams != null)
			{
				mExceptionHandler.stopSettingTemplateParams();
			}
		}

		/**
		 * Adds a DataNodeRef named after the ForEach alias, pointing at the resolved ref and
		 * index, unless a child of that name already exists.
		 */
		private void addResolvedForEachLoopNode(DataContainer dataContainer)
		{
			ResolvedForEach resolvedForEach = mPart.getResolvedForEach();
			if (resolvedForEach != null)
			{
				String loopNodeName = resolvedForEach.getAlias();
				if (loopNodeName != null)
				{
					List<DataNode> childrenByName = dataContainer.getChildrenByName(loopNodeName);
					if (childrenByName == null || childrenByName.isEmpty())
					{
						new DataNodeRef.Builder(dataContainer).setName(loopNodeName).setRef(resolvedForEach.getRef()).resolveReference().setInstanceIndex(resolvedForEach.getIndex()).build();
					}
				}
			}
		}

		/**
		 * Used when no recompute is needed. It consumes the next candidate whatever its visibility
		 * and leaves invisible instances untouched.
		 */
		private AbstractPartInstance reuseInstanceWithoutRecompute()
		{
			if (mInstancesForReuse.size() > mReusedInstanceIndex)
			{
				// not recomputing attributes of the instance, we are just using its children for the rendering procedure
				AbstractPartInstance result = mInstancesForReuse.get(mReusedInstanceIndex);
				mReusedInstanceIndex = mReusedInstanceIndex + 1;
				mInstanceParent = result;

				if (result.isVisible())
				{
					// Only visible instances get their definitions fixed and references
					// re-resolved under their own path.
					result.getDataContainer().fixDefinitions();

					ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(result));

					try
					{
						result.resolveDataNodeRefs();
					}
					finally
					{
						ContextRegistry.getInstance().pop(PartInstancePath.class);
					}

					mIsSelectedInSelector = result.isSelectedInSelector();

					// forced SelectedInSelector is only relevant by reusing the instance in the instantiate visitor
					result.setForcedSelectedInSelector(null);

					// Cleared here because outputSettingsHolderStart adds the output settings
					// instances again while the sections are visited.
					if (result instanceof OutputSettingsInstancesHolder)
						((OutputSettingsInstancesHolder) result).clearOutputSettingsInstances();
				}

				return result;
			}

			return null;
		}

		/**
		 * Keeps the published-data-accessed flag sticky: it is only ever turned on here.
		 */
		void initReusedInstance(AbstractPartInstance result)
		{
			// forced SelectedInSelector is only relevant by reusing the instance in the instantiate visitor
			result.setForcedSelectedInSelector(null);
			result.setPublishedDataAccessed(mPublishedDataAccessed || result.isPublishedDataAccessed());
		}

		/**
		 * Empty for invisible instances. A Part contributes the resolved params of its
		 * DataNodeDefs, a PartRef contributes its params only when the referenced part is loaded,
		 * and the parent's template parameters are appended in both cases.
		 */
		private ItemList<AbstractPartInstance.InstanceParam> getParameters(boolean visible)
		{
			DefaultItemList<AbstractPartInstance.InstanceParam> result = new DefaultItemList<>();
			if (visible)
			{
				if (!(mPart instanceof PartRef))
				{
					for (AbstractDataNodeDef def: mPart.getDataDefinition())
					{
						if (def instanceof DataNodeDef)
						{
							List<ResolvedParam> resolvedParams = ((DataNodeDef) def).getResolvedParams();
							if (!Utils.isEmpty(resolvedParams))
							{
								for (ResolvedParam resolvedParam: resolvedParams)
									result.add(new AbstractPartInstance.ResolvedParam((DataNodeDef) def, resolvedParam));
							}
						}
					}
				}
				else
				{
					PartRef<?, ?, ?> partRef = (PartRef) mPart;

					// parameters only if the referenced part is available
					if (partRef.getPart() != null)
					{
						for (Param param: partRef.getParams())
							result.add(new AbstractPartInstance.PartRefParam(param, partRef));
					}
				}
				PartInfo parentPart = getParent();
				if (parentPart.mTemplateParams != null)
				{
					for (DataSource param: parentPart.mTemplateParams)
						result.add(new AbstractPartInstance.TemplateParam(param));
				}

			}

			return result;
		}

		private Boolean getForceVisible()
		{
			// The object registered as DesignModeContext is cast to InstantiateListener; null
			// means nothing is forced.
			InstantiateListener instantiateListener = (InstantiateListener) ContextRegistry.getInstance().get(DesignModeContext.class);
			Boolean forceVisible = null;
			if (instantiateListener != null)
				forceVisible = instantiateListener.getForceVisible(mPart);
			return forceVisible;
		}

		/**
		 * Executes the VisibleIf expression.
		 *
		 * @return true if part instance is visible
		 */
		protected boolean executeVisibleIf()
		{
			boolean designModeEnabled = Root.getDesignMode();
			Boolean forceVisible = getForceVisible();
			String expression = mPart.getVisibleIf();

			// A forced value wins over "else", over design mode and over the expression.
			if (forceVisible != null)
				return forceVisible;

			if (ELSE_EXPRESSION.equalsIgnoreCase(expression))
			{
				if (designModeEnabled)
					return false;

				// An "else" branch is visible unless the preceding sibling's stored result was
				// true, and is visible when nothing was stored. Example: stored true gives false.
				Boolean lastExpressionResult = getParent().getExpressionVisibleIfResults().get(getPart());
				return lastExpressionResult == null ? true : !lastExpressionResult;
			}

			if (designModeEnabled)
				return true;

			boolean result = designModeEnabled ? true : mLogicDefinitionExecutor.executeVisibleIf();

			// Stored for a following "else" sibling; get only consumes it when that sibling is
			// adjacent.
			getParent().getExpressionVisibleIfResults().put(getPart(), result);

			return result;
		}

		/**
		 * Executes the ForEach expression.
		 *
		 * @return intermediate result oft executed ForEach expression
		 */
		@SuppressWarnings("PMD.CyclomaticComplexity")
		private boolean executeForEach()
		{
			// Without a ForEach script the part is visible once.
			if (getForEach() == null || Utils.isEmpty(getForEach().getScript()))
				return true;

			boolean designModeEnabled = Root.getDesignMode();
			if (designModeEnabled)
			{
				// In design mode the loop node is cleared and the part appears once.
				mLogicDefinitionExecutor.setLoopNode(null);
				return true;
			}

			Boolean forceVisible = getForceVisible();
			if (forceVisible != null && !forceVisible)
			{
				mLogicDefinitionExecutor.setLoopNode(null);
				return false;
			}

			boolean executeForEachResult = mLogicDefinitionExecutor.executeForEach();

			boolean result;
			// Forcing to true still runs the ForEach, so the loop node is set, but the result is
			// always true.
			if (forceVisible != null)
				result = forceVisible;
			else
				result = executeForEachResult;

			return result;

		}

		/**
		 * Executes the Switch expression and saves the result string.
		 */
		private void executeSwitchIfNeeded()
		{
			// Cached until reset. Without a recompute, the switch result stored on this level's
			// reused instance is used.
			if (mSwitchValue == null)
			{
				// without recompute the switch value of the reused part instance is used
				if (needRecompute())
				{
					mSwitchValue = mLogicDefinitionExecutor.executeSwitch();
				}
				else
				{
					mSwitchValue = ((AbstractPartInstance) mInstanceParent).getSwitchResult();
				}
			}
		}

		/**
		 * Executes the Case expression.
		 * Note: To enable an Expression usage we have to save some Results, for the next logic, e.g. VisibleIf expression
		 *
		 * @return intermediate result oft executed Case expression
		 */
		@SuppressWarnings("PMD.CyclomaticComplexity")
		private boolean executeCase()
		{
			// are we a real part or a PartRef ?
			if (!(mPart instanceof Part))
				return true;

			// Forcing is checked before the Case script, so it also applies to parts without a
			// Case.
			Boolean forceVisible = getForceVisible();
			if (forceVisible != null)
				return forceVisible;

			// do we have a case expression?
			if (getCase() == null || Utils.isEmpty(getCase().getScript()))
				return true;

			boolean designModeEnabled  = Root.getDesignMode();
			String expression = getCase().getScript();
			if (ELSE_EXPRESSION.equalsIgnoreCase(expression))
			{
				if (designModeEnabled)
					return false;

				// Unlike VisibleIf, an "else" Case is hidden when no result is stored; otherwise
				// it negates the stored result.
				Boolean lastExpressionResult = getParent().getExpressionSwitchResults().get((Part) mPart);
				return lastExpressionResult == null ? false : !lastExpressionResult;
			}

			// In design mode only a case child with no earlier sibling Case expression is shown.
			if (designModeEnabled)
				return getParent().isFirstCaseChild(mCurrentPart);

			// run ordinary expression
			PartInfo parent = getParent();
			if (!(parent.getPart() instanceof Part))
				return false;

			// A null switch value, for example when the parent is no Part, hides the case.
			String switchValue = parent.getSwitchValue();
			if (switchValue == null)
				return false;

			String caseValue = getCaseValue();
			boolean result = switchValue.equals(caseValue);

			// peek only checks for the same parent element, not adjacency. Once true is stored,
			// later non-matching cases cannot overwrite it.
			Boolean peek = parent.getParent().getExpressionSwitchResults().peek((Part) parent.getPart());
			if (!Boolean.TRUE.equals(peek))
				parent.getParent().getExpressionSwitchResults().put((Part) parent.getPart(), result);

			return result;
		}

		/**
		 * Checks the Else-VisibleIf and Else-Case of a part against the last results.
		 * Always false in design mode.
		 *
		 * @return true if the last VisibleIf result or the last Case result has the value 'false'
		 */
		private boolean executeElseElse()
		{
			// Used when VisibleIf and Case are both "else". Either stored false makes the part
			// visible; a missing result does not.
			boolean designModeEnabled  = Root.getDesignMode();
			if (designModeEnabled)
				return false;

			boolean visibleIfElseVisible = false;
			boolean switchElseVisible = false;

			if (ELSE_EXPRESSION.equalsIgnoreCase(mPart.getVisibleIf()))
			{
				Boolean lastExpressionVisibleIfResult = getParent().getExpressionVisibleIfResults().get(getPart());
				visibleIfElseVisible = lastExpressionVisibleIfResult != null && !lastExpressionVisibleIfResult;
			}

			if (mPart instanceof Part && ((Part) mPart).getCase() != null && ELSE_EXPRESSION.equalsIgnoreCase((((Part) mPart).getCase()).getScript()))
			{
				Boolean lastExpressionSwitchResult = getParent().getExpressionSwitchResults().get((Part) mPart);
				switchElseVisible = lastExpressionSwitchResult != null && !lastExpressionSwitchResult;
			}

			if (visibleIfElseVisible || switchElseVisible)
				return true;

			return false;
		}

		/**
		 * @return true if the instance is visible
		 */
		boolean start()
		{
			boolean visible;
			// Order: ForEach first, then Case, then VisibleIf; each later step runs only while the
			// part is still visible.
			if (needRecompute())
			{
				visible = executeForEach();
				if (visible && mPart instanceof Part && ELSE_EXPRESSION.equalsIgnoreCase(mPart.getVisibleIf())
						&& ((Part) mPart).getCase() != null && ELSE_EXPRESSION.equalsIgnoreCase(((Part) mPart).getCase().getScript()))
				{
					// VisibleIf and Case are both "else"
					visible = executeElseElse();
				}
				else
				{
					if (visible && mPart instanceof Part)
						visible &= executeCase();
					if (visible)
						visible &= executeVisibleIf();
				}

				createOrReuseInstance(mLogicDefinitionExecutor, visible);
			}
			else
			{
				// simply reuse the instance, recompute only the necessary elements
				AbstractPartInstance instance = reuseInstanceWithoutRecompute();
				// With no candidate left the part counts as invisible and no instance is produced.
				if (instance != null)
					visible = instance.isVisible();
				else
					visible = false;
			}

			// NOTE: the case result is also set if the instance itself does not need recompute
			if ( mInstanceParent instanceof AbstractPartInstance )
			{
				AbstractPartInstance instance = (AbstractPartInstance) mInstanceParent;
				// The instance's accessed flag is carried into this info, so a later
				// checkNeedRecompute sees it.
				setPublishedDataAccessed(mPublishedDataAccessed || instance.isPublishedDataAccessed());

				// update whether the children are to be recomputed or not
				if ( instance instanceof RootPartInstance )
				{
					// The root instance's flag is copied to the visitor so checkNeedRecompute of
					// the child infos returns true.
					mNeedRecomputeRootPartInstanceChildren = ((RootPartInstance) instance).isNeedRecomputeChildren();
				}

				// After a recompute the case result is written even when it is null, which clears
				// the stored value.
				if (mCaseValue != null || needRecompute())
					instance.setCaseResult(mCaseValue);
			}

			return visible;
		}

		boolean nextLoop()
		{
			// When recomputing, the executor decides whether another loop round follows.
			if (needRecompute())
			{
				return getLogicDefinitionExecutor().nextLoop();
			}

			AbstractPartInstance instance;
			// Invisible candidates are consumed until a visible one is found; that one becomes
			// mInstanceParent for the next round.
			for (instance = reuseInstanceWithoutRecompute(); instance != null && !instance.isVisible(); instance = reuseInstanceWithoutRecompute())
			{
				// go over non visible instances to prepare the reuse
			}

			if (instance != null)
				return true;

			return false;
		}

		public InstantiateVisitor.PartInfo.ExpressionVisibleIfResults getExpressionVisibleIfResults()
		{
			if (mExpressionVisibleIfResults == null)
				mExpressionVisibleIfResults = new InstantiateVisitor.PartInfo.ExpressionVisibleIfResults();

			return mExpressionVisibleIfResults;
		}

		public InstantiateVisitor.PartInfo.ExpressionSwitchResults getExpressionSwitchResults()
		{
			if (mExpressionSwitchResults == null)
				mExpressionSwitchResults = new InstantiateVisitor.PartInfo.ExpressionSwitchResults();

			return mExpressionSwitchResults;
		}

		/**
		 * A one-slot record of the last expression result among siblings. get returns and clears
		 * it only for an adjacent sibling. Example: stored at child index 2, asked at 3 gives the
		 * value and resets; asked at 4 gives null and keeps it.
		 */
		abstract class ExpressionResults<T extends AbstractPart>
		{
			protected T mExpressionPart;
			protected Boolean mExpressionResult;

			public void put(T part, Boolean expressionResult)
			{
				mExpressionPart = part;
				mExpressionResult = expressionResult;
			}

			public Boolean get(T part)
			{
				Element parent = part.getParent();
				if (mExpressionPart != null && parent.equals(mExpressionPart.getParent()))
				{
					if (Math.abs(parent.getChildren().indexOf(part) - parent.getChildren().indexOf(mExpressionPart)) == 1)
					{
						Boolean result = mExpressionResult;
						reset();
						return result;
					}
				}

				return null;
			}

			public Boolean peek(T part)
			{
				Element parent = part.getParent();
				if (mExpressionPart != null && parent.equals(mExpressionPart.getParent()))
					return mExpressionResult;

				return null;
			}

			public void reset()
			{
				mExpressionPart = null;
				mExpressionResult = null;
			}

			/**
			 * Returns the stored part only when its result was true; otherwise null.
			 */
			public T peekExpressionPart()
			{
				if ( mExpressionResult != null && mExpressionResult )
					return mExpressionPart;

				return null;
			}
		}

		class ExpressionVisibleIfResults extends ExpressionResults<AbstractPart> { }

		class ExpressionSwitchResults extends ExpressionResults<Part> { }

		public LogicDefinitionExecutor getLogicDefinitionExecutor()
		{
			return mLogicDefinitionExecutor;
		}

		@Override
		public void resetChildIndex()
		{
			mChildIndex = 0;
		}

		/**
		 * @param part the child part
		 * @return true on the first visit of the child part in the current instantiate iteration
		 */
		public boolean checkFirstVisit(AbstractPart part)
		{
			// A part without an info has never been visited, so it counts as a first visit.
			if (!mChildPartInfos.containsKey(part))
			{
				return true;
			}

			PartInfo child = mChildPartInfos.get(part);
			// The flag is cleared on reading, so only the first call per pass returns true.
			boolean result = child.mFirstVisit;
			child.mFirstVisit = false;

			return result;
		}

		public void hideUnreusedInstances()
		{
			// Only after a recompute are leftover candidates hidden; without a recompute the old
			// visibilities stay as they were.
			if (needRecompute())
			{
				for (AbstractPartInstance instance: mInstancesForReuse)
				{
					if (!mReusedInstances.contains(instance))
					{
						instance.setVisible(false);
					}
				}
			}
		}

		public PartInstancePath getInstancePath()
		{
			List<AbstractPartInstance> instances = new ArrayList<>();
			PartInfo info = this;
			// Collects the instances from this level upward until a level holds no part instance,
			// then pushes them root first. Example: infos C, B, A give the path A, B, C.
			while (info != null && info.mInstanceParent instanceof AbstractPartInstance)
			{
				instances.add((AbstractPartInstance) info.mInstanceParent);
				info = info.getParent();
			}

			PartInstancePath currentInstancePath = new PartInstancePath();
			for (int i = instances.size() - 1; i >= 0; i--)
			{
				currentInstancePath.push(instances.get(i));
			}

			return currentInstancePath;
		}

		@Override
		public boolean isSkipFreezing()
		{
			return true;
		}

		protected void forceSelectedInSelector()
		{
			// A null forced value leaves the selection unchanged.
			Boolean forceVisible = getForceVisible();
			if (forceVisible != null)
			{
				((AbstractPartInstance) mInstanceParent).setForcedSelectedInSelector(forceVisible);
				mIsSelectedInSelector = forceVisible;
			}
		}

		public String getSwitchValue()
		{
			executeSwitchIfNeeded();

			return mSwitchValue;
		}

		private String getCaseValue()
		{
			// Cached until reset, so each round runs the Case expression at most once.
			if (mCaseValue == null)
			{
				mCaseValue = mLogicDefinitionExecutor.executeCase();
			}

			return mCaseValue;
		}

		public void setPublishedDataAccessed(boolean value)
		{
			mPublishedDataAccessed = value;
			if (mInstanceParent instanceof AbstractPartInstance)
			{
				((AbstractPartInstance) mInstanceParent).setPublishedDataAccessed(value);
			}

			// The visitor-wide flag is only ORed, so it stays true for the rest of the pass.
			mAnyPublishedDataAccessed |= value;
		}

		public void reset()
		{
			// Order matters: searchInstancesForReuse reads the parent's current instance, and
			// checkNeedRecompute reads the candidates it found.
			mLogicDefinitionExecutor.clearLoopIndex();

			mChildIndex = 0;
			searchInstancesForReuse();
			// ORed so a recompute decided earlier is never cleared by a later reset.
			mNeedRecompute |= checkNeedRecompute();

			mSwitchValue = null;
			mCaseValue = null;

			initResolvedForEachDataNode();
		}

		/**
		 * True when no earlier sibling has a Case with a non-empty script. Example: children X
		 * (case "1"), Y gives false for Y and true for X.
		 */
		public boolean isFirstCaseChild(PartInfo info)
		{
			AbstractPart targetChild = info.getPart();
			ElementList<Element> children = getPart().getChildren();
			for (Element child: children)
			{
				if (child.equals(targetChild))
				{
					// got to the target element
					break;
				}

				if (child instanceof Part && ((Part) child).getCase() != null && Utils.isNotEmpty(((Part) child).getCase().getScript()))
				{
					// there is already at least one Case element with an expression
					return false;
				}
			}

			return true;
		}

		/**
		 * Marks this info and all cached descendants for a first visit in the next pass.
		 */
		public void resetForNextInstantiateIteration()
		{
			mFirstVisit = true;
			for (PartInfo info: mChildPartInfos.values())
			{
				info.resetForNextInstantiateIteration();
			}
		}

		public Map<AbstractPart, List<Exception>> getHandledExceptions()
		{
			return mChange.getHandledExceptions();
		}

		@Override
		public AbstractPartInstance getInstance()
		{
			if ( mInstanceParent instanceof AbstractPartInstance )
				return (AbstractPartInstance) mInstanceParent;
			return null;
		}

		@Override
		public void setForcedSelected()
		{
			// A null forced value clears any forced selection.
			getInstance().setForcedSelectedInSelector(getForceVisible());
		}

		public void setValidationErrorOccured()
		{
			mProducedValidationError = true;
		}
	}

	/**
	 * What triggered an instantiate run: the data-changed flag, the parts whose selector selection
	 * changed, the restart flag and the data change list. visitRootEnd writes the pending loads
	 * and handled exceptions back into it for the next run.
	 */
	public static final class Change
	{
		private final boolean mDataChanged;
		private final Set<AbstractPart> mChangedSelectedInSelector;
		private final boolean mRestarted;
		private Set<AbstractPart> mPendingLoads;
		private List<DataChange> mChanges;
		private Map<AbstractPart, List<Exception>> mHandledExceptions;


		private Change(boolean dataChanged, Set<AbstractPart> changedSelectedInSelector)
		{
			this(dataChanged, changedSelectedInSelector, false, null, null, null);
		}

		private Change(boolean dataChanged, Set<AbstractPart> changedSelectedInSelector, boolean restarted, Set<AbstractPart> pendingLoads, List<DataChange> changes, Map<AbstractPart, List<Exception>> handledExceptions)
		{
			super();
			mDataChanged = dataChanged;
			mChangedSelectedInSelector = changedSelectedInSelector;
			mRestarted = restarted;
			mPendingLoads = pendingLoads;
			mChanges = changes;
			mHandledExceptions = handledExceptions;
		}

		protected boolean isChangedSelectedInSelector( AbstractPart<?,?,?> part )
		{
			if (mChangedSelectedInSelector == null)
				return false;

			return mChangedSelectedInSelector.contains(part);
		}

		public static Change forNoChange()
		{
			return new Change(false, null);
		}

		public static Change forDataChanged()
		{
			return new Change(true, null);
		}

		/**
		 * Returns the same object when not restarted; otherwise a copy with the flag set that
		 * shares all collections.
		 */
		public static Change forRestarted(Change change, boolean restarted)
		{
			if (!restarted)
				return change;

			return new Change(change.mDataChanged, change.mChangedSelectedInSelector, true, change.mPendingLoads, change.mChanges, change.mHandledExceptions);
		}

		public static Change forDataChanged(boolean dataChanged)
		{
			return dataChanged ? forDataChanged() : forNoChange();
		}

		public static Change forDataChanged(List<DataChange> changes)
		{
			return new Change(true, null, false, null, changes, null);
		}

		public static Change forChangedSelectedInSelector( Set<AbstractPart> changedSelectedInSelector )
		{
			return new Change(false, changedSelectedInSelector);
		}

		public boolean isDataChanged()
		{
			return mDataChanged;
		}

		public Set<AbstractPart> getChangedSelectedInSelector()
		{
			return mChangedSelectedInSelector;
		}

		public boolean isNoChange()
		{
			return !mDataChanged;
		}

		public boolean isRestarted()
		{
			return mRestarted;
		}

		private boolean hadPendingLoads(AbstractPart part)
		{
			// Without recorded pending loads nothing counts as pending.
			return mPendingLoads != null ? mPendingLoads.contains(part) : false;
		}

		private void setPendingLoads(Set<AbstractPart> pendingLoads)
		{
			mPendingLoads = pendingLoads;
		}

		public Set<AbstractPart> getPendingLoads()
		{
			return mPendingLoads;
		}

		public List<DataChange> getChanges()
		{
			return mChanges;
		}

		/**
		 * The list is copied before adding, so a list handed out earlier, such as the one given to
		 * a DataChangeContext, is left as it was.
		 */
		public void addChange(DataChange change)
		{
			if (mChanges == null)
				mChanges = new ArrayList<>();
			else
				mChanges = new ArrayList<>(mChanges);
			
			mChanges.add(change);
		}

		public void setHandledExceptions(Map<AbstractPart, List<Exception>> handledExceptions)
		{
			mHandledExceptions = handledExceptions;
		}

		public Map<AbstractPart, List<Exception>> getHandledExceptions()
		{
			return mHandledExceptions;
		}
	}


	/**
	 * Cursor into the PartInfo tree. partStart moves it to a child info and partEnd back to the
	 * parent.
	 */
	protected PartInfo mCurrentPart;
	/**
	 * One entry per ContextSource element, popped by its end handler in reverse order.
	 */
	private Stack<List<Class<? extends Context>>> mPushedContexts = new Stack<>();
	/**
	 * Set in each pass from comparing the old and new fragment lists of the root part.
	 */
	private boolean mFragmentsChanged;
	/**
	 * Recreated when fragments change. add returns true only for the first visit of a PartRef, so
	 * each one is reloaded once per pass.
	 */
	private Set<PartRef> mFragmentChangedPartRefs;
	private boolean mMarkerLogicOccured;
	private InfiniteLoopGuard mInfiniteLoopGuard;
	private boolean mComputeAll;
	private boolean mFrozen;
	private HashSet<OutputSettingsHolder> mVisitedOutsettingsHolders;
	private final boolean mRootPartOnly;
	/**
	 * 0 in the first pass, incremented by visitRootEnd per repeated pass; the sub-instance
	 * constructor starts at 1.
	 */
	private int mPublishedDataIteration;
	private boolean mHadChangedPublishedData; // changed since the last instantiate pass over all root parts
	private boolean mHadAnyPublishedData; // any published data found in the current pass
	private boolean mAnyPublishedDataAccessed; // any published data accessed in the current pass
	private Root mRoot;
	private boolean mTemplateParamsIsDelta;
	private final Change mChange;
	private DataChangeContext mChangesContext;
	/**
	 * Taken from the NeedRecomputeChildren flag of the RootPartInstance:
	 * the children of the root part have to be recomputed.
	 */
	private boolean mNeedRecomputeRootPartInstanceChildren;
	/**
	 * Parts during whose handlers the exception handler reported a pending load.
	 */
	protected Set<AbstractPart> mPendingLoads;
	private boolean mDocumentLanguagePushed;
	protected Map<AbstractPart, List<Exception>> mHandledExceptions;
	/**
	 * Part whose start or end handler is running; the exception listeners file exceptions under
	 * it.
	 */
	protected AbstractPart mExecutingPart;
	private DataChangesRecord mDataChangesRecord;
	private InstantiateVisitorDataValidatorListener mValidationErrorListener;
	/**
	 * Dynamic parts and their instances kept per PartRef across the passes of this visitor.
	 */
	private Map<PartRef, ElementList<?>> mStoredDynamicParts;
	private Map<PartRef,Map<? extends Part, List<PartInstanceIndex.PartInstanceInfo>>> mStoredDynamicPartInstances;



	InstantiateVisitor(Root root, Change change, boolean computeAll, boolean rootPartOnly, boolean templateParamsIsDelta, DataSource... templateParams)
	{
		super(false, null);
		mRoot = root;

		// A document that is just being frozen still counts as not frozen.
		checkIsFrozen(root);
		mComputeAll = computeAll;
		mRootPartOnly = rootPartOnly;
		mChange = change;
		// A DataChangeContext is built only when the Change carries a list of data changes.
		if (mChange.getChanges() != null)
			mChangesContext = new DataChangeContext(change.getChanges());
		else
			mChangesContext = null;

		// A restarted run does not force a full recompute; pending loads and selector changes
		// decide per part instead.
		mCurrentPart = new PartInfo(mRoot, change.isDataChanged() && !change.isRestarted(), templateParams);
		mInfiniteLoopGuard = new InfiniteLoopGuard();
		mVisitedOutsettingsHolders = new HashSet<>();
		mTemplateParamsIsDelta = templateParamsIsDelta;
	}

	protected void addPendingLoad(AbstractPart part)
	{
		if (mPendingLoads == null)
			mPendingLoads = new HashSet<>();

		mPendingLoads.add(part);
	}

	/**
	 * Called between published-data passes. It resets the template parameter sources, the root
	 * info and its descendants, the loop guard and the visited output settings holders.
	 */
	private void reset()
	{
		if (mCurrentPart.mTemplateParams != null)
		{
			for (DataSource param : mCurrentPart.mTemplateParams)
			{
				param.reset();
			}
		}
		mCurrentPart.reset();
		mCurrentPart.resetForNextInstantiateIteration();

		mInfiniteLoopGuard = new InfiniteLoopGuard();
		mVisitedOutsettingsHolders = new HashSet<>();

		mNeedRecomputeRootPartInstanceChildren = false;
	}

	private void checkIsFrozen(Root root)
	{
		mFrozen = root.isFrozen() && !root.isFreezingRightNow();
	}

	/**
	 * constructor for instantiating below a given part instance
	 * @param parentPart
	 * @param parentInstance
	 */
	protected InstantiateVisitor(AbstractPart parentPart, AbstractPartInstance parentInstance, int childIndex)
	{
		// Used for instantiating below an existing instance. Iteration 1 makes
		// isNeedResetPublished return true, and PublishedDataScope does not clear the scopes.
		super(false, null);
		mInfiniteLoopGuard = new InfiniteLoopGuard();

		mCurrentPart = createPartInfo(parentPart, parentInstance, childIndex);
		mRootPartOnly = false;
		mPublishedDataIteration = 1;
		mChange = Change.forDataChanged();
	}

	PartInfo createPartInfo(AbstractPart parentPart, AbstractPartInstance parentInstance, int childIndex)
	{
		return new PartInfo(parentPart, parentInstance);
	}

	static void fillExpressionContext(AbstractPartInstanceParent instanceParent, ExpressionContext context, Element element)
	{
		// Only a part instance has a data container; for the Root the context is left unfilled.
		if (instanceParent instanceof AbstractPartInstance)
		{
			((AbstractPartInstance) instanceParent).getDataContainer().fillExpressionContext(context, element);
		}
	}

	/**
	 * Pushes the instance path and then the scope; popPartInstance removes them in reverse order.
	 */
	private void pushPartInstance()
	{
		AbstractPartInstance instance = (AbstractPartInstance) mCurrentPart.mInstanceParent;
		ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(instance));
		pushPublishedDataScopeElement(instance);
	}

	private void popPartInstance()
	{
		popPublishedDataScopeElement(mCurrentPart.mInstanceParent);
		ContextRegistry.getInstance().pop(PartInstancePath.class);
	}

	protected DOMVisitorResult partStart(AbstractPart part)
	{
		// Parts with marker logic are left to MarkerLogicManager, and their children are skipped.
		if (checkMarkerLogic(part))
		{
			return DOMVisitorResult.SKIP_CHILDREN;
		}

		// When the cursor already refers to this part, nothing is created and the visit continues.
		if (mCurrentPart.getPart() != part)
		{
			PartInfo currentPart = mCurrentPart.getChildPartInfo(part);
			mCurrentPart = currentPart;

			// A part that is not recomputed gets the exceptions of the previous run back, so they
			// are reported again.
			if (!currentPart.needRecompute())
				restoreHandledExceptionsForPart(part);

			// The nested level is opened before start so exceptions raised during the part's logic
			// fall into it.
			startNestedLevel(part);
			boolean isInSelector = part.getParent() instanceof PartSelector;
			boolean visible = currentPart.start();
			// Forcing needs the instance that start produced, so it runs afterwards.
			if (isInSelector)
				currentPart.forceSelectedInSelector();

			pushPartInstance();

			if (part instanceof PartRef)
			{
				PartRef ref = (PartRef)part;
				if (ref.hasDynamicReference()) {
					((AbstractPartInstance)mCurrentPart.mInstanceParent).setDynamicDataIndex(ref.computeDynamicDataIndex());
				}
			}

			// update ModificationRights
			currentPart.resolveModificationRights();

			// update PublishedDataScope
			currentPart.fillPublishedData();

			// Children are visited only when the instance is visible and
			// needVisitChildrenInSelector agrees.
			return visible && needVisitChildrenInSelector() ? DOMVisitorResult.CONTINUE :
					DOMVisitorResult.SKIP_CHILDREN;
		}

		return DOMVisitorResult.CONTINUE;
	}

	/**
	 * Inside a selector, a PartRef or a Part whose only child is a Part is always entered; any
	 * other part needs its instance to be selected. An instance without a part gives false.
	 */
	private boolean needVisitChildrenInSelector()
	{
		AbstractPartInstance currentInstance = getCurrentInstance();
		AbstractPart currentPart = currentInstance.getPart();
		if(currentPart != null)
		{
			Element parentPart = currentPart.getParent();
			if ( parentPart instanceof PartSelector )
			{
				if ( currentPart instanceof PartRef ||
						(currentPart instanceof Part && currentPart.getChildren().size() == 1
								&& currentPart.getChildren().get(0) instanceof Part) )
				{
					return true;
				}
			}
			return currentInstance.isSelectedInSelector();
		}
		return false;
	}


	protected boolean checkMarkerLogic( AbstractPart abstractPart )
	{
		if( abstractPart.getForEachMarker() != null || abstractPart.getVisibleIfMarker() != null )
		{
			// Recorded for visitDocumentEnd and instantiateMarkerLogic.
			mMarkerLogicOccured = true;
			return true;
		}
		return false;
	}

	private DOMVisitorResult partEnd(AbstractPart part) throws DOMVisitorException
	{
		AbstractPartInstance currentInstance = null;
		if (mCurrentPart != null)
		{
			mCurrentPart.mPartInstanceIndex.checkDynamicPartRefEnd(part);
			if (mCurrentPart.mInstanceParent instanceof AbstractPartInstance)
				currentInstance = (AbstractPartInstance) mCurrentPart.mInstanceParent;
		}
		if (!checkMarkerLogic(part))
		{
			assert mCurrentPart.getPart() == part;

			// Popped before nextLoop, because the LOOP branch pushes the next instance again.
			popPartInstance();
			endNestedLevel(part, currentInstance);

			if (mCurrentPart.nextLoop())
			{
				startNestedLevel(part);
				pushPartInstance();
				return DOMVisitorResult.LOOP;
			}

			// The part is done: leftover candidates are hidden and the cursor moves up.
			mCurrentPart.hideUnreusedInstances();
			mCurrentPart = mCurrentPart.getParent();
		}

		if (mCurrentPart != null)
		{
			// The parent's child index advances after every part, including parts with marker
			// logic.
			mCurrentPart.incChildIndex();
		}

		return DOMVisitorResult.CONTINUE;
	}

	private void startNestedLevel(AbstractPart part)
	{
		// Nested levels exist only for children of a PartSelector; the DataValidator level is used
		// only when one is registered.
		boolean isInSelector = part.getParent() instanceof PartSelector;
		if (isInSelector)
		{
			if (ContextRegistry.getInstance().get(DataValidator.class) != null)
			{
				DataValidator dataValidator = ContextRegistry.getInstance().get(DataValidator.class);
				dataValidator.startNestedLevel();
			}

			mExceptionHandler.startNestedLevel();
		}
	}

	private void endNestedLevel(AbstractPart part, AbstractPartInstance currentInstance)
	{
		if (currentInstance != null)
		{
			boolean isInSelector = part.getParent() instanceof PartSelector;
			if (isInSelector)
			{
				if (ContextRegistry.getInstance().get(DataValidator.class) != null)
				{
					DataValidator dataValidator = ContextRegistry.getInstance().get(DataValidator.class);
					// An unselected instance discards its nested level, so its validation errors
					// and exceptions are dropped.
					dataValidator.endNestedLevel(!currentInstance.isSelectedInSelector());
				}

				// the nested level is discarded if the instance is not selected
				mExceptionHandler.endNestedLevel(!currentInstance.isSelectedInSelector());
			}
		}
	}

	/**
	 * Runs only on the JVM. It loads the referenced settings, reloading a holder only on its first
	 * visit in a fragment-changed pass, and then adds an OutputSettingsInstance to the nearest
	 * level whose instance holds output settings.
	 */
	private void outputSettingsHolderStart(OutputSettingsHolder element)
	{
		// output settings computation should only be done in JavaVM
		if (!PlatformProvider.isOnJVM())
			return;

		PartInfo partInfo = mCurrentPart;

		OutputSettingsRef outputSettingsRef = element.getOutputSettingsRef();
		if (outputSettingsRef != null)
			outputSettingsRef.loadReferencedOutputSettings(mFragmentsChanged && mVisitedOutsettingsHolders.add(element));

		OutputSettings outputSettings = element.getOutputSettings();
		if (outputSettings == null)
			return;

		outputSettings.loadDataDefinitionRefs();

		// Walks up from the cursor to the first level whose instance can hold output settings
		// instances; if none is found, nothing is added.
		while (partInfo != null && !(partInfo.mInstanceParent instanceof OutputSettingsInstancesHolder))
		{
			partInfo = partInfo.getParent();
		}

		if (partInfo == null || !(partInfo.mInstanceParent instanceof OutputSettingsInstancesHolder))
			return;

		OutputSettingsInstance.Builder instanceBuilder = new OutputSettingsInstance.Builder(outputSettings,
				(AbstractPartInstance) mCurrentPart.mInstanceParent, element.getOutputSettingsInline() == null);
		List<OutputSettingsInstance> instances = ((OutputSettingsInstancesHolder) partInfo.mInstanceParent).getOutputSettingsInstances();
		// The new instance gets the holder's current instance count as its index: 0 for the first,
		// 1 for the second.
		instanceBuilder.setIndex(instances != null ? instances.size():0);
		((OutputSettingsInstancesHolder) partInfo.mInstanceParent).addOutputSettingsInstance(instanceBuilder.getBuiltInstance());
		DataContainer.Builder dataContainerBuilder = DataContainer.builder(instanceBuilder.getBuiltInstance());

		ItemList<Param> dataParams = getOutputSettingsRefParams(element);
		if (dataParams != null)
		{
			for (Param dataParam: dataParams)
			{
				try
				{
					dataContainerBuilder.setParam(dataParam.getName(), dataParam.getValueExpressionScript());
				}
				catch (DataContainer.UndefinedParameterException e)
				{
					// An undefined parameter goes to the global data handler, and the remaining
					// parameters are still set.
					DataException.globalHandler(e);
				}
			}
		}

		DataContainer dataContainer = dataContainerBuilder.build();
		instanceBuilder.setData(dataContainer).build();

		dataContainer.reportInvalidParameters();
	}

	private ItemList<Param> getOutputSettingsRefParams(OutputSettingsHolder element)
	{
		OutputSettingsRef outputSettingsRef = element.getOutputSettingsRef();

		if (outputSettingsRef != null)
		{
			return outputSettingsRef.getParameters();
		}

		return null;
	}

	private void pushContexts(Element element)
	{
		if (element instanceof ContextSource)
			mPushedContexts.push(ContextRegistry.getInstance().pushContexts((ContextSource) element));
	}

	public AbstractPartInstance getCurrentInstance()
	{
		// Falls back to the base class when the cursor holds no part instance.
		if (mCurrentPart != null && mCurrentPart.mInstanceParent instanceof AbstractPartInstance)
		{
			return (AbstractPartInstance) mCurrentPart.mInstanceParent;
		}

		return super.getCurrentInstance();
	}

	private void popContexts(Element element)
	{
		if (element instanceof ContextSource)
			ContextRegistry.getInstance().popContexts(mPushedContexts.pop());
	}

	@Override
	protected DOMVisitorResult partStart(DOMVisitor visitor, Part element, Map userData) throws DOMVisitorException
	{
		// mExecutingPart is set for exception attribution while the handler runs and cleared in
		// finally.
		mExecutingPart = element;
		try {
			element.loadDataDefinitionRefs();
			pushContexts(element);
			// Style references of the root part are resolved in visitRootPartStart, with the
			// fragment flag.
			if (!(element instanceof RootPart))
				element.resolveStyleReferences(false);

			return partStart(element);
		}
		finally
		{
			mExecutingPart = null;
		}
	}

	@Override
	protected DOMVisitorResult partSelectorStart(DOMVisitor visitor, PartSelector element, Map userData) throws DOMVisitorException
	{
		mExecutingPart = element;
		try {
			pushContexts(element);
			return partStart(element);
		}
		finally
		{
			mExecutingPart = null;
		}
	}

	private boolean needComputeAll()
	{
		// True when the visitor was built with computeAll or when the designer context asks for
		// it.
		if (mComputeAll)
			return true;

		DesignerContext designerContext = ContextRegistry.getInstance().get( DesignerContext.class );
		if ( designerContext != null && designerContext.needComputeAll())
			return true;

		return false;
	}

	@Override
	public DOMVisitorResult visitRootStart(Root element, Map userData) throws DOMVisitorException
	{
		// Installs the exception handler. Its listeners file pending loads and exceptions under
		// mExecutingPart and ignore anything raised outside a part handler.
		mExceptionHandler = InstantiateVisitorExceptionHandler.install();
		mExceptionHandler.setPendingLoadListener(e -> {
			if (mExecutingPart != null)
				addPendingLoad(mExecutingPart);
		});

		mAnyPublishedDataAccessed = false;

		mExceptionHandler.setExceptionListener(new InstantiateVisitorExceptionHandler.ExceptionListener()
		{
			@Override
			public void removeNestedLevelExceptions(List<Exception> nestedLevelExceptions)
			{
				// Removes exceptions of a discarded nested level from the executing part's list.
				if (mExecutingPart != null && Utils.isNotEmpty(nestedLevelExceptions) && mHandledExceptions != null)
				{
					List<Exception> handledExceptions = mHandledExceptions.get(mExecutingPart);
					if (Utils.isNotEmpty(handledExceptions))
					{
						for (Exception nestedLevelException: nestedLevelExceptions)
						{
							handledExceptions.remove(nestedLevelException);
						}
					}
				}
			}

			@Override
			public void exceptionOccured(Exception e)
			{
				if (mExecutingPart != null)
				{
					if (mHandledExceptions == null)
						mHandledExceptions = new HashMap<>();

					List<Exception> partExceptions = mHandledExceptions.get(mExecutingPart);
					if (partExceptions == null)
						partExceptions = new ArrayList<>();

					partExceptions.add(e);
					mHandledExceptions.put(mExecutingPart, partExceptions);
				}
			}
		});

		// The listener reads mCurrentPart when it is called, so it always sees the current level.
		mValidationErrorListener = InstantiateVisitorDataValidatorListener.install(() -> mCurrentPart);

		return super.visitRootStart(element, userData);
	}

	private void restoreHandledExceptionsForPart(AbstractPart part)
	{
		// handle partial instantiation: restore the exceptions handled for a part which is not recomputed
		Map<AbstractPart, List<Exception>> handledExceptions = mChange.getHandledExceptions();
		if (handledExceptions != null)
		{
			// remove takes the entry out of the previous run's map, so the exceptions are restored
			// only once.
			List<Exception> exceptions = handledExceptions.remove(part);
			if (!Utils.isEmpty(exceptions))
			{
				List<Exception> partExceptions = new ArrayList<>(exceptions);
				mExceptionHandler.restoreHandledExceptions(partExceptions);

				if (mHandledExceptions == null)
					mHandledExceptions = new HashMap<>();

				List<Exception> handledPartExceptions = mHandledExceptions.get(part);
				if (handledPartExceptions == null)
					handledPartExceptions = new ArrayList<>();

				handledPartExceptions.addAll(partExceptions);
				mHandledExceptions.put(part, handledPartExceptions);
			}
		}
	}

	@Override
	public DOMVisitorResult visitRootPartStart(RootPart element, Map userData) throws DOMVisitorException
	{
		pushPublishedDataListener();

		// The part instance index is reset before the base call rebuilds the root part instance.
		element.getPartInstanceIndex().reset(false);

		element.loadMetadataDef();
		RootPartInstance rootPartInstance = element.getRoot().getRootPartInstance();
		List<String> oldFragmentsInstance = null;
		if ( rootPartInstance != null )
		{
			oldFragmentsInstance = rootPartInstance.getFragmentsInstance();

			// The changes are added to the root instance's record only when they do not interfere
			// with the language dependencies.
			if (mChangesContext != null && !rootPartInstance.getLanguageDependencies().interferes(mChangesContext))
			{
				mDataChangesRecord = rootPartInstance.getDataChangesRecord();
				mDataChangesRecord.add(mChangesContext);
			}
		}

		DOMVisitorResult visitRootPartStartResult = super.visitRootPartStart(element, userData);

		// Read again after the base call instead of keeping the value fetched above, which may
		// have been null.
		rootPartInstance = element.getRoot().getRootPartInstance();
		ArrayList<String> newFragmentsInstance = element.hasFragments() ? computeFragments(element) : null;
		rootPartInstance.setFragmentInstance(newFragmentsInstance);

		// set general logic structure change for the root part
		if ( mRootPartOnly )
		{
			// In a root-only run the children are not visited, so the need to recompute them is
			// noted on the root instance for a later run.
			if (mCurrentPart.needRecompute() )
			{
				rootPartInstance.setNeedRecomputeChildren(true);
			}
		}
		else
		{
			// clear value after evaluating for children
			rootPartInstance.setNeedRecomputeChildren(false);
		}

		// Once computed on the JVM, the JVM recompute request is cleared.
		if ( PlatformProvider.isOnJVM() )
		{
			// reset necessary recompute
			rootPartInstance.setNeedRecomputeOnJvm(false);
		}

		// update the resource hashes
		rootPartInstance.setResourceHashes(mCurrentPart.getResourceHashes());

		if ( mRootPartOnly )
		{
			// A root-only run skips the children and leaves mFragmentsChanged unchanged.
			visitRootPartStartResult = DOMVisitorResult.SKIP_CHILDREN;
		}
		else
		{
			mFragmentsChanged = compareFragments(oldFragmentsInstance, newFragmentsInstance);
		}

		if ( !mRootPartOnly )
		{
			if (mFragmentsChanged)
			{
				mFragmentChangedPartRefs = new HashSet<>();
				// After a fragment change, default styles are marked unloaded and loaded again
				// below.
				element.setDefaultStylesLoaded(false);
			}

			element.loadDefaultStyles(mFragmentsChanged);
			element.resolveStyleReferences(mFragmentsChanged);
		}

		ConstantDataLoader constantDataLoader = DataUtils.getConstantDataLoader();
		if ( constantDataLoader != null )
		{
			ResourceLoaderContext resourceLoaderContext = ContextRegistry.getInstance().get( ResourceLoaderContext.class );
			if ( resourceLoaderContext != null )
			{
				ResourceLoader resourceLoader = resourceLoaderContext.getResourceLoader();

				// Constant data is loaded only for ParamDef definitions with a constant data ref
				// and only when the root container has no node of that name.
				for ( AbstractDataNodeDef adnd : element.getDataDefinition() )
				{
					// load constants data only for ParamDef parameters
					if ( adnd instanceof ParamDef && Utils.isNotEmpty(((ParamDef) adnd).getConstantDataRef()) )
					{
						// skip parameters which are already set
						List<DataNode> childrenByName = element.getRoot().getRootPartInstance().getDataContainer().getChildrenByName( adnd.getName() );
						if (childrenByName.isEmpty())
							constantDataLoader.loadConstantData( element.getRoot().getRootPartInstance().getDataContainer(), (ParamDef) adnd, resourceLoader );
					}
				}
			}
		}

		if (needComputeAll())
		{
			DataContainer dataContainer = element.getRoot().getRootPartInstance().getDataContainer();
			dataContainer.computeAll();
		}

		// The document language is pushed while language dependencies are collected, so its data
		// node is recorded; visitRootPartEnd pops it.
		LanguageDependencies languageDependencies = rootPartInstance.getLanguageDependencies();
		languageDependencies.startCollecting();
		try
		{
			Language documentLanguage = element.getRoot().getMetadata(Metadata.DOCUMENT_LANGUAGE, null);
			if (documentLanguage != null)
			{
				mDocumentLanguagePushed = true;
				ContextRegistry.getInstance().push(LanguageContext.class, new LanguageContext(documentLanguage));

				// include the DataNode used for the documentLanguage-Metadata entry
				DataNode languageNode = element.getRoot().getDataNode(Metadata.DOCUMENT_LANGUAGE.getNodeNames());
				languageDependencies.addDocumentLanguage(languageNode);
			}
		}
		finally
		{
			languageDependencies.finishCollecting();
		}

		return visitRootPartStartResult;
	}

	/**
	 * Evaluates each fragment script against the root container; empty results are dropped.
	 * Example: scripts giving "a", "" and "b" yield [a, b].
	 */
	private ArrayList<String> computeFragments(RootPart element)
	{
		RootPartInstance rootPartInstance = element.getRoot().getRootPartInstance();
		ArrayList<String> fragmentsInstance = new ArrayList<String>();
		for (Script fragment: element.getFragments())
		{
			Expression<String> expression = new Expression<String>( fragment.getScript(),
					String.class );
			ExpressionContext expressionContext = rootPartInstance.getDataContainer().getExpressionContext(element);
            String scriptID = AbstractElement.generateScriptID(element);
            expressionContext.setScriptID(scriptID);
            String value = ExpressionUtil.execute(expression, expressionContext, null);

            if ( !Utils.isEmpty(value))
            {
            	fragmentsInstance.add(value);
            }
		}
		return fragmentsInstance;
	}

	/**
	 * Returns true only when a script was run successfully. It runs when the level needs a
	 * recompute or when script data has no computed value for the instance yet; data without a
	 * script has its computed value removed instead.
	 */
	private boolean computeScriptableData(Element element, ScriptableData data)
	{
		if (data != null && mCurrentPart.mInstanceParent instanceof AbstractPartInstance)
		{
			AbstractPartInstance instanceParent = (AbstractPartInstance) mCurrentPart.mInstanceParent;

			if (mCurrentPart.needRecompute() || (data.needsExecuteScript() && instanceParent.getComputedValue(data) == null))
			{
				if (data.needsExecuteScript())
				{
					ExpressionContext context = new ExpressionContext();
					fillExpressionContext(instanceParent, context, element);
					try
					{
						data.prepareExecution();
						data.compute(context, instanceParent);
						return true;
					}
					catch (AbstractExpressionExecutorException e)
					{
						// Expression failures and pending user loads go to their global handlers,
						// and the method returns false.
						DataException.globalHandler(e);
					}
					catch (UserLoadPendingException e)
					{
						UserLoadPendingException.globalHandler(e);
					}
				}
				else
				{
					data.removeComputed(instanceParent);
				}
			}
		}
		return false;
	}

	/**
	 * Returns true when the lists differ. The FORCE_RELOAD_FRAGMENTS sentinel is compared by
	 * identity, and null equals an empty list. Example: null vs [] gives false; [a] vs [b] gives
	 * true.
	 */
	public static boolean compareFragments(List<String> oldFragments, List<String> newFragments)
	{
		if (oldFragments == RootPartInstance.FORCE_RELOAD_FRAGMENTS)
		{
			return true;
		}

		if (oldFragments == null)
		{
			if (newFragments == null || newFragments.isEmpty())
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		if (newFragments == null)
		{
			if (oldFragments.isEmpty())
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		if (oldFragments.size() != newFragments.size())
		{
			return true;
		}

		for (int i = 0; i < oldFragments.size(); i++)
		{
			if (!oldFragments.get(i).equals(newFragments.get(i)))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	protected DOMVisitorResult partEnd(DOMVisitor visitor, Part element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		mExecutingPart = element;
		try {
			popContexts(element);
			return partEnd(element);
		}
		finally
		{
			mExecutingPart = null;
		}
	}

	@Override
	protected DOMVisitorResult partSelectorEnd(DOMVisitor visitor, PartSelector element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		mExecutingPart = element;
		try {
			popContexts(element);
			return partEnd(element);
		}
		finally
		{
			mExecutingPart = null;
		}
	}

	/**
	 * A scope being filled during one part's visit. A snapshot is taken when it is pushed, and
	 * checkSnapshot compares the current data against it.
	 */
	private static class PublishedDataScope
	{
		private final PublishedDataScopeElement mElement;
		private PublishedDataScopeScriptable mSnapshot;

		PublishedDataScope(PublishedDataScopeElement element, int publishedDataIteration)
		{
			mElement = element;
			PublishedDataScopeScriptable scriptable = mElement.getScriptable();
			// The snapshot is taken before clearing, so data published in an earlier pass still
			// counts as the baseline.
			mSnapshot = scriptable.createSnapshot();
			// clear the published data only in the first iteration
			if ( publishedDataIteration == 0 )
				scriptable.clear();
		}

		public PublishedDataScopeElement getElement()
		{
			return mElement;
		}

		/**
		 * @return <tt>true</tt> if the data has changed
		 */
		boolean checkSnapshot()
		{
			// After a change is found the snapshot is replaced, so the same change is reported
			// only once.
			PublishedDataScopeScriptable current = mElement.getScriptable();
			boolean result = !mSnapshot.compare(current);
			if (result)
				mSnapshot = current.createSnapshot();

			return result;
		}
	}

	/**
	 * Scopes of the enclosing instances; fillPublishedData fills every scope on the stack.
	 */
	private final Stack<PublishedDataScope> mPublishedDataScopes = new Stack<PublishedDataScope>();

	/**
	 * Gives a PartRef the expression context and the state that must survive between passes: its
	 * previous dynamic parts and their instances.
	 */
	private class DataUriContextProviderImpl implements PartRef.DataUriContextProvider
	{
		private final PartRef mPartRef;

		public DataUriContextProviderImpl(PartRef partRef)
		{
			mPartRef = partRef;
		}

		@Override
		public ExpressionContext getExpressionContext()
		{
			// The executor's data URI context for the PartRef's position, filled with the data of
			// the current level's instance.
			ExpressionContext result = mCurrentPart.getLogicDefinitionExecutor().getDataUriExpressionContext(TreePosition.getIdentifiablePosition(mPartRef, true));
			InstantiateVisitor.fillExpressionContext(mCurrentPart.mInstanceParent, result, mPartRef);
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T extends Part> ElementList<T> getPreviousDynamicParts()
		{
			if (mStoredDynamicParts == null)
				return null;
			return (ElementList<T>) mStoredDynamicParts.get(mPartRef);
		}

		@Override
		public <T extends Part> void setPreviousDynamicParts(ElementList<T> value)
		{
			if (mStoredDynamicParts == null)
				mStoredDynamicParts = new HashMap<>();

			// Copied into a new list, so later changes to the passed list do not affect the stored
			// parts.
			DefaultElementList<T> dynamicParts = new DefaultElementList<>();
			value.forEach(dynamicPart -> dynamicParts.add(dynamicPart));
			mStoredDynamicParts.put(mPartRef, dynamicParts);
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T extends Part> Map<T, List<PartInstanceIndex.PartInstanceInfo>> getPreviousDynamicPartInstances()
		{
			// Entries are created lazily and returned empty, so the caller can fill the map in
			// place.
			if (mStoredDynamicPartInstances == null)
				mStoredDynamicPartInstances = new HashMap<>();

			Map<T, List<PartInstanceIndex.PartInstanceInfo>> result = (Map<T, List<PartInstanceIndex.PartInstanceInfo>>)(Map)mStoredDynamicPartInstances.get(mPartRef);
			if (result == null)
			{
				result = new HashMap<>();
				mStoredDynamicPartInstances.put(mPartRef, result);
			}

			return result;
		}
	}

	@Override
	protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef element, Map userData) throws DOMVisitorException
	{
		mExecutingPart = element;
		try {
			// When the guard refuses, nothing is pushed and the children are skipped; partRefEnd
			// then pops nothing either.
			boolean push = mInfiniteLoopGuard.push(element);
			if (!push)
			{
				return DOMVisitorResult.SKIP_CHILDREN;
			}

			DataUriContextProviderImpl contextProvider = new DataUriContextProviderImpl(element);
			// Dynamic parts are cleared only on the first visit per pass, not on each loop round.
			if (mCurrentPart.checkFirstVisit(element))
			{
				// clear the dynamic parts on the first visit
				element.clearDynamicParts(contextProvider);
			}

			pushContexts(element);
			ContextRegistry.getInstance().push(ReferencedResourceContext.class, new ReferencedResourceContext(element.getUri()));
			// postpone pending loads while loading the referenced part
			mExceptionHandler.startPostponingPengingLoads();
			DOMVisitorResult result;
			try {
				ContextRegistry.getInstance().push(ParentContext.class, new ParentContext(element));
				try
				{
					// load the dynamic parts if necessary
					element.loadReferencedPart(contextProvider, mFragmentsChanged && mFragmentChangedPartRefs.add(element), mPublishedDataIteration > 0);
				}
				finally
				{
					ContextRegistry.getInstance().pop(ParentContext.class);
					// ParentContext is popped before partStart, which runs even when loading
					// throws.
					result = partStart(element);
				}
			}
			finally
			{
				mExceptionHandler.endPostponingPendingLoads();
			}
			return result;
		}
		finally
		{
			mExecutingPart = null;
		}
	}


	@Override
	protected DOMVisitorResult partRefEnd(DOMVisitor visitor, PartRef element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		mExecutingPart = element;
		try {
			// After a refused push, nothing was pushed for this PartRef, so nothing is popped and
			// the cursor is not moved.
			boolean checkWasOver = mInfiniteLoopGuard.checkWasOver();
			if (checkWasOver)
			{
				return DOMVisitorResult.CONTINUE;
			}
			mInfiniteLoopGuard.pop(element);

			popContexts(element);
			ContextRegistry.getInstance().pop(ReferencedResourceContext.class);
			DOMVisitorResult result = partEnd(element);
			return result;
		}finally
		{
			mExecutingPart = null;
		}
	}

	@Override
	protected DOMVisitorResult contentElementStart(DOMVisitor visitor, ContentElement element, Map userData) throws DOMVisitorException
	{
		// Cached style and index data are reset so they are computed again for this pass.
		element.resetChildElementStylePropertiesLocal();
		element.resetResolvedDynamicStyleRefCache();
		element.resetIndexCache();
		pushContexts(element);

		if (element instanceof NonLeafContentElement)
		{
			// compute the language of the element while collecting language dependencies
			LanguageDependencies languageDependencies = element.getRoot().getRootPartInstance().getLanguageDependencies();
			// The language is computed while dependencies are collected, so its data reads are
			// recorded.
			languageDependencies.startCollecting();
			try
			{
				computeScriptableData(element,((NonLeafContentElement) element).getLanguage() );
			}
			finally
			{
				languageDependencies.finishCollecting();
			}
		}

		element.resolveStyleReferences(false);

		// resolve dynamic style expressions only in Designer
		DesignerContext designerContext = ContextRegistry.getInstance().get( DesignerContext.class );
		// Dynamic style expressions are resolved only when a DesignerContext is registered.
		if ( designerContext != null )
			element.resolveDynamicStyleExpressions( mCurrentPart.getInstancePath() );

		return super.contentElementStart(visitor, element, userData);
	}

	private void pushPublishedDataScopeElement(Element element)
	{
		// Pushes only for elements with scopes; the pop below checks the same condition so the
		// stack stays balanced.
		if (element instanceof PublishedDataScopeElement)
		{
			PublishedDataScopeElement publishedDataScopeElement = (PublishedDataScopeElement) element;
			if (publishedDataScopeElement.getScopes() != null)
				mPublishedDataScopes.push(new PublishedDataScope(publishedDataScopeElement, mPublishedDataIteration));
		}
	}

	private void popPublishedDataScopeElement(Element element)
	{
		if (element instanceof PublishedDataScopeElement)
		{
			PublishedDataScopeElement publishedDataScopeElement = (PublishedDataScopeElement) element;
			if (publishedDataScopeElement.getScopes() != null)
				mPublishedDataScopes.pop();
		}
	}

	@Override
	protected DOMVisitorResult contentElementEnd(DOMVisitor visitor, ContentElement element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		popContexts(element);
		return super.contentElementEnd(visitor, element, currentResult);
	}

	@Override
	public DOMVisitorResult visitSectionStart(Section element, Map userData) throws DOMVisitorException
	{
		outputSettingsHolderStart(element);
		return super.visitSectionStart(element, userData);
	}

	@Override
	public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData) throws DOMVisitorException
	{
		outputSettingsHolderStart(element);

		// The language is computed before the attachment key data.
		computeScriptableData(element, element.getLanguage());
		computeScriptableData(element, element.getAttachmentKeyData());
		return super.visitAttachmentSectionStart(element, userData);
	}

	@Override
	public DOMVisitorResult visitDocumentStart(Document element, Map userData) throws DOMVisitorException
	{
		outputSettingsHolderStart(element);
		computeScriptableData(element, element.getLanguage());

		return super.visitDocumentStart(element, userData);
	}

	@Override
	public DOMVisitorResult visitDocumentEnd(Document element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		// Tells the document whether any part with marker logic was met.
		element.containsForEachMarker(mMarkerLogicOccured);
		return super.visitDocumentEnd(element, currentResult);
	}

	@Override
	public DOMVisitorResult visitDocumentPartStart(DocumentPart element, Map userData) throws DOMVisitorException
	{
		// The base call runs before the output settings instance is added.
		DOMVisitorResult result = super.visitDocumentPartStart(element, userData);
		outputSettingsHolderStart(element);
		return result;
	}

	@Override
	public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException
	{
		if (element.getInlineImageDataObj() instanceof ScriptableData)
		{
			computeScriptableData(element, (ScriptableData) element.getInlineImageDataObj());
		}
		return super.visitImageStart(element, userData);
	}


	public void instantiateMarkerLogic(Root root, Change dataChanged) throws DOMVisitorException
	{
		// Runs only if checkMarkerLogic matched a part during the visit.
		if (mMarkerLogicOccured)
		{
			MarkerLogicManager markerLogicManager = new MarkerLogicManager(root, dataChanged.getPendingLoads());
			markerLogicManager.instantiateMarkerLogic();
		}
	}

	public void resetPartInActiveParentIndex()
	{
		mCurrentPart.resetChildIndex();
	}

	/**
	 * Limits how deep PartRefs to the same URI may nest. The counter starts at 1 and increases
	 * while it is 99 or less, so 100 nested references pass and the 101st throws. After that the
	 * counter is locked and later pushes of that URI return false.
	 */
	static class InfiniteLoopGuard
	{
		private static final int MAX_SIZE_OF_MODEL_CALL_STACK = 99;
		private Map<String, IntWrapper> mCounter;
		private boolean mWasOver;

		public InfiniteLoopGuard()
		{
			mCounter = new HashMap<String, IntWrapper>();
		}

		public boolean push(PartRef element) throws ElementException
		{
			if (element.getUri() != null)
			{
				String uri = element.getUri();
				IntWrapper count = mCounter.get(uri);
				if (count == null)
				{
					mCounter.put(uri, new IntWrapper(1));
				}
				else
				{
					// Only the first overflow throws; once locked, the counter keeps its value and
					// the PartRef is skipped.
					if (count.getValue() > MAX_SIZE_OF_MODEL_CALL_STACK)
					{
						mWasOver = true;
						boolean lock = count.isLock();
						if (!lock)
						{
							count.lock();
							throw new InfinityLoopException(element, getMaximumOfModelStackCallsExceededMessage(new Exception("Maximum of model stack calls exceeded."), uri));
						}
						else
							return false;
					}
					else
					{
						count.inc();
					}
				}
			}
			return true;
		}

		public boolean checkWasOver()
		{
			// Reads and clears the flag, so it applies to one end handler only.
			boolean wasOver = mWasOver;
			mWasOver = false;
			return wasOver;
		}

		public void pop(PartRef element)
		{
			if (element.getUri() != null)
			{
				String uri = element.getUri();
				IntWrapper count = mCounter.get(uri);
				if (count != null)
				{
					// A locked counter ignores dec, so the URI stays over the limit.
					count.dec();
				}
			}
		}

		private String getMaximumOfModelStackCallsExceededMessage(Exception e, String uri)
		{
			DOMMessagesService service = DOMMessagesService.Instance.get();
			// Without a messages service the plain exception text is used.
			return service == null ? e.getMessage() : service.maximumOfModelStackCallsExceeded(uri);
		}

		/**
		 * Mutable counter stored in the map. Once locked it ignores inc and dec.
		 */
		static class IntWrapper
		{
			private int mValue;
			private boolean mUnlock = true;

			public IntWrapper(int value)
			{
				mValue = value;
			}

			public void inc()
			{
				if (mUnlock)
				{
					mValue++;
				}
			}

			public void dec()
			{
				if (mUnlock)
				{
					mValue--;
				}
			}

			public int getValue()
			{
				return mValue;
			}

			public boolean isLock()
			{
				return !mUnlock;
			}

			public void lock()
			{
				mUnlock = false;
			}
		}
	}

	@Override
	public DOMVisitorResult visitRootEnd(Root element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		try
		{
			// Only an explicit FALSE triggers it; null and TRUE leave the description unchanged.
			if ( Boolean.FALSE.equals(element.mDocumentDescriptionChanged))
			{
				setDocumentDescription(element);
			}

			// repeat the instantiation if:
			// 1. published data changed in this pass
			// 2. there are no pending loads
			// 3. we are not in freeze mode
			DOMVisitorResult result = super.visitRootEnd(element, currentResult);
			// Another pass runs when published data changed, no resource loads are pending and the
			// document is not frozen.
			if (!mFrozen && mHadChangedPublishedData && !mExceptionHandler.hasPendingResourceLoads())
			{
				mHadChangedPublishedData = false;
				mHadAnyPublishedData = false;

				DataValidator validator = ContextRegistry.getInstance().get(DataValidator.class);
				if (validator != null)
					validator.clear();

				mPublishedDataIteration++;

				// limit the number of iterations
				if (mPublishedDataIteration > 100)
				{
					throw new DOMVisitorException(
							"Too many instantiatate iterations detected caused by published " + "data nodes.");
				}

				// The published-data change is added to the Change and a fresh DataChangeContext
				// is built from the grown list.
				mChange.addChange(PublishedDataChange.INSTANCE);
				mChangesContext = new DataChangeContext(mChange.getChanges());
				mExceptionHandler.clearExceptions();
				reset();

				return DOMVisitorResult.LOOP;
			}
			else
			{
				RootPartInstance rootPartInstance = element.getRootPartInstance();
				if (rootPartInstance != null)
					rootPartInstance.setNeedResetPublished(mHadChangedPublishedData);
			}

			mExceptionHandler.reportCollectedExceptions();

			// Pending loads and handled exceptions go into the Change for the next run.
			mChange.setPendingLoads(mPendingLoads);
			mChange.setHandledExceptions(mHandledExceptions);

			return result;
		}
		finally
		{
			// Runs on every return, including LOOP and exceptions.
			mExceptionHandler.uninstall();
			if (mValidationErrorListener != null)
			{
				mValidationErrorListener.uninstall();
				mValidationErrorListener = null;
			}
		}
	}

	private void setDocumentDescription(Root element) throws ElementException
	{
		String metadataPath = "Editor.DefaultDocumentDescription";
		String metadata = "Metadata";
		Operation op;
		op = null;
		// Only when Metadata has the Editor.DefaultDocumentDescription child; its value is
		// resolved and applied by an operation executed on the root.
		if (element.getDataNode(metadata) != null && element.getDataNode(metadata).getChildByPath(metadataPath) != null)
		{
			DataNode defaultDescription = element.getDataNode(metadata).getChildByPath(metadataPath);
			String newValue = evaluateExpression(element, defaultDescription);
			op = element.setDocumentDescription(newValue, false);

			try
			{
				if (op != null)
					op.execute(element);
			}
			catch (OperationFailedException e)
			{
				// A failed operation is rethrown as an ElementException on the root.
				throw new ElementException(element, "Error execution of default value");
			}
		}
	}

	private String evaluateExpression(Root element, DataNode defaultDescription)
	{
		// Formatted in the default language, then data node expressions are resolved with the root
		// part instance as the current path.
		String value = defaultDescription.formatValue(Language.DEFAULT);

		RootPartInstance rootPartInstance = element.getRootPartInstance();
		ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(rootPartInstance));
		try
		{
			return rootPartInstance.resolveDataNodeExpressions(value, LanguageContext.get(), element);
		}
		finally
		{
			ContextRegistry.getInstance().pop(PartInstancePath.class);
		}
	}

	/**
	 * Top element is the current parallel element read by copyLocalDataNodes.
	 */
	private final Stack<Element> mParallelElements = new Stack<Element>();
	protected InstantiateVisitorExceptionHandler mExceptionHandler;

	@Override
	public Element getCurrentParallelElement()
	{
		return mParallelElements.isEmpty() ? null : mParallelElements.peek();
	}

	@Override
	public void pushCurrentParallelElement(Element element)
	{
		mParallelElements.push(element);
	}

	@Override
	public void popCurrentParallelElement()
	{
		mParallelElements.pop();
	}

	/**
	 * Uses the last changed original definition, falling back to the originally assigned one; null
	 * when none or when it is the element itself.
	 */
	private ExtensionDef getOriginalExtensionDef(ExtensionDef element)
	{
		Extension extension = element.getExtension();
		if (extension != null)
		{
			ExtensionDef originalExtensionDef = extension.getOriginalLastChangedExtensionDef();

			// fall back to the originally assigned extension def
			if (originalExtensionDef == null)
				originalExtensionDef = extension.getOriginalAssignedExtensionDef();

			if (originalExtensionDef != element)
			{
				return originalExtensionDef;
			}
		}
		return null;
	}

	@Override
	protected DOMVisitorResult visitExtensionDefStart(ExtensionDef element, Map userData)
	{
		ExtensionDef originalExtensionDef = getOriginalExtensionDef(element);
		// Start and end compute the same original definition, so the stack push and pop stay
		// balanced.
		if (originalExtensionDef != null)
			mParallelElements.push(originalExtensionDef);

		// if the first original Extension lies inside a PartRef, its uri is used as referenced resource
		String referenceUri = null;
		// The URI of a PartRef holding the first original extension is pushed as the referenced
		// resource; otherwise null is pushed, and the end handler always pops.
		Extension firstOriginalExtension = element.getFirstOriginalExtension();
		if (firstOriginalExtension != null)
		{
			Element parent = firstOriginalExtension.getParent();
			if (parent instanceof PartRef)
			{
				PartRef partRef = (PartRef) parent;
				referenceUri = partRef.getUri();
			}
		}

		ContextRegistry.getInstance().push(ReferencedResourceContext.class, new ReferencedResourceContext(referenceUri));
		return super.visitExtensionDefStart(element, userData);
	}

	@Override
	protected DOMVisitorResult visitExtensionDefEnd(ExtensionDef element, DOMVisitorResult currentResult)
	{
		ExtensionDef originalExtensionDef = getOriginalExtensionDef(element);
		if (originalExtensionDef != null)
			mParallelElements.pop();

		ContextRegistry.getInstance().pop(ReferencedResourceContext.class);

		return super.visitExtensionDefEnd(element, currentResult);
	}

	@Override
	public DOMVisitorResult visitRootPartEnd(RootPart element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		DOMVisitorResult result = super.visitRootPartEnd(element, currentResult);

		// Pops the document language only if visitRootPartStart pushed it.
		if (mDocumentLanguagePushed)
		{
			ContextRegistry.getInstance().pop(LanguageContext.class);
			mDocumentLanguagePushed = false;
		}

		// A root-only run stops the whole visit after the root part.
		if ( mRootPartOnly )
			result = DOMVisitorResult.ABORT;

		popPublishedDataListener();

		return result;
	}

	private void pushPublishedDataListener()
	{
		// need to determine the accessed flag for each single PartInstance
		ContextRegistry.getInstance().push(PublishedDataScopeScriptable.PublishedDataListener.class, new PublishedDataScopeScriptable.PublishedDataListener()
		{
			// Marks the current level, which also sets the visitor-wide flag, or only the
			// visitor-wide flag when there is no current level.
			public void publishedDataAccessed()
			{
				if (mCurrentPart != null)
					mCurrentPart.setPublishedDataAccessed(true);
				else
					mAnyPublishedDataAccessed = true;
			}
		});
	}

	private void popPublishedDataListener()
	{
		ContextRegistry.getInstance().pop(PublishedDataScopeScriptable.PublishedDataListener.class);
	}

}
