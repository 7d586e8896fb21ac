/*
 * Holds a URI as a Script, a policy from IfNotExist, and an alternative URI as plain text. The
 * private constructor means instances come only from Builder, whose setters write the fields
 * directly. The static helpers accept null and judge the URI by its resolved text.
 */
package de.dorrevia.mtext.tonic.dom.part.ref;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class DataUri {

    private Script mUri;
    private IfNotExist mIfNotExist;
    private String mAlternativeUri;

    public String getUri() {
        return mUri == null ? null : mUri.getScript();
    }

    public Script getUriScript() {
        return mUri;
    }

    public IfNotExist getIfNotExist() {
        return mIfNotExist;
    }

    public String getAlternativeUri() {
        return mAlternativeUri;
    }

    public static boolean hasUriSet(DataUri dataUri) {
        // hasUriSet and hasUriNotSet are exact complements; each treats a null DataUri like an
        // empty URI.
        return dataUri != null && !Utils.isEmpty(dataUri.getUri());
    }

    public static boolean hasUriNotSet(DataUri dataUri) {
        return dataUri == null || Utils.isEmpty(dataUri.getUri());
    }

    public static boolean needThrowError(DataUri dataUri) {
        // True only when the URI is non-empty and the policy is USE_ALTERNATIVE or OMIT. For
        // example, a URI set with ERROR, or with no policy, gives false.
        return hasUriSet(dataUri) &&
        (IfNotExist.USE_ALTERNATIVE.equals(dataUri.getIfNotExist()) || IfNotExist.OMIT.equals(dataUri.getIfNotExist()));
    }

    // ##########################################################################################
    // ### Builder related functionality
    // ##########################################################################################

    private DataUri() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<DataUri> {

        @Override
        protected DataUri createInstance() {
            return new DataUri();
        }

        public Builder setUri(String uri) {
            // The string is converted with Script.fromString; setUriScript stores a Script as
            // given.
            getBuiltInstance().mUri = Script.fromString(uri);
            return this;
        }

        public Builder setUriScript(Script uri) {
            getBuiltInstance().mUri = uri;
            return this;
        }

        public Builder setIfNotExist(IfNotExist ifNotExist) {
            getBuiltInstance().mIfNotExist = ifNotExist;
            return this;
        }

        public Builder setAlternativeUri(String alternativeUri) {
            getBuiltInstance().mAlternativeUri = alternativeUri;
            return this;
        }

    }

}
