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
 * Strategy implementation for calculate loaded commands provided by created markers.
 */
public class MarkerLoaderCommandsStrategy implements RetrieveCommandsStrategy
{
    private final LoaderDependencies mDependencies;

    /**
     * Constructor.
     *
     * @param dependencies the loader dependencies needed to load the commands
     */
    public MarkerLoaderCommandsStrategy( final LoaderDependencies dependencies )
    {
        mDependencies = dependencies;
    }

    /**
     * Retrieves the matching real span items for provided markers and load it with new word loader
     * supporting marker content resolving. This demands the ability to load markers in a second level
     * (current 'from data node' flag must not be respected anymore - else such sub-functions executed
     * on the fly are broken and are ignored).
     */
    @Override
    public CommandList.LineCommandCollection loadCommands( final MarkerCommand[] markers, final MarkerRefCommand pendingCommand )
        throws CommandLoadException
    {
        final CommandList.LineCommandCollection result = new CommandList.LineCommandCollection();

        final SpanWordContext spanContext = pendingCommand.getSpanContext();
        final Span span = spanContext.getSpan();

        final AbstractPartInstance formatInstance = spanContext.getFormatPosition().getInstance();
        // Pushed before the try block so that the finally block pops it on every exit, including
        // exceptions. This keeps pushes and pops balanced.
        ContextRegistry.getInstance().push( PartInstancePath.class, new PartInstancePath( formatInstance ) );
        
        try
        {
            // Language fallback order: span context, then the document language metadata, then
            // Language.DEFAULT.
            Language language = spanContext.getLanguage();
            if( language == null )
            {
                language = span.getRoot().getMetadata( Metadata.DOCUMENT_LANGUAGE, Language.DEFAULT );
            }

            final AbstractMarkerRef markerRef = pendingCommand.getMarker();

            // A single marker without a script operation gets its real span items reloaded, so
            // their formatting is kept. Several markers, or a script, are reduced to one text
            // command through a concat strategy.
            if( markers.length == 1 && MarkerOperation.SCRIPT != markerRef.getOperation() )
            {
                final AbstractPartInstance currentInstance = markers[ 0 ].getSpanContext().getCurrentInstance();
                final SpanItemsLoader loader = new SpanItemsLoader( CommandFactory.createDependenciesWithInstance( mDependencies, currentInstance ) )
                {
                    @Override
                    protected boolean isIgnorable( final SpanItem spanItem )
                    {
                        // Marker references inside marker content are skipped and are not loaded
                        // again here.
                        return spanItem instanceof AbstractMarkerRef;
                    }

                    /**
                     * Helper method to delegate the retrieval of the span item loader by last one.
                     * This one is called for each existing span item in current list. The default
                     * implementation invokes the response for retrieve the concrete span item loader.
                     * If no one exists the next in list is being asked.
                     *
                     * @param spanItem the current span item
                     * @param lastLoader the last loader which returned an element
                     * @param spanItemsContext the context for all contained span items
                     * @param positions the positions calculated for all formatted words and starting points of such words
                     */
                    @Override
                    protected SpanItemLoader provideSpanItemLoader( final SpanItem spanItem, final SpanItemLoader lastLoader, final SpanItemsContext spanItemsContext, final SpanPositionsContainer positions )
                    {
                        final SpanItemLoader spanItemLoader = super.provideSpanItemLoader( spanItem, lastLoader, spanItemsContext, positions );
                        // this is the trick for supporting multi level from-datanode loading:
                        // as we already load from a word
                        if( spanItemLoader instanceof WordsLoader )
                        {
                            ( (WordsLoader) spanItemLoader ).setIgnoreIsFromDataNode( true );
                        }

                        return spanItemLoader;
                    }

                };

                // The start position of the reference within this format instance. Loaded commands
                // are placed where the reference stands, not where the marker was defined.
                final int markerRefStartPosition = span.getItemTextStartPosition( markerRef, formatInstance );
                loader.load( new MarkerRefSpanItemsContext( spanContext, markers[ 0 ].getItems(), spanContext.getSpanOffset(), markerRefStartPosition, markers[ 0 ].getMarker() ) );
                provideLineCommands( loader, result );

                // Also the to be returned string value must be modified as dependent formatters
                // will use such value
                final String newStringValue = markers[ 0 ].resolveText( language );
                pendingCommand.updateStringValue( newStringValue );

                // Loaded commands take the reference's span item id so they are attributed to the
                // pending command. Only AbstractLineCommand instances are updated.
                for( AbstractLineContributionCommand cmd : result )
                {
                    if( cmd instanceof AbstractLineCommand )
                    {
                        AbstractLineCommand alc = (AbstractLineCommand)cmd;
                        alc.setSpanItemId( pendingCommand.getSpanItemId() );
                    }
                }
            }
            else
            {
                ConcatStrategy concatStrategy;

                try
                {
                    // A default format exists only when every marker is the same single data node.
                    // Otherwise both defaults passed to the factory are null.
                    final AbstractDataNodeDef def = getDefaultFormatDef( markers );
                    final AbstractValueFormat defaultFormat = def != null ? def.getOutputFormat( language ) : null;
                    concatStrategy = ConcatStrategy.FACTORY.create( markerRef, defaultFormat, defaultFormat, language );
                }
                catch( FormatterException e )
                {
                    throw new CommandLoadException( pendingCommand, "Concatenation failed in retrieve marker " + markerRef, e );
                }

                // Passing the position and the total count lets the strategy tell the first and
                // last values apart.
                for( int i = 0; i < markers.length; i++ )
                {
                    final MarkerCommand markerCommand = markers[ i ];
                    final String text = markerCommand.resolveText( language );
                    try
                    {
                        concatStrategy.append( text, i, markers.length );
                    }
                    catch( FormatterException e )
                    {
                        throw new CommandLoadException( pendingCommand, "Concatenation of '" + text + "' failed in retrieve marker " + markerRef, e );
                    }
                }

                // finally prepare WordCommand command context and create the text command
                final WordCommandContext wordContext = CommandFactory.createCommandContextFrom( concatStrategy.getResult(), spanContext.getSpanOffset(), spanContext );
                result.add( (AbstractLineContributionCommand)CommandFactory.createTextCommand( wordContext, null, pendingCommand.getSpanItemId() ) );

                pendingCommand.updateStringValue( concatStrategy.getResult() );
            }

            // Text commands with empty text are removed from the results of both branches. For
            // example, an empty concatenation yields no command. Removal goes through the iterator
            // so the loop can continue.
            for( Iterator<AbstractLineContributionCommand> it = result.iterator(); it.hasNext(); )
            {
                final AbstractLineContributionCommand item = it.next();
                if( item instanceof TextCommand )
                {
                    final TextCommand textCommand = (TextCommand) item;
                    final CharSequence text = textCommand.getText();
                    if( Utils.isEmpty( text ) )
                    {
                        it.remove();
                    }
                }
            }

            return result;
        }
        finally
        {
            ContextRegistry.getInstance().pop( PartInstancePath.class );
        }
    }

