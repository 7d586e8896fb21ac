/*
 * Content describer that decides whether text is an MText source by scanning it line by line. Byte
 * streams are decoded as ISO8859_1 and passed to the Reader variant. Each non-empty line becomes a
 * command, where lines not starting with a dot count as UNKNOWN, and subclasses judge every one
 * through validateCommand; model commands are also parsed by a private handler and judged by
 * validateModelType. The first verdict other than INDETERMINATE ends the scan; otherwise the
 * result is VALID unless a model command is required but none was parsed.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextModelSingletonType;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.editor.model.NotImplementedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.ITextContentDescriber;

public abstract class MTextSourceContentDescriber
		implements
			ITextContentDescriber
{
	public int describe(Reader input,
			IContentDescription description)
			throws IOException
	{
		final BufferedReader reader = new BufferedReader(input);
		MTextCommand cmd;
		String line;
		boolean modelCmdFound = false;
		while ((line = reader.readLine()) != null) {
			if (line.length() <= 0) {
				continue;
			}
			if (line.charAt(0) == '.') {
				cmd = MTextCommand.getCommand(line);
				if (MTextCommand.MODEL.equals(cmd)) {
					ContentTypeSyntaxHandler handler = new ContentTypeSyntaxHandler();
					MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(handler);
					try {
						// A model line that fails to parse leaves modelCmdFound false, so when
						// isModelTypeRequired is true such a file can still end up INVALID.
						parser.parseCommand(cmd, line);
						int status = validateModelType(handler.getModelType());
						if (status != INDETERMINATE) {
							return status;
						}
						modelCmdFound = true;
					} catch (MTextFormatException e) {
						// unparsable model command, continue with command validation
					}
				}
			} else {
				cmd = MTextCommand.UNKNOWN;
			}
			// Model lines reach this check too, after their model type gave INDETERMINATE or their
			// parsing failed.
			int status = validateCommand(cmd, line);
			if (status != INDETERMINATE) {
				return status;
			}
		}
		if (!modelCmdFound) {
			return isModelTypeRequired() ? INVALID : VALID;
		}
		return VALID;
	}
	
	protected abstract int validateModelType(MTextModelType modelType);
	
	/**
	 * Subclasses override this to make a parsed model command mandatory; the default accepts files
	 * without one.
	 */
	protected boolean isModelTypeRequired() {
		return false;
	}
	
	private static class ContentTypeSyntaxHandler extends AbstractMTextDocumentSyntaxHandler
	{
		/**
		 * Stays NORMAL when the parsed line never reaches handleModel.
		 */
		private MTextModelType mModelType = MTextModelType.NORMAL;
		
		public String resolveVariables(MTextCommand cmd, String line)
				throws MTextFormatException
		{
			// we don't support variables
			return line;
		}
		
		@Override
		public void handleModel(MTextModelType modelType,
				MTextModelSingletonType singletonType, String modelCall,
				boolean modelCallPermanent) {
			mModelType = modelType;
		}
		
		public MTextModelType getModelType() {
			return mModelType;
		}
		
		public NotImplementedException notImplemented(MTextCommand cmd, String txt) {
			// we currently contain all handler methods relevant for ContentType
			return null;
		}
	}
	
	public int describe(InputStream input,
			IContentDescription description) throws IOException {
		final Reader reader = CharsetHelper.newInputStreamReader(input, "ISO8859_1");
		return describe(reader, description);
	}
	
	public QualifiedName[] getSupportedOptions() {
		// Declares no supported options; the description argument is never written to by describe.
		return null;
	}
	
	protected abstract int validateCommand(MTextCommand cmd, String line);
}
