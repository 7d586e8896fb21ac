/*
 * Turns a JSON analysis result into a `SemanticsAnalysis`. `parse` reads the "matches" array into
 * `Match` objects through `parseMatch`, which uses `getSubstring`, `getHit` and `getReplacements`.
 * It then reads the optional "score" object into `ReadabilityIndex` entries. Finally it drops the
 * suggestions whose category counts as spellchecking or error. Required keys are read without null
 * checks. Only hash, proposal, ignored and the score block are treated as optional.
 */
package de.dorrevia.mtext.tonic.editor.speech.semantics;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;

import de.dorrevia.mtext.tonic.editor.speech.Score;
import de.dorrevia.mtext.tonic.editor.speech.Suggestion;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extracts infos from a speech analysis JSON string and returns a text analysis object.
 */
public class SemanticsAnalysisParser {

	private static final String KEY_MATCHES = "matches";
	private static final String KEY_CONTEXT = "context";
	private static final String KEY_TEXT = "text";
	private static final String KEY_HITS = "hits";
	private static final String KEY_START = "start";
	private static final String KEY_LENGTH = "length";
	private static final String KEY_MATCH = "match";
	private static final String KEY_RULE = "rule";
	private static final String KEY_CATEGORY = "category";
	private static final String KEY_ID = "id";
	private static final String KEY_SOURCE = "src";
	private static final String KEY_USER_INFO = "userinfo";
	private static final String KEY_TITLE = "title";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_DETAILS = "details";
	private static final String KEY_SAMPLE = "sample";
	private static final String KEY_REPLACEMENTS = "replacements";
	private static final String KEY_VALUE = "value";
	private static final String KEY_PROPOSAL = "proposal";
	private static final String KEY_UUID = "uuid";
	private static final String KEY_HASH = "hash";
	private static final String KEY_IGNORED = "ignored";
	private static final String KEY_SCORE = "score";
	private static final String KEY_MORE_BETTER = "moreIsBetter";
	private static final String KEY_TARGET = "targetValue";

	/**
	 * An empty or null result yields null rather than an empty analysis. `parseStrict` errors on
	 * malformed JSON are not caught here and reach the caller.
	 */
	public SemanticsAnalysis parse(String input, String result, Map<String, Object> parameters) {
		if (Utils.isEmpty(result)) {
			return null;
		}
		List<Suggestion> suggestions = new ArrayList<>();
		JSONObject value = JSONParser.parseStrict(result).isObject();
		JSONArray matches = value.get(KEY_MATCHES).isArray();
		for (int i = 0; i < matches.size(); i++) {
			suggestions.add(parseMatch((JSONObject)matches.get(i)));
		}
		return new SemanticsAnalysis(input, parameters, removeIgnoredSuggestions(suggestions), getScores(value));
	}

	/**
	 * If the context text is empty, the snippet falls back to the match text, and the highlight
	 * text stays null with offset -1. Highlight position and length come from the match's
	 * top-level hits, not the context hits. The rule's category goes into the `Match` color field,
	 * the rule id into its category field and "src" into its source.
	 */
	private Match parseMatch(JSONObject match) {
		JSONObject context = match.get(KEY_CONTEXT).isObject();
		String text = context.get(KEY_TEXT).isString().stringValue();
		String matchText = null;
		int matchStart = -1;
		if (Utils.isEmpty(text)) {
			JSONObject matchObject = match.get(KEY_MATCH).isObject();
			text = matchObject.get(KEY_TEXT).isString().stringValue();
		} else {
			JSONArray hits = context.get(KEY_HITS).isArray();
			matchText = getSubstring(text, hits);
			if (matchText != null) {
				// The offset is set only when a substring was actually cut, so a null `matchText`
				// always pairs with -1.
				matchStart = getHit(hits)[0];
			}
		}
		JSONObject rule = match.get(KEY_RULE).isObject();
		JSONObject userInfo = match.get(KEY_USER_INFO).isObject();
		int[] hit = getHit(match.get(KEY_HITS).isArray());
		// may be null
		JSONValue ignored = match.get(KEY_IGNORED);
		JSONValue hash = match.get(KEY_HASH);
		JSONValue proposal = match.get(KEY_PROPOSAL);
		return new Match(match.get(KEY_UUID).isString().stringValue(), hash == null ? null : hash.isString().stringValue(),
				userInfo.get(KEY_TITLE).isString().stringValue(), rule.get(KEY_CATEGORY).isString().stringValue(),
				rule.get(KEY_ID).isString().stringValue(), rule.get(KEY_SOURCE).isString().stringValue(),
				userInfo.get(KEY_DESCRIPTION).isString().stringValue(), userInfo.get(KEY_DETAILS).isString().stringValue(),
				userInfo.get(KEY_SAMPLE).isString().stringValue(), text, matchText, hit[0], hit[1], matchStart,
				proposal == null ? null : proposal.isString().stringValue(), getReplacements(match.get(KEY_REPLACEMENTS).isArray()),
				ignored != null && ignored.isBoolean().booleanValue(), match.toString());
	}

