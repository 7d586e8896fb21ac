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
 * The ScriptableLanguage class is the language contained within scripts are evaluated during
 * runtime to produce the computed language.
 * Use {@link #pushLanguage} and {@link #popLanguage} to ensure that you set and remove the language.
 */
public class ScriptableLanguage implements Nullable, ScriptableData<Language> {
    /**
     * Null when the script passed in was null or empty, so later checks only need to test for
     * null.
     */
    private final Script mScript;
    private Language mLanguage;
    private boolean mConstantLanguage;

    // ! number of pushLanguage without pairing popLanguage call
    private int mContextSet;

    /**
     * Create a ScriptableLanguage instance that is used to compute the language for a {@link dom.part.DivPart}.
     *
     * @param scriptObject Script object defining the scripting behavior
     */
    public ScriptableLanguage(Script scriptObject) {
        // An empty script is stored as null, so isNull and needsExecuteScript treat it the same as
        // a missing one.
        mScript = (scriptObject == null || scriptObject.isEmpty() ? null : scriptObject);
        // A script that is just a quoted identifier is decoded once here and never executed, e.g.
        // 'de' or "en_US".
        mLanguage = decodeStringConstant(scriptObject);
        mConstantLanguage = mLanguage != null;
    }

    private static boolean isLanguageIdentifierChar(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_';
    }

    private static Language decodeStringConstant(Script scriptObject) {
        if(scriptObject == null) {
            return null;
        }

        String script = scriptObject.getScript().trim();
        // At least one character must sit between the quotes: "'de'" has length 4 and yields "de",
        // while "''" has length 2 and is rejected.
        if(script.length() > 2) {
            final char c = script.charAt(0);
            if (c == '\'' || c == '"') {
                // The last occurrence of the opening quote must be the final character. Any extra
                // quote inside is caught by the character check below.
                if (script.lastIndexOf(c) == script.length() - 1) {
                    String lng = script.substring(1, script.length() - 1);

                    // check for script expressions inside the string
                    for (int i = 0; i < lng.length(); i ++) {
                        // Any character other than a letter, digit or underscore makes this an
                        // expression, such as a concatenation. It then returns null and is
                        // evaluated at runtime instead.
                        if (!isLanguageIdentifierChar(lng.charAt(i))) {
                            return null;
                        }
                    }

                    return decodeLanguage(lng);
                }
            }
        }

        return null;
    }

    @Override
    public boolean needsExecuteScript() {
        return !mConstantLanguage && mScript != null && !mScript.isEmpty();
    }

    @Override
    public void compute(ExpressionContext expressionContext, AbstractPartInstance currentInstance) throws AbstractExpressionExecutorException, UserLoadPendingException {
        // On success this both stores the value on the instance and pushes it, which raises
        // mContextSet. A matching popLanguage or prepareExecution must follow. If the result
        // decodes to null, nothing is stored or pushed.
        if (needsExecuteScript()) {
            String value = ExpressionUtil.execute(new Expression<>(mScript.getScript(), String.class), expressionContext);
            Language language = decodeLanguage(value);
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
    public Language getComputed(AbstractPartInstance instanceParent) {
        return (Language)instanceParent.getComputedValue(this);
    }

    static Language decodeLanguage(String value) {
        if (value != null && value.length() > 0) {
            // A three-character code with no underscore is tried as a legacy code first and falls
            // back to fromString. Longer codes, or codes with '_', go straight to fromString.
            if (value.length() == 3 && value.indexOf('_') < 0) {
                // might be for the obsolete language string codes
                Language result = Language.fromLegacyLanguageCode(value);
                if (result == null) {
                    result = Language.fromString(value);
                }
                return result;
            } else {
                return Language.fromString(value);
            }
        }
        return null;
    }

    public String getScript() {
        return mScript == null ? null : mScript.getScript();
    }

    public Script getScriptObject() {
        return mScript;
    }

    /**
     * Set the language at runtime. This is used so that whenever a {@link dom.StaticTextItemInstance} is resolved, the
     * resolution uses the correct language. We need to carefully pair the call to this function with a call to {@link #popLanguage}.
     * This should always be used nested inside MT {@link Nullable Nullables}.
     *
     * The call to pushLanguage sets the context that is used to resolve the language for the {@link Localizable} that represents the text.
     * The call to popLanguage removes the context.
     *
     */
    public void pushLanguage() {
        Language language = mLanguage;
        // A scripted language is taken from the value that compute stored on the current part
        // instance. If there is no current instance, or nothing was stored, nothing is pushed.
        if (needsExecuteScript()) {
            ContextRegistry registry = ContextRegistry.getInstance();
            PartInstancePath partInstancePath = registry.get(PartInstancePath.class);

            if (partInstancePath != null && partInstancePath.getCurrent() != null) {
                AbstractPartInstance partInstance = partInstancePath.getCurrent();
                language = (Language)partInstance.getComputedValue(this);
            }
        }
        // If nothing is pushed, mContextSet stays unchanged, so the paired popLanguage does
        // nothing.
        if (language != null) {
            pushLanguage(language);
        }
    }

    /**
     * Push the given language onto the context registry. The caller is responsible to call popLanguage after he is finished.
     * @param language Language to put into {@link LanguageContext}
     */
    private void pushLanguage(Language language) {
        LanguageContext languageContext = new LanguageContext(language);
        ContextRegistry.getInstance().push(LanguageContext.class, languageContext);
        mContextSet ++;
    }

    /**
     * Pair this call with a preceeding call of {@link #pushLanguage}.
     *
     */
    public void popLanguage() {
        // The counter only covers pushes made through this object. An unpaired pop is ignored
        // rather than removing a LanguageContext pushed by someone else.
        if (mContextSet > 0) {
            mContextSet --;
            ContextRegistry.getInstance().pop(LanguageContext.class);
        }
    }

    @Override
    public boolean isNull() {
        return mScript == null || mScript.isEmpty();
    }

    public Language getConstantLanguage() {
        return mLanguage;
    }

    @Override
    public void prepareExecution() {
        // Removes at most one pending push, such as the one left by an earlier compute.
        if (mContextSet > 0) {
            popLanguage();
        }
    }
}
