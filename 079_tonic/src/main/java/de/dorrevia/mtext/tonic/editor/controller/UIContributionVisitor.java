/*
 * Walks the document tree as a DOM visitor and collects what the editor shows beside it: a tree of
 * guide-area items, a list of input-area entries, run-on-open and run-on-close action-link queues,
 * and toolbar action bindings. For each visible, selected part instance, partInstanceStart adds
 * the guide contributions first and then the input contributions. That order lets action links
 * claim input groups by id before those groups are placed. Part selectors and their children are
 * kept on a stack, so inputs met inside them nest under the innermost selector entry, and a
 * selector tree joins the top-level input list when its outermost entry is popped. visitRootStart
 * resets the shared-input bookkeeping, and visitRootEnd attaches inputs whose parent group
 * appeared later and prunes empty groups and selectors.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorChild;
import de.dorrevia.mtext.tonic.dom.ui.ActionLink;
import de.dorrevia.mtext.tonic.dom.ui.ContentLink;
import de.dorrevia.mtext.tonic.dom.ui.Field;
import de.dorrevia.mtext.tonic.dom.ui.Group;
import de.dorrevia.mtext.tonic.dom.ui.GuideContibutionState;
import de.dorrevia.mtext.tonic.dom.ui.GuideContribution;
import de.dorrevia.mtext.tonic.dom.ui.GuideContributionInstance;
import de.dorrevia.mtext.tonic.dom.ui.GuideContributionInstanceParent;
import de.dorrevia.mtext.tonic.dom.ui.InputAreaContribution;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.ActionModification;
import de.dorrevia.mtext.tonic.ui.common.ActionModificationBinding;
import de.dorrevia.mtext.tonic.ui.common.UIModificationBinding;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

/**
 * Results build up across walks until clear is called. The getters return the live lists held in
 * the fields.
 */
public class UIContributionVisitor extends DOMVisitorAdapter
{
	/**
	 * Roots of the guide-area tree; nested items are attached to their parent item with addChild.
	 */
	private final List<GuideAreaContributionItem> mGuideContributions = new ArrayList<>();
	/**
	 * Holds both InputAreaContributionInstance and PartSelectorInputAreaContributionInstance
	 * entries; visitRootEnd removes those without visible content.
	 */
	protected final List<AbstractInputAreaContributionInstance> mInputAreaContributions = new ArrayList<>();
	/**
	 * Maps a resolved group id to the group instance an action link refers to. Ids are put here
	 * only when they are already in mActionLinkReferencedGroupIds. A later input whose resolved
	 * parent id matches a key is attached to that group instead of being placed normally.
	 */
	private final HashMap<String, InputAreaContributionInstance> mInputAreaActionLinkContributionMap = new HashMap<>();
	/**
	 * Created lazily when an input names a parent group that has not been placed yet; visitRootEnd
	 * retries these entries and then sets the field back to null.
	 */
	private List<InputAreaContributionInstance> mInputsWithUnresolvedParents;
	/**
	 * Holds the innermost open part selector or selector-child entry; partInstanceStart pushes
	 * entries and partInstanceEnd pops them.
	 */
	private UIContributionStack mUIContributionStack = new UIContributionStack();

	/**
	 * Returns the group registered for an action link's input-area group id, or null when no such
	 * group was placed.
	 */
	public InputAreaContributionInstance getActionLinkInputAreaContribution(String groupId)
	{
		return mInputAreaActionLinkContributionMap.get(groupId);
	}

	/**
	 * Filled by addGuideContribution and read by addInputAreaContribution. This depends on an
	 * instance's guide contributions being processed before its inputs.
	 */
	private final HashSet<String> mActionLinkReferencedGroupIds = new HashSet<>();
	/**
	 * Holds action links with run-on-close ALWAYS, or ONCE while their instance is still
	 * UNPROCESSED, in visiting order.
	 */
	private final Queue<GuideContributionInstance> mRunOnCloseActionLinkQueue = new LinkedList<>();
	private final Queue<GuideContributionInstance> mRunOnOpenActionLinkQueue = new LinkedList<>();
	/**
	 * Only one content link is kept; a later qualifying content link overwrites an earlier one.
	 */
	private GuideContributionInstance mRunOnOpenContentLink = null;
	private Language mLanguage;
	/**
	 * Shared-input parts already handled in the current walk, so only their first selected
	 * instance contributes UI; visitRootStart replaces it with a fresh set.
	 */
	private Set<AbstractPart> mProcessedSharedUserInputParts;
	/**
	 * Supplies the UI in which toolbar actions are looked up for links with showInToolbarAs.
	 */
	private AbstractDocumentEditorUI mUI;

	public GuideContributionInstance getRunOnOpenContentLink()
	{
		return mRunOnOpenContentLink;
	}

	public Queue<GuideContributionInstance> getRunOnCloseActionLinkQueue()
	{
		return mRunOnCloseActionLinkQueue;
	}

