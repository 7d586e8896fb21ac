/*
 * Supplies localized data-layer error texts on the JVM. Every public method fetches a pattern from
 * the DataMessages resource bundle for the current Localizator locale and strips a translate
 * prefix through LocalizatorUtil. Methods that take arguments then fill them into the pattern with
 * MessageFormat.
 */
package de.dorrevia.mtext.tonic.i18n;

import de.dorrevia.mtext.editor.model.Localizator;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;
import de.dorrevia.mtext.util.LocalizatorUtil;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

@Service(platform = Service.Platform.JVM)
public class DataMessagesServiceJVM implements DataMessagesService {

    /**
     * Looks the bundle up on every call instead of keeping it in a field, so a locale change made
     * through Localizator applies to the next message; ResourceBundle keeps its own cache of
     * loaded bundles.
     */
    private static ResourceBundle getBundle() {
        return ResourceBundle.getBundle("de.dorrevia.mtext.tonic.i18n.DataMessages", Localizator.getLocale());
    }

    /**
     * A missing key, or a bundle that cannot be found, does not throw: for key cyclicReference the
     * caller gets the marker !cyclicReference!, which then passes through MessageFormat unchanged
     * because it has no placeholders.
     */
    private static String getString(String key) {
        try {
            return LocalizatorUtil.stripTranslatePrefix(getBundle().getString(key));
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
    }

    @Override
    public String undefinedParameter(String parameter, String function) {
        // MessageFormat puts parameter into {0} and function into {1}; single quotes in the
        // pattern act as escapes, so a translation must write an apostrophe as two.
        return MessageFormat.format(getString("undefinedParameter"), parameter, function);
    }

    @Override
    public String missingParameter(String parameter, String function) {
        return MessageFormat.format(getString("missingParameter"), parameter, function);
    }

    @Override
    public String illegalValidationErrorCall() {
        // Returned without MessageFormat, so quotes and braces in this pattern stay literal.
        return getString("illegalValidationErrorCall");
    }

    @Override
    public String cyclicReference(String path) {
        return MessageFormat.format(getString("cyclicReference"), path);
    }

    @Override
    public String nodeIsNotChild1(String child) {
        return MessageFormat.format(getString("nodeIsNotChild1"), child);
    }

    @Override
    public String nodeIsNotChild2(String child, String parent) {
        return MessageFormat.format(getString("nodeIsNotChild2"), child, parent);
    }

    @Override
    public String scriptExecutionTooLong(String functionName) {
        return MessageFormat.format(getString("scriptExecutionTooLong"), functionName);
    }

    @Override
    public String undefinedExpression(String expression, String message) {
        return MessageFormat.format(getString("undefinedExpression"), expression, message);
    }
}
