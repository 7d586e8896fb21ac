package com.teamdev.jxbrowser.engine;

import java.nio.file.Path;

/**
 * Stand-in for the JxBrowser engine options, which no registry serves (see
 * shared/DEPENDENCIES.md). Only the members the workbench calls. The options are kept as given;
 * the stand-in engine renders nothing, so none of them changes what it does.
 */
public final class EngineOptions {

    private final RenderingMode mRenderingMode;

    private final Path mUserDataDir;

    private final String mLicenseKey;

    private final Language mLanguage;

    private EngineOptions(Builder builder) {
        mRenderingMode = builder.mRenderingMode;
        mUserDataDir = builder.mUserDataDir;
        mLicenseKey = builder.mLicenseKey;
        mLanguage = builder.mLanguage;
    }

    public static Builder newBuilder(RenderingMode renderingMode) {
        if (renderingMode == null) {
            throw new IllegalArgumentException("renderingMode must not be null");
        }
        return new Builder(renderingMode);
    }

    public static final class Builder {

        private final RenderingMode mRenderingMode;

        private Path mUserDataDir;

        private String mLicenseKey;

        private Language mLanguage;

        private Builder(RenderingMode renderingMode) {
            mRenderingMode = renderingMode;
        }

        public Builder userDataDir(Path userDataDir) {
            mUserDataDir = userDataDir;
            return this;
        }

        public Builder licenseKey(String licenseKey) {
            mLicenseKey = licenseKey;
            return this;
        }

        public Builder language(Language language) {
            mLanguage = language;
            return this;
        }

        public EngineOptions build() {
            return new EngineOptions(this);
        }
    }
}
