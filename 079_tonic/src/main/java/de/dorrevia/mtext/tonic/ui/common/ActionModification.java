/*
 * Holds one action's configured attributes as typed properties of an AbstractUIModification: code,
 * parameter, title, description, conditions, shortcut text, global flag and icons. The nested
 * Builder fills them by putting values into the instance it builds, and the getters read them
 * back. Title and description are Localizable, and the language overloads resolve them for one
 * language. The parsed Shortcut is kept in a plain field outside the property store: a caller sets
 * it with setShortcut after parsing the shortcut text, and getResolvedShortcut returns it.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.Shortcut;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.annotations.MultiConverter;

/**
 * Assigns action specific attributes such as a script to an action, e.g. a menu item, list item etc.
 */
public class ActionModification extends AbstractUIModification {
    /**
     * Reference to the action to modify via its code.
     */
    static final UIElement.Property<Enum> ACTION_CODE = new UIElement.Property<>("code");

    /**
     * Condition expression, kept as raw text, that decides whether the action is enabled;
     * ActionModificationBinding evaluates it.
     */
    static final UIElement.Property<String> ENABLED_IF = new UIElement.Property<>("enabledIf");

    /**
     * Shortcut specified as string
     */
    static final UIElement.Property<String> SHORTCUT = new UIElement.Property<>("shortcut");

    /**
     * Global flag specified as string
     */
    static final UIElement.Property<String> GLOBAL = new UIElement.Property<>("global");

    /**
     * Reference to the icon to use in <code>mtx:icon.[CATEGORY].[NAME]</code> notation.
     */
    static final UIElement.Property<String> ICON = new UIElement.Property<>("icon");

    /**
     * Reference to the disabled icon to use in <code>mtx:icon.[CATEGORY].[NAME]</code> notation.
     */
    static final UIElement.Property<String> DISABLED_ICON = new UIElement.Property<>("disabledIcon");

    /**
     * Reference to the selected icon to use in <code>mtx:icon.[CATEGORY].[NAME]</code> notation.
     */
    static final UIElement.Property<String> SELECTED_ICON = new UIElement.Property<>("selectedIcon");

    private Shortcut mShortcut;

    /**
     * Package-private, so code outside this package gets instances through Builder, whose
     * createInstance calls this constructor.
     */
    ActionModification() {
    }

    public static Builder builder() {
        return new Builder();
    }

    @Attribute(name="code")
    public Enum getActionCode() {
        return get(ACTION_CODE);
    }

    /**
     * A parameter value is not translated.
     * @return parameter value
     */
    @Attribute
    public Object getParameter() {
        // Read under the Action.PARAMETER key that Action itself uses, so a binding can copy the
        // value across under the same key.
        return get(Action.PARAMETER);
    }

    /**
     * A script is translated. Equivalent to getParameter() if the parameter is a string.
     * @return the parameter if it is a string, otherwise null
     */
    public String getScript() {
        // For example, a String parameter "run()" is returned as is, while an Integer parameter or
        // no parameter yields null.
        Object result = getParameter();
        if (result instanceof String) {
            return (String)result;
        }
        return null;
    }

    @Attribute
    public String getShortcut() {
        return get(SHORTCUT);
    }

    @Attribute
    public String getGlobal() {
        return get(GLOBAL);
    }

    @Attribute
    @MultiConverter(LocalizableConverter.class)
    public Localizable getTitle() {
        return get(LOCALIZABLE_TITLE);
    }

    /**
     * Returns null when no title is set; otherwise the Localizable's value for the given language.
     */
    public String getTitle(Language language) {
        Localizable result = getTitle();
        return result == null ? null : result.getValue(language);
    }

    @Attribute
    @MultiConverter(LocalizableConverter.class)
    public Localizable getDescription() {
        return get(LOCALIZABLE_DESCRIPTION);
    }

    public String getDescription(Language language) {
        Localizable result = getDescription();
        return result == null ? null : result.getValue(language);
    }

    public String getEnabledIf() {
        return get(ENABLED_IF);
    }

    public String getIcon() {
        return get(ICON);
    }

    public String getDisabledIcon() {
        return get(DISABLED_ICON);
    }

    public String getSelectedIcon() {
        return get(SELECTED_ICON);
    }

    public void setShortcut(Shortcut shortcut) {
        mShortcut = shortcut;
    }

    /**
     * Not derived from getShortcut: it returns only what setShortcut last stored, and null before
     * the first call.
     */
    public Shortcut getResolvedShortcut() {
        return mShortcut;
    }

    public static class Builder extends AbstractUIModification.Builder<ActionModification> {
        @Override
        protected ActionModification createInstance() {
            return new ActionModification();
        }

        public void setActionCode(Enum code) {
            getBuiltInstance().put(ACTION_CODE, code);
        }

        /**
         * A null parameter is ignored, so it never clears a value that an earlier call stored.
         */
        public void setParameter(Object parameter) {
            if (parameter != null) {
                getBuiltInstance().put(Action.PARAMETER, parameter);
            }
        }

        /**
         * Null and empty strings are ignored. It shares the Action.PARAMETER slot with
         * setParameter, so whichever of the two is called later with a usable value wins.
         */
        public void setScript(String parameter) {
            if (parameter != null && parameter.length() > 0) {
                getBuiltInstance().put(Action.PARAMETER, parameter);
            }
        }

        /**
         * Unlike the parameter setters, this setter and the ones after it pass their value to put
         * unchecked, null included.
         */
        public void setTitle(Localizable name) {
            getBuiltInstance().put(LOCALIZABLE_TITLE, name);
        }

        public void setDescription(Localizable description) {
            getBuiltInstance().put(LOCALIZABLE_DESCRIPTION, description);
        }

        public void setEnabledIf(String enabledIf) {
            getBuiltInstance().put(ENABLED_IF, enabledIf);
        }

        public void setShortcut(String shortcut) {
            getBuiltInstance().put(SHORTCUT, shortcut);
        }

        public void setGlobal(String global) {
            getBuiltInstance().put(GLOBAL, global);
        }

        public void setIcon(String icon) {
            getBuiltInstance().put(ICON, icon);
        }

        public void setDisabledIcon(String disabledIcon) {
            getBuiltInstance().put(DISABLED_ICON, disabledIcon);
        }

        public void setSelectedIcon(String selectedIcon) {
            getBuiltInstance().put(SELECTED_ICON, selectedIcon);
        }
    }
}
