/*
 * Compresses responses on the mapped paths when the "useGZipEncoder" setting is on and the
 * request's Accept-Encoding mentions gzip. Otherwise the request passes through untouched. The
 * response is wrapped with a WritingListener that, on the first write, adds the Content-Encoding
 * header and marks any ETag with a "-gzip" suffix, so the header changes happen before body bytes
 * go out. After the chain returns, the wrapper is closed at once, or, for async requests, later
 * through a ClosingAsyncListener.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * A servlet filter that gzips the response content of the mapped requests.
 * 
 */
@WebFilter(urlPatterns = {
            "/mtext/app/resource/*",
            "/mtext/app/ui/*",
            "/mtext/app/info/*",
            "/mtext/app/formio/*",
            "/mtext/app/analyze/*"
	}, asyncSupported = true)
public class GZipServletFilter implements Filter {

	private static final String GZIP = "gzip";

	private static final String GZIP_ETAG_SUFFIX = "-" + GZIP;

	// Starts false and is only set in init, so if reading the context fails there, the filter
	// stays in pass-through mode.
	private boolean mGZipEnabled = false;


	public GZipServletFilter() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		final HttpServletResponse httpResponse = (HttpServletResponse) response;

		if (mGZipEnabled && acceptsGZipEncoding(httpRequest)) {
			GZipServletResponseWrapper gzipResponse = new GZipServletResponseWrapper(httpResponse, new WritingListener() {
				// Each write notifies the listener, so this flag limits the header and ETag
				// changes to the first call.
				private boolean mAlreadyCalled = false;

				@Override
				public void beforeWritingStart() {
					// the first write triggers an addition of the response header
					if (!mAlreadyCalled) {
						httpResponse.addHeader("Content-Encoding", GZIP);

						mAlreadyCalled = true;

						String eTag = httpResponse.getHeader("ETag");

						if (eTag != null) {
							boolean isGZipped = false;

							// A quoted tag has the suffix put inside the quotes, e.g. "abc"
							// becomes "abc-gzip" in quotes. An unquoted abc becomes abc-gzip.
							if (eTag.endsWith("\"") && eTag.startsWith("\"")) {
								eTag = eTag.substring(1, eTag.length() - 1);
								if (!eTag.endsWith(GZIP_ETAG_SUFFIX)) {
									eTag = "\"" + eTag + GZIP_ETAG_SUFFIX + "\"";
								}
								else {
									isGZipped = true;
								}
							}
							else {
								if (!eTag.endsWith(GZIP_ETAG_SUFFIX)) {
									eTag = eTag + GZIP_ETAG_SUFFIX;
								}
								else {
									isGZipped = true;
								}
							}

							// don't set the ETag header if it already indicates gzipped content
							if (!isGZipped) {
								httpResponse.setHeader("ETag", eTag);
							}
						}
					}
				}
			});

			try {
				chain.doFilter(request, gzipResponse);
			}
			finally {
				// When async processing has started, the body may still be written after the chain
				// returns. Closing is therefore deferred to the async listener, because closing
				// writes the gzip trailer and ends the stream.
				if (request.isAsyncStarted()) {
					request.getAsyncContext().addListener(new ClosingAsyncListener(() -> gzipResponse.close()));
				}
				else {
					gzipResponse.close();
				}
			}
		}
		else {
			chain.doFilter(request, response);
		}
	}

	@Override
	public void destroy() {
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		try {
			Context context = SerieMContext.getInstance();

			mGZipEnabled = context.getBoolean(new String[] { "Tonic" }, "useGZipEncoder", true);
		}
		catch (ContextException e) {
		}
	}

	private boolean acceptsGZipEncoding(HttpServletRequest httpRequest) {
		String acceptEncoding = httpRequest.getHeader("Accept-Encoding");

		// Plain substring test, e.g. "deflate, gzip" matches.
		return acceptEncoding != null && acceptEncoding.indexOf(GZIP) != -1;
	}

	/**
	 * A listener to get notified before writing to the content of the response starts.
	 * 
	 */
	interface WritingListener {

		/**
		 * Called before every write, so implementations must cope with repeated calls.
		 */
		void beforeWritingStart();

	}

}
