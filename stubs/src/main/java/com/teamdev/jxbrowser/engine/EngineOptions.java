package com.teamdev.jxbrowser.engine;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

/**
 * Stand-in for the JxBrowser engine options, which no registry serves (see
 * shared/DEPENDENCIES.md). Only the members the workbench calls. The options are kept as given. The
 * stand-in's browsers use the interceptors of the schemes (see Navigation.loadUrl); SWT's browser
 * takes no user data folder, incognito mode, Chromium switch or language, so those change nothing.
 * The licence key is kept and never checked: the stand-in is no licensed JxBrowser and does not
 * treat any key as valid.
 */
public final class EngineOptions {

    private final RenderingMode mRenderingMode;

    private final Path mUserDataDir;

    private final String mLicenseKey;

    private final Language mLanguage;

    private final boolean mIncognito;

    private final Map<Scheme, InterceptUrlRequestCallback> mSchemes;

    private final List<String> mSwitches;

    private EngineOptions(Builder builder) {
        mRenderingMode = builder.mRenderingMode;
        mUserDataDir = builder.mUserDataDir;
        mLicenseKey = builder.mLicenseKey;
        mLanguage = builder.mLanguage;
        mIncognito = builder.mIncognito;
        mSchemes = Collections.unmodifiableMap(new LinkedHashMap<Scheme, InterceptUrlRequestCallback>(builder.mSchemes));
        mSwitches = Collections.unmodifiableList(new ArrayList<String>(builder.mSwitches));
    }

    public static Builder newBuilder(RenderingMode renderingMode) {
        if (renderingMode == null) {
            throw new IllegalArgumentException("renderingMode must not be null");
        }
        return new Builder(renderingMode);
    }

    /**
     * The interceptors by scheme.
     */
    public Map<Scheme, InterceptUrlRequestCallback> schemes() {
        return mSchemes;
    }

    public static final class Builder {

        private final RenderingMode mRenderingMode;

        private Path mUserDataDir;

        private String mLicenseKey;

        private Language mLanguage;

        private boolean mIncognito;

        private final Map<Scheme, InterceptUrlRequestCallback> mSchemes = new LinkedHashMap<Scheme, InterceptUrlRequestCallback>();

        private final List<String> mSwitches = new ArrayList<String>();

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

        public Builder enableIncognito() {
            mIncognito = true;
            return this;
        }

        /**
         * Hands the requests of the scheme to the interceptor; a later call for the same scheme
         * replaces it.
         */
        public Builder addScheme(Scheme scheme, InterceptUrlRequestCallback interceptor) {
            if (scheme == null || interceptor == null) {
                throw new IllegalArgumentException("scheme and interceptor must not be null");
            }
            mSchemes.put(scheme, interceptor);
            return this;
        }

        public Builder addSwitch(String chromiumSwitch) {
            mSwitches.add(chromiumSwitch);
            return this;
        }

        public EngineOptions build() {
            return new EngineOptions(this);
        }
    }
}
