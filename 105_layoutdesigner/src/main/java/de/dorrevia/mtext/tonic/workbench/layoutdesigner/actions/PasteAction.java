/*
 * Pastes layout XML from the system clipboard into the page layout that contains the current
 * selection. Both enablement and run build a PasteCommand from the clipboard's current text. Each
 * build walks up from the selected parts to the first PageLayoutModel ancestor and takes its
 * viewer and providers. It opens a new clipboard and disposes it before returning, so nothing is
 * kept between calls.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.PasteCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelPageTypeProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.Part;

import java.io.StringReader;
import java.util.List;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class PasteAction extends AbstractSelectionAction
{
	
    public PasteAction(IWorkbenchPart part)
    {
        super(part);
        // With lazy enablement, GEF works out enablement when it is queried, not on every
        // selection change, so the clipboard is read less often.
        setLazyEnablementCalculation(true);
    }
    
    @Override
	protected void init()
    {
        super.init();
        ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
        setText(Messages.getString("PasteAction.Label")); //$NON-NLS-1$
        // Uses the workbench's standard paste id, so the global Paste command is handled by this
        // action.
        setId(ActionFactory.PASTE.getId());
        setHoverImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
        setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
        setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));
        setEnabled(false);
    }

    /**
     * @see org.eclipse.gef.ui.actions.SelectionAction#calculateEnabled()
     */
    protected boolean calculateEnabled()
    {
        Command cmd = createCommand();
        if (cmd == null)
            return false;
        return cmd.canExecute();
    }
    
    /**
     * The parent search is the same as in NewRegionAction; with no PageLayoutModel ancestor, the
     * clipboard is never opened.
     */
    private Command createCommand()
    {
        PageLayoutModel parent = null;
        List<Part> selectedObjects = getSelectedObjects();
        EditPartViewer partViewer = null;
    	ModelProvider modelProvider = null;
        ModelPageTypeProvider pageProvider = null;
        for (Part part : selectedObjects)
        {
        	Part p = part;
            while (p != null) 
            {
                BasicModel model = p.getTypedModel();
                if (model instanceof PageLayoutModel)
                {
                	parent = (PageLayoutModel)model;
                	partViewer = p.getViewer();
                	modelProvider = p.getModelProvider();
                	pageProvider = p.getPageProvider();
                	break;
                }
                p = p.getParent();
            }
            if (parent != null)
            	break;
        }
        if (parent == null)
            return null;
        
        Command result = null;
        // The finally block disposes the clipboard even if reading it or building the PasteCommand
        // throws.
        Clipboard clipboard = new Clipboard(null);
        try
        {
            TransferData[] dataTypes = clipboard.getAvailableTypes();
            TextTransfer plainTextTransfer = TextTransfer.getInstance();
            for (TransferData transferData : dataTypes)
            {
                if (plainTextTransfer.isSupportedType(transferData))
                {
                    // Contents are requested by transfer type, not by the matched TransferData, so
                    // every plain-text entry yields the same text.
                    String xmlData = (String)clipboard.getContents(plainTextTransfer);
                    // A plain substring test: text containing "<PageLayout" qualifies, any other
                    // text is skipped, and the result stays null, which disables the action.
                    if (xmlData != null && xmlData.contains("<PageLayout")) //$NON-NLS-1$
                    {
                        result = new PasteCommand(partViewer, modelProvider, pageProvider, parent, new StringReader(xmlData));
                        break;
                    }
                }
            }
        }
        finally
        {
            clipboard.dispose();
        }
        return result;
    }
    
    public void run()
    {
        Command command = createCommand();
        // The command is rebuilt and checked again because the clipboard may have changed since
        // enablement was computed.
        if (command != null && command.canExecute())
            execute(command);
    }

}
