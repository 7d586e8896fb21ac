/*
 * Builds an HTML element tree around a cursor. html() must come first: it creates the root once
 * and points the cursor at it. Element methods add a child under the current tag and move the
 * cursor into it, and parent() moves it back up. Head and body parts (title, style, body, form)
 * are found or created directly under the root, whatever the cursor is. Single-use elements such
 * as col, noscript, input, textarea, select and referenced images step back to the parent before
 * returning. Subclasses build the real tree through the abstract hooks.
 */
package de.dorrevia.mtext.tonic.render.html;

import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.util.escapers.CSSEscaper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Function;

import org.apache.fop.render.svg.NewLineRemoverOutputStream;
import org.apache.xmlgraphics.util.io.Base64EncodeStream;

/**
 * Abstract basic implementation of HTMLBuilder.
 * Derived classes should implement the abstract methods of this class in order to
 * provide the actual HTML tag handling for an output format.
 */
public abstract class AbstractHtmlBuilder implements HTMLBuilder {

	/**
	 * mRoot is set once by html() and reused. mCurrent is the cursor under which element methods
	 * add children.
	 */
	private Tag mRoot;
	private Tag mCurrent;

	/**
	 * Shared statically and not thread-safe, so its use in input is synchronized on this instance.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	public AbstractHtmlBuilder() {
	}
	
	@Override
	public Tag html() throws IOException {
		// The root is created only on the first call. Later calls just reset the cursor to the
		// existing root.
		if (mRoot == null) {
			mRoot = createRoot();
		}
		mCurrent = mRoot;
		return mCurrent;
	}
	
	@Override
	public Tag body(String id, String classes) throws IOException {
		// Without a prior html() call this throws an IOException saying the html parent is
		// missing.
		assertNotNull(mRoot, "html");

		// An existing body is reused, so a second call works on the same tag. The cursor moves
		// into body.
		mCurrent = findOrCreateChild(mRoot, "body");
		if (id != null) {
			appendAttribute(mCurrent, "id", id);
		}
		if (classes != null) {
			appendAttribute(mCurrent, "class", classes);
		}
		return mCurrent;
	}

	@Override
	public Tag form(HTMLForm form) throws IOException {
		assertNotNull(mRoot, "html");

		// The form goes under body, but the cursor is left where it was. Callers get the form tag
		// only as the return value.
		Tag body = findOrCreateChild(mRoot, "body");
		Tag result = createChild(body, "form");
		if (form.getAction() != null) {
			appendAttribute(result, "action", form.getAction());
		}
		if (form.getEncoding() != null) {
			appendAttribute(result, "enctype", form.getEncoding().getValue());
		}
		if (form.getMethod() != null) {
			// The enum name is lowercased, so POST is written as "post".
			appendAttribute(result, "method", form.getMethod().name().toLowerCase());
		}
		if (form.getId() != null) {
			appendAttribute(result, "id", form.getId());
		}

		return result;
	}

	@Override
	public Tag style(String css) throws IOException {
		assertNotNull(mRoot, "html");
		
		Tag head = findOrCreateChild(mRoot, "head");
		// Every call adds its CSS to the single style tag in head rather than creating a new one.
		Tag style = findOrCreateChild(head, "style");
		appendCDATA(style, css);
		return style;
	}

	@Override
	public Tag modifyStyle(int index, Function<String,String> modification) throws IOException {
		assertNotNull(mRoot, "html");
		
		Tag head = findOrCreateChild(mRoot, "head");
		Tag style = findOrCreateChild(head, "style");
		// What index selects and how the change is applied is decided by the subclass in
		// modifyContentElements.
		modifyContentElements(style, index, modification);
		return style;
	}

	@Override
	public Tag div(String id, String classes, String style) throws IOException {
		return element("div", id, classes, style);
	}

	@Override
	public Tag main(String id, String classes, String style) throws IOException {
		return element("main", id, classes, style);
	}

	@Override
	public Tag noscript(String content) throws IOException {
		// noscript only holds text, so the cursor goes back to the previous element as soon as it
		// is filled.
		Tag result = element("noscript", null, null, null);
		appendText(result, content);
		parent();
		return result;
	}

	@Override
	public Tag section(String id, String classes, String style) throws IOException {
		return element("section", id, classes, style);
	}

	@Override
	public Tag article(String id, String classes, String style) throws IOException {
		return element("article", id, classes, style);
	}

	@Override
	public Tag par(String id, String classes, String style, RoleType role) throws IOException {
		String tag = "p";
		
		// Heading roles map to the lowercased enum name, for example RoleType.H2 gives "h2". Any
		// other role, including null, gives "p".
		if (role == RoleType.H1 || role == RoleType.H2 || role == RoleType.H3 || role == RoleType.H4 ||
			    role == RoleType.H5 || role == RoleType.H6) {
			tag = role.name().toLowerCase();
		}
		return element(tag, id, classes, style);
	}

	@Override
	public Tag li(String id, String classes, String style) throws IOException {
		return element("li", id, classes, style);
	}

	@Override
	public Tag ol(String id, String classes, String style, int start) throws IOException {
		Tag result = element("ol", id, classes, style);
		// Only positive values are written. A start of 0 or less leaves the list numbering at its
		// default.
		if (start > 0) {
			appendAttribute(result, "start", Integer.toString(start));
		}
		return result;
	}

	@Override
	public Tag ul(String id, String classes, String style) throws IOException {
		return element("ul", id, classes, style);
	}

	@Override
	public Tag table(String id, String classes, String style) throws IOException {
		return element("table", id, classes, style);
	}

	@Override
	public Tag row(String id, String classes, String style) throws IOException {
		return element("tr", id, classes, style);
	}

	@Override
	public Tag col(String id, String classes, String style) throws IOException {
		// The cursor returns to the parent at once, but the returned tag is the col itself.
		Tag result = element("col", id, classes, style);
		parent();
		return result;
	}

	@Override
	public Tag cell(String[] headerIds, int colSpan, int rowSpan, String id, String classes, String style)
			throws IOException {
		Tag cell = element("td", id, classes, style);
		if (colSpan > 1) {
			// Here mCurrent is the new td, because element moved the cursor into it. Spans of 1 or
			// less are the default and are left out.
			appendAttribute(mCurrent, "colspan", Integer.toString(colSpan));
		}
		if (rowSpan > 1) {
			appendAttribute(mCurrent, "rowspan", Integer.toString(rowSpan));
		}
		if (headerIds != null && headerIds.length > 0) {
			// Ids are trimmed, null or blank entries are skipped, and the rest are joined by
			// single spaces. For example {" h1", null, "", "h2"} gives "h1 h2". If every entry is
			// blank, no headers attribute is written.
			StringBuilder sb = new StringBuilder();
			for (int i=0; i < headerIds.length; i++) {
				String val = headerIds[i];
				if (val != null) {
					val = val.trim();
					if (val.length() != 0) {
						if (sb.length() > 0) {
							sb.append(" ");
						}
						sb.append(val);
					}
				}
			}
			if (sb.length() > 0) {
				appendAttribute(mCurrent, "headers", sb.toString());
			}
			
		}
		return cell;
	}

	@Override
	public Tag thead(String id, String classes, String style) throws IOException {
		return element("thead", id, classes, style);
	}

	@Override
	public Tag tfoot(String id, String classes, String style) throws IOException {
		return element("tfoot", id, classes, style);
	}

	@Override
	public Tag tbody(String id, String classes, String style) throws IOException {
		return element("tbody", id, classes, style);
	}

	/**
	 * Shared step for container elements: it needs a cursor, creates the child under it and moves
	 * the cursor into it. Empty strings count as null. Only the id is passed through CSSEscaper;
	 * classes and style are written as given.
	 */
	private Tag element(String name, String id, String classes, String style) throws IOException {
		assertNotNull(mCurrent, null);
		mCurrent = createChild(mCurrent, name);
		if (id != null && id.length() > 0) {
			appendAttribute(mCurrent, "id", CSSEscaper.normalizeCSSId(id));
		}
		if (classes != null && classes.length() > 0) {
			appendAttribute(mCurrent, "class", classes);
		}
		if (style != null && style.length() > 0) {
			appendAttribute(mCurrent, "style", style);
		}
		return mCurrent;
	}

