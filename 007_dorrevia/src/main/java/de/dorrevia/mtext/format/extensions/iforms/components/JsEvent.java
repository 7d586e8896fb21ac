/*
 * Wraps one event script reference and turns it into script text when asked. A source that starts
 * with "mtx:" names a JavaScript resource, optionally followed by "#function", and is loaded
 * through the owning document's resource provider; any other source is used as inline script.
 * getJsContent resolves once and caches the result. resolveEventSource does the lookup and either
 * reads the whole file or extracts one function body through JsParser.
 */
package de.dorrevia.mtext.format.extensions.iforms.components;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.xml.transform.stream.StreamSource;

public class JsEvent {

    private String mJsSource;
    private String mJsContent;
    /**
     * Supplies the resource provider and the base folder; without a document, "mtx:" sources come
     * back unresolved.
     */
    private final Document mDocument;

    public JsEvent(Document document, String jsSource) {
        this.mDocument = document;
        this.mJsSource = jsSource;
    }

    public String getJsSource() {
        return mJsSource;
    }

    public void setJsSource(String jsSource) {
        this.mJsSource = jsSource;
    }

    public String getJsContent() throws ProviderException {
        // Only a non-null result is cached; if resolution throws or the source is null, the next
        // call tries again. A cached result is kept even if setJsSource changes the source later.
        if (mJsContent == null) {
            IResourceProvider resourceProvider = null;
            FolderName base = null;
            if (mDocument != null) {
                resourceProvider = mDocument.getResourceProvider();
                base = mDocument.getBase();
            }

            mJsContent = resolveEventSource(mJsSource, base, resourceProvider);
        }
        return mJsContent;
    }

    public static String resolveEventSource(String jsSource, FolderName base,
            IResourceProvider resourceProvider) throws ProviderException {
        // Inline scripts, null, and references with no provider pass through unchanged.
        if (jsSource == null || !jsSource.startsWith("mtx:") || resourceProvider == null) {
            return jsSource;
        }

        jsSource = jsSource.substring("mtx:".length());
        String functionName = "";
        // Splits at the last '#': "mtx:lib/form.js#onSign" loads "lib/form.js" and selects
        // "onSign", while "mtx:a.js" or "mtx:a.js#" reads the whole file.
        int index = jsSource.lastIndexOf('#');
        if (index > -1) {
            functionName = jsSource.substring(index + 1);
            jsSource = jsSource.substring(0, index);
        }

        IResource resource = resourceProvider.loadResource(base, DocumentName.fromPath(jsSource),
                ResourceType.JAVASCRIPT);
        // Because of the cast, any Source type other than StreamSource ends in a
        // ClassCastException. A reader is preferred, and otherwise the stream is decoded as UTF-8.
        StreamSource source = (StreamSource) resource.getSource();
        try {
            Reader reader = source.getReader() != null ? source.getReader()
                    : CharsetHelper.newInputStreamReader(source.getInputStream(), "UTF-8");

            if (functionName.isEmpty()) {
                // The body of the file is taken
                return getFileContent(reader);
            } else {
                // Parse the file and return the content of the specific function
                JsParser parser = new JsParser();
                HashMap<String, String> parsed = parser.parseFunctions(reader);
                // An unknown function name raises an IllegalStateException, not a
                // ProviderException, so the catch in serializeScripts does not stop it.
                if (!parsed.containsKey(functionName)) {
                    throw new IllegalStateException(String.format("function '%s' in '%s' does not exist.",
                            functionName, jsSource));
                }
                return parsed.get(functionName);
            }
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException is a subclass of IOException, so it must be caught
            // first; both end up as a ProviderException.
            throw new ProviderException(e);
        } catch (IOException e) {
            throw new ProviderException(e);
        }
    }

    private static String getFileContent(Reader reader) throws IOException {
        BufferedReader br = new BufferedReader(reader);
        StringBuffer buffer = new StringBuffer();
        String line;

        try {
            // Each line gets a trailing "\n", so CRLF endings become LF and a file without a final
            // newline still ends with one; an empty source gives "".
            while ((line = br.readLine()) != null) {
                buffer.append(line);
                buffer.append("\n");
            }
        } finally {
            br.close();
        }
        return buffer.toString();
    }
}