	public Queue<GuideContributionInstance> getRunOnOpenActionLinkQueue()
	{
		return mRunOnOpenActionLinkQueue;
	}

	/**
	 * Bindings between actions found in the UI and the modifications built for toolbar action
	 * links.
	 */
	private List<ActionModificationBinding> mActionBindings = new ArrayList<>();
	/**
	 * Pairs of enclosing selector entry and data node that already have a field. A data node
	 * therefore gets at most one field per selector-child scope, and one at top level.
	 */
	private Set<InputFieldKey> mUniqeCheck = new HashSet<>();
	/**
	 * Toolbar modifications for which no binding in mActionBindings carries an equal modification.
	 */
	private List<ActionModification> mMissingActions = new ArrayList<>();

	public List<GuideAreaContributionItem> getGuideContribution()
	{
		return mGuideContributions;
	}

	public List<AbstractInputAreaContributionInstance> getInputAreaContributions()
	{
		return mInputAreaContributions;
	}

	/**
	 * Looks up a field by data node among the top-level input entries and their nested groups;
	 * returns null when nothing matches.
	 */
	public Field getInputAreaField(String name)
	{
		return getInputAreaField(name, mInputAreaContributions);
	}

	/**
	 * Depth-first, first match wins; descends into groups and matches fields by data node. Items
	 * that are neither contributions nor contribution instances, such as part selector instances,
	 * are skipped.
	 */
	private <T> Field getInputAreaField(String name, Iterable<T> inputAreaContributions)
	{
		for (T item : inputAreaContributions)
		{
			InputAreaContribution inputAreaContribution = getInputAreaContribution(item);
			if (inputAreaContribution instanceof Field)
			{
				Field field = (Field) inputAreaContribution;
				if (field.getDataNode().equals(name))
					return field;
			}
			else if (inputAreaContribution instanceof Group)
			{
				Field nestedField = getInputAreaField(name, ((Group) inputAreaContribution).getItems());
				if (nestedField != null)
					return nestedField;
			}
		}
		return null;
	}

