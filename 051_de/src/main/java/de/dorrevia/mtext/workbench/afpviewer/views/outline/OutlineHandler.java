/*
 * Defines two ways the outline view gets its tree. An implementation is first given an
 * AFPViewerInput through processMetadata, which stores what it needs, and is then asked for a
 * content provider and a label provider that read that stored state. SimpleDOM runs a metadata
 * extraction pass over the input's content stream and keeps the resulting element root. XDom
 * stores the file name, the AFP root node and the page list that the input already holds, and
 * passes them with the caller's structure error handler to its content provider.
 */
package de.dorrevia.mtext.workbench.afpviewer.views.outline;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.tools.extractmetadata.AFPExtractMetadataWorker;
import de.dorrevia.mtext.workbench.afpviewer.afp.Page;
import de.dorrevia.mtext.workbench.afpviewer.editors.AFPViewerInput;
import de.dorrevia.mtext.workbench.afpviewer.views.metadata.AFPMetadataWorkbenchHandler;
import de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom.AbstractAFPElement;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.StructureErrorHandler;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.XDomContentProvider;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.XDomLabelProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Implementations defines the objects which are needed for the outline visualization.
 */
public interface OutlineHandler {
  class SimpleDOM implements OutlineHandler {
    private AbstractAFPElement mRoot;

    @Override
    public ITreeContentProvider getContentProvider(
        final StructureErrorHandler pStructureErrorHandler) {
      // The structure error handler is not used by this variant, and mRoot is still null if
      // processMetadata has not completed.
      return new AFPElementContentProvider(mRoot);
    }

    @Override
    public void processMetadata(final AFPViewerInput pAFPViewerInput)
        throws CoreException, IOException {
      final AFPMetadataWorkbenchHandler afpMetadataWorkbenchHandler = new
          AFPMetadataWorkbenchHandler(pAFPViewerInput.getName(),
          pAFPViewerInput.getPages());
      // The stream is closed once the worker finishes or throws, and mRoot is only replaced after
      // run returns normally.
      try (final InputStream contents = pAFPViewerInput.getContents()) {
        final AFPExtractMetadataWorker worker = new AFPExtractMetadataWorker(contents,
            afpMetadataWorkbenchHandler);
        worker.run();
        mRoot = afpMetadataWorkbenchHandler.getRoot();
      }
    }

    @Override
    public IStyledLabelProvider getLabelProvider() {
      return new AFPElementLabelProvider();
    }

  }

  class XDom implements OutlineHandler {
    private String mFileName;
    private AFPObjectNode mAFPObjectNodeRoot;
    private List<Page> mPages;

    @Override
    public ITreeContentProvider getContentProvider(
        final StructureErrorHandler pStructureErrorHandler) {
      return new XDomContentProvider(mAFPObjectNodeRoot, mPages, mFileName,
          pStructureErrorHandler);
    }

    @Override
    public void processMetadata(final AFPViewerInput pAfpViewerInput)
        throws CoreException, IOException {
      // No parsing happens here; these fields only hold what the input's getters return, so the
      // content provider sees the input's existing tree.
      mFileName = pAfpViewerInput.getName();
      mAFPObjectNodeRoot = pAfpViewerInput.getAFPRootNode();
      mPages = pAfpViewerInput.getPages();
    }

    @Override
    public IStyledLabelProvider getLabelProvider() {
      return new XDomLabelProvider();
    }

    /**
     * Returns null until processMetadata has been called.
     */
    public AFPObjectNode getRootNode() {
      return mAFPObjectNodeRoot;
    }
  }

  ITreeContentProvider getContentProvider(final StructureErrorHandler pStructureErrorHandler);

  void processMetadata(final AFPViewerInput pAfpViewerInput) throws CoreException, IOException;

  IStyledLabelProvider getLabelProvider();
}
