package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.IInternalDebugger;
import de.dorrevia.mtext.editor.model.MTextDocumentReaderConfiguration;
import de.dorrevia.mtext.editor.model.MTextFormattingDocumentReader;
import de.dorrevia.mtext.editor.model.ModelVisitor;
import de.dorrevia.mtext.editor.model.PositionsMap;
import de.dorrevia.mtext.editor.model.VisibilityFilter;
import de.dorrevia.mtext.editor.view.HyphenationEngine;
import de.dorrevia.mtext.editor.view.IncrementalFormatter;
import de.dorrevia.mtext.editor.view.ViewFactory;
import de.dorrevia.mtext.editor.view.ViewFactoryColors;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.MultiProperties;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds documents for one UI and formats them while they load. The view factory and the
 * hyphenation engine are each created once and then reused. Subclasses change the loading
 * behaviour through the protected hook methods.
 */
public class DocumentFactory
{
    private final UI mUI;
    private ViewFactory mViewFactory;
    private HyphenationEngine mHyphenationEngine;

    /**
     * Null means the reader configuration keeps its own resolve-models setting. Any non-null value
     * overrides that setting on every load.
     */
    private Boolean mResolveModels;

    public Boolean getResolveModels()
    {
        return mResolveModels;
    }

    /**
     * Function set resolveModels flag.
     *
     * If value is set to null, the value of the reader configuration
     * returned by getReaderConfiguration will be used.
     *
     * @param resolveModels new flag value, may be null
     */
    public void setResolveModels(Boolean resolveModels)
    {
        mResolveModels = resolveModels;
    }

    /**
     * Constructs a document factory base the singleton instance of
     * the UI.
     */
    public DocumentFactory()
    {
        this(UI.getInstance());
    }

    /**
     * Constructs a document factory based on a specific UI.
     *
     * @param ui UI used by the document factory
     */
    public DocumentFactory(UI ui)
    {
        mUI = ui;
    }

    /**
     * Loads m-text string and creates a document.
     *
     * @param user define user that is active for loading document
     * @param documentName name of resource value to load
     * @param input input to load
     * @param variable90Value value of variable 90
     * @param loadErrors errors an exceptions occurred while loading.
     *          This argument my be null for auto-creation
     * @param client m-text client from which source input was loaded.
     * @return loaded and formatted document.
     * @throws OperationFailedException if loading of document failed.
     */
    public Document loadDocumentStream(DocumentUserInformationProvider user, DocumentName documentName,
                                       SourceContent input, String variable90Value, List loadErrors, MTextClient client)
                                       throws OperationFailedException
    {
        // Passes no user-defined properties, debugger or positions map. The empty destination name
        // selects system-info mode "2".
        return loadDocumentStream(user, documentName, input, variable90Value, loadErrors, null, client, null, null, "");
    }