	@Override
	public Tag span(String id, String classes, String style, String title, RoleType role) throws IOException {
		String tagName = null;
		if (role != null) {
			// Only the SPAN, EM and STRONG roles choose a tag here. Any other role falls through
			// to the title check below.
			switch (role) {
			case SPAN:
				tagName = "span";
				break;
			case EM:
				tagName = "em";
				break;
			case STRONG:
				tagName = "strong";
				break;
			}
		}
		if (tagName == null) {
			// With no matching role, a title turns the element into abbr. For example, a null role
			// with title "approx." gives an abbr carrying that title.
			tagName = title == null ? "span" : "abbr";
		}
		Tag element = element(tagName, id, classes, style);
		if (title != null) {
			appendAttribute(element, "title", title);
		}
		return element;
	}


	@Override
	public Tag text(String text) throws IOException {
		// The text must not be null, and a missing cursor throws an IOException.
		assertNotNull(mCurrent, null);

		// Line break 
		int next = 0;
		int pos;
		// Each newline becomes a br, and the pieces between newlines are added as text. For
		// example "a\n\nb" gives text "a", br, br, text "b". Each br is entered and left again, so
		// the cursor ends where it started.
		while ((pos = text.indexOf('\n', next)) > -1) {
			if (pos > next) {
				this.appendText(mCurrent, text.substring(next, pos));
			}
			element("br", null, null, null);
			this.parent();
			next = pos + 1;
		}
		if (next < text.length()) {
			this.appendText(mCurrent, text.substring(next));
		}
		return mCurrent;
	}

