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

/***********************************************************************************************************************
 * A DOM visitor collecting the ui contributions from a DOM model using parts and part selectors and instantiating
 * the related run-time data as trees :-) for the toolbar and areas.
 **********************************************************************************************************************/
public class UIContributionVisitor extends DOMVisitorAdapter
{
    /*******************************************************************************************************************
     *          Fields
     ******************************************************************************************************************/
    /**
     * Result of the visit: A list of guide contribution UI elements.
     */
    private final List<GuideAreaContributionItem> mGuideContributions = new ArrayList<>();

    /**
     * Result of the visit: A list of input field contribution UI elements.
     */
    protected final List<AbstractInputAreaContributionInstance> mInputAreaContributions = new ArrayList<>();
    /**
     * Maps a resolved group ID to the group instance referenced by an action link. Groups whose
     * parent ID names such a group are attached to it.
     */
    private final HashMap<String, InputAreaContributionInstance> mInputAreaActionLinkContributionMap = new HashMap<>();
    /**
     * This list is created lazily and holds instances whose parent group was not found when they
     * were visited. It is cleared at the end of each root visit.
     */
    private List<InputAreaContributionInstance> mInputsWithUnresolvedParents;
    private UIContributionStack mUIContributionStack = new UIContributionStack();

    private final HashSet<String> mActionLinkReferencedGroupIds = new HashSet<>();
    private final Queue<GuideContributionInstance> mRunOnCloseActionLinkQueue = new LinkedList<>();
    private final Queue<GuideContributionInstance> mRunOnOpenActionLinkQueue = new LinkedList<>();
    private GuideContributionInstance mRunOnOpenContentLink = null;


    /**
     * Optional, for text resolution of UI contributions.
     */
    private Language mLanguage;
    /**
     * All parts having shared user input which were processed already.
     */
    private Set<AbstractPart> mProcessedSharedUserInputParts;
    private AbstractDocumentEditorUI mUI;
    private List<ActionModificationBinding> mActionBindings = new ArrayList<>();
    /**
     * Holds the enclosing selector child and data node of every field created in this visit, so
     * each pair produces one field only.
     */
    private Set<InputFieldKey> mUniqeCheck = new HashSet<>();
    private List<ActionModification> mMissingActions = new ArrayList<>();

    public InputAreaContributionInstance getActionLinkInputAreaContribution(String groupId)
    {
        return mInputAreaActionLinkContributionMap.get(groupId);
    }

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

    /*******************************************************************************************************************
     *          Methods
     ******************************************************************************************************************/
    /**
     * Returns a list of all guide contributions applying to the visited parts and their children in their respective
     * order.
     * @return a list, never <code>null</code>. If no guide contributions match, then this list is empty
     */
    public List<GuideAreaContributionItem> getGuideContribution()
    {
        return mGuideContributions;
    }

    /**
     * Returns a list of all input contributions applying to the visited parts and their children in their respective
     * order.
     * @return a list, never <code>null</code>. If no input contributions match, then this list is empty
     */
    public List<AbstractInputAreaContributionInstance> getInputAreaContributions()
    {
        return mInputAreaContributions;
    }

    /**
     * Returns a field with a given data node name from any input area contribution, including the items of groups.
     * @param name the data node name, must not be <code>null</code>, may be empty
     * @return the field, <code>null</code>, if nothing was found
     */
    public Field getInputAreaField(String name)
    {
        return getInputAreaField(name, mInputAreaContributions);
    }

