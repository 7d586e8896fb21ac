/*
 * Describes configured changes to one action as a property bag: its code, parameter or script,
 * localizable title and description, condition expressions and icon names. Values are filled in
 * through Builder and read back through getters, some of them marked with @Attribute and
 * localizable ones converted by LocalizableConverter. ActionModificationBinding evaluates the
 * expression strings against a controller and writes the results onto the live Action. The parsed
 * shortcut is held in a separate field, set once the binding has resolved it.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.Shortcut;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.annotations.MultiConverter;

public class ActionModification extends AbstractUIModification
{
    /**
     * Raw Enum type because codes come from different enum types; hence the unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    static final UIElement.Property<Enum> ACTION_CODE = new UIElement.Property<Enum>("code");

    /**
     * Holds expression text, or the literals "true"/"false", evaluated to decide the action's
     * enabled state.
     */
    static final UIElement.Property<String> ENABLED_IF = new UIElement.Property<>("enabledIf");

    /**
     * Expression text that must evaluate to a string ShortcutConverter can parse.
     */
    static final UIElement.Property<String> SHORTCUT = new UIElement.Property<>("shortcut");

    static final UIElement.Property<String> GLOBAL = new UIElement.Property<>("global");

    static final UIElement.Property<String> ICON = new UIElement.Property<>("icon");

    static final UIElement.Property<String> DISABLED_ICON = new UIElement.Property<>("disabledIcon");

    static final UIElement.Property<String> SELECTED_ICON = new UIElement.Property<>("selectedIcon");

    /**
     * Parsed form of SHORTCUT; stays null until a binding resolves it, and is kept outside the
     * property bag.
     */
    private Shortcut mShortcut;

    ActionModification()
    {
        super();
    }

    public static class Builder extends AbstractUIModification.Builder<ActionModification>
    {
        @Override
        protected ActionModification createInstance()
        {
            return new ActionModification();
        }

        public void setActionCode(Enum code)
        {
            getBuiltInstance().put(ACTION_CODE, code);
        }

        public void setParameter(Object parameter)
        {
            // A null parameter is ignored, so an earlier parameter or script is never erased.
            if (parameter != null)
            {
                getBuiltInstance().put(Action.PARAMETER, parameter);
            }
        }

        public void setScript(String parameter)
        {
            // Script and parameter share the PARAMETER slot, so the later of the two calls wins;
            // empty scripts are ignored.
            if (parameter != null && parameter.length() > 0)
            {
                getBuiltInstance().put(Action.PARAMETER, parameter);
            }
        }

        public void setTitle(Localizable name)
        {
            getBuiltInstance().put(LOCALIZABLE_TITLE, name);
        }

        public void setDescription(Localizable description)
        {
            getBuiltInstance().put(LOCALIZABLE_DESCRIPTION, description);
        }

        public void setEnabledIf(String enabledIf)
        {
            getBuiltInstance().put(ENABLED_IF, enabledIf);
        }

        public void setShortcut(String shortcut)
        {
            getBuiltInstance().put(SHORTCUT, shortcut);
        }

        public void setGlobal(String global)
        {
            getBuiltInstance().put(GLOBAL, global);
        }

        public void setIcon(String icon)
        {
            getBuiltInstance().put(ICON, icon);
        }

        public void setDisabledIcon(String disabledIcon)
        {
            getBuiltInstance().put(DISABLED_ICON, disabledIcon);
        }

        public void setSelectedIcon(String selectedIcon)
        {
            getBuiltInstance().put(SELECTED_ICON, selectedIcon);
        }
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @Attribute(name = "code")
    public Enum getActionCode()
    {
        return get(ACTION_CODE);
    }

    @Attribute
    public Object getParameter()
    {
        return get(Action.PARAMETER);
    }

    /**
     * Returns the parameter only when it is a String, so a non-string parameter yields null.
     */
    public String getScript()
    {
        Object result = getParameter();

        if (result instanceof String)
        {
            return (String) result;
        }

        return null;
    }

    @Attribute
    public String getShortcut()
    {
        return get(SHORTCUT);
    }

    @Attribute
    public String getGlobal()
    {
        return get(GLOBAL);
    }

    @Attribute
    @MultiConverter(LocalizableConverter.class)
    public Localizable getTitle()
    {
        return get(LOCALIZABLE_TITLE);
    }

    public String getTitle(Language language) {
        Localizable result = getTitle();

        // Null when no title is configured; what a missing language gives is up to
        // Localizable.getValue.
        return result == null ? null : result.getValue(language);
    }

    @Attribute
    @MultiConverter(LocalizableConverter.class)
    public Localizable getDescription()
    {
        return get(LOCALIZABLE_DESCRIPTION);
    }

    public String getDescription(Language language) {
        Localizable result = getDescription();

        return result == null ? null : result.getValue(language);
    }

    public String getEnabledIf()
    {
        return get(ENABLED_IF);
    }

    public String getIcon()
    {
        return get(ICON);
    }

    public String getDisabledIcon()
    {
        return get(DISABLED_ICON);
    }

    public String getSelectedIcon()
    {
        return get(SELECTED_ICON);
    }

    /**
     * Called by the binding after parsing, so getResolvedShortcut reflects the most recent
     * successful update.
     */
    public void setShortcut(Shortcut shortcut)
    {
        mShortcut = shortcut;
    }

    public Shortcut getResolvedShortcut()
    {
        return mShortcut;
    }
}
