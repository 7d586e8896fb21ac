package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.debug.TonicSourceLookupParticipant;
import de.dorrevia.mtext.util.debug.Debug;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.internal.ui.DynamicInstructionPointerAnnotation;
import org.eclipse.debug.internal.ui.InstructionPointerAnnotation;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModelEvent;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.jface.text.source.IAnnotationModelListenerExtension;
import org.eclipse.wst.jsdt.debug.internal.core.model.JavaScriptStackFrame;
import org.eclipse.wst.jsdt.internal.ui.javaeditor.JavaMarkerAnnotation;

/**
 * Listens to the annotation model of the script editor and moves
 * JavaScript marker and instruction pointer annotations to the
 * matching line of their script.
 */
final class TonicAnnotationModelListener
    implements IAnnotationModelListener, IAnnotationModelListenerExtension
{
    /**
     * Boolean to indicate if we are already inside the modelChanged method.
     * Without this indicator we will get stuck in an infinite loop!
     */
    private boolean mUpdating = false;
    /**
     * Lines are resolved in this document; setDocument must run before any JavaScript annotation
     * arrives.
     */
    private IDocument mDocument;
    private ContentDesignerScriptsEditor mContentDesignerScriptsEditor;
    /**
     * Annotations that were already moved to their script line.
     */
    private final Set<Annotation> mShifted = new HashSet<Annotation>();

    /**
     * Creates a listener for the given scripts editor.
     */
    public TonicAnnotationModelListener(ContentDesignerScriptsEditor _contentDesignerScriptsEditor)
    {
        mContentDesignerScriptsEditor = _contentDesignerScriptsEditor;
    }

    /**
     * Not used; changes are handled in {@link #modelChanged(AnnotationModelEvent)}.
     */
    @Override
    public void modelChanged(IAnnotationModel _model)
    {}

    /**
     * Called when annotations of the model change.
     * 
     * @param _event The model event, that occured.
     */
    @Override
    public void modelChanged(AnnotationModelEvent _event)
    {
        if (mUpdating)
        {
            // do not update if we are already updating. This would lead to a loop.
            return;
        }

        HashMap<Annotation, Position> annotations = new HashMap<Annotation, Position>();
        IAnnotationModel annotationModel = _event.getAnnotationModel();
        // A world change reports no added or changed annotations, so every annotation in the model
        // is re-examined; the set holds each one once.
        if (_event.isWorldChange())
        {
            Iterator<Annotation> annotationIterator = annotationModel.getAnnotationIterator();
            Set<Annotation> all = new HashSet<Annotation>();
            while (annotationIterator.hasNext())
            {
                Annotation annotation = annotationIterator.next();
                all.add(annotation);
            }
            mShifted.retainAll(all);
            gatherAnnotationUpdates(_event, annotations, all.toArray(new Annotation[all.size()]));

        }
        else
        {
            // Removed annotations need no new position, so only added and changed ones are
            // gathered.
            mShifted.removeAll(Arrays.asList(_event.getRemovedAnnotations()));
            gatherAnnotationUpdates(_event, annotations, _event.getAddedAnnotations());
            gatherAnnotationUpdates(_event, annotations, _event.getChangedAnnotations());
        }

        // Positions are changed only through IAnnotationModelExtension; other models are left as
        // they are.
        if (!annotations.isEmpty() && annotationModel instanceof IAnnotationModelExtension)
        {
            IAnnotationModelExtension annotationModelExtension = (IAnnotationModelExtension) annotationModel;
            try
            {
                // modifyAnnotationPosition fires modelChanged again; the flag makes that nested
                // call return at once, and finally clears it even if a change throws.
                mUpdating = true;
                for (Map.Entry<Annotation, Position> entry : annotations.entrySet())
                {
                    annotationModelExtension.modifyAnnotationPosition(entry.getKey(), entry.getValue());
                    mShifted.add(entry.getKey());
                }
            }
            finally
            {
                mUpdating = false;
            }
        }
    }

    /**
     * Reads the JavaScript stack frame of an instruction pointer annotation
     * by reflection.
     * 
     * @param _annot InstructionPointerAnnotation that points to a JavaScriptStackFrame
     * @return the stack frame, or null if it cannot be read
     */
    JavaScriptStackFrame getJavascriptStack(InstructionPointerAnnotation _annot)
    {
        try
        {
            // The field is declared on DynamicInstructionPointerAnnotation; for an annotation of
            // another subclass field.get throws IllegalArgumentException and null is returned.
            Field field = DynamicInstructionPointerAnnotation.class.getDeclaredField("fStackFrame");
            // the field is not public
            field.setAccessible(true);
            return (JavaScriptStackFrame) field.get(_annot);
        }
        catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException _ex)
        {
            return null;
        }
    }

    /**
     * Computes new positions for JavaScript marker and instruction pointer
     * annotations, shifted by the line offset of their script.
     * 
     * @param _result Receives the new positions of the annotations.
     * @param _annotations The annotations to check.
     */
    private void gatherAnnotationUpdates(AnnotationModelEvent _event,
                                         HashMap<Annotation, Position> _result,
                                         Annotation[] _annotations)
    {
        for (Annotation annot : _annotations)
        {
            if (!mShifted.contains(annot)
                && (annot instanceof JavaMarkerAnnotation || (annot instanceof InstructionPointerAnnotation)))
            {
                try
                {
                    String scriptPath = null;
                    // A TonicMarkerAnnotation carries its script path itself, so no marker or
                    // stack frame lookup is needed.
                    if (annot instanceof ContentDesignerScriptsEditor.TonicMarkerAnnotation)
                    {
                        scriptPath = ((ContentDesignerScriptsEditor.TonicMarkerAnnotation) annot).getScriptPath();
                    }
                    else
                    {
                        Object o = null;
                        if (annot instanceof JavaMarkerAnnotation)
                        {
                            o = ((JavaMarkerAnnotation) annot).getMarker();
                        }
                        else if (annot instanceof InstructionPointerAnnotation)
                        {
                            o = getJavascriptStack((InstructionPointerAnnotation) annot);
                        }
                        scriptPath = TonicSourceLookupParticipant.getScriptPath(o);
                    }
                    int scriptLineOffset = mContentDesignerScriptsEditor.getScriptLineOffset(scriptPath);
                    // A negative offset means the script is not placed in this editor; its
                    // annotation keeps its position.
                    if (scriptLineOffset >= 0)
                    {
                        Position position = _event.getAnnotationModel().getPosition(annot);
                        try
                        {
                            int origLine = mDocument.getLineOfOffset(position.getOffset());
                            // Shifts the annotation by the script's start line plus one: offset 10
                            // and annotation line 3 give document line 14, and the new position
                            // spans that whole line.
                            IRegion line = mDocument.getLineInformation(scriptLineOffset + origLine + 1);
                            int charstart = line.getOffset();
                            int lineLength = line.getLength();
                            position = new Position(charstart, lineLength);
                            _result.put(annot, position);
                        }
                        catch (BadLocationException _ble)
                        {
                            // the line is outside the document, so delete the marker
                            if (annot instanceof JavaMarkerAnnotation)
                            {
                                ((JavaMarkerAnnotation) annot).getMarker().delete();
                            }
                        }
                    }
                }
                catch (CoreException _ce)
                {
                    // A failing annotation is reported and the loop goes on with the remaining
                    // ones.
                    Debug.reportException("Annotation update failed." , _ce);
                }
            }
        }
    }

    /**
     * Sets the document whose lines the annotation positions refer to.
     * 
     * @param _document the document
     */
    public void setDocument(IDocument _document)
    {
        mDocument = _document;
    }

}
