package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOperation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.command.Command;
import de.dorrevia.mtext.tonic.format.command.context.WordCommandContext;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineCommand;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineContributionCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.LineCommand;
import de.dorrevia.mtext.tonic.format.command.line.MarkerCommand;
import de.dorrevia.mtext.tonic.format.command.line.MarkerRefCommand;
import de.dorrevia.mtext.tonic.format.command.line.TextCommand;
import de.dorrevia.mtext.tonic.format.exception.CommandLoadException;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.line.helpers.SpanPositionsContainer;
import de.dorrevia.mtext.tonic.format.line.loader.LoaderDependencies;
import de.dorrevia.mtext.tonic.format.line.loader.MarkerRefSpanItemsContext;
import de.dorrevia.mtext.tonic.format.line.loader.SpanItemLoader;
import de.dorrevia.mtext.tonic.format.line.loader.SpanItemsContext;
import de.dorrevia.mtext.tonic.format.line.loader.SpanItemsLoader;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.format.line.loader.SpanWordContext;
import de.dorrevia.mtext.tonic.format.line.loader.words.WordsLoader;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Iterator;

/**
 * This strategy uses {@link MarkerCommand} data for creating the
 * commands that depend on it.<p>
 * If more than one {@link MarkerCommand} is given (or a script operation
 * is used), the texts of the markers are concatenated by means of a
 * {@link ConcatStrategy} and the resulting text contributes to writing
 * in a text command. If there is only one marker, its content is just
 * loaded as if it would directly be contained in the content.
 */
public class MarkerLoaderCommandsStrategy implements RetrieveCommandsStrategy
{
    /**
     * The dependencies used to create the loader.
     */
    private final LoaderDependencies mDependencies;

    /**
     * Creates and initializes a new instance using the given dependencies.
     *
     * @param dependencies used to create the loader.
     */
    public MarkerLoaderCommandsStrategy(LoaderDependencies dependencies)
    {
        mDependencies = dependencies;
    }

