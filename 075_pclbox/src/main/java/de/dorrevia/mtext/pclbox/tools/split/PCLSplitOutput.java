package de.dorrevia.mtext.pclbox.tools.split;

import de.dorrevia.mtext.pclbox.io.out.OutputStreamFactory;
import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output of a split operation, either one of the designated output(s) or the "global" output with all
 * commands (and no start/end page processing) for state tracking.
 */
public interface PCLSplitOutput {
    /**
     * Set whether the current page is written to the destination.
     *
     * @param saveCurrentPage True if new commands should be written to the destination,
     *                        false if only to the state handler.
     */
    void setSaveCurrentPage(boolean saveCurrentPage);

    /**
     * @return True if current page should be added to active storage handler, false to the internal state handler.
     */
    boolean isSaveCurrentPageSet();

    /**
     * @return Output id
     */
    String getOutputId();

    /**
     * Get handler for all commands being responsible for state tracking.
     *
     * @return Handler used to track state (commands are not sent into a stream on the fly)
     */
    PCLStateHolder getStateHolderHandler();

    /**
     * @return Handler receiving the commands of the current page: the writer if the current page is saved,
     *         the state handler otherwise.
     */
    PCLRawHandler getActiveHandler();

    /**
     * Notify page start
     *
     * @param pageNum Page number (starting with 1)
     * @throws IOException Thrown if writing fails
     */
    void pageStart(int pageNum) throws IOException;

    /**
     * Notify page end
     *
     * @param pageNum Page number (starting with 1)
     * @throws IOException Thrown if writing fails
     */
    void pageEnd(int pageNum) throws IOException;

    /**
     * Close output
     *
     * @throws IOException Thrown if closing/writing fails
     */
    void close() throws IOException;

    /**
     * Default output all (no split)
     */
    class OutputAll implements PCLSplitOutput {
        /**
         * State handler containing all commands for state tracking
         */
        private final PCLStateHolder mStateHolder = new PCLStateHolder();

        /**
         * The flag has no effect. The active handler is always the state holder, so it receives
         * every forwarded command.
         */
        @Override
        public void setSaveCurrentPage(boolean saveCurrentPage) {
            // Ignored, this output never writes pages
        }

        @Override
        public boolean isSaveCurrentPageSet() {
            // This output only tracks state in its state holder
            return false;
        }

        @Override
        public String getOutputId() {
            // This output is never stored by id, so null is never looked up.
            return null;
        }

        @Override
        public PCLStateHolder getStateHolderHandler() {
            // Save all is the one copying all commands, thus it is the state holder
            return mStateHolder;
        }

        @Override
        public PCLRawHandler getActiveHandler() {
            // Save all is the one copying all commands, thus it is the state holder
            return mStateHolder;
        }

        @Override
        public void pageStart(int pageNum) throws IOException {
            // No special action required
        }

        /**
         * The state holder is told about every page end, since it sees every page.
         */
        @Override
        public void pageEnd(int pageNum) throws IOException {
            // Notify state holder about page end
            mStateHolder.onPageEnd();
        }

        @Override
        public void close() throws IOException {
            // No special action required
        }
    }

    /**
     * Single output file.
     */
    class OutputImpl implements PCLSplitOutput {
        /**
         * Id of the output
         */
        private final String mOutputId;

        /**
         * Factory creating the right (most likely a file) stream.
         */
        private final OutputStreamFactory<String> mOutputStreamFactory;

        /**
         * Config for page start and end comments (can be empty)
         */
        private final PCLSplitCommentConfig mCommentConfig;

        /**
         * Handler saving all pending commands for this output (pages not saved to this output)
         */
        private final PCLStateHolder mPendingCommands;

        /**
         * State to write at the start of the output
         */
        private final PCLStateHolder mInitialState;

        /**
         * Stream of output (null until first page of output is going to be saved)
         */
        private OutputStream mOutputStream;

        /**
         * Writer for PCL file (null before initialization and after close)
         */
        private PCLRawHandler mWriter;

        /**
         * True if file has been initialized (after first saved page start)
         */
        private boolean mInitialized = false;

        /**
         * True if the current page is going to be saved to the file (by handling commands)
         */
        private boolean mSaveCurrentPage = false;

