/*
 * Wraps one script text with the contributor that owns it and an id that makes each part/property
 * combination unique. The id's string form joins its non-null pieces. A plain id gives the path
 * with an optional parameter name, then the postfix. An element id gives a script id built from
 * the superior element's identifiable tree position, parameter name, index and URI owner, then the
 * path and postfix. setScript stores the text and hands the change to the contributor, while
 * setScriptValue only stores it. Processing and the edit check are also forwarded to the
 * contributor.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.ScriptIdGenerator;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.TonicDOMUtils;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

public class ScriptContribution<C extends ScriptContributor> {
    
    /**
     * Interface implemented by the Id of a contribution. The id is needed to make a part/property combination 
     * uniquely identifiable.
     */
    public static interface IScriptContributionId {
        
        /**
         * Appends the arguments in order without separators and skips nulls, so ("a", null, "b")
         * gives "ab" and no arguments give an empty string.
         */
        public static String createPropertyId(String ... args) {
            StringBuilder result = new StringBuilder();
            for (String arg : args) {
                if (arg != null)
                    result.append(arg);
            }
            return result.toString();
        }

        public ScriptIdPostfix getScriptIdPostfix();
        
        public String getPath();
        
        public String getTreePosition();
        
        public Element getSuperiorElement();

        public String toString();
    }
    
    /**
     * Id built from a path, an optional parameter name and a script id postfix.
     */
    public static class ScriptContributionId implements IScriptContributionId {
        
        /**
         * The path is joined with the optional parameter name through ScriptIdGenerator when the
         * id string is built.
         */
        private String mPath;
        private String mParamName;
        private ScriptIdPostfix mScriptIdPostfix;
        
        public ScriptContributionId(String path, ScriptIdPostfix scriptIdPostfix) {
           this(path, null, scriptIdPostfix); 
        }
        
        public ScriptContributionId(String path, String paramName, ScriptIdPostfix scriptIdPostfix) {
            mPath = path;
            mParamName = paramName;
            mScriptIdPostfix = scriptIdPostfix;
        }

        @Override
        public ScriptIdPostfix getScriptIdPostfix() {
            return mScriptIdPostfix;
        }
        
        @Override
        public String getPath() {
            return mPath;
        }
        
        /**
         * A plain id has no element, so tree position and superior element are null;
         * ElementScriptContributionId overrides both.
         */
        @Override
        public String getTreePosition() {
            return null;
        }
        
        @Override
        public Element getSuperiorElement() {
            return null;
        }

        @Override
        public String toString() {
            // The multiple index is passed as null, so a plain id never carries an index.
            String path = getPathWithParam(mPath, mParamName, null);
            // The postfix must be non-null, otherwise building the id string throws a
            // NullPointerException.
            return IScriptContributionId.createPropertyId(path, mScriptIdPostfix.toString());
        }

        public static String getPathWithParam(String path, String param, Integer paramMultipleIndex) {
            return ScriptIdGenerator.genScriptIdWithParam(path, param, paramMultipleIndex); 
        }

        public String getParamName() {
            return mParamName;
        }
    }
    
    /**
     * Id that additionally contains the tree position of a superior element.
     */
    public static class ElementScriptContributionId extends ScriptContributionId {
        
        private Element mSuperiorElement;
        /**
         * Optional index passed to genScriptId; the shorter constructors leave it null.
         */
        private Integer mIndex;
        
        public ElementScriptContributionId(Element superiorElement, String path, ScriptIdPostfix scriptIdPostfix) {
            this(superiorElement, path, null, null, scriptIdPostfix);
        }

        public ElementScriptContributionId(Element superiorElement, String path, String paramName, ScriptIdPostfix scriptIdPostfix) {
            this(superiorElement, path, paramName, null, scriptIdPostfix);
        }

        public ElementScriptContributionId(Element superiorElement, String path, String paramName, Integer index, ScriptIdPostfix scriptIdPostfix) {
            super(path, paramName, scriptIdPostfix);
            mSuperiorElement = superiorElement;
            mIndex = index;
        }
        
        @Override
        public String getTreePosition() {
            // Without a superior element there is no position, and toString then passes a null
            // position to genScriptId.
            if (mSuperiorElement != null) {
                // The owning part reference is looked up first so the position is computed
                // relative to it.
                PartRef partRefOwner = TonicDOMUtils.getPartRefOwner(mSuperiorElement);
                return TreePosition.getIdentifiablePosition(mSuperiorElement, partRefOwner, true);
            }
            else {
                return null;
            }
        }

        @Override
        public Element getSuperiorElement() {
            return mSuperiorElement;
        }

        @Override
        public String toString() {
            String paramName = getParamName();
            String path = getPath();
            String scriptIdPostfixString = getScriptIdPostfix().toString();
            String treePosition = getTreePosition();
            String uriOwner = TonicDOMUtils.getUriOwner(mSuperiorElement);
            // Unlike the plain id, the path is not merged with the parameter name here; the
            // parameter name and index go into the element part instead.
            String elementPath = ScriptIdGenerator.genScriptId(treePosition, paramName, mIndex, null, uriOwner);
            // The result is element path, then path, then postfix, concatenated with nulls
            // skipped.
            String result = IScriptContributionId.createPropertyId(elementPath, path, scriptIdPostfixString);
            return result;
        }
    }
    
    private final C mContributor;
    private final IScriptContributionId mID;
    
    /**
     * Only the script text changes after construction; contributor and id are final.
     */
    private String mScript;
    private String mParameterName;
    
    public ScriptContribution(final C contributor, final IScriptContributionId iD, final String script) {
        this(contributor, iD, script, null);
    }

    public ScriptContribution(final C contributor, final IScriptContributionId iD, final String script, final String parameterName) {
        mContributor = contributor;
        mID = iD;
        mScript = script;
        mParameterName = parameterName;
    }

    /**
     * Recomputed on every call, so for element ids it reflects the element's position at call
     * time. ScriptContributorManager uses this string as the key for dropping duplicates.
     */
    public String getID() {
        return mID.toString();
    }
    
    public String getScript() {
        return mScript;
    }
    
    /**
     * The text is stored before applyChanges runs, so the contributor can read it through
     * getScript. The value applyChanges returns is passed back, and if it throws, the new text
     * stays stored.
     */
    public Object setScript(final String value) throws OperationFailedException {
        mScript = value;
        return mContributor.applyChanges(this);
    }
    
    /**
     * Updates the local text only; the contributor is not told.
     */
    public void setScriptValue(final String value) {
        mScript = value;
    }
    
    public C getContributor() {
        return mContributor;
    }
    
    public String getRef() {
        // Only element contributors have a reference; any other contributor yields null.
        if (mContributor instanceof ElementScriptContributor) {
            return ((ElementScriptContributor) mContributor).getRef();
        }
        else {
            return null;
        }
    }
    
    public String getParameterName() {
        return mParameterName;
    }
    
    public void processContribution(final ContentDesignerController contentDesignerController, final String jsNewContent) throws OperationFailedException {
        mContributor.process(this, contentDesignerController, jsNewContent);
    }

    public IScriptContributionId getScriptContributionId() {
        return mID;
    }

    public boolean canBeEdited() {
        return mContributor.canBeEdited();
    }
}
