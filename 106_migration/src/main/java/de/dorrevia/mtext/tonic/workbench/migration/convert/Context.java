package de.dorrevia.mtext.tonic.workbench.migration.convert;

import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.workbench.migration.convert.report.ConversionReport;
import de.dorrevia.mtext.tonic.workbench.migration.convert.report.DefaultConversionReportHandler;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Stack;

/**
 * Context object containing all data needed to run converter services.
 */
@SuppressFBWarnings("SECPTI")
public class Context
{
    /**
     * Settings of one conversion run are fixed once built. Only the stack of base folders changes
     * while converting.
     */
    private final Path mWorkspaceRoot;
    private final Path mDestinationRoot;
    private final MPath mOriginalEntryPoint;
    private final boolean mConvertRelated;
    private final boolean mCopyRelated;
    private final Charset mCharset;
    private final List<MTextModelType> mAllowedModels;
    private final ConversionReport mReportHandler;
    
    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
    
    /**
     * The top element is the folder of the resource being converted. Without an entry point the
     * stack starts empty, and peekBase throws EmptyStackException until pushBase is called.
     */
    private final Stack<FolderName> mCurrentBase = new Stack<>();
    
    private Context(Path workspaceRoot,
        Path conversionDestination,
        Charset charset,
        List<MTextModelType> allowedModels,
        ConversionReport reportHandler,
        MPath originalEntryPoint,
        boolean copyRelated,
        boolean convertRelated)
    {
        this.mWorkspaceRoot = workspaceRoot;
        this.mDestinationRoot = conversionDestination;
        this.mCharset = charset;
        this.mAllowedModels = allowedModels;
        this.mReportHandler = reportHandler;
        this.mOriginalEntryPoint = originalEntryPoint;
        this.mConvertRelated = convertRelated;
        this.mCopyRelated = copyRelated;
        // Seeding with the entry point's folder lets peekBase work at once for the entry-point
        // resource.
        if (mOriginalEntryPoint != null)
        {
            mCurrentBase.push(mOriginalEntryPoint.getFolderName());
        }
    }
    
    /**
     * Use this builder to create a {@link Context} object.
     */
    public static class Builder
    {
        private Path mWorkspaceRoot;
        private Path mDestinationRoot;
        private MPath mOriginalEntryPoint;
        private Charset mCharset;
        private List<MTextModelType> mAllowedModels;
        private ConversionReport mReportHandler;
        /**
         * By default related models are converted but not copied.
         */
        private boolean mCopyRelated = false;
        private boolean mConvertRelated = true;
        
        /**
         * Set workspace root.
         * @param workspaceRoot workspace root
         * @return this builder instance
         */
        public Builder workspaceRoot(Path workspaceRoot)
        {
            this.mWorkspaceRoot = workspaceRoot;
            return this;
        }
        
        /**
         * Set conversion destination.
         * @param conversionDestination conversion destination
         * @return this builder instance
         */
        public Builder conversionDestination(Path conversionDestination)
        {
            this.mDestinationRoot = conversionDestination;
            return this;
        }
        
        /**
         * Set workspace root.
         * @param workspaceRoot workspace root
         * @return this builder instance
         */
        public Builder workspaceRoot(String workspaceRoot)
        {
            // A relative string is resolved against the process working directory when the path is
            // used. Paths.get throws InvalidPathException on malformed input.
            this.mWorkspaceRoot = Paths.get(workspaceRoot);
            return this;
        }
        
        /**
         * Set conversion destination.
         * @param conversionDestination conversion destination
         * @return this builder instance
         */
        public Builder conversionDestination(String conversionDestination)
        {
            this.mDestinationRoot = Paths.get(conversionDestination);
            return this;
        }
        
        /**
         * Set the destination charset of the converter.
         *
         * @param charset converter destination charset object
         * @return this builder instance
         */
        public Builder charset(Charset charset)
        {
            this.mCharset = charset;
            return this;
        }
        
        /**
         * Set the destination charset of the converter.
         *
         * @param charset converter destination character set name
         * @return this builder instance
         */
        public Builder charset(String charset)
        {
            // An unknown or illegal name throws here, while the builder is configured, not in
            // build.
            this.mCharset = Charset.forName(charset);
            return this;
        }
        
        /**
         * Allow given model types.
         *
         * @param allowedModels model types
         * @return this builder instance
         */
        public Builder allowedModels(MTextModelType... allowedModels)
        {
            // Arrays.asList is a view backed by the varargs array, not a copy. Calling with no
            // arguments gives an empty list, which build accepts.
            this.mAllowedModels = Arrays.asList(allowedModels);
            return this;
        }
        
        /**
         * Allow all available model types.
         *
         * @return this builder instance
         */
        public Builder allowAllModels()
        {
            this.mAllowedModels = Arrays.asList(MTextModelType.values());
            return this;
        }
        
        /**
         * Allow only plain model conversion type.
         *
         * @return this builder instance
         */
        public Builder allowOnlyPlainModel()
        {
            this.mAllowedModels = Arrays.asList(MTextModelType.PLAIN);
            return this;
        }
        
