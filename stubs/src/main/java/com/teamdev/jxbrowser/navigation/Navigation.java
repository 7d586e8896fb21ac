package com.teamdev.jxbrowser.navigation;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.Consumer;

import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Display;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.net.NetError;
import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.UrlRequestJob;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

/**
 * Stand-in for the navigation of a JxBrowser browser, which no registry serves (see
 * shared/DEPENDENCIES.md). Only the members the workbench calls. Pages load in the SWT browser of
 * the browser's BrowserView; a URL given before that view exists is loaded once it is there.
 * <p>
 * loadUrl first offers a GET of the URL to the interceptor that the engine options name for its
 * scheme. A page that the interceptor answers is shown as HTML with SWT's Browser.setText; as SWT's
 * browser has no hook for the requests of that page, the scripts and style sheets that its tags name
 * (script src, link rel="stylesheet" href) are offered to the interceptor first and, where it answers
 * them, put into the page in place of the tags; its other requests (XHR, images) are not offered. If the interceptor fails, the navigation finishes as an error page
 * (NetError.FAILED); otherwise the URL goes to SWT's browser. A finished navigation
 * (NavigationFinished) is reported when SWT's browser has changed its location, a finished load
 * (FrameLoadFinished) when it has loaded the page. The history is the list of the pages that the
 * main frame has shown.
 */
public final class Navigation {

    private final Browser mBrowser;

    private final List<Observer> mObservers = new CopyOnWriteArrayList<Observer>();

    private final List<String> mEntries = new ArrayList<String>();

    private org.eclipse.swt.browser.Browser mWidget;

    private String mPendingUrl;

    /** The URL whose intercepted answer SWT's browser is showing as about:blank */
    private String mInterceptedUrl;

    public Navigation(Browser browser) {
        mBrowser = browser;
    }

    /**
     * Loads the page of the URL.
     */
    public void loadUrl(String url) {
        if (url == null) {
            throw new IllegalArgumentException("url must not be null");
        }
        synchronized (this) {
            if (mWidget == null) {
                mPendingUrl = url;
                return;
            }
        }
        InterceptUrlRequestCallback interceptor = interceptor(url);
        if (interceptor != null) {
            InterceptUrlRequestCallback.Response response;
            try {
                response = offer(interceptor, url, body -> onUiThread(() -> {
                    mInterceptedUrl = url;
                    mWidget.setText(withInterceptedSubresources(new String(body, StandardCharsets.UTF_8)));
                }));
            } catch (RuntimeException e) {
                fire(new NavigationFinished(NetError.FAILED));
                return;
            }
            if (response.job().isPresent()) {
                // shown when the job is completed
                return;
            }
        }
        onUiThread(() -> mWidget.setUrl(url));
    }

    /**
     * Tells the observer of every navigation event of the given type, until the subscription is
     * ended.
     */
    public <E> Subscription on(Class<E> eventType, Consumer<E> observer) {
        if (eventType == null || observer == null) {
            throw new IllegalArgumentException("eventType and observer must not be null");
        }
        Observer entry = new Observer(eventType, observer);
        mObservers.add(entry);
        return () -> mObservers.remove(entry);
    }

    /**
     * The number of entries in the history.
     */
    public synchronized int entryCount() {
        return mEntries.size();
    }

    /**
     * Removes the history entry at the index.
     *
     * @throws IndexOutOfBoundsException if there is no entry at the index
     */
    public synchronized void removeEntryAtIndex(int index) {
        mEntries.remove(index);
    }

