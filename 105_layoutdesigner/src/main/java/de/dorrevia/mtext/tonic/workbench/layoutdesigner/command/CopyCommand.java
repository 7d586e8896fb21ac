/*
 * Copies the selected models to the system clipboard as XML text. The selection is turned into a
 * page layout document when the command is built, so later changes to the models are not copied.
 * Redo serializes that document and replaces the clipboard contents, while undo has no effect on
 * the clipboard.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.command;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.SerializationHelper;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelFactory;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;

import javax.xml.stream.XMLStreamException;

import org.eclipse.gef.commands.Command;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;

public class CopyCommand extends Command
{
	private final PageLayout mDom;

	private final boolean mUndoable;

	public CopyCommand(Collection<BasicModel> selection, boolean undoable)
	{
		ModelFactory f = new ModelFactory();
		// An empty selection leaves the document null, which makes canExecute return false.
		this.mDom = selection.isEmpty() ? null : f.createDOM(selection);
		this.mUndoable = undoable;
	}

	@Override
	public boolean canExecute()
	{
		if(mDom != null)
			return true;
		
		return false;
	}

	@Override
	public boolean canUndo()
	{
		// Undo support is decided by the caller, even though undo itself does nothing.
		return mUndoable;
	}
	
	public void execute()
	{
		redo();
	}

	public void redo()
	{
		CharArrayWriter xml = new CharArrayWriter();

		try
		{
			SerializationHelper.serializeDom(mDom, xml);
		}
		catch (IOException | XMLStreamException | SerializationException e)
		{
			// If serialization fails, an error is reported and the clipboard is left as it was.
			CommonPlugin.errorMessage(getClass(),
					"Copy to clipboard failed",
					MessageFormat.format(
							Messages.getString("CopyCommand.Error"),
							e.getLocalizedMessage()));
			return;
		}
		Clipboard clipboard = new Clipboard(null);
		TextTransfer textTransfer = TextTransfer.getInstance();
		clipboard.setContents(new String[] {xml.toString()},
				new Transfer[] {textTransfer});
		// The clipboard is disposed right after setting its contents, so each redo opens and
		// releases its own instance.
		clipboard.dispose();
	}

	public void undo()
	{
		
	}
}
