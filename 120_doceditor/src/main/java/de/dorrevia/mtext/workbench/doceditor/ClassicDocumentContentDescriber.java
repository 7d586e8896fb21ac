/*
 * Decides whether a stream holds a classic document: data that is not ZIP counts as classic, and
 * ZIP data counts as classic only when its Content reports no tonic content. Any failure yields
 * INDETERMINATE.
 */
package de.dorrevia.mtext.workbench.doceditor;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentDescriber;
import org.eclipse.core.runtime.content.IContentDescription;

/**
 * Describer for identification of classic MText documents.
 */
public class ClassicDocumentContentDescriber implements IContentDescriber {

	@Override
	public int describe(InputStream contents, IContentDescription description) throws IOException {
		try {
			// Peeking at the header needs mark support; without it the check is skipped and the
			// stream goes straight to Content parsing.
			if (contents.markSupported()) {
				contents.mark(8);
				try {
					byte[] buf = new byte[8];
					contents.read(buf);
					if (! Content.isZipContent(buf))
						return IContentDescriber.VALID;
				} finally {
					// This runs in finally, so the stream is rewound before the early VALID return
					// as well.
					contents.reset(); // respect the contract of IContentDescriber
				}
			}
			Content content = new Content(contents, Compression.ZIP);
			return content.hasTonicContent() ? IContentDescriber.INVALID : IContentDescriber.VALID;
		} catch(Exception ex) {
			// IOException from reading or parsing also ends up here rather than propagating.
			return IContentDescriber.INDETERMINATE;
		}
	}

	@Override
	public QualifiedName[] getSupportedOptions() {
		return null;
	}

}
