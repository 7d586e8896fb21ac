/*
 * Wraps an if/else syntax element as a designer node whose children are a then block and an
 * optional else block. It also flattens the condition into a list of ConditionElementObject
 * entries with one match-all flag. That works only while the condition is a single chain of "and"
 * or of "or" over simple or is-empty tests, each possibly negated. generateConditionSource turns
 * that list back into text, and setCondition writes a parsed Condition into the syntax tree and
 * can rebuild the list. Designer children that are not blocks are sent into the then block, and
 * moveChildUnder moves children between the two branches and out to the enclosing parent.
 */
package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.editor.model.Condition;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.SourceCode;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.syntax.AbstractConditionSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomElsSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomIfSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BlockCommandSyntax;
import de.dorrevia.mtext.workbench.common.syntax.EnhancedConditionSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxTreeFactory;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ConditionObject extends AbstractDesignerObject
{
    /**
     * Prefix for the one-line source that copyFrom builds and parses again to copy a condition.
     */
    public static final String IF_COMMAND = ".IF ";
    public static final String DUMMY_DOCUMENT_NAME = "dummy";

    private static final String AND_OPERATOR = " and ";
    private static final String OR_OPERATOR = " or ";

    private ConditionThenBlockObject mThenBlock;
    private ConditionElseBlockObject mElseBlock;
    /**
     * Set to false once the condition mixes "and" with "or" or negates something other than a
     * leaf. mConditionElements then holds only the leaves found before that point.
     */
    private boolean mCanDesignCondition = true;
    /**
     * Tri-state while the condition tree is walked: null means no "and"/"or" node has been seen
     * yet, and the first one found fixes the mode.
     */
    private Boolean mMatchAll = null;
    private List<ConditionElementObject> mConditionElements = new ArrayList<ConditionElementObject>();

    public ConditionObject(EnhancedConditionSyntax element)
    {
        super(element);

        // The element must already hold its if atom, because recreateConditionElements
        // dereferences getCondition() without a null check.
        recreateConditionElements();
    }

    public String generateDescription()
    {
        return Messages.format("ConditionObjectDescription", getConditionSource());
    }

    @Override
    protected void addChildElement(ISyntaxElement child)
    {
        // Block commands (then and else blocks) sit directly under the condition syntax. Any other
        // element goes into the if block so that it ends up in the then branch. With no if block,
        // such an element is not added.
        AbstractConditionSyntax element = (AbstractConditionSyntax) getElement();
        if (element == null || child == null)
        {
            return;
        }
        if (child instanceof BlockCommandSyntax)
        {
            element.addChild(child);
            child.fullUpdate();
        }
        else
        {
            BlockCommandSyntax ifBlock = element.getIfBlock();
            if (ifBlock != null)
            {
                ifBlock.addChild(child);
                child.fullUpdate();
            }
        }
    }

    @Override
    protected void removeChildElement(ISyntaxElement child, boolean destroyElement)
    {
        AbstractConditionSyntax element = (AbstractConditionSyntax) getElement();
        if (element == null || child == null)
        {
            return;
        }
        if (child instanceof BlockCommandSyntax)
        {
            // Direct removal is tried first. If the child sits deeper in the condition's tree, it
            // is removed from its actual parent instead.
            boolean removed = element.remove(child, destroyElement);
            if (!removed && element.isInChildTree(child))
            {
                child.getParent().remove(child, destroyElement);
            }
            element.fullUpdate();
        }
        else
        {
            // Non-block children are looked up under the if block, mirroring where addChildElement
            // put them.
            BlockCommandSyntax ifBlock = element.getIfBlock();
            if (ifBlock != null)
            {
                boolean removed = ifBlock.remove(child, destroyElement);
                if (!removed && ifBlock.isInChildTree(child))
                {
                    child.getParent().remove(child, destroyElement);
                }
                ifBlock.fullUpdate();
            }
        }
    }

    @Override
    public void addChild(AbstractDesignerObject child, boolean handleSyntaxElement)
    {
        List<AbstractDesignerObject> children = getChildren();
        // Duplicates are ignored, so adding the same child twice does not register its syntax
        // twice.
        if (children.contains(child))
        {
            return;
        }
        if (child instanceof ConditionElseBlockObject)
        {
            mElseBlock = (ConditionElseBlockObject) child;
        }
        else if (child instanceof ConditionThenBlockObject)
        {
            mThenBlock = (ConditionThenBlockObject) child;
        }
        else if (mThenBlock != null)
        {
            mThenBlock.addChild(child, handleSyntaxElement);
            return;
        }
        children.add(child);
        if (handleSyntaxElement)
        {
            addChildElement(child.getElement());
        }
    }

    @Override
    public void removeChild(AbstractDesignerObject child, boolean handleSyntaxElement,
                    boolean destroyElement)
    {
        // The block fields are cleared before the generic removal so that hasElseBlock and
        // getThenBlock stop reporting the removed block.
        if (child.equals(mElseBlock))
        {
            mElseBlock = null;
        }
        else if (child.equals(mThenBlock))
        {
            mThenBlock = null;
        }
        super.removeChild(child, handleSyntaxElement, destroyElement);
    }

    public boolean hasElseBlock()
    {
        if (mElseBlock != null)
        {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isLastChild()
    {
        // ConditionThenBlockObject does not add a syntax element to the model
        return super.isLastChild();
    }

    /**
     * Returns an empty string rather than null when there is no if atom or no condition. copyFrom
     * relies on this, because it passes the text to replaceLineBreaks.
     */
    public String getConditionSource()
    {
        String originalExpression = null;
        AtomIfSyntax ifCondition = ((EnhancedConditionSyntax) getElement()).getCondition();
        if (ifCondition != null)
        {
            if (ifCondition.getCondition() != null)
            {
                originalExpression = ifCondition.getCondition().getOriginalExpression();
            }
        }
        return originalExpression == null ? "" : originalExpression;
    }

    private void recreateConditionElements()
    {
        Condition condition = ((EnhancedConditionSyntax) getElement()).getCondition()
                        .getCondition();
        recreateConditionElements(condition);
    }

    private void recreateConditionElements(Condition condition)
    {
        // All state is reset before the walk. A lone leaf sets no mode, so mMatchAll stays null
        // and then defaults to true. A null condition matches no branch, which leaves an empty
        // list with match-all true.
        mConditionElements.clear();
        mMatchAll = null;
        mCanDesignCondition = true;

        createConditionElement(condition);

        if (mMatchAll == null)
        {
            mMatchAll = true;
        }
    }

    /**
     * Walks the condition tree left to right, so the elements keep their source order. Example: "a
     * and (b or c)" first sets match-all true at the "and" and adds a. The "or" then sees
     * match-all true, marks the condition as not designable and stops, leaving only a in the list.
     */
    private void createConditionElement(Condition condition)
    {
        // Once the condition is marked not designable, the remaining recursive calls return at
        // once.
        if (!mCanDesignCondition)
        {
            return;
        }

        if (condition instanceof Condition.AndCondition)
        {
            if (mMatchAll == null)
            {
                mMatchAll = true;
            }
            else if (mMatchAll == false)
            {
                mCanDesignCondition = false;
                return;
            }
            Condition.AndCondition c = (Condition.AndCondition) condition;
            createConditionElement(c.getLCondition());
            createConditionElement(c.getRCondition());
        }
        else if (condition instanceof Condition.OrCondition)
        {
            if (mMatchAll == null)
            {
                mMatchAll = false;
            }
            else if (mMatchAll)
            {
                mCanDesignCondition = false;
                return;
            }
            Condition.OrCondition c = (Condition.OrCondition) condition;
            createConditionElement(c.getLCondition());
            createConditionElement(c.getRCondition());
        }
        else if ((condition instanceof Condition.SimpleCondition)
                        || (condition instanceof Condition.IsEmpty))
        {
            mConditionElements.add(new ConditionElementObject(condition, this));
        }
        else if (condition instanceof Condition.Not)
        {
            Condition.Not notCondition = (Condition.Not) condition;
            // Only a negated leaf is supported, and the Not node itself is stored so that the
            // negation is kept. For example, "not (a and b)" makes the condition not designable.
            if ((notCondition.getValue() instanceof Condition.SimpleCondition)
                            || (notCondition.getValue() instanceof Condition.IsEmpty))
            {
                mConditionElements.add(new ConditionElementObject(condition, this));
            }
            else
            {
                mCanDesignCondition = false;
                return;
            }
        }
    }

    public boolean canDesignCondition()
    {
        return mCanDesignCondition;
    }

    public List<ConditionElementObject> getConditionElements()
    {
        return mConditionElements;
    }

    public boolean getMatchAll()
    {
        // A null value counts as match-all.
        return mMatchAll == null ? true : mMatchAll;
    }

    public void setMatchAll(boolean matchAll)
    {
        // Changes only the joiner that generateConditionSource uses; the syntax tree is not
        // touched until setCondition is called.
        this.mMatchAll = matchAll;
    }

    /**
     * Each element is wrapped in parentheses and joined by the current mode. For example, elements
     * x and y with match-all false give "(x) or (y)". An empty list gives "".
     */
    public String generateConditionSource()
    {
        String result = "";
        for (ConditionElementObject element : mConditionElements)
        {
            if (result.length() > 0)
            {
                if (getMatchAll())
                {
                    result += AND_OPERATOR;
                }
                else
                {
                    result += OR_OPERATOR;
                }
            }
            result += "(" + element.toString() + ")";
        }
        return result;
    }

    public void setCondition(Condition condition, boolean recreateModel)
    {
        ((EnhancedConditionSyntax) getElement()).getCondition().setCondition(condition);
        // With recreateModel false, mConditionElements and mMatchAll stay as they are and may no
        // longer match the new condition.
        if (recreateModel)
        {
            recreateConditionElements(condition);
        }
    }

    @Override
    public ISourceCodeLine getStartingSourceLine()
    {
        AtomIfSyntax ifSyntax = ((EnhancedConditionSyntax) getElement()).getCondition();
        if (ifSyntax != null)
        {
            ISourceSnippet snippet = ifSyntax.getSnippet();
            // Returns the snippet line that holds the .IF tag, or null when the condition has no
            // if atom.
            return snippet.get(ifSyntax.getTag());
        }
        return null;
    }

    @Override
    protected void moveSourceCodeBefore(ISyntaxElement element, ISyntaxElement nextElement)
    {
        EnhancedConditionSyntax syntax = (EnhancedConditionSyntax) getElement();
        // When the target is the else block, the code is placed before the line holding the ELS
        // tag rather than before the block's own lines, so it lands at the end of the then branch.
        if (syntax.getElsSyntax() != null && nextElement.equals(syntax.getElseBlock()))
        {
            if (element != null)
            {
                AtomElsSyntax elsSyntax = syntax.getElsSyntax();
                ISourceCodeLine firstLine = syntax.getSnippet().get(elsSyntax.getTag());
                moveSourceLinesBefore(getElementSourceLines(element), element.getSourceCode(),
                                firstLine);
            }
        }
        else
        {
            super.moveSourceCodeBefore(element, nextElement);
        }
    }

    public ConditionThenBlockObject getThenBlock()
    {
        return mThenBlock;
    }

    public ConditionElseBlockObject getElseBlock()
    {
        return mElseBlock;
    }

    @Override
    protected boolean canBeParentOf(AbstractDesignerObject child)
    {
        // Only then and else blocks may be direct children; other objects reach the then block
        // through addChild.
        return (child instanceof AbstractConditionBlockObject);
    }

    @Override
    protected void moveChildUnder(AbstractDesignerObject child, boolean directionUp,
                    AbstractDesignerObject sibling)
    {
        AbstractDesignerObject parent = child.getParent();
        ConditionElseBlockObject elseBlock = getElseBlock();
        ConditionThenBlockObject thenBlock = getThenBlock();
        // Moving up out of the then block, or down out of the last branch, hands the child to the
        // enclosing parent with this condition as its sibling. Moving down from then enters the
        // else block when it exists, and moving up from else enters the then block.
        if (parent.equals(thenBlock))
        {
            if (directionUp)
            {
                // move up in parent: get parents parent
                getParent().moveChildUnder(child, directionUp, this);
            }
            else
            {
                if (elseBlock != null)
                {
                    // move down into the else block
                    elseBlock.moveChildUnder(child, directionUp, null);
                }
                else
                {
                    // move down in parent: get parents parent
                    getParent().moveChildUnder(child, directionUp, this);
                }
            }
        }
        else if (elseBlock != null && parent.equals(elseBlock))
        {
            if (directionUp)
            {
                // move up into the then block
                thenBlock.moveChildUnder(child, directionUp, null);
            }
            else
            {
                // move down in parent: get parents parent
                getParent().moveChildUnder(child, directionUp, this);
            }
        }
        else
        {
            // A child coming from outside this condition enters from the bottom, which is the else
            // block if present, when moving up. Otherwise it enters the then block, with a null
            // sibling in either case.
            if (directionUp && elseBlock != null)
            {
                elseBlock.moveChildUnder(child, directionUp, null);
            }
            else
            {
                thenBlock.moveChildUnder(child, directionUp, null);
            }
        }
    }

    @Override
    protected ISourceCodeLine[] getElementSourceLines(ISyntaxElement element)
    {
        ISourceCodeLine[] result = super.getElementSourceLines(element);
        // An empty then block has no source lines of its own, so the .IF line serves as the anchor
        // for moving code into it.
        if (result.length == 0 && element.equals(getThenBlock().getElement()))
        {
            return new ISourceCodeLine[] { getStartingSourceLine() };
        }
        return result;
    }

    @Override
    public void copyFrom(AbstractDesignerObject source)
    {
        if (source instanceof ConditionObject)
        {
            // Copies by re-parsing the source text instead of sharing the Condition object. The
            // condition is taken only when parsing yields exactly one condition syntax.
            String conditionSource = ((ConditionObject) source).getConditionSource();
            SourceCode sc = new SourceCode();
            sc.add(IF_COMMAND + replaceLineBreaks(conditionSource), this);

            // Empty source clears the condition and rebuilds an empty element list.
            if (StringUtilities.isEmpty(conditionSource))
            {
                setCondition(null, true);
            }
            else
            {
                MTextSyntaxTreeFactory syntaxFactory = new MTextSyntaxTreeFactory();
                try
                {
                    DocumentName documentName = new DocumentName("dummy");
                    MTextDocumentSyntax syntaxTree = syntaxFactory.buildSyntaxTree(documentName, sc);
                    if (syntaxTree.getChildCount() == 1
                                    && syntaxTree.getChild(0) instanceof EnhancedConditionSyntax)
                    {
                        Condition condition = ((EnhancedConditionSyntax) syntaxTree.getChild(0))
                                        .getCondition().getCondition();
                        setCondition(condition, true);
                    }
                }
                catch (IOException e)
                {
                    // On a read or parse failure, the error is logged and the current condition is
                    // left unchanged.
                    CommonPlugin.logError(ConditionObject.class,
                                    "Error reading condition syntax element from source", e);
                }
                catch (RuntimeException e)
                {
                    CommonPlugin.logError(ConditionObject.class,
                                    "Error reading condition syntax element from source", e);
                }
            }
        }
    }

    public static String replaceLineBreaks(String conditionSource)
    {
        // Line breaks are removed because the parsed source is a single ".IF" line. For example,
        // "a\r\n and b" becomes "a and b".
        String result = conditionSource.replaceAll("\r", "");
        result = result.replaceAll("\n", "");
        return result;
    }
}
