package de.dorrevia.mtext.tonic.servlet.resource;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class ResourceBlackList {

    private final List<Predicate<String>> mRules;

    private ResourceBlackList(List<Predicate<String>> rules) {
        mRules = rules;
    }

    /**
     * The rules are checked in the given order, and the first match wins.
     */
    public static ResourceBlackList of(Predicate<String>... rule) {
        return new ResourceBlackList(Arrays.asList(rule));
    }

    /**
     * folder() matches only the direct parent, so files below \library\Configuration need their
     * own patterns. \library\.list is exempt from the first rule.
     */
    private static final ResourceBlackList DEFAULT_INSTANCE =
            of(
                    folder("\\library").and(nameRegExp("\\\\library\\\\\\.list").negate()),
                    nameRegExp("\\\\library\\\\Configuration\\\\mtext\\.conf\\..*"),
                    nameRegExp("\\\\library\\\\Configuration\\\\moms\\.conf\\..*"),
                    nameRegExp(".*\\.serverconfig"),
                    nameRegExp("\\\\library\\\\Configuration\\\\.*\\.conf\\.xml")
                    .and(nameRegExp("\\\\library\\\\Configuration\\\\data-node-subtypes\\.conf\\.xml").negate()),
                    nameRegExp("\\\\library\\\\Configuration\\\\license.xml")
            );

    /**
     * Liefert eine nicht änderbare Instanz mit den von mtext vorgegebenen Blacklistregeln.
     * @return Defaults mtext Regeln
     */
    public static ResourceBlackList defaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Prüft, ob der gegebenen Pfad auf der Blacklist steht.
     * @param path Der Name des Objektes (mit auf Windows-Pfadnotation umgeschriebenen Slashes)
     * @return true, wenn der Pfad der Regel entspricht, sonst false
     */
    public boolean matches(String path) {
        // Normalizes to backslashes, so both slash styles match the patterns.
        path = path.replace('/', '\\');
        for (Predicate<String> rule : mRules) {
            if (rule.test(path)) {
                return true;
            }
        }
        return false;
    }


    public static Predicate<String> folder(String folderName) {
        return (path) -> {
            // Compares everything before the last backslash, for example "\library\a.txt" gives
            // "\library". A path without a backslash gives "".
            return folderName.equals(path.substring(0, Math.max(0, path.lastIndexOf("\\"))));
        };
    }

    public static Predicate<String> nameRegExp(String forbiddenPathRegExp) {
        Pattern regExp = Pattern.compile(forbiddenPathRegExp);
        return (path) -> {
            // matches() requires the whole path to match, not a substring.
            return regExp.matcher(path).matches();
        };
    }
}
