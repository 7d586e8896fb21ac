/*
 * Tracks which lines of a line-by-line document interpreter are processed or skipped, across
 * nested levels such as the root document, included documents, models and headers. Each level is a
 * State holding its innermost open Condition plus a stack of enclosing ones; entering a sub level
 * pushes the current State onto mStateStack and leaving pops it back. Block commands (if, while,
 * switch/case, with, foreach) create Condition subclasses through State.startConditionSection.
 * Closing a block calls Condition.finish, which for with and foreach blocks rebinds data providers
 * in the DataProviderManager through the CommandFactory and reports how many commands it added, so
 * callers can advance the document position. Debugger methods expose a stack trace, variable
 * values and condition display info.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.RenamableDataProvider;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager.ParseResult;
import de.dorrevia.mtext.format.dataprovider.DataProviderType;
import de.dorrevia.mtext.format.dataprovider.IWrappedDataProvider;
import de.dorrevia.mtext.format.dataprovider.RootDataProvider;
import de.dorrevia.mtext.format.dataprovider.RootDataProvider.CompoundDataProvider;
import de.dorrevia.mtext.format.dataprovider.ScriptDataProvider;
import de.dorrevia.mtext.format.dataprovider.WithAliasDataProvider;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Stack;

/**
 * Wraps the MText single character logic state loop. Handles recursive calls to
 * sub levels (sub models) also.
 *
 *
 */
class CurrentLogicState implements ConditionInfoProvider {
    /**
     * States of the enclosing levels. nextLevel pushes mCurrentState here and prevLevel pops it
     * back, so the size is the nesting depth: 0 at the root level, which isFirstLevel tests.
     * nextLevel caps the size through MAX_SIZE_OF_MODEL_CALL_STACK.
     */
    private final Stack<State> mStateStack = new Stack<State>();


    /**
     * The data provider translation table used for the current level (model,
     * document). DataProviders are connected to the next level by borrowing
     * the name to a new data provider.
     */
    private final CommandList mCommandList;

    /** The content of the first level. */
    private final DocumentContent mRootContent;

    /**
     * The current state for the current level.
     */
    private State mCurrentState;

    /**
     * When true, uses definitions bind their providers straight in the DataProviderManager without
     * WithConditions. At the root level they are then stored on the document through addUsesDef
     * instead of being emitted as a uses command. Changed through setUsesBeforeDocumentDefaults.
     */
    private boolean mUsesBeforeDocumentDefaults = true;

    /**
     * Indexes into the document's model position list from getModelPositions(false).
     * checkModelInserted reads them to find out whether a position lies inside an inserted model
     * span. Null means there are none, and negative entries are skipped.
     */
    private int[] mInsertedModelIndexes;

    /**
     * Level types passed to nextLevel and kept per State. MODEL and HEADER make level changes emit
     * a model name system field. INCLUDE_RESOLVED_DOCUMENT changes how uses and script providers
     * switch the factory into temporary command mode and whether uses aliases are cleared after
     * processing.
     */
    static final int LEVEL_TYPE_OTHER = 0;

    static final int LEVEL_TYPE_MODEL = 1;

    static final int LEVEL_TYPE_INCLUDE_DOCUMENT = 2;

    static final int LEVEL_TYPE_HEADER = 3;

    static final int LEVEL_TYPE_INCLUDE_RESOLVED_DOCUMENT = 4;

    /**
     * nextLevel throws InfiniteModelNestingException when the stack already holds more than 99
     * States. With 99 stacked the push still succeeds; with 100 stacked the next call throws.
     */
    private static final int MAX_SIZE_OF_MODEL_CALL_STACK = 99;

    /**
     * Create logic state.
     *
     * @param content The first content level.
     */
    CurrentLogicState(final DocumentContent content, final CommandList commandList, final boolean nestedIfs,
        final int[] insertedModelIndexes) {
        mCommandList = commandList;
        mCurrentState = new State(content, nestedIfs);
        mRootContent = content;
        // The array reference is stored as given, without a copy, and is read later by
        // checkModelInserted on each uses or script section.
        mInsertedModelIndexes = insertedModelIndexes;
    }

    /**
     * Debugger view of one provider found directly under the manager's root. Equality and hashing
     * go by provider identity, so two views built for the same provider object compare equal. Its
     * children are expanded lazily through getSubProviders.
     */
    public static class DataProviderValue implements IInternalDebugger.IVariableValue {

        private final RootDataProvider mRoot;

        private final DataProvider mProvider;

        public DataProviderValue(RootDataProvider root, DataProvider provider) {
            mRoot = root;
            mProvider = provider;
        }

        @Override
        public boolean isDataProvider() {
            return true;
        }

        @Override
        public boolean isSystemField() {
            return true;
        }

        @Override
        public String getValue() {
            return mProvider.getValue();
        }

        @Override
        public String getName() {
            // Root name and provider name are joined with no separator, while child full names
            // built in getSubProviders use "." between parts.
            return mRoot.getName() + mProvider.getName();
        }

        @Override
        public String getFullName() {
            return getName();
        }

        @Override
        public List<IInternalDebugger.IVariableValue> getVariables() {
            return getSubProviders(mProvider, getFullName());
        }

        /**
         * Builds one anonymous variable per child at indexes 0 to count()-1. A child's full name
         * is the parent's full name plus "." plus the child's name, so "Root" with child "item"
         * gives "Root.item". Each child's getVariables calls back into this method, so the tree is
         * walked only as deep as the debugger expands it. Values are read from the captured
         * provider at the time getValue is called, not when the list is built.
         */
        final List<IInternalDebugger.IVariableValue> getSubProviders(DataProvider provider, final String fullName) {
            List<IInternalDebugger.IVariableValue> variableList = new ArrayList<IInternalDebugger.IVariableValue>();
            for (int i = 0; i < provider.count(); i++) {
                final DataProvider child = provider.get(i);
                variableList.add(new IInternalDebugger.IVariableValue() {

                    @Override
                    public boolean isDataProvider() {
                        return true;
                    }

                    @Override
                    public String getName() {
                        return child.getName();
                    }

                    @Override
                    public String getFullName() {
                        return fullName + "." + getName();
                    }

                    @Override
                    public String getValue() {
                        return child.getValue();
                    }

                    @Override
                    public boolean isSystemField() {
                        return true;
                    }

                    @Override
                    public List<IInternalDebugger.IVariableValue> getVariables() {
                        return getSubProviders(child, getFullName());
                    }
                });
            }
            return variableList;
        }

