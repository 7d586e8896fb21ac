/*
 * Sends text to a semantics analysis service asynchronously and reports the outcome through the
 * listener events inherited from AbstractTextAnalyzer. analyze only starts the HTTP request and
 * then throws TextAnalysisPendingException. The response callback later parses the JSON, filters
 * and orders the scores by the configuration, and fires either a performed or a failed event. The
 * request body is a JSON object that combines the caller's parameters with engine flags, the score
 * flag, and an optional template name and document id. ignore and revertIgnore follow the same
 * pending pattern and share one callback for their outcome events.
 */
package de.dorrevia.mtext.tonic.editor.speech.semantics;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONException;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;

import de.dorrevia.mtext.tonic.client.ClientContext;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.editor.speech.AbstractTextAnalyzer;
import de.dorrevia.mtext.tonic.editor.speech.Score;
import de.dorrevia.mtext.tonic.editor.speech.Suggestion;
import de.dorrevia.mtext.tonic.editor.speech.TextAnalysis;
import de.dorrevia.mtext.tonic.editor.speech.TextAnalysisPendingException;
import de.dorrevia.mtext.tonic.editor.speech.TextAnalyzerException;
import de.dorrevia.mtext.tonic.i18n.EditorMessagesService;
import de.dorrevia.mtext.tonic.resource.DOMReader;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.resource.LoadRequestBuilder;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.SemanticsAnalysisConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A text analyzer for semantic analysis of a text content.
 */
public class SemanticsTextAnalyzer extends AbstractTextAnalyzer
{
    /**
     * Keys added to the request JSON after the caller's entries, so a caller parameter with the
     * same key is replaced.
     */
    private static final String SCORE_PARAMETER = "sco";
    private static final String TEMPLATE_NAME_PARAMETER = "templateName";
    private static final String DOCUMENT_ID_PARAMETER = "documentId";
    private final SemanticsAnalysisConfiguration mConfiguration;
    private final Supplier<Document> mDocumentSupplier;
    /**
     * Engine parameter names, resolved once at construction; null when no engine is configured or
     * none resolves to a parameter name, which makes buildParameters leave out every engine flag.
     */
    private final List<String> mEngines;

    public SemanticsTextAnalyzer(SemanticsAnalysisConfiguration configuration, Supplier<Document> documentSupplier)
    {
        mConfiguration = configuration;
        mDocumentSupplier = documentSupplier;
        mEngines = getEnabledEngines();
    }

    private List<String> getEnabledEngines()
    {
        if (mConfiguration != null && mConfiguration.hasEngines())
        {
            List<String> engines = new ArrayList<>();
            // Engines whose parameter name lookup yields null are dropped; if all are dropped the
            // empty list collapses to null, so callers only need to test for null.
            for (String engine : mConfiguration.getEngines())
            {
                String parameter = SemanticsAnalysisConfiguration.getEngineParameterName(engine);
                if (parameter != null)
                    engines.add(parameter);
            }
            return engines.isEmpty() ? null : engines;
        }
        else
            return null;
    }

    @Override
    public TextAnalysis analyze(String text, Map<String, Object> parameters) throws TextAnalyzerException
    {
        // Nothing is returned here: the request is started, and the pending exception tells the
        // caller that the outcome arrives later through fireTextAnalysisPerformed or
        // fireTextAnalysisFailed.
        sendRequest(text, parameters);

        throw new TextAnalysisPendingException();
    }

    private void sendRequest(final String text, final Map<String, Object> parameters)
            throws TextAnalyzerException
    {
        try
        {
            LoadRequestBuilder.getSematicsTextAnalysis(text, buildParameters(parameters),
                    new RequestCallback()
            {
                @Override
                public void onResponseReceived(Request request, Response response)
                {
                    // Only status 200 counts as success; any other status is treated as an error
                    // whose body is read as an ErrorMessage.
                    if (response.getStatusCode() == Response.SC_OK)
                    {
                        String json = response.getText();
                        try
                        {
                            // A malformed JSON body surfaces as JSONException during parsing and
                            // becomes a failed event instead of escaping the callback.
                            fireTextAnalysisPerformed(createAnalysis(text, json, parameters));
                        }
                        catch (JSONException e)
                        {
                            fireTextAnalysisFailed(text, parameters, e);
                        }
                    }
                    else
                    {
                        try
                        {
                            ErrorMessage message =
                                    new DOMReader().read(response.getText(), ErrorMessage.class, null);
                            fireTextAnalysisFailed(text, parameters, new TextAnalyzerException(message.getMessage()));
                        }
                        catch (SerializationException e)
                        {
                            // When the error body cannot be deserialized, the failure is still
                            // reported, but with a null cause.
                            fireTextAnalysisFailed(text, parameters, null);
                        }
                    }
                }

                @Override
                public void onError(Request request, Throwable exception)
                {
                    // Transport errors, where no HTTP response exists, are passed on unchanged as
                    // the failure cause.
                    fireTextAnalysisFailed(text, parameters, exception);
                }
            });
        }
        catch (RequestException e)
        {
            // RequestException means the request could not be sent at all, so it is thrown
            // synchronously with a localized title instead of being reported through events.
            throw new TextAnalyzerException(EditorMessagesService.Instance.get().Speech_ANALYSIS_ERROR_TITLE(), e);
        }
    }

