/*
 * Holds one UI customization: its editor areas, property pages, toolbars, context menu, predefined
 * colors, shortcuts, branding colors, contribution language, semantics analysis configuration,
 * version and settings. All of these are fixed at construction. Every operation fans out to the
 * parts that are not null and skips a null part. Localizing and icon resolution visit the context
 * menu, toolbars, editor areas, property pages and shortcuts, and report whether anything changed.
 * Action lookups search only the toolbars, then the property pages, then the context menu, in that
 * order.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.function.Consumer;

/** UI customizing such as toolbar entries and property pages.
 *
 */
public class UI {
    /**
     * Version stamped on EMPTY; the constructor does not fall back to this value when no version
     * is given.
     */
    public static final int CURRENT_VERSION = 25;

    /**
     * Every container part is present but empty. Branding colors, contribution language, semantics
     * analysis configuration and settings are null, so their getters on EMPTY return null.
     */
    public static final UI EMPTY = new UI(new EditorAreas(), new PropertyPages(), new Toolbars(), new ContextMenu(),
            new PredefinedColors(), new Shortcuts(), null, null, null, null, CURRENT_VERSION, null);

    private final EditorAreas mEditorAreas;
    private final PropertyPages mPropertyPages;
    private final Toolbars mToolbars;
    private final ContextMenu mContextMenu;
    private final PredefinedColors mPredefinedColors;
    private final Shortcuts mShortcuts;
    private final Color mBrandingColor;
    private final int mVersion;
    private final Settings mSettings;
    private final String mBrandingForegroundColor;
    private final ContributionLanguage mContributionLanguage;
    private final SemanticsAnalysisConfiguration mSemanticsAnalysisConfiguration;

    public UI(EditorAreas editorAreas, PropertyPages propertyPages, Toolbars toolbars,
              ContextMenu contextMenu, PredefinedColors predefinedColors, Shortcuts shortcuts, Color brandingColor,
              String brandingForegroundColor, ContributionLanguage contributionLanguage,
              SemanticsAnalysisConfiguration semanticsAnalysisConfiguration, Integer version, Settings settings) {
        mEditorAreas = editorAreas;
        mPropertyPages = propertyPages;
        mToolbars = toolbars;
        mContextMenu = contextMenu;
        mPredefinedColors = predefinedColors;
        mShortcuts = shortcuts;
        mBrandingColor = brandingColor;
        mBrandingForegroundColor = brandingForegroundColor;
        mContributionLanguage = contributionLanguage;
        mSemanticsAnalysisConfiguration = semanticsAnalysisConfiguration;
        // A missing version becomes 0, below CURRENT_VERSION (25), so it never reads as current.
        mVersion = version == null ? 0 : version;
        mSettings = settings;
    }

    public EditorAreas getEditorAreas() {
        return mEditorAreas;
    }

    public PropertyPages getPropertyPages() {
        return mPropertyPages;
    }

    public Toolbars getToolbars() {
        return mToolbars;
    }

    public ContextMenu getContextMenu() {
        return mContextMenu;
    }

    public PredefinedColors getPredefinedColors() {
        return mPredefinedColors;
    }

    public Shortcuts getShortcuts() {
        return mShortcuts;
    }

    public int getVersion() {
        return mVersion;
    }

    public Settings getSettings() {
        return mSettings;
    }

    /**
     * Each part is asked even after an earlier one returned true, so all parts get localized. The
     * boolean only reports whether at least one changed. For example, toolbars true and shortcuts
     * false still gives true, with shortcuts localized too. Predefined colors are never localized.
     */
    public boolean localize(Language language) {
        boolean result = false;
        if (mContextMenu != null && mContextMenu.localize(language)) result = true;
        if (mToolbars != null&& mToolbars.localize(language)) result = true;
        if (mEditorAreas != null && mEditorAreas.localize(language)) result = true;
        if (mPropertyPages != null && mPropertyPages.localize(language)) result = true;
        if (mShortcuts != null && mShortcuts.localize(language)) result = true;
        return result;
    }

    public boolean resolveCustomIcons() {
        // A one-element array lets the lambda record a hit, because captured locals must be
        // effectively final.
        final boolean[] result = {false};
        // One consumer is shared by all parts, so every action in every non-null part is visited.
        // The result is true if any single action resolved an icon.
        Consumer<Action> consumer= a -> {
            if (a.resolveCustomIcons()) result[0] = true;
        };
        if (mContextMenu != null) mContextMenu.forEachAction(consumer);
        if (mToolbars != null) mToolbars.forEachAction(consumer);
        if (mEditorAreas != null) mEditorAreas.forEachAction(consumer);
        if (mPropertyPages != null) mPropertyPages.forEachAction(consumer);
        if (mShortcuts != null) mShortcuts.forEachAction(consumer);
        return result[0];
    }

    public ContributionLanguage getContributionLanguage() {
        return mContributionLanguage;
    }

    public SemanticsAnalysisConfiguration getSemanticsAnalysisConfiguration() {
        return mSemanticsAnalysisConfiguration;
    }

    @Attribute(name="branding-color")
    public Color getBrandingColor() {
        return mBrandingColor;
    }

    @Attribute(name="branding-foreground-color")
    public String getBrandingForegroundColor() {
        return mBrandingForegroundColor;
    }

    /**
     * Returns null both when there are no property pages and when the pages hold no such group.
     */
    public PropertyGroup findGroup(String id) {
        return mPropertyPages == null ? null : mPropertyPages.findGroup(id);
    }

    /**
     * Callback is not called if the given group is not installed.
     */
    public void findGroup(String id, Consumer<PropertyGroup> consumer) {
        if (mPropertyPages != null) mPropertyPages.findGroup(id, consumer);
    }

    /**
     * Finds the action and calls the given Consumer.
     * Callback is not called, if no matching Action found.
     */
    public void findActions(String id, Consumer<Action> consumer) {
        // The consumer may run several times, once per match across toolbars, property pages and
        // context menu in that order. Editor areas and shortcuts are not searched.
        if (mToolbars != null) mToolbars.findActions(id, consumer);
        if (mPropertyPages != null) mPropertyPages.findActions(id, consumer);
        if (mContextMenu != null) mContextMenu.findActions(id, consumer);
    }

    /**
     * Same search order and possible multiple callbacks as the id-based variant, but matching on
     * code and parameter.
     */
    public void findActions(Enum code, Object parameter, Consumer<Action> consumer) {
        if (mToolbars != null) mToolbars.findActions(code, parameter, consumer);
        if (mPropertyPages != null) mPropertyPages.findActions(code, parameter, consumer);
        if (mContextMenu != null) mContextMenu.findActions(code, parameter, consumer);
    }

    /**
     * Returns the first match in the order toolbars, property pages, context menu. A toolbar
     * action therefore wins over a context-menu action with the same code and parameter.
     */
    public Action findAction(Enum code, Object parameter) {
        if (mToolbars != null) {
            Action result = mToolbars.findAction(code, parameter);
            if (result != null) return result;
        }
        if (mPropertyPages != null) {
            Action result = mPropertyPages.findAction(code, parameter);
            if (result != null) return result;
        }
        if (mContextMenu != null) {
            Action result = mContextMenu.findAction(code, parameter);
            if (result != null) return result;
        }
        return null;
    }
}
