package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.NotImplementedException;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads and rewrites MTEXT model source line by line: finds the first .DSC description and the DSC
 * keys, and replaces or inserts the description line.
 */
public class ModelDescriptionLookup
{
    /**
     * Returns a description that is assigned to the model, or <code>null</code> if the model has
     * no description.
     * The description is the first command .DSC found in the model.
     * 
     * @param  model             Model for which to return its description
     * 
     * @return description line which was found, or <code>null</code> if no description assigned
     * 
     * @throws IOException       If model file cannot be read
     * 
     * @throws CoreException     If an exception occurs while accessing the workspace.
     */
    public LookupResult findDescription(IFile model) throws IOException, CoreException
    {
        // The reader opened here is closed in the finally block, even when parsing throws.
        Reader in = CharsetHelper.newInputStreamReader(model.getContents(), model.getCharset());
        try
        {
            return findDescription(in);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Returns a description that is assigned to the model, or <code>null</code> if the model has
     * no description.
     * The description is the first command .DSC found in the model.
     * 
     * @param  reader            Model (source) for which to return its description
     * 
     * @return description line which was found, or <code>null</code> if no description assigned
     * 
     * @throws IOException       If source cannot be read
     */
    public LookupResult findDescription(Reader  reader) throws IOException
    {
        LookupResult                            result;
        Handler                                 handler;
        MTextDocumentSyntaxParser               parser;
        MTextCommand                            cmd;
        BufferedReader                          in;
        String                                  line;
        
        handler = new Handler();
        parser = new MTextDocumentSyntaxParser(handler,
                                               MTextDocumentSyntaxParser.RelaxedModeLevel.SYNTAX_TREE);
        
        in = new BufferedReader(reader);
        // Only lines that getCommand classifies as DSC reach the parser; every other line is
        // skipped unparsed. The reader passed in is not closed here; the IFile overload closes it.
        while ((line = in.readLine()) != null)
        {
            cmd = MTextCommand.getCommand(line);
            if (MTextCommand.DSC.equals(cmd))
            {
                try
                {
                    // A malformed .DSC line is ignored so the scan goes on with the next line
                    // instead of failing the lookup.
                    parser.parseCommand(cmd, line);
                }
                catch (MTextFormatException e)
                {
                }
                // Stops at the first description. setLineEndOffset is never called on this path,
                // so position, length and line number of the returned line are all 0, and no DSC
                // keys are returned.
                if (handler.isDone())
                {
                    result = new LookupResult(handler.getDescription(), new LookupResultLine[0]);
                    return result;                        
                }

            }
        }
        
        // No description in the whole input, including empty input.
        return null;
    }
    
    /**
     * Lookup the first (if any) document description and any .DSC_KEY commands of the model.
     * 
     * @param  model            Model
     * 
     * @return look up result (never <code>null</code>)
     * 
     * @throws IOException      If model file cannot be read
     * @throws CoreException    If an exception occurs while accessing the workspace. 
     */
    public LookupResult findAllDescriptions(IFile  model) throws IOException, CoreException
    {
        Reader              in;
        
        in = CharsetHelper.newInputStreamReader(model.getContents(), model.getCharset());
        try
        {
            return findAllDescriptions(in);
        }
        finally
        {
            in.close();
        }
    }
    
    /**
     * Lookup the first (if any) document description and any .DSC_KEY commands of the model.
     * 
     * @param  reader           Source document (model)
     * 
     * @return look up result (never <code>null</code>)
     * 
     * @throws IOException      If source cannot be read
     */
    public LookupResult findAllDescriptions(Reader   reader) throws IOException
    {
        Handler                                 handler;
        MTextDocumentSyntaxParser               parser;
        MTextCommand                            cmd;
        PositionReader                          in;
        String                                  line;
        
        handler = new Handler();
        parser = new MTextDocumentSyntaxParser(handler,
                                               MTextDocumentSyntaxParser.RelaxedModeLevel.SYNTAX_TREE);
        in = new PositionReader(new BufferedReader(reader));
        try
        {
            while ((line = in.readLine()) != null)
            {
                // Must run before the line is parsed so handler callbacks see this line's start,
                // length and number. For "ab\r\ncd\n": after "ab" the position is 4, giving start
                // 0, length 2, line 1; after "cd" it is 7, giving start 4, length 2, line 2.
                handler.setLineEndOffset(in.getPosition(), line.length());
                cmd = MTextCommand.getCommand(line);
                if (MTextCommand.DSC.equals(cmd))
                {
                    try
                    {
                        // Every DSC line is parsed, not just the first: the handler keeps the
                        // first description and collects all keys. Format errors are ignored.
                        parser.parseCommand(cmd, line);
                    }
                    catch (MTextFormatException e)
                    {
                    }
                }
            }
        }
        finally
        {
            in.close();
        }
        
        // Never null, but its description may be null.
        return handler.getFullResult();
    }

    //----------------------------------------------------------------------------------------
    // Locate description methods
    //----------------------------------------------------------------------------------------
    /**
     * Position reader that returns end-of-line (eol / position) for every line returned.
     */
    private static class PositionReader
    {
        /**
         * Wrapped reader; closed through close().
         */
        private final Reader                      mData;
        /**
         * Characters consumed so far, line terminators included, so after readLine it is the
         * offset just past that line's terminator.
         */
        private int                               mPosition;
        /**
         * Character read after a lone '\r' that belongs to the next line; Character.MIN_VALUE
         * marks that none is pending.
         */
        private char                              mPushBack;

        public PositionReader(Reader data)
        {
            mData = data;
        }

        public String readLine() throws IOException
        {
            int                                     in;
            char                                    c;
            boolean                                 cr;
            boolean                                 hasData;
            
            mLine.setLength(0);
            hasData = false;
            cr = false;
            // The held-back character is counted here rather than when it was read, because it
            // belongs to this line: a held-back '\r' is this line's terminator, any other
            // character is its first character.
            if (mPushBack != Character.MIN_VALUE)
            {
                cr = (mPushBack == '\r');
                if (!cr)
                {
                    mLine.append(mPushBack);
                }
                mPosition++;
                mPushBack = Character.MIN_VALUE;
                hasData = true;
            }
            while ((in = mData.read()) > -1)
            {
                hasData = true;
                c = (char)in;
                switch (c)
                {
                // '\r' is counted but does not end the line yet; the next character decides
                // between "\r\n" and a lone '\r'. A second '\r' after a lone '\r' ends the line
                // and is held back as the terminator of the next (empty) line.
                case '\r':
                    if (cr)
                    {
                        mPushBack = c;
                        return mLine.toString();
                    }
                    mPosition++;
                    cr = true;
                    continue;
                // Ends the line both for "\n" and for the second half of "\r\n".
                case '\n':
                    mPosition++;
                    return mLine.toString();
                default:
                    // Lone '\r': this character starts the next line, so it is held back and not
                    // counted yet.
                    if (cr)
                    {
                        mPushBack = c;
                        return mLine.toString();
                    }
                    mPosition++;
                    mLine.append(c);
                }
            }
            // A last line without terminator is still returned; null only when nothing at all was
            // read, e.g. empty input.
            if (hasData)
            {
                return mLine.toString();
            }
            return null;
        }

        public int getPosition()
        {
            return mPosition;
        }

        public void close() throws IOException
        {
            mData.close();
        }
     
        /**
         * Reused buffer, cleared at the start of every readLine.
         */
        private final StringBuilder       mLine = new StringBuilder();

    }

    /**
     * One source line: character offset of the line start, length without terminator, and 1-based
     * line number (0 when positions were not tracked).
     */
    public static class LookupResultLine
    {
        private final int                         mPosition;
        private final int                         mLineLength;
        private final String                      mText;
        private final int                         mLineNumber;

        public LookupResultLine(int position, int lineLength, int lineNumber, String line)
        {
            mPosition = position;
            mText = line;
            mLineLength = lineLength;
            mLineNumber = lineNumber;
        }

        public int getPosition()
        {
            return mPosition;
        }

        public String getText()
        {
            return mText;
        }

        public int getLineLength()
        {
            return mLineLength;
        }

        public int getLineNumber()
        {
            return mLineNumber;
        }
    }
    
    /**
     * Description line (may be null) plus the DSC key lines in source order.
     */
    public static class LookupResult
    {
        private final LookupResultLine            mDescription;
        private final LookupResultLine[]          mDscKeys;
        
        /**
         * Create dummy look up result.
         */
        public LookupResult(String  description)
        {
            // Position, length and line number are all 0; no DSC keys.
            this(new LookupResultLine(0, 0, 0, description), new LookupResultLine[0]);
        }
        
        public LookupResult(LookupResultLine description, LookupResultLine[] dscKeys)
        {
            mDescription = description;
            // The array is kept as passed, not copied.
            mDscKeys = dscKeys;
        }

        /**
         * Returns document description line, or <code>null</code> if no document description
         * could be found.
         */
        public LookupResultLine getDescription()
        {
            return mDescription;
        }
        
        /**
         * Valid indexes are 0 to getDscKeyCount() - 1; others throw
         * ArrayIndexOutOfBoundsException.
         */
        public LookupResultLine getDscKey(int index)
        {
            return mDscKeys[index];
        }

        public int getDscKeyCount()
        {
            return mDscKeys.length;
        }
    }

    //----------------------------------------------------------------------------------------
    // Set/update description
    //----------------------------------------------------------------------------------------
    /**
     * Set the description for the specified model.
     */
    public void setDescription(IFile model,
                               String  value,
                               IProgressMonitor  progressMonitor) throws IOException, CoreException
    {
        CharArrayReaderWriter                   result;
        Reader                                  modelReader;
        BufferedReader                          in;
        Handler                                 handler;
        MTextDocumentSyntaxParser               parser;
        String                                  line;
        String                                  crlf;
        MTextCommand                            cmd;
        char[]                                  text;
        byte[]                                  resultBytes;
        
        result = new CharArrayReaderWriter();
        modelReader = CharsetHelper.newInputStreamReader(model.getContents(), model.getCharset());
        try
        {
            handler = new Handler();
            // No relaxed mode here: a malformed .DSC line throws MTextFormatException, and the
            // file is left unchanged because setContents is never reached.
            parser = new MTextDocumentSyntaxParser(handler);
            
            in = new BufferedReader(modelReader);
            // Every line is written with the system separator, so the original line endings of the
            // whole file are replaced.
            crlf = Constants.getSystemLineSeparator();
            while ((line = in.readLine()) != null)
            {
                cmd = MTextCommand.getCommand(line);
                if (MTextCommand.DSC.equals(cmd))
                {
                    parser.parseCommand(cmd, line);
                }
                // Checked after the parse, so the line that produced the description is the one
                // replaced by ".DSC " + value; the loop then stops.
                if (handler.isDone())
                {
                    result.write(".DSC ");
                    result.write(value);
                    result.write(crlf);
                    break;
                }
                result.write(line);
                result.write(crlf);
            }
            // Appends the rest of the input after the replaced line; when the loop ran to the end,
            // nothing is left.
            result.loadFrom(in);
            result.flush();
            // No description existed, so the new .DSC line is put before the copied contents and
            // becomes the first line.
            if (!handler.isDone())
            {
                // insert new description line at the beginning because no existing
                // description (old contents not yet overidden)
                text = result.toCharArray();
                result = new CharArrayReaderWriter();
                result.write(".DSC ");
                result.write(value);
                result.write(crlf);
                result.write(text);
                result.flush();
            }
            // Encoded with the file's own charset; FORCE writes even if the resource is out of
            // sync with the file system.
            resultBytes = new String(result.toCharArray()).getBytes(model.getCharset());
            model.setContents(new ByteArrayInputStream(resultBytes),
                              IResource.FORCE,
                              progressMonitor);
        }
        finally
        {
            modelReader.close();
        }
    }
    
    /**
     * Collects the first description and all DSC keys, tagged with the line position last given to
     * setLineEndOffset.
     */
    private static class Handler
        extends AbstractMTextDocumentSyntaxHandler
    {
        private LookupResultLine                   mDescription;
        private ArrayList<LookupResultLine>        mDscKeys;
        private int                                mLineStart;
        private int                                mLineLength;
        private int                                mNextLineStart;
        private int                                mLineNumber;
        
        public Handler()
        {
        }
        
        @Override
        public NotImplementedException notImplemented(MTextCommand command, String method)
        {
            return null;
        }
        
        /**
         * Position for line containing current handler line event.
         * 
         * @param position end of line position
         */
        public void setLineEndOffset(int position, int lineLength)
        {
            // A line starts where the previous one ended, so the first line starts at 0. Line
            // numbers start at 1.
            mLineStart = mNextLineStart;
            mLineLength = lineLength;
            mNextLineStart = position;
            mLineNumber++;
        }

        /**
         * Returns lookup result (description and all .DSC_KEY found) for analyzed model.
         */
        public LookupResult     getFullResult()
        {
            LookupResultLine[]                      dscKeys;
            
            dscKeys = (mDscKeys == null)
                ? new LookupResultLine[0]
                : mDscKeys.toArray(new LookupResultLine[mDscKeys.size()]);

            return new LookupResult(mDescription, dscKeys);
        }
        
        /**
         * Returns description or <code>null</code>.
         */
        public LookupResultLine   getDescription()
        {
            return mDescription;
        }
        
        public boolean isDone()
        {
            if (mDescription != null) return true;
            return false;
        }

        @Override
        public String   resolveVariables(MTextCommand command, String line) throws MTextFormatException
        {
            // Variables are not resolved; the line text is kept literally.
            return line;
        }

        @Override
        public void     handleDescription(String description) throws MTextFormatException
        {
            // Only the first description is kept; later ones are ignored.
            if (mDescription == null)
            {
                mDescription = new LookupResultLine(mLineStart,
                                                    mLineLength,
                                                    mLineNumber,
                                                    description);
            }
        }

        @Override
        public void     handleDscKey(String key) throws MTextFormatException
        {
            // Created lazily; getFullResult maps a null list to an empty array.
            if (mDscKeys == null)
            {
                mDscKeys = new ArrayList<LookupResultLine>();
            }
            
            mDscKeys.add(new LookupResultLine(mLineStart,
                                              mLineLength,
                                              mLineNumber,
                                              key));
        }

    }
}