    /**
     * Helper method for recursively running through all input area contributions for a name.
     * @param name the data node name, must not be <code>null</code>
     * @param inputAreaContributions the list of input area contributions to look for the name, must not be
     *        <code>null</code>
     * @param <T> the type of the nodes in the input area contributions
     * @return the field, <code>null</code>, if nothing was found
     */
    private <T> Field getInputAreaField(String name,
                                        Iterable<T> inputAreaContributions)
    {
        // The search is depth-first through groups. The first field whose data node equals the
        // name is returned.
        for (T item : inputAreaContributions)
        {
            InputAreaContribution inputAreaContribution = getInputAreaContribution(item);
            if (inputAreaContribution instanceof Field)
            {
                Field field = (Field) inputAreaContribution;
                if (field.getDataNode().equals(name))
                {
                    return field;
                }
            }
            else if (inputAreaContribution instanceof Group)
            {
                Field field = getInputAreaField(name, ((Group)inputAreaContribution).getItems());
                if (field != null)
                {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Returns the input area contribution from a given generic node item.
     * @param item the item, must not be <code>null</code>
     * @param <T> the type of the item
     * @return the contribution, <code>null</code>, if the item is neither a contribution nor a contribution instance
     */
    private <T> InputAreaContribution getInputAreaContribution(T item)
    {
        if (item instanceof InputAreaContribution)
        {
            return (InputAreaContribution) item;
        }
        if (item instanceof InputAreaContributionInstance)
        {
            return ((InputAreaContributionInstance)item).getInputAreaContribution();
        }
        // Other items, such as part selector instances, carry no input area contribution of their own.
        return null;
    }

    /**
     * Resets the per-visit results. The language and UI settings are kept.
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

    /**
     * Delegates to the super implementation.
     * @param visitor see {@link DOMVisitorAdapter#partStart(DOMVisitor, Part, Map)}
     * @param part see {@link DOMVisitorAdapter#partStart(DOMVisitor, Part, Map)}
     * @param userData see {@link DOMVisitorAdapter#partStart(DOMVisitor, Part, Map)}
     * @return see {@link DOMVisitorAdapter#partStart(DOMVisitor, Part, Map)}
     * @throws DOMVisitorException see {@link DOMVisitorAdapter#partStart(DOMVisitor, Part, Map)}
     */
    @Override
    protected DOMVisitorResult partStart(DOMVisitor visitor,
                                         Part part,
                                         Map userData) throws DOMVisitorException
    {
        DOMVisitorResult result = super.partStart(visitor, part, userData);
        return result;
    }

    /**
     * Overridden to ensure that actions outside any part selector are visited, too.
     * @param instance see overridden method
     * @return see overridden method
     */
    @Override
    protected boolean isSelectedInSelector(AbstractPartInstance instance)
    {
        // For a non-root instance, only a direct part selector parent can make it unselected. That
        // parent must itself be visible and selected. Any other parent lets the visit continue, so
        // contributions outside a selector are collected too.
        if (! (instance instanceof RootPartInstance))
        {
            AbstractPartInstance parent = (AbstractPartInstance)instance.getParent();
            if (parent.getPart() instanceof PartSelector)
            {
                if (parent.isVisible() && parent.isSelectedInSelector())
                {
                    // Keep checking children nodes, if the part selector refers to this part
                    return true;
                }
                else
                {
                    return false;
                }
            }
            return true;
        }
        else
        {
            return super.isSelectedInSelector(instance);
        }
    }

    /**
     * Overridden to resolve input and guide contribution areas.
     * @param visitor see {@link DOMVisitorAdapter#partInstanceStart(DOMVisitor, AbstractPartInstance, Map)}
     * @param instance see {@link DOMVisitorAdapter#partInstanceStart(DOMVisitor, AbstractPartInstance, Map)}
     * @param userData see {@link DOMVisitorAdapter#partInstanceStart(DOMVisitor, AbstractPartInstance, Map)}
     * @return see {@link DOMVisitorAdapter#partInstanceStart(DOMVisitor, AbstractPartInstance, Map)}
     * @throws DOMVisitorException see {@link DOMVisitorAdapter#partInstanceStart(DOMVisitor, AbstractPartInstance, Map)}
     */
    @Override
    protected DOMVisitorResult partInstanceStart(DOMVisitor visitor,
                                                 AbstractPartInstance instance,
                                                 Map userData) throws DOMVisitorException
    {
        AbstractPart abstractPart = instance.getPart();
        if (abstractPart instanceof PartSelector)
        {
            PartSelector element = (PartSelector) instance.getElement();
            // The group key of a nested selector is derived from the hash code of the enclosing
            // selector's updater key. A top-level selector gets null.
            String group = mUIContributionStack.isEmpty() ? null :
                Integer.toString(mUIContributionStack.peek().getKey().hashCode());
            PartSelectorInputAreaContributionInstance selectorContributionInstance =
                instantiatePartSelector(element, instance, group);
            if (!mUIContributionStack.isEmpty())
            {
                PartSelectorChildInputAreaContributionInstance peek = mUIContributionStack.peek();
                peek.addChild(selectorContributionInstance);
            }
            mUIContributionStack.push(selectorContributionInstance);
        }
        else if (abstractPart instanceof PartSelectorChild && abstractPart.getParent() instanceof PartSelector
            && !mUIContributionStack.isEmpty())
        {
            PartSelectorChildInputAreaContributionInstance peek = mUIContributionStack.peek();
            PartSelectorChildInputAreaContributionInstance instantiatePartSelectorChild =
                instantiatePartSelectorChild((PartSelectorChild) abstractPart, getCurrentInstance(),
                    Integer.toString(peek.getKey().hashCode()));
            // The child is pushed only when its part selector is the element on top of the stack.
            // In every case it was created with the group key of the top element.
            if (abstractPart.getParent() == peek.getElement())
            {
                peek.addChild(instantiatePartSelectorChild);
                mUIContributionStack.push(instantiatePartSelectorChild);
            }
        }

        if (instance.isSelectedInSelector() && abstractPart instanceof Part)
        {
            Part part = (Part) abstractPart;
            // Short-circuit order matters here. For a part that shares user input, Set.add returns
            // false after the first time, so only the first selected instance of that part in a
            // visit contributes UI. That instance is recorded as the last changed one.
            if (!part.isShareUserInput() || mProcessedSharedUserInputParts.add(part))
            {
                if (part.isShareUserInput())
                {
                    part.setSharedUserInputLastChangedInstance(instance);
                }
                UIContribution uiContribution = part.getUIContribution();
                if (uiContribution != null)
                {
                    // The guide area must be processed before the input area. Action links
                    // register the group IDs they reference in mActionLinkReferencedGroupIds, and
                    // addInputAreaContribution reads that set when it decides whether a group goes
                    // into the action-link map or into the regular result.
                    addGuideContribution(null, uiContribution.getGuideArea(), instance);
                    addInputAreaContribution(uiContribution.getInputArea());
                }
            }
        }

        return super.partInstanceStart(visitor, instance, userData);
    }

    /**
     * Overridden to visit children, only if the related instance is visible, as this is the only relevant information
     * for visiting a part and its children.
     * @param visitor see {@link DOMVisitorAdapter#visitAbstractPartChildren(DOMVisitor, AbstractPart, Map)}
     * @param element see {@link DOMVisitorAdapter#visitAbstractPartChildren(DOMVisitor, AbstractPart, Map)}
     * @param userData see {@link DOMVisitorAdapter#visitAbstractPartChildren(DOMVisitor, AbstractPart, Map)}
     * @return see {@link DOMVisitorAdapter#visitAbstractPartChildren(DOMVisitor, AbstractPart, Map)}
     * @throws DOMVisitorException see {@link DOMVisitorAdapter#visitAbstractPartChildren(DOMVisitor, AbstractPart, Map)}
     */
    @Override
    protected DOMVisitorResult visitAbstractPartChildren(DOMVisitor visitor,
                                                         AbstractPart element,
                                                         Map userData) throws DOMVisitorException
    {
        AbstractPartInstance instance = getCurrentInstance();
        // Children of an unselected instance are skipped. Returning CONTINUE instead of a stop
        // result keeps the visit going with the following siblings.
        if (instance.isSelectedInSelector())
        {
            return super.visitAbstractPartChildren(visitor, element, userData);
        }
        else
        {
            return DOMVisitorResult.CONTINUE;
        }
    }

    /**
     * Overridden to clear out UI contribution stack.
     * @param visitor see {@link DOMVisitorAdapter#partInstanceEnd(DOMVisitor, AbstractPartInstance, DOMVisitorResult)}
     * @param element see {@link DOMVisitorAdapter#partInstanceEnd(DOMVisitor, AbstractPartInstance, DOMVisitorResult)}
     * @param currentResult see {@link DOMVisitorAdapter#partInstanceEnd(DOMVisitor, AbstractPartInstance,
     *        DOMVisitorResult)}
     * @return see {@link DOMVisitorAdapter#partInstanceEnd(DOMVisitor, AbstractPartInstance, DOMVisitorResult)}
     * @throws DOMVisitorException see {@link DOMVisitorAdapter#partInstanceEnd(DOMVisitor, AbstractPartInstance,
     *        DOMVisitorResult)}
     */
    @Override
    protected DOMVisitorResult partInstanceEnd(DOMVisitor visitor,
                                               AbstractPartInstance element,
                                               DOMVisitorResult currentResult) throws DOMVisitorException
    {
        AbstractPart abstractPart = element.getPart();
        if (abstractPart instanceof PartSelector ||
            abstractPart instanceof PartSelectorChild && abstractPart.getParent() instanceof PartSelector)
        {
            // This pops for exactly the part kinds pushed in partInstanceStart, keeping the stack
            // depth in step with the nesting of selectors in the visit.
            mUIContributionStack.pop();
        }
        return super.partInstanceEnd(visitor, element, currentResult);
    }

    @Override
    protected DOMVisitorResult partSelectorStart(DOMVisitor visitor,
                                                 PartSelector element,
                                                 Map userData) throws DOMVisitorException
    {
        List<AbstractPartInstance> instanceList = element.getPartInstanceIndex().getPartInstanceList(element);
        Iterable<AbstractPartInstance> instances = instanceList;
        AbstractPartInstance currentInstance = getCurrentInstance();
        if (currentInstance != null)
        {
            ElementList<AbstractPartInstance> children = currentInstance.getChildren();
            // Whichever of the two lists is shorter is iterated. This is possible because the loop
            // condition still requires the instance's parent to be the current instance.
            if (instanceList.size() > children.size())
            {
                instances = children;
            }
        }
        for (AbstractPartInstance instance : instances)
        {
            if (instance.isVisible() && instance.getPart() == element
                && (currentInstance == null || instance.getParent() == currentInstance)
                && element.isShareUserInput())
            {
                // A part selector that shares user input is visited only once per root visit. Any
                // later occurrence skips its children, so its contributions are not collected
                // twice.
                if (mProcessedSharedUserInputParts.contains(element))
                {
                    return DOMVisitorResult.SKIP_CHILDREN;
                }
                else
                {
                    mProcessedSharedUserInputParts.add(element);
                    element.setSharedUserInputLastChangedInstance(instance);
                }
            }
        }
        return super.partSelectorStart(visitor, element, userData);
    }

    /**
     * Helper method adding valid input area contributions from a list of input contributions.
     * Available data nodes for instantiating the input area contributions are dynamically resolved using both the
     * current document man part instance and the current part instance.
     * After this method is invoked, the instantiated area contributions are present in the result list, but have
     * to be distributed afterwards to the parents of the available area contribution tree.
     * @param inputs the list of contributions, must not be <code>null</code>
     */
    private void addInputAreaContribution(ItemList<InputAreaContribution> inputs)
    {
        // Validation uses the language of the current context, independent of mLanguage, which is
        // used only for titles.
        Language validationLanguage = LanguageContext.get();
        for (InputAreaContribution iac : inputs)
        {
            if (isVisible(iac))
            {
                InputAreaContributionInstance contributionInstance =
                    instantiateInputContribution(iac, validationLanguage);
                if (contributionInstance != null)
                {
                    // When a parent ID is set, the parent is first looked up among the
                    // contributions collected so far. If it is found, the instance is attached
                    // there and nothing else happens. Otherwise the instance is remembered in
                    // mInputsWithUnresolvedParents and still falls through to be placed
                    // provisionally below, so it is never lost if the parent never turns up.
                    if (!Utils.isEmpty(iac.getParentId()))
                    {
                        AbstractInputAreaContributionInstance<InputAreaContributionInstance> parent =
                            findInputAreaParent(contributionInstance);
                        if (parent != null)
                        {
                            parent.addChild(contributionInstance);
                            continue;
                        }
                        if (mInputsWithUnresolvedParents == null)
                        {
                            mInputsWithUnresolvedParents = new ArrayList<InputAreaContributionInstance>();
                        }
                        // The parent is looked up again at the end of the visit
                        mInputsWithUnresolvedParents.add(contributionInstance);
                    }
                    // The parent ID and the group ID are resolved against the part instance's data
                    // node expressions before any lookup. The map and
                    // mActionLinkReferencedGroupIds are therefore keyed by resolved values.
                    String parentId = contributionInstance.getInputAreaContribution().getParentId();
                    parentId = contributionInstance.getPartInstance().resolveDataNodeExpressions(
                        parentId, null, contributionInstance.getPartInstance().getPart());
                    if (contributionInstance.getInputAreaContribution() instanceof Group)
                    {
                        String id = ((Group)contributionInstance.getInputAreaContribution()).getId();
                        id = contributionInstance.getPartInstance().resolveDataNodeExpressions(
                            id, null, contributionInstance.getPartInstance().getPart());
                        // && binds tighter than ||. A group is diverted into the action-link map
                        // when its resolved ID is referenced by an action link, or when its
                        // resolved parent ID names a group already in that map.
                        if (!Utils.isEmpty(id) && mActionLinkReferencedGroupIds.contains(id) ||
                            !Utils.isEmpty(parentId) && mInputAreaActionLinkContributionMap.get(parentId) != null)
                        {
                            if (!Utils.isEmpty(id) && mActionLinkReferencedGroupIds.contains(id))
                            {
                                // A group referenced by an action link is stored under its
                                // resolved ID and is not added to the result list or the stack. It
                                // is reached through getActionLinkInputAreaContribution.
                                mInputAreaActionLinkContributionMap.put(id, contributionInstance);
                            }
                            if (!Utils.isEmpty(parentId) && mInputAreaActionLinkContributionMap.get(parentId) != null)
                            {
                                mInputAreaActionLinkContributionMap.get(parentId).addChild(contributionInstance);
                            }
                        }
                        else
                        {
                            if (mUIContributionStack.isEmpty())
                            {
                                mInputAreaContributions.add(contributionInstance);
                            }
                            else
                            {
                                mUIContributionStack.peek().addChild(contributionInstance);
                            }
                        }
                    }
                    else if (!Utils.isEmpty(parentId) && mInputAreaActionLinkContributionMap.get(parentId) != null)
                    {
                        mInputAreaActionLinkContributionMap.get(parentId).addChild(contributionInstance);
                    }
                    else
                    {
                        if (mUIContributionStack.isEmpty())
                        {
                            mInputAreaContributions.add(contributionInstance);
                        }
                        else
                        {
                            mUIContributionStack.peek().addChild(contributionInstance);
                        }
                    }
                }
            }
        }
    }

    private boolean isVisible(InputAreaContribution contribution)
    {
        String visibleIf = contribution.getVisibleIf();
        return isVisible(getCurrentInstance().getDataContainer().getExpressionContext(
            getCurrentInstance().getElement()), visibleIf);
    }

    /**
     * Attempts to create an input area contribution instance for a specific input area contribution.
     * If the input area contribution is a {@link Field} having a valid data node, then the input area is only
     * instantiated, if there is no input area contribution having the same enclosing part selector child instance and
     * data node already. In such cases, the first input area contribution instance is kept, only. If the input area
     * contribution does not refer to a {@link Field}, the instance is always created.
     * If the input area contribution is a {@link Group}, then all visible children are also instantiated.
     * @param iac the contribution, must not be <code>null</code>
     * @return the instance, <code>null</code>, if in case of a field no data node was resolved or an instance was
     *         already present
     */
    private InputAreaContributionInstance instantiateInputContribution(InputAreaContribution iac,
                                                                       Language validationLanguage)
    {
        DataNode dataNode = null;
        AbstractPartInstance currentInstance = getCurrentInstance();
        if (iac instanceof Field)
        {
            Field field = (Field)iac;
            dataNode = field.resolveDataNode(currentInstance);
            // peek is null outside any part selector, which makes the key a top-level one.
            PartSelectorChildInputAreaContributionInstance peek = mUIContributionStack != null && !mUIContributionStack.isEmpty() ? mUIContributionStack.peek() : null;
            // Check for existance of a record for the data node:
            InputFieldKey key = new InputFieldKey(peek, dataNode);
            // A field is created only once per pair of enclosing selector child instance and
            // resolved data node. At top level the selector instance is null, and InputFieldKey
            // compares it with Objects.equals. For example, two fields bound to the same node
            // inside the same selector child give one instance; the same fields in two different
            // selector children give two.
            if (dataNode == null || mUniqeCheck.contains(key))
            {
                return null;
            }
            mUniqeCheck.add(key);
        }
        String title = iac.getTitle(mLanguage);
        title = AbstractUIContributionManager.resolveDataExpressionsSilently(mLanguage, title, currentInstance,
            currentInstance.getPart());
        InputAreaContributionInstance instance = new InputAreaContributionInstance(iac, dataNode, title,
            currentInstance,
            new InputAreaUpdater.Key(System.identityHashCode(iac), System.identityHashCode(currentInstance)));
        instance.setValidationLanguage(validationLanguage);
        if (iac instanceof Group)
        {
            for (InputAreaContribution kid : ((Group) iac).getItems())
            {
                if (isVisible(kid))
                {
                    // For a field kid this may add null, either because no data node was resolved
                    // or because of a duplicate. hasVisibleContent treats null as having no
                    // content.
                    instance.addChild(instantiateInputContribution(kid, validationLanguage));
                }
            }
        }
        return instance;
    }

    private boolean hasVisibleContent(InputAreaContributionInstance inputAreaContributionInstance)
    {
        if (inputAreaContributionInstance != null)
        {
            if (inputAreaContributionInstance.getInputAreaContribution() instanceof Field)
            {
                // Fields without data node are not permitted!
                return true;
            }
            else if (inputAreaContributionInstance.getInputAreaContribution() instanceof Group)
            {
                // Empty nested groups and null entries are removed from the item children during
                // this check, so a group that holds only empty groups itself counts as empty.
                List<InputAreaContributionInstance> itemChildren = inputAreaContributionInstance.getItemChildren();
                if (itemChildren != null && itemChildren.size() > 0)
                {
                    Iterator<InputAreaContributionInstance> iterator = itemChildren.iterator();
                    while(iterator.hasNext())
                    {
                        InputAreaContributionInstance item = iterator.next();
                        if (!hasVisibleContent(item))
                        {
                            iterator.remove();
                        }
                    }
                    if (itemChildren.size() > 0)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean hasVisibleContent(
        PartSelectorInputAreaContributionInstance partSelectorInputAreaContributionInstance)
    {
        // A selector counts as having content as soon as it has any child. Whether those children
        // have content is checked only for groups, in clearEmptyGroups.
        return !Utils.isEmpty(partSelectorInputAreaContributionInstance.getChildren());
    }

    private void clearEmptyGroups(PartSelectorInputAreaContributionInstance partSelectorInputAreaContributionInstance)
    {
        // Removal is done after the stream has finished, so the children list is not changed while
        // it is being streamed. The list is shared across all records, so removing an entry a
        // record does not contain has no effect.
        List<InputAreaContributionInstance> toDelete = new ArrayList<>();
        for (PartSelectorChildInputAreaContributionInstance rec : partSelectorInputAreaContributionInstance.getChildren())
        {
            rec.getChildren().stream().filter(c -> c instanceof InputAreaContributionInstance).forEach(c -> {
                InputAreaContributionInstance instance = (InputAreaContributionInstance) c;
                if (instance.getInputAreaContribution() instanceof Group)
                {
                    if (!hasVisibleContent(instance))
                    {
                        toDelete.add(instance);
                    }
                }
            });
            for (InputAreaContributionInstance inputAreaContributionInstance : toDelete)
            {
                rec.getChildren().remove(inputAreaContributionInstance);
            }
        }
    }

    protected PartSelectorInputAreaContributionInstance instantiatePartSelector(PartSelector partSelector,
                                                                                AbstractPartInstance instance,
                                                                                String group)
    {
        PartSelectorChild.PartSelectorChildTitle titleForPartSelector = partSelector.getTitleForPartSelector(mLanguage);
        // A selector without a title definition gets an empty title, not null, before data
        // expressions are resolved.
        String title = titleForPartSelector == null ? "" : titleForPartSelector.getTitle();
        title = AbstractUIContributionManager.resolveDataExpressionsSilently(mLanguage, title, instance,
            instance.getPart());
        PartSelectorInputAreaContributionInstance partSelectorInputAreaContributionInstance =
            new PartSelectorInputAreaContributionInstance(
            partSelector, instance, title,
            new InputAreaUpdater.Key(System.identityHashCode(partSelector), System.identityHashCode(instance)), group);
        return partSelectorInputAreaContributionInstance;
    }

    private PartSelectorChildInputAreaContributionInstance instantiatePartSelectorChild( 
        PartSelectorChild partSelectorChild,
        AbstractPartInstance instance,
        String group)
    {
        if (partSelectorChild instanceof PartSelector)
        {
            return instantiatePartSelector((PartSelector) partSelectorChild, instance, group);
        }
        else
        {
            String title = null;
            PartSelectorChild.PartSelectorChildTitle titleForPartSelectorChild = null;
            try
            {
                // The part instance path is pushed so the title lookup can see the current
                // instance. It is popped in finally so the registry stays balanced even if the
                // lookup throws.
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
                // The title may belong to a child part rather than to this instance's part. The
                // matching child instance is then used to resolve data expressions. The loop does
                // not break, so the last matching child wins.
                if (! instance.getPart().equals(titleForPartSelectorChild.getPartSelectorChild()))
                {
                    ElementList<AbstractPartInstance> childInstances = instance.getChildren();
                    if (childInstances != null)
                    {
                        for (AbstractPartInstance childInstance : childInstances)
                        {
                            if (childInstance.getPart() != null && childInstance.getPart().equals(
                                titleForPartSelectorChild.getPartSelectorChild()))
                            {
                                titleInstance = childInstance;
                                element = titleForPartSelectorChild.getPartSelectorChild();
                            }
                        }
                    }
                }

                title = AbstractUIContributionManager.resolveDataExpressionsSilently(mLanguage, title, titleInstance,
                    element);
            }
            PartSelectorChildInputAreaContributionInstance partSelectorChildInputAreaContributionInstance =
                new PartSelectorChildInputAreaContributionInstance<>(
                partSelectorChild, instance, title,
                new InputAreaUpdater.Key(System.identityHashCode(partSelectorChild), System.identityHashCode(instance)),
                group);
            return partSelectorChildInputAreaContributionInstance;
        }
    }

    /**
     * Helper method resolving the contributions for the guide bar.
     * @param parent the parent, may be <code>null</code> for a root level item
     * @param guideContribution the current contribution, if <code>null</code>, the next step just will be skipped.
     * @param instance the current part instance
     */
    private void addGuideContribution(GuideAreaContributionItem parent,
                                      ItemList<GuideContribution> guideContribution,
                                      AbstractPartInstance instance)
    {
        // A null list, an invisible instance or an unselected instance contributes nothing.
        if (guideContribution != null && instance.isVisible() && instance.isSelectedInSelector())
        {
            for (int i = 0; i < guideContribution.size(); i++)
            {
                // newParent restarts at the caller's parent for each contribution. A parent ID
                // found in the guide tree overrides it only for that contribution.
                GuideAreaContributionItem newParent = parent;
                GuideContribution contribution = guideContribution.get(i);
                // The index is used to reuse the existing instance at the same position in the
                // container. Its state survives between visits, and this lets the ONCE rules below
                // see whether the link was already processed.
                GuideContributionInstance guideInstance = resolveGuideContributionInstance(contribution, newParent,
                    instance, i);
                String showInToolbarAs = null;
                if (contribution instanceof ActionLink)
                {
                    ActionLink actionLink = (ActionLink) contribution;
                    String inputAreaGroupID = actionLink.getInputAreaGroupID();
                    if (!Utils.isEmpty(inputAreaGroupID))
                    {
                        mActionLinkReferencedGroupIds.add(inputAreaGroupID);
                    }
                    showInToolbarAs = actionLink.getShowInToolbarAs();
                    // ALWAYS queues the link on every visit. ONCE queues it only while its
                    // instance is still UNPROCESSED. Any other value does not queue it.
                    switch(actionLink.getRunOnClose())
                    {
                        case ALWAYS:
                            mRunOnCloseActionLinkQueue.add(guideInstance);
                            break;
                        case ONCE:
                            if (guideInstance.getState() == GuideContibutionState.UNPROCESSED)
                            {
                                mRunOnCloseActionLinkQueue.add(guideInstance);
                            }
                            break;
                        default:
                            break;
                    }
                    switch(actionLink.getRunOnOpen())
                    {
                        case ALWAYS:
                            mRunOnOpenActionLinkQueue.add(guideInstance);
                            break;
                        case ONCE:
                            if (guideInstance.getState() == GuideContibutionState.UNPROCESSED)
                            {
                                mRunOnOpenActionLinkQueue.add(guideInstance);
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (contribution instanceof ContentLink)
                {
                    // The last ContentLink with runOnOpen="ONCE" or runOnOpen="ALWAYS" wins ...
                    switch (((ContentLink) contribution).getRunOnOpen())
                    {
                        case ALWAYS:
                            mRunOnOpenContentLink = guideInstance;
                            break;
                        case ONCE:
                            if (guideInstance.getState() == GuideContibutionState.UNPROCESSED)
                            {
                                mRunOnOpenContentLink = guideInstance;
                            }
                            break;
                        default:
                            break;
                    }
                }
                String title = guideInstance.getResolvedTitle(mLanguage);
                GuideAreaContributionItem item = new GuideAreaContributionItem(
                    new GuideAreaUpdater.Key(
                        System.identityHashCode(contribution),
                        System.identityHashCode(instance)), guideInstance, title);
                if (!Utils.isEmpty(contribution.getParentId()))
                {
                    GuideAreaContributionItem guideParent = findGuideParent(contribution.getParentId());
                    if (guideParent != null)
                    {
                        newParent = guideParent;
                    }
                }
                // Store action, if defined in toolbar, else only if visible:
                String visibleIf = contribution.getVisibleIf();
                // Visibility is evaluated against the data container of the instance currently
                // being visited, not the instance passed in.
                boolean isVisible = isVisible(getCurrentInstance().getDataContainer().getExpressionContext(
                        getCurrentInstance().getPart()), visibleIf);
                // An action link shown in the toolbar is not added to the guide tree and its
                // children are not visited. Its evaluated visibility is passed as the string
                // "true" or "false".
                if (showInToolbarAs != null)
                {
                    ActionModification.Builder builder = ActionModification.builder();
                    builder.setActionCode(ActionCode.EXECUTE_ACTION_LINK);
                    builder.setName(showInToolbarAs);
                    builder.setVisibleIf(Boolean.toString(isVisible));
                    builder.setParameter(item);
                    ActionModification actionModification = builder.build();
                    // Every matching UI action found gets a binding. The check below looks through
                    // all bindings collected so far, including earlier ones. If none carries an
                    // equal modification, the action is reported as missing.
                    UIModificationBinding.findActions(actionModification, mUI.getUI(), action ->
                    {
                        ActionModificationBinding actionBinding = new ActionModificationBinding(action,
                            actionModification);
                        mActionBindings.add(actionBinding);
                    });
                    boolean actionfound = false;
                    for (ActionModificationBinding binding : mActionBindings)
                    {
                        // actionfound is always set, when an action already is registered for an action link
                        if (binding.getModification().equals(actionModification))
                        {
                            actionfound = true;
                            break;
                        }
                    }
                    if (! actionfound)
                    {
                        mMissingActions.add(actionModification);
                    }
                }
                else if (isVisible)
                {
                    if (newParent == null)
                    {
                        mGuideContributions.add(item);
                    }
                    else
                    {
                        newParent.addChild(item);
                    }

                    // The recursion passes the new item as parent, so the nested guide instances
                    // are resolved from that item's instance and not from the part instance's
                    // container.
                    addGuideContribution(item, item.getGuideContribution().getItems(), instance);
                }
            }
        }
    }

    private GuideContributionInstance resolveGuideContributionInstance(GuideContribution contribution,
                                                                       GuideAreaContributionItem parent,
                                                                       AbstractPartInstance partInstance,
                                                                       int index)
    {
        GuideContributionInstance guideInstance;
        GuideContributionInstanceParent instanceParent = parent == null ?
            partInstance.getUIContributionContainer() :
            parent.getGuideContributionInstance();
        // A missing child at this position means this is the first visit for it, so a new instance
        // is created and attached to the container.
        guideInstance = instanceParent.getChild(index);

        if (guideInstance == null)
        {
            guideInstance = instantiateGuideContibution(partInstance, contribution, instanceParent);
        }
        else
        {
            reuseGuideContributionInstance(guideInstance, contribution);
        }
        return guideInstance;
    }

    private GuideContributionInstance instantiateGuideContibution(AbstractPartInstance partInstance,
                                                                  GuideContribution contribution,
                                                                  GuideContributionInstanceParent instanceParent)
    {
        GuideContributionInstance instance = new GuideContributionInstance(partInstance, contribution);
        instanceParent.addChild(instance);
        return instance;
    }

    private void reuseGuideContributionInstance(GuideContributionInstance instance,
                                                GuideContribution contribution)
    {
        // An existing instance keeps its contribution. Only an instance without one gets the
        // current contribution.
        if (instance.getContribution() == null)
        {
            instance.setGuideContribution(contribution);
        }
    }

    private GuideAreaContributionItem findGuideParent(String id)
    {
        return findGuideParent(mGuideContributions, id);
    }

    private GuideAreaContributionItem findGuideParent(List<GuideAreaContributionItem> items, String id)
    {
        for (GuideAreaContributionItem item : items)
        {
            // The caller guarantees a non-empty ID. Matching is depth-first in list order, so the
            // first match wins.
            if (id.equals(item.getGuideContribution().getId()))
            {
                return item;
            }
            GuideAreaContributionItem parent = findGuideParent(item.getChildren(), id);
            if (parent != null)
            {
                return parent;
            }
        }
        return null;
    }

    private AbstractInputAreaContributionInstance<InputAreaContributionInstance> findInputAreaParent(
        InputAreaContributionInstance iac)
    {
        String parentId = iac.getInputAreaContribution().getParentId();
        parentId = iac.getPartInstance().resolveDataNodeExpressions(parentId, null,
            iac.getPartInstance().getPart());
        return findInputAreaParent(mInputAreaContributions, iac, parentId);
    }

    private AbstractInputAreaContributionInstance<InputAreaContributionInstance> findInputAreaParent(
        List<AbstractInputAreaContributionInstance> items,
        AbstractInputAreaContributionInstance<InputAreaContributionInstance> skip,
        String id)
    {
        for (AbstractInputAreaContributionInstance abstractItem : items)
        {
            if (abstractItem instanceof InputAreaContributionInstance)
            {
                InputAreaContributionInstance item = (InputAreaContributionInstance) abstractItem;
                // Only groups are matched and searched into, and only the ones in the top-level
                // list and their descendants. Part selector instances and items in the action-link
                // map are not searched. The instance being placed is skipped so it cannot become
                // its own parent.
                if (item != skip && item.getInputAreaContribution() instanceof Group)
                {
                    String idResolved = ((Group) item.getInputAreaContribution()).getId();
                    idResolved = item.getPartInstance().resolveDataNodeExpressions(
                        idResolved, null, item.getPartInstance().getPart());
                    // The group ID is resolved with the group's own part instance before it is
                    // compared with the already resolved parent ID.
                    if (id.equals(idResolved))
                    {
                        return item;
                    }
                    AbstractInputAreaContributionInstance result = findInputAreaParent(abstractItem.getChildren(),
                        skip, id);
                    if (result != null)
                    {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public DOMVisitorResult visitRootStart(Root element, Map userData) throws DOMVisitorException
    {
        // The shared-user-input set is recreated at the start of every root visit.
        // partInstanceStart and partSelectorStart dereference it, so they rely on this running
        // first.
        mProcessedSharedUserInputParts = new HashSet<AbstractPart>();
        return super.visitRootStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitRootEnd(Root element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        if (mInputsWithUnresolvedParents != null)
        {
            for (InputAreaContributionInstance iac : mInputsWithUnresolvedParents)
            {
                AbstractInputAreaContributionInstance<InputAreaContributionInstance> parent = findInputAreaParent(iac);
                if (parent != null)
                {
                    parent.addChild(iac);
                    // The instance was placed provisionally at top level when its parent was
                    // unresolved. It is removed here so it does not appear twice. If it went to a
                    // selector or action-link parent instead, this remove finds nothing.
                    mInputAreaContributions.remove(iac);
                }
            }
            // The list is reset so the next visit starts without pending parents.
            mInputsWithUnresolvedParents = null;
        }
        // Pruning runs only after all parents are resolved. Top-level groups without any field
        // (directly or in nested groups) are dropped. Selectors without children are dropped.
        // Selectors that remain lose their empty direct groups.
        Iterator<AbstractInputAreaContributionInstance> iterator = mInputAreaContributions.iterator();
        while (iterator.hasNext())
        {
            AbstractInputAreaContributionInstance aiaci = iterator.next();
            if (aiaci instanceof InputAreaContributionInstance)
            {
                if (!hasVisibleContent(((InputAreaContributionInstance) aiaci)))
                {
                    iterator.remove();
                }
            }
            else if (aiaci instanceof PartSelectorInputAreaContributionInstance)
            {
                if (!hasVisibleContent((PartSelectorInputAreaContributionInstance) aiaci))
                {
                    iterator.remove();
                }
                else
                {
                    clearEmptyGroups(((PartSelectorInputAreaContributionInstance) aiaci));
                }
            }
        }
        return super.visitRootEnd(element, currentResult);
    }

    /**
     * Defines a language which is used for resolving titles of UI contributions, if it is different from the
     * {@link Language} or {@link LanguageContext} of the processed element tree.
     * @param language the language, may be <code>null</code>
     */
    void setLanguage(Language language)
    {
        mLanguage = language;
    }

    /**
     * Returns the visibility state of a contribution depending on a visible if expression.
     * @param visibleIf the "visibleIf" expression from the contribution, may be <code>null</code> or empty (then the
     *        result is always <code>true</code>).
     * @return the visibility state
     */
    private boolean isVisible(ExpressionContext expressionContext,
                              String visibleIf)
    {
        // A null or empty expression means visible. Any result that is not a Boolean, including
        // null, also counts as visible.
        if (visibleIf != null && visibleIf.length() > 0)
        {
            Expression expression = new Expression<Boolean>(visibleIf, Boolean.TYPE);
            Object value = ExpressionUtil.execute(expression, expressionContext, true);
            boolean result = true;
            if (value instanceof Boolean)
            {
                result = (Boolean) value;
            }
            return result;
        }
        return true;
    }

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

    /*******************************************************************************************************************
     *          Inner classes
     ******************************************************************************************************************/
    private class UIContributionStack extends Stack<PartSelectorChildInputAreaContributionInstance>
    {
        @Override
        public PartSelectorChildInputAreaContributionInstance push(
            PartSelectorChildInputAreaContributionInstance item)
        {
            return (PartSelectorChildInputAreaContributionInstance) super.push(item);
        }

        @Override
        public synchronized PartSelectorChildInputAreaContributionInstance pop()
        {
            // Only the outermost selector instance reaches the result list, and only when it is
            // popped and leaves the stack empty. Nested selector instances stay reachable through
            // the addChild calls made while they were pushed. So the result holds one tree per
            // top-level part selector, and it is added when the visit leaves that selector, after
            // its contents.
            PartSelectorChildInputAreaContributionInstance theLast = (PartSelectorChildInputAreaContributionInstance) super.pop();
            if (isEmpty())
            {
                mInputAreaContributions.add(theLast);
            }
            return theLast;
        }
    }

    /**
     * Identifies a field by its enclosing selector child instance, which may be null, and by its
     * data node, which is never null when a key is stored.
     */
    private static class InputFieldKey
    {
        private final PartSelectorChildInputAreaContributionInstance mSelectorInstance;
        private final DataNode mDataNode;

        public InputFieldKey(PartSelectorChildInputAreaContributionInstance element, DataNode dataNode)
        {
            this.mSelectorInstance = element;
            this.mDataNode = dataNode;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (!(o instanceof InputFieldKey)) return false;
            InputFieldKey that = (InputFieldKey) o;
            if (Objects.equals(mSelectorInstance, that.mSelectorInstance) && Objects.equals(mDataNode,
                that.mDataNode))
            {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(mSelectorInstance, mDataNode);
        }
    }
}
