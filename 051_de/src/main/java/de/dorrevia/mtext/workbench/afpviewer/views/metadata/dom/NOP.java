/*
 * Node for a no-operation record that holds its raw bytes. The outline shows the bytes decoded
 * with the charset set in the plugin preferences, with control characters replaced, and shows the
 * hex dump instead if that step fails. The properties view adds one row per favourite charset, and
 * each row is keyed by its Charset object, so getPropertyValue decodes the bytes only when the row
 * is asked for.
 */
package de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.views.StyleHelper;
import de.dorrevia.mtext.workbench.afpviewer.views.descriptors.NOPValuePropertyDescriptor;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class NOP extends AbstractAFPElement {

	private final byte[] mData;
	/**
	 * Reloaded on every getPropertyDescriptors call and read nowhere else in this class.
	 */
	private String[] mFavoriteCharsets;

	public NOP(AbstractAFPElement parent, byte[] data) {
		super(parent);
		mData = data;
	}

	public static String decodeByteArray(byte[] data, Charset charset) throws IOException {
		// new String(byte[], Charset) replaces malformed or unmappable input instead of throwing.
		return new String(data, charset);
	}

	public static String sanateString(String decoded) {
		// Every character in Unicode category C, such as a line feed, becomes the white square
		// U+25A1, so a decoded "A\nB" shows as "A□B" on one line.
		return decoded.replaceAll("\\p{C}", "\u25a1");
	}

	public byte[] getData() {
		return mData;
	}

	@Override
	public StyledString getOutlineStyledString(StyleHelper helper) {
		final StyledString styledString = new StyledString();

		if (mData.length > 0) {
			try {
				// Charset.forName throws IllegalArgumentException for an unknown or illegal name,
				// and the catch below handles that case too.
				final String outlineCharset = AFPViewerPlugin.getPreferences().getOutlineCharset();
				helper.appendValue(styledString, sanateString(decodeByteArray(mData, Charset.forName(outlineCharset))));
			} catch (IOException | IllegalArgumentException e) {
				AFPViewerPlugin.logError(getClass(), e.getMessage(), e);
				// When decoding fails or the outline charset is unknown, the outline falls back to
				// the hex dump.
				return new StyledString(StyleHelper.formatHex(mData));
			}
		} else {
			// Empty data shows a warning marker instead of text.
			helper.appendEmptyWarning(styledString);
		}

		return styledString;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		final IPropertyDescriptor[] parent = super.getPropertyDescriptors();

		mFavoriteCharsets = AFPViewerPlugin.getPreferences().getFavouriteCharsetsNames(true);
		final int favoritesCount = mFavoriteCharsets.length;

		// With no data, or with no favourite charsets, the base rows are returned unchanged.
		if (mData.length > 0 && favoritesCount > 0) {
			final int newSize = parent.length + favoritesCount;
			final List<IPropertyDescriptor> joined = new ArrayList<IPropertyDescriptor>(newSize);
			Collections.addAll(joined, parent);

			for (int i = 0; i < favoritesCount; i++) {
				// Each row is keyed by its Charset object and labelled with the configured name,
				// and getPropertyValue later decodes the shared byte array with that charset.
				joined.add(new NOPValuePropertyDescriptor(Charset.forName(mFavoriteCharsets[i]), mFavoriteCharsets[i],
						mData, null));
			}

			return joined.toArray(new IPropertyDescriptor[newSize]);
		}

		return parent;
	}

	@Override
	public Object getPropertyValue(Object id) {
		// A string id "hexDump" is answered with the formatted hex dump of the bytes.
		if (id instanceof String && id.equals("hexDump")) { //$NON-NLS-1$
			return StyleHelper.formatHex(mData);

		}
		// Charset ids come from the favourite-charset rows and return the decoded text with
		// control characters replaced.
		if (id instanceof Charset) {
			final Charset charset = (java.nio.charset.Charset) id;

			try {
				return sanateString(decodeByteArray(mData, charset));
			} catch (IOException e) {
				// After a failure is logged, control falls through to the base lookup below.
				AFPViewerPlugin.logError(getClass(), e.getMessage(), e);
			}
		}

		return super.getPropertyValue(id);
	}

	@Override
	public String getOutlineIcon() {
		return "outlineNOP.png"; //$NON-NLS-1$
	}

	@Override
	public String getLongElementType() {
		return Messages.getString("AFPViewer.Metadata.NoOperation.Long"); //$NON-NLS-1$
	}

	@Override
	public String getShortElementType() {
		return Messages.getString("AFPViewer.Metadata.NoOperation"); //$NON-NLS-1$
	}

	@Override
	public String toString() {
		// Shows the hex dump in place of the attribute list, because the bytes are not stored as
		// attributes.
		return new StringBuilder().append("NOP[BYTES=").append(StyleHelper.formatHex(mData)).append("]").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
