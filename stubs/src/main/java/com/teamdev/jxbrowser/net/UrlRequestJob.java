package com.teamdev.jxbrowser.net;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): the answer
 * an interceptor gives to a request in place of the network. Only the members the workbench calls.
 * The body is collected by write; complete hands it to the browser that sent the request.
 */
public final class UrlRequestJob {

    private final Options mOptions;

    private final Consumer<byte[]> mOnComplete;

    private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();

    private boolean mCompleted;

    /**
     * @param onComplete receives the whole body once the job is completed
     */
    public UrlRequestJob(Options options, Consumer<byte[]> onComplete) {
        mOptions = options;
        mOnComplete = onComplete;
    }

    /**
     * Appends data to the response body.
     *
     * @throws IllegalStateException if the job is already completed
     */
    public synchronized void write(byte[] data) {
        if (mCompleted) {
            throw new IllegalStateException("The job is already completed");
        }
        mBody.write(data, 0, data.length);
    }

    /**
     * Ends the response; the browser gets the body written so far.
     *
     * @throws IllegalStateException if the job is already completed
     */
    public void complete() {
        byte[] body;
        synchronized (this) {
            if (mCompleted) {
                throw new IllegalStateException("The job is already completed");
            }
            mCompleted = true;
            body = mBody.toByteArray();
        }
        mOnComplete.accept(body);
    }

    /**
     * Status and headers of the response.
     */
    public static final class Options {

        private final HttpStatus mStatus;

        private final List<HttpHeader> mHeaders;

        private Options(Builder builder) {
            mStatus = builder.mStatus;
            mHeaders = new ArrayList<HttpHeader>(builder.mHeaders);
        }

        public static Builder newBuilder(HttpStatus status) {
            if (status == null) {
                throw new IllegalArgumentException("status must not be null");
            }
            return new Builder(status);
        }

        @Override
        public String toString() {
            return mStatus + " " + mHeaders;
        }

        public static final class Builder {

            private final HttpStatus mStatus;

            private final List<HttpHeader> mHeaders = new ArrayList<HttpHeader>();

            private Builder(HttpStatus status) {
                mStatus = status;
            }

            public Builder addHttpHeader(HttpHeader header) {
                mHeaders.add(header);
                return this;
            }

            public Options build() {
                return new Options(this);
            }
        }
    }
}
