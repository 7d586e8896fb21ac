/*
 * Holds the scores and engines chosen for text analysis. It also maps each known engine name to
 * the short parameter name used for it.
 */
package de.dorrevia.mtext.tonic.ui.common;

import java.util.List;

public class SemanticsAnalysisConfiguration {
	public static final String SEMANTICS_ENGINE = "semantics";
	public static final String LANGUAGE_TOOL_ENGINE = "languagetool";
	public static final String TEXT_LAB_ENGINE = "textlab";

	public static final String SEMANTICS_PARAMETER = "smc";
	public static final String LANGUAGE_TOOL_PARAMETER = "lt";
	public static final String TEXT_LAB_PARAMETER = "tl";

	private final List<String> mScores;

	private final List<String> mEngines;

	public SemanticsAnalysisConfiguration(List<String> scores, List<String> engines) {
		mScores = scores;
		mEngines = engines;
	}

	public List<String> getScores() {
		return mScores;
	}

	/**
	 * A null list and an empty list are both reported as having no scores, and the same holds for
	 * engines below.
	 */
	public boolean hasScores() {
		return mScores != null && !mScores.isEmpty();
	}

	public List<String> getEngines() {
		return mEngines;
	}

	public boolean hasEngines() {
		return mEngines != null && !mEngines.isEmpty();
	}

	/**
	 * Matching ignores case, so "LanguageTool" yields "lt". An unknown name yields null, and so
	 * does a null name, because equalsIgnoreCase returns false for null.
	 */
	public static String getEngineParameterName(String engine) {
		if (SEMANTICS_ENGINE.equalsIgnoreCase(engine)) {
			return SEMANTICS_PARAMETER;
		}
		if (LANGUAGE_TOOL_ENGINE.equalsIgnoreCase(engine)) {
			return LANGUAGE_TOOL_PARAMETER;
		}
		if (TEXT_LAB_ENGINE.equalsIgnoreCase(engine)) {
			return TEXT_LAB_PARAMETER;
		}
		return null;
	}
}
