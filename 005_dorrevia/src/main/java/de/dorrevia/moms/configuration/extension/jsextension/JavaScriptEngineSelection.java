package de.dorrevia.moms.configuration.extension.jsextension;

/**
 * Selects the engine used to execute the configured JavaScript.
 */
public enum JavaScriptEngineSelection {
    /**
     * Only these three choices exist, so code switching on this enum must handle each.
     */
    FROM_INI, RHINO, JRE_DEFAULT;
}
