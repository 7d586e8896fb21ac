/*
 * Converts between a variable reference string of the form "config-param:name[:default]" and its
 * name and default value, and tests whether a string has that form.
 */
package de.dorrevia.mtext.util.dom;

import de.dorrevia.mtext.util.StringUtilities;

public class IniVariableUtils
    {
    public static final String CONF_EDITOR_VALUE_PREFIX = "config-param:";

    public static class VariableDef
        {
        public String variableName;
        public String defaultValue;
        }

    public static boolean isIniParamValue(String newValue)
        {
        boolean result = newValue != null && newValue.startsWith(CONF_EDITOR_VALUE_PREFIX);
        return result;
        }

    public static String convertValueToIni(String iniParamName, String defaultValue)
        {
        // Example: ("port", "8080") gives "config-param:port:8080"; an empty default adds no
        // colon, giving "config-param:port".
        String result = CONF_EDITOR_VALUE_PREFIX + iniParamName;
        if(!StringUtilities.isEmpty(defaultValue))
            result += ":" + defaultValue;
        return result;
        }

    public static VariableDef convertIniToValue(String iniParamValue)
        {
        String value, defaultValue;
        if(isIniParamValue(iniParamValue))
            {
            value = iniParamValue.substring(CONF_EDITOR_VALUE_PREFIX.length(), iniParamValue.length());
            // The split is at the first colon after the prefix, so the default may itself contain
            // colons: "config-param:a:b:c" yields name "a" and default "b:c".
            int indexOf = value.indexOf(':');
            if(indexOf >= 0)
                {
                defaultValue = value.substring(indexOf + 1);
                value = value.substring(0, indexOf);
                }
            else
                defaultValue = "";
            }
        else
            {
            // Strings without the prefix, null included, become the name unchanged with an empty
            // default.
            value = iniParamValue;
            defaultValue = "";
            }
        VariableDef result = new VariableDef();
        result.variableName = value;
        result.defaultValue = defaultValue;
        return result;
        }
    }