    /* (non-Javadoc)
     * @see RetrieveCommandsStrategy#loadCommands(MarkerCommand[], MarkerRefCommand)
     */
    @Override
    public CommandList.LineCommandCollection loadCommands(MarkerCommand[] markers, MarkerRefCommand pendingCommand)
            throws CommandLoadException
    {
        // A single non-script marker has its content loaded as commands, keeping its structure.
        // Otherwise all marker texts are joined into one text command. Empty text commands are
        // removed from either result.
        CommandList.LineCommandCollection result = new CommandList.LineCommandCollection();

        SpanWordContext spanContext = pendingCommand.getSpanContext();
        Span span = spanContext.getSpan();

        AbstractPartInstance formatInstance = spanContext.getFormatPosition().getInstance();
        // The format instance's path stays on the registry for the whole load. The finally block
        // pops it, so an exception does not leave it pushed.
        ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(formatInstance));
        try
        {
            Language language = spanContext.getLanguage();
            // Without a span context language, the document language metadata is used, falling
            // back to Language.DEFAULT.
            if (language == null)
            {
                language = span.getRoot().getMetadata(Metadata.DOCUMENT_LANGUAGE, Language.DEFAULT);
            }

            AbstractMarkerRef markerRef = pendingCommand.getMarker();
            // An empty markers array fails this test and goes to the concatenation branch.
            if (markers.length == 1 &&
                    MarkerOperation.SCRIPT != markerRef.getOperation())
            {
                // Loader dependencies are bound to the instance the marker belongs to, not to the
                // format instance of the ref.
                AbstractPartInstance currentInstance = markers[0].getSpanContext().getCurrentInstance();
                SpanItemsLoader loader = new SpanItemsLoader(CommandFactory.createDependenciesWithInstance(mDependencies, currentInstance))
                {
                    /*
                     * @see de.dorrevia.mtext.tonic.format.line.loader.SpanItemsLoader#isIgnorable(de.dorrevia.mtext.tonic.dom.SpanItem)
                     */
                    @Override
                    protected boolean isIgnorable(SpanItem spanItem)
                    {
                        // Marker refs found inside the marker's content produce no commands in
                        // this load.
                        return spanItem instanceof AbstractMarkerRef;
                    }

                    /*
                     * @see de.dorrevia.mtext.tonic.format.line.loader.SpanItemsLoader#provideSpanItemLoader(de.dorrevia.mtext.tonic.dom.SpanItem, de.dorrevia.mtext.tonic.format.line.loader.SpanItemLoader, de.dorrevia.mtext.tonic.format.line.loader.SpanItemsContext, de.dorrevia.mtext.tonic.format.line.helpers.SpanPositionsContainer)
                     */
                    @Override
                    protected SpanItemLoader provideSpanItemLoader(
                            SpanItem spanItem, SpanItemLoader lastLoader, SpanItemsContext initialSpanContext,
                            SpanPositionsContainer positions)
                    {
                        SpanItemLoader spanItemLoader = super.provideSpanItemLoader(spanItem, lastLoader, initialSpanContext, positions);
                        // Words loaded from the marker's content are flagged to ignore whether
                        // they come from a data node.
                        if (spanItemLoader instanceof WordsLoader)
                        {
                            ((WordsLoader) spanItemLoader).setIgnoreIsFromDataNode(true);
                        }

                        return spanItemLoader;
                    }
                };

                // The ref's own start position and the span offset are passed so that the loaded
                // content is placed at the ref's position.
                int markerRefStartPosition = span.getItemTextStartPosition(markerRef, formatInstance);
                loader.load(new MarkerRefSpanItemsContext(spanContext, markers[0].getItems(), spanContext.getSpanOffset(), markerRefStartPosition, markers[0].getMarker()));

                // This throws if the marker content loaded anything other than a line contribution
                // command.
                provideLineCommands(loader, result);

                // The ref's string value uses the fallback language resolved above.
                pendingCommand.updateStringValue(markers[0].resolveText(language));

                // update the span item id of all commands since being
                // presented from inside (.e.g. the run command in data object)
                // is not relevant after the unpacking.
                for (AbstractLineContributionCommand cmd : result)
                {
                    // Only line commands carry a span item id. Other contribution commands are
                    // left unchanged.
                    if (cmd instanceof AbstractLineCommand)
                    {
                        AbstractLineCommand alc = (AbstractLineCommand) cmd;
                        alc.setSpanItemId(pendingCommand.getSpanItemId());
                    }
                }
            }
            else
            {
                ConcatStrategy concatStrategy;
                try
                {
                    // A default format exists only when every marker holds the same single data
                    // node. Otherwise it is null and only the marker-ref's own formats apply.
                    AbstractDataNodeDef def = getDefaultFormatDef(markers);
                    AbstractValueFormat defaultFormat = def != null ? def.getOutputFormat(language) : null;

                    // The same default is used for both input and output.
                    concatStrategy = ConcatStrategy.FACTORY.create(markerRef, defaultFormat, defaultFormat, language);
                }
                catch (FormatterException e)
                {
                    throw new CommandLoadException(pendingCommand, "Concatenation failed in retrieve marker "+ markerRef, e);
                }

                // Each text is passed with its index and the marker count, so the strategy can
                // tell the last one. For example, 3 markers give indices 0, 1 and 2 with lastIndex
                // 3.
                for (int i = 0; i < markers.length; )
                {
                    MarkerCommand markerCommand = markers[i];
                    // Texts are resolved with the fallback language, so a missing span context
                    // language still yields document-language text.
                    String text = markerCommand.resolveText(language);
                    try
                    {
                        concatStrategy.append(text, i, markers.length);
                    }
                    catch (FormatterException e)
                    {
                        throw new CommandLoadException(pendingCommand, "Concatenation of '"+ text +"' failed in retrieve marker "+ markerRef, e);
                    }

                    i++;
                }

                // The whole concatenated result becomes one text command at the span offset,
                // carrying the ref's span item id.
                WordCommandContext wordContext = CommandFactory.createCommandContextFrom(concatStrategy.getResult(), spanContext.getSpanOffset(), spanContext);
                result.add((AbstractLineContributionCommand)
                        CommandFactory.createTextCommand(wordContext, null, pendingCommand.getSpanItemId()));

                pendingCommand.updateStringValue(concatStrategy.getResult());
            }

            // remove empty text commands from result...
            for (Iterator<AbstractLineContributionCommand> it = result.iterator(); it.hasNext();)
            {
                AbstractLineContributionCommand item = it.next();
                if (item instanceof TextCommand)
                {
                    TextCommand textCommand = (TextCommand) item;
                    CharSequence text = textCommand.getText();
                    if (Utils.isEmpty(text))
                    {
                        it.remove();
                    }
                }
            }

            return result;
        }
        finally
        {
            // The pop pairs with the push before the try block and runs even when loading throws.
            ContextRegistry.getInstance().pop(PartInstancePath.class);
        }
    }

    /**
     * Tries to find the data node defintion that has been used in the given markers. In order to
     * find it, the following conditions must be met:
     *<ol>
     * <li>All markers contain only one data node and optionally an empty text.</li>
     * <li>All markers use the same data node reference.</li>
     *</ol>
     *
     * @param markers the array of markers to inspect.
     *
     * @return the data node definition employed in the given markers, or {@code null} if
     *         the definition could not be found.
     */
    private AbstractDataNodeDef getDefaultFormatDef(MarkerCommand[] markers)
    {
        // The expression of the first qualifying marker is the reference that all others must
        // equal. An empty markers array leaves it null, so the method returns null without
        // touching markers[0].
        String currentExpression = null;
        for (MarkerCommand marker : markers)
        {
            ItemList<SpanItem> items = marker.getItems();
            Data data = null;
            Text text = null;
            for (SpanItem spanItem : items)
            {
                // Only the first Data and the first Text are accepted. A second one of either, or
                // any other item type, disqualifies the marker.
                if (spanItem instanceof Data && data == null)
                {
                    data = (Data) spanItem;
                }
                else
                {
                    if (spanItem instanceof Text && text == null)
                    {
                        text = (Text) spanItem;
                    }
                    else
                    {
                        // more content than one data node and empty text.
                        return null;
                    }
                }
            }

            // A marker without data, or with non-empty text, means no common definition.
            if (data == null || (text != null && !text.getText().isEmpty()))
            {
                // no data or text is not empty.
                return null;
            }

            if (currentExpression == null)
            {
                currentExpression = data.getExpression();
            }
            else
            {
                // Expressions must match exactly; any difference yields null.
                if (!currentExpression.equals(data.getExpression()))
                {
                    // different expressions found.
                    return null;
                }
            }
        }

        if (currentExpression != null)
        {
            // The reference is resolved in the first marker's instance and span. The other markers
            // were shown to use the same expression.
            SpanOffsetContext spanContext = markers[0].getSpanContext();
            AbstractPartInstance currentInstance = spanContext.getCurrentInstance();
            Span span = spanContext.getSpan();
            String scriptID = AbstractElement.generateScriptID(span);
            DataNode dataNode = currentInstance.getDataContainer().resolveDataNodeReference(currentExpression, span, scriptID);
            // An expression that does not resolve to a data node yields null.
            if (dataNode != null)
            {
                return dataNode.getDefinition();
            }
        }

        return null;
    }

    /**
     * Provides the commands that have been loaded using the given loaded commands.
     *
     * @param loadedCommands the loaded commands
     * @param result         the collection to use as result container.
     *
     * @return the collection with the provided loaded commands (same as {@code result}
     *         for simplification).
     *
     * @throws CommandLoadException if other commands than contribution commands are contained.
     *
     * @see AbstractLineContributionCommand
     */
    private CommandList.LineCommandCollection provideLineCommands(Iterable<LineCommand> loadedCommands,
                                                                  CommandList.LineCommandCollection result)
            throws CommandLoadException
    {
        for (Command loadedCommand : loadedCommands)
        {
            if (loadedCommand instanceof AbstractLineContributionCommand)
            {
                result.add((AbstractLineContributionCommand) loadedCommand);
            }
            else
            {
                // Any non-contribution command aborts the whole load; commands already added stay
                // in the result.
                String message = "Incompatible command has been loaded in given marker's content. ";
                throw new CommandLoadException(loadedCommand, message);
            }
        }

        return result;
    }
}