        /**
         * Allow only normal model conversion type.
         *
         * @return this builder instance
         */
        public Builder allowOnlyNormalModel()
        {
            this.mAllowedModels = Arrays.asList(MTextModelType.NORMAL);
            return this;
        }
        
        /**
         * Set the handler for converter events and error.
         * @param reportHandler events and error report handler object
         * @return this builder instance
         */
        public Builder reportHandler(ConversionReport reportHandler)
        {
            this.mReportHandler = reportHandler;
            return this;
        }
        
        /**
         * Set the handler for converter events and error to the default
         * handler writing reported data to console.
         * @return this builder instance
         */
        public Builder writeReportEventsToConsole()
        {
            // Events go through System.out::print, which adds no line break of its own.
            this.mReportHandler = new DefaultConversionReportHandler(-1, null, null, System.out::print);
            return this;
        }
        
        /**
         * Set the original entry point used to convert the project. Used as a reference to the
         * project folder being converted.
         *
         * @param originalEntryPoint original entry point object
         * @return this builder instance
         */
        public Builder setOriginalEntryPoint(MPath originalEntryPoint)
        {
            this.mOriginalEntryPoint = originalEntryPoint;
            return this;
        }
        
        /**
         * @param convertRelated flag specifying whether related models should be converted
         * @return this builder instance
         */
        public Builder convertRelated(boolean convertRelated)
        {
            this.mConvertRelated = convertRelated;
            return this;
        }
        
        /**
         * @param copyRelated flag specifying whether related models should be copied to the destination when not converted
         * @return this builder instance
         */
        public Builder copyRelated(boolean copyRelated)
        {
            this.mCopyRelated = copyRelated;
            return this;
        }
        
        /**
         * Build {@link Context} object from the inputs passed to the builder object.
         * @return context object
         */
        public Context build()
        {
            // Allowed models are the only required setting. Build throws NullPointerException
            // unless one of the allow methods was called. Roots and entry point may stay null.
            Objects.requireNonNull(this.mAllowedModels);
            
            // Defaults are UTF-8 and a report that discards events.
            Charset charset = mCharset != null ? mCharset : DEFAULT_CHARSET;
            ConversionReport report = mReportHandler != null ? mReportHandler : new ConversionReport.DummyConverterLog();
            // The report learns the final charset, including the default, before the context
            // exists.
            report.setUsedCharset(charset);
            
            // Allowed models are passed on as a read-only view, so callers of getAllowedModels
            // cannot change them.
            return new Context(
                mWorkspaceRoot,
                mDestinationRoot,
                charset,
                Collections.unmodifiableList(mAllowedModels),
                report,
                mOriginalEntryPoint,
                this.mCopyRelated,
                this.mConvertRelated
            );
        }
    }
    
    /**
     * @return instance of {@link Builder} to build a {@link Context} object.
     */
    public static Builder builder()
    {
        return new Builder();
    }
    
    /**
     * @return workspace root
     */
    public Path getWorkspaceRoot()
    {
        return mWorkspaceRoot;
    }
    
    /**
     * @return conversion destination
     */
    public Path getDestinationRoot()
    {
        return mDestinationRoot;
    }
    
    /**
     * @return converter destination character set
     */
    public Charset getCharset()
    {
        return mCharset;
    }
    
    /**
     * @return converter destination character set name
     */
    public String getCharsetName()
    {
        // Never null, since build always sets a charset. Gives the canonical name, for example
        // "UTF-8".
        return mCharset.toString();
    }
    
    /**
     * @return model types allowed to be converted
     */
    public List<MTextModelType> getAllowedModels()
    {
        return mAllowedModels;
    }
    
    /**
     * @return events and error report handler object
     */
    public ConversionReport getReportHandler()
    {
        return mReportHandler;
    }
    
    /**
     * @return entry point resource path used to convert the project.
     */
    public MPath getOriginalEntryPoint()
    {
        return mOriginalEntryPoint;
    }
    
    /**
     * Add given {@link FolderName} to the current base stack.
     * @param base base to add
     */
    public void pushBase(FolderName base)
    {
        mCurrentBase.push(base);
    }
    
    /**
     * @return base of currently converted resource
     */
    public FolderName peekBase()
    {
        // Throws EmptyStackException when no base has been pushed.
        return mCurrentBase.peek();
    }
    
    /**
     * @return flag specifying whether related models should be converted
     */
    public boolean convertRelated()
    {
        return mConvertRelated;
    }
    
    /**
     * @return flag specifying whether related models should be copied to the destination when not converted
     */
    public boolean copyRelated()
    {
        return mCopyRelated;
    }
    
    @Override
    public String toString()
    {
        // Only the roots, entry point, charset, models and report are printed, not the flags or
        // the base stack.
        return String.format("Context [\n" +
                "     mWorkspaceRoot=%s, \n" +
                "     mDestinationRoot=%s, \n" +
                "     mOriginalEntryPoint=%s, \n" +
                "     mCharset=%s, \n" +
                "     mAllowedModels=%s, \n" +
                "     mReportHandler=%s]",
            mWorkspaceRoot,
            mDestinationRoot,
            mOriginalEntryPoint,
            mCharset,
            mAllowedModels,
            mReportHandler
        );
    }
}
