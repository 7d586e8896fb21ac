/*
 * Writes the default layer of the common plugin's preference store. It covers marker severities,
 * editor flags, per-command nesting-marker severities, the preselected activation time, the
 * packages-view filter, syntax-colouring styles and the iteration limit. A value set with
 * setDefault is used only when the user has stored nothing for that key, and it is what the pages
 * restore on Restore Defaults. The nesting-marker defaults come from a loop over
 * PreferenceConstants.NESTING_MARKERS, so readers must build those keys with
 * getNestingMarkerPreferenceName.
 */
package de.dorrevia.mtext.workbench.common.preferences;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.RGB;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

    public void initializeDefaultPreferences() {
        IPreferenceStore store = CommonPlugin.getInstance().getPreferenceStore();
        store.setDefault(PreferenceConstants.SHOW_DEPRECATED_COMMANDS, false);
        store.setDefault(PreferenceConstants.AUTO_INSERT_SINGLE, true);
        // Severities are stored as the enum constant's name, for example "WARNING" from
        // MarkerType.WARNING.toString(), because IPreferenceStore has no enum type.
        String warning = MarkerType.WARNING.toString();
        String none = MarkerType.NONE.toString();
        store.setDefault(PreferenceConstants.DEPRECATED_COMMANDS_MARKER, warning);
        store.setDefault(PreferenceConstants.DEPRECATED_RESOURCES_MARKER, none);
        store.setDefault(PreferenceConstants.SYNTAX_ERROR_IN_JAVASCRIPT_EXPRESSION_MARKER, none);
        // Boolean.FALSE.booleanValue() is simply false, the same as the literal used above.
        store.setDefault(PreferenceConstants.CHECK_DEPRECATION_IF_DEPRECATED,
        		Boolean.FALSE.booleanValue());
        store.setDefault(PreferenceConstants.REFERENCE_TO_DEPRECATED_DATAMODEL_NODE_MARKER, warning);
        String error = MarkerType.ERROR.toString();
        store.setDefault(PreferenceConstants.UNSUPPORTED_COMMANDS_MARKER, error);
        store.setDefault(PreferenceConstants.UNKNOWN_DATA_PROVIDER_MARKER, error);
        store.setDefault(PreferenceConstants.REFERENCE_TO_NON_EXISTING_DATAMODEL_NODE_MARKER, error);
        store.setDefault(PreferenceConstants.MODEL_NOT_FOUND_MARKER, error);
        
        // Six commands each get a key, made of the nesting prefix followed by the command's
        // toString().
        for(MTextCommand cmd : PreferenceConstants.NESTING_MARKERS) {
        	// A command whose toString() begins with TABLE.getValue() gets WARNING, and every
        	// other command gets ERROR. The test mixes toString() and getValue(), so both must
        	// spell TABLE the same way for TABLE to match itself.
        	store.setDefault(
        		PreferenceConstants.getNestingMarkerPreferenceName(cmd),
        		// table nesting markers are warnings by default, all others errors
        		cmd.toString().startsWith(MTextCommand.TABLE.getValue())?warning:error
        	);
        }
        
        // Stored as the ActivationTime constant's toString(), so readers must compare against that
        // string.
        store.setDefault(PreferenceConstants.PRESELECTED_ACTIVATION_TIME, ActivationTime.MANUAL.toString());
        // default for grouping old packages in the Document Packages Viewer
        store.setDefault(PreferenceConstants.PACKAGES_VIEW_HIDE_OLD_PACKAGES, PackagesViewPreferencePage.VIEW_ALL_PREFERENCE_NAME);

        // commands
        store.setDefault(PreferenceConstants.COMMAND_FONT_BOLD, false);
        // PreferenceConverter.setDefault stores the RGB as the string 0,0,255, which
        // PreferenceConverter reads back as a color; commands are pure blue.
        PreferenceConverter.setDefault(store, PreferenceConstants.COMMAND_FONT_COLOR, new RGB(0, 0, 255));
        store.setDefault(PreferenceConstants.COMMAND_FONT_ITALICS, false);
        store.setDefault(PreferenceConstants.COMMAND_FONT_STRIKETHROUGH, false);
        store.setDefault(PreferenceConstants.COMMAND_FONT_UNDERLINED, false);
		
        // invalid commands
        store.setDefault(PreferenceConstants.INVALID_COMMAND_FONT_BOLD, false);
        // Invalid commands differ from commands only in color, which is pure red.
        PreferenceConverter.setDefault(store, PreferenceConstants.INVALID_COMMAND_FONT_COLOR, new RGB(255, 0, 0));
        store.setDefault(PreferenceConstants.INVALID_COMMAND_FONT_ITALICS, false);
        store.setDefault(PreferenceConstants.INVALID_COMMAND_FONT_STRIKETHROUGH, false);
        store.setDefault(PreferenceConstants.INVALID_COMMAND_FONT_UNDERLINED, false);
		
		// comments
        store.setDefault(PreferenceConstants.COMMENT_FONT_BOLD, false);
        PreferenceConverter.setDefault(store, PreferenceConstants.COMMENT_FONT_COLOR, new RGB(128, 128, 128));
        // Comments are the only token type here that defaults to italic without bold.
        store.setDefault(PreferenceConstants.COMMENT_FONT_ITALICS, true);
        store.setDefault(PreferenceConstants.COMMENT_FONT_STRIKETHROUGH, false);
        store.setDefault(PreferenceConstants.COMMENT_FONT_UNDERLINED, false);
		
        // text
        store.setDefault(PreferenceConstants.TEXT_FONT_BOLD, false);
        PreferenceConverter.setDefault(store, PreferenceConstants.TEXT_FONT_COLOR, new RGB(0, 0, 0));
        store.setDefault(PreferenceConstants.TEXT_FONT_ITALICS, false);
        store.setDefault(PreferenceConstants.TEXT_FONT_STRIKETHROUGH, false);
        store.setDefault(PreferenceConstants.TEXT_FONT_UNDERLINED, false);

        // model calls
        store.setDefault(PreferenceConstants.MODEL_CALL_FONT_BOLD, true);
        // Model calls share the black of plain text and differ from it only by being bold.
        PreferenceConverter.setDefault(store, PreferenceConstants.MODEL_CALL_FONT_COLOR, new RGB(0, 0, 0));
        store.setDefault(PreferenceConstants.MODEL_CALL_FONT_ITALICS, false);
        store.setDefault(PreferenceConstants.MODEL_CALL_FONT_STRIKETHROUGH, false);
        store.setDefault(PreferenceConstants.MODEL_CALL_FONT_UNDERLINED, false);

        // variables
        store.setDefault(PreferenceConstants.VARIABLE_FONT_BOLD, true);
        // Variables and data providers share green 0,128,0; data providers add italic on top of
        // bold.
        PreferenceConverter.setDefault(store, PreferenceConstants.VARIABLE_FONT_COLOR, new RGB(0, 128, 0));
        store.setDefault(PreferenceConstants.VARIABLE_FONT_ITALICS, false);
        store.setDefault(PreferenceConstants.VARIABLE_FONT_STRIKETHROUGH, false);
        store.setDefault(PreferenceConstants.VARIABLE_FONT_UNDERLINED, false);

        // data provider
        store.setDefault(PreferenceConstants.DATA_PROVIDER_FONT_BOLD, true);
        PreferenceConverter.setDefault(store, PreferenceConstants.DATA_PROVIDER_FONT_COLOR, new RGB(0, 128, 0));
        store.setDefault(PreferenceConstants.DATA_PROVIDER_FONT_ITALICS, true);
        store.setDefault(PreferenceConstants.DATA_PROVIDER_FONT_STRIKETHROUGH, false);
        store.setDefault(PreferenceConstants.DATA_PROVIDER_FONT_UNDERLINED, false);

        // default max iteration count
        store.setDefault(PreferenceConstants.MAX_ITERATION_COUNT, 1000);

	}
}
