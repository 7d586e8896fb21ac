/*
 * Groups line contribution commands into one composition whose text is the concatenation of its
 * text commands, and keeps hyphen positions as offsets into that combined text. add shifts each
 * hyphenable command's hyphen indices by the length of text collected before it, links the command
 * back to this container and appends it. register hands the commands on to a command collection in
 * insertion order. The soft-hyphen flag is only stored here, for hyphenation handling to read.
 */
package de.dorrevia.mtext.tonic.format.line.appender;

import de.dorrevia.mtext.tonic.format.command.line.AbstractLineContributionCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.HyphenableTextCommand;
import de.dorrevia.mtext.tonic.format.command.line.TextCommand;
import de.dorrevia.mtext.tonic.format.line.loader.CommandCollection;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.view.proptypes.CharIndices;

public class CompositionContainer implements RegistrationAware
{
    private final CommandList<AbstractLineContributionCommand> mCommands = new CommandList<AbstractLineContributionCommand>();
    private CharIndices mHyphens;
    private boolean mContainRenderedSoftHyphen;

    public void add( AbstractLineContributionCommand command )
    {
        if ( command instanceof HyphenableTextCommand )
        {
            final CharIndices hyphens = ((HyphenableTextCommand)command).getHyphens();
            if ( hyphens != null )
            {
                if ( mHyphens == null )
                {
                    mHyphens = new CharIndices();
                }
                // Measured before the command is appended, so the offset covers earlier text only;
                // e.g. 5 characters already collected and a hyphen at index 2 of the new command
                // give combined index 7.
                final int len = getTextLength();
                for ( int i = 0; i < hyphens.size(); i++ )
                {
                    mHyphens.add( hyphens.get( i ) + len, hyphens.isIncludeInCaret( i ) );
                }
            }
        }
        command.setCompositionContainer( this );

        mCommands.add( command );
    }

    public CommandList<AbstractLineContributionCommand> getCommands()
    {
        return mCommands;
    }

    public String getTextContent()
    {
        final StringBuilder mText = new StringBuilder();
        for ( AbstractLineContributionCommand command : mCommands )
        {
            if ( command instanceof TextCommand )
            {
                mText.append( ((TextCommand)command).getText() );
            }
        }

        return mText.toString();
    }

    /**
     * Recomputed by walking every command on each call; non-text commands add nothing to the
     * length.
     */
    int getTextLength()
    {
        int result = 0;
        for ( AbstractLineContributionCommand command : mCommands )
        {
            if ( command instanceof TextCommand )
            {
                result += ((TextCommand)command).getText().length();
            }
        }

        return result;
    }

    /**
     * Reads the span context of whichever command is currently first, so at least one command must
     * have been added before this is called.
     */
    public SpanOffsetContext getSpanContext()
    {
        return getFirst().getSpanContext();
    }

    private AbstractLineContributionCommand getFirst()
    {
        return mCommands.getFirst();
    }

    @Override
    public String toString()
    {
        return "CompositionContainer [mCommands=" + mCommands + "]";
    }

    @Override
    public void register( CommandCollection target )
    {
        for ( AbstractLineContributionCommand command : mCommands )
        {
            target.add( command );
        }
    }

    /**
     * Replaces the accumulated hyphen indices outright; later add calls append to whatever is set
     * here.
     */
    public void setHyphens( CharIndices hyphens )
    {
        mHyphens = hyphens;
    }

    public CharIndices getHyphens()
    {
        return mHyphens;
    }

    public void containRenderedSoftHyphen( boolean containRenderedSoftHyphen )
    {
        mContainRenderedSoftHyphen = containRenderedSoftHyphen;
    }

    public boolean isContainRenderedSoftHyphen()
    {
        return mContainRenderedSoftHyphen;
    }

}
