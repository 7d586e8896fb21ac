/*
 * Shows an editor for the condition held by one selected tree node and writes every edit straight
 * back to that node. setConditionNode disposes the previous editor group and builds a new one
 * based on the type of the node's value: radio buttons for combined and/or conditions, two text
 * fields around an operator combo for simple comparisons, or one text field for is-empty checks.
 * Each widget stores a Runnable in its data slot, and the two shared listeners only fetch and run
 * it. Each Runnable builds a new Condition from the widget content and the node's current value,
 * then sets it on mCurrentNode. Text is turned into values by evaluateText.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.Condition;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class ConditionEditComponent extends Composite {
    /**
     * Group built for the current node; it is disposed and replaced on each setConditionNode call.
     */
    private Composite mCurrentEditor;
    /**
     * Node being edited; the Runnables read this field when they fire, so they always act on
     * whichever node is current rather than the node that was current when they were created.
     */
    private ConditionTreeNode mCurrentNode;

    /**
     * Shared by the operator combo and the radio buttons; every source must carry a Runnable as
     * its data.
     */
    private final SelectionListener mSelectionListener = createSelectionListener();
    private final ModifyListener mModifyListener = createModifyListener();

    public ConditionEditComponent(Composite parent) {
        super(parent, SWT.BORDER);
        setLayout(new GridLayout());
    }

    /**
     * The editors set their initial text before adding this listener, so filling a field does not
     * write back to the node; every Text given this listener must already hold its Runnable.
     */
    private ModifyListener createModifyListener() {
        return new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                Widget text = (Widget) e.getSource();
                Runnable r = (Runnable) text.getData();
                r.run();
            }
        };
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        Point result = super.computeSize(wHint, hHint, changed);
        // Enforces a minimum of 200 by 110 pixels, e.g. a computed 150 by 300 becomes 200 by 300.
        if (result.x < 200) result.x = 200;
        if (result.y < 110) result.y = 110;
        return result;
    }

    /**
     * A null node leaves the component empty. A value that is none of the three handled types,
     * such as a Not, gets no editor, but the previous one is still disposed.
     */
    public void setConditionNode(ConditionTreeEditorInput treeEditorInput, ConditionTreeNode node) {
        mCurrentNode = node;
        // Disposing first keeps at most one editor group in this composite.
        disposeCurrentEditor();
        if (node != null) {
            Condition value = node.getValue();
            if (value instanceof Condition.CombinedCondition) {
                // The radio preselection depends only on whether the value is an AndCondition, so
                // any other combined condition shows as Or.
                setCurrentEditor(createCombinedConditionEdit(value instanceof Condition.AndCondition));
            } else if (value instanceof Condition.SimpleCondition) {
                final Condition.SimpleCondition sc = (Condition.SimpleCondition) value;
                setCurrentEditor(createSimpleConditionEdit(sc.getLValue(), sc.getRValue(), sc.getOperator()));
            } else if (value instanceof Condition.IsEmpty) {
                Condition.IsEmpty ie = (Condition.IsEmpty) value;
                setCurrentEditor(createIsEmptyEdit(ie.getValue()));
            }
            // Needed so the newly created group is sized and shown.
            layout();
        }
    }

    private Composite createSimpleConditionEdit(Condition.Value leftValue, Condition.Value rightValue, Condition.Operator operator) {
        Group result = new Group(this, SWT.NONE);
        result.setText(Messages.getString("ConditionEditComponent.CONDITION_LABEL")); //$NON-NLS-1$
        result.setLayoutData(new GridData(GridData.FILL_BOTH));
        result.setLayout(new GridLayout());

        createTextEdit(result, leftValue, true);

        Combo compare = new Combo(result, SWT.READ_ONLY);
        // Items are added in Operator.values() order, because createSetComparatorRunnable maps the
        // selection index back through values()[index]; changing either order breaks that mapping.
        final Condition.Operator[] ops = Condition.Operator.values();
        for (int i = 0; i < ops.length; i++) {
            compare.add(ops[i].toMTextString());
        }
        compare.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // With a null operator, no item is selected.
        if (operator != null) {
            compare.select(compare.indexOf(operator.toMTextString()));
        }
        compare.setData(createSetComparatorRunnable(compare));
        compare.addSelectionListener(mSelectionListener);

        createTextEdit(result, rightValue, false);

        // The filler takes the remaining height so the fields stay at the top of the group.
        Composite filler = new Composite(result, SWT.NONE);
        filler.setLayoutData(new GridData(GridData.FILL_BOTH));

        return result;
    }

    /**
     * The left flag tells the Runnable which side of the comparison this field replaces.
     */
    private void createTextEdit(Group result, Condition.Value value, boolean left) {
        Text editor = new Text(result, SWT.SINGLE | SWT.BORDER);
        if (value != null) {
            editor.setText(value.toString());
        }
        editor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        editor.setData(createSetConditionTextRunnable(editor, left));
        editor.addModifyListener(mModifyListener);
    }

    /**
     * Splits text into plain literal runs, variables starting at '*', and quoted literals between
     * apostrophes. It returns an empty literal if there are no parts, the part itself if there is
     * one, and otherwise a ConcatenatedValue. Example "a'b'c": "a" is taken before the apostrophe
     * at 1, the quote runs to index 3 giving "b", then "c" remains, so three literals are
     * concatenated.
     */
    private Condition.Value evaluateText(String text) {
        ArrayList<Condition.Value> result = new ArrayList<Condition.Value>();
        StringBuilder name = null;
        StringBuilder index = null;
        for (int prev = 0; prev < text.length(); ) {
            // find next embedded variable or quoted literal
            int next = text.indexOf('*', prev);
            if (next < 0) next = text.length();
            int appos = text.indexOf('\'', prev);
            if (appos < 0) appos = text.length();
            boolean variable = true;
            // Whichever marker comes first wins; if neither occurs, next equals the length and
            // only the trailing literal is added.
            if (appos < next) {
                next = appos;
                variable = false;
            }

            if (prev < next) {
                // create literal value
                result.add(new Condition.LiteralValue(text.substring(prev, next)));
            }

            // Both builders are created once, then cleared and reused on later passes.
            if (name == null || index == null) {
                name = new StringBuilder();
                index = new StringBuilder();
            } else {
                name.setLength(0);
                index.setLength(0);
            }
            // Defaults to the end of the text so the loop finishes once no marker remains.
            int end = text.length();
            if (next < text.length()) {
                if (variable) {
                    // A returned position not past next means no variable name was recognised at
                    // this asterisk.
                    end = EditSet.resolveVariableName(text, next, name, index);
                    if (end > next) {
                        result.add(new Condition.Variable(VariableName.newVariableName(name.toString(), index.toString())));
                    } else {
                        // asterisk is interpreted as literal
                        result.add(new Condition.LiteralValue("*")); //$NON-NLS-1$
                        end++; // move to behind asterisk
                    }
                } else {
                    // An unclosed quote takes the rest of the text, e.g. "'ab" gives literal "ab",
                    // and end becomes length + 1, which ends the loop.
                    end = text.indexOf('\'', next + 1);
                    if (end < 0) end = text.length();
                    result.add(new Condition.LiteralValue(text.substring(next + 1, end)));
                    end++; // skip trailing apostrophe
                }
            }
            prev = end;
        }
        // Empty input yields an empty literal.
        if (result.size() == 0) {
            return new Condition.LiteralValue(""); //$NON-NLS-1$
        }
        if (result.size() == 1) {
            return result.get(0);
        }
        return new Condition.ConcatenatedValue(result.iterator());
    }

    /**
     * Replaces only the side named by left and keeps the other side and the operator from the
     * node's current value. The cast holds because this Runnable is only attached inside the
     * simple-condition editor.
     */
    private Runnable createSetConditionTextRunnable(final Text text, final boolean left) {
        return new Runnable() {
            public void run() {
                Condition.SimpleCondition previous = (Condition.SimpleCondition) mCurrentNode.getValue();
                Condition.SimpleCondition modified;
                if (left) {
                    modified = new Condition.SimpleCondition(evaluateText(text.getText()), previous.getRValue(), previous.getOperator());
                } else {
                    modified = new Condition.SimpleCondition(previous.getLValue(), evaluateText(text.getText()), previous.getOperator());
                }
                mCurrentNode.setValue(modified);
            }
        };
    }

    /**
     * Replaces the whole IsEmpty condition with the parsed text on every change.
     */
    private Runnable createIsEmptyTextRunnable(final Text text) {
        return new Runnable() {
            public void run() {
                Condition.IsEmpty modified = new Condition.IsEmpty(evaluateText(text.getText()));
                mCurrentNode.setValue(modified);
            }
        };
    }

    /**
     * Rebuilds the node from its first two children, and a missing child becomes null. It does not
     * check the button's selection state, so the selection listener only runs it for the radio that
     * became selected.
     */
    private Runnable createSetAndOrRunnable(final boolean and) {
        return new Runnable() {
            public void run() {
                Condition leftCondition = null;
                Condition rightCondition = null;
                ConditionTreeNode[] children = mCurrentNode.getChildren();
                if (children.length > 0) {
                    leftCondition = children[0].getValue();
                }
                if (children.length > 1) {
                    rightCondition = children[1].getValue();
                }
                Condition condition;
                if (and) {
                    condition = new Condition.AndCondition(leftCondition, rightCondition);
                } else {
                    condition = new Condition.OrCondition(leftCondition, rightCondition);
                }
                mCurrentNode.setValue(condition);
            }
        };
    }

    private Runnable createSetComparatorRunnable(final Combo comparatorCombo) {
        return new Runnable() {
            public void run() {
                // An index of -1, meaning nothing is selected, becomes a null operator.
                int sel = comparatorCombo.getSelectionIndex();
                Condition.Operator op = (sel < 0) ? null : Condition.Operator.values()[sel];
                Condition.SimpleCondition current = (Condition.SimpleCondition) mCurrentNode.getValue();
                Condition.SimpleCondition changed = new Condition.SimpleCondition(current.getLValue(), current.getRValue(), op);
                mCurrentNode.setValue(changed);
            }
        };
    }

    /**
     * The two radios share one group, so SWT keeps them mutually exclusive. setSelection sends no
     * selection event, so the preselection does not rewrite the node.
     */
    private Composite createCombinedConditionEdit(boolean selectAnd) {
        Group result = new Group(this, SWT.NONE);
        result.setText(Messages.getString("ConditionEditComponent.AND_OR_EDIT_LABEL")); //$NON-NLS-1$
        result.setLayoutData(new GridData(GridData.FILL_BOTH));
        result.setLayout(new GridLayout());
        Button and = new Button(result, SWT.RADIO);
        and.setData(createSetAndOrRunnable(true));
        and.addSelectionListener(mSelectionListener);
        and.setText(Messages.getString("ConditionEditComponent.AND_LABEL")); //$NON-NLS-1$
        Button or = new Button(result, SWT.RADIO);
        or.setText(Messages.getString("ConditionEditComponent.OR_LABEL")); //$NON-NLS-1$
        or.setData(createSetAndOrRunnable(false));
        or.addSelectionListener(mSelectionListener);
        if (selectAnd) {
            and.setSelection(true);
        } else {
            or.setSelection(true);
        }

        Composite filler = new Composite(result, SWT.NONE);
        filler.setLayoutData(new GridData(GridData.FILL_BOTH));

        return result;
    }

    private Composite createIsEmptyEdit(Condition.Value expression) {
        Group result = new Group(this, SWT.NONE);
        result.setText(Messages.getString("ConditionEditComponent.IS_EMPTY_LABEL")); //$NON-NLS-1$
        result.setLayoutData(new GridData(GridData.FILL_BOTH));
        result.setLayout(new GridLayout());

        Text editor = new Text(result, SWT.SINGLE | SWT.BORDER);
        if (expression != null) {
            editor.setText(expression.toString());
        }
        editor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        editor.setData(createIsEmptyTextRunnable(editor));
        editor.addModifyListener(mModifyListener);

        return result;
    }

    /**
     * Default selection, such as pressing Enter in the combo, is handled like a normal selection.
     */
    private SelectionListener createSelectionListener() {
        return new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }

            public void widgetSelected(SelectionEvent e) {
                Widget source = (Widget) e.getSource();
                // When one radio is selected, SWT also sends a selection event to the radio that
                // lost it; skipping that one runs only the newly chosen And or Or Runnable.
                if (source instanceof Button && (source.getStyle() & SWT.RADIO) != 0
                        && !((Button) source).getSelection()) {
                    return;
                }
                Runnable r = (Runnable) source.getData();
                r.run();
            }
        };
    }

    private void setCurrentEditor(Composite editor) {
        mCurrentEditor = editor;
    }

    private void disposeCurrentEditor() {
        if (mCurrentEditor != null) {
            mCurrentEditor.dispose();
        }
    }
}
