/*
 * Wraps a script that supplies a document language and publishes that language as a
 * LanguageContext on the ContextRegistry. A script that is just a quoted identifier such as
 * 'de_DE' is decoded once in the constructor and treated as constant. Any other script is
 * evaluated per part instance by compute, which stores the result on the instance and pushes it.
 * pushLanguage() pushes either the constant or the current instance's stored value, and
 * mContextSet counts those pushes. Each push must be matched by popLanguage, which pops only while
 * the count is positive.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.serialize.Nullable;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

/**
 * Class encapsulating a document language with script support
 */
public class ScriptableLanguage implements Nullable, ScriptableData<Language> {
    /**
     * Null when the given script is null or empty, so a null check is enough to tell that there is
     * no script.
     */
    private final Script mScript;
    /**
     * Set only when the script is a quoted literal that decodes to a Language; otherwise null.
     */
    private Language mLanguage;
    /**
     * True exactly when mLanguage is non-null, which means the script is never executed.
     */
    private boolean mConstantLanguage;
    /**
     * Number of LanguageContext entries pushed by this object and not yet popped.
     */
    private int mContextSet;

    public ScriptableLanguage(final Script scriptObject) {
        mScript = (scriptObject == null || scriptObject.isEmpty()) ? null : scriptObject;
        // Uses the raw argument; decodeStringConstant handles null, and an empty script trims to
        // length 0 and yields null.
        mLanguage = decodeStringConstant(scriptObject);
        mConstantLanguage = mLanguage != null;
    }

    /**
     * Accepts ASCII letters, digits and underscore only.
     */
    private static boolean isLanguageIdentifierChar(final char c) {
        return (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_');
    }

    private static Language decodeStringConstant(final Script scriptObject) {
        if (scriptObject == null) {
            return null;
        }
        final String script = scriptObject.getScript().trim();
        // A length above 2 requires at least one character between the quotes, so '' is never
        // taken as a constant.
        if (script.length() > 2) {
            final char c = script.charAt(0);
            // The last occurrence of the opening quote must be the final character, so "de" and
            // 'de' pass but 'de is rejected.
            if ((c == '\'' || c == '"') && script.lastIndexOf(c) == script.length() - 1) {
                // try to parse language identifier in script block
                final String lng = script.substring(1, script.length() - 1);
                for (int i = 0; i < lng.length(); ++i) {
                    // Any other character, for example the inner quote in 'a'+'b', makes the
                    // script an expression that is executed later instead.
                    if (!isLanguageIdentifierChar(lng.charAt(i))) {
                        return null;
                    }
                }
                // decode language identifier
                return decodeLanguage(lng);
            }
        }
        // nope
        return null;
    }

    @Override
    public boolean needsExecuteScript() {
        return !mConstantLanguage && mScript != null && !mScript.isEmpty();
    }

    @Override
    public void compute(final ExpressionContext expressionContext, final AbstractPartInstance currentInstance) throws AbstractExpressionExecutorException, UserLoadPendingException {
        if (needsExecuteScript()) {
            // The script is evaluated as a String-typed expression in the caller's context.
            final String value = ExpressionUtil.execute(new Expression(mScript.getScript(), String.class), expressionContext);
            final Language language = decodeLanguage(value);
            // A value that does not decode is ignored, so nothing is stored and nothing is pushed.
            // Every successful call pushes once, so the caller must pop.
            if (language != null) {
                currentInstance.setComputedValue(this, language);
                pushLanguage(language);
            }
        }
    }

    @Override
    public void removeComputed(AbstractPartInstance currentInstance) {
        currentInstance.removeComputedValue(this);
    }

    @Override
    public Language getComputed(final AbstractPartInstance instanceParent) {
        // The cast relies on compute storing only Language values under this key.
        return (Language) instanceParent.getComputedValue(this);
    }

    static Language decodeLanguage(final String value) {
        if (value != null && value.length() > 0) {
            // A three-character value without an underscore is tried as a legacy code first and
            // falls back to fromString. A value such as "de_DE" goes straight to fromString.
            if (value.length() == 3 && value.indexOf('_') < 0) {
                // language has 3 characters and no underscore: assume legacy language code
                final Language result = Language.fromLegacyLanguageCode(value);
                return result == null ? Language.fromString(value) : result;
            }
            return Language.fromString(value);
        } else {
            return null;
        }
    }

    /**
     * Gets the script carrying the language.
     *
     * @return an optional string
     */
    public String getScript() {
        return mScript == null ? null : mScript.getScript();
    }

    /**
     * Script carrying this language.
     *
     * @return an optional property
     */
    public Script getScriptObject() {
        return mScript;
    }

    /**
     * Pushes the current language to the context registry if language is set.
     */
    public void pushLanguage() {
        Language language = mLanguage;
        // A script language is non-constant, so mLanguage is null here. The value computed for the
        // current part instance is used instead. Without a PartInstancePath or a current instance,
        // nothing is pushed.
        if (needsExecuteScript()) {
            final PartInstancePath partInstancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
            if (partInstancePath != null) {
                final AbstractPartInstance currentInstance = partInstancePath.getCurrent();
                if (currentInstance != null) {
                    language = (Language) currentInstance.getComputedValue(this);
                }
            }
        }
        // Pushing only a resolved language keeps mContextSet equal to the number of real pushes.
        if (language != null) {
            pushLanguage(language);
        }
    }

    /**
     * Push the given language to registry
     *
     * @param language the language to push
     */
    private void pushLanguage(final Language language) {
        final LanguageContext languageContext = new LanguageContext(language);
        ContextRegistry.getInstance().push(LanguageContext.class, languageContext);
        ++mContextSet;
    }

    /**
     * Pops this language from the context registry
     */
    public void popLanguage() {
        // The guard keeps surplus pop calls from removing contexts that other code pushed.
        if (mContextSet > 0) {
            --mContextSet;
            ContextRegistry.getInstance().pop(LanguageContext.class);
        }
    }

    @Override
    public boolean isNull() {
        return mScript == null || mScript.isEmpty();
    }

    public Language getConstantLanguage() {
        return this.mLanguage;
    }

    /**
     * Pops at most one outstanding context per call; any further pushed contexts stay on the
     * registry.
     */
    @Override
    public void prepareExecution() {
        if (mContextSet > 0) {
            popLanguage();
        }
    }
}