    /**
     * Stand-in glue, no JxBrowser member: the browser hands over the SWT browser of its view. Runs
     * on the UI thread.
     */
    public void attach(org.eclipse.swt.browser.Browser widget) {
        String pendingUrl;
        synchronized (this) {
            mWidget = widget;
            pendingUrl = mPendingUrl;
            mPendingUrl = null;
        }
        widget.addLocationListener(new LocationAdapter() {
            @Override
            public void changed(LocationEvent event) {
                if (event.top) {
                    String location = mInterceptedUrl != null ? mInterceptedUrl : event.location;
                    mInterceptedUrl = null;
                    synchronized (Navigation.this) {
                        mEntries.add(location);
                    }
                    fire(new NavigationFinished(NetError.OK));
                }
            }
        });
        widget.addProgressListener(new ProgressAdapter() {
            @Override
            public void completed(ProgressEvent event) {
                fire(new FrameLoadFinished());
            }
        });
        if (pendingUrl != null) {
            loadUrl(pendingUrl);
        }
    }

    private static final Pattern SCRIPT_TAG = Pattern.compile("<script\\s+src=\"([^\"]+)\"\\s*>\\s*</script>");
    private static final Pattern STYLESHEET_TAG = Pattern.compile("<link\\s+rel=\"stylesheet\"\\s+href=\"([^\"]+)\"\\s*/?>");

    /** The page with each script and style sheet that the interceptor answers put in place of its tag. */
    private String withInterceptedSubresources(String html) {
        html = inline(html, SCRIPT_TAG, "<script>", "</script>");
        return inline(html, STYLESHEET_TAG, "<style>", "</style>");
    }

    private String inline(String html, Pattern tag, String open, String close) {
        Matcher matcher = tag.matcher(html);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            byte[] body = intercepted(matcher.group(1));
            String replacement = body == null ? matcher.group()
                    : open + new String(body, StandardCharsets.UTF_8).replace(close, close.replace("/", "\\/")) + close;
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /** The body that the interceptor answers a GET of the URL with at once, or null. */
    private byte[] intercepted(String url) {
        InterceptUrlRequestCallback interceptor = interceptor(url);
        if (interceptor == null) {
            return null;
        }
        AtomicReference<byte[]> answer = new AtomicReference<byte[]>();
        try {
            offer(interceptor, url, answer::set);
        } catch (RuntimeException e) {
            return null;
        }
        return answer.get();
    }

    /** Offers a GET of the URL to the interceptor; a job it completes hands its body to onComplete. */
    private InterceptUrlRequestCallback.Response offer(InterceptUrlRequestCallback interceptor, String url,
            Consumer<byte[]> onComplete) {
        return interceptor.on(new InterceptUrlRequestCallback.Params() {
            @Override
            public UrlRequest urlRequest() {
                return new UrlRequest("GET", url, mBrowser);
            }

            @Override
            public UrlRequestJob newUrlRequestJob(UrlRequestJob.Options options) {
                return new UrlRequestJob(options, onComplete);
            }
        });
    }

    private InterceptUrlRequestCallback interceptor(String url) {
        int colon = url.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String scheme = url.substring(0, colon);
        for (Map.Entry<Scheme, InterceptUrlRequestCallback> entry : mBrowser.engine().options().schemes().entrySet()) {
            if (entry.getKey().toString().equalsIgnoreCase(scheme)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private void onUiThread(Runnable work) {
        if (mWidget.isDisposed()) {
            return;
        }
        Display display = mWidget.getDisplay();
        Runnable guarded = () -> {
            if (!mWidget.isDisposed()) {
                work.run();
            }
        };
        if (display.getThread() == Thread.currentThread()) {
            guarded.run();
        } else {
            display.syncExec(guarded);
        }
    }

    private void fire(Object event) {
        for (Observer observer : mObservers) {
            observer.notify(event);
        }
    }

    private static final class Observer {

        private final Class<?> mEventType;

        private final Consumer<?> mObserver;

        Observer(Class<?> eventType, Consumer<?> observer) {
            mEventType = eventType;
            mObserver = observer;
        }

        @SuppressWarnings("unchecked")
        void notify(Object event) {
            if (mEventType.isInstance(event)) {
                ((Consumer<Object>) mObserver).accept(event);
            }
        }
    }
}
