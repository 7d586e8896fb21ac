package de.dorrevia.mtext.tonic.ui.common;

import java.util.List;

/**
 * Configuration for the display of semantics analysis.
 */
public class SemanticsAnalysisConfiguration {

    /** Name of the Semantics MultiChecker engine */
    public static final String SEMANTICS_ENGINE = "semantics";

    /** Name of the LanguageTool engine */
    public static final String LANGUAGE_TOOL_ENGINE = "languagetool";

    /** Name of the TextLab engine */
    public static final String TEXT_LAB_ENGINE = "textlab";

    /** Semantics MultiChecker request parameter */
    public static final String SEMANTICS_PARAMETER = "smc";

    /** LanguageTool request parameter */
    public static final String LANGUAGE_TOOL_PARAMETER = "lt";

    /** TextLab request parameter */
    public static final String TEXT_LAB_PARAMETER = "tl";

    /**
     * Gets the request parameter name for a given engine.
     *
     * @param engine the engine
     * @return the request parameter name
     */
    public static String getEngineParameterName(String engine) {
        // Matching ignores case. A null or unknown engine name returns null, so callers must
        // handle a missing parameter.
        if (SEMANTICS_ENGINE.equalsIgnoreCase(engine))
            return SEMANTICS_PARAMETER;
        if (LANGUAGE_TOOL_ENGINE.equalsIgnoreCase(engine))
            return LANGUAGE_TOOL_PARAMETER;
        if (TEXT_LAB_ENGINE.equalsIgnoreCase(engine))
            return TEXT_LAB_PARAMETER;
        return null;
    }

    private final List<String> mScores;

    private final List<String> mEngines;

    public SemanticsAnalysisConfiguration(List<String> scores, List<String> engines) {
        // Both lists are stored as given and may be null; use hasScores and hasEngines before
        // iterating.
        mScores = scores;
        mEngines = engines;
    }

    public List<String> getScores() {
        return mScores;
    }

    public boolean hasScores() {
        // A null list and an empty list are treated the same.
        return mScores != null && !mScores.isEmpty();
    }

    public List<String> getEngines() {
        return mEngines;
    }

    public boolean hasEngines() {
        return mEngines != null && !mEngines.isEmpty();
    }
}
