/*
 * Holds one process-wide OIDCAuthSupport implementation in an eagerly created singleton; set
 * registers the implementation and get reads it back.
 */
package de.dorrevia.mtext.oidc;

public class OIDCAuthSupportInstance {

    private OIDCAuthSupport mAuthSupport;

    private static final OIDCAuthSupportInstance INSTANCE = new OIDCAuthSupportInstance();

    private OIDCAuthSupportInstance() {}

    /**
     * Returns null until set has been called.
     */
    public OIDCAuthSupport get() {
        return mAuthSupport;
    }

    public void set(OIDCAuthSupport authSupport) {
        mAuthSupport = authSupport;
    }

    public static OIDCAuthSupportInstance getInstance() {
        return INSTANCE;
    }
}
