/*
 * Writes a line-based, tab-separated listing of folders and resources to a Writer. The constructor
 * writes the "FH1" header line at once, so the header always comes first. After that, each
 * appendFolder call writes one 'F' line and each appendResource call writes one 'R' line, in call
 * order. Every field is preceded by a tab, and each record ends with a tab and then a newline. The
 * caller owns the Writer: nothing here closes it, and flush only passes the call on.
 */
package de.dorrevia.mtext.docstore.resource;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;

public class FolderHashResourceWriter
{
    static final char NEW_LINE = '\n';

    private final Writer mWriter;

    /**
     * The header is written inside the constructor, so a failed write throws from the constructor
     * and no writer object is created.
     */
    public FolderHashResourceWriter( Writer writer ) throws IOException
    {
        mWriter = writer;
        writeHeader( mWriter );
    }

    private void writeHeader( Writer writer ) throws IOException
    {
        writer.write( "FH1" );
        writer.append( NEW_LINE );
    }

    public void appendFolder( FolderName folder, String contentHash ) throws IOException
    {
        mWriter.append( 'F' );
        // Only the folder's last path element is written, not its full path.
        appendString( mWriter, folder.getLastPathElement() );
        appendString( mWriter, contentHash );
        mWriter.append( '\t' );
        mWriter.append( NEW_LINE );
    }

    public void appendFolder( FolderName folder, ResourceInfo resource ) throws IOException
    {
        appendFolder( folder, resource.getContentHash() );
    }

    public void appendResource( ResourceInfo resource ) throws IOException
    {
        mWriter.append( 'R' );
        // Fields are written in this order: document id, version, name, content hash, description,
        // title, change date and type name. A reader must parse them in the same order.
        appendInt( mWriter, resource.getDocumentId() );
        appendInt( mWriter, resource.getVersionNumber() );
        appendString( mWriter, resource.getName().getName() );
        appendString( mWriter, resource.getContentHash() );
        // Description and title pass through replaceTab because a tab inside them would shift
        // every later field. Name and hash are written unchanged.
        appendString( mWriter, replaceTab( resource.getDescription() ) );
        appendString( mWriter, replaceTab( resource.getTitle() ) );
        // The change date is written as epoch milliseconds, or as the missing-value marker when it
        // is null.
        appendDate( mWriter, resource.getChangeDate() );
        appendString(mWriter, resource.getResourceType().name());
        mWriter.append('\t').append(NEW_LINE);
    }

    public void flush() throws IOException
    {
        mWriter.flush();
    }

    private void appendInt( Writer writer, long value ) throws IOException
    {
        writer.append( '\t' );
        writer.append( String.valueOf( value ) );
    }

    private void appendString( Writer writer, String value ) throws IOException
    {
        writer.append('\t');
        if ( value == null )
        {
            // Kennzeichnung für einen fehlenden Wert
            writer.append('\b');
        }
        else
        {
            writer.append( value );
        }
    }

    /**
     * Each tab becomes four spaces. For example, "a\tb\t" gives pos=1, which appends "a" and four
     * spaces and sets prev=2. Then pos=3 appends "b" and four spaces and sets prev=4. Since 4
     * equals the length, nothing is left, and the result is "a    b    ".
     */
    private String replaceTab( String value )
    {
        if ( value == null ) return null;
        int pos = value.indexOf( '\t' );
        if ( pos < 0 ) return value;

        StringBuilder result = new StringBuilder();

        int prev = 0;
        while ( pos > -1 )
        {
            // This check skips empty pieces when a tab is at the start or tabs are adjacent.
            if ( pos > prev )
            {
                result.append( value.substring( prev, pos ) );
            }
            result.append( "    " );
            prev = pos + 1;
            pos = value.indexOf( '\t', prev );
        }
        if ( prev < value.length() )
        {
            result.append( value.substring( prev ) );
        }
        return result.toString();
    }

    private void appendDate( Writer writer, Date value ) throws IOException
    {
        if ( value == null )
        {
            appendString( writer, null );
        }
        else
        {
            appendInt( writer, value.getTime() );
        }
    }
}
