package de.dorrevia.mtext.tonic.multilingual;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import lombok.SneakyThrows;

/**
 * Implements updating documents in a multilingual way.
 */
public class MultilingualTool {

    /**
     * The relative name ties both directions together: export writes it as the resource key of
     * each entry, and import matches CSV rows to a resource only when the key equals this name
     * exactly.
     */
    public interface ResourceProvider<T> {

        /**
         * Returns the name by which a resource is identified inside the CSV file.
         */
        String getRelativeName(T resource);

        /**
         * Loads the document for the given resource.
         */
        Element<?, ?> load(T resource) throws IOException, SerializationException;
    }

    /**
     * Exports the translations of the provided documents as CSV. Each entry refers to a resource
     * (given by {@link ResourceProvider#getRelativeName(Object)}).
     * @param resources list of mtext resources without defined order
     * @param resourceProvider provider
     * @param addLanguages languages to export
     * @param separator separator character
     * @return CSV encoded as String
     * @throws IOException problems with DOM document
     * @throws DOMVisitorException problems with DOM document
     * @throws SerializationException problems with DOM document
     */
    public <T> String exportTranslations(Iterable<T> resources, ResourceProvider<T> resourceProvider,
                                         Collection<Locale> addLanguages, char separator) throws IOException, DOMVisitorException, SerializationException {

        // One engine serves all resources of this export.
        MultilingualEngine  multilingualEngine = new MultilingualEngine();

        List<CSVTranslationEntry> allEntries = new ArrayList<>();

        // Entries are appended in the iteration order of resources, so the row order of the CSV
        // follows that order.
        for (T resource : resources) {
            Element<?, ?> document = resourceProvider.load(resource);
            String resourceKey = resourceProvider.getRelativeName(resource);
            allEntries.addAll(multilingualEngine.extractTranslations(document, resourceKey));
        }

        return CSV.encode(allEntries, "TRANSLATE: ", addLanguages, separator);
    }

    /**
     * Uses the CSV file to update the content of the elements of provided resources.
     * <p>
     * For each resource that is updated by this method the consumer is called with the corresponding document.
     * </p>
     *
     * @param resources        list of mtext resources without defined order
     * @param csv              CSV as input stream
     * @param consumer         callback for handling a load resource
     * @param resourceProvider provider which should return parsed document
     * @param problemReporter  reporter that handles error messages
     * @throws IOException            problems with DOM document
     * @throws SerializationException problems with DOM document
     */
    public <T> void importTranslations(Iterable<T> resources, InputStream csv,
                                BiConsumer<T, Element<?, ?>> consumer,
                                ResourceProvider<T> resourceProvider, ProblemReporter<T> problemReporter) throws IOException, SerializationException, DOMVisitorException, XMLStreamException {

        // Bytes are always read as UTF-8, whatever the platform default is.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(csv, StandardCharsets.UTF_8));

        // lines() accepts "\n", "\r" and "\r\n", so line endings come out as "\n"; a trailing line
        // break is dropped, e.g. "a\r\nb\r\n" becomes "a\nb".
        String content = reader.lines().collect(Collectors.joining("\n"));

        importTranslations(resources, content, consumer, resourceProvider, problemReporter);
    }

    /**
     * Creates translations and applies them.
     *
     * @param resources        list of mtext resources without defined order
     * @param csvContent       CSV content
     * @param consumer         Callback that notifies the user of the program that a resource has been changed
     * @param resourceProvider Provides the resources
     * @param problemReporter  Implements the error handling
     */
    @SneakyThrows
    public <T> void importTranslations(Iterable<T> resources,
                                       String csvContent, BiConsumer<T, Element<?, ?>> consumer,
                                       ResourceProvider<T> resourceProvider, ProblemReporter<T> problemReporter) {
        Map<String, List<CSVTranslationEntry>> translationsPerResource;

        try {
            // Rows whose resource key matches no given resource are never applied and raise no
            // message.
            translationsPerResource = CSV.decode(csvContent).stream().collect(Collectors.groupingBy(CSVTranslationEntry::getResourceKey));
        } catch (IOException e) {
            // An unreadable CSV is only reported; no resource is loaded and the consumer is never
            // called.
            problemReporter.csvLoadError(e.getMessage());
            return;
        }

        MultilingualEngine multilingualEngine = new MultilingualEngine();

        for (T resource : resources) {
            // Closing the scope clears the current resource, so messages carry this resource's
            // name only while it is processed.
            try (Closeable scope = problemReporter.startResource(resource)) {

                Element<?, ?> document;
                try {
                    document = resourceProvider.load(resource);
                } catch (SerializationException | IOException e) {
                    // A resource that fails to load is reported and skipped; the remaining
                    // resources are still processed.
                    problemReporter.resourceLoadError(e.getMessage());
                    continue;
                }

                String resourceKey = resourceProvider.getRelativeName(resource);

                List<CSVTranslationEntry> translations = translationsPerResource.get(resourceKey);

                // Resources without rows in the CSV are loaded but never passed to the consumer.
                if (translations != null) {
                    // Checked exceptions other than IOException leave the method undeclared
                    // through @SneakyThrows and end the loop; an IOException lands in the catch
                    // below.
                    multilingualEngine.importTranslations(document, translations, problemReporter);

                    consumer.accept(resource, document);
                }

            } catch (IOException e) {
                // ignored; the resource scope is left in any case
            }
        }
    }
}