    /**
     * Helper method to retrieve the default format definition in such case where the concatenation
     * is only with one data node. In such case the default format can be taken from the found
     * datanode whereas in all other cases the default format definition stays null.
     *
     * @param markers marker commands to be checked
     *
     * @return the datanode definition or null if there is more than one or just a part of a datanode
     */
    private AbstractDataNodeDef getDefaultFormatDef( MarkerCommand[] markers )
    {
        // Every marker must hold exactly one Data item, optionally with one empty Text item, and
        // all Data expressions must be equal. Any other shape yields null.
        String currentExpression = null;
        for( final MarkerCommand marker : markers )
        {
            final ItemList<SpanItem> items = marker.getItems();
            Data data = null;
            Text text = null;
            for( final SpanItem spanItem : items )
            {
                // A second Data item, a second Text item, or any other item type ends the check
                // with null.
                if( spanItem instanceof Data && data == null )
                {
                    data = (Data)spanItem;
                }
                else if( spanItem instanceof Text && text == null )
                {
                    text = (Text)spanItem;
                }
                // expression has already been found or more than just data + text found
                else
                {
                    return null;
                }
            }

            // expression resp. text is null or - if there are at least both - the text is empty.
            if( data == null || ( text != null && !text.getText().isEmpty() ) )
            {
                return null;
            }

            if( currentExpression == null )
            {
                // remember this expression as the one to be checked for each other marker.
                currentExpression = data.getExpression();
            }
            else if( !currentExpression.equals( data.getExpression() ) )
            {
                return null;
            }
        }

        AbstractDataNodeDef def = null;

        // An empty markers array leaves the expression null and the definition null. A non-null
        // expression implies that markers[0] exists.
        if( currentExpression != null )
        {
            // The expression is resolved in the first marker's context, since all markers share
            // the same expression.
            final SpanOffsetContext spanContext = markers[ 0 ].getSpanContext();
            final AbstractPartInstance currentInstance = spanContext.getCurrentInstance();
            
            final Span span = spanContext.getSpan();
            final String scriptID = AbstractElement.generateScriptID( span );
            // The resolving is given the current span in order to get an informative exception
            // in case of an invalid instance reference.
            DataNode dataNode = currentInstance.getDataContainer().resolveDataNodeReference( currentExpression, span, scriptID );
            // An unresolved reference leaves the definition null, so no default format is used.
            if( dataNode != null )
            {
                def = dataNode.getDefinition();
            }
        }

        return def;
    }

    /**
     * Provides the line commands out of the loaded commands iterator; others type will cause an exception.
     *
     * @param loadedCommands the loaded commands
     * @param result the collection the line commands are added to
     *
     * @throws CommandLoadException if a loaded command is no line contribution command
     */
    private CommandList.LineCommandCollection provideLineCommands( final Iterable<LineCommand> loadedCommands, final CommandList.LineCommandCollection result )
        throws CommandLoadException
    {
        // The first command that is not a line contribution aborts the whole load with an
        // exception.
        for( final Command loadedCommand: loadedCommands )
        {
            if( loadedCommand instanceof AbstractLineContributionCommand )
            {
                result.add( (AbstractLineContributionCommand)loadedCommand );
            }
            else
            {
                final String message = "Incompatible command has been loaded in given marker's content. ";
                throw new CommandLoadException( loadedCommand, message );
            }
        }

        // Returns the same collection that was passed in.
        return result;
    }

}