	@Override
	public Tag parent() throws IOException {
		if (mCurrent != null) {
			// Once the cursor is null, further calls leave it null.
			mCurrent = getParent(mCurrent);
		}
		return mCurrent;
	}

	@Override
	public Tag parent(Tag level) throws IOException {
		// Climbs until it has left level, so the cursor ends on level's parent. If level is never
		// met on the way up, the loop keeps climbing until parent() yields null.
		while (mCurrent != null) {
			if (mCurrent.equals(level)) {
				parent();
				break;
			}
			parent();
		}
		return mCurrent;
	}

	@Override
	public Tag getCurrent() {
		return mCurrent;
	}

	@Override
	public Tag getRoot() {
		return mRoot;
	}
	
	@Override
	public Tag title(String title) throws IOException {
		// The null name means a missing root is reported as "No current element". Repeated calls
		// add text to the same title tag.
		assertNotNull(mRoot, null);
		
		Tag head = findOrCreateChild(mRoot, "head");
		Tag tag = findOrCreateChild(head, "title");
		appendText(tag, title);
		return tag;
	}

	@Override
	public Tag headTag(String name) throws IOException {
		assertNotNull(mRoot, null);
		
		Tag head = findOrCreateChild(mRoot, "head");
		// Unlike title and style, this always creates a new head child and does not move the
		// cursor.
		return createChild(head, name);
	}

	@Override
	public void setCurrent(Tag value) {
		// No check is made, so callers can jump the cursor to any tag, for example one returned
		// earlier.
		mCurrent = value;
	}

	@Override
	public Tag data(String id, String value, String text) throws IOException {
		assertNotNull(mCurrent, null);
		
		// The data tag is added without moving the cursor. Unlike element(), its id is not
		// normalized.
		Tag data = createChild(mCurrent, "data");
		if (value != null) {
			appendAttribute(data, "value", value);
		}
		if (id != null) {
			appendAttribute(data, "id", id);
		}
		if (text != null) {
			appendText(data, text);
		}
		return data;
	}
	
	@Override
	public OutputStream imageData(String mimeType, String id, String classes, String style,
			                      String altDescription)
			throws IOException {

		// The cursor stays on img until the returned stream is closed, so callers must close it.
		// Bytes pass through Base64 encoding and newline removal into the buffer, whose close
		// writes src.
		element("img", id, classes, style);
		if (altDescription != null) {
			appendAttribute(mCurrent, "alt", altDescription);
		}

		ImageDataStream buffer = new ImageDataStream(this, mCurrent, mimeType);
		OutputStream filter = new NewLineRemoverOutputStream(buffer);
		return new Base64EncodeStream(filter);
	}

	@Override
	public void imageRef(String ref, String id, String classes, String style,
						 String altDescription)
			throws IOException {
		element("img", id, classes, style);
		appendAttribute(mCurrent, "src", ref);
		if (altDescription != null) {
			appendAttribute(mCurrent, "alt", altDescription);
		}
		parent();
	}

	@Override
	public Tag input(String formId, String id, String name, InputType type, Object value, String formattedValue, String classes, String style, de.dorrevia.mtext.tonic.render.html.HTMLBuilder.InputProperties properties)
			throws IOException {
		element("input", id, classes, style);
		if (name != null) {
			appendAttribute(mCurrent, "name", name);
		}
		if (formId != null) {
			appendAttribute(mCurrent, "form", formId);
		}
		appendAttribute(mCurrent, "type", type.attr());

		// Date inputs get a value only from a Date, formatted as yyyy-MM-dd. Their formattedValue
		// is ignored.
		if ( type == InputType.date) {
            if (value instanceof Date) {
            	String formattedDate;
            	synchronized (DATE_FORMAT) {
            		formattedDate = DATE_FORMAT.format((Date) value);
            	}
            	appendAttribute(mCurrent, "value", formattedDate);
            }
		}
		else if (type == InputType.radio || type == InputType.checkbox) {
			// The box is checked only when value is the Boolean.TRUE instance. The value attribute
			// is written from formattedValue either way.
			if (Boolean.TRUE == value) {
				appendAttribute(mCurrent, "checked", "on");
			}
			appendAttribute(mCurrent, "value", formattedValue);
		}
		else if (formattedValue != null) {
			appendAttribute(mCurrent, "value", formattedValue);
		}
		if (properties != null) {
			properties.writeTo(this, mCurrent, type);
		}
		// Leaves the input and returns the tag the cursor now points to.
		return parent();
	}