    /**
     * Loads m-text string and creates a document.
     *
     * @param user define user that is active for loading document 
     * @param documentName name of resource value to load 
     * @param input input to load 
     * @param loadErrors errors an exceptions occurred while loading.
     *          This argument my be null for auto-creation
     * @param userDefinedProperties a map of additional user defined variables which will be used while loading. The map must contain String keys and Object values. Each object may be a List, whose elements are added one by one, or any other object, which is added by its string value.
     * @return loaded and formatted document.
     * @throws OperationFailedException if loading of document failed.
     * @param variable90Value value of variable 90
     * @param client m-text client from which source input was loaded 
     */
    public Document loadDocumentStream(DocumentUserInformationProvider user, DocumentName documentName, SourceContent input,
                                       String variable90Value, List loadErrors, Map<String,Object> userDefinedProperties, MTextClient client,
                                       IInternalDebugger debugger, PositionsMap positions,
                                       String destinationName)
                                       throws OperationFailedException
    {
        // The formatter is handed to loadDocument, so the document is formatted while it is read
        // rather than afterwards.
        ModelVisitor incrementalFormatter = getIncrementalFormatter();

        MTextDocumentReaderConfiguration config = getReaderConfiguration(client, debugger);
        // The flag is applied only when it is set. Null leaves the value that
        // getReaderConfiguration produced.
        if (mResolveModels != null)
        {
            config.setResolveModels(mResolveModels);
        }

        MTextFormattingDocumentReader reader = new MTextFormattingDocumentReader(
                                                   getResourceProvider(), null, false, true, positions, null, null);
        reader.setAllConditionalGraphics(showAllConditionalGraphics());

        Integer maxIterationCount = getMaxIterationCount();
        // Null leaves the reader's own iteration limit in place.
        if (maxIterationCount != null)
        {
            reader.setMaxIterationCount(maxIterationCount);
        }

        // With a null loadErrors, errors go into a local list that is then dropped. Callers who
        // want the errors must pass a list; the reader's dialog errors are appended to it as well.
        List errors = loadErrors == null ? new ArrayList() : loadErrors;
        try
        {
            GlobalSettings globalSettings = getGlobalSettings(client);

            Document result = new Document(user, documentName,
                                           config.getNonProportionalFont(),
                                           globalSettings,
                                           getConfiguration().getEncoding(),
                                           true, getInsertCommands(), null);
            // Resolvers, formatting options and variable 90 are set on the empty document before
            // loadDocument reads content into it.
            result.setBitmapResolver(getUI().getBitmapResolver(client));
            result.setBarcodeResolver(getUI().getBarcodeResolver());
            applyFormattingOptions(result);
            result.setVariable90Value(variable90Value);

            MultiProperties props = new MultiProperties();
            // A null map still installs an empty property set. Each List element becomes a
            // separate value under the same key, and any other value is added by toString. A
            // non-String key throws ClassCastException, and a null value or null list element
            // throws NullPointerException.
            if (userDefinedProperties != null)
            {
                Iterator it = userDefinedProperties.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry entry = (Map.Entry)it.next();
                    if (entry.getValue() instanceof List)
                    {
                        Iterator i = ((List)entry.getValue()).iterator();
                        while (i.hasNext())
                            props.add((String)entry.getKey(), i.next().toString());
                    }
                    else
                        props.add((String)entry.getKey(), entry.getValue().toString());
                }
            }
            result.setUserDefinedProperties(props);
            
            String mode;
            // The comparison is exact and case-sensitive. "" gives "2", "preview" gives "P", and
            // anything else, including "Preview" or null, gives "T".
            if ("".equals(destinationName))
                mode = "2";
            else if ("preview".equals(destinationName))
                mode = "P";
            else
                mode = "T";
            // Runs before loadDocument, so the reader works on a document that already holds these
            // fields.
            result.getCommandFactory().createSystemInfoFields(0, result.getDocumentUser(), 
                    0, "EN", destinationName, null, mode, null);


            // The reader returns the document to keep. From here on, result refers to that
            // returned instance.
            result = reader.loadDocument(result, config, globalSettings, documentName, input, errors, -1, incrementalFormatter);
            errors.addAll(reader.getDialogErrors());
            // Loading itself must not count as an edit, so the flag is reset after all load-time
            // changes.
            result.setModified(false);

            return result;
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new OperationFailedException(ex);
        }
        catch (IOException ex)
        {
            throw new OperationFailedException(ex);
        }
    }

    /**
     * Hook for subclasses; the default hides conditional graphics whose condition does not apply.
     */
    protected boolean showAllConditionalGraphics()
    {
        return false;
    }

    /**
     * Loads m-text string and creates a document.
     *
     * @param user define user that is active for loading document 
     * @param documentName name of resource value to load 
     * @param input input to load 
     * @param loadErrors errors an exceptions occurred while loading.
     *          This argument my be null for auto-creation
     * @param userDefinedProperties a map of additional user defined variables which will be used while loading. The map must contain String keys and Object values. Each object may be a List, whose elements are added one by one, or any other object, which is added by its string value.
     * @return loaded and formatted document.
     * @throws OperationFailedException if loading of document failed.
     * @param variable90Value value of variable 90
     * @param client m-text client from which source input was loaded 
     */
    public Document loadDocumentStream(DocumentUserInformationProvider user, DocumentName documentName, SourceContent input,
                                       String variable90Value, List loadErrors, Map<String,Object> userDefinedProperties,
                                       MTextClient client, String destinationName) throws OperationFailedException
    {
        // Same as the full overload without a debugger or positions map.
        return loadDocumentStream(user, documentName, input, variable90Value, loadErrors, userDefinedProperties, client, null, null,
                                  destinationName);
    }

    /**
     * Hook for subclasses; null means no limit is passed to the reader.
     */
    protected Integer getMaxIterationCount()
    {
        return null;
    }

    /**
     * Hook for subclasses; the value is passed straight to the Document constructor.
     */
    protected boolean getInsertCommands()
    {
        return false;
    }

    /**
     * Create a reader configuration (at the moment based on values
     * of the actual ui instance).
     *
     * @return created reader configuration.
     */
    public MTextDocumentReaderConfiguration getReaderConfiguration(MTextClient client)
    {
        return getUI().newReaderConfiguration(client);
    }


    /**
     * Create a reader configuration (at the moment based on values
     * of the actual ui instance).
     *
     * @param debugger debugger used for internal debugging
     *
     * @return created reader configuration.
     */
    public MTextDocumentReaderConfiguration getReaderConfiguration(MTextClient client, IInternalDebugger debugger)
    {
        return getUI().newReaderConfiguration(client, debugger);
    }

    /**
     * Creates global settings used for document readers.
     *
     * @return created global settings
     */
    public GlobalSettings getGlobalSettings(MTextClient client)
    {
        return getUI().getGlobalSettings(client);
    }

    /**
     * Creates incremental formatter used for document reader.
     * This function can be overridden by sub classes to provide a
     * different view factory.
     *
     * @return incremental formatter used for document load
     */
    protected ModelVisitor getIncrementalFormatter()
    {
        // Each call creates a new formatter, but all of them share the cached view factory and
        // hyphenation engine.
        return new IncrementalFormatter(getViewFactory(), getHyphenationEngine(), true);
    }

    /**
     * Return view factory used for formatting.
     *
     * @return view factory used for formatting.
     */
    public ViewFactory getViewFactory()
    {
        // Created lazily and without synchronization. Colors and locale are read only on the first
        // call, so later changes to either are not picked up.
        if (mViewFactory == null)
        {
            ViewFactoryColors colors = getViewFactoryColors();

            mViewFactory = new ViewFactory(colors, true, mUI.getLocale(), true);
        }

        return mViewFactory;
    }

    /**
     * Return colors used to create view factory.
     *
     * @return colors used to create view factory.
     */
    protected ViewFactoryColors getViewFactoryColors()
    {
        // Hook for subclasses; the default uses a ViewFactoryColors with its own default values.
        ViewFactoryColors colors = new ViewFactoryColors();

        return colors;
    }

    /**
     * Return hyphenation engine used for formatting.
     *
     * @return hyphenation engine used for formatting.
     */
    public HyphenationEngine getHyphenationEngine()
    {
        if (mHyphenationEngine == null)
        {
            // Created on first use and kept for the lifetime of this factory.
            mHyphenationEngine = mUI.createHyphenationEngine();
        }

        return mHyphenationEngine;
    }

    /**
     * Return actual UI used by document factory.
     *
     * @return actual UI used by document factory.
     */
    public final UI getUI()
    {
        return mUI;
    }

    /**
     * Return resource provider used by document factory.
     *
     * @return resource provider used by document factory.
     */
    public IResourceProvider getResourceProvider()
    {
        return getUI().getResourceProvider();
    }

    /**
     * Return editor configuration used for document factory.
     *
     * @return editor configuration used for document factory.
     */
    public EditorConfiguration getConfiguration()
    {
        return getUI().getConfiguration();
    }

    /**
     * Element types that applyFormattingOptions hides.
     */
    private static final ElementType[] ALL_ELEMENTS =
    {
        ElementType.COMMAND,
        ElementType.MODEL_MARK,
        ElementType.PARAGRAPH,
        ElementType.VARIABLE
    };

    /**
     * Applies formatting options to a document, i.e. hides commands,
     * model marks, paragraphs and variables.
     *
     * @param document document to apply new options
     */
    public void applyFormattingOptions(Document document)
    {
        // endUpdate sits in finally so the update bracket is closed even if addHidden throws.
        document.beginUpdate();
        try
        {
            // update visibility
            VisibilityFilter filter = document.getVisibilityFilter();

            for (int i = 0; i < ALL_ELEMENTS.length; i++)
            {
                filter.addHidden(ALL_ELEMENTS[i]);
            }
        }
        finally
        {
            document.endUpdate();
        }
    }

}