	/**
	 * Unwraps an input entry to its contribution, or returns null for anything else, which the
	 * caller then skips.
	 */
	private <T> InputAreaContribution getInputAreaContribution(T item)
	{
		if (item instanceof InputAreaContribution)
		{
			return (InputAreaContribution) item;
		}
		else if (item instanceof InputAreaContributionInstance)
		{
			return ((InputAreaContributionInstance) item).getInputAreaContribution();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Empties the collected results so the visitor can be reused for another walk;
	 * mProcessedSharedUserInputParts is replaced in visitRootStart instead.
	 */
	@Override
	public void clear()
	{
		super.clear();
		mActionBindings.clear();
		mGuideContributions.clear();
		mInputAreaContributions.clear();
		mInputAreaActionLinkContributionMap.clear();
		mActionLinkReferencedGroupIds.clear();
		mRunOnCloseActionLinkQueue.clear();
		mRunOnOpenActionLinkQueue.clear();
		mRunOnOpenContentLink = null;
		mUniqeCheck.clear();
		mMissingActions.clear();
	}

	@Override
	protected DOMVisitorResult partStart(final DOMVisitor visitor, final Part part, final Map userData) throws DOMVisitorException
	{		
		final DOMVisitorResult result = super.partStart(visitor, part, userData);
		return result;
	}

	/**
	 * A non-root instance directly under a part selector counts as selected only if that selector
	 * instance is itself visible and selected, so the check cascades up through nested selectors.
	 * Every other non-root instance counts as selected, and the root defers to the base class.
	 */
	@Override
	protected boolean isSelectedInSelector(final AbstractPartInstance instance)
	{
		if ( ! (instance instanceof RootPartInstance))
		{
			final AbstractPartInstance parent = (AbstractPartInstance) instance.getParent();
			if (parent.getPart() instanceof PartSelector)
				return parent.isVisible() && parent.isSelectedInSelector();
			else
				return true;
		}
		else
			return super.isSelectedInSelector(instance);
	}
	
	@Override
	protected DOMVisitorResult partInstanceStart(DOMVisitor visitor, AbstractPartInstance instance, Map userData) throws DOMVisitorException
	{
		// Selector bookkeeping runs before contributions are added, so the inputs of this instance
		// land under the entry just pushed.
		AbstractPart abstractPart = instance.getPart();
		if (abstractPart instanceof PartSelector)
		{
			PartSelector element = (PartSelector) instance.getElement();
			
			// The group label is the hash of the enclosing entry's key as text, or null at top
			// level. It links nested selectors to their enclosing selector child.
			String group = mUIContributionStack.isEmpty() ? null :
				Integer.toString(mUIContributionStack.peek().getKey().hashCode());
			PartSelectorInputAreaContributionInstance selectorContributionInstance = instantiatePartSelector(element, instance, group);
			// A nested selector becomes a child of the enclosing entry. A top-level selector
			// reaches mInputAreaContributions only when it is popped off and leaves the stack
			// empty.
			if (!mUIContributionStack.isEmpty())
			{
				PartSelectorChildInputAreaContributionInstance peek = mUIContributionStack.peek();
				peek.addChild(selectorContributionInstance);
			}
			mUIContributionStack.push(selectorContributionInstance);
		}
		else if (abstractPart instanceof PartSelectorChild && abstractPart.getParent() instanceof PartSelector && !mUIContributionStack.isEmpty())
		{
			// A selector child is added and pushed only when its selector is the entry on top of
			// the stack; otherwise the new entry is dropped.
			PartSelectorChildInputAreaContributionInstance peek = mUIContributionStack.peek();
			PartSelectorChildInputAreaContributionInstance instantiatePartSelectorChild = instantiatePartSelectorChild((PartSelectorChild) abstractPart, getCurrentInstance(), Integer.toString(peek.getKey().hashCode()));
			if (abstractPart.getParent() == peek.getElement())
			{
				peek.addChild(instantiatePartSelectorChild);
				mUIContributionStack.push(instantiatePartSelectorChild);
			}
		}

		// Only selected Part instances contribute UI. For shared-input parts, Set.add returning
		// false means an earlier instance already contributed, so this one is skipped.
		if (instance.isSelectedInSelector() && abstractPart instanceof Part)
		{
			final Part part = (Part)abstractPart;
			if (part.isShareUserInput() == false || mProcessedSharedUserInputParts.add(part))
			{
				// Records this instance as the one that holds the shared input.
				if (part.isShareUserInput())
					part.setSharedUserInputLastChangedInstance(instance);
				final UIContribution uiContribution = part.getUIContribution();
				if (uiContribution != null)
				{
					// Guide contributions go first because they record the action-link group ids
					// that addInputAreaContribution uses to place groups.
					addGuideContribution(null, uiContribution.getGuideArea(), instance);
					addInputAreaContribution(uiContribution.getInputArea());
				}
			}
		}
		
		return super.partInstanceStart(visitor, instance, userData);
	}

	@Override
	protected DOMVisitorResult visitAbstractPartChildren(final DOMVisitor visitor, final AbstractPart contextElement, final Map userData) throws DOMVisitorException
	{
		// Children of an instance that is not selected in its selector are not visited, so they
		// add no guide or input contributions.
		AbstractPartInstance instance = getCurrentInstance();
		if (instance.isSelectedInSelector())
		{
			return super.visitAbstractPartChildren(visitor, contextElement, userData);
		}
		else
			return DOMVisitorResult.CONTINUE;
	}

	@Override
	protected DOMVisitorResult partInstanceEnd(DOMVisitor visitor, AbstractPartInstance element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		// Pops for the same kinds of part that partInstanceStart pushes for. Popping the last
		// entry moves it into mInputAreaContributions.
		AbstractPart abstractPart = element.getPart();
		if (abstractPart instanceof PartSelector || (abstractPart instanceof PartSelectorChild && abstractPart.getParent() instanceof PartSelector))
			mUIContributionStack.pop();

		return super.partInstanceEnd(visitor, element, currentResult);
	}

	@Override
	protected DOMVisitorResult partSelectorStart(DOMVisitor visitor, PartSelector element, Map userData) throws DOMVisitorException
	{
		// Scans the selector's instances, switching to the current instance's children when that
		// list is shorter. Only visible instances of this selector that sit under the current
		// instance are kept.
		List<AbstractPartInstance> instanceList =  element.getPartInstanceIndex().getPartInstanceList(element);
		Iterable<AbstractPartInstance> instances = instanceList;
		AbstractPartInstance currentInstance = getCurrentInstance();
		if (currentInstance != null)
		{
			ElementList<AbstractPartInstance> children = currentInstance.getChildren();
			if (instanceList.size() > children.size())
				instances = children;
		}
		for (AbstractPartInstance instance : instances)
		{
			if (instance.isVisible() && instance.getPart() == element && (currentInstance == null || instance.getParent() == currentInstance))
			{
				// For a shared-input selector, an unmarked part is marked as processed and the
				// instance is recorded; a part that is already marked has its children skipped.
				if (element.isShareUserInput())
				{
					if (mProcessedSharedUserInputParts.contains(element))
						return DOMVisitorResult.SKIP_CHILDREN;
					else
					{
						mProcessedSharedUserInputParts.add(element);
						element.setSharedUserInputLastChangedInstance(instance);
					}
				}
			}
		}
		return super.partSelectorStart(visitor, element, userData);
	}
	
	/**
	 * Places each visible input contribution of the current instance. An entry that names a parent
	 * group goes under that group if the group already exists; otherwise it is remembered for
	 * visitRootEnd and also placed by the rules below. Groups referenced by action links are
	 * registered in the map, and entries whose resolved parent id is a key go under that group.
	 * Everything else goes to the top of the selector stack, or to the top-level list when the
	 * stack is empty.
	 */
	private void addInputAreaContribution(ItemList<InputAreaContribution> inputs)
	{
		// The validation language is read from LanguageContext at call time, while titles use
		// mLanguage.
		Language validationLanguage = LanguageContext.get();
		for (InputAreaContribution iac : inputs)
		{
			if (isVisible(iac))
			{
				InputAreaContributionInstance contributionInstance = instantiateInputContribution(iac, validationLanguage);
				// Null means a field without a data node, or a data node repeated in the same
				// scope, so nothing is placed.
				if (contributionInstance != null)
				{
					if ( ! Utils.isEmpty(iac.getParentId()))
					{
						AbstractInputAreaContributionInstance<InputAreaContributionInstance> parent = findInputAreaParent(contributionInstance);
						if (parent != null)
						{
							parent.addChild(contributionInstance);
							continue;
						}
						if (mInputsWithUnresolvedParents == null)
							mInputsWithUnresolvedParents = new ArrayList<>();
						mInputsWithUnresolvedParents.add(contributionInstance);
					}
					String parentId = contributionInstance.getInputAreaContribution().getParentId();

					// Parent ids and group ids may contain data node expressions, which are
					// resolved against the contribution's own part instance.
					parentId = contributionInstance.getPartInstance().resolveDataNodeExpressions(parentId, null, contributionInstance.getPartInstance().getPart());
					if (contributionInstance.getInputAreaContribution() instanceof Group)
					{
						String id = ((Group) contributionInstance.getInputAreaContribution()).getId();
						id = contributionInstance.getPartInstance().resolveDataNodeExpressions(id, null, contributionInstance.getPartInstance().getPart());
						// The two conditions are checked separately again below, so a group can
						// both be registered under its own id and be added to an action-linked
						// parent.
						if ((!Utils.isEmpty(id) && mActionLinkReferencedGroupIds.contains(id)) ||
								!Utils.isEmpty(parentId) && mInputAreaActionLinkContributionMap.get(parentId) != null)
						{
							if (!Utils.isEmpty(id) && mActionLinkReferencedGroupIds.contains(id))
								mInputAreaActionLinkContributionMap.put(id, contributionInstance);
							if (!Utils.isEmpty(parentId) && mInputAreaActionLinkContributionMap.get(parentId) != null)
								mInputAreaActionLinkContributionMap.get(parentId).addChild(contributionInstance);
						}
						else if (mUIContributionStack.isEmpty())
							mInputAreaContributions.add(contributionInstance);
						else
							mUIContributionStack.peek().addChild(contributionInstance);
					}
					else
					{
						if (!Utils.isEmpty(parentId) && mInputAreaActionLinkContributionMap.get(parentId) != null)
							mInputAreaActionLinkContributionMap.get(parentId).addChild(contributionInstance);
						else if (mUIContributionStack.isEmpty())
							mInputAreaContributions.add(contributionInstance);
						else
							mUIContributionStack.peek().addChild(contributionInstance);
					}
				}
			}
		}
	}

	/**
	 * Evaluates the contribution's visibleIf in the expression context of the current instance's
	 * element.
	 */
	private boolean isVisible(InputAreaContribution contribution)
	{
		String visibleIf = contribution.getVisibleIf();
		return isVisible(getCurrentInstance().getDataContainer().getExpressionContext(getCurrentInstance().getElement()), visibleIf);
	}

	/**
	 * Builds an instance tree for one contribution. A field's data node is resolved against the
	 * current instance and deduplicated with InputFieldKey, and a group recursively instantiates
	 * its visible items. The updater key pairs the identity hashes of the contribution and the
	 * part instance.
	 */
	private InputAreaContributionInstance instantiateInputContribution(final InputAreaContribution iac, final Language validationLanguage)
	{
		DataNode dataNode = null;
		final AbstractPartInstance currentInstance = getCurrentInstance();
		if (iac instanceof Field)
		{
			final Field field = (Field) iac;
			dataNode = field.resolveDataNode(currentInstance);
			// The selector part of the key is null outside any selector, so all top-level fields
			// share one scope.
			PartSelectorChildInputAreaContributionInstance peek = mUIContributionStack != null && !mUIContributionStack.isEmpty() ? mUIContributionStack.peek() : null;
			InputFieldKey key = new InputFieldKey(peek, dataNode);


			if (dataNode == null || mUniqeCheck.contains(key))
			{
				return null;
			}
			mUniqeCheck.add(key);
		}

		// Data expressions in the title are resolved against the current instance.
		String title = iac.getTitle(mLanguage);
		title = AbstractUIContributionManager.resolveDataExpressionsSilently(mLanguage, title, currentInstance, currentInstance.getPart());
		
		final InputAreaContributionInstance instance = new InputAreaContributionInstance(
				iac, dataNode, title, currentInstance,
				new InputAreaUpdater.Key(System.identityHashCode(iac), System.identityHashCode(currentInstance)));
		instance.setValidationLanguage(validationLanguage);

		if (iac instanceof Group)
		{
			for (InputAreaContribution kid : ((Group) iac).getItems())
			{
				if (isVisible(kid))
				{
					instance.addChild(instantiateInputContribution(kid, validationLanguage));
				}
			}
		}
		return instance;
	}

	/**
	 * A field always counts as visible content. A group counts only if at least one child does,
	 * and children without content are removed from the group along the way, so this call also
	 * prunes nested empty groups. Null and other kinds return false.
	 */
	private boolean hasVisibleContent(final InputAreaContributionInstance inputAreaContributionInstance)
	{
		if (inputAreaContributionInstance != null)
		{
			if (inputAreaContributionInstance.getInputAreaContribution() instanceof Field)
				return true;
			else if (inputAreaContributionInstance.getInputAreaContribution() instanceof Group)
			{
				List<InputAreaContributionInstance> itemChildren = inputAreaContributionInstance.getItemChildren();
				if (itemChildren != null && itemChildren.size() > 0)
				{
					for(Iterator<InputAreaContributionInstance> iterator = itemChildren.iterator(); iterator.hasNext(); )
					{
						InputAreaContributionInstance item = iterator.next();
						if (!hasVisibleContent(item))
							iterator.remove();
					}
					return itemChildren.size() > 0;
				}
			}
		}
		return false;
	}
	
	/**
	 * A selector counts as non-empty when it has any child entries, whatever their content.
	 */
	private boolean hasVisibleContent(final PartSelectorInputAreaContributionInstance partSelectorInputAreaContributionInstance)
	{
		return !Utils.isEmpty(partSelectorInputAreaContributionInstance.getChildren());
	}
	
	/**
	 * For each selector child, removes the direct group entries that have no visible content.
	 * hasVisibleContent also prunes empty groups nested inside the groups that are kept.
	 */
	private void clearEmptyGroups(final PartSelectorInputAreaContributionInstance partSelectorInputAreaContributionInstance)
	{
		List<InputAreaContributionInstance> toDelete = new ArrayList<>();
		for (PartSelectorChildInputAreaContributionInstance rec : partSelectorInputAreaContributionInstance.getChildren())
		{
			rec.getChildren().stream().filter(c -> c instanceof InputAreaContributionInstance).forEach(c ->
			{
				InputAreaContributionInstance instance = (InputAreaContributionInstance)c;
				if (instance.getInputAreaContribution() instanceof Group && !hasVisibleContent(instance))
					toDelete.add(instance);
			});
			for (InputAreaContributionInstance inputAreaContributionInstance : toDelete)
			{
				rec.getChildren().remove(inputAreaContributionInstance);
			}
		}
	}

	/**
	 * The title falls back to an empty string when the selector has none, and then data
	 * expressions are resolved against the instance. The group string links the entry to its
	 * enclosing selector child.
	 */
	protected PartSelectorInputAreaContributionInstance instantiatePartSelector(final PartSelector partSelector, final AbstractPartInstance instance, String group)
	{
		PartSelectorChild.PartSelectorChildTitle titleForPartSelector = partSelector.getTitleForPartSelector(mLanguage);
		String title = titleForPartSelector == null ? "" : titleForPartSelector.getTitle();
		title = AbstractUIContributionManager.resolveDataExpressionsSilently(mLanguage, title, instance, instance.getPart());

		PartSelectorInputAreaContributionInstance partSelectorInputAreaContributionInstance =
				new PartSelectorInputAreaContributionInstance(partSelector, instance,
						title, new InputAreaUpdater.Key(System.identityHashCode(partSelector), System.identityHashCode(instance)), group);
		return partSelectorInputAreaContributionInstance;
	}

	/**
	 * Nested selectors reuse instantiatePartSelector. Otherwise the title lookup runs with the
	 * instance path pushed on the ContextRegistry, and the finally block pops it so the registry
	 * stays balanced if the lookup throws.
	 */
	private PartSelectorChildInputAreaContributionInstance instantiatePartSelectorChild(final PartSelectorChild partSelectorChild, final AbstractPartInstance instance, String group)
	{
		if (partSelectorChild instanceof PartSelector)
			return instantiatePartSelector((PartSelector) partSelectorChild, instance, group);
		
		String title = null;
		PartSelectorChild.PartSelectorChildTitle titleForPartSelectorChild = null;
		try
		{
			ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(instance));
			titleForPartSelectorChild = partSelectorChild.getTitleForPartSelector(mLanguage);
		}
		finally
		{
			ContextRegistry.getInstance().pop(PartInstancePath.class);
		}

		
		if (titleForPartSelectorChild != null)
		{
			title = titleForPartSelectorChild.getTitle();
			AbstractPartInstance titleInstance = instance;
			Element element = instance.getPart();
			// When the title belongs to a part other than the instance's own, it is resolved
			// against the matching child instance; if several children match, the last one wins.
			if (!instance.getPart().equals(titleForPartSelectorChild.getPartSelectorChild()))
			{
				ElementList<AbstractPartInstance> childInstances = instance.getChildren();
				if (childInstances != null)
				{
					for (AbstractPartInstance childInstance : childInstances)
					{
						if (childInstance.getPart() != null && childInstance.getPart().equals(titleForPartSelectorChild.getPartSelectorChild()))
						{
							titleInstance = childInstance;
							element = titleForPartSelectorChild.getPartSelectorChild();
						}
					}
				}
			}
			title = AbstractUIContributionManager.resolveDataExpressionsSilently(mLanguage, title, titleInstance, element);
		}
		// The title stays null when the child has no title entry.
		PartSelectorChildInputAreaContributionInstance partSelectorChildInputAreaContributionInstance =
				new PartSelectorChildInputAreaContributionInstance<>(partSelectorChild, instance,
						title, new InputAreaUpdater.Key(System.identityHashCode(partSelectorChild), System.identityHashCode(instance)), group);
		return partSelectorChildInputAreaContributionInstance;
	}

	/**
	 * Adds the guide contributions of a part instance, recursing into each visible item's children
	 * with that item as their parent. A hidden or unselected instance, or a null list, adds
	 * nothing.
	 */
	private void addGuideContribution(final GuideAreaContributionItem parent,
			final ItemList<GuideContribution> guideContribution, final AbstractPartInstance instance)
	{
		if (guideContribution != null && instance.isVisible() && instance.isSelectedInSelector())
		{
			for (int i = 0; i < guideContribution.size(); i++)
			{
				GuideAreaContributionItem newParent = parent;
				final GuideContribution contribution = guideContribution.get(i);
				// Index i ties each contribution to the child at the same position in its parent
				// container. An instance created earlier is reused with its state, which the ONCE
				// checks below read.
				final GuideContributionInstance guideInstance = resolveGuideContributionInstance(contribution, newParent, instance, i);
				String showInToolbarAs = null;
				if (contribution instanceof ActionLink)
				{
					ActionLink actionLink = (ActionLink)contribution;
					String inputAreaGroupID = actionLink.getInputAreaGroupID();
					if (!Utils.isEmpty(inputAreaGroupID))
						mActionLinkReferencedGroupIds.add(inputAreaGroupID);
					showInToolbarAs = actionLink.getShowInToolbarAs();

					// ALWAYS queues the link on every walk; ONCE queues it only while the instance
					// is UNPROCESSED. Any other value queues nothing.
					switch (actionLink.getRunOnClose())
					{
						case ALWAYS:
							mRunOnCloseActionLinkQueue.add(guideInstance);
							break;
						case ONCE:
							if (guideInstance.getState() == GuideContibutionState.UNPROCESSED)
								mRunOnCloseActionLinkQueue.add(guideInstance);
							break;
					}

					switch (actionLink.getRunOnOpen())
					{
						case ALWAYS:
							mRunOnOpenActionLinkQueue.add(guideInstance);
							break;
						case ONCE:
							if (guideInstance.getState() == GuideContibutionState.UNPROCESSED)
								mRunOnOpenActionLinkQueue.add(guideInstance);
							break;
					}
				}
				if (contribution instanceof ContentLink)
				{
					switch (((ContentLink)contribution).getRunOnOpen())
					{
						case ALWAYS:
							mRunOnOpenContentLink = guideInstance;
							break;
						case ONCE:
							if (guideInstance.getState() == GuideContibutionState.UNPROCESSED)
								mRunOnOpenContentLink = guideInstance;
							break;
					}
				}

				String title = guideInstance.getResolvedTitle(mLanguage);
				final GuideAreaContributionItem item = new GuideAreaContributionItem(
						new GuideAreaUpdater.Key(System.identityHashCode(contribution), System.identityHashCode(instance)), guideInstance, title);

				// A contribution that names a parent id is attached to the first guide item with
				// that id in the tree built so far. If no such item exists yet, it keeps the given
				// parent.
				if (!Utils.isEmpty(contribution.getParentId()))
				{
					GuideAreaContributionItem guideParent = findGuideParent(contribution.getParentId());
					if (guideParent != null)
						newParent = guideParent;
				}

				String visibleIf = contribution.getVisibleIf();
				// Guide visibility is evaluated in the context of the current instance's part,
				// whereas input contributions use its element.
				boolean isVisible = isVisible(getCurrentInstance().getDataContainer().getExpressionContext(getCurrentInstance().getPart()), visibleIf);
				// A normal link enters the guide tree only when visible; the children of a hidden
				// item are not visited.
				if (showInToolbarAs == null)
				{
					if (isVisible)
					{
						if (newParent == null)
							mGuideContributions.add(item);
						else
							newParent.addChild(item);

						addGuideContribution(item, item.getGuideContribution().getItems(), instance);
					}
				}
				else
				{
					// A toolbar link never enters the guide tree. It becomes an
					// EXECUTE_ACTION_LINK modification whose visibility is passed as the literal
					// text true or false, with the item as the parameter.
					ActionModification.Builder builder = ActionModification.builder();
					builder.setActionCode(ActionCode.EXECUTE_ACTION_LINK);
					builder.setName(showInToolbarAs);
					builder.setVisibleIf(Boolean.toString(isVisible));
					builder.setParameter(item);
					ActionModification actionModification = builder.build();
					// Each matching action in the UI yields a binding. If no binding collected so
					// far carries an equal modification, the modification is listed as missing.
					UIModificationBinding.findActions(actionModification, mUI.getUI(), action ->
					{
						ActionModificationBinding actionBinding = new ActionModificationBinding(action, actionModification);
						mActionBindings.add(actionBinding);
					});
					boolean actionfound = false;
					for (ActionModificationBinding binding : mActionBindings)
					{
						if (binding.getModification().equals(actionModification))
						{
							actionfound = true;
						}
					}
					if (!actionfound)
					{
						mMissingActions.add(actionModification);
					}
				}
			}
		}
	}

	/**
	 * The parent container is the part instance's UI contribution container for top-level items,
	 * and the parent item's guide instance for nested ones. An existing child at the index is
	 * reused; otherwise a new instance is created and added to the container.
	 */
	private GuideContributionInstance resolveGuideContributionInstance(final GuideContribution contribution,
			final GuideAreaContributionItem parent, final AbstractPartInstance partInstance, final int index)
	{
		Object instanceParentObject = parent == null ? partInstance.getUIContributionContainer() : parent.getGuideContributionInstance();

		GuideContributionInstance guideInstance = ((GuideContributionInstanceParent)instanceParentObject).getChild(index);
		if (guideInstance == null)
			guideInstance = instantiateGuideContibution(partInstance, contribution, (GuideContributionInstanceParent) instanceParentObject);
		else
			reuseGuideContributionInstance(guideInstance, contribution);

		return guideInstance;
	}

	private GuideContributionInstance instantiateGuideContibution(AbstractPartInstance partInstance, GuideContribution contribution, GuideContributionInstanceParent instanceParent)
	{
		final GuideContributionInstance instance = new GuideContributionInstance(partInstance, contribution);
		instanceParent.addChild(instance);
		return instance;
	}

	/**
	 * A reused instance keeps its existing contribution; the contribution is filled in only when
	 * unset.
	 */
	private void reuseGuideContributionInstance(final GuideContributionInstance instance, final GuideContribution contribution)
	{
		if (instance.getContribution() == null)
			instance.setGuideContribution(contribution);
	}

	private GuideAreaContributionItem findGuideParent(final String id)
	{
		return findGuideParent(mGuideContributions, id);
	}

	/**
	 * Depth-first search by guide contribution id; the first match in document order wins.
	 */
	private GuideAreaContributionItem findGuideParent(final List<GuideAreaContributionItem> items, final String id)
	{
		for (final GuideAreaContributionItem item : items)
		{
			if (id.equals(item.getGuideContribution().getId()))
				return item;
			else
			{
				final GuideAreaContributionItem parent = findGuideParent(item.getChildren(), id);
				if (parent != null)
					return parent;
			}
		}
		return null;
	}

	/**
	 * Resolves the expressions in the parent id, then searches the top-level input list for a
	 * group with that resolved id.
	 */
	private AbstractInputAreaContributionInstance<InputAreaContributionInstance> findInputAreaParent(final InputAreaContributionInstance iac)
	{
		String parentId = iac.getInputAreaContribution().getParentId();

		parentId = iac.getPartInstance().resolveDataNodeExpressions(parentId, null, iac.getPartInstance().getPart());
		return findInputAreaParent(mInputAreaContributions, iac, parentId);
	}

	/**
	 * Only InputAreaContributionInstance groups are checked and descended into, so groups held
	 * inside part selector entries are not found. The item being placed is skipped together with
	 * its subtree.
	 */
	private AbstractInputAreaContributionInstance<InputAreaContributionInstance> findInputAreaParent(final List<AbstractInputAreaContributionInstance> items,
			final AbstractInputAreaContributionInstance<InputAreaContributionInstance> skip, final String id)
	{
		for (final AbstractInputAreaContributionInstance abstractItem : items)
		{
			if (abstractItem instanceof InputAreaContributionInstance)
			{
				InputAreaContributionInstance item = (InputAreaContributionInstance) abstractItem;
				if (item != skip)
				{
					if (item.getInputAreaContribution() instanceof Group)
					{
						String idResolved = ((Group) item.getInputAreaContribution()).getId();
						idResolved = item.getPartInstance().resolveDataNodeExpressions(idResolved, null, item.getPartInstance().getPart());
						if (id.equals(idResolved))
							return item;
						else
						{
							AbstractInputAreaContributionInstance result = findInputAreaParent(abstractItem.getChildren(), skip, id);
							if (result != null)
								return result;
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public DOMVisitorResult visitRootStart(Root element, Map userData) throws DOMVisitorException
	{
		// A fresh set for each walk lets every shared-input part contribute once per walk.
		mProcessedSharedUserInputParts = new HashSet<AbstractPart>();
		return super.visitRootStart(element, userData);
	}

	@Override
	public DOMVisitorResult visitRootEnd(Root element, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		// Retries parents that did not exist when the input was met. On success the input moves
		// under the parent and out of the top-level list; unresolved inputs stay where they were
		// placed.
		if (mInputsWithUnresolvedParents != null)
		{
			for (final InputAreaContributionInstance iac : mInputsWithUnresolvedParents)
			{
				final AbstractInputAreaContributionInstance<InputAreaContributionInstance> parent = findInputAreaParent(iac);
				if (parent != null)
				{
					parent.addChild(iac);
					mInputAreaContributions.remove(iac);
				}
			}
			mInputsWithUnresolvedParents = null;
		}

		// Remove empty groups
		for (Iterator<AbstractInputAreaContributionInstance> iterator = mInputAreaContributions.iterator(); iterator.hasNext(); )
		{
			// Removes top-level inputs without visible content. Non-empty selectors keep their
			// place but lose the empty groups among their children.
			AbstractInputAreaContributionInstance aiaci = iterator.next();
			if (aiaci instanceof InputAreaContributionInstance)
			{
				if (!hasVisibleContent((InputAreaContributionInstance) aiaci))
					iterator.remove();
			}
			else if (aiaci instanceof PartSelectorInputAreaContributionInstance)
			{
				if (!hasVisibleContent((PartSelectorInputAreaContributionInstance) aiaci))
					iterator.remove();
				else
					clearEmptyGroups((PartSelectorInputAreaContributionInstance)aiaci);
			}
		}

		return super.visitRootEnd(element, currentResult);
	} 

	/**
	 * Language used to look up and resolve titles during the walk.
	 */
	void setLanguage(Language language)
	{
		mLanguage = language;
	}

	/**
	 * A null or empty visibleIf means visible. Otherwise the text is evaluated as a boolean
	 * expression with TRUE passed to ExpressionUtil as the fallback, and any non-Boolean result
	 * also counts as visible.
	 */
	private boolean isVisible(ExpressionContext expressionContext, String visibleIf)
	{
		if (visibleIf != null && visibleIf.length() > 0)
		{
			Expression expression = new Expression(visibleIf, boolean.class);
			Object value = ExpressionUtil.execute(expression, expressionContext, Boolean.TRUE);
			boolean result = true;
			if (value instanceof Boolean)
				result = ((Boolean) value);
			return result;
		}
		return true;
	}

	/**
	 * Must be set before a walk meets a toolbar action link, because findActions reads its UI.
	 */
	public void setUI(AbstractDocumentEditorUI ui)
	{
		mUI = ui;
	}


	public List<ActionModificationBinding> getActionBindings()
	{
		return mActionBindings;
	}

	public List<ActionModification> getMissingActions()
	{
		return mMissingActions;
	}

	/**
	 * Stack of selector entries whose pop also publishes the outermost entry: when a pop leaves
	 * the stack empty, the popped entry is appended to mInputAreaContributions.
	 */
	private class UIContributionStack extends Stack<PartSelectorChildInputAreaContributionInstance>
	{
		@Override
		public PartSelectorChildInputAreaContributionInstance push(PartSelectorChildInputAreaContributionInstance item)
		{
			return super.push(item);
		}

		@Override
		public synchronized PartSelectorChildInputAreaContributionInstance pop()
		{
			PartSelectorChildInputAreaContributionInstance theLast = super.pop();
			if (isEmpty())
				mInputAreaContributions.add(theLast);
			return theLast;
		}
	}

	/**
	 * Equality and hash combine the enclosing selector entry and the data node, and either may be
	 * null. For example, the same data node under two different selector children gives two
	 * distinct keys, so both fields are created.
	 */
	private static class InputFieldKey
	{
		private final PartSelectorChildInputAreaContributionInstance mSelectorInstance;
		private final DataNode mDataNode;

		public InputFieldKey(PartSelectorChildInputAreaContributionInstance element, DataNode dataNode)
		{
			mSelectorInstance = element;
			mDataNode = dataNode;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			if (!(o instanceof InputFieldKey))
				return false;
			InputFieldKey that = (InputFieldKey) o;
			return Objects.equals(mSelectorInstance, that.mSelectorInstance) &&
					Objects.equals(mDataNode, that.mDataNode);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(mSelectorInstance, mDataNode);
		}
	}
}
