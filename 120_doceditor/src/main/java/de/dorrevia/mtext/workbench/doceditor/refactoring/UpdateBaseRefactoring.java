/*
 * Writes a .BASE instruction naming the target file's project into a registered target file.
 * createChange builds the edit for one source/target pair. It uses findBase to find an existing
 * instruction line, then either replaces that line's text or inserts a new first line. If another
 * participant already holds a text change for the same file, the edit is merged into it.
 */
package de.dorrevia.mtext.workbench.doceditor.refactoring;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.workbench.common.refactoring.AbstractRefactoringHelper;
import de.dorrevia.mtext.workbench.common.refactoring.MovedTextFileChange;
import de.dorrevia.mtext.workbench.doceditor.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.TextChange;
import org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant;
import org.eclipse.text.edits.DeleteEdit;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.TextEdit;

class UpdateBaseRefactoring extends AbstractRefactoringHelper {

	private static final String CHANGE_NAME = Messages.getString("UpdateBaseRefactoring.CHANGE_NAME"); //$NON-NLS-1$
	
	/**
	 * The trailing space is part of the match, so only lines starting with ".BASE " followed by a
	 * space are found.
	 */
	private static final String BASE_INSTRUCTION = ".BASE "; //$NON-NLS-1$
	
	private Point findBase(IDocument document) {
		int ofs = 0;
		int line = 0;
		
		while (ofs < document.getLength()) {
			try {
				int len = document.getLineLength(line);
				String text = document.get(ofs, len);
				
				if (text.startsWith(BASE_INSTRUCTION)) {
					String crlf = document.getLineDelimiter(line);
					// the last line may have no delimiter
					return new Point(ofs, crlf == null ? len : len - crlf.length());
				}
				// Line lengths include their delimiters, so adding them moves the offset to the
				// start of the next line until the end of the document.
				ofs += len;
				line++;
			}
			catch (BadLocationException e) {
				return null;
			}
		}
		
		return null;
	}
	

	@Override
	protected Change createChange(RefactoringParticipant refactoring,
			IProgressMonitor pm, IFile file, IFile targetFile)
			throws CoreException {
		// An existing change for the target file is reused so that edits from several participants
		// end up in one change; otherwise a new MovedTextFileChange is created for the target and
		// source.
		TextChange textChange = (TextChange) refactoring.getTextChange(targetFile);
		if (textChange == null) {
			textChange = new MovedTextFileChange(CHANGE_NAME, targetFile, file);
		}
		IDocument document = textChange.getCurrentDocument(pm);
		Point pos = findBase(document);
		
		final String base = BASE_INSTRUCTION + targetFile.getProject().getName();
		TextEdit[] edits;
		// No instruction was found: a new first line is inserted, ended with the document's
		// default delimiter.
		if (pos == null) {
			edits = new TextEdit[] {
				new InsertEdit(0, base + TextUtilities.getDefaultLineDelimiter(document))
			};
		}
		else {
			// An instruction was found: its text is deleted and the new text inserted at the same
			// offset, which keeps the original line delimiter.
			edits = new TextEdit[] {
				new DeleteEdit(pos.getX(), pos.getY()),
				new InsertEdit(pos.getX(), base)
			};
		}
		
		MultiTextEdit edit = new MultiTextEdit();
		edit.addChildren(edits);
		// A change without a root edit takes this one as its root; otherwise it is added next to
		// the edits already there.
		if (textChange.getEdit() == null) {
			textChange.setEdit(edit);
		}
		else {
			textChange.addEdit(edit);
		}
		return textChange;
	}


	@Override
	protected String getChangeName() {
		return CHANGE_NAME;
	}
	
}
