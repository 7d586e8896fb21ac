package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.util.LocalizatorUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Handles the translation of resource ID&apos;s to localized texts. */
public class Localizator {
    /**
     * Bundles are cached per locale and shared by all threads. Access is guarded by the class lock
     * in getResourceBundle.
     */
    private static final HashMap<Locale, ResourceBundle> RESOURCE_BUNDLE = new HashMap<Locale, ResourceBundle>();
    private static ThreadLocal<Locale> LOCALE = new ThreadLocal<Locale>() {
        @Override
        protected Locale initialValue() {
            // A thread that never calls setLocale uses the JVM default locale as it is when that
            // thread first asks.
            return Locale.getDefault();
        }
    };

    private static ResourceBundle getResourceBundle() throws MissingResourceException {
        return getResourceBundle(LOCALE.get());
    }

    private static ResourceBundle getResourceBundle(Locale locale) throws MissingResourceException {
        synchronized(Localizator.class) {
            ResourceBundle result = RESOURCE_BUNDLE.get(locale);

            if (result == null) {
                // getBundle throws MissingResourceException when no bundle exists, and nothing is
                // cached then.
                result = ResourceBundle.getBundle(ModelResources.class.getName(), locale);
                RESOURCE_BUNDLE.put(locale, result);
            }

            return result;
        }
    }

    private static ResourceBundle getEnglishResourceBundle() throws MissingResourceException {
        return getResourceBundle(Locale.ENGLISH);
    }

    /** Gets the localized/translated text for the resource ID.
     * @param resourceId the id of the message text, as it appears (as Java ID) in the ModelResources interface. */
    public static String getMessage(String resourceId) {
        return getMessage(resourceId, getResourceBundle());
    }

    /** Gets the localized/translated text for the resource ID and the specified locale. */
    static String getMessage(Locale locale, String resourceId) {
        return getMessage(resourceId, getResourceBundle(locale));
    }

    /** Gets the English text for the resource ID. */
    static String getEnglishMessage(String resourceId) {
        return getMessage(resourceId, getEnglishResourceBundle());
    }

    private static String getMessage(String resourceId, ResourceBundle resourceBundle) {
        try {
            return LocalizatorUtil.stripTranslatePrefix(resourceBundle.getString(resourceId));
        }
        catch (MissingResourceException e) {
            // A missing key yields the resource ID itself, so callers get a readable fallback
            // instead of an exception.
            return resourceId;
        }
        catch (NullPointerException e) {
            // getString throws this for a null ID. The stack trace is printed and the ID is
            // returned unchanged.
            e.printStackTrace();
            return resourceId;
        }
    }

    /** Gets and format the localized/translated text for the resource ID.
     * @param resourceId the id of the message text, as it appears (as Java ID) in the ModelResources interface. */
    public static String formatMessage(String resourceId, Object ... arguments) {
        // MessageFormat treats {n} as placeholders and single quotes as escapes, so an apostrophe
        // in a translated text must be doubled. A missing key formats the ID itself.
        return MessageFormat.format(getMessage(resourceId), arguments);
    }

    /** Gets and format the localized/translated text for the resource ID.
     * @param resourceId the id of the message text, as it appears (as Java ID) in the ModelResources interface.
     *  @param arguments the parameters to insert into the placeholders. */
    static String formatMessage(Locale locale, String resourceId, Object[] arguments) {
        return MessageFormat.format(getMessage(locale, resourceId), arguments);
    }

    /** Gets and format the English text for the resource ID.
     * @param resourceId the id of the message text, as it appears (as Java ID) in the ModelResources interface. */
    static String formatEnglishMessage(String resourceId, Object [] arguments) {
        return MessageFormat.format(getEnglishMessage(resourceId), arguments);
    }

    /** Gets and format the localized/translated text for the resource ID.
     * @param resourceId the id of the message text, as it appears (as Java ID) in the ModelResources interface. */
    public static String formatMessage(String resourceId, String argument) {
        return MessageFormat.format(getMessage(resourceId), argument);
    }

    /** Gets and format the localized/translated text for the resource ID.
     * @param resourceId the id of the message text, as it appears (as Java ID) in the ModelResources interface. */
    static String formatMessage(Locale locale, String resourceId, String argument) {
        return MessageFormat.format(getMessage(locale, resourceId), argument);
    }

    /** Sets the locale that the module should use for the current thread. By using
     * ThreadLocal as storage, several threads within the same VM can use different locales. */
    public static void setLocale(Locale locale) {
        // This affects only the calling thread. A pooled thread keeps this locale for later tasks
        // until it is set again.
        LOCALE.set(locale);
    }

    public static Locale getLocale() {
        return LOCALE.get();
    }
}
