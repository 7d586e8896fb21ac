package de.dorrevia.license;

/**
 * The type of license.
 *
 */
public enum LicenseType {

    /**
     * A license for a test environment.
     */
    TEST,

    /**
     * A license for a production environment.
     */
    PRODUCTION;

}
