/*
 * Lists the authentication kinds; toString yields an id string instead of the constant name.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.dto;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;

/**
 * The supported authentication methods used in the config
 */
public enum GitAuthType {
    /**
     * Jackson maps unknown values here when its default-value enum feature is enabled.
     */
    @JsonEnumDefaultValue
    NOT_CONFIGURED("GitAuthType.NotConfigured"),

    STATIC("GitAuthType.AccessToken"),

    OAUTH("GitAuthType.OAuth");

    private String mId;

    GitAuthType(String id) {
        mId = id;
    }

    @Override
    public String toString() { return mId; }
}
