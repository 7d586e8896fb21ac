/*
 * Builds an SWT panel of controls for the table header or footer definitions carried as an
 * action's parameter, and rebuilds it when those definitions change. A rebuild disposes the
 * panel's children. For each header or footer definition it then creates a spinner, an icon combo
 * or a remove button for each matching sub-action of the complex action. Each control stores its
 * definition as widget data, so the nested adapters read it back on user input, change it and set
 * it as the action's PARAMETER. After a rebuild the outer container is resized by one pixel and
 * back to force a new layout.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderFooterDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderFooterOccurrence;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.ui.common.ComplexAction;
import de.dorrevia.mtext.tonic.ui.common.TableHeaderFooterDefinitions;
import de.dorrevia.mtext.tonic.ui.common.UIElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

public class TableHeaderMenuActionAdapter extends AbstractWidgetActionAdapter
{
    /**
     * Latest definitions object, set by the constructor and by propertyChange;
     * showHeadersFootersMenu reads its headers or footers list. Null until a
     * TableHeaderFooterDefinitions parameter arrives.
     */
    private TableHeaderFooterDefinitions mDefinition;

    /**
     * Create an action adapter.
     */
    public TableHeaderMenuActionAdapter(WidgetFactory widgetFactory, Action action, Class resourceAccessor)
    {
        super(widgetFactory, action, resourceAccessor);
        // The panel is only filled here when the action already carries definitions; otherwise it
        // stays empty until propertyChange delivers them.
        if (action.getParameter() != null && action.getParameter() instanceof TableHeaderFooterDefinitions)
        {
            mDefinition = (TableHeaderFooterDefinitions) action.getParameter();
            showHeadersFootersMenu(action);
        }
    }

    TableHeaderFooterComposite getComposite()
    {
        return (TableHeaderFooterComposite) findWidget();
    }

    @Override
    <T extends Widget> Class<T> getWidgetClass()
    {
        //noinspection unchecked
        return (Class<T>) TableHeaderFooterComposite.class;
    }

    @Override
    public <T> void propertyChange(UIElement action, UIElement.Property<T> property, T oldValue, T newValue)
    {
        // Every new definitions value replaces mDefinition, but only an unequal one triggers a
        // rebuild. An equal object only updates the field and then reaches applyParameter, as
        // every other new value does.
        if (newValue instanceof TableHeaderFooterDefinitions definition)
        {
            mDefinition = definition;
            if (!(oldValue instanceof TableHeaderFooterDefinitions) || !((TableHeaderFooterDefinitions) oldValue).equals(definition))
            {
                showHeadersFootersMenu(getAction());
            }
        }
        applyParameter(newValue);
    }

    private void showHeadersFootersMenu(UIElement action)
    {
        TableHeaderFooterComposite composite = getComposite();
        // Redraw stays off while children are disposed and recreated, and is turned back on only
        // after the resize below.
        composite.setRedraw(false);

        clearWidgets();

        // add new actions
        ComplexAction hederAction = (ComplexAction) action;
        hederAction.setEnabled(true);

        // Raw list of sub-actions; addHeaderFooter casts each element to Action and picks its
        // control by action code.
        List actions = hederAction.getActions();

        List<TableHeaderFooterDefinition> headersFooters;
        // CHANGE_TABLE_HEADER selects the headers list; any other action code selects the footers
        // list.
        if (hederAction.getActionCode() == ActionCode.CHANGE_TABLE_HEADER)
        {
            headersFooters = mDefinition.getHeaders();
        } else
        {
            headersFooters = mDefinition.getFooters();
        }

        // With a spinner, a combo and a button per definition, each definition fills one row of
        // the three-column grid.
        for (TableHeaderFooterDefinition headerFooter : headersFooters)
        {
            addHeaderFooter(actions, headerFooter);
        }

        // briefly change the size of the outer container to force it to lay out again
        Composite parent = composite.getParent().getParent().getParent().getParent();
        // Growing the parent by one pixel and restoring it forces a resize. The parent is taken
        // four levels up, so this depends on how deeply the composite is nested.
        Point p = parent.getSize();
        parent.setSize(p.x + 1, p.y + 1);
        parent.setSize(p);
        composite.setRedraw(true);
        // Lays out all descendants, including the freshly created controls.
        parent.layout(true, true);
    }

    private void addHeaderFooter(List actions, TableHeaderFooterDefinition headerFooter)
    {
        TableHeaderFooterComposite composite = getComposite();

        // Adapter references stay local; the created widgets remain children of the composite
        // until clearWidgets disposes them.
        ButtonActionAdapter buttonActionAdapter = null;
        SpinnerActionAdapter spinnerActionAdapter = null;
        IconComboActionAdapter comboActionAdapter = null;

        for (int i = 0; i < actions.size(); i++)
        {
            Action act = (Action) actions.get(i);
            ActionCode code = (ActionCode) act.getActionCode();

            switch (code) {
            case CHANGE_TABLE_ADD_HEADER_ROW:
            case CHANGE_TABLE_ADD_FOOTER_ROW: {
                // Each factory is given the composite as parent, so the new control joins this
                // panel's grid.
                spinnerActionAdapter = new HFSpinnerAA(new SpinnerActionAdapter.SpinnerWidgetFactory(composite), act, composite.getClass());
                // The row count is passed as a double; for example, 2 rows becomes 2.0.
                spinnerActionAdapter.applyParameter((double) headerFooter.getRowsNumber());
                // HFSpinnerAA.setActionParameter reads this definition back when the spinner value
                // changes.
                spinnerActionAdapter.getWidget().setData(headerFooter);
                break;
            }
            case CHANGE_TABLE_HEADER_OCCURRENCE:
            case CHANGE_TABLE_FOOTER_OCCURRENCE: {
                comboActionAdapter = new HFComboAA(new IconComboActionAdapter.IconComboWidgetFactory(composite), act, composite.getClass());
                comboActionAdapter.getWidget().setData(headerFooter);
                // The combo's initial selection comes from the definition's occurrence index.
                comboActionAdapter.selectItem(headerFooter.getOccurrenceIndex());
                break;
            }
            // Codes not listed in this switch create no control.
            case CHANGE_TABLE_REMOVE_HF: {
                buttonActionAdapter = new HFButtonAA(new ButtonActionAdapter.ButtonWidgetFactory(composite, SWT.ICON), act, composite.getClass());
                buttonActionAdapter.getWidget().setData(headerFooter);
                break;
            }
            }
        }
    }

    private void clearWidgets()
    {
        // Only the children are disposed; the composite itself is reused for the new controls.
        for (Control control : getComposite().getChildren())
        {
            control.dispose();
        }
    }

    /**
     * A factory object for headers/footers menu.
     */
    public static class TableHeaderFooterWidgetFactory extends AbstractWidgetActionAdapter.AbstractWidgetFactory
    {
        /**
         * Create a widget factory.
         * 
         * @param parent
         *            parent widget
         */
        public TableHeaderFooterWidgetFactory(Composite parent)
        {
            super(parent);
        }

        @Override
        public Widget createWidget(Action action, Composite parent)
        {
            // The action is ignored; each call returns a new, empty composite.
            TableHeaderFooterComposite composite = new TableHeaderFooterComposite(parent, SWT.NONE);
            return composite;

        }
    }

    public static class TableHeaderFooterComposite extends Composite
    {
        public TableHeaderFooterComposite(Composite parent, int style)
        {
            super(parent, style);
            // Children are forced to inherit this composite's background.
            setBackgroundMode(SWT.INHERIT_FORCE);
            // Three columns of unequal width, one per control kind.
            setLayout(new GridLayout(3, false));
            GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
            // Fills horizontally and spans two columns of the parent's grid.
            gridData.horizontalSpan = 2;
            setLayoutData(gridData);
        }
    }

    public static class HFSpinnerAA extends SpinnerActionAdapter
    {
        public HFSpinnerAA(WidgetFactory widgetFactory, Action action, Class resourceAccessor)
        {
            super(widgetFactory, action, resourceAccessor);
        }

        @Override
        void setActionParameter(int value)
        {
            // The shared definition is changed in place and then set as PARAMETER. Unlike the
            // combo and button adapters, this does not call perform.
            TableHeaderFooterDefinition headerFooter = (TableHeaderFooterDefinition) getWidget().getData();
            headerFooter.setRows(value);

            Map<UIElement.Property, Object> properties = new HashMap<UIElement.Property, Object>();
            properties.put(Action.PARAMETER, headerFooter);
            getAction().setProperties(properties);
        }
    }

    public static class HFComboAA extends IconComboActionAdapter
    {

        public HFComboAA(WidgetFactory widgetFactory, Action action, Class resourceAccessor)
        {
            super(widgetFactory, action, resourceAccessor);
        }

        @Override
        protected void widgetSelected()
        {
            // A value of -1 means nothing is selected, so nothing changes.
            int selectionIndex = getCombo().getSelectionIndex();
            if (selectionIndex != -1)
            {
                String newValue = getCombo().getItem(selectionIndex);
                TableHeaderFooterDefinition headerFooter = (TableHeaderFooterDefinition) getWidget().getData();
                if (headerFooter != null && newValue != null && newValue instanceof String)
                {
                    // When the base adapter reports no selected item, its applyValue first
                    // receives the chosen item text.
                    if (getSelectedItemIndex() == -1)
                    {
                        super.applyValue(newValue);
                    }
                    // The definition maps the combo index to an occurrence value.
                    TableHeaderFooterOccurrence position = headerFooter.getOccurrence(selectionIndex);

                    // The action only runs on a real change; picking the already active occurrence
                    // again does nothing.
                    if (headerFooter.getOccurrence() != position)
                    {
                        // update the parameter
                        headerFooter.setOccurrence(position);
                        getAction().setProperty(Action.PARAMETER, headerFooter);
                        getAction().perform();
                    }
                }
            }
        }

        @Override
        void applyValue(Object newValue)
        {
            // Definition objects passed down as values are ignored; only other values reach the
            // base combo handling.
            if (!(newValue instanceof TableHeaderFooterDefinition))
            {
                super.applyValue(newValue);
            }
        }
    }

    public static class HFButtonAA extends ButtonActionAdapter
    {
        public HFButtonAA(WidgetFactory widgetFactory, Action action, Class resourceAccessor)
        {
            super(widgetFactory, action, resourceAccessor);
        }

        @Override
        protected void widgetSelected()
        {
            // Each press performs the action with this button's own definition, so the action
            // receives which header or footer the button belongs to.
            TableHeaderFooterDefinition headerFooter = (TableHeaderFooterDefinition) getWidget().getData();

            getAction().setProperty(Action.PARAMETER, headerFooter);
            getAction().perform();
        }
    }
}
