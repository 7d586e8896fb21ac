package com.teamdev.jxbrowser.net.callback;

import java.util.Optional;

import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.UrlRequestJob;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): a callback
 * that may answer a request of its scheme in place of the network. Only the members the workbench
 * calls. The stand-in offers it the pages its browsers load (see Navigation.loadUrl).
 */
public interface InterceptUrlRequestCallback {

    Response on(Params params);

    /**
     * The request and the means to answer it.
     */
    interface Params {

        UrlRequest urlRequest();

        UrlRequestJob newUrlRequestJob(UrlRequestJob.Options options);
    }

    /**
     * Whether the request is answered by a job or goes on to the network.
     */
    final class Response {

        private final UrlRequestJob mJob;

        private Response(UrlRequestJob job) {
            mJob = job;
        }

        public static Response intercept(UrlRequestJob job) {
            if (job == null) {
                throw new IllegalArgumentException("job must not be null");
            }
            return new Response(job);
        }

        public static Response proceed() {
            return new Response(null);
        }

        /**
         * The job that answers the request, or empty if it goes on to the network.
         */
        public Optional<UrlRequestJob> job() {
            return Optional.ofNullable(mJob);
        }
    }
}
