/*
 * Keeps three static registries, one per map index, that each map a CUA label to one or more
 * targets. A target is a UI action with its parameter and component group, an option with its
 * substorage name, or a named UI element. The add methods register targets under a label.
 * showCuaLabel and setCuaProperty look up a label and apply visibility or a property to each of
 * its targets through the AbstractWindow. list and getCuaInfoList read the current state back out,
 * either as "set cua" command lines or as CuaInfoItem objects. Labels are stored as given but
 * looked up upper-cased, so only labels registered in upper case are found by the show and set
 * methods.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.ui.dialog.CuaInfoItem;
import de.dorrevia.mtext.util.options.BooleanOption;
import de.dorrevia.mtext.util.options.Option;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

abstract class AbstractCuaMap
{
    /**
     * Indexes into mCuaActions; each constant selects one of the three separate registries, and
     * any other map value throws ArrayIndexOutOfBoundsException.
     */
    final static int EDITOR_CUA_MAP = 0;
    final static int PREVIEW_CUA_MAP = 1;
    final static int DOCUMENT_LIST_CUA_MAP = 2;

    /**
     * Each HashMap maps a label String to a CuaMapActionWrapper[]; add replaces the array rather
     * than growing it in place. add and findAction synchronize on the map itself, while list and
     * getCuaInfoList read it without that lock.
     */
    private static final HashMap[] mCuaActions = new HashMap[3];

    static
    {
        mCuaActions[0] = new HashMap();
        mCuaActions[1] = new HashMap();
        mCuaActions[2] = new HashMap();
    }

    /**
     * Holds one target for a label. The convenience constructors fill either the action fields,
     * the option fields or the UI element name, and callers test isActionSet, isOptionSet and
     * isUIElementSet independently of each other.
     */
    static class CuaMapActionWrapper
    {
        private final AbstractUIAction mAction;
        private final Object mParameter;
        private final ActionDependentComponents mComponent;
        private final String mSubstorageName;
        private final Option mOption;
        private final String mUIElement;

        CuaMapActionWrapper(AbstractUIAction action, ActionDependentComponents component)
        {
            this(action, null, component, null, null, null);
        }

        CuaMapActionWrapper(AbstractUIAction action, Object parameter, ActionDependentComponents component)
        {
            this(action, parameter, component, null, null, null);
        }

        CuaMapActionWrapper(String substorageName, Option option)
        {
            this(null, null, null, substorageName, option, null);
        }

        CuaMapActionWrapper(String uiElement)
        {
            this(null, null, null, null, null, uiElement);
        }

        /**
         * All other constructors delegate here; fields a constructor does not use stay null, and
         * equals and hashCode treat null as an ordinary value.
         */
        CuaMapActionWrapper(AbstractUIAction action, Object parameter, ActionDependentComponents component,
                            String substorageName, Option option, String uiElement)
        {
            mAction = action;
            mParameter = parameter;
            mComponent = component;
            mSubstorageName = substorageName;
            mOption = option;
            mUIElement = uiElement;
        }

        AbstractUIAction getAction()
        {
            return mAction;
        }

        Object getParameter()
        {
            return mParameter;
        }

        ActionDependentComponents getComponent()
        {
            return mComponent;
        }

        /**
         * Changes the option only when both a substorage name and an option are present. A Boolean
         * value is accepted only by a BooleanOption, while a non-Boolean value goes to any option
         * type; for example, a Boolean sent by showCuaLabel leaves a non-boolean option unchanged.
         * The value is set in memory and mirrored into the window, and it is saved to the named
         * substorage only if the option is persistent.
         */
        void setOption(AbstractWindow editor, OptionStorage storage, Object value)
        {
            if (((!(value instanceof Boolean)) || (value instanceof Boolean && mOption instanceof BooleanOption)) && mSubstorageName != null && mOption != null)
            {
                mOption.setValue(value);
                editor.setOptionValue(mOption.getName(), storage, value);
                if (mOption.isPersistent())
                {
                    // Reassigning storage only changes the local parameter; the window has already
                    // been given the outer storage above.
                    storage = storage.getSubStorage(mSubstorageName);
                    storage.saveOption(mOption);
                }
            }
        }

        boolean isOptionSet()
        {
            if (mOption != null)
                return true;
            else
                return false;
        }                                                                                      

        boolean isActionSet()
        {
            if (mAction != null)
                return true;
            else
                return false;
        }

        boolean isUIElementSet()
        {
            if (mUIElement != null)
                return true;
            else
                return false;
        }

        Option getOption()
        {
            return mOption;
        }

        String getUIElement()
        {
            return mUIElement;
        }

        /**
         * Combines all six fields with the usual multiply-by-31 scheme, counting null as 0, which
         * keeps it consistent with equals.
         */
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mAction == null) ? 0 : mAction.hashCode());
            result = prime * result + ((mComponent == null) ? 0 : mComponent.hashCode());
            result = prime * result + ((mOption == null) ? 0 : mOption.hashCode());
            result = prime * result + ((mParameter == null) ? 0 : mParameter.hashCode());
            result = prime * result + ((mSubstorageName == null) ? 0 : mSubstorageName.hashCode());
            result = prime * result + ((mUIElement == null) ? 0 : mUIElement.hashCode());
            return result;
        }

        /**
         * Two wrappers are equal only when all six fields are pairwise equal or both null; add
         * relies on this to skip a duplicate registration.
         */
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final CuaMapActionWrapper other = (CuaMapActionWrapper)obj;
            if (mAction == null)
            {
                if (other.mAction != null)
                    return false;
            }
            else if (!mAction.equals(other.mAction))
                return false;
            if (mComponent == null)
            {
                if (other.mComponent != null)
                    return false;
            }
            else if (!mComponent.equals(other.mComponent))
                return false;
            if (mOption == null)
            {
                if (other.mOption != null)
                    return false;
            }
            else if (!mOption.equals(other.mOption))
                return false;
            if (mParameter == null)
            {
                if (other.mParameter != null)
                    return false;
            }
            else if (!mParameter.equals(other.mParameter))
                return false;
            if (mSubstorageName == null)
            {
                if (other.mSubstorageName != null)
                    return false;
            }
            else if (!mSubstorageName.equals(other.mSubstorageName))
                return false;
            if (mUIElement == null)
            {
                if (other.mUIElement != null)
                    return false;
            }
            else if (!mUIElement.equals(other.mUIElement))
                return false;
            return true;
        }
    }

    /**
     * Appends value to the label's array by copying it into an array one element longer. A null
     * label is ignored, and a wrapper equal to one already stored leaves the array untouched.
     * Example: a label with two targets gets a fresh three-element array, which is put back into
     * the map.
     */
    private static void add(int map, String label, CuaMapActionWrapper value)
    {
        if (label == null)
        {
            return;
        }

        // Locking the selected map makes the read, copy and put steps atomic with respect to other
        // add and findAction calls on the same map.
        synchronized (mCuaActions[map])
        {
            CuaMapActionWrapper[] actions = (CuaMapActionWrapper[])mCuaActions[map].get(label);
            if (actions != null)
            {
                for (int i = 0; i < actions.length; i++)
                {
                    if (actions[i].equals(value))
                    {
                        return;
                    }
                }

                CuaMapActionWrapper[] newActions = new CuaMapActionWrapper[actions.length + 1];
                for (int i = 0; i < actions.length; i++)
                {
                    newActions[i] = actions[i];
                }
                newActions[newActions.length - 1] = value;
                actions = newActions;
            }
            else
            {
                actions = new CuaMapActionWrapper[1];
                actions[0] = value;
            }
            mCuaActions[map].put(label, actions);
        }
    }

    /**
     * Registers the action for all component groups. The overloads below differ only in the
     * ActionDependentComponents value (ALL, TOOLBUTTONS, MENUS or POPUPS) and in whether a
     * parameter is passed.
     */
    static void add(int map, String label, AbstractUIAction action)
    {
        add(map, label, new CuaMapActionWrapper(action, ActionDependentComponents.ALL));
    }

    static void add(int map, String label, AbstractUIAction action, Object parameter)
    {
        add(map, label, new CuaMapActionWrapper(action, parameter, ActionDependentComponents.ALL));
    }

    static void addButton(int map, String label, AbstractUIAction action)
    {
        add(map, label, new CuaMapActionWrapper(action, ActionDependentComponents.TOOLBUTTONS));
    }

    static void addButton(int map, String label, AbstractUIAction action, Object parameter)
    {
        add(map, label, new CuaMapActionWrapper(action, parameter, ActionDependentComponents.TOOLBUTTONS));
    }

    static void addMenu(int map, String label, AbstractUIAction action)
    {
        add(map, label, new CuaMapActionWrapper(action, ActionDependentComponents.MENUS));
    }

    static void addMenu(int map, String label, AbstractUIAction action, Object parameter)
    {
        add(map, label, new CuaMapActionWrapper(action, parameter, ActionDependentComponents.MENUS));
    }

    static void addPopupMenu(int map, String label, AbstractUIAction action)
    {
        add(map, label, new CuaMapActionWrapper(action, ActionDependentComponents.POPUPS));
    }

    static void addPopupMenu(int map, String label, AbstractUIAction action, Object parameter)
    {
        add(map, label, new CuaMapActionWrapper(action, parameter, ActionDependentComponents.POPUPS));
    }

    /**
     * The label itself doubles as the UI element name stored in the wrapper.
     */
    static void addUIElement(int map, String label)
    {
        add(map, label, new CuaMapActionWrapper(label));
    }

    static void addOption(int map, String label, String substorageName, Option option)
    {
        add(map, label, new CuaMapActionWrapper(substorageName, option));
    }

    /**
     * Upper-cases the key before the lookup, although add stores labels unchanged. A null cuaKey
     * throws NullPointerException, and an unknown label returns null.
     */
    private static CuaMapActionWrapper[] findAction(int map, String cuaKey)                                                      
    {
        synchronized (mCuaActions[map])
        {
            return (CuaMapActionWrapper[])mCuaActions[map].get(cuaKey.toUpperCase());
        }
    }                                                                     

    /**
     * Applies show to every target under the label: actions through showAction, options through
     * setOption with show as a Boolean, and UI elements through showUIElement. Returns true
     * whenever the label exists, even if no target reacted, and false otherwise.
     */
    static boolean showCuaLabel(int map, AbstractWindow editor, String label, boolean show)
    {
        CuaMapActionWrapper[] actions = findAction(map, label);
        if (actions != null)
        {
            for (int i = 0; i < actions.length; i++)
            {
                final CuaMapActionWrapper a = actions[i];
                if (a.isActionSet())
                {
                    editor.showAction(true, a.getAction(), a.getParameter(), a.getComponent(), show);
                }   
                if (a.isOptionSet())
                {
                    // show is autoboxed to Boolean, so setOption changes only BooleanOption
                    // targets here.
                    a.setOption(editor, editor.getUI().getOptionStorage(), show);
                }
                if (a.isUIElementSet())
                {
                    editor.showUIElement(a.getUIElement(), show);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Dispatches like showCuaLabel but forwards property and value. For option targets the
     * property name is not used, and value is written to the option directly.
     */
    static boolean setCuaProperty(int map, AbstractWindow editor, String label, String property, Object value)
    {
        CuaMapActionWrapper[] actions = findAction(map, label);
        if (actions != null)
        {
            for (int i = 0; i < actions.length; i++)
            {
                CuaMapActionWrapper a = actions[i];
                if (a.isActionSet())
                {
                    editor.setActionProperty(true, a.getAction(), a.getParameter(), a.getComponent(), property, value);
                }
                if (a.isOptionSet())
                {
                    a.setOption(editor, editor.getUI().getOptionStorage(), value);
                }
                if (a.isUIElementSet())
                {
                    editor.setUIElementProperty(a.getUIElement(), property, value);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Writes every label of the map in the UI's lexical order as command lines. Visibility becomes
     * "set cua v_NAME visible" or "invisible", and text, command and extra parameter become t=, c=
     * and e= lines. Each target under a label is written separately, so one label can produce
     * several groups of lines.
     */
    static void list(int map, AbstractWindow window, PrintStream out)
    {
        final List list = new ArrayList();

        // The keys are copied into a list so that they can be sorted without changing the map.
        final Iterator it = mCuaActions[map].keySet().iterator();
        while (it.hasNext())
        {
            list.add(it.next());
        }

        Collections.sort(list, UI.getInstance().getLexicalComparator());

        Iterator iter = list.iterator();
        while (iter.hasNext())
        {
            String name = (String)iter.next();
            CuaMapActionWrapper[] actions = (CuaMapActionWrapper[])mCuaActions[map].get(name);

            for (int i = 0; i < actions.length; i++)
            {
                CuaMapActionWrapper a = actions[i];

                Boolean visible = null;
                String label = null;
                if (a.isActionSet())
                {
                    EditorActionProperties values = window.getActionValues(a.getAction(), a.getParameter(), a.getComponent());
                    if (values != null)
                    {
                        visible = values.isVisible();

                        // Tool buttons use their description as text and fall back to the label
                        // when the description is null.
                        if (ActionDependentComponents.TOOLBUTTONS.equals(a.getComponent()))
                        {
                            label = values.getDescription();
                        }

                        if (label == null)
                        {
                            label = values.getLabel();
                        }
                    }
                }
                else if (a.isOptionSet())
                {
                    Option opt = a.getOption();
                    if (opt instanceof BooleanOption)
                    {
                        visible = ((BooleanOption)opt).getValue();
                    }
                    else
                    {
                        // A non-boolean option reports the string form of its current value as the
                        // text line.
                        label = opt.getValueAsObject().toString();
                    }
                }
                else if (a.isUIElementSet())
                {
                    visible = window.isUIElementVisible(a.getUIElement());
                }
                else
                {
                    // Reached only when a wrapper has no action, option or UI element set, for
                    // example one built from the option constructor with a null option.
                    out.println(".DSC No values for " + name + " found.");
                }

                if (visible != null)
                {
                    String v = visible.booleanValue() ? " visible" : " invisible";
                    out.println("set cua v_" + name + v);
                }

                if (label != null)
                {
                    printSetCua(out, name, "t", label);
                }

                // The c= and e= lines come from the wrapper's own parameter, not from the window's
                // action values as in getCuaInfoList.
                Object param = a.getParameter();
                if (param instanceof ExecuteProcedureActionData)
                {
                    final ExecuteProcedureActionData procData = (ExecuteProcedureActionData)param;
                    String mtextCommand = procData.getMTextCommand();
                    // Without an explicit command, the procedure name prefixed with "$" is used;
                    // for example, procedure name X yields command "$X".
                    if (mtextCommand == null)
                    {
                        mtextCommand = procData.getProcedureName();
                        if (mtextCommand != null)
                        {
                            mtextCommand = "$" + mtextCommand;
                        }
                    }
                    if (mtextCommand != null)
                    {
                        printSetCua(out, name, "c", mtextCommand);
                    }

                    String extraParam = procData.getExtraParam();
                    if (extraParam != null)
                    {
                        printSetCua(out, name, "e", extraParam);
                    }
                }
            }
        }
    }
    
    /**
     * Builds one CuaInfoItem per label in map iteration order, using only the first registered
     * target, so further targets under the same label are not reported. Unlike list, it takes
     * procedure data from the window's EditorActionProperties, and UI elements also supply their
     * label.
     */
    public static List getCuaInfoList(int map, AbstractWindow window)
    {
        final List result = new ArrayList();
        
        final Iterator it = mCuaActions[map].keySet().iterator();
        while (it.hasNext())
        {
            String name = (String)it.next();

            CuaMapActionWrapper[] actions = (CuaMapActionWrapper[])mCuaActions[map].get(name);
            
            // Each stored array has at least one element, because add creates arrays with one
            // entry and only ever grows them.
            CuaMapActionWrapper a = actions[0];

            Boolean visible = null;
            String label = null;
            ExecuteProcedureActionData procData = null;
            if (a.isActionSet())
            {
                EditorActionProperties values = window.getActionValues(a.getAction(), a.getParameter(), a.getComponent());
                if (values != null)
                {
                    visible = values.isVisible();

                    if (ActionDependentComponents.TOOLBUTTONS.equals(a.getComponent()))
                    {
                        label = values.getDescription();
                    }

                    if (label == null)
                    {
                        label = values.getLabel();
                    }
                    
                    procData = values.getActionData();
                }
            }
            else if (a.isOptionSet())
            {
                Option opt = a.getOption();
                if (opt instanceof BooleanOption)
                {
                    visible = ((BooleanOption)opt).getValue();
                }
                else
                {
                    label = opt.getValueAsObject().toString();
                }
            }
            else if (a.isUIElementSet())
            {
                visible = window.isUIElementVisible(a.getUIElement());
                label = window.getUIElementLabel(a.getUIElement());
            }

            // The command is derived the same way as in list: the explicit command first,
            // otherwise "$" plus the procedure name.
            String extraParam = null;
            String mtextCommand = null;
            if (procData != null)
            {
                mtextCommand = procData.getMTextCommand();
                if (mtextCommand == null)
                {
                    mtextCommand = procData.getProcedureName();
                    if (mtextCommand != null)
                    {
                        mtextCommand = "$" + mtextCommand;
                    }
                }
                extraParam = procData.getExtraParam();
            }
            
            // Fields that stayed null (no action values, a boolean option with no text, or no
            // procedure data) are passed into the item as null.
            final CuaInfoItem item = new CuaInfoItem(name, label, extraParam, mtextCommand, visible);
            result.add(item);
        }
        
        return result;
    }

    /**
     * Writes one line of the form set cua NAME TYPE="VALUE"; for example, name X, type t and value
     * Y give set cua X t="Y". The value is inserted without escaping any quotes it contains.
     */
    private static void printSetCua(PrintStream out, String name, String type, String value)
    {
        StringBuffer line = new StringBuffer("set cua ");
        line.append(name);
        line.append(" ");
        line.append(type);
        line.append("=\"");
        line.append(value);
        line.append("\"");
        out.println(line.toString());
    }
}