        /**
         * Constructor
         *
         * @param outputId            Id of output, used to create the output stream
         * @param outputStreamFactory Factory to create output streams
         * @param initialState        State to write at the start of the output
         * @param commentConfig Config for page start and end comments (can be empty)
         */
        OutputImpl(String outputId,
                   OutputStreamFactory<String> outputStreamFactory,
                   PCLStateHolder initialState,
                   PCLSplitCommentConfig commentConfig) {
            mOutputId = outputId;
            mOutputStreamFactory = outputStreamFactory;
            mInitialState = initialState;
            mCommentConfig = commentConfig;

            // Commands of pages not saved to this output are collected as pending commands
            mPendingCommands = new PCLStateHolder();
        }

        private void initialize() throws IOException {
            // The stream is opened only when the first saved page starts. An output that never
            // saves a page creates no stream.
            mOutputStream = mOutputStreamFactory.newOutputStream(mOutputId);
            mWriter = new PCLFilteringWriter(
                new PCLContextAwareWriter(
                    mOutputStream
                )
            );

            // Write the state expected at the start of the output
            mInitialState.writePendingCommands(mWriter);
            // The initial state already covers everything before the first saved page. Pending
            // commands are dropped so they are not written twice.
            mPendingCommands.resetState();
        }

        @Override
        public void setSaveCurrentPage(boolean saveCurrentPage) {
            mSaveCurrentPage = saveCurrentPage;
        }

        @Override
        public boolean isSaveCurrentPageSet() {
            return mSaveCurrentPage;
        }

        @Override
        public String getOutputId() {
            return mOutputId;
        }

        private PCLRawHandler getWriterHandler() {
            if (mWriter == null) {
                // The writer exists only between the first saved page start and close. A save flag
                // set outside that span fails here.
                throw new AssertionError("Page not initialized");
            }
            return mWriter;
        }

        @Override
        public PCLStateHolder getStateHolderHandler() {
            return mPendingCommands;
        }

        @Override
        public PCLRawHandler getActiveHandler() {
            // The save flag decides per command whether data goes to the file or is held as
            // pending state.
            return isSaveCurrentPageSet() ? getWriterHandler() : getStateHolderHandler();
        }

        @Override
        public void pageStart(int pageNum) throws IOException {
            // Pages that are not saved get no stream work. Their commands collect in the pending
            // store.
            if (isSaveCurrentPageSet()) {
                // Initialize output handlers
                if (!mInitialized) {
                    // The first saved page writes the initial state, which includes everything
                    // before it.
                    initialize();
                    mInitialized = true;
                } else {
                    // Later saved pages first replay the commands collected during skipped pages,
                    // so the state carries over, and then clear them.
                    mPendingCommands.writePendingCommands(getWriterHandler());
                    mPendingCommands.resetState();
                }

                // The comment follows the state commands, so it opens the page content.
                if (mCommentConfig.mCommentFormatPageStart != null) {
                    String msg = String.format(mCommentConfig.mCommentFormatPageStart, pageNum);
                    PCLSplitUtils.writeHPGLComment(getWriterHandler(), msg);
                }
            }
        }

        @Override
        public void pageEnd(int pageNum) throws IOException {
            // Write comment (if configured and current page saving) about end of page
            if (isSaveCurrentPageSet() && mInitialized) {
                if (mCommentConfig.mCommentFormatPageEnd != null) {
                    String msg = String.format(mCommentConfig.mCommentFormatPageEnd, pageNum);
                    PCLSplitUtils.writeHPGLComment(getWriterHandler(), msg);

                }
            }

            // Notify pending commands about page end
            mPendingCommands.onPageEnd();
        }

        @Override
        public void close() throws IOException {
            // An output that never saved a page writes nothing on close.
            if (mInitialized) {
                // The file ends with a printer reset, then the universal exit language, then eof
                // on the writer, before the stream is closed.
                mWriter.pclCommand("E", null, (char)0, null);
                mWriter.universalExitLanguage();
                mWriter.eof();
                mOutputStream.close();

                // Cleared so that writing through getWriterHandler after close raises the
                // assertion.
                mWriter = null;
                mOutputStream = null;
            }
        }
    }
}