	@Override
	public Tag textarea(String formId, String id, String name, String formattedValue, String classes, String style,
			de.dorrevia.mtext.tonic.render.html.HTMLBuilder.InputProperties properties)
			throws IOException {
		element("textarea", id, classes, style);
		if (name != null) {
			appendAttribute(mCurrent, "name", name);
		}
		if (formId != null) {
			appendAttribute(mCurrent, "form", formId);
		}
		if (formattedValue != null) {
			appendText(mCurrent, formattedValue);
		}
		if (properties != null) {
			// The properties are written as if for a text input.
			properties.writeTo(this, mCurrent, InputType.text);
		}
		return parent();
	}

	@Override
	public Tag select(String formId, String id, String name, String formattedValue, String[] values, String[] descriptions, String classes, String style,
			InputProperties inputProps)
			throws IOException  {
		element("select", id, classes, style);
		if (name != null) {
			appendAttribute(mCurrent, "name", name);
		}
		if (formId != null) {
			appendAttribute(mCurrent, "form", formId);
		}

		// values and descriptions are parallel arrays, so descriptions needs at least as many
		// entries. A null description falls back to the value, and the option equal to
		// formattedValue is marked selected.
		for (int i=0; i < values.length; i++) {
			String value = values[i];
			Tag opt = createChild(mCurrent, "option");
			appendAttribute(opt, "value", value);
			if (formattedValue != null && formattedValue.equals(value)) {
				appendAttribute(opt, "selected", "true");
			}
			appendText(opt, descriptions[i] == null ? values[i] : descriptions[i]);
		}
		if (inputProps != null) {
			inputProps.writeTo(this, mCurrent, InputType.select);
		}

		return parent();
	}
	
	@Override
	public Tag a(String href) throws IOException {
		Tag result = element("a", null, null, null);
		if (href != null) {
			appendAttribute(result, "href", href);
		}
		return result;
	}

	/**
	 * A null name gives "No current element"; otherwise the message names the missing parent
	 * element.
	 */
	protected void assertNotNull(Tag tag, String name) throws IOException {
		if (tag == null) {
			if (name == null) {
				throw new IOException("No current element");
			}
			throw new IOException("Expected parent " + name + " element is missing.");
		}
	}

	/**
	 * Tree hooks for subclasses: create the root, find or create a single named child, always add
	 * a new child, step to a parent, and edit content pieces by index.
	 */
	protected abstract Tag createRoot() throws IOException;
	protected abstract Tag findOrCreateChild(Tag parent, String name);
	protected abstract Tag createChild(Tag parent, String name);
	protected abstract Tag getParent(Tag current);
	protected abstract void modifyContentElements(Tag tag, int index, Function<String,String> modification);

	/**
	 * Internal helper class to handle incoming image data and finalize the HTML
	 * image tag with the according <pre>src</pre> attribute.
	 */
	public static class ImageDataStream extends ByteArrayOutputStream {

		/**
		 * The builder and img tag that close() completes, and the MIME type used in the data URI.
		 */
		private final AbstractHtmlBuilder mBuilder;
		private final Tag mImageTag;
		private final String mMimeType;

		public ImageDataStream(AbstractHtmlBuilder builder, Tag imageTag, String mimeType) {
			mBuilder = builder;
			mImageTag = imageTag;
			mMimeType = mimeType;
		}

		@Override
		public void close() throws IOException {
			// Builds a data URI such as "data:image/png;base64,…". The buffer already holds Base64
			// ASCII, so reading it as ISO-8859-1 maps each byte to one character.
			StringBuffer source = new StringBuffer("data:");

			source.append(mMimeType);
			source.append(";base64,");
			source.append(toString(StandardCharsets.ISO_8859_1.name()));
			mBuilder.appendAttribute(mImageTag, "src", source.toString());
			// Moves the builder's cursor up one level. This undoes the descent into img made by
			// imageData only if nothing moved the cursor in between.
			mBuilder.parent();
		}
	}

}
