package de.dorrevia.mtext.tonic.client;

import com.google.gwt.dom.client.DataTransfer;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;

import de.dorrevia.mtext.tonic.data.Language;

/**
 * Static wrappers around browser JavaScript; $wnd and $doc are the host page's window and
 * document. Several methods defer to an optional page object boilerplateSocialMedia when it exists
 * and fall back to plain browser calls otherwise.
 */
public class NativeUtils {

    /**
     * Closes this window.
     */
    public static native void closeMe() /*-{
		$wnd.close();
    }-*/;

    /**
     * Opens an URL in a window with the given features. The most common features are<br>
     * <ul>
     * <li>width</li>
     * <li>height</li>
     * <li>resizable: 0 or 1</li>
     * <li>top</li>
     * <li>left</li>
     * <li>scrollbars: 0 or 1</li>
     * <li>menubar: 0 or 1</li>
     * <li>toolbar: 0 or 1</li>
     * <li>status: 0 or 1</li>
     * </ul>
     * 
     * @param url the URL to open.
     * @param wndName window name.
     * @param features features of the new window (e.g. "menubar=no,location=no,resizable=yes").
     * 
     */
    public native static void open(String url, String wndName, String features) /*-{
		$wnd.open(url, wndName, features);
    }-*/;

    /**
     * Retrieves the value of a variable.
     * 
     * @param varName name of the variable.
     * @return the value or null if undefined.
     */
    public native static Object getVariableValue(String varName) /*-{
		return $wnd[varName];
    }-*/;

    /**
     * Sets the value of a variable.
     * 
     * @param varName name of the variable.
     * @param value the value to set.
     */
    public native static void setVariableValue(String varName, Object value) /*-{
		$wnd[varName] = value;
    }-*/;

    /**
     * Pushes a new state to the History stack. This does not trigger a load. The state parameter can be any object that can be serialized.
     * 
     * @param url new URL.
     */
    public static void pushHistoryState(String url) {
        // Pushes with a null state object. The native overload uses the URL as the title too, sets
        // gxtHistoryMap.ignoreOnce so the history handling skips the next event, and calls the
        // page hook listenerForPushState when defined. Its result is dropped because the method is
        // void. Nothing is pushed when the browser lacks history.pushState.
        pushHistoryState(url, null);
    }

    /**
     * Pushes a new state to the History stack. This does not trigger a load. The state parameter can be any object that can be serialized.
     * 
     * @param url new URL.
     * @param state any object that can be serialized.
     */
    public native static void pushHistoryState(String url, Object state) /*-{
		var listener = true;
		$wnd.history && window.history.pushState && $wnd.history.pushState(state, url, url);
		window.gxtHistoryMap = window.gxtHistoryMap || {
			bindings : []
		};
		window.gxtHistoryMap.ignoreOnce = true;
		if ($wnd.listenerForPushState) {
			listener = $wnd.listenerForPushState();
		}
		return listener;
    }-*/;

    /**
     * Replaces the current state in the History stack. This does not trigger a load.
     * 
     * @param url new URL.
     */
    public static void replaceHistoryState(String url) {
        // Replaces with null data; the URL also serves as the title. Nothing happens when the
        // browser lacks history.replaceState.
        replaceHistoryState(url, null);
    }

    /**
     * Replaces the current state in the History stack. This does not trigger a load. The data parameter can be any object that can be
     * serialized.
     * 
     * @param url new URL.
     * @param data any object that can be serialized.
     */
    public native static void replaceHistoryState(String url, Object data) /*-{
		$wnd.history && window.history.replaceState && $wnd.history.replaceState(data, url, url);
    }-*/;

    /**
     * Copies the given text to the clipboard.
     * 
     * @param text the text.
     * 
     * @return true if copy was successful, false otherwise.
     */
    public native static boolean copyToClipboard(String text) /*-{
		var result = false;
		// try social media extension
		if ($wnd.boilerplateSocialMedia
			&& $wnd.boilerplateSocialMedia.copyTextToClipboard) {
			result = $wnd.boilerplateSocialMedia.copyTextToClipboard(text);
		}
		// try clipboard data of a current event
		if (!result && typeof ev !== 'undefined' && ev && ev.clipboardData) {
			ev.clipboardData.setData("text/plain", text);
			result = true;
		}

		// fallback method: copy to clipboard by focus and text selection (not perfect, but works sometimes)
		if (!result) {
			var body = $doc.getElementsByTagName('body')[0];
			try {
				// move text selection to non-editable text element (which can
				// always handle focusing and selecting)
				var stubText;
				var clipBoard = $doc.gxtClipBoardStub;
				if (!clipBoard) {
					clipBoard = $doc.createElement("p");
					$doc.gxtClipBoardStub = clipBoard;
					clipBoard.setAttribute("style",
							"position:absolute;top:-1000px;background:transparent;");
					clipBoard.setAttribute("contenteditable", "true");
					stubText = document.createTextNode(text);
					clipBoard.appendChild(stubText);
					body.appendChild(clipBoard);
				} else {
					clipBoard.firstChild.nodeValue = text;
					stubText = clipBoard.firstChild;
				}
				var range = document.createRange();
				range.selectNode(clipBoard);
				window.getSelection().addRange(range);

				var copied = document.execCommand('copy');
				window.getSelection().removeAllRanges();
				result = !!copied;
			} catch (err) {
				result = false;
			}
		}
		return result;
    }-*/;