    private String buildParameters(Map<String, Object> parameters)
    {
        JSONObject params = null;
        if (parameters != null && !parameters.isEmpty())
        {
            params = new JSONObject();
            for (Map.Entry<String, Object> entry : parameters.entrySet())
                params.put(entry.getKey(), createValue(entry.getValue()));
        }
        // An absent or empty caller map still yields an object, so the flags below always have
        // somewhere to go.
        if (params == null)
            params = new JSONObject();
        // Each of the three engine keys is sent explicitly as true or false; for example, engines
        // [smc, tl] give smc=true, lt=false, tl=true.
        if (mEngines != null)
        {
            params.put("smc", JSONBoolean.getInstance(mEngines.contains("smc")));
            params.put("lt", JSONBoolean.getInstance(mEngines.contains("lt")));
            params.put("tl", JSONBoolean.getInstance(mEngines.contains("tl")));
        }
        // The score flag is always present and is true only when the configuration lists scores.
        params.put(SCORE_PARAMETER, JSONBoolean.getInstance(mConfiguration != null && mConfiguration.hasScores()));
        String templateName = getTemplateName();
        if (templateName != null)
            params.put(TEMPLATE_NAME_PARAMETER, new JSONString(templateName));
        String documentId = getDocumentId();
        if (documentId != null)
            params.put(DOCUMENT_ID_PARAMETER, new JSONString(documentId));
        return params.toString();
    }

    private JSONValue createValue(Object value)
    {
        // Booleans stay JSON booleans, any Number is sent as a double, and any other object is
        // sent as its toString text.
        if (value instanceof Boolean)
            return JSONBoolean.getInstance(Boolean.TRUE == (Boolean) value);
        else if (value instanceof Number)
            return new JSONNumber(((Number) value).doubleValue());
        else
            return new JSONString(value.toString());
    }

    private SemanticsAnalysis createAnalysis(String input, String result, Map<String, Object> parameters)
    {
        SemanticsAnalysis analysis = new SemanticsAnalysisParser().parse(input, result, parameters);
        List<Score> scores = analysis.getScores();
        // Keeps only the scores named in the configuration and orders them by their position
        // there; for example, configured [a, b] and parsed [b, c, a] give [a, b]. Without
        // configured scores the list is emptied. Both steps act on the list obtained from
        // getScores.
        if (mConfiguration != null && mConfiguration.hasScores())
        {
            List<String> scoreNames = mConfiguration.getScores();
            scores.removeIf(score -> !scoreNames.contains(score.getName()));
            Collections.sort(scores, (s1, s2) ->
                scoreNames.indexOf(s1.getName()) - scoreNames.indexOf(s2.getName()));
        }
        else
            scores.clear();
        return analysis;
    }

    @Override
    public void ignore(final Suggestion suggestion) throws TextAnalyzerException
    {
        RequestCallback callback = getIgnoreChangeCallback(suggestion);
        try
        {
            LoadRequestBuilder.addSemanticsIgnore(suggestion.toString(), callback);

            // Like analyze, this signals that the result comes later, through the callback's
            // ignore-changed or ignore-change-failed events.
            throw new TextAnalysisPendingException();
        }
        catch (RequestException e)
        {
            throw new TextAnalyzerException(e);
        }
    }

    @Override
    public void revertIgnore(final Suggestion suggestion) throws TextAnalyzerException
    {
        RequestCallback callback = getIgnoreChangeCallback(suggestion);
        try
        {
            LoadRequestBuilder.revertSemanticsIgnore(suggestion.toString(), callback);

            throw new TextAnalysisPendingException();
        }
        catch (RequestException e)
        {
            throw new TextAnalyzerException(e);
        }
    }

    /**
     * Status 200 fires the ignore-changed event. Other statuses report the ErrorMessage text, or a
     * null cause if the body cannot be read, and transport errors pass their exception through.
     */
    private RequestCallback getIgnoreChangeCallback(final Suggestion suggestion)
    {
        return new RequestCallback()
        {
            @Override
            public void onResponseReceived(Request request, Response response)
            {
                if (response.getStatusCode() == Response.SC_OK)
                    fireSuggestionIgnoreChanged(suggestion);
                else
                {
                    try
                    {
                        ErrorMessage message =
                                new DOMReader().read(response.getText(), ErrorMessage.class, null);
                        fireSuggestionIgnoreChangeFailed(suggestion,
                                new TextAnalyzerException(message.getMessage()));
                    }
                    catch (SerializationException e)
                    {
                        fireSuggestionIgnoreChangeFailed(suggestion, null);
                    }
                }
            }

            @Override
            public void onError(Request request, Throwable exception)
            {
                fireSuggestionIgnoreChangeFailed(suggestion, exception);
            }
        };
    }

    private String getTemplateName()
    {
        // Any missing supplier, document or root yields null, as does a root without initial data
        // binding metadata; in those cases no template name is sent.
        if (mDocumentSupplier != null)
        {
            Document document = mDocumentSupplier.get();
            if (document != null)
            {
                Root root = document.getRoot();
                if (root != null)
                    return root.getMetadata(Metadata.INITIAL_DATA_BINDING, null);
            }
        }

        return null;
    }

    private String getDocumentId()
    {
        // The original path is sent only when it differs from the current one; for example,
        // original x and current y send x, while equal paths or no original send nothing.
        String id = ClientContext.get().getOriginalDocumentPath();
        if (id != null && !id.equals(ClientContext.get().getCurrentDocumentPath()))
            return id;

        return null;
    }
}
