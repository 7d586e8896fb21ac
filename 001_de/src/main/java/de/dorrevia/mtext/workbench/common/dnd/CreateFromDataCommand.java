package de.dorrevia.mtext.workbench.common.dnd;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.gef.commands.Command;

/**
 * Creating models from data is quite complex and must be done similar for tables and Microsoft Word
 * importer. Therefor this abstract class handles reading the data and displaying them to the user
 * for acceptable/correction. This base class does *not* support acceptable yet.
 */
public abstract class CreateFromDataCommand extends Command
{
    /**
     * The data to import
     */
    private final char mData[];

    /**
     * If the data is from a file, this member stores the file. If the data is raw input, the file
     * is null.
     */
    private final IFile mFile;

    /**
     * Create a new command reflecting dropping a list of raw input lines onto a mapping tab.
     * 
     * @param data Input to import
     */
    public CreateFromDataCommand(char[] data)
    {
        this(Messages.getString("CreateFromDataCommand.DROP_FILE_COMMAND"), data); //$NON-NLS-1$
    }

    /**
     * Raw data has no file, so getFile returns null for commands built this way.
     */
    public CreateFromDataCommand(String string, char[] data)
    {
        super(string);
        this.mData = data;
        this.mFile = null;
    }

    /**
     * Create a new command reflecting dropping a list of files onto a mapping tab.
     * 
     * @param file File to import
     */
    public CreateFromDataCommand(IFile file)
    {
        // data stays null when file is null or reading fails. Read errors are only logged, never
        // thrown, so getData can return null.
        char[] data = null;
        if (file != null)
        {
            try
            {
                BufferedReader br = new BufferedReader(CharsetHelper.newInputStreamReader(
                    file.getContents(), file.getCharset()));
                try
                {
                    CharArrayWriter wr = new CharArrayWriter();
                    // The data is read one character per call until read stops returning 1, which
                    // happens at end of stream.
                    char line[] = new char[1];
                    while (br.read(line) == 1)
                    {
                        wr.write(line);
                    }

                    data = wr.toCharArray();
                }
                finally
                {
                    // Closing in finally releases the file contents stream even when reading
                    // throws.
                    br.close();
                }
            }
            catch (IOException e)
            {
                CommonPlugin.logError(CreateFromDataCommand.class, "Error reading file content", e); //$NON-NLS-1$
            }
            catch (CoreException e)
            {
                CommonPlugin.logError(CreateFromDataCommand.class, "Error reading file content", e); //$NON-NLS-1$
            }
        }

        Messages.getString("CreateFromDataCommand.DROP_FILE_COMMAND"); //$NON-NLS-1$
        this.mData = data;
        this.mFile = file;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.commands.Command#execute()
     */
    @Override
    public void execute()
    {
        // Both first execution and redo go through redo, so subclasses put the import work there.
        redo();
    }

    /**
     * @return The data to import
     */
    protected char[] getData()
    {
        return this.mData;
    }

    /**
     * If the data is from a file, this method returns the file. If the data is raw input, null is
     * returned.
     */
    protected IFile getFile()
    {
        return this.mFile;
    }
}