	/**
	 * Uses only the first hit. For text "Hello world", start 6 and length 5 give "world". Start 8
	 * and length 5 give null, because 13 exceeds the length 11; length 0 or less also gives null.
	 */
	private String getSubstring(String text, JSONArray hits) {
		if (hits == null || hits.size() == 0) {
			return null;
		}
		// first hit
		JSONObject hit = hits.get(0).isObject();
		// no substring for empty or negative lengths
		int length = (int)hit.get(KEY_LENGTH).isNumber().doubleValue();
		if (length <= 0) {
			return null;
		}
		int start = (int)hit.get(KEY_START).isNumber().doubleValue();
		if (start < 0 || start + length > text.length()) {
			return null;
		}
		return text.substring(start, start + length);
	}

	/**
	 * Returns {start, length} of the first hit; JSON numbers are doubles and are truncated to int.
	 */
	private int[] getHit(JSONArray hits) {
		return new int[] {
			(int) hits.get(0).isObject().get(KEY_START).isNumber().doubleValue(),
			(int) hits.get(0).isObject().get(KEY_LENGTH).isNumber().doubleValue()
		};
	}

	/**
	 * Each replacement is an object whose "value" string is collected in array order; a missing or
	 * empty array gives an immutable empty list.
	 */
	private List<String> getReplacements(JSONArray replacements) {
		if (replacements == null || replacements.size() == 0) {
			return Collections.emptyList();
		}
		List<String> result = new ArrayList<>();
		for (int i = 0; i < replacements.size(); i++) {
			result.add(replacements.get(i).isObject().get(KEY_VALUE).isString().stringValue());
		}
		return result;
	}

	/**
	 * Each key of the "score" object becomes the index name. A missing score block, or a score
	 * that is not an object, gives an empty list. Entries whose value is not an object are
	 * skipped, and result order follows the key set.
	 */
	private List<Score> getScores(JSONObject object) {
		JSONValue value = object.get(KEY_SCORE);
		if (value == null) {
			return Collections.emptyList();
		}
		JSONObject score = value.isObject();
		if (score == null) {
			return Collections.emptyList();
		}
		Set<String> keySet = score.keySet();
		List<Score> result = new ArrayList<>();
		for (String key : keySet) {
			Score index = getReadabilityIndex(key, score.get(key).isObject());
			if (index != null) {
				result.add(index);
			}
		}
		return result;
	}

	private Score getReadabilityIndex(String name, JSONObject index) {
		// Value, target and "moreIsBetter" are all required once the entry is an object.
		if (index != null) {
			return new ReadabilityIndex(name, (float)index.get(KEY_VALUE).isNumber().doubleValue(),
					(float)index.get(KEY_TARGET).isNumber().doubleValue(), index.get(KEY_MORE_BETTER).isBoolean().booleanValue());
		}
		return null;
	}

	/**
	 * Removes entries whose category is TYPOS, CASING or error, judged by `getCategory()`, which
	 * holds the rule id here. The ignored flag is not consulted, so matches marked ignored stay in
	 * the list.
	 */
	private List<Suggestion> removeIgnoredSuggestions(List<Suggestion> suggestions) {
		if (suggestions != null) {
			suggestions.removeIf((suggestion) -> SemanticsAnalysis.isSpellchecking(suggestion.getCategory()) || SemanticsAnalysis.isError(suggestion.getCategory()));
		}
		return suggestions;
	}
}
