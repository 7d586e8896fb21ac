/*
 * Formats one part of the document into a box view of type V, as one link in a chain of partial
 * formatters where each instance holds its parent. Many queries walk that chain upward: break
 * permission, region name and height, scope ids, hole cutting, image notices and property
 * validation. The constructor takes properties and break options from the part's user data, picks
 * a shared size register, and creates the BreakManager that decides container breaks. Alternative
 * break infos and element reformat infos are kept on two stacks that later feed DelayedAction
 * stacks during breaking. Overridable methods called from the constructor (getName,
 * createBreakManager, isSharedSizeInheritanceAllowed) run before subclass fields are assigned, so
 * overrides must not read them.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.dom.AbstractExternalObject;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.DelegatingDOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.PropertyAwareDelayedAction;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativeBreakInfo;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativeBreakInfoParagraph;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativesExecutor;
import de.dorrevia.mtext.tonic.format.action.alternative.RequestedAlternativesExecutor;
import de.dorrevia.mtext.tonic.format.action.reformat.ElementReformat;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfigurationFacade;
import de.dorrevia.mtext.tonic.format.container.ColumnsBalancingManager;
import de.dorrevia.mtext.tonic.format.dimension.ImageDimensionHandler;
import de.dorrevia.mtext.tonic.format.dimension.SharedSizeProvider;
import de.dorrevia.mtext.tonic.format.dimension.SharedSizeRegister;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.helper.ContentFlowPropertiesHelper;
import de.dorrevia.mtext.tonic.format.helper.InstancePathOperator;
import de.dorrevia.mtext.tonic.format.helper.PropertyProvider;
import de.dorrevia.mtext.tonic.format.marker.MarkersManager;
import de.dorrevia.mtext.tonic.format.marker.NotesManager;
import de.dorrevia.mtext.tonic.format.marker.ScopeAware;
import de.dorrevia.mtext.tonic.format.marker.ScopeInstanceId;
import de.dorrevia.mtext.tonic.format.marker.ScopeInstanceIdRecords;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.resource.AttachmentManager;
import de.dorrevia.mtext.tonic.resource.ImageManager;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ExternalObjectView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.propgroup.FormattingProcessProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * An instance of {@link AbstractPartialFormatter} does the formatting for one partial part. The
 * class is abstract and intended to subclass.
 */
