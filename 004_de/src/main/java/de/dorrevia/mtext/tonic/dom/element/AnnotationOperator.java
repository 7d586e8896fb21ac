/*
 * Builds the operations that create, reply to, delete, edit, complete and reopen annotation
 * threads in a document. Each instance keeps one document, a caret position and an optional text
 * selection, and every method reads that state. A caret or selection first becomes annotatable
 * elements: Spans, or the outermost extension part ref that encloses them. The parent parts of
 * those elements must allow annotating for the user's roles. Plain text selections are split at
 * their edges, and then a start marker holding the first message and an end marker with the same
 * generated id are added. Author data comes from the UserInformation in ContextRegistry.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.annotations.AddMessageOperation;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotatedElement;
import de.dorrevia.mtext.tonic.dom.annotations.Annotation;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationEnd;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationMessagePosition;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationStart;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationType;
import de.dorrevia.mtext.tonic.dom.annotations.Annotations;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationsVisitor;
import de.dorrevia.mtext.tonic.dom.annotations.Message;
import de.dorrevia.mtext.tonic.dom.annotations.MessagesHolder;
import de.dorrevia.mtext.tonic.dom.annotations.Replies;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.UUID;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Provides operations for managing annotations.
 */
public class AnnotationOperator
{
    /**
     * Document against which every position is resolved and every split or marker operation is
     * executed.
     */
    private final Document mDocument;
    /**
     * Caret position, used as the sync position of the complex operations; deleteMessage requires
     * it to resolve to the AnnotatedElement that carries the thread.
     */
    private final TreePosition mPosition;
    /**
     * Null means caret-only mode, and getElements then works from mPosition alone.
     */
    private final TextSelection mSelection;

    public AnnotationOperator(Document document, TreePosition position, TextSelection selection)
    {
        this.mDocument = document;
        this.mPosition = position;
        this.mSelection = selection;
    }

    /**
     * Creates operations for adding a new annotation at the current caret position.
     * @param message initial text of annotation
     * @return operation
     */
    public Operation create(String message, AnnotationType type)
        throws OperationFailedException
    {
        // An empty message yields null rather than an operation, so callers must expect null here.
        if (Utils.isEmpty(message))
        {
            return null;
        }

        // A non-null result is never empty: it holds one element, or two distinct Spans, so the
        // get calls below cannot go out of range.
        List<AnnotatedElement> elements = getElements();

        if (elements==null)
        {
            throw new OperationFailedException(DOMMessagesService.Instance.get().annotationInsertion_IllegalSelection());
        }

        // With a single element, first and last are the same object, so the start and end markers
        // land on the same element.
        AnnotatedElement first = elements.get(0);
        AnnotatedElement last = elements.get(elements.size()-1);

        if (!canBeAnnotated(first, last))
        {
            throw new OperationFailedException(DOMMessagesService.Instance.get().annotationInsertion_AccessDenied());
        }

        ComplexOperation operation = null;

        // At a caret, or when the start is a part ref substituted by checkModel, no text is split
        // and the operation syncs to the caret.
        if (mSelection==null || !(first instanceof Span))
        {
            operation = new ComplexOperation(false, mPosition, mPosition);
        }
        else if (mSelection.isTableSelection(mDocument))
        {
            operation = new ComplexOperation(false, mSelection, mSelection);
            // unchanged first / last
        }
        else
        {
            operation = new ComplexOperation(false, mSelection, mSelection);

            // The split result is used only if it exists and its unwind is non-null; otherwise the
            // original first and last spans stay the targets.
            ComplexOperation splitOperation = splitText(mSelection);
            if (splitOperation!=null && splitOperation.unwind()!=null)
            {
                // Executing the still-empty complex operation first makes isExecuted true, so
                // addOperation applies the start and end markers at once to the spans produced by
                // the split; in the other branches the markers are only collected.
                operation.execute(mDocument);
                operation.addOperation(splitOperation);

                // After splitting, the selection boundaries point at the new spans, so first and
                // last are resolved again from them.
                TextSelection selection = splitOperation.getTextSelection();
                first = (AnnotatedElement)selection.getStartPosition().resolve(mDocument);
                last = (AnnotatedElement)selection.getEndPosition().resolve(mDocument);
            }
        }

        // Both markers share one fresh id, and deleteAnnotation later uses that id to find the
        // partner marker.
        String annotationId = UUID.uuid();
        addOperation(operation, createAnnotationStart(first, message, type, annotationId));
        addOperation(operation, createAnnotationEnd(last, annotationId));

        return operation;
    }

