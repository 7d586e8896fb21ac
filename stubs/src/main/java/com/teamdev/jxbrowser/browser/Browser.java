package com.teamdev.jxbrowser.browser;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

import com.teamdev.jxbrowser.browser.callback.input.PressKeyCallback;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.ConsoleMessage;
import com.teamdev.jxbrowser.js.ConsoleMessageLevel;
import com.teamdev.jxbrowser.js.JsBridge;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.KeyModifiers;
import com.teamdev.jxbrowser.ui.event.KeyPressed;

/**
 * Stand-in for a JxBrowser browser, which no registry serves (see shared/DEPENDENCIES.md): a browser
 * engine is not rebuilt. Only the members the workbench calls. Made by Engine.newBrowser; its pages
 * are shown by the SWT browser of the BrowserView made for it (attach), and until then it has no
 * main frame. Key presses in that SWT browser go to the PressKeyCallback; what a page writes to its
 * console with console.debug/log/info/warn/error after it has loaded is reported as
 * ConsoleMessageReceived. Closing the browser disposes its SWT browser and removes it from its
 * engine.
 */
public final class Browser {

    private static final String CONSOLE_FUNCTION = "__jxbrowser_console";

    private static final String CONSOLE_HOOK = "if(!window.__jxbrowserConsole){window.__jxbrowserConsole=true;"
            + "['debug','log','info','warn','error'].forEach(function(m){var f=console[m];"
            + "console[m]=function(){try{window." + CONSOLE_FUNCTION
            + "(m,Array.prototype.map.call(arguments,String).join(' '));}catch(e){}"
            + "if(f){return f.apply(console,arguments);}};});}";

    private final Engine mEngine;

    private final Navigation mNavigation = new Navigation(this);

    private final Consumer<Browser> mOnClose;

    private final List<Observer> mObservers = new CopyOnWriteArrayList<Observer>();

    private final Map<Class<?>, Object> mCallbacks = new ConcurrentHashMap<Class<?>, Object>();

    private volatile org.eclipse.swt.browser.Browser mWidget;

    private volatile Frame mMainFrame;

    private boolean mClosed;

    /**
     * @param engine the engine that opens the browser
     * @param onClose told once when the browser is closed; the engine passes its own bookkeeping
     */
    public Browser(Engine engine, Consumer<Browser> onClose) {
        mEngine = engine;
        mOnClose = onClose;
    }

    public Engine engine() {
        return mEngine;
    }

    public Navigation navigation() {
        return mNavigation;
    }

    /**
     * The main frame of the loaded page; empty before a BrowserView shows the browser and after
     * the browser is closed.
     */
    public Optional<Frame> mainFrame() {
        org.eclipse.swt.browser.Browser widget = mWidget;
        if (isClosed() || widget == null || widget.isDisposed()) {
            return Optional.empty();
        }
        return Optional.ofNullable(mMainFrame);
    }

    /**
     * Sets the callback of the given type; null removes it.
     */
    public <C> void set(Class<C> callbackType, C callback) {
        if (callback == null) {
            mCallbacks.remove(callbackType);
        } else {
            mCallbacks.put(callbackType, callback);
        }
    }

    /**
     * Tells the observer of every event of the given type, until the subscription is ended.
     */
    public <E> Subscription on(Class<E> eventType, Consumer<E> observer) {
        if (eventType == null || observer == null) {
            throw new IllegalArgumentException("eventType and observer must not be null");
        }
        Observer entry = new Observer(eventType, observer);
        mObservers.add(entry);
        return () -> mObservers.remove(entry);
    }

    public synchronized boolean isClosed() {
        return mClosed;
    }

    /**
     * Closes the browser; a second call does nothing.
     */
    public void close() {
        synchronized (this) {
            if (mClosed) {
                return;
            }
            mClosed = true;
        }
        org.eclipse.swt.browser.Browser widget = mWidget;
        if (widget != null && !widget.isDisposed()) {
            if (widget.getDisplay().getThread() == Thread.currentThread()) {
                widget.dispose();
            } else {
                widget.getDisplay().asyncExec(() -> {
                    if (!widget.isDisposed()) {
                        widget.dispose();
                    }
                });
            }
        }
        mOnClose.accept(this);
    }

    /**
     * Stand-in glue, no JxBrowser member: BrowserView hands over the SWT browser that shows this
     * browser's pages. Runs on the UI thread.
     */
    public void attach(org.eclipse.swt.browser.Browser widget) {
        mWidget = widget;
        mMainFrame = new Frame(new JsBridge(widget));
        new BrowserFunction(widget, CONSOLE_FUNCTION) {
            @Override
            public Object function(Object[] arguments) {
                String method = String.valueOf(arguments[0]);
                String message = arguments.length > 1 ? String.valueOf(arguments[1]) : "";
                fire(new ConsoleMessageReceived(new ConsoleMessage(message, consoleLevel(method))));
                return null;
            }
        };
        widget.addProgressListener(new ProgressAdapter() {
            @Override
            public void completed(ProgressEvent event) {
                widget.execute(CONSOLE_HOOK);
            }
        });
        widget.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                PressKeyCallback callback = (PressKeyCallback) mCallbacks.get(PressKeyCallback.class);
                if (callback != null) {
                    KeyModifiers modifiers = new KeyModifiers((event.stateMask & SWT.CTRL) != 0,
                            (event.stateMask & SWT.SHIFT) != 0, (event.stateMask & SWT.ALT) != 0);
                    KeyPressed keyPressed = new KeyPressed(new KeyCode(event.keyCode), modifiers);
                    callback.on(() -> keyPressed);
                }
            }
        });
        mNavigation.attach(widget);
    }

    private static ConsoleMessageLevel consoleLevel(String method) {
        switch (method) {
            case "debug":
                return ConsoleMessageLevel.LEVEL_VERBOSE;
            case "warn":
                return ConsoleMessageLevel.LEVEL_WARNING;
            case "error":
                return ConsoleMessageLevel.LEVEL_ERROR;
            default:
                return ConsoleMessageLevel.LEVEL_INFO;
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