public abstract class AbstractPartialFormatter<P extends AbstractPartialFormatter, V extends BoxView>
        extends DOMVisitorAdapter implements ScopeAware, PropertyProvider
{
    /**
     * A wrapper for a delayed action, which adjusts the part's instance path while running it.
     */
    public static class WrappedAction implements DelayedAction, PropertyAwareDelayedAction
    {
        /**
         * The action being wrapped; every DelayedAction call is forwarded to it.
         */
        private final DelayedAction mAction;
        /**
         * Saved instance path that is switched in while the delegate runs.
         */
        private final PartInstancePath.Backup mBackup;

        public WrappedAction(DelayedAction action, PartInstancePath.Backup backup)
        {
            mAction = action;
            mBackup = backup;
        }

        /**
         * Switches the target formatter's current instance path to the backup, runs the delegate,
         * then restores the original path in the finally block, so the formatter keeps its own
         * path even when the delegate throws a DOMVisitorException.
         */
        @Override
        public void run(TonicFormatter target, BreakContainerOptions options,
                        Stack<DelayedAction> actions) throws DOMVisitorException
        {
            InstancePathOperator pathOperator = new InstancePathOperator(
                    target.getCurrentInstancePath(), mBackup);
            pathOperator.useNewInstancePath();
            try
            {
                mAction.run(target, options, actions);
            }
            finally
            {
                pathOperator.useOriginalInstancePath();
            }
        }

        /**
         * Delegates so that logs and debugging output show the wrapped action, not the wrapper.
         */
        @Override
        public String toString()
        {
            return mAction.toString();
        }

        @Override
        public Element getTargetElement()
        {
            return mAction.getTargetElement();
        }

        /**
         * Lets callers unwrap the action, for example to inspect its concrete type.
         */
        public DelayedAction getDelegate()
        {
            return mAction;
        }

        /**
         * Reports a restriction only when the delegate is property-aware; any other delegate
         * counts as having none.
         */
        @Override
        public boolean hasBreakRestriction()
        {
            return mAction instanceof PropertyAwareDelayedAction ?
                    ((PropertyAwareDelayedAction)mAction).hasBreakRestriction() : false;
        }
    }

    /**
     * User-data key whose value getElementIDOverride takes out of the map.
     */
    static final String ELEMENT_ID_USER_DATA = "ElementID";

    private final TonicFormatter mFormatter;
    /**
     * Not final because removeParentFormatterReference clears it; once it is null, every upward
     * walk treats this formatter as the root.
     */
    private P mParentFormatter;
    /**
     * Top of the stack is the most recent alternative break; consecutive active entries form a run
     * that addAlternativeBreakInfo extends or disables.
     */
    private final Stack<AlternativeBreakInfo> mAlternativeBreakInfo = new Stack<>();
    /**
     * Reformat infos of child elements, kept unique per equals by addChildReformat.
     */
    private Stack<ElementReformat> mReformattingInfo = new Stack<>();
    private final V mView;
    private final BreakManager mBreakManager;
    protected final SharedSizeProvider mDimensions;
    private final ContentFlowPropertiesHelper mContentFlowHelper;
    /**
     * May be an immutable shared instance; setLocalProperty and setFormatterPropertiesFrom switch
     * to a deep copy before writing.
     */
    private PropertyValues mProperties;
    private Spacing mSpaceAfter;
    /**
     * Set only together with mSpaceAfter in setSpaceAfter.
     */
    private V mLastChild;
    private boolean mIsFinished;
    private boolean mIsInvalidElement;
    /**
     * Computed once in the constructor from the parent, so later content in the parent does not
     * change it.
     */
    private boolean mContentBefore;
    /**
     * Only grows: addToMinimalContentHeight keeps the maximum seen.
     */
    private int mMinimalContentHeight;


    /**
     * Creates an abstract partial formatter.<br>
     * The
     * <ul>
     * <li>initial instance path</li>
     * <li>current instance path</li>
     * </ul>
     * are extracted from the {@link TonicFormatter} instance.
     *
     *
     * @param formatter    universal formatter
     * @param parentFormatter parent partial formatter
     * @param view         the view which the partial formatter extends
     * @param userData     the user data map from the part's binding
     */
    protected AbstractPartialFormatter(TonicFormatter formatter, P parentFormatter, V view, Map userData)
    {
        // The visitor base is built from the formatter's current and initial instance paths as
        // they are at the moment this partial formatter is created.
        super(true, formatter.getCurrentInstancePath(), formatter.getInitialInstancePath());
        mFormatter = formatter;
        mParentFormatter = parentFormatter;
        mView = view;
        // Runs before the break manager exists, so the map is read directly here;
        // createNamedUserDataCopy needs the break manager later.
        setFormatterPropertiesFrom(userData);
        // Needs mParentFormatter, which is assigned above, because getSharedSizeProvider may take
        // the parent's register.
        mDimensions = new SharedSizeProvider(getSharedSizeProvider());
        mBreakManager = createBreakManager();
        // The manager is bound to this formatter right after creation, before any break request
        // can reach it.
        initBreakManager();
        mContentFlowHelper = new ContentFlowPropertiesHelper();
        mContentBefore = initContentBefore(parentFormatter);
    }

    /**
     * Counts as committed only with more than one child view; a single child gives false, two give
     * true.
     */
    public boolean hasCommittedContent()
    {
        if (getView().getChildCount() > 1)
        {
            return true;
        }
        return false;
    }

    public boolean hasContentBefore()
    {
        return mContentBefore;
    }

    /**
     * The flag is passed down the chain: the parent's own inherited flag is ORed with its
     * committed content. With a grandparent whose view has two children, the parent gets true and
     * so does this formatter. A root formatter gets false.
     */
    protected boolean initContentBefore(P parentFormatter)
    {
        boolean result = parentFormatter == null ?
                         false :
                         parentFormatter.hasContentBefore() ||
                         parentFormatter.hasCommittedContent();

        return result;
    }

    /**
     * A validation failure marks the element invalid and goes to the global handler; it is not
     * rethrown, so formatting continues.
     */
    public void validate() throws DOMVisitorException
    {
        try
        {
            elementSpecificValidation();
        }
        catch (ElementException e)
        {
            setInvalidElementFlag();
            ElementException.globalHandler(e);
        }
    }

    /**
     * Empty hook; subclasses throw ElementException to report an invalid element.
     */
    protected void elementSpecificValidation() throws ElementException
    {}

    /**
     * Chooses the register in this order: the formatter's own register while notes are being
     * formatted, the parent's register when there is a parent and inheritance is allowed,
     * otherwise the notes manager's register.
     */
    protected SharedSizeRegister getSharedSizeProvider()
    {
        if (getNotesManager().isNotesFormatting())
        {
            return getSharedSize();
        }
        if (getParentFormatter() != null && isSharedSizeInheritanceAllowed())
        {
            return getParentFormatter().getDimensions().getSharedSize();
        }
        return getNotesManager().getSharedSize();
    }

    /**
     * The property set stored under getName() is taken and removed from the map. Break options
     * read from the remaining data then adjust SPACE_BEFORE: it is forced to EMPTY when the
     * container already placed that spacing, and an EMPTY entry is dropped on a full, non-partial
     * break.
     */
    private void setFormatterPropertiesFrom(Map userData)
    {
        if (userData != null)
        {
            PropertyValues values = (PropertyValues)userData.get(getName());
            if (values != null)
            {
                setProperties(values);
                userData.remove(getName());
            }
            BreakContainerOptions breakOptions = BreakContainerOptions.fromFormatterData(userData);

            if (breakOptions != null)
            {
                if (breakOptions.isShouldOmitSpacingBefore())
                {
                    // Container has already respected the spacing before
                    if (values == null)
                    {
                        // No properties were supplied, so a one-entry set holding only the empty
                        // spacing is created.
                        values = PropertyValues.singletonPropertyValues(
                                BackgroundBorderProperties.SPACE_BEFORE, Spacing.EMPTY);
                    }
                    else if (! Spacing.EMPTY.equals(
                            values.get(BackgroundBorderProperties.SPACE_BEFORE)))
                    {
                        if (values.isImmutable())
                        {
                            // Writing to an immutable set would fail, so a deep copy is made and
                            // the shared instance is left unchanged.
                            values = values.deepCopy();
                        }
                        values.put(BackgroundBorderProperties.SPACE_BEFORE, Spacing.EMPTY);
                    }
                    // Runs on every branch of the omit case, including when the supplied
                    // SPACE_BEFORE was already EMPTY.
                    setProperties(values);
                }
                else if (! breakOptions.isPartialBreak() && values != null &&
                         Spacing.EMPTY.equals(values.get(BackgroundBorderProperties.SPACE_BEFORE)))
                {
                    // Repagination, do not place spacing
                    if (values.isImmutable())
                    {
                        // An immutable set cannot drop one entry, so the whole property set is
                        // discarded instead.
                        setProperties(null);
                    }
                    else
                    {
                        values.remove(BackgroundBorderProperties.SPACE_BEFORE);
                    }
                }
            }
        }

    }

    protected void setProperties(PropertyValues props)
    {
        mProperties = props;
    }

    public Map createNamedUserDataCopy()
    {
        // Without properties or a break manager, an empty map is returned, so callers always get a
        // map they can fill.
        if (mProperties != null && mBreakManager != null)
        {
            return mBreakManager.createNamedBreakUserData(mProperties);
        }
        return new HashMap();
    }


    /**
     * Overridable factory called from the constructor; initBreakManager skips binding when it
     * returns null.
     */
    protected BreakManager createBreakManager()
    {
        return PartialFormatterFactory.createDefaultBreakManager();
    }

    protected void initBreakManager()
    {
        if (mBreakManager != null)
        {
            mBreakManager.setPartialFormatter(this);
        }
    }

    <T, X extends PropertyGroup> T getLocalProperty(Property<T, X> property)
    {
        // Null when no properties were set, as well as when the property is absent.
        return mProperties == null ? null : mProperties.get(property);
    }

    <T, X extends PropertyGroup> void setLocalProperty(Property<T, X> property, T value)
    {
        // Creates the set on first write. If the current set rejects changes with
        // UnsupportedOperationException, the formatter switches to a deep copy and writes there,
        // leaving the original instance as it was.
        if (mProperties == null)
        {
            mProperties = new PropertyValues();
        }

        try
        {
            mProperties.put(property, value);
        }
        catch (UnsupportedOperationException e)
        {
            mProperties = mProperties.deepCopy();
            mProperties.put(property, value);
        }
    }

    public <T, X extends PropertyGroup> void removeLocalProperty(Property<T, X> property)
    {
        if (mProperties != null)
        {
            mProperties.remove(property);
        }
    }

    // PropertyProvider implementation
    @Override
    public <T, X extends PropertyGroup> T getProperty(Property<T, X> property)
    {
        // Answers only from this formatter's local properties; it does not fall back to the
        // parent.
        return getLocalProperty(property);
    }

    /**
     * These accessors all forward to the shared TonicFormatter, so every partial formatter in the
     * chain uses the same managers.
     */
    ViewFactory getViewFactory()
    {
        return mFormatter.getViewFactory();
    }

    MarkersManager getMarkersManager()
    {
        return mFormatter.getMarkersManager();
    }

    NotesManager getNotesManager()
    {
        return mFormatter.getNotesManager();
    }

    SharedSizeRegister getSharedSize()
    {
        return mFormatter.getSharedSize();
    }

    /**
     * Pushing and popping go to the shared formatter, so callers must keep them balanced.
     */
    void pushPartialFormatter(AbstractPartialFormatter formatter)
    {
        mFormatter.pushPartialFormatter(formatter);
    }

    void popPartialFormatter()
    {
        mFormatter.popPartialFormatter();
    }

    public TonicFormatter getFormatter()
    {
        return mFormatter;
    }

    public FormatterConfigurationFacade getConfiguration()
    {
        return mFormatter.getConfiguration();
    }

    FontMetricsManager getFontMetricsManager()
    {
        return mFormatter.getFontMetricsManager();
    }

    public P getParentFormatter()
    {
        return mParentFormatter;
    }

    /**
     * Breaking is fully delegated; the manager was bound to this formatter in the constructor.
     */
    public DOMVisitorResult breakContainer(Stack<DelayedAction> actions,
                BreakContainerOptions options) throws DOMVisitorException
    {
        return mBreakManager.breakContainer(actions, options);
    }

    /**
     * Public entry point: the check starts as not on the last line and with no page content
     * detected yet.
     */
    public final boolean checkCanBreakContainer(boolean manualBreak, boolean moveCompletely)
    {
        return checkCanBreakContainer(manualBreak, moveCompletely, false, false);
    }

    /**
     * Asks this level and then each ancestor whether a break is allowed. Any level can veto. A
     * parent that is balancing columns ends the walk with true. Otherwise the parent's view with
     * more than one child marks page content, and moveCompletely stays true for the parent only if
     * all the parent's alternatives keep together. The root returns true.
     */
    protected boolean checkCanBreakContainer(boolean manualBreak, boolean moveCompletely,
                                                boolean isLastLine, boolean pageContentDetected)
    {
        // During column balancing, a complete move of a keep-with-previous paragraph is refused
        // unless this is the last line.
        if (moveCompletely && ! isLastLine && isAvoidBreakInColumnBalancing())
        {
            return false;
        }

        if (! moveCompletely || manualBreak)
        {
            // A partial move or a manual break always counts as having page content.
            pageContentDetected = true;
        }

        if (! mBreakManager.checkCanBreakContainer(manualBreak, moveCompletely))
        {
            return false;
        }
        P parentFormatter = getParentFormatter();
        if (parentFormatter instanceof AbstractPartialFormatterColumnAwareContainer &&
            ((AbstractPartialFormatterColumnAwareContainer)parentFormatter)
                .getColumnsBalancingManager().isColumnsBalancing())
        {
            return true;
        }
        if (parentFormatter != null)
        {
            pageContentDetected |= parentFormatter.getView().getChildCount() > 1;
            // For example, moveCompletely true with a parent whose top alternative is not
            // keep-with-previous becomes false for the parent's check.
            moveCompletely &= parentFormatter.isAltsKeepTogether();
        }
        return parentFormatter == null ? true :
               parentFormatter.checkCanBreakContainer(manualBreak, moveCompletely, isLastLine,
                                                        pageContentDetected);
    }

    /**
     * Scans from the top of the stack down; any entry that will not keep together gives false, and
     * an empty stack gives true.
     */
    protected boolean isAltsKeepTogether()
    {
        Stack<AlternativeBreakInfo> alts = getAlternativeBreakInfo();
        for (int i = alts.size() - 1; i >= 0; i--)
        {
            AlternativeBreakInfo alt = alts.get(i);
            if (! isAltKeepTogether(alt))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * An entry keeps together only when it is active, marked keep-with-previous and its own check
     * agrees.
     */
    protected boolean isAltKeepTogether(AlternativeBreakInfo alt)
    {
        if (alt.isActive() && alt.isKeepWithPrevious() && alt.checkWillKeepTogether())
        {
            return true;
        }
        return false;
    }

    void addContentSize(int value)
    {
        mDimensions.addContentSize(value);
    }

    void setContentSize(int value)
    {
        mDimensions.setContentSize(value);
    }

    /**
     * A null break info clears the alternative stack through addAlternativeBreakInfo.
     */
    void addContentSize(int value, AlternativeBreakInfo breakInfo)
    {
        addContentSize(value);
        addAlternativeBreakInfo(breakInfo);
    }

    void setContentSize(int value, AlternativeBreakInfo rebreakInfo)
    {
        setContentSize(value);
        addAlternativeBreakInfo(rebreakInfo);
    }

    void setContentWidth(int value)
    {
        mDimensions.setContentWidth(value);
    }

    /**
     * Each break is marked active before it is added, so the keep-with-previous handling in
     * addAlternativeBreakInfo sees active entries.
     */
    void addAlternativeBreaks(List<AlternativeBreakInfo> breaks)
    {
        for (AlternativeBreakInfo breakInfo : breaks)
        {
            breakInfo.setActive(true);
            addAlternativeBreakInfo(breakInfo);
        }
    }

    /**
     * Implemented as adding the negated value; passing a negative value therefore grows the
     * content size.
     */
    void decrementContentSize(int value)
    {
        mDimensions.addContentSize(-value);
    }

    int getBreakingSize()
    {
        return mDimensions.getBreakingSize();
    }

    /**
     * Absolute break position
     *
     */
    void setBreakingSize(int breakingSize)
    {
        mDimensions.setBreakingSize(breakingSize);
    }

    void setInfiniteBreakingSize()
    {
        // The value large enough, but not raising an arithmetic error
        mDimensions.setBreakingSize(2146293096);
    }

    public int getContentWidth()
    {
        return mDimensions.getContentWidth();
    }

    public int getBreakingWidth()
    {
        return mDimensions.getBreakingWidth();
    }

    /**
     * Without any other layout constraint, the remaining width equals the content width.
     */
    int getRemainingWidth()
    {
        return getContentWidth();
    }

    void setBreakingWidth(int breakingWidth)
    {
        mDimensions.setBreakingWidth(breakingWidth);
    }

    public int getContentSize()
    {
        return mDimensions.getContentSize();
    }

    public SharedSizeProvider getDimensions()
    {
        return mDimensions;
    }

    int getMinimalContentHeight()
    {
        return mMinimalContentHeight;
    }

    /**
     * Despite the name, keeps the larger value: 100 followed by 40 leaves 100, and 100 followed by
     * 140 gives 140.
     */
    void addToMinimalContentHeight(int minimalContentHeight)
    {
        mMinimalContentHeight = Math.max(mMinimalContentHeight, minimalContentHeight);
    }

    /**
     * Breaking size 1000 with content 750 leaves 250; the result turns negative once content
     * passes the break position.
     */
    int getRemainingSize()
    {
        return getBreakingSize() - getContentSize();
    }

    /**
     * Climbs to the root, which returns 0 in this class; subclasses that hold columns can answer
     * earlier.
     */
    int getRemainingHeightAfterColumns()
    {
        P parentFormatter = getParentFormatter();
        if (parentFormatter != null)
        {
            return parentFormatter.getRemainingHeightAfterColumns();
        }
        return 0;
    }

    /**
     * Content already recorded in the shared register, or 0 when there is none.
     */
    protected int getAdditionalHeight()
    {
        SharedSizeRegister sharedSize = mDimensions.getSharedSize();
        return sharedSize == null ? 0 : sharedSize.getContentSize();
    }

    /**
     * Children are placed below the content added so far: position (10, 20) with content size 300
     * gives (10, 320).
     */
    Point getChildTopLeft(int xPosition, int yPosition)
    {
        return Point.valueOf(xPosition, yPosition + getContentSize());
    }

    /**
     * Requires a parent formatter. With a parent breaking size of 800 and a total size increment
     * of 120, the view's top moves to 680 and its left edge stays where it is.
     */
    public void contentBottomVerticalAlignment()
    {
        // Align to the actual parent formatter bottom, not the caller block bottom
        int yParentBottom = getParentFormatter().getBreakingSize();
        int thisContentBottomAlignmentY = yParentBottom - getTotalSizeIncrement();
        int currentX = getView().getLeft();
        getView().setPosition(Point.valueOf(currentX, thisContentBottomAlignmentY));
    }

    /**
     * Base formatters add nothing beyond their content; subclasses add their own decorations.
     */
    public int getTotalSizeIncrement()
    {
        return 0;
    }

    /**
     * Null clears the whole stack. A break that does not keep with the previous one first
     * deactivates the active run on top of the stack. A keep-with-previous break first activates
     * the current top entry so the two stay linked. In both cases the new info is then pushed as
     * is, without changing its own active flag.
     */
    void addAlternativeBreakInfo(AlternativeBreakInfo info)
    {
        if (info == null)
        {
            resetRebreakInfo();
        }
        else
        {
            if (!info.isKeepWithPrevious())
            {
                disablePreviousActiveAlternativeBreak();
            }
            else if (!mAlternativeBreakInfo.isEmpty())
            {
                mAlternativeBreakInfo.peek().setActive(true);
            }
            mAlternativeBreakInfo.push(info);
        }
    }


    /**
     * Walks down from the top and stops at the first inactive entry. With [A active, B inactive, C
     * active, D active], C and D are deactivated and A is left as it is.
     */
    void disablePreviousActiveAlternativeBreak()
    {
        for (int i = mAlternativeBreakInfo.size() - 1; i >= 0; i--)
        {
            AlternativeBreakInfo breakInfo = mAlternativeBreakInfo.get(i);
            if (! breakInfo.isActive())
            {
                break;
            }
            breakInfo.setActive(false);
        }
    }

    void resetRebreakInfo()
    {
        mAlternativeBreakInfo.clear();
    }

    /**
     * Adds the alternatives' height to the caller's extra height and compares the sum with the
     * region. If it does not fit, the stack is cleared and the content-too-big error is reported
     * instead of running the alternatives. For example, 50 extra plus 700 alternatives against a
     * region of 720 gives 750, which is too big.
     */
    void performAlternativeBreak(Stack<DelayedAction> actions, int additionalHeight)
    {
        AlternativesExecutor executor = new AlternativesExecutor.AlternativesConditionalExecutor(
                        this, mAlternativeBreakInfo, actions, true);
        int altHeight = additionalHeight + executor.getAlternativeContentSize();
        int regionHeight = getRegionHeight();
        if (altHeight > regionHeight)
        {
            mAlternativeBreakInfo.clear();
            produceContentTooBigException();
            return;
        }
        executor.performAlternatives();
    }

    /**
     * The base formatter has no element; subclasses that format an element return it here.
     */
    AbstractElement getElement()
    {
        return null;
    }

    /**
     * Climbs parent links from this view to the top view and marks only that top view toxic;
     * nothing happens when there is no view.
     */
    protected void makeDocumentToxic()
    {
        ParentedView view = getView();
        while (view != null)
        {
            ParentedView parent = view.getParent();
            if (parent == null)
            {
                ViewPropertiesHandler.setToxic(view);
                break;
            }
            else
            {
                view = parent;
            }
        }
    }

    /**
     * Reports through the global handler and returns the exception without throwing it, so the
     * caller decides whether to throw. The last element seen by an event-tracking visitor is
     * preferred over getElement(), so the message points at the content that overflowed.
     */
    final ElementException produceContentTooBigException()
    {
        makeDocumentToxic();

        String regionName = findRegionName();
        DelegatingDOMVisitor domVisitor = getFormatter().getDomVisitor();
        AbstractElement currentElement = getElement();

        if (domVisitor instanceof EventTrackingDelegatingDOMVisitor)
        {
            Element lastElement = ((EventTrackingDelegatingDOMVisitor)domVisitor).
                    getLastEventElement();
            if (lastElement instanceof AbstractElement)
            {
                currentElement = (AbstractElement)lastElement;
            }
        }

        ElementException elementException =
            new ElementException(currentElement, FormatterMessagesService.Instance.get().
                    contentTooBig(regionName));

        ElementException.globalHandler(elementException);
        return elementException;
    }

    final ElementException produceContentTooBigForFixedSizeContainerException()
    {
        makeDocumentToxic();

        // getLogId is called on the element, so this helper needs a subclass whose getElement
        // returns non-null.
        AbstractElement element = getElement();
        ElementException elementException =
            new ElementException(element,
                                 FormatterMessagesService.Instance.get().
                                     contentTooBigForFixedSizeContainer(element.getLogId()));
        ElementException.globalHandler(elementException);
        return elementException;
    }

    protected ElementException produceContainerDoesNotFitException()
    {
        makeDocumentToxic();

        // As with the fixed-size variant, the element must be non-null here because its log id
        // goes into the message.
        AbstractElement element = getElement();
        String regionName = findRegionName();
        ElementException elementException =
            new ElementException(element, FormatterMessagesService.Instance.get().
                    containerDoesNotFit(regionName, element.getLogId()));

        ElementException.globalHandler(elementException);
        return elementException;
    }

    /**
     * Same pattern as the other error helpers: the document is marked toxic, the error is reported
     * globally and then returned, not thrown.
     */
    final ElementException produceRowDoesNotFitException()
    {
        makeDocumentToxic();

        String regionName = findRegionName();
        ElementException elementException =
            new ElementException(getElement(), FormatterMessagesService.Instance.get().
                    tableRowTooBig(regionName));

        ElementException.globalHandler(elementException);
        return elementException;
    }

    /**
     * Runs two passes. The first handles this formatter's own alternatives without a handicap and
     * counts how many items were available. The second handles the alternatives loaded from the
     * ALTERNATIVE_ACTIONS property, starting from that count. Each pass measures its height before
     * performing, and the sum is returned.
     */
    protected int loadAlternativeActions(int requestedActions, Stack<DelayedAction> actions)
    {
        // Add the max. count of alternatives to requestedActions, but without handicap!
        RequestedAlternativesExecutor executor = createExecutor(requestedActions, 0,
                            actions, mAlternativeBreakInfo, false);
        int height = executor.getAlternativeContentSize();
        executor.performAlternatives();

        // Add all requested alternatives to available
        int availableActions = executor.getAvailableItems();
        executor = createExecutor(requestedActions, availableActions, actions,
                        getLoadedAlternativeActions(), true);
        height += executor.getAlternativeContentSize();
        executor.performAlternatives();

        return height;
    }

    protected Stack<AlternativeBreakInfo> getLoadedAlternativeActions()
    {
        return getLocalProperty(FormattingProcessProperties.ALTERNATIVE_ACTIONS);
    }

    /**
     * Factory hook so that subclasses can supply a different executor for loadAlternativeActions.
     */
    protected RequestedAlternativesExecutor createExecutor(int requestedActions, int availableItems,
                                                           Stack<DelayedAction> targetActions,
                                                           Stack<AlternativeBreakInfo> alternatives,
                                                           boolean applyHandicap)
    {
        return new RequestedAlternativesExecutor(this, alternatives, targetActions, true,
                                requestedActions, availableItems);
    }

    void prepareReformattingActions(Stack<DelayedAction> actions)
    {

        // With no reformat infos the caller's actions are left untouched; otherwise they are
        // replaced completely.
        if (! mReformattingInfo.isEmpty())
        {
            // Ignore actions, put the reformatting info in actions
            actions.clear();
            // Goes from the top of the reformat stack down, and each info gets fresh default break
            // options.
            for (int i = mReformattingInfo.size() - 1; i >= 0; i--)
            {
                ElementReformat reformatInfo = mReformattingInfo.get(i);
                reformatInfo.perform(actions, new BreakContainerOptions());
            }
        }
    }

    Stack<AlternativeBreakInfo> getAlternativeBreakInfo()
    {
        return mAlternativeBreakInfo;
    }

    /**
     * True only while some formatter in the chain, including this one, is balancing columns and
     * the newest alternative is a keep-with-previous paragraph entry for this formatter's own
     * element.
     */
    protected boolean isAvoidBreakInColumnBalancing()
    {
        if (isColumnRebalancing())
        {
            if (! getAlternativeBreakInfo().isEmpty())
            {
                AlternativeBreakInfo current = getAlternativeBreakInfo().peek();
                if (current instanceof AlternativeBreakInfoParagraph &&
                    current.getElement() == getElement() &&
                    current.isKeepWithPrevious())
                {
                    return true;
                }
                return false;
            }

        }
        return false;
    }

    <T, X extends PropertyGroup> T validateProperty(ContentElement element, Property<T,X> property,
                                                    T value)
    {
        // Breaks and spacing before an element are passed up the chain so that each ancestor can
        // replace the value, and the root returns it unchanged. Every other property is returned
        // as given.
        if (property == ContentFlowProperties.BREAK_BEFORE ||
            property == BackgroundBorderProperties.SPACE_BEFORE)
        {
            AbstractPartialFormatter parentFormatter = getParentFormatter();
            return parentFormatter == null ? value : (T) parentFormatter.validateProperty(element,
                    property, value);
        }
        return value;
    }

    /**
     * Key under which the part's properties are found in user data, and the prefix of getId; it is
     * called from the constructor.
     */
    public abstract String getName();

    public V getView()
    {
        return mView;
    }

    protected boolean isRtl()
    {
        // Left-to-right is assumed when there is no view.
        return mView == null ? false : mView.isRtl();
    }

    /**
     * Sets initial view properties.
     */
    protected void initViewProperties()
    {}

    void finishFormatting()
    {
        mIsFinished = true;
    }

    public void removeView(BoxView view)
    {
        getViewFactory().removeWithAllChildren(view);
    }

    /**
     * An empty, attached view is removed with all its children, and the parent then gets the same
     * check, so a chain of boxes that became empty collapses upward. Requires a parent formatter
     * whenever the view has a parent view. The return value reports only this level.
     */
    public boolean removeEmptyBoxIfNeeded()
    {
        V view = getView();
        if (isViewEmpty() && view.getParent() != null)
        {
            removeView(view);
            getParentFormatter().removeEmptyBoxIfNeeded();
            return true;
        }
        return false;
    }

    /**
     * Empty means no children at all, which is stricter than hasCommittedContent, where one child
     * still counts as uncommitted.
     */
    protected boolean isViewEmpty()
    {
        // Don't ignore first index!
        if (currentContainerItemsCount() == 0)
        {
            return true;
        }
        return false;
    }

    protected int currentContainerItemsCount()
    {
        return getView().getChildCount();
    }

    public Spacing getSpaceAfter()
    {
        return mSpaceAfter;
    }

    /**
     * The spacing is stored together with the view it belongs to, which getLastChild returns
     * later.
     */
    public void setSpaceAfter(Spacing spaceAfter, V view)
    {
        mSpaceAfter = spaceAfter;
        mLastChild = view;
    }

    public boolean isFinished()
    {
        return mIsFinished;
    }

    /**
     * In this class the content size counts as flushed exactly when formatting has finished.
     */
    public boolean isContentSizeFlushed()
    {
        return isFinished();
    }


    public Stack<ElementReformat> getReformattingInfo()
    {
        return mReformattingInfo;
    }

    /**
     * Null or uninitialized infos are ignored. An equal entry is replaced at the same index,
     * either by a merge created from the old one while its view is still valid, or by the new info
     * otherwise. An info with no equal entry is appended.
     */
    public void addChildReformat(ElementReformat newReformatInfo)
    {
        if (newReformatInfo != null && newReformatInfo.isInitialized())
        {
            int entryIndex = 0;

            for (ElementReformat availableInfo : mReformattingInfo)
            {
                if (availableInfo.equals(newReformatInfo))
                {
                    mReformattingInfo.remove(entryIndex);

                    if (availableInfo.isValidView())
                    {
                        mReformattingInfo.add(entryIndex, availableInfo.createBasedOn(newReformatInfo));
                    }
                    else
                    {
                        mReformattingInfo.add(entryIndex, newReformatInfo);
                    }
                    // Returning right after the list changes is required, because the for-each
                    // iterator would fail on its next step after remove and add.
                    return;
                }
                entryIndex++;
            }

            mReformattingInfo.add(newReformatInfo);
        }
    }

    public void addChildReformat(Collection<ElementReformat> elements)
    {
        for (ElementReformat element : elements)
        {
            addChildReformat(element);
        }
    }

    void resetReformattingInfo()
    {
        mReformattingInfo.clear();
    }

    public boolean isBreakContainerEvent()
    {
        return mBreakManager.isBreakContainerEvent();
    }

    public BreakManager getBreakManager()
    {
        return mBreakManager;
    }

    public ContentFlowPropertiesHelper getContentFlowHelper()
    {
        return mContentFlowHelper;
    }

    protected Iterable<MarkerScope> getScopes()
    {
        return null;
    }

    /**
     * One id is made per declared scope, all using this formatter's id; without scopes the list is
     * empty and never null.
     */
    protected Iterable<ScopeInstanceId> createScopeInstanceId()
    {
        Iterable<MarkerScope> scopes = getScopes();
        List<ScopeInstanceId> result = new ArrayList<ScopeInstanceId>();

        if (Utils.isNotEmpty(scopes))
        {
            for(MarkerScope markerScope : scopes)
            {
                result.add(new ScopeInstanceId(markerScope, getId()));
            }
            return result;
        }
        return result;
    }

    /**
     * Name followed by hashCode, so two formatters with the same name get distinct ids when their
     * hash codes differ.
     */
    protected String getId()
    {
        return getName() + hashCode();
    }

    /**
     * Matches by equals against the scopes this formatter declares; no scopes means false.
     */
    protected boolean hasScope(MarkerScope requestedScope)
    {
        Iterable<MarkerScope> scopes = getScopes();
        if (Utils.isNotEmpty(scopes))
        {
            for (MarkerScope markerScope : scopes)
            {
                if (markerScope.equals(requestedScope))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null when this formatter does not declare the requested scope.
     */
    protected ScopeInstanceId createScopeInstanceIdFor(MarkerScope requestedScope)
    {
        Iterable<MarkerScope> scopes = getScopes();
        if (Utils.isNotEmpty(scopes))
        {
            for(MarkerScope markerScope : scopes)
            {
                if (markerScope.equals(requestedScope))
                {
                    return new ScopeInstanceId(markerScope, getId());
                }
            }
        }
        return null;
    }


    /**
     * The innermost formatter that declares the scope creates the id; otherwise the request moves
     * up the chain and yields null at the root.
     */
    @Override
    public ScopeInstanceId createScopeInstanceId(MarkerScope requestedScope)
    {
        ScopeInstanceId scopeInstanceId;
        if (isScopeRegistrationEnabled() && hasScope(requestedScope))
        {
            scopeInstanceId = createScopeInstanceIdFor(requestedScope);
        }
        else
        {
            P parent = getParentFormatter();
            if (parent != null)
            {
                scopeInstanceId = parent.createScopeInstanceId(requestedScope);
            }
            else
            {
                scopeInstanceId = null;
            }
        }
        return scopeInstanceId;
    }


    /**
     * Adds this formatter's ids before asking the parent, so the records run from the innermost
     * formatter to the outermost.
     */
    @Override
    public void fillScopeStack(ScopeInstanceIdRecords scopeInstanceRecords)
    {
        if (isScopeRegistrationEnabled())
        {
            Iterable<ScopeInstanceId> scopeInstanceIds = createScopeInstanceId();
            if (scopeInstanceIds != null)
            {
                for(ScopeInstanceId scopeInstanceId : scopeInstanceIds)
                {
                    scopeInstanceRecords.add(scopeInstanceId);
                }
            }
        }

        P parent = getParentFormatter();
        if (parent != null)
        {
            parent.fillScopeStack(scopeInstanceRecords);
        }
    }

    /**
     * Any non-null scope collection enables registration, even an empty one.
     */
    private boolean isScopeRegistrationEnabled()
    {
        if (getScopes() != null)
        {
            return true;
        }
        return false;
    }

    @Override
    protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, AbstractPart element,
            Map userData) throws DOMVisitorException
    {
        // The visitor argument is replaced by the formatter's own DOM visitor, so part handling
        // always goes through that shared visitor.
        return super.abstractPartStart(getFormatter().getDomVisitor(), element, userData);
    }

    protected boolean isAllowedPropagationOfContentSizeDecrementation()
    {
        return true;
    }

    protected AttachmentManager getAttachments()
    {
        return getFormatter().getAttachmentManager();
    }

    protected ImageManager getImages()
    {
        return getFormatter().getImageManager();
    }

    public boolean consistencyCheck()
    {
        return true;
    }

    protected boolean isSharedSizeInheritanceAllowed()
    {
        return true;
    }

    public boolean isInvalidElement()
    {
        return mIsInvalidElement;
    }

    public void setInvalidElementFlag()
    {
        mIsInvalidElement = true;
    }

    protected Language getDocumentLanguage()
    {
        return LanguageContext.get();
    }

    public void activateRelatedBorderBox()
    {
        if (mParentFormatter != null)
        {
            mParentFormatter.activateRelatedBorderBox();
        }
    }

    /**
     * Builds a view that copies the element's non-null properties. The view is inserted after the
     * leading run of external object views, before the first child of any other kind. Children
     * [E1, E2, Box, E3] give index 2; when every child is an external object view, the new view is
     * appended.
     */
    @Override
    public DOMVisitorResult visitExternalObjectStart(AbstractExternalObject element, Map userData)
                                                throws DOMVisitorException
    {
        ExternalObjectView view = new ExternalObjectView(mView, element.getClass());
        for (Property p : element.getPropertyNames())
        {
            Object value = element.getProperty(p);
            if (value != null)
            {
                view.setProperty(p, value);
            }
        }

        // Insert after the leading external object views
        int index = 0;
        for (Object v : mView.getChildren())
        {
            if (! (v instanceof ExternalObjectView))
            {
                mView.addChild(index, view);
                return DOMVisitorResult.CONTINUE;
            }
            index++;
        }

        mView.addChild(view);
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult visitExternalObjectEnd(AbstractExternalObject element,
                            DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return currentResult;
    }

    String getElementIDOverride(Map userData)
    {
        // Removing the entry means it applies only once; a second call with the same map returns
        // null.
        return userData == null ? null : (String)userData.remove(ELEMENT_ID_USER_DATA);
    }

    public DelayedAction wrap(DelayedAction action)
    {
        // In the base class actions pass through unwrapped; subclasses may wrap them, for example
        // with the static variant below.
        return action;
    }

    public static DelayedAction wrap(DelayedAction action, PartInstancePath.Backup backup)
    {
        return new WrappedAction(action, backup);
    }

    /**
     * True only along a chain of views that are each their parent view's only child, as long as an
     * ancestor formatter further up answers true; a view without a parent gives false in this
     * class.
     */
    protected boolean isOnlyViewOnCurrentPage()
    {
        V view = getView();
        ParentedView parent = view.getParent();
        if (parent == null)
        {
            return false;
        }

        if (((BoxView)parent).getChildCount() == 1)
        {
            return getParentFormatter().isOnlyViewOnCurrentPage();
        }
        return false;
    }

    /**
     * Only the root formatter reads the current region name from the formatting details, and it
     * returns an empty string when there is none.
     */
    public String findRegionName()
    {
        AbstractPartialFormatter parent = getParentFormatter();
        if (parent != null)
        {
            return parent.findRegionName();
        }
        String currentRegionName =
                getFormatter().getFormattingDetails().getCurrentRegionName();
        return currentRegionName == null ? "" : currentRegionName;
    }

    /**
     * The region height is answered at the root, which returns 0 in this class;
     * performAlternativeBreak compares against this value.
     */
    protected int getRegionHeight()
    {
        AbstractPartialFormatter parent = getParentFormatter();
        if (parent != null)
        {
            return parent.getRegionHeight();
        }
        return 0;
    }

    /**
     * Checks this formatter and then every ancestor; the first column container that is balancing
     * gives true.
     */
    protected boolean isColumnRebalancing()
    {
        AbstractPartialFormatter formatter = this;
        while (formatter != null)
        {
            if (formatter instanceof AbstractPartialFormatterColumnAwareContainer)
            {
                ColumnsBalancingManager balancing =
                            ((AbstractPartialFormatterColumnAwareContainer)formatter).
                                                          getColumnsBalancingManager();
                if (balancing.isColumnsBalancing())
                {
                    return true;
                }
            }
            formatter = formatter.getParentFormatter();
        }
        return false;
    }

    /**
     * Only the nearest column container that is balancing decides: true when its active column
     * index is 0, false for any other column.
     */
    protected boolean isFirstColumnRebalancing()
    {
        AbstractPartialFormatter formatter = this;
        while (formatter != null)
        {
            if (formatter instanceof AbstractPartialFormatterColumnAwareContainer)
            {
                AbstractPartialFormatterColumnAwareContainer multiColumnFormatter =
                        (AbstractPartialFormatterColumnAwareContainer)formatter;
                ColumnsBalancingManager balancing =
                            multiColumnFormatter.getColumnsBalancingManager();
                if (balancing.isColumnsBalancing())
                {
                    if (multiColumnFormatter.getColumns().getActiveColumnIndex() == 0)
                    {
                        return true;
                    }
                    return false;
                }
            }
            formatter = formatter.getParentFormatter();
        }
        return false;
    }

    /**
     * Image additions are passed up the chain; the root ignores them unless a subclass handles
     * them on the way.
     */
    protected void notifyImageAdded(ImageView image, ImageDimensionHandler dimensions)
    {
        P parentFormatter = getParentFormatter();
        if (parentFormatter != null)
        {
            parentFormatter.notifyImageAdded(image, dimensions);
        }
    }

    public V getLastChild()
    {
        return mLastChild;
    }

    public HoleCutter.LineGaps cutLineAt(int left, int top, int right, int bottom, int minWidth)
    {
        // No hole cutting at this level; subclasses with a hole cutter return the gaps.
        return null;
    }

    public void addHole(WrapText wrap, int left, int top, int right, int bottom)
    {}

    /**
     * Asks up the chain, so a hole cutter on any ancestor counts; the root answers false.
     */
    public boolean hasHoleCutter()
    {
        P parentFormatter = getParentFormatter();
        return parentFormatter == null ? false : parentFormatter.hasHoleCutter();
    }

    /**
     * The given formatter itself is checked first, then each of its ancestors.
     */
    protected boolean hasMultiColumnParent(AbstractPartialFormatter parentFormatter)
    {
        while (parentFormatter != null)
        {
            if (parentFormatter.isMultiColumn())
            {
                return true;
            }
            parentFormatter = parentFormatter.getParentFormatter();
        }
        return false;
    }

    protected boolean isMultiColumn()
    {
        return false;
    }

    /**
     * After this call every upward walk stops here, as if this formatter were the root.
     */
    void removeParentFormatterReference()
    {
        mParentFormatter = null;
    }
}
