package de.dorrevia.stubs.textanalysis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the semantics text analysis service named by the setting
 * {@code [Tonic|SemanticsTextAnalysis] url}, which is not part of this code base. It is not the
 * real service: it takes the requests that the web back end's AbstractTextAnalysisServlet sends
 * and answers in the form that the editor's SemanticsAnalysisParser reads, computed from the text
 * given by two plain rules: a word written twice in a row ("the the") and a sentence of more than
 * {@value #LONG_SENTENCE_WORDS} words. Scores (when the parameter "sco" is true) are the words per
 * sentence and the letters per word. Ignored matches are kept in memory per user (or for all users
 * when the request says "global").
 * <ul>
 * <li>POST /analyze with <code>{"params":{…,"userId":…,"getAlsoIgnoredMatches":…},"text":…}</code>
 * answers <code>{"matches":[…],"score":{…}}</code>;</li>
 * <li>POST /userIgnoreList with <code>{"userId":…,"match":{…},"global":…}</code> ignores the match
 * for that user, DELETE with the same body takes it back.</li>
 * </ul>
 * Start: {@code java -cp ... de.dorrevia.stubs.textanalysis.TextAnalysisServer [port]} (default 8090).
 */
public class TextAnalysisServer
{
	static final int LONG_SENTENCE_WORDS = 25;

	private static final String SOURCE = "stand-in";
	private static final Pattern SENTENCE = Pattern.compile("[^.!?]+[.!?]*");
	private static final Pattern WORD = Pattern.compile("\\p{L}[\\p{L}\\p{N}'-]*");
	private static final Pattern DOUBLED_WORD = Pattern.compile("(?iu)\\b(\\p{L}+)\\s+\\1\\b");

	private final HttpServer mServer;
	private final Map<String, Set<String>> mIgnored = new HashMap<>();
	private final Set<String> mIgnoredForAll = new HashSet<>();

	public TextAnalysisServer(int port) throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/analyze", exchange -> handle(exchange, "POST", this::analyze));
		mServer.createContext("/userIgnoreList", exchange -> handle(exchange, null, this::ignore));
	}

	public static void main(String[] args) throws IOException
	{
		TextAnalysisServer server = new TextAnalysisServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		server.start();
		System.out.println("Text analysis stand-in listening on port " + server.getPort());
	}

	public void start()
	{
		mServer.start();
	}

	public void stop()
	{
		mServer.stop(0);
	}

	/** The port the server listens on (the one given, or the one chosen for port 0). */
	public int getPort()
	{
		return mServer.getAddress().getPort();
	}

	private interface Operation
	{
		String answer(String method, JSONObject request);
	}

	private void handle(HttpExchange exchange, String method, Operation operation) throws IOException
	{
		try (exchange)
		{
			String requestMethod = exchange.getRequestMethod();
			if (method != null ? !method.equals(requestMethod) : !"POST".equals(requestMethod) && !"DELETE".equals(requestMethod))
			{
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			String answer;
			try
			{
				answer = operation.answer(requestMethod,
						new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			catch (RuntimeException e)
			{
				byte[] text = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(400, text.length);
				exchange.getResponseBody().write(text);
				return;
			}
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
		}
	}

	private synchronized String ignore(String method, JSONObject request)
	{
		String hash = request.getJSONObject("match").getString("hash");
		Set<String> ignored = mIgnored.computeIfAbsent(request.getString("userId"), k -> new HashSet<>());
		if ("DELETE".equals(method))
		{
			ignored.remove(hash);
			mIgnoredForAll.remove(hash);
		}
		else if (request.optBoolean("global"))
			mIgnoredForAll.add(hash);
		else
			ignored.add(hash);
		return "";
	}

	private synchronized String analyze(String method, JSONObject request)
	{
		JSONObject params = request.optJSONObject("params", new JSONObject());
		String text = request.optString("text", "");
		Set<String> ignored = new HashSet<>(mIgnoredForAll);
		ignored.addAll(mIgnored.getOrDefault(params.optString("userId"), Set.of()));
		boolean alsoIgnored = params.optBoolean("getAlsoIgnoredMatches");

		JSONArray matches = new JSONArray();
		int sentences = 0;
		int words = 0;
		int letters = 0;
		Matcher sentence = SENTENCE.matcher(text);
		while (sentence.find())
		{
			String sentenceText = sentence.group();
			List<int[]> sentenceWords = new ArrayList<>();
			Matcher word = WORD.matcher(sentenceText);
			while (word.find())
			{
				sentenceWords.add(new int[] { word.start(), word.end() });
				letters += word.end() - word.start();
			}
			if (sentenceWords.isEmpty())
				continue;
			sentences++;
			words += sentenceWords.size();

			Matcher doubled = DOUBLED_WORD.matcher(sentenceText);
			while (doubled.find())
				add(matches, ignored, alsoIgnored, match(sentence.start(), sentenceText, doubled.start(), doubled.end(),
						"REDUNDANCY", "DOUBLED_WORD", "Doubled word",
						"The word \"" + doubled.group(1) + "\" is written twice in a row.", "Write it once.",
						"the the house → the house", doubled.group(1)));
			if (sentenceWords.size() > LONG_SENTENCE_WORDS)
			{
				int start = sentenceWords.get(0)[0];
				int end = sentenceWords.get(sentenceWords.size() - 1)[1];
				add(matches, ignored, alsoIgnored, match(sentence.start(), sentenceText, start, end,
						"STYLE", "LONG_SENTENCE", "Long sentence",
						"The sentence has " + sentenceWords.size() + " words.",
						"Sentences of more than " + LONG_SENTENCE_WORDS + " words are hard to read; split it.",
						"", null));
			}
		}

		JSONObject result = new JSONObject();
		result.put("matches", matches);
		if (params.optBoolean("sco"))
		{
			JSONObject score = new JSONObject();
			score.put("wordsPerSentence", index(sentences == 0 ? 0 : (float) words / sentences, 15, false));
			score.put("lettersPerWord", index(words == 0 ? 0 : (float) letters / words, 6, false));
			result.put("score", score);
		}
		return result.toString();
	}

	private static void add(JSONArray matches, Set<String> ignored, boolean alsoIgnored, JSONObject match)
	{
		boolean isIgnored = ignored.contains(match.getString("hash"));
		if (isIgnored && !alsoIgnored)
			return;
		match.put("ignored", isIgnored);
		matches.put(match);
	}

	/** A match from start to end of the sentence that begins at offset in the whole text. */
	private static JSONObject match(int offset, String sentence, int start, int end, String category, String ruleId,
			String title, String description, String details, String sample, String proposal)
	{
		String matched = sentence.substring(start, end);
		JSONObject match = new JSONObject();
		match.put("uuid", UUID.randomUUID().toString());
		match.put("hash", ruleId + ":" + matched.toLowerCase(Locale.ROOT));
		match.put("hits", new JSONArray().put(hit(offset + start, end - start)));
		match.put("context", new JSONObject().put("text", sentence)
				.put("hits", new JSONArray().put(hit(start, end - start))));
		match.put("match", new JSONObject().put("text", matched));
		match.put("rule", new JSONObject().put("category", category).put("id", ruleId).put("src", SOURCE));
		match.put("userinfo", new JSONObject().put("title", title).put("description", description)
				.put("details", details).put("sample", sample));
		JSONArray replacements = new JSONArray();
		if (proposal != null)
		{
			match.put("proposal", proposal);
			replacements.put(new JSONObject().put("value", proposal));
		}
		match.put("replacements", replacements);
		return match;
	}

	private static JSONObject hit(int start, int length)
	{
		return new JSONObject().put("start", start).put("length", length);
	}

	private static JSONObject index(float value, float target, boolean moreIsBetter)
	{
		return new JSONObject().put("value", value).put("targetValue", target).put("moreIsBetter", moreIsBetter);
	}
}
