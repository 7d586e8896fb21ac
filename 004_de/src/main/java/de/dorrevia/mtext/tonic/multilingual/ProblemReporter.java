package de.dorrevia.mtext.tonic.multilingual;

import java.io.Closeable;
import java.text.MessageFormat;

/**
 * Tool for consistent error handling during translation import.
 *
 * @param <T> resource class
 */
public abstract class ProblemReporter<T> {

    /**
     * Puts the details on their own, indented line below the localized summary.
     */
    private static final String MESSAGE_INDENT = "\n     ";

    private final MultilingualTool.ResourceProvider<T> mResources;
    private final String mCsvFileName;

    /**
     * Only one resource is current at a time: a second startResource overwrites it, and closing
     * either scope resets it to null.
     */
    private T mCurrentResource;

    /**
     * Constructor.
     *
     * @param resources   all resources for which messages can be created
     * @param csvFileName name of the file which is currently processed
     */
    public ProblemReporter(MultilingualTool.ResourceProvider<T> resources, String csvFileName) {
        mResources = resources;
        mCsvFileName = csvFileName;
    }

    /**
     * Starts an area for a specific resource. For all messages produced within this area the processed resource is mentioned
     * in the error message.
     *
     * @param resource Resource which is the source for all messages until the area is stopped
     * @return an object that ends the error area when it is closed
     */
    public Closeable startResource(T resource) {
        mCurrentResource = resource;

        // Closing the returned object never throws; it only calls endResource.
        return this::endResource;
    }

    /**
     * Ends the current resource. For all messages produced afterwards the affected resource name is mentioned to be "Unknown".
     */
    public void endResource() {
        mCurrentResource = null;
    }

    /**
     * Handles error messages which may depend on the currently processed resource.
     *
     * @param message error message
     */
    public abstract void error(String message);

    protected String localizedMessage(String messageKey) {
        return Messages.getString(messageKey);
    }

    public void csvLoadError(String details) {
        // The pattern gets the CSV file name as {0}.
        error(MessageFormat.format(localizedMessage("ProblemReporter.csvLoadError"), mCsvFileName) + MESSAGE_INDENT + details);
    }

    public void resourceLoadError(String details) {
        error(MessageFormat.format(localizedMessage("ProblemReporter.resourceLoadError"), getCurrentResourceName()) + MESSAGE_INDENT + details);
    }

    public void unexpectedError(Exception details) {
        error(MessageFormat.format(localizedMessage("ProblemReporter.unexpectedError"), getCurrentResourceName()) + MESSAGE_INDENT + details.getMessage());
    }

    public void translationKeyNotFound(String missingKey) {
        // The pattern gets the missing key as {0} and the resource name as {1}.
        error(MessageFormat.format(localizedMessage("ProblemReporter.translationNotFound"), missingKey, getCurrentResourceName()));
    }

    public void parUpdateError(int counter, String defaultContent, String message) {
        // The pattern gets the resource name as {0}, counter as {1} and default content as {2}.
        error(MessageFormat.format(localizedMessage("ProblemReporter.parUpdateError"), getCurrentResourceName(), counter, defaultContent) + MESSAGE_INDENT + message);
    }

    private String getCurrentResourceName() {
        // Outside a resource scope, messages name "Unknown".
        return mCurrentResource == null ? "Unknown" : mResources.getRelativeName(mCurrentResource);
    }
}