    /**
     * Checks if the parent parts of the given elements allow annotating for the current user roles.
     *
     * @param first first element
     * @param last last element
     * @return true if both elements may be annotated
     */
    public boolean canBeAnnotated(Element first, Element last)
    {
        // A missing role context is treated as no roles, so parts that demand a role refuse
        // annotating.
        String[] roles = UserRolesContext.getUserRolesFromContext();

        if (roles==null)
        {
            roles = UserRolesContext.EMPTY;
        }

        // Only the parent parts of the two boundary elements are checked; an element without a
        // parent part passes.
        Part part = ElementFinder.getParentPart(first);

        if (part!=null)
        {
            if (!part.isAllowed(roles, PartOperation.ANNOTATE))
            {
                return false;
            }
        }

        part = ElementFinder.getParentPart(last);

        if (part!=null)
        {
            if (!part.isAllowed(roles, PartOperation.ANNOTATE))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Splits the text at the boundaries of the selection.
     *
     * @param selection selection
     * @return null if selection is invalid
     */
    private ComplexOperation splitText(TextSelection selection)
        throws OperationFailedException
    {
        // splitting is allowed regardless of the current user roles

        ContextRegistry.getInstance()
                .push(UserRolesContext.class, new UserRolesContext(new String[]{"_ALLOW_ALL_ROLE_"}));

        // The allow-all role context is pushed before the try and popped in finally, so it is
        // removed even when splitting throws.
        try
        {
            ElementInsertOperator operator = new ElementInsertOperator(selection.getStartPosition(), mDocument);
            return operator.splitText(selection);
        }
        finally
        {
            ContextRegistry.getInstance().pop(UserRolesContext.class);
        }
    }

    private Operation createAnnotationStart(AnnotatedElement element, String message, AnnotationType type, String annotationId)
        throws OperationFailedException
    {
        // createMessage runs while the marker is built, so missing user information makes create
        // fail before any marker is added.
        AnnotationStart annotation = new AnnotationStart.Builder().setId(annotationId)
                .setType(type).addMessage(createMessage(message)).build();

        // The marker is added through the element's own annotations container, at a position that
        // points at the element itself.
        return element.ensureAnnotations().addAnnotation(annotation, new TreePosition(element));
    }

    private Operation createAnnotationEnd(AnnotatedElement element, String annotationId)
    {
        AnnotationEnd annotation = new AnnotationEnd.Builder().setId(annotationId).build();

        return element.ensureAnnotations().addAnnotation(annotation, new TreePosition(element));
    }

    private Message createMessage(String message)
        throws OperationFailedException
    {
        // A message needs UserInformation with a non-empty guid, and its author name falls back
        // from presentationName to first and last name, then to the guid.
        UserInformation userInfo = ContextRegistry.getInstance().get(UserInformation.class);

        if (userInfo!=null)
        {
            try
            {
                // A UserLoadPendingException from this call is swallowed, so user data that is
                // still loading ends in the same failure as absent data.
                DataWithDefinition data = userInfo.getCurrentUserDataWithDefinition();

                if (data!=null)
                {
                    String guid = getStringValue(data, "guid");

                    if (guid!=null)
                    {
                        String name = getFullName(data);
                        if (name==null)
                        {
                            // Example: data with only a guid and no name fields gives an author
                            // name equal to that guid.
                            name = guid;
                        }

                        return new Message.Builder()
                                .setText(message)
                                .setAuthorId(guid)
                                .setAuthorName(name)
                                .setDate(new Date())
                                .build();
                    }
                }

            }
            catch (UserLoadPendingException e)
            {
                // ignore
            }

        }

        // Reached when there is no UserInformation, no current user data, no guid, or the data is
        // still loading.
        throw new OperationFailedException(DOMMessagesService.Instance.get().annotationInsertion_NoUserInformation());
    }

    private void addOperation(ComplexOperation operation, Operation subOperation)
        throws OperationFailedException
    {
        // Once the parent has run, new children must be applied immediately; before that,
        // executing the parent later applies them.
        if (operation.isExecuted())
        {
            subOperation.execute(mDocument);
        }

        operation.addOperation(subOperation);
    }

      private String getFullName(DataWithDefinition data)
      {
          // A non-empty presentationName wins outright and the other name fields are ignored.
          String result = getStringValue(data, "presentationName");

          if (result!=null)
          {
              return result;
          }

          String value = getStringValue(data, "firstName");

          if (value!=null)
          {
              result = value;
          }

          value = getStringValue(data, "lastName");

          if (value!=null)
          {
              if (result==null)
              {
                  result =  value;
              }
              else
              {
                  // Example: firstName "Ada" and lastName "Lovelace" give "Ada Lovelace"; only one
                  // of them gives that one alone.
                  result += " " + value;
              }
          }

          return result;
      }

    /**
     * Static lookup that returns null instead of throwing when the user is unknown or the user
     * data is still loading.
     */
    public static String getCurrentUserGuid()
    {
        UserInformation userInfo = ContextRegistry.getInstance().get(UserInformation.class);

        if (userInfo!=null)
        {
            try
            {
                DataWithDefinition data = userInfo.getCurrentUserDataWithDefinition();

                if (data == null)
                {
                    return null;
                }

                return getStringValue(data, "guid");
            }
            catch (UserLoadPendingException e)
            {
                return null;
            }
        }

        return null;
    }

    private static String getStringValue(DataWithDefinition data, String nodeName)
    {
        // An empty raw value is mapped to null, so empty fields trigger the fallbacks in
        // getFullName and createMessage.
        DataNode nodeWithValue = data.getData().getChildByPath(nodeName);
        if (nodeWithValue != null && nodeWithValue.getRawValue() != null)
        {
            String name = nodeWithValue.getRawValue().toString();
            return name.length() == 0 ? null : name;
        }

        return null;
    }

    /**
     * Returns the annotatable elements at the start and end of the selection, or the element at the caret position.
     *
     * @return null if this is no annotation selection
     */
    public List<AnnotatedElement> getElements()
    {
        if (mSelection==null)
        {
            if (mPosition!=null)
            {
                // Caret mode: only an AnnotatedElement at the caret qualifies, and checkModel may
                // replace it with an enclosing part ref.
                Element element = mPosition.resolve(mDocument);
                if (element instanceof AnnotatedElement)
                {
                    return Collections.singletonList(checkModel((AnnotatedElement)element));
                }
            }

            return null;
        }
        else
        {
            // The start boundary takes the first visible span of a cell and the end boundary takes
            // the last, so a table selection covers the cells' visible text.
            AnnotatedElement first = getElementFromSelection(mSelection.getStartPosition(), true);
            if (first==null)
            {
                return null;
            }

            AnnotatedElement second = getElementFromSelection(mSelection.getEndPosition(), false);
            if (second==null)
            {
                return null;
            }

            // Both ends resolving to the same element means one element carries both markers.
            if (first==second)
            {
                return Collections.singletonList(first);
            }

            // Two distinct ends are accepted only if both are Spans; if checkModel swapped in a
            // part ref, null is returned and create throws the illegal-selection failure.
            if ((first instanceof Span) && (second instanceof Span))
            {
                List<AnnotatedElement> result = new ArrayList<AnnotatedElement>();
                result.add(first);
                result.add(second);
    
                return result;
            }
        }

        return null;
    }

    private AnnotatedElement getElementFromSelection(TreePosition position, boolean start)
    {
        Element element = position.resolve(mDocument);

        if (element instanceof Span)
        {
            return checkModel((AnnotatedElement)element);
        }

        if (element instanceof Cell)
        {
            // The array holds the visible content start at index 0 and the end at index 1; the
            // flag selects which one is used.
            TreePosition[] startEnd = ElementFinder.getVisibleContentStartEnd(element, start);

            TreePosition pos = start ? startEnd[0] : startEnd[1];
            if (pos!=null)
            {
                element = pos.resolve(mDocument);

                if (element instanceof Span)
                {
                    return checkModel((AnnotatedElement)element);
                }
            }
        }

        return null;
    }

    private AnnotatedElement checkModel(AnnotatedElement element)
    {
        // Climbs through nested extension part refs and returns the outermost one. Example: a span
        // inside ref A, which is inside ref B, returns B; with no enclosing ref the span itself is
        // returned.
        PartRef parent = ElementFinder.getExtensionParentPartRef(element.getParent());

        if (parent==null)
        {
            return element;
        }
        else
        {
            AnnotatedElement result = element;

            while (parent!=null)
            {
                result = parent;
                parent = ElementFinder.getExtensionParentPartRef(parent.getParent());
            }

            return result;
        }
    }

    /**
     * Creates an operation to add a reply to a thread.
     *
     * @param annotationStart annotation of thread
     * @param message parent of reply (root message or another reply)
     * @param replyMessage reply text
     * @return operation
     * @throws OperationFailedException
     */
    public Operation createReply(AnnotationStart annotationStart, Message message, String replyMessage)
        throws OperationFailedException
    {
        // The position is derived from the parent message, so the reply nests under whichever root
        // message or reply was passed.
        AnnotationMessagePosition position =
            AnnotationMessagePosition.create(annotationStart, message).getChildPosition(-1);

        // Building the reply throws when no current user is known, so no reply is created without
        // an author.
        Message reply = createMessage(replyMessage);

        // The false flag adds the message; deleteSingleMessage uses the same operation class with
        // true.
        return new AddMessageOperation(false, mPosition, position, reply);
    }

    /**
     * Creates an operation to delete a root message aka the corresponding annotation or an reply.
     *
     * @param annotationStart annotation of thread
     * @param message message to delete
     * @return root message -> delete complete annotation, reply -> delete reply only
     */
    public Operation deleteMessage(AnnotationStart annotationStart, Message message)
    {
        // The caret must resolve to the element holding the thread's annotations, or this cast
        // fails.
        AnnotatedElement element = (AnnotatedElement)mPosition.resolve(mDocument);

        Annotations annotations = element.getAnnotations();

        // The holder type decides the scope: a root holder may remove the whole annotation, a
        // Replies holder removes one reply, and any other holder yields null.
        MessagesHolder holder = annotations.getMessageHolder(message);

        if (holder instanceof AnnotationStart)
        {
            return deleteMessage(annotations, (AnnotationStart)holder, message);
        }

        if (holder instanceof Replies)
        {
            return deleteSingleMessage(annotationStart, message);
        }

        return null;
    }

    private Operation deleteMessage(Annotations annotations, AnnotationStart start, Message message)
    {
        // With more than one root message, only that message goes; the whole annotation is removed
        // only when its last root message is deleted.
        if (start.getMessages().size()>1)
        {
            return deleteSingleMessage(start, message);
        }
        else
        {
            return deleteAnnotation(annotations, start);
        }
    }

    private Operation deleteSingleMessage(AnnotationStart annotationStart, Message message)
    {
        AnnotationMessagePosition messagePosition = AnnotationMessagePosition.create(annotationStart, message);

        return new AddMessageOperation(true, mPosition, messagePosition, message);
    }

    private Operation deleteAnnotation(Annotations annotations, AnnotationStart annotationStart)
    {
        // Collects this element's markers that carry the thread's id.
        List<Annotation> annotationItems =
            annotations.getAnnotations().stream().filter(item -> item.getId().equals(annotationStart.getId()))
            .collect(Collectors.toList());

        // A single match means the end marker sits on a different element, so the document is
        // searched for it.
        if (annotationItems.size()==1)
        {
            return deleteMultipleElementAnnotation(annotations, annotationStart);
        }

        // Start and end on the same element, as after a caret annotation, are both removed in one
        // complex operation.
        if (!annotationItems.isEmpty())
        {
            ComplexOperation result = new ComplexOperation(false, mPosition, mPosition);

            for (Annotation item : annotationItems)
            {
                result.addOperation(annotations.deleteAnnotation(item, mPosition, mDocument.getRoot()));
            }

            return result;
        }

        return null;
    }

    private Operation deleteMultipleElementAnnotation(Annotations annotations, AnnotationStart annotationStart)
    {
        ComplexOperation result = new ComplexOperation(false, mPosition, mPosition);
        result.addOperation(annotations.deleteAnnotation(annotationStart, mPosition, mDocument.getRoot()));

        // Scans every annotated element for a marker with the same id other than the start itself,
        // and stops at the first hit; if none is found, only the start is removed.
        List<AnnotatedElement> annotatedElements = AnnotationsVisitor.findAnnotatedElements(mDocument);
        AnnotatedElement foundElement = null;
        Annotation foundAnnotation = null;

        for (AnnotatedElement item : annotatedElements)
        {
            foundAnnotation = item.getAnnotations().getAnnotations().stream()
                    .filter(child -> child!=annotationStart && child.getId().equals(annotationStart.getId()))
                    .findFirst().orElse(null);

            if (foundAnnotation!=null)
            {
                foundElement = item;
                break;
            }
        }

        if (foundElement!=null)
        {
            // The partner is deleted at its own element's position, not at the caret.
            result.addOperation(foundElement.getAnnotations().deleteAnnotation(foundAnnotation,
                new TreePosition(foundElement), mDocument.getRoot()));
        }

        return result;
    }

    /**
     * Creates an operation to edit the text of a root message or reply.
     * @param root annotation start
     *@param message message to edit
     * @param text new text
     * @return operation
     */
    public Operation editMessage(AnnotationStart root, Message message, String text)
    {
        // Editing needs no user lookup; the message builds its own operation at the caret.
        return message.editText(mPosition, root, text);
    }

    public Operation completeMessage(AnnotationStart root, Message message)
        throws OperationFailedException
    {
        // create message to get current user
        Message tmp = createMessage("");

        // A throwaway message built with empty text supplies only the current user's id, name and
        // date, so completing fails when no user is known.
        return message.complete(mPosition, root, tmp.getAuthorId(), tmp.getAuthorName(),
            tmp.getDate(), mDocument.getRoot());
    }

    public Operation reopenMessage(AnnotationStart root, Message message)
    {
        // Reopening needs no user information, unlike completing.
        return message.reopen(mPosition, root, mDocument.getRoot());
    }
}
