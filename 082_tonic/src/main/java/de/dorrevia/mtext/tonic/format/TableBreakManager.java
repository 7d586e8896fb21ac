package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativeBreakInfoRow;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.view.propgroup.FormattingProcessProperties;

import java.util.Map;
import java.util.Stack;

public class TableBreakManager extends ContentElementBreakManager<PartialFormatterTable>
{
    TableBreakManager()
    {
    }

    @Override
    protected void prepareChildAction(Stack<DelayedAction> actions, BreakContainerOptions options)
    {
        super.prepareChildAction(actions, options);
        PartialFormatterTable formatter = getPartialFormatter();
        // Keep-together tables get reformatting actions. Otherwise an alternative break is made
        // only when keep-with-previous or widow handling applies.
        if (formatter.isKeepTogether())
            formatter.prepareReformattingActions(actions);
        else if (options.isKeepWithPrevious() || options.isWidowHandled())
            formatter.performAlternativeBreak(actions, options.getBrokenLineHeight());
    }

    @Override
    protected void prepareElementAction(Stack<DelayedAction> actions, BreakContainerOptions options)
    {
        super.prepareElementAction(actions, options);

        // push the table start action only if no element action was provided yet
        if (!options.isElementActionProvided())
        {
            Map breakUserData = createNamedBreakUserData(actions, options);
            actions.push(getPartialFormatter().wrap(new SimpleDelayedAction(getPartialFormatter().getElement(),
                    breakUserData, SimpleDelayedAction.VisitType.START)));
        }
    }

    Map createNamedBreakUserData(Stack<DelayedAction> actions, BreakContainerOptions options)
    {
        Map breakUserData = createNamedBreakUserData(options);
        // The top of the stack is taken as the first row, so the stack must not be empty here.
        DelayedAction firstRow = actions.peek();

        // we must check if unwrapped (!) action is ReformatRowAction
        if (firstRow instanceof AbstractPartialFormatter.WrappedAction)
            firstRow = ((AbstractPartialFormatter.WrappedAction) firstRow).getDelegate();
        // Only a reformat-row action flagged as table start adds the TableStart entry; any other
        // top action leaves it out.
        if (firstRow instanceof AlternativeBreakInfoRow.ReformatRowAction &&
             ((AlternativeBreakInfoRow.ReformatRowAction) firstRow).isTableStart())
            breakUserData.put("PFTable.TableStart", Boolean.TRUE);
        return breakUserData;
    }

    @Override
    protected PropertyValues collectFormatterBreakData(BreakContainerOptions options)
    {
        PropertyValues breakData = super.collectFormatterBreakData(options);

        // While widow handling is active, alternative break actions are not put into the break
        // data.
        if (!options.isWidowHandled())
            breakData.put(FormattingProcessProperties.ALTERNATIVE_ACTIONS,
                    getPartialFormatter().getAlternativeBreakInfo());

        breakData.put(FormattingProcessProperties.COLUMNS_WIDTHS, options.getColumnWidths());
        TextDirection textDirection = getPartialFormatter().getTextDirection();
        // Null and AUTO directions are not stored, so only an explicit direction reaches the break
        // data.
        if (textDirection != null && textDirection != TextDirection.AUTO)
            breakData.put(BidiProperties.DIRECTION, textDirection);
        return breakData;
    }
}
