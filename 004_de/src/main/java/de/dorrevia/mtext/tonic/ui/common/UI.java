/*
 * Holds one immutable set of user-interface sections (editor areas, property pages, toolbars,
 * context menu, predefined colors, shortcuts) together with branding colors, contribution
 * language, semantics-analysis configuration, settings and a version. Localization, custom-icon
 * resolution and action lookup are passed on to whichever sections are non-null, so any section
 * may be absent. Action and group lookups search toolbars, then property pages, then context menu;
 * editor areas and shortcuts are searched by neither.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.function.Consumer;

public class UI {
	
	public static final int								CURRENT_VERSION = 25;
	/**
	 * EMPTY has empty sections but null branding colors, contribution language, semantics
	 * configuration and settings, so those getters return null even on this instance.
	 */
	public static final UI								EMPTY = new UI(new EditorAreas(), new PropertyPages(), 
																	new Toolbars(), new ContextMenu(), 
																	new PredefinedColors(), new Shortcuts(), null, null, null, null, CURRENT_VERSION, null);
	
	private final EditorAreas							mEditorAreas;
	private final PropertyPages							mPropertyPages;
	private final Toolbars								mToolbars;
	private final ContextMenu							mContextMenu;
	private final PredefinedColors						mPredefinedColors;
	private final Shortcuts								mShortcuts;
	private final Color									mBrandingColor;
	private final int									mVersion;
	private final Settings								mSettings;
	private final String								mBrandingForegroundColor;
	private final ContributionLanguage					mContributionLanguage;
	private final SemanticsAnalysisConfiguration		mSemanticsAnalysisConfiguration;
	
	public UI(EditorAreas editorAreas, PropertyPages propertyPages, Toolbars toolbars, 
				ContextMenu contextMenu, PredefinedColors predefinedColors, Shortcuts shortcuts,
					Color brandingColor, String brandingForegroundColor, ContributionLanguage contributionLanguage,
					SemanticsAnalysisConfiguration semanticsAnalysisConfiguration,
						Integer version, Settings settings) {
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
		// A null version is stored as 0 rather than unboxed, so a UI built without a version
		// reports version 0 instead of throwing.
		this.mVersion = version == null ? 0 : version;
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
	 * De/localize the UI with respect to the specified {@link Language}.
	 * 
	 * @param language	the language to localize to
	 * @return			true if at least one de/localized text was found
	 */
	public boolean localize(Language language) {
		// Every non-null section is localized even after an earlier one returned true, because
		// each call runs before result is set; predefined colors are not localized.
		boolean result = false;
		if (mContextMenu != null && mContextMenu.localize(language)) {
			result = true;
		}
		if (mToolbars != null && mToolbars.localize(language)) {
			result = true;
		}
		if (mEditorAreas != null && mEditorAreas.localize(language)) {
			result = true;
		}
		if (mPropertyPages != null && mPropertyPages.localize(language)) {
			result = true;
		}
		if (mShortcuts != null && mShortcuts.localize(language)) {
			result = true;
		}
		return result;
	}
	
	public boolean resolveCustomIcons() {
		// A one-element array is used because the lambda can only capture effectively final
		// locals; it turns true if any action in any section resolved an icon.
		final boolean[] result = new boolean[1];
		Consumer<Action> consumer = action -> {
			if (action.resolveCustomIcons()) {
				result[0] = true;
			}
		};
		if (mContextMenu != null ) mContextMenu.forEachAction(consumer);
		if (mToolbars != null ) mToolbars.forEachAction(consumer);
		if (mEditorAreas != null ) mEditorAreas.forEachAction(consumer);
		if (mPropertyPages != null ) mPropertyPages.forEachAction(consumer);
		if (mShortcuts != null ) mShortcuts.forEachAction(consumer);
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
	 * Only property pages hold groups, so this returns null when there are none.
	 */
	public PropertyGroup findGroup(String groupCode) {
		return mPropertyPages == null ? null : mPropertyPages.findGroup(groupCode);
	}
	
	public void findGroup(String groupCode, Consumer<PropertyGroup> consumer) {
		if (mPropertyPages != null) {
			mPropertyPages.findGroup(groupCode, consumer);
		}
	}
	
	/**
	 * The consumer may receive matches from all three sections in this order, so one code can
	 * yield several actions.
	 */
	public void findActions(String code, Consumer<Action> consumer) {
		if (mToolbars != null) {
			mToolbars.findActions(code, consumer);
		}
		if (mPropertyPages != null) {
			mPropertyPages.findActions(code, consumer);
		}
		if (mContextMenu != null) {
			mContextMenu.findActions(code, consumer);
		}
	}
	
	public void findActions(Enum code, Object parameter, Consumer<Action> consumer) {
		if (mToolbars != null) {
			mToolbars.findActions(code, parameter, consumer);
		}
		if (mPropertyPages != null) {
			mPropertyPages.findActions(code, parameter, consumer);
		}
		if (mContextMenu != null) {
			mContextMenu.findActions(code, parameter, consumer);
		}
	}

	/**
	 * The first non-null match wins, so a toolbar action hides a property-page or context-menu
	 * action with the same code and parameter.
	 */
	public Action findAction(Enum code, Object parameter) {
		if (mToolbars != null) {
			Action result = mToolbars.findAction(code, parameter);
			if (result != null) {
				return result;
			}
		}
		if(mPropertyPages != null) {
			Action result = mPropertyPages.findAction(code, parameter);
			if (result != null) {
				return result;
			}
		}
		if (mContextMenu != null) {
			Action result = mContextMenu.findAction(code, parameter);
			if (result != null) {
				return result;
			}
		}
		return null;
	}
}