    /**
     * Retrieves the File object from a PASTE or DROP event (this is not just blob data but an actual local/external resource object retrieved
     * by the new HTML5 File API). The data transfer must be provided by an event.
     * 
     * @param dataTransfer the data transfer.
     * @return a native File object or null if there is no resource available.
     */
    public native static Object getSupportedFile(DataTransfer dataTransfer) /*-{
		if (dataTransfer && dataTransfer.files
				&& dataTransfer.files.length > 0) {
			return dataTransfer.files[0];
		}
		return null;
    }-*/;

    /**
     * Opens an URL in the same window.
     * 
     * @param url the URL to open.
     */
    public static native void openInSameWindow(String url)/*-{
		if ($wnd.boilerplateSocialMedia
			&& $wnd.boilerplateSocialMedia.openInSameWindow) {
			$wnd.boilerplateSocialMedia.openInSameWindow(url);
		} else {
			// open in the top window
			$wnd.open(url, '_top');
		}
    }-*/;

    /**
     * Retrieves any child element which has keyboard focus.
     * 
     * @return the focused element or null.
     */
    public native static Element getFocusedElement()/*-{
		return ($doc && $doc.activeElement) ? $doc.activeElement : null;
    }-*/;

    /**
     * Retrieves a list of elements from the DOM by the given query.
     * 
     * @param root the root element.
     * @param query the query as String (e.g. 'li').
     * @return the element list or null.
     */
    public native static NodeList<Element> querySelectorAll(Element root, String query)/*-{
		return root.querySelectorAll(query);
    }-*/;

    /**
     * Compares the locale-dependant sort order between both strings. This is pretty costly and jumps into JavaScript.
     * 
     * @param first the first string.
     * @param second the second string.
     * 
     * @return +1 if first string is greater than second, 0 if both are equal and -1 if first string is smaller than second (locale-dependant
     *         sorting).
     */
    public static native int localeCompare(String first, String second) /*-{
		return ('' + first).localeCompare(second);
    }-*/;

    /**
     * Retrieves the current timestamp.
     * 
     * @return the current timestamp in the form of 2014-12-10T08:27:49.355Z.
     */
    public static native String getTimestamp() /*-{
		return (new Date()).toISOString();
    }-*/;

    /**
     * Bounding-rectangle coordinates are relative to the viewport in CSS pixels, so they change
     * when the page scrolls. The same holds for the three methods below.
     */
    public static native double getElementTop(Element src) /*-{
		return src.getBoundingClientRect().top;
    }-*/;

    public static native double getElementBottom(Element src) /*-{
		return src.getBoundingClientRect().bottom;
    }-*/;

    public static native double getElementLeft(Element src) /*-{
		return src.getBoundingClientRect().left;
    }-*/;

    public static native double getElementRight(Element src) /*-{
		return src.getBoundingClientRect().right;
    }-*/;

    /**
     * Retrieves the name of a language.
     * 
     * @param userLanguage the user language (which will be used to return the respective language name).
     * @param language the language to lookup.
     * @return the name of the language in the given user language.
     */
    public static String getLanguageName(Language userLanguage, Language language) {
        // JavaScript uses dashes instead of an underscore, e.g. "en-us" instead of en_us
        String userLanguageJS = (userLanguage == null) ? "en" : userLanguage.toString(true, false).replace('_', '-');
        // JavaScript expects a dash, so "en_us" is passed as "en-us". A null user language falls
        // back to "en", while the looked-up language must not be null.
        return getLanguageName(userLanguageJS, language.toString(true, false).replace('_', '-'));
    }

    /**
     * The lookup reads the page table languageDisplayNames, keyed first by user language and then
     * by language. When there is no exact entry, the two-letter part of the user language is
     * tried, which happens only when a dash follows it, as in "de-ch" becoming "de".
     */
    public native static String getLanguageName(String userLanguage, String language) /*-{
		var name = '';
		var displayNames = $wnd.languageDisplayNames || {};
		// try exact match
		name = displayNames[userLanguage] && displayNames[userLanguage][language];
		// try language only
		if (!name) {
			var match = userLanguage.match('^([a-z]{2})-');
			if (match && match.length > 1) {
				name = displayNames[match[1]] && displayNames[match[1]][language];
			}
		}
		// fallback is English
		if (!name) {
			name = displayNames['en'] && displayNames['en'][language];
		}
		return name;
    }-*/;

    /**
     * Determines if the given elements is attached to the DOM.
     * 
     * @param element element to check or null.
     * @return true if the element is attached to document.body (means this is true for shadow doms as well) or false if not or the element was
     *         null.
     */
    public static native boolean isAttached(Element element) /*-{
		return element
				&& element.ownerDocument
				&& element.ownerDocument.body.contains(element);
    }-*/;
}