        @Override
        public int hashCode() {
            // Objects.hashCode yields 0 for a null provider. This matches equals, which compares
            // providers by reference, so equal instances always share a hash.
            return Objects.hashCode(mProvider);
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof DataProviderValue)) {
                return false;
            }
            if (mProvider == ((DataProviderValue) obj).mProvider) {
                return true;
            }
            return false;
        }
    }

    /**
     * Result of Condition.finish: how many commands finishing the block added to the document, and
     * whether the condition must stay open because a foreach loop goes on to another item.
     */
    private static class FinishResult {
        private final int mElementsAdded;

        private final boolean mKeepCondition;

        FinishResult(final int elementsAdded, final boolean keepCondition) {
            mElementsAdded = elementsAdded;
            mKeepCondition = keepCondition;
        }

        public int getElementsAdded() {
            return mElementsAdded;
        }

        public boolean isKeepCondition() {
            return mKeepCondition;
        }
    };

    /**
     * One command added (the with that restores the previous binding), and the block ends.
     */
    private static final FinishResult FINISH_WITH_END = new FinishResult(1, false);

    /**
     * Two commands added, one with for the previous item and one for the next item, and the loop
     * condition stays open.
     */
    private static final FinishResult FINISH_FOREACH_NEXT = new FinishResult(2, true);

    /**
     * One command added for the first item, and the loop condition stays open.
     */
    private static final FinishResult FINISH_FOREACH_FIRST = new FinishResult(1, true);

    /**
     * Nothing added, and the condition is popped normally.
     */
    private static final FinishResult FINISH_NORMAL_END = new FinishResult(0, false);

    /**
     * Base of all block conditions. The value decides whether input inside the block is processed.
     * A non-null label marks a loop that closeIfSection jumps back to while the value is still
     * true. The nested flag makes startConditionSection push the enclosing condition instead of
     * replacing it. The line number is used by rewindConditions and by WhileCondition. The display
     * info feeds getCurrentConditionInfo.
     */
    static abstract class Condition {
        private boolean mValue;

        private String mLabel;

        private final boolean mNested;

        private final int mLineNumber;

        private final String mDisplayInfo;

        protected final Document mDocument;

        Condition(final boolean value, final String label, final boolean nested, final int lineNumber,
            final String displayInfo, final Document document) {
            mValue = value;
            mLabel = label;
            mNested = nested;
            mLineNumber = lineNumber;
            mDisplayInfo = displayInfo;
            mDocument = document;
        }

        boolean isValue() {
            return mValue;
        }

        void setValue(final boolean value) {
            mValue = value;
        }

        String getLabel() {
            return mLabel;
        }

        public boolean isNested() {
            return mNested;
        }

        /**
         * @return the lineNumber
         */
        public int getLineNumber() {
            return mLineNumber;
        }

        /**
         * Default for non-loop blocks. WhileCondition and ForeachCondition override this so that
         * State.isSecondaryLoopPass can tell a repeated pass over the same lines.
         */
        boolean isSecondaryLoopPass() {
            return false;
        }

        /**
         * Finish the current condition. This may remove data providers or just
         * finish and reset information.
         *
         * @param documentPosition The document position where the condition
         *            block is closed.
         * @param commandFactory The command factory to use for possible
         *            newly added commands (e.g. .with closing).
         * @param font The font to use for possible newly added commands (e.g.
         *            .with closing).
         * @return An info object stating the amount of elements added by
         *         command execution (besides the condition handling). This may
         *         be the number of commands added to the document by the
         *         condition. This is important for loops to know when the next
         *         condition iteration is reached.
         * @throws MTextFormatException Thrown on format error.
         */
        abstract FinishResult finish(final int documentPosition, final CommandFactory commandFactory, final FontData font);

        public String getDisplayInfo() {
            return mDisplayInfo;
        }

        /**
         * Returns null when the condition was built without a document, so provider lookups then
         * run without a part context.
         */
        protected AbstractDocumentPart getPartAtPosition(int documentPosition) {
            return mDocument == null ? null : mDocument.getPartAtPosition(documentPosition);
        }
    }

    /**
     * Plain IF block. Finishing adds nothing and never keeps the condition. In this class IF
     * conditions are created with a null label, so closeIfSection simply pops them.
     */
    private static class IfCondition extends Condition {
        public IfCondition(final boolean value, final String label, final boolean nested, final int lineNumber,
            final String displayInfo, final Document document) {
            super(value, label, nested, lineNumber, displayInfo, document);
        }

        @Override
        FinishResult finish(final int documentPosition, final CommandFactory commandFactory, final FontData font) {
            return FINISH_NORMAL_END;
        }
    }

    /**
     * One CASE or CASE_DEFAULT branch. It is always created nested with no label, so the SWITCH
     * stays below it on the stack. Its value comes from SwitchCondition.match or
     * evaluateDefaultCase, and the stored constants serve only toString.
     */
    private static class CaseCondition extends Condition {
        private String[] mCaseValue;

        public CaseCondition(final int lineNumber, final boolean value, final String displayInfo,
                                 final Document document) {
            super(value, null, true, lineNumber, displayInfo, document);
        }

        public String[] getCaseValue() {
            return mCaseValue;
        }

        public void setCaseValue(String[] value) {
            mCaseValue = value;
        }

        @Override
        FinishResult finish(final int documentPosition, final CommandFactory commandFactory, final FontData font) {
            return FINISH_NORMAL_END;
        }

        @Override
        public String toString() {
            return "case " + Arrays.toString(getCaseValue());
        }
    }

    /**
     * Holds the switch value and every case constant seen so far. mMatchFound stops CASE_DEFAULT
     * from firing after a matching case, and mDefaultChecked forbids any CASE or a second
     * CASE_DEFAULT after the default branch.
     */
    private static class SwitchCondition extends Condition {
        private String mSwitchValue;
        private final HashSet<String> mCases = new HashSet<String>();
        private boolean mMatchFound;
        private boolean mDefaultChecked;

        public SwitchCondition(final int lineNumber, final boolean value, final String displayInfo,
                               final Document document) {
            super(value, null, true, lineNumber, displayInfo, document);
        }

        public void setSwitchValue(String value) {
            mSwitchValue = value;
        }

        /**
         * Records all constants of this case before comparing, so a duplicate is reported even if
         * an earlier constant in the same list matches. Example: with switch value "b", case
         * ["a","b"] stores both and returns true; a later case ["b"] then throws DUPLICATE_CASE. A
         * second match would need the switch value to appear again, and that is caught as a
         * duplicate first, so at most one case of a switch evaluates true.
         */
        public boolean match(String[] values) {
            if (mDefaultChecked) {
                throw new MTextFormatException(MTextFormattingErrorType.CASE_AFTER_CASE_DEFAULT, MessageFormat.format("Command \".CASE {0}\" is not allowed after a .CASE_DEFAULT.", Arrays.toString(values)), MessageFormat.format(Localizator.getMessage("DUPLICATE_CASE"), Arrays.toString(values)));
            }
            for (String value : values) {
                if (mCases.contains(value)) {
                    throw new MTextFormatException(MTextFormattingErrorType.DUPLICATE_CASE, MessageFormat.format("Duplicate .CASE constant \"{0}\" found.", value), MessageFormat.format(Localizator.getMessage("DUPLICATE_CASE"), value));
                }
                mCases.add(value);
            }
            for (String value : values) {
                if (mSwitchValue.equals(value)) {
                    mMatchFound = true;
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns true only when no earlier case matched. A second call throws
         * DUPLICATE_CASE_DEFAULT, and any later match call throws CASE_AFTER_CASE_DEFAULT.
         */
        boolean evaluateDefaultCase() {
            if (mDefaultChecked) {
                throw new MTextFormatException(MTextFormattingErrorType.DUPLICATE_CASE_DEFAULT, "Duplicate .CASE_DEFAULT found", Localizator.getMessage("DUPLICATE_CASE_DEFAULT"));
            }
            mDefaultChecked = true;
            return !mMatchFound;
        }

        @Override
        FinishResult finish(final int documentPosition, final CommandFactory commandFactory, final FontData font) {
            return FINISH_NORMAL_END;
        }
    }

    private class WhileCondition extends Condition {

        public WhileCondition(final boolean value, final String label, final boolean nested, final int lineNumber,
            final String displayInfo, final Document document) {
            super(value, label, nested, lineNumber, displayInfo, document);
            // Reading mCurrentState here means the condition must be built while the State that
            // will own it is current, which is how createCondition is used.
            mSecondaryLoop = (mCurrentState.mLastWhileEnd == lineNumber);
        }

        @Override
        FinishResult finish(final int documentPosition, final CommandFactory commandFactory, final FontData font) {
            mCurrentState.mLastWhileEnd = getLineNumber();
            return FINISH_NORMAL_END;
        }

        private final boolean mSecondaryLoop;

        @Override
        boolean isSecondaryLoopPass() {
            return mSecondaryLoop;
        }
    }

    /**
     * Shared base for WITH and FOREACH blocks. It keeps the bound name and the parse result that
     * name resolved to when the block began (mPreviousValue), so closing the block can restore the
     * earlier binding.
     */
    private static abstract class ProviderCondition extends Condition {
        private final DataProviderManager mProviderManager;

        private String mProviderName;

        private ParseResult mPreviousValue;

        ProviderCondition(final DataProviderManager providerManager, final boolean value, final String label,
            final boolean nested, final int lineNumber, final String displayInfo, final Document document) {
            super(value, label, nested, lineNumber, displayInfo, document);
            mProviderManager = providerManager;
        }

        public String getProviderName() {
            return mProviderName;
        }

        /**
         * Must be called before the new provider is added under the name, because the lookup here
         * captures what the name meant before the block. The result is null when the name was
         * unbound.
         */
        public void setProviderName(final int documentPosition, final String providerName) {
            this.mProviderName = providerName;
            this.mPreviousValue = mProviderManager.getDataProviderParseResult(documentPosition, providerName,
                mDocument.getCommands(), getPartAtPosition(documentPosition));
        }

        boolean needAllProviderValues(final CommandFactory commandFactory) {
            return needAllProviderValues(commandFactory, mProviderName);
        }
        
        /**
         * True when the factory inserts commands or the name is one of the document's header data
         * providers. In that mode with commands are emitted into the document, earlier bindings
         * are not removed from the manager, and finish results keep their element counts.
         * Otherwise getFinishResult reports 0 and the old binding is swapped out directly.
         */
        static boolean needAllProviderValues(final CommandFactory commandFactory, String providerName) {
            if (!commandFactory.isInsertCommands()
                    && !commandFactory.getDocument().getHeaderDataProviders().contains(providerName)) {
                return false;
            }
            return true;
        }

        /**
         * Runs only for a true condition. Outside all-values mode it first removes whatever is
         * bound to the name at this position. Then, when all-values mode is on or a previous
         * provider existed, it creates a with provider pointing back at the previous provider and
         * its parent and binds it under the name. If there was no previous provider and all-values
         * mode is off, the name is simply left unbound.
         */
        void restoreProvider(final int documentPosition, final CommandFactory commandFactory, final FontData font) {
            final DataProvider prevProvider = getPreviousProvider();
            VariableName prevProviderName = (prevProvider == null) ? null : VariableName.newDataProviderName(prevProvider.getName());
            boolean needAllProviderValues = needAllProviderValues(commandFactory);
            if (isValue() && !needAllProviderValues) {
                final DataProvider dataProvider =
                    mProviderManager.getDataProvider(documentPosition, mProviderName, commandFactory.getCommandList(),
                        getPartAtPosition(documentPosition));
                if (dataProvider != null) {
                    mProviderManager.removeProvider(mProviderName, dataProvider);
                }
            }
            if (isValue() && (needAllProviderValues || prevProvider != null)) {
                final DataProvider restored =
                        commandFactory.createWithProvider(documentPosition, font, getPreviousProviderParent(), prevProvider, null, prevProviderName,
                                VariableName.newDataProviderName(mProviderName), CommandWith.Foreach.NONE, true);
                mProviderManager.addDataProvider(mProviderName, restored);
            }
        }

        /**
         * Unwraps one IWrappedDataProvider layer so the restored binding points at the underlying
         * provider, not at the wrapper.
         */
        DataProvider getPreviousProvider() {
            if (mPreviousValue == null) {
                return null;
            }
            DataProvider provider = mPreviousValue.getProvider();
            if (provider instanceof IWrappedDataProvider) {
                provider = ((IWrappedDataProvider) provider).getProvider();
            }
            return provider;
        }

        /**
         * A CommandWith carries its own parent provider, which is preferred over the parent
         * recorded in the parse result.
         */
        DataProvider getPreviousProviderParent() {
            if (mPreviousValue == null) {
                return null;
            }
            DataProvider provider = mPreviousValue.getProvider();
            if (provider instanceof CommandWith) {
                return ((CommandWith) provider).getParentProvider();
            }
            return mPreviousValue.getParent();
        }

        public DataProviderManager getProviderManager() {
            return mProviderManager;
        }
        
        /**
         * Keeps the keep flag but zeroes the element count outside all-values mode. For example,
         * FINISH_FOREACH_NEXT (2, keep) becomes (0, keep) when commands are not inserted and the
         * name is not a header provider.
         */
        protected FinishResult getFinishResult(FinishResult result, CommandFactory commandFactory) {
            result = new FinishResult(needAllProviderValues(commandFactory)?result.getElementsAdded():0, result.isKeepCondition());
            return result;
        }
    }

    /**
     * WITH block. mTemporaryCommands captures the factory's temporary mode at creation, set by
     * createUsesWithCondition, so that closing the block can reproduce that mode.
     */
    private static class WithCondition extends ProviderCondition {

        private boolean mTemporaryCommands;

        public WithCondition(final DataProviderManager providerManager, final boolean value, final String label,
                             final boolean nested, final int lineNumber, final String displayInfo, final Document document) {
            super(providerManager, value, label, nested, lineNumber, displayInfo, document);
        }

        @Override
        FinishResult finish(final int documentPosition, final CommandFactory commandFactory, final FontData font) {
            // A false condition (a skipped block) restores nothing and adds no command.
            if (isValue()) {
                final boolean oldInTemporaryCommands = commandFactory.isInTemporaryCommands();
                // Temporary mode is only switched on here, never off. The finally block puts back
                // whatever mode was active before, even when restoring throws.
                if (mTemporaryCommands) {
                    commandFactory.setInTemporaryCommands(mTemporaryCommands);
                }
                try {
                    restoreProvider(documentPosition, commandFactory, font);
                    return getFinishResult(FINISH_WITH_END, commandFactory);
                } finally {
                    commandFactory.setInTemporaryCommands(oldInTemporaryCommands);
                }
            }
            return FINISH_NORMAL_END;
        }

        public void setTemporaryCommands(final boolean value) {
            mTemporaryCommands = value;
        }
    }

    /**
     * The WithConditions created for one uses definition when mUsesBeforeDocumentDefaults is
     * false. They are not on the condition stack; State.closeUses finishes them instead. finish
     * sums the element counts, own provider first, then aliases in the order they were added.
     */
    private static class UsesInfo {

        private WithCondition mOwnProviderCondition;

        private List<WithCondition> mWithAliasesConditions;

        /**
         * Returns the total number of commands added by all the with restorations, so the caller
         * can shift its document position by that amount.
         */
        int finish(final int documentPosition, final CommandFactory commandFactory, final FontData font) {
            int result = 0;
            if (mOwnProviderCondition != null) {
                result += mOwnProviderCondition.finish(documentPosition, commandFactory, font).getElementsAdded();
            }
            if (mWithAliasesConditions != null) {
                for (final WithCondition withCondition : mWithAliasesConditions) {
                    result += withCondition.finish(documentPosition, commandFactory, font).getElementsAdded();
                }
            }
            return result;
        }

        public void setOwnProviderCondition(final WithCondition ownProviderCondition) {
            this.mOwnProviderCondition = ownProviderCondition;
        }

        public void addWithAliasCondition(final WithCondition condition) {
            if (mWithAliasesConditions == null) {
                mWithAliasesConditions = new ArrayList<WithCondition>();
            }
            mWithAliasesConditions.add(condition);
        }
    }

    /**
     * Per-script record collected by State.addScript and closed through closeScript. finish
     * returns the elements added by its condition, or 0 when none is set.
     */
    private static class ScriptInfo {

        private WithCondition mScriptCondition;

        int finish(final int documentPosition, final CommandFactory commandFactory, final FontData font) {
            int result = 0;
            if (mScriptCondition != null) {
                result += mScriptCondition.finish(documentPosition, commandFactory, font).getElementsAdded();
            }
            return result;
        }
    }

    /**
     * FOREACH loop. mEnforceWith (from foreachAsWith) makes the with providers use Foreach.NONE
     * instead of START or CONTINUATION. mWithVariable names the source provider used to build item
     * expressions, mAsVariable is the loop variable, mLoopCounter is the index of the next item,
     * and mParseResult is the resolved source.
     */
    private static class ForeachCondition extends ProviderCondition {
        private final boolean mEnforceWith;

        private VariableName mWithVariable;

        private VariableName mAsVariable;

        private int mLoopCounter;

        private ParseResult mParseResult;

        public ForeachCondition(final boolean enforceWith, final DataProviderManager providerManager,
            final boolean value, final String label, final boolean nested, final int lineNumber,
            final String displayInfo, final Document document) {
            super(providerManager, value, label, nested, lineNumber, displayInfo, document);
            mEnforceWith = enforceWith;
        }

        /**
         * Each call binds one item and advances the counter. For a children result the item is
         * child mLoopCounter of the provider. Otherwise index 0 is the provider itself and later
         * items are same-named instances on its parent. Running past the end throws
         * IndexOutOfBoundsException, which yields next == null and ends the loop. Example: three
         * children bind at counters 0, 1 and 2, and the fourth call's get(3) fails and restores
         * the previous binding.
         */
        @Override
        FinishResult finish(int documentPosition, final CommandFactory commandFactory, final FontData font) {
            DataProvider next;
            DataProvider parent;
            if (mParseResult != null) {
                try {
                    DataProvider provider = mParseResult.getProvider();
                    if (mParseResult.isChildren()) {
                    	parent = provider;
                        next = parent.get(mLoopCounter);
                    }
                    else {
                	if (mLoopCounter == 0) {
                	    next = provider;
                	}
                	else {
                	    next = mParseResult.getParent().get(provider.getName(), mLoopCounter);
                	}
                        parent = mParseResult.getParent();
                    }
                } catch (IndexOutOfBoundsException e) {
                    next = null;
                    parent = null;
                }
            } else {
                next = null;
                parent = null;
            }
            if (next != null && isValue()) {

                // On the first item the source is probed again. If that probe fails, the condition
                // turns false and nothing is bound, so the body is skipped.
                if (mLoopCounter == 0) {
                    try {
                        if (mParseResult.isChildren() ) {
                            mParseResult.getProvider().get(0);
                        }
                        else {
                            mParseResult.getParent().get(mParseResult.getProvider().getName(), mLoopCounter);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        setValue(false);
                        return FINISH_NORMAL_END;
                    }
                }
                // Expression the item's with provider records. With source name "orders" and
                // counter 2 it is "orders.get(2)" for children or "orders.instance(2)" for
                // instances.
                String function = (mParseResult.isChildren() ? ".get(" : ".instance(");
                final String with = mWithVariable.getName() + function + mLoopCounter + ")";
                FinishResult result = getFinishResult(FINISH_FOREACH_FIRST, commandFactory);
                // From the second item on, a with provider for the previous provider is emitted
                // under the loop variable first: START when the counter is 1 and CONTINUATION
                // after that, or NONE when enforced. That gives two elements. In all-values mode
                // the position moves by one so the item's own command lands after the one just
                // inserted.
                if (mLoopCounter > 0) {
                    commandFactory.createWithProvider(documentPosition, font, getPreviousProviderParent(), getPreviousProvider(), null, null,
                            mAsVariable, mEnforceWith ? CommandWith.Foreach.NONE : (mLoopCounter == 1
                                    ? CommandWith.Foreach.START : CommandWith.Foreach.CONTINUATION), isValue());
                    if (isValue()) {
                        result = getFinishResult(FINISH_FOREACH_NEXT, commandFactory);
                        if (needAllProviderValues(commandFactory)) {
                            ++documentPosition;
                        }
                    }
                    else {
                        result = FINISH_NORMAL_END;
                    }
                }
                // Item binding. Its Foreach mode is START for the first item and CONTINUATION
                // afterwards, or NONE when mEnforceWith is set; the counter-1 check above and the
                // counter-0 check here mark the same transition.
                final DataProvider provider = commandFactory.createWithProvider(documentPosition, font, parent, next,
                    VariableName.newDataProviderName(with), VariableName.newDataProviderName(next.getName()), mAsVariable, mEnforceWith ? CommandWith.Foreach.NONE : (mLoopCounter == 0
                                ? CommandWith.Foreach.START : CommandWith.Foreach.CONTINUATION), isValue());
                final DataProviderManager manager = getProviderManager();
                final String name = getProviderName();
                // Outside all-values mode the current binding of the loop name is removed first,
                // so the manager keeps a single entry for it. In all-values mode earlier bindings
                // are left in the manager.
                if (!needAllProviderValues(commandFactory)) {
                    final DataProvider previousProvider =
                        manager.getDataProvider(documentPosition, name, commandFactory.getCommandList(),
                            getPartAtPosition(documentPosition));
                    if (previousProvider != null) {
                        manager.removeProvider(name, previousProvider);
                    }
                }
                manager.addDataProvider(name, provider);
                // Incremented after binding, so isSecondaryLoopPass (counter > 1) turns true once
                // the second item is bound.
                mLoopCounter++;
                return result;
            }
            // Loop end or an empty source. The previous binding is restored and the value set to
            // false, so closeIfSection does not jump back to the label and pops the condition.
            restoreProvider(documentPosition, commandFactory, font);
            final FinishResult result =isValue() ? getFinishResult(FINISH_WITH_END, commandFactory) : FINISH_NORMAL_END;
            setValue(false);
            return result;
        }

        /**
         * The parameter order differs from the caller's names: startForeachSection passes the
         * source provider as withVariable and the loop variable as asVariable. setProviderName
         * runs first so the previous binding of the loop name is captured before any item is
         * added.
         */
        public void setDataProvider(final int documentPosition, final VariableName withVariable, final VariableName asVariable, final String name,
            final ParseResult parseResult) {
            setProviderName(documentPosition, name);
            mAsVariable = asVariable;
            mWithVariable = withVariable;
            mParseResult = parseResult;
        }

        @Override
        public boolean isSecondaryLoopPass() {
            if (mLoopCounter > 1) {
                return true;
            }
            return false;
        }
    }

    /**
     * Snapshot of a State's condition, left operand and nested stack, taken by storeConditions and
     * put back by restoreConditions.
     */
    private static class StateConditions {
        private final Condition mCondition;

        private final Boolean mLeftCondition;

        private final Stack<Condition> mNested;

        public StateConditions(final Condition condition, final Boolean leftCondition, final Stack<Condition> nested) {
            mCondition = condition;
            mLeftCondition = leftCondition;
            mNested = nested;
        }
    }

    /**
     * The state wrapping a level (document, child models). Its condition flags
     * handle IF and WHILE loops.
     */
    private class State {

        /**
         * Innermost open block of this level. Null means no block is open and input is processed.
         */
        Condition mCondition = null;

        /**
         * Value the condition had before the latest andCondition, used by orCondition to group the
         * operands. It is reset whenever a new section starts.
         */
        Boolean mLeftCondition = null;

        /**
         * Enclosing conditions, with the top being the direct outer one. It is not final because
         * storeConditions swaps in another State's stack by reference.
         */
        private Stack<Condition> mNested;

        private final DocumentContent mContent;

        private final int mLevelType;

        /**
         * Non-null only while this State uses another State's conditions. It holds this State's
         * own conditions until restoreConditions.
         */
        private StateConditions mStoredConditions;

        private List<UsesInfo> mUses;

        private List<ScriptInfo> mScripts;

        /**
         * Line number of the last WHILE closed in this level, or -1 when none has been.
         * WhileCondition and isSecondaryLoopPass compare against it.
         */
        private int mLastWhileEnd = -1;

        /**
         * Create a new instance.
         *
         * @param content The document content for the level.
         * @param nestedIfs If nested IF conditions are used instead of combined
         *            AND,OR operations.
         */
        State(final DocumentContent content, final boolean nestedIfs) {
            this(content, LEVEL_TYPE_OTHER);
        }

        /**
         * Create a new instance.
         *
         * @param content The document content for the level.
         * @param levelType The type of the level.
         */
        State(final DocumentContent content, final int levelType) {
            mContent = content;
            mNested = new Stack<Condition>();
            mLevelType = levelType;
        }

        /**
         * Saves this State's own conditions only on the first call, so repeated borrowing still
         * restores the originals. The borrowed Stack is the same object, so pushes and pops here
         * also change the other State.
         */
        void storeConditions(final State stateToUse) {
            if (mStoredConditions == null) {
                mStoredConditions = new StateConditions(mCondition, mLeftCondition, mNested);
            }
            mCondition = stateToUse.mCondition;
            mLeftCondition = stateToUse.mLeftCondition;
            mNested = stateToUse.mNested;
        }

        /**
         * Does nothing unless storeConditions ran before. After a restore a new borrow can be
         * stored again.
         */
        void restoreConditions() {
            if (mStoredConditions != null) {
                mCondition = mStoredConditions.mCondition;
                mLeftCondition = mStoredConditions.mLeftCondition;
                mNested = mStoredConditions.mNested;
                mStoredConditions = null;
            }
        }

        /**
         * Check if input is ignored, e.g. because some IF evaluated to false.
         */
        boolean isIgnoreInput() {
            // An empty level, with no open condition, never ignores input.
            return (mCondition == null ? false : !mCondition.isValue());
        }

        private Condition createCondition(final CommandList commandList, final MTextCommand command, final boolean value,
                                          final String label, final boolean nested, final int lineNumber, final String displayInfo, final boolean foreachAsWith) {
            // The provider manager is used only by the WITH and FOREACH conditions. An ident not
            // covered below ends in a RuntimeException.
            final Document document = commandList.getDocument();
            final DataProviderManager dataProviderManager = commandList.getDataProviderManager();
            // command idents: if, while, with, foreach, case / case_default, switch
            switch (command.getIdent()) {
                case 42: {
                    return new IfCondition(value, label, nested, lineNumber, displayInfo, document);
                }
                case 128: {
                    return new WhileCondition(value, label, nested, lineNumber, displayInfo, document);
                }
                case 133: {
                    return new WithCondition(dataProviderManager, value, label, nested, lineNumber, displayInfo, document);
                }
                case 132: {
                    return new ForeachCondition(foreachAsWith, dataProviderManager, value, label, nested, lineNumber, displayInfo, document);
                }
                case 147:
                case 148: {
                    return new CaseCondition(lineNumber, value, displayInfo, document);
                }
                case 146: {
                    return new SwitchCondition(lineNumber, value, displayInfo, document);
                }
            }
            throw new RuntimeException("Unexpected condition type " + command);
        }

        Condition startConditionSection(final CommandList commandList, final MTextCommand command, final boolean value, final String label,
            final boolean nested, final String displayInfo) {
            return startConditionSection(commandList, command, value, label,nested, displayInfo, true);
        }
        
        /**
         * Inside an ignored block the new condition is forced false, so blocks nested in skipped
         * code stay skipped. The current condition is pushed only if it or the new one is nested;
         * otherwise it is replaced. So a non-nested IF opened on top of another non-nested IF
         * discards the first, and a single close returns to the outer one. The line number stored
         * is the current line minus one, that is, the line holding the command.
         */
        Condition startConditionSection(final CommandList commandList, final MTextCommand command, boolean value, final String label,
                final boolean nested, final String displayInfo, final boolean foreachAsWith) {
            if (isIgnoreInput()) {
                value = false;
            }
            if (mCondition != null && (mCondition.isNested() || nested)) {
                mNested.push(mCondition);
            }
            mCondition = createCondition(commandList, command, value, label, nested, mContent.getCurrentLineNumber() - 1, displayInfo, foreachAsWith);
            mLeftCondition = null;
            if (label != null) {
                // A FOREACH label marks the current line, while other labels mark the line just
                // read. closeIfSection later jumps to these labels to repeat the loop.
                if (MTextCommand.FOREACH.equals(command)) {
                    mContent.setCurrentLineLabel(label);
                }
                else {
                    mContent.setPreviousLineLabel(label);
                }
            }
            return mCondition;
        }

        /**
         * Closes the current condition section.
         */
        int closeIfSection(final int documentPosition, final CommandFactory commandFactory, final FontData font) throws IOException, MTextFormatException {
            FinishResult keep = null;
            if (mCondition != null) {
                // check if still inside foreach loop.
                keep = mCondition.finish(documentPosition, commandFactory, font);
                if (mCondition.getLabel() != null && mCondition.isValue()) {
                    try {
                        mContent.gotoLabel(mCondition.getLabel());
                    } catch (InfiniteGotoLoopException e) {
                        // The condition is popped before rethrowing, so the stack no longer holds
                        // the loop that caused the endless jump.
                        popCondition();
                        throw e;
                    }
                    if (keep.isKeepCondition()) {
                        return keep.getElementsAdded();
                    }
                }
            }
            popCondition();
            return (keep == null?0:keep.getElementsAdded());
        }

        /**
         * When the nested stack is empty the level ends up with no open condition.
         */
        private void popCondition() {
            if (!mNested.isEmpty()) {
                mCondition = mNested.pop();
            } else {
                mCondition = null;
            }
        }

        /**
         * Checks the innermost condition and then every enclosing one, innermost first. It also
         * reports a repeated pass when the current line is a WHILE command directly after the line
         * recorded in mLastWhileEnd, which covers a while line read again before its new condition
         * exists. The current line is read through the outer object, which means the current
         * State's content.
         */
        boolean isSecondaryLoopPass() {
            if (mCondition != null) {
                if (mCondition.isSecondaryLoopPass()) {
                    return true;
                }
                if (!mNested.isEmpty()) {
                    for (int i = mNested.size() - 1; i >= 0; i--) {
                        final Condition cond = mNested.get(i);
                        if (cond.isSecondaryLoopPass()) {
                            return true;
                        }
                    }
                }
            }
            if (mLastWhileEnd > -1 && MTextCommand.WHILE.equals(MTextCommand.getCommand(getCurrentLine()))
                && mLastWhileEnd == getCurrentLineNumber() - 1) {
                return true;
            }
            return false;
        }

        /**
         * Loops (labelled conditions) ignore else. When the direct outer condition is false the
         * value is left alone. Otherwise an inner IF already forced false by the outer block would
         * flip to true and process lines inside a skipped block.
         */
        void startElseSection() {
            if (mCondition != null && mCondition.getLabel() == null) {
                if (!mNested.isEmpty()) {
                    final Condition outer = mNested.peek();
                    if (!outer.isValue()) {
                        /*
                         * else should keep condition if outer condition is not
                         * true
                         */
                        return;
                    }
                }
                mCondition.setValue(!mCondition.isValue());
            }
        }

        /**
         * Drops the unlabelled blocks down to the innermost loop, then closes that loop like its
         * end line, jumping back to its label if it is still true. The null factory and font are
         * only passed on to finish.
         */
        void continueWhileSection() throws IOException {
            while (mCondition != null && mCondition.getLabel() == null) {
                popCondition();
            }
            closeIfSection(0, null, null);
        }

        /**
         * Defines condition up to a .endwhile.
         */
        void breakWhileSection() {
            // Sets the current condition false. If the current block is not itself the loop, the
            // enclosing conditions are also set false from the innermost outward, up to and
            // including the first labelled one. Example: while > if > if, where all three become
            // false, so closing the while later does not jump back.
            if (mCondition != null) {
                if (mCondition.getLabel() == null) {
                    mCondition.setValue(false);
                    Condition tmpCondition = null;
                    if (!mNested.isEmpty()) {
                        for (int i = mNested.size(); i > 0; i--) {
                            tmpCondition = mNested.get(i - 1);
                            tmpCondition.setValue(false);
                            if (tmpCondition.getLabel() != null) {
                                break;
                            }
                        }
                    }
                } else {
                    mCondition.setValue(false);
                }
            }
        }

        /**
         * With an open unlabelled condition the result is value OR current, then AND the saved
         * left operand if an AND came before. Example: A and B or C: andCondition stores left = A
         * and value A&&B; orCondition gives (C || A&&B) && A, which equals A && (B || C). With no
         * open condition, or a loop on top, it opens a new IF instead.
         */
        void orCondition(final CommandList commandList, final boolean value) {
            if (mCondition != null && mCondition.getLabel() == null) {
                boolean result = value || mCondition.isValue();
                if (mLeftCondition != null) {
                    result = result && mLeftCondition.booleanValue();
                }
                mCondition.setValue(result);
            } else {
                startConditionSection(commandList, MTextCommand.IF, value, null, false, null);
            }

        }

        /**
         * Keeps the value before the AND so a following orCondition can apply it as the left
         * operand.
         */
        void andCondition(final CommandList commandList, final boolean value) {
            if (mCondition != null && mCondition.getLabel() == null) {
                mLeftCondition = Boolean.valueOf(mCondition.isValue());
                mCondition.setValue(value && mCondition.isValue());
            } else {
                startConditionSection(commandList, MTextCommand.IF, value, null, false, null);
            }

        }

        /**
         * Returns the content.
         *
         * @return The content.
         */
        DocumentContent getContent() {
            return mContent;
        }

        int getLevelType() {
            return mLevelType;
        }

        /**
         * Returns the level to its start with no open blocks. Content rewinds first, then every
         * condition is dropped.
         */
        void rewind() throws IOException {
            getContent().rewind();
            mCondition = null;
            mLeftCondition = null;
            mNested.clear();
        }

        void rewindConditions(final int lineNumber) {
            mLeftCondition = null;
            while (mCondition != null && mCondition.getLineNumber() >= lineNumber) {
                if (mNested.isEmpty()) {
                    mCondition = null;
                }
                else {
                    mCondition = mNested.pop();
                }
            }
            
        }

        void addUses(final UsesInfo uses) {
            if (mUses == null) {
                mUses = new ArrayList<UsesInfo>();
            }
            mUses.add(uses);
        }

        /**
         * Finishes the uses records in the order they were added and returns the total commands
         * added. The list is kept after this call.
         */
        int closeUses(final int documentPosition, final CommandFactory commandFactory, final FontData font) {
            int result = 0;
            if (mUses != null) {
                for (final UsesInfo uses : mUses) {
                    result += uses.finish(documentPosition, commandFactory, font);
                }
            }
            return result;
        }
        
        void addScript(final ScriptInfo script) {
            if (mScripts == null) {
                mScripts = new ArrayList<ScriptInfo>();
            }
            mScripts.add(script);
        }

        /**
         * Same as closeUses for the script records added through addScript.
         */
        int closeScript(final int documentPosition, final CommandFactory commandFactory, final FontData font) {
            int result = 0;
            if (mScripts != null) {
                for (final ScriptInfo script : mScripts) {
                    result += script.finish(documentPosition, commandFactory, font);
                }
            }
            return result;
        }

        /**
         * Counts open blocks in this level. Example: a current condition with two enclosing ones
         * gives 3.
         */
        public int getNestingLevel() {
            int result = mNested.size();
            if (mCondition != null) {
                ++result;
            }
            return result;
        }

        @Override
        public String toString() {
            final StringBuffer result = new StringBuffer();
            result.append("Condition = ");
            result.append(mCondition);
            result.append("\r\n");
            result.append("Content:");
            result.append("\r\n");
            result.append(mContent);
            return result.toString();
        }
    }

    boolean isIgnoreInput() {
        return mCurrentState.isIgnoreInput();
    }

    /**
     * The condition is read before the new one starts, so the check looks at the block directly
     * around the new IF. An IF placed straight inside a SWITCH before any CASE throws
     * CASE_EXPECTED.
     */
    void startIfSection(final boolean value, final boolean nested, final String displayInfo) {
        final Condition condition = mCurrentState.mCondition;
        mCurrentState.startConditionSection(mCommandList, MTextCommand.IF, value, null, nested, displayInfo);
        checkNotInsideSwitch(condition);
    }

    /**
     * The SWITCH itself is nested and always true. Its cases are tested against the value set
     * here.
     */
    void startSwitchSection(final String value, final String displayInfo) {
        final SwitchCondition condition = (SwitchCondition) mCurrentState.startConditionSection(mCommandList, MTextCommand.SWITCH, true, null, true, displayInfo);
        condition.setSwitchValue(value);
    }

    void checkNotInsideSwitch(final Condition condition) throws MTextFormatException {
        if (condition instanceof SwitchCondition) {
            throw new MTextFormatException(MTextFormattingErrorType.CASE_EXPECTED, "Command .CASE or .CASE_DEFAULT was expected after .SWITCH.", Localizator.getMessage("CASE_EXPECTED"));
        }
    }

    void startCaseSection(final String[] value, final String displayInfo) throws MTextFormatException {
        // Closes a preceding CASE so the SWITCH is the current condition again before matching.
        closeCase();
        if (!(mCurrentState.mCondition instanceof SwitchCondition)) {
            throw new MTextFormatException(MTextFormattingErrorType.CASE_WITHOUT_SWITCH, "Command .CASE found without corresponding .SWITCH", Localizator.getMessage("CASE_WITHOUT_SWITCH"));
        }
        final SwitchCondition condition = (SwitchCondition) mCurrentState.mCondition;
        final CaseCondition caseCond = (CaseCondition) mCurrentState.startConditionSection(mCommandList, MTextCommand.CASE, condition.match(value), null, true, displayInfo);
        caseCond.setCaseValue(value);
    }

    /**
     * CaseCondition.finish ignores its arguments and has no label, so the zero position and null
     * factory and font are enough to pop it.
     */
    private void closeCase() {
        if (mCurrentState.mCondition instanceof CaseCondition) {
            try {
                mCurrentState.closeIfSection(0, null, null);
            } catch (IOException e) {
                // only for loops relevant, is not expected here
            }
        }
    }

    void startCaseDefaultSection(final String displayInfo) {
        closeCase();
        if (!(mCurrentState.mCondition instanceof SwitchCondition)) {
            throw new MTextFormatException(MTextFormattingErrorType.CASE_WITHOUT_SWITCH, "Command .CASE_DEFAULT found without corresponding .SWITCH", Localizator.getMessage("CASE_DEFAULT_WITHOUT_SWITCH"));
        }
        final SwitchCondition condition = (SwitchCondition) mCurrentState.mCondition;
        mCurrentState.startConditionSection(mCommandList, MTextCommand.CASE_DEFAULT, condition.evaluateDefaultCase(), null, true, displayInfo);
    }

    /**
     * Label built from the line number, for example ".while12". closeIfSection jumps to it while
     * the loop is still true.
     */
    void startWhileSection(final boolean value, final String displayInfo) {
        final Condition condition = mCurrentState.mCondition;
        final String label = ".while" + getCurrentContent().getCurrentLineNumber();
        mCurrentState.startConditionSection(mCommandList, MTextCommand.WHILE, value, label, true, displayInfo);
        checkNotInsideSwitch(condition);
    }

    void startElseSection() {
        mCurrentState.startElseSection();
    }

    /**
     * Returns the amount of elements added by command
     * execution (besides the condition handling). This may be the number of
     * commands added to the document by the condition. This is important for
     * loops to know when the next condition iteration is reached.
     */
    int closeIfSection(final int documentPosition, final CommandFactory commandFactory, final FontData font) throws IOException, MTextFormatException {
        // An open CASE is closed first, so one end command after the last case closes both that
        // case and its SWITCH.
        closeCase();
        final int res = mCurrentState.closeIfSection(documentPosition, commandFactory, font);
        return res;
    }

    /**
     * Check if a .while or .foreach loop is executed a second time.
     */
    boolean isSecondaryLoopPass() {
        return mCurrentState.isSecondaryLoopPass();
    }

    void continueWhileSection() throws IOException {
        mCurrentState.continueWhileSection();
    }

    void breakWhileSection() {
        mCurrentState.breakWhileSection();
    }

    /**
     * In an ignored block the provider is not looked up, so a missing provider does not throw, but
     * a condition is still opened so the matching end closes it. Its value is forced false there
     * by startConditionSection. Returns 1 only when a with command was inserted in all-values
     * mode.
     */
    int startWithSection(final int documentPosition, final CommandFactory commandFactory, final FontData font, final VariableName providerName, final VariableName loopVariable, final String displayInfo)
            throws MTextFormatException {
        final DataProviderManager manager = mCommandList.getDataProviderManager();
        final ParseResult data;
        if (!isIgnoreInput()) {
            data = checkProviderExists(documentPosition, providerName, manager);
        } else {
            data = null;
        }
        final WithCondition condition = (WithCondition) mCurrentState.startConditionSection(mCommandList, MTextCommand.WITH, true, null, true, displayInfo);
        if (data != null) {
            return addWithProvider(documentPosition, commandFactory, font, providerName, loopVariable, manager, data, condition);
        }
        return 0;
    }

    private ParseResult checkProviderExists(final int documentPosition, final VariableName providerName, final DataProviderManager manager)
        throws MTextFormatException {
        final ParseResult data = manager.getDataProviderParseResult(documentPosition, providerName.getName(), mCommandList, getPartAtPosition(documentPosition));
        if (data == null || data.getProvider() == null) {
            throw dataProviderNotFound(providerName);
        }
        return data;
    }

    /**
     * Sets the condition's name first so the earlier binding is captured for finish. It then
     * creates the with provider, which emits a command only when input is not ignored, and rebinds
     * the name. Outside all-values mode the earlier provider is removed before the new one is
     * added.
     */
    private int addWithProvider(final int documentPosition, final CommandFactory commandFactory, final FontData font, final VariableName providerName,
        final VariableName loopVariable, final DataProviderManager manager, final ParseResult data, final WithCondition condition) {
        final String name = loopVariable.getName();
        condition.setProviderName(documentPosition, name);
        final DataProvider provider = commandFactory.createWithProvider(documentPosition, font, data.getParent(), data.getProvider(), providerName, providerName,
            loopVariable, CommandWith.Foreach.NONE, !isIgnoreInput());
        final boolean needAllProviderValues = ProviderCondition.needAllProviderValues(commandFactory, name);
        if (!needAllProviderValues) {
            final DataProvider previousProvider = condition.getPreviousProvider();
            if (previousProvider != null) {
                manager.removeProvider(name, previousProvider);
            }
        }
        manager.addDataProvider(name, provider);
        return (needAllProviderValues && !isIgnoreInput())?1:0;
    }

    /**
     * Only when mUsesBeforeDocumentDefaults is false is a WithCondition created; it is not pushed
     * on the condition stack but stored in usesInfo for closeUses. Otherwise the provider is bound
     * directly: as itself for the own provider, or through a WithAliasDataProvider for an alias.
     * In that case 0 is returned. The finally block leaves temporary mode off on every exit.
     */
    private int createUsesWithCondition(final int documentPosition, final CommandFactory commandFactory, final FontData font,
        final VariableName providerName, final VariableName loopVariable, final UsesInfo usesInfo, final boolean ownProvider, boolean permanent) throws MTextFormatException {
        // && binds before ||, so the mode is on when (below the root and not in a resolved
        // include) or when the binding is not permanent.
        commandFactory.setInTemporaryCommands(!isFirstLevel() && LEVEL_TYPE_INCLUDE_RESOLVED_DOCUMENT != mCurrentState.mLevelType || !permanent);
        try {
        final DataProviderManager manager = mCommandList.getDataProviderManager();
        final ParseResult data = checkProviderExists(documentPosition, providerName, manager);
        if (!mUsesBeforeDocumentDefaults) {
            final WithCondition condition = (WithCondition) mCurrentState.createCondition(mCommandList, MTextCommand.WITH, true, null, true, 0, "", true);
            condition.setTemporaryCommands(commandFactory.isInTemporaryCommands());
            if (ownProvider) {
                usesInfo.setOwnProviderCondition(condition);
            }
            else {
                usesInfo.addWithAliasCondition(condition);
            }
            return addWithProvider(documentPosition, commandFactory, font, providerName, loopVariable, manager, data, condition);
        }
        if (ownProvider) {
            manager.addDataProvider(loopVariable.getName(), data.getProvider());
        }
        else {
            final WithAliasDataProvider provider = createAliasDataProvider(providerName, loopVariable, data);
            manager.addDataProvider(loopVariable.getName(), provider);
        }
        return 0;
        }
        finally {
            commandFactory.setInTemporaryCommands(false);
        }
    }

    private WithAliasDataProvider createAliasDataProvider(final VariableName providerName, final VariableName loopVariable, final ParseResult data) {
        return new WithAliasDataProvider(providerName, loopVariable, data.getParent(), data.getProvider());
    }

    /**
     * Unless the instance is REQUIRED, it looks for an existing provider under the alias. Inside
     * an inserted model with a non-OPTIONAL instance the lookup is skipped, so a provider is
     * always created, placed at the model's start position and marked permanent. Aliases are then
     * bound in order. Each one is placed at documentPosition plus the commands already added, so
     * with counts 1 and 1 the second alias sits at documentPosition + 1. Returns the total
     * commands added.
     */
    int startUsesSection(final int documentPosition, final CommandFactory commandFactory, final AbstractDocumentBuilderState builderState, final UsesDef usesDef, final IResourceProvider resourceProvider)
            throws MTextFormatException {
        final UsesInfo usesInfo = new UsesInfo();
        final FontData font = (builderState == null ? null : builderState.getCurrentFont());
        int result = 0;
        final DataProviderManager manager = mCommandList.getDataProviderManager();
        final Document document = commandFactory.getDocument();
        if (usesDef.getInstance() != UsesInstance.REQUIRED) {
            ParseResult data = null;
            int usesProviderWithPos = checkModelInserted(document, documentPosition);
            if ((usesDef.getInstance() == UsesInstance.OPTIONAL) || (usesProviderWithPos == -1)) {
                data = manager.getDataProviderParseResult(documentPosition, usesDef.getAlias().getName(), mCommandList, getPartAtPosition(documentPosition));
            }
            if (data == null) {
                final VariableName providerName = createUsesProvider(usesDef, resourceProvider, document);
                boolean withPermanent = (usesProviderWithPos != -1);
                if (usesProviderWithPos == -1) {
                    usesProviderWithPos = documentPosition;
                }
                result += createUsesWithCondition(usesProviderWithPos, commandFactory, font, providerName, usesDef.getAlias(), usesInfo, true, withPermanent);
            }
        }
        final List<WithAlias> withAliases = usesDef.getWithAliases();
        if (withAliases !=  null) {
            int inc = 0;
            for (final WithAlias alias : withAliases) {
                inc += createUsesWithCondition(documentPosition + inc, commandFactory, font, alias.getProvider(), alias.getAlias(), usesInfo, false, (LEVEL_TYPE_INCLUDE_RESOLVED_DOCUMENT == mCurrentState.mLevelType));
            }
            result += inc;
            // In a resolved include the aliases are removed from the definition after binding, so
            // any later pass over the same definition finds none.
            if (LEVEL_TYPE_INCLUDE_RESOLVED_DOCUMENT == mCurrentState.mLevelType) {
                withAliases.clear();
            }
        }
        mCurrentState.addUses(usesInfo);
        // At the root with defaults-before-document, the definition is stored on the document, and
        // only when commands are inserted. Otherwise a uses command is emitted and counted when
        // inserting.
        if (isFirstLevel() && mUsesBeforeDocumentDefaults) {
            if (commandFactory.isInsertCommands()) {
                document.addUsesDef(usesDef);
            }
        } else {
            checkInParagraph(commandFactory, builderState);
            commandFactory.createUsesCommand(documentPosition, font, usesDef);
            if (commandFactory.isInsertCommands()) {
                ++result;
            }
        }
        return result;
    }

    private void checkInParagraph(final CommandFactory commandFactory, final AbstractDocumentBuilderState builderState) {
        // getCurrentParagraph is called before the uses or script command is created, and only
        // when commands are inserted and a builder state exists.
        if (builderState != null && commandFactory.isInsertCommands()) {
            builderState.getCurrentParagraph();
        }
    }

    /**
     * Returns the start of the first listed model span containing the position, with both ends
     * inclusive, or -1. Example: span (40, 55) and position 47 give 40. Indexes beyond the current
     * list are ignored.
     */
    private int checkModelInserted(final Document document, final int documentPosition) {
        if (mInsertedModelIndexes == null) {
            return -1;
        }
        final List currentModels = document.getModelPositions(false);
        for (int i = 0; i < mInsertedModelIndexes.length; i++) {
            final int index = mInsertedModelIndexes[i];
            if (index > -1) {
                if (index < currentModels.size()) {
                    final Point pos = (Point) currentModels.get(index);
                    if (documentPosition >= pos.getX() && documentPosition <= pos.getY()) {
                        return pos.getX();
                    }
                }
            }
        }
        return -1;
    }

    private VariableName createUsesProvider(final UsesDef usesDef, final IResourceProvider resourceProvider, final Document document) {
        DataModelNode dataModelNode;
        try {
            // Load failures of either kind become MTextFormatResourceNotFoundException carrying
            // the model resource name.
            dataModelNode = new DataProviderType(usesDef.getModelResourceName(), usesDef.getModelPath(), usesDef.getInstance()).load(document.getBase(), resourceProvider);
        } catch (final ProviderException e) {
            throw new MTextFormatResourceNotFoundException(e.getMessage(), e.getLocalizedMessage(), usesDef.getModelResourceName());
        } catch (final IOException e) {
            throw new MTextFormatResourceNotFoundException(e.getMessage(), e.getLocalizedMessage(), usesDef.getModelResourceName());
        }
        DataProvider instance = DataModelNodeInstance.createFrom(dataModelNode, null);
        if (instance instanceof RenamableDataProvider) {
            // The instance takes the alias name without a leading "$", so "$customer" becomes
            // "customer".
            String name = usesDef.getAlias().getName();
            if (name.startsWith("$")) {
                name = name.substring("$".length());
            }
            ((RenamableDataProvider) instance).setName(name);
        }
        if (instance instanceof DataModelNodeInstance) {
            try {
                ((DataModelNodeInstance) instance).computeAll(getDataProviderManager(), resourceProvider, document.getEmbeddedObjects());
            } catch (ScriptEvalException e) {
            }
        }
        // If an enclosing with binds the alias to a model node instance with a parent, a new
        // sibling instance is filled from the loaded one. The returned name addresses that
        // sibling, for example "<with expression>.instance(<idx>)", and nothing is added to the
        // document. Otherwise the instance is registered on the document under its own name.
        final CommandWith previousWith = mCommandList.getCurrentWithProviders().get(usesDef.getAlias());
        if (previousWith != null) {
            DataProvider provider = CommandWith.unwrap(previousWith.getProvider());
            if (provider instanceof DataModelNodeInstance) {
                final DataModelNodeInstance parentInstance = ((DataModelNodeInstance) provider).getParent();
                if (parentInstance != null) {
                    final DataModelNode childDataModelNode = parentInstance.getNode().getChildByName(provider.getName());
                    if (childDataModelNode != null) {
                        final DataModelNodeInstance childInstance = parentInstance.createChildFromNode(childDataModelNode);
                        childInstance.loadFromProvider(instance);
                        final String idx = DataProviderManager.getInstanceIndex(childInstance, parentInstance);
                        return VariableName.newDataProviderName(previousWith.getWithExpression().getName() + ".instance(" + idx + ")");
                    }
                }
            }
        }
        document.addDataProvider(instance);
        return VariableName.newDataProviderName(instance.getName());
    }

    /**
     * Builds the exception without throwing it, so callers write throw dataProviderNotFound(...).
     */
    static MTextFormatException dataProviderNotFound(final VariableName provider) {
        return new MTextFormatException(MTextFormattingErrorType.DATA_PROVIDER_NOT_FOUND, MessageFormat.format("Data provider {0} not found.", provider.getName()), MessageFormat.format(Localizator
            .getMessage("PROVIDER_NOT_FOUND"), provider.getName()));
    }

    /**
     * The label is ".foreach" plus the current line. There is an iteration when the source
     * resolves and is either an instance, or a children list with at least one child, so an empty
     * list gives a false condition and the body is skipped. When iterating, finish runs at once to
     * bind the first item. Its element count is returned unless input is ignored.
     */
    int startForeachSection(final int documentPosition, final CommandFactory commandFactory, final FontData font, final VariableName providerName, final VariableName loopVariable,
                            final String displayInfo, final boolean foreachAsWith) {
        final Condition original = mCurrentState.mCondition;
        final String label = ".foreach" + getCurrentContent().getCurrentLineNumber();
        final DataProviderManager manager = mCommandList.getDataProviderManager();
        final ParseResult result = manager.getDataProviderParseResult(documentPosition, providerName.getName(), mCommandList, getPartAtPosition(documentPosition));
        final String name = loopVariable.getName();
        final boolean hasIteration = (result != null)&&(!result.isChildren() || result.getProvider().count() > 0);
        final ForeachCondition condition = (ForeachCondition) mCurrentState.startConditionSection(mCommandList, MTextCommand.FOREACH, hasIteration, label, true, displayInfo, foreachAsWith);
        condition.setDataProvider(documentPosition, providerName, loopVariable, name, result);
        if (hasIteration) {
            final FinishResult finishRes = condition.finish(documentPosition, commandFactory, font);
            checkNotInsideSwitch(original);
            return (!isIgnoreInput()?finishRes.getElementsAdded():0);
        }
        checkNotInsideSwitch(original);
        return 0;
    }

    /**
     * Iterates one provider per call, carrying position in the returned state. The first call
     * (state == null) resolves the source: index 0 is the provider itself, and a higher
     * initialIndex selects that same-named instance on the parent, throwing not found if it is out
     * of range. Each call binds the state's next provider to the loop variable, removing all
     * earlier bindings of it, advances the index and prefetches the following sibling. When none
     * remains, next becomes null.
     */
    SerialDataProviderState handleSerial(SerialDataProviderState state, final int documentPosition, final VariableName providerName, final VariableName loopVariable, final int initialIndex)
        throws MTextFormatException {
        final DataProviderManager manager = mCommandList.getDataProviderManager();
        if (state == null) {
            final String name = providerName.getName();
            final ParseResult result = manager.getDataProviderParseResult(documentPosition, name, mCommandList, getPartAtPosition(documentPosition));
            if (result == null) {
                throw dataProviderNotFound(providerName);
            }
            DataProvider provider;
            if (initialIndex == 0) {
                provider = result.getProvider();
            }
            else {
                try {
                    provider = result.getParent().get(result.getProvider().getName(), initialIndex);
                }
                catch (IndexOutOfBoundsException e) {
                    throw dataProviderNotFound(providerName);
                }
            }
            state = new SerialDataProviderState(result.getParent(), provider, mRootContent, initialIndex);
        }
        DataProvider next = state.getNext();
        final String loopVar = loopVariable.getName();
        manager.removeAll(loopVar);
        manager.addDataProvider(loopVar, next);
        state.setIndex(state.getIndex() + 1);
        try {
            if (next != null) {
                next = state.getParent().get(next.getName(), state.getIndex());
            }
        } catch (final IndexOutOfBoundsException ex) {
            next = null;
        }
        state.setNext(next);
        return state;
    }

    void andCondition(final boolean value) {
        mCurrentState.andCondition(mCommandList, value);
    }

    void orCondition(final boolean value) {
        mCurrentState.orCondition(mCommandList, value);
    }

    void nextLevel(final int documentOffset, final DocumentContent nextLevelContent) throws MTextFormatException {
        nextLevel(documentOffset, nextLevelContent, LEVEL_TYPE_OTHER);
    }
    
    int closeUses(final int documentPosition, final CommandFactory commandFactory, final FontData font) {
        return mCurrentState.closeUses(documentPosition, commandFactory, font);
    }

    int closeScript(final int documentPosition, final CommandFactory commandFactory, final FontData font) {
        return mCurrentState.closeScript(documentPosition, commandFactory, font);
    }

    /**
     * Returns false at the root level, where there is nothing to leave.
     */
    boolean prevLevel(final int documentOffset) {
        return prevLevel(documentOffset, false);
    }

    /**
     * With keepConditions the outer State borrows the inner level's conditions instead of closing
     * a command list level. Leaving a model or header level emits a model name system field with
     * the outer resource name, or "" when back at the root.
     */
    boolean prevLevel(final int documentOffset, boolean keepConditions) {
        if (!mStateStack.isEmpty()) {
            final State current = mCurrentState;
            mCurrentState = mStateStack.pop();
            if (keepConditions) {
                mCurrentState.storeConditions(current);
            } else {
                mCommandList.prevLevel(documentOffset);
            }
            if (LEVEL_TYPE_MODEL == current.mLevelType || LEVEL_TYPE_HEADER == current.mLevelType) {
                mCommandList.getCommandFactory().createModelNameSystemField(documentOffset, isFirstLevel() ? "" : mCurrentState.mContent.getResourceName());
            }
            return true;
        }
        return false;
    }

    void restoreConditions(final int documentOffset) {
        mCurrentState.restoreConditions();
    }

    void nextLevel(final int documentOffset, final DocumentContent nextLevelContent, final int levelType) throws MTextFormatException {
        nextLevel(documentOffset, nextLevelContent, levelType, false);
    }

    /**
     * With keepCondition the new level shares the current conditions through storeConditions;
     * otherwise the command list opens a new level. A model name field is emitted when entering a
     * model or when the level being left behind is a header.
     */
    void nextLevel(final int documentOffset, final DocumentContent nextLevelContent, final int levelType, final boolean keepCondition) throws MTextFormatException {
        if (mStateStack.size() > MAX_SIZE_OF_MODEL_CALL_STACK) {
            throw new InfiniteModelNestingException();
        }
        final State current = mCurrentState;
        mStateStack.push(mCurrentState);
        mCurrentState = new State(nextLevelContent, levelType);
        if (keepCondition) {
            mCurrentState.storeConditions(current);
        } else {
            mCommandList.nextLevel();
        }
        if (LEVEL_TYPE_MODEL == levelType || LEVEL_TYPE_HEADER == current.mLevelType) {
            mCommandList.getCommandFactory().createModelNameSystemField(documentOffset, mCurrentState.mContent.getResourceName());
        }
    }

    /**
     * Opens a variable scope in the command list without changing the State stack.
     * popLocalVariables closes it.
     */
    void pushLocalVariables() {
        mCommandList.nextLevel();
    }

    void popLocalVariables(final int documentOffset) {
        mCommandList.prevLevel(documentOffset);
    }

    boolean isFirstLevel() {
        return mStateStack.isEmpty();
    }

    /**
     * True only when exactly one enclosing level exists.
     */
    boolean isFirstModelLevel() {
        if (mStateStack.size() == 1) {
            return true;
        }
        return false;
    }

    int getCurrentLevel() {
        return mStateStack.size();
    }

    DocumentContent getCurrentContent() {
        return mCurrentState.getContent();
    }

    int getLevelType() {
        return mCurrentState.getLevelType();
    }

    /**
     * Leaves every sub level, closing one command list level each, and then rewinds the root
     * State.
     */
    void rewind(final int documentOffset) throws IOException {
        while (!mStateStack.isEmpty()) {
            mCurrentState = mStateStack.pop();
            mCommandList.prevLevel(documentOffset);
        }
        mCurrentState.rewind();
    }

    void rewindConditions(final int lineNumber) {
        mCurrentState.rewindConditions(lineNumber);
    }
    
    DocumentContent getRootContent() {
        return mRootContent;
    }

    /**
     * Innermost location first, then enclosing levels from the nearest outward. Line numbers are
     * shifted by the parent content's starting line, and a null current line is shown as "".
     */
    public ResourceLocation[] getStackTrace() {
        final ArrayList<ResourceLocation> result = new ArrayList<ResourceLocation>();
        DocumentContent content = getCurrentContent();
        int currentLineNumber = content.getCurrentLineNumber() + content.getParentContentStartingLineNr();
        result.add(new ResourceLocation(content.getResourceName(), getContentCurrentLine(content), currentLineNumber));
        for (int i = mStateStack.size()-1; i >= 0; i--) {
            final State state = mStateStack.get(i);
            content = state.getContent();
            currentLineNumber = content.getCurrentLineNumber() + content.getParentContentStartingLineNr();
            result.add(new ResourceLocation(content.getResourceName(), getContentCurrentLine(content), currentLineNumber));
        }
        return result.toArray(new ResourceLocation[result.size()]);
    }

    private String getContentCurrentLine(final DocumentContent content) {
        final String currentLine = content.getCurrentLine();
        return (currentLine == null ? "" : currentLine);
    }

    public int getCurrentLineNumber() {
        return getCurrentContent().getCurrentLineNumber();
    }

    public String getResourceName() {
        return getCurrentContent().getResourceName();
    }

    /**
     * Compound providers are resolved at the position and skipped when nothing applies there.
     */
    private ArrayList<IInternalDebugger.IVariableValue> getDataProviderTree(final int documentPosition) {
        final ArrayList<IInternalDebugger.IVariableValue> result = new ArrayList<IInternalDebugger.IVariableValue>();
        final DataProviderManager manager = mCommandList.getDataProviderManager();
        if (manager != null) {
            final RootDataProvider root = manager.getRoot();
            for (Iterator<DataProvider> it = root.iterator(); it.hasNext();) {
                DataProvider provider = it.next();
                if (provider instanceof CompoundDataProvider) {
                    provider = ((CompoundDataProvider) provider).getProvider(documentPosition, null);
                    if (provider == null) {
                        continue;
                    }
                }
                result.add(new DataProviderValue(root, provider));
            }
        }
        return result;
    }

    /**
     * The value is evaluated once, when the view is created; an evaluation failure shows as "".
     */
    private IInternalDebugger.IVariableValue createValue(final Field f, final String variableName) {
        String value;
        try {
            value = f.evaluate(mCommandList, variableName);
        } catch (final FieldEvaluationException e1) {
            value = "";
        }
        final String finalValue = value;
        return new IInternalDebugger.IVariableValue() {

            @Override
            public String getName() {
                return variableName;
            }

            @Override
            public String getFullName() {
                return variableName;
            }

            @Override
            public String getValue() {
                return finalValue;
            }

            @Override
            public boolean isSystemField() {
                return f instanceof SystemField;
            }

            @Override
            public List<IInternalDebugger.IVariableValue> getVariables() {
                return null;
            }

            @Override
            public boolean isDataProvider() {
                return false;
            }
        };
    }

    /**
     * Providers come first. Then, for each field last evaluated before the position, there is one
     * entry for its target variable and one for each additional target, all evaluated with the
     * same field.
     */
    public IInternalDebugger.IVariableValue[] getVariableValues(final int position) {
        final ArrayList<IInternalDebugger.IVariableValue> result = new ArrayList<IInternalDebugger.IVariableValue>();
        final ArrayList<Field> values = mCommandList.getLastValues(position);
        result.addAll(getDataProviderTree(position));
        for (int i = 0; i < values.size(); i++) {
            final Field f = values.get(i);
            result.add(createValue(f, f.changesVariable().toMTextString()));
            final VariableName[] additional = f.getAdditionalTargetVariables(mCommandList);
            for (int k = 0; k < additional.length; k++) {
                result.add(createValue(f, additional[k].toMTextString()));
            }
        }
        return result.toArray(new IInternalDebugger.IVariableValue[result.size()]);
    }

    public DataProviderManager getDataProviderManager() {
        return mCommandList.getDataProviderManager();
    }

    public String getCurrentLine() {
        return getCurrentContent().getCurrentLine();
    }

    @Override
    public String toString() {
        final StringBuffer result = new StringBuffer();
        result.append("Current: ");
        result.append(mCurrentState);
        result.append("\r\n");
        result.append("In stack: ");
        result.append("\r\n");
        for (final Iterator it = mStateStack.iterator(); it.hasNext();) {
            result.append(it.next());
            result.append("\r\n");
        }
        return result.toString();
    }

    /**
     * Stack iteration runs from the bottom, so output goes from the outermost level to the current
     * one, one line per open condition.
     */
    @Override
    public String getCurrentConditionInfo() {
        final StringBuffer result = new StringBuffer();
        if (!mStateStack.isEmpty()) {
            for (final Iterator<State> it = mStateStack.iterator(); it.hasNext();) {
                State next = it.next();
                getConditionDisplayInfo(result, next);
            }
        }
        getConditionDisplayInfo(result, mCurrentState);
        return result.toString();
    }

    /**
     * Within one State, enclosing conditions are listed outermost first and the current condition
     * last.
     */
    public void getConditionDisplayInfo(final StringBuffer result, final State next) {
        if (!next.mNested.isEmpty()) {
            for (final Iterator<Condition> it = next.mNested.iterator(); it.hasNext();) {
                Condition elem = it.next();
                getConditionDisplayInfo(result, elem);
            }
        }
        final Condition condition = next.mCondition;
        getConditionDisplayInfo(result, condition);
    }

    public void getConditionDisplayInfo(final StringBuffer result, final Condition condition) {
        if (condition != null) {
            result.append(condition.getDisplayInfo());
            result.append("\r\n");
        }
    }

    public void setUsesBeforeDocumentDefaults(final boolean usesBeforeDocumentDefaults) {
        mUsesBeforeDocumentDefaults = usesBeforeDocumentDefaults;
    }

    int getCurrentConditionNestingLevel() {
        return mCurrentState.getNestingLevel();
    }


    public Condition getCurrentCondition() {
        return mCurrentState.mCondition;
    }


    /**
     * Returns null when there is no command list or document, so lookups run without a part.
     */
    private AbstractDocumentPart getPartAtPosition(final int documentPosition) {
        if (mCommandList != null && mCommandList.getDocument() != null) {
            return mCommandList.getDocument().getPartAtPosition(documentPosition);
        }
        return null;
    }

    /**
     * Always looks the script variable up first. If it is unbound, a ScriptDataProvider is created
     * on the document; inside an inserted model it is bound at the model's start and marked
     * permanent. At the root the definition is stored on the document when inserting; below the
     * root a script command is emitted and counted when inserting.
     */
    public int startScriptSection(final int documentPosition, final CommandFactory commandFactory, final AbstractDocumentBuilderState builderState, final FontData font,
        final ScriptDef scriptDef, IResourceProvider resourceProvider) {
        final ScriptInfo scriptInfo = new ScriptInfo();
        int result = 0;
        final DataProviderManager manager = mCommandList.getDataProviderManager();
        final Document document = commandFactory.getDocument();
        ParseResult data = null;
        int scriptProviderPos = checkModelInserted(document, documentPosition);
        data = manager.getDataProviderParseResult(documentPosition, scriptDef.getScriptProviderVariable().getName(), mCommandList, getPartAtPosition(documentPosition));
        if (data == null) {
            final VariableName providerName = createScriptProvider(scriptDef, resourceProvider, document);
            boolean permanent = (scriptProviderPos != -1);
            if (scriptProviderPos == -1) {
                scriptProviderPos = documentPosition;
            }
            result += addScriptDataProvider(scriptProviderPos, commandFactory, providerName, scriptDef.getScriptProviderVariable(), scriptInfo, permanent);
        }
        mCurrentState.addScript(scriptInfo);
        if (isFirstLevel()) {
            if (commandFactory.isInsertCommands()) {
                document.addScriptDef(scriptDef);
            }
        } else {
            checkInParagraph(commandFactory, builderState);
            commandFactory.createScriptCommand(documentPosition, font, scriptDef);
            if (commandFactory.isInsertCommands()) {
                ++result;
            }
        }
        return result;
    }

    /**
     * The provider takes the variable name without a leading "$", and the returned name is
     * whatever the provider reports.
     */
    private VariableName createScriptProvider(final ScriptDef scriptDef, final IResourceProvider resourceProvider, final Document document) {
        String name = scriptDef.getScriptProviderVariable().getName();
        if (name.startsWith("$")) {
            name = name.substring("$".length());
        }
        DataProvider provider = new ScriptDataProvider(name, scriptDef);
        document.addDataProvider(provider);
        return VariableName.newDataProviderName(provider.getName());
    }

    /**
     * Temporary mode is on when (below the root and not in a resolved include) or when permanent.
     * The provider is bound directly under the variable, so 0 commands are added. The finally
     * block leaves temporary mode off.
     */
    private int addScriptDataProvider(final int documentPosition, final CommandFactory commandFactory, final VariableName providerName, final VariableName loopVariable,
        final ScriptInfo scriptInfo, boolean permanent) throws MTextFormatException {
        commandFactory.setInTemporaryCommands(!isFirstLevel() && LEVEL_TYPE_INCLUDE_RESOLVED_DOCUMENT != mCurrentState.mLevelType || permanent);
        try {
        final DataProviderManager manager = mCommandList.getDataProviderManager();
        final ParseResult data = checkProviderExists(documentPosition, providerName, manager);
        manager.addDataProvider(loopVariable.getName(), data.getProvider());
        return 0;
        }
        finally {
            commandFactory.setInTemporaryCommands(false);
        }
    }


}
