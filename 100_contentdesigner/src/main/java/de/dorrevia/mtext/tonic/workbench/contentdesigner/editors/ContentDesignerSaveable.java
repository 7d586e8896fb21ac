/*
 * Presents a ContentDesignerSaveableBuffer to the workbench as a Saveable of one ISaveablesSource,
 * passing name, tooltip, dirty state, saving and save listeners through to the buffer. connect and
 * disconnect keep a reference count for each instance and connect the source to the buffer on
 * every call. They send open and close lifecycle events to the listener only at the first and the
 * last connection. Equality and hashing go through the IDocument adapter, which getAdapter takes
 * from the buffer or else from the source, its document provider or its text editor.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.resource.DocumentName;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.ISaveablesLifecycleListener;
import org.eclipse.ui.ISaveablesSource;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.SaveablesLifecycleEvent;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class ContentDesignerSaveable extends Saveable {
	private final ContentDesignerSaveableBuffer mSaveableBuffer;
	private final ISaveablesSource mSource;
	/**
	 * Counts connect calls not yet matched by a disconnect; isShared and isConnected read it.
	 */
	private int mReferenceCountOfSource = 0;

	public ContentDesignerSaveable(ContentDesignerSaveableBuffer pSaveableBuffer, ISaveablesSource pSource) {
		mSaveableBuffer = pSaveableBuffer;
		mSource = pSource;
	}

	public ISaveablesSource getSource() {
		return mSource;
	}

	protected void add(ISaveablesLifecycleListener pListener) {
		pListener.handleLifecycleEvent(new SaveablesLifecycleEvent(mSource, SaveablesLifecycleEvent.POST_OPEN,
				new Saveable[] { this }, false));
	}

	/**
	 * Sends PRE_CLOSE and, unless a listener vetoed it, POST_CLOSE. The result tells whether the
	 * close went through.
	 */
	protected boolean remove(ISaveablesLifecycleListener pListener) {
		SaveablesLifecycleEvent event = new SaveablesLifecycleEvent(mSource, SaveablesLifecycleEvent.PRE_CLOSE,
				new Saveable[] { this }, false);
		pListener.handleLifecycleEvent(event);
		if (!event.isVeto()) {
			pListener.handleLifecycleEvent(new SaveablesLifecycleEvent(mSource, SaveablesLifecycleEvent.POST_CLOSE,
					new Saveable[] { this }, false));
			return true;
		} else {
			return false;
		}
	}

	// The open event is fired only for the first connection of the source.
	public synchronized void connect(ISaveablesLifecycleListener pListener, boolean pFireSignal) {
		mReferenceCountOfSource += 1;
		// The buffer is connected on every call, not only the first, so each connect must be
		// paired with a disconnect.
		mSaveableBuffer.connect(mSource, pListener, false);
		if ( mReferenceCountOfSource == 1 && pFireSignal ) {
			add( pListener );
		}
	}

	// The close events are fired only when the last connection of the source is released.
	public synchronized void disconnect(ISaveablesLifecycleListener pListener, boolean pFireSignal) {
		// The count drops before the check, so only the call that takes it from 1 to 0 fires the
		// close events, and they go out before the buffer is disconnected. The result of remove is
		// not used here, so the buffer is disconnected even after a veto.
		mReferenceCountOfSource -= 1;
		if ( mReferenceCountOfSource == 0 && pFireSignal ) {
			remove( pListener );
		}
		mSaveableBuffer.disconnect(mSource, pListener, false);
	}
	
	public boolean isShared() {
		return (mReferenceCountOfSource > 1) ? true : false;
	}
	
	public boolean isConnected() {
		return (mReferenceCountOfSource > 0) ? true : false;
	}

	public void addSaveListener( ContentDesignerSaveableBuffer.SaveListener pSaveListener ) {
		mSaveableBuffer.addSaveListener(pSaveListener);
	}

	public boolean removeSaveListener( ContentDesignerSaveableBuffer.SaveListener pSaveListener ) {
		return mSaveableBuffer.removeSaveListener(pSaveListener);
	}

	public ContentDesignerSaveableBuffer getBuffer() {
		return mSaveableBuffer;
	}

	public DocumentName getDocumentName() {
		return mSaveableBuffer.getDocumentName();
	}

	public String getName() {
		return mSaveableBuffer.getName();
	}

	public String getToolTipText() {
		return mSaveableBuffer.getToolTipText();
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public void doSave(IProgressMonitor monitor) throws CoreException {
		mSaveableBuffer.doSave(monitor);
	}

	public boolean isDirty() {
		return mSaveableBuffer.isDirty();
	}

	/**
	 * Hash code and equals both rely on the IDocument adapter. Saveables over the same document
	 * are equal whatever their source, and a saveable without a document is equal only to
	 * itself.
	 */
	public int hashCode() {
		Object value = getAdapter(IDocument.class);
		// With no document the hash is 0, which matches equals treating such saveables as equal
		// only to themselves.
		return value == null ? 0 : value.hashCode();
	}

	public boolean equals(Object pObject) {
		if (this == pObject) {
			return true;
		}
		if (pObject == null) {
			return false;
		}
		// Any Saveable can compare equal, not only this class, when both expose the same IDocument
		// adapter.
		if (!(pObject instanceof Saveable)) {
			return false;
		}
		// equals comparison of Saveable
		Object adapterDoc1 = getAdapter(IDocument.class);
		Object adapterDoc2 = ((Saveable) pObject).getAdapter(IDocument.class);
		if (adapterDoc1 == null && adapterDoc2 == null) {
			return false;
		} else if (adapterDoc1 != null && adapterDoc1.equals(adapterDoc2)) {
			return true;
		} else {
			return false;
		}
	}

	public String toString() {
		return "ContentDesignerSaveable(" + mSaveableBuffer.toString() + ", " + mSource + ")";
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> pClass) {
		// The source itself answers ISaveablesSource, and IWorkbenchPart too when it is one. These
		// checks run before the buffer is asked, so the buffer cannot override them.
		if (ISaveablesSource.class.equals(pClass)) {
			return (T) mSource;
		}
		if (IWorkbenchPart.class.equals(pClass) && mSource instanceof IWorkbenchPart) {
			return (T) mSource;
		}
		// try to delegate the request to mSaveableBuffer first
		T adaptedObject = mSaveableBuffer.getAdapter(pClass);
		if (adaptedObject != null) {
			return (adaptedObject);
		}
		// otherwise look up the document through the source, its document provider
		// or its text editor
		if (IDocument.class.equals(pClass)) {
			IDocument document = null;
			if (mSource instanceof IAdaptable) {
				document = (IDocument) ((IAdaptable) mSource).getAdapter(IDocument.class);
				if (document == null) {
					IDocumentProvider documentProvider = (IDocumentProvider) ((IAdaptable) mSource)
							.getAdapter(IDocumentProvider.class);
					if (documentProvider == null) {
						ITextEditor textEditor = (ITextEditor) ((IAdaptable) mSource).getAdapter(ITextEditor.class);
						if (textEditor != null) {
							documentProvider = textEditor.getDocumentProvider();
						}
					}
					if (documentProvider != null) {
						// The provider is asked for the document at the buffer's location, so the
						// lookup only succeeds for a location the provider knows.
						document = documentProvider.getDocument(mSaveableBuffer.getLocation());
					}
				}
			}
			if (document != null) {
				return ((T) document);
			}
		}
		// Any class not resolved above falls back to the default adaptation of Saveable.
		return super.getAdapter(pClass);
	}
}
