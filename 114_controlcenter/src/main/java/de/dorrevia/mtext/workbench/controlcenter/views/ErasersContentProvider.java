/*
 * Supplies both the rows and the cell texts and icons for a table of erasers. getElements asks the
 * viewer input, when it is an activation server, for its erasers, but only while the provider
 * reports a current server. Communication and closed-instance failures are passed to the provider
 * and yield an empty array. getColumnText fills three columns: name, localized last-run state and
 * next scheduled time. The Messages instance created in the constructor serves the column icon and
 * is disposed with the provider.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.eraser.core.Eraser;
import de.dorrevia.mtext.eraser.core.EraserState;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

/**
 * Implementation of the content provider for the erasers view.
 */
public class ErasersContentProvider implements
		IStructuredContentProvider, ITableLabelProvider {

	/**
	 * Manages a set of Message objects.
	 */
	private Messages mMessages;

	/**
	 * Used to access the active MTextActivationServer.
	 */
	private IActivationServerProvider mServerProvider;

	/**
	 * The provider argument may be null; isConnected then reports false and the table gets no
	 * rows.
	 */
	public ErasersContentProvider(IActivationServerProvider activationServerProvider) {
		mServerProvider = activationServerProvider;
		mMessages = new Messages();
	}

	public void dispose() {
		mMessages.dispose();
	}

	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
	}

	public void addListener(ILabelProviderListener listener) {
	}

	public boolean isLabelProperty(Object element, String property) {

		// Returning false tells the viewer that no property change requires a label update.
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

	public Image getColumnImage(Object element, int columnIndex) {
		// Only the first column shows the eraser icon; other columns get no image.
		return (columnIndex == 0) ? mMessages
				.getImage(Messages.getString("ErasersView.ERASER_ICON")) //$NON-NLS-1$
				: null;
	}

	public String getColumnText(Object element, int columnIndex) {

		// Non-eraser elements, and column indexes other than 0 to 2, fall through to the empty
		// string.
		if (element instanceof Eraser) {
			switch (columnIndex) {
			case 0:
				return ((Eraser) element).getName();
			case 1:
				return getEraserStateName(((Eraser) element).getLastRunState());
			case 2:
				Date next = ((Eraser) element).getNextScheduledAt();
				// A null next date shows "-"; otherwise the date and time are formatted in medium
				// style for the default locale.
				return next == null ? "-" : DateFormat //$NON-NLS-1$
				.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(next);
			}
		}
		return ""; //$NON-NLS-1$
	}

	private String getEraserStateName(EraserState state) {
		// Each known state maps to its own message key; any other constant yields an empty label.
		switch (state) {
		case NEW:
			return Messages.getString("EraserState.NEW"); //$NON-NLS-1$
		case WAITING:
			return Messages.getString("EraserState.WAITING"); //$NON-NLS-1$
		case INPROGRESS:
			return Messages.getString("EraserState.INPROGRESS"); //$NON-NLS-1$
		case FINISHED:
			return Messages.getString("EraserState.FINISHED"); //$NON-NLS-1$
		case FAILED:
			return Messages.getString("EraserState.FAILED"); //$NON-NLS-1$
		default:
			return ""; //$NON-NLS-1$
		}
	}

	public Object[] getElements(Object inputElement) {
		// The erasers come from the input object itself; the provider's server only decides
		// whether anything is shown at all.
		if (isConnected() && inputElement instanceof MTextActivationServer) {
			MTextActivationServer activationServer = (MTextActivationServer) inputElement;
			try {
				return activationServer.getErasers().toArray();
			} catch (MTextCommunicationException e) {
				// After the error is reported, execution falls through to the empty array, so the
				// table clears instead of failing.
				mServerProvider.handleCommunicationError(e);
			} catch (MTextInstanceClosedException e) {
				mServerProvider.handleCommunicationError(e);
			}
		}
		return new Object[0];
	}

	private boolean isConnected() {
		// Connected means both the provider and its current server are non-null.
		if (mServerProvider != null && mServerProvider.getMTextActivationServer() != null) {
			return true;
		}
		return false;
	}
}
