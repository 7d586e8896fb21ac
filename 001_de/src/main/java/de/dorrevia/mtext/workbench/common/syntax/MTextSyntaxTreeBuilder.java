/*
 * Receives the parser's callbacks one command at a time and grows a tree of syntax elements under
 * a fixed model root, passing each element the source snippet of the line that produced it. The
 * caller sets that line with setCurrentLine before each parse step and can ask
 * isCurrentLineHandled afterwards whether any element took the snippet. One cursor,
 * mCurrentParent, decides where new atoms are created; container commands such as paragraphs,
 * tables, text frames, conditions, loops, cases and insertion points move it down, and their end
 * commands move it back up. Block bodies are also kept on a stack so that ELS and END can find
 * their opening block, while the graphic builder mGraf keeps its own parent stack that is pushed
 * and resynchronised along with the cursor. The model dialog element is built lazily by the first
 * dialog command, and model properties seen before it are held back and moved into it then.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.api.scripting.IDebugger;
import de.dorrevia.mtext.editor.device.BorderStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.AlignmentOption;
import de.dorrevia.mtext.editor.model.AllowedOperation;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.ApplyChangesOption;
import de.dorrevia.mtext.editor.model.BarcodeLinesParserWriter;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.ByteBuffer;
import de.dorrevia.mtext.editor.model.CaseCorrectionType;
import de.dorrevia.mtext.editor.model.CommandNewInsertPositionOption;
import de.dorrevia.mtext.editor.model.CommandParameterParser;
import de.dorrevia.mtext.editor.model.ComparisionType;
import de.dorrevia.mtext.editor.model.Condition;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.DocumentSectionProperty;
import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.Expression;
import de.dorrevia.mtext.editor.model.FontCommandOption;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FormFieldControlType;
import de.dorrevia.mtext.editor.model.GraphicsBulletData;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.ImagePropertyMap;
import de.dorrevia.mtext.editor.model.ImgEditFieldAttributes;
import de.dorrevia.mtext.editor.model.LineSpacing;
import de.dorrevia.mtext.editor.model.LinkStyle;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.editor.model.MGrafParser;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextModelSingletonType;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.editor.model.ModelErrorType;
import de.dorrevia.mtext.editor.model.NoteType;
import de.dorrevia.mtext.editor.model.OnOffType;
import de.dorrevia.mtext.editor.model.OverflowType;
import de.dorrevia.mtext.editor.model.PageFooter;
import de.dorrevia.mtext.editor.model.PageHeader;
import de.dorrevia.mtext.editor.model.PageSide;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.SpaceResolution;
import de.dorrevia.mtext.editor.model.StyleDisplayInfo;
import de.dorrevia.mtext.editor.model.SwitchCondition;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.model.TableBorderStyle;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.editor.model.Watermark;
import de.dorrevia.mtext.editor.model.WatermarkLayerType;
import de.dorrevia.mtext.editor.model.WithAlias;
import de.dorrevia.mtext.editor.model.XOnOffValue;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

/**
 * Handles the commands of an m-model reported by the
 * {@link MTextDocumentSyntaxParser} and builds the corresponding syntax
 * element tree representing the m-source code.
 */
public class MTextSyntaxTreeBuilder implements MTextDocumentSyntaxHandler {
	
	/**
	 * Class list handed to leaveParent when a MOV or text frame ends, so the cursor climbs out of
	 * the TextFrameSyntax it sits in, and out of any text frames directly above it as well.
	 */
	private static final Class[] TEXT_FRAME_CLASSES = { TextFrameSyntax.class, };
	/**
	 * Builder for graphic commands; it is given the same root as this builder and keeps its own
	 * stack of parents, which the block, preview and paragraph handlers push and resynchronise so
	 * that graphic atoms land under the same element as the cursor.
	 */
	private final MGrafSyntaxTreeBuilder mGraf;
    /**
     * Parser that turns GRF command parameters into calls on mGraf; handleGrf feeds it one command
     * at a time, so graphic atoms are created wherever mGraf's parent stack currently points.
     */
    private final MGrafParser mGrafParser;
	
	/**
	 * Snippet of the line being parsed, set by setCurrentLine before each callback and handed to
	 * every atom created for that line.
	 */
	private ISourceSnippet mCurrentLine;
	/**
	 * Fixed top of the tree; the dialog and preview elements are created directly under it, and
	 * MODEL, USES, BASE and GRF bitmap elements are attached to it whatever the cursor position.
	 */
	private final ISyntaxElement mModelRoot;
	/**
	 * Cursor under which most handlers create new atoms; container commands move it down and their
	 * end commands move it back up, so any handler that changes structure must leave it on an
	 * element that later commands can still climb from.
	 */
	private ISyntaxElement mCurrentParent;
	/**
	 * Open block bodies of IF, WHILE, FOREACH, WITH and CASE in nesting order, innermost on top;
	 * ELS, END and the case handlers pop it to find which block a command belongs to.
	 */
	private final Stack<BlockCommandSyntax> mCurrentBlock = new Stack<BlockCommandSyntax>();
	/**
	 * Open combobox, listbox or radio group field; while it is set, items, radio buttons and end
	 * markers are attached to it, and the list end and radio end handlers clear it again.
	 */
	private ISyntaxElement mCurrentImgList;
	/**
	 * Dialog element built on demand by getDialog; it is null until the first dialog command
	 * arrives and is then reused for the rest of the model, even after the cursor has left it.
	 */
	private ModelDialogSyntax mModelDialog;
	/**
	 * Barcode parser for an OCL BAR block in progress; it is null between blocks, so the next
	 * barcode line starts a fresh parser and closes the current paragraph first.
	 */
	private BarcodeLinesParserWriter mBarcodeParser;
	/**
	 * Most recent plain EOJ atom, kept so that a DSC TEXT begin that follows it can move it into
	 * the new preview element.
	 */
	private AtomEojSyntax mLastEoj;
	/**
	 * Set when getCurrentLine hands out the snippet, so the caller can tell lines that produced an
	 * element from lines that produced none.
	 */
	private boolean mCurrentLineHandled;
	/**
	 * Form field container that following form field controls join until a container end closes it
	 * and resets this field to null.
	 */
	private FormFieldContainerSyntax mCurrentFormFieldContainer;
    /**
     * Model property atoms seen while no dialog exists and no block encloses the cursor; getDialog
     * re-adds them to the dialog once it is created and then empties the list.
     */
    private final ArrayList<AtomMTextSyntax> mDelayedModelProperties = new ArrayList<AtomMTextSyntax>();
	/**
	 * Insertion point opened by handleInsertionPointStart; only the latest start is remembered,
	 * and handleInsertionPointEnd closes it and resets this field to null.
	 */
	private InsertionPointSyntax mCurrentInsertionPoint;
	/**
	 * Last CHK atom of the current line; further CHK callbacks on the same line for the same
	 * variable add their checks to it instead of creating new atoms, and setCurrentLine clears it
	 * for each new line.
	 */
	private AtomChkSyntax mLastChkSyntax;

    /**
     *
     * @param fontNameAliases Aliases for font names which are used by the model.
     */
   	public MTextSyntaxTreeBuilder(ISyntaxElement modelRoot, String localEncoding,
		Map fontNameAliases, boolean convertHexToString) {
        // The graphic builder and its parser are wired once here: the parser writes into mGraf,
        // and mGraf is given the same root as this builder.
        mGraf = new MGrafSyntaxTreeBuilder(modelRoot);
        mGrafParser = new MGrafParser(mGraf, localEncoding, fontNameAliases, convertHexToString, false);
		mModelRoot = modelRoot;
		// The cursor starts at the root, so any command that arrives before a container command is
		// attached there.
		mCurrentParent = modelRoot;
	}

	private ModelDialogSyntax getDialog() {
		// Creates the dialog element under the root on first use and moves the cursor into it, so
		// the dialog commands that follow attach inside it; later calls return the same element
		// and leave the cursor where it is.
		if (mModelDialog == null) {
			mModelDialog = new ModelDialogSyntax(mModelRoot, getSourceCode());
			mCurrentParent = mModelDialog;
            // add model commands which have been found before the real MODEL DIALOG start
            for (int i = 0; i < mDelayedModelProperties.size(); i++) {
                // The held-back property atoms are re-added to the dialog in the order in which
                // they arrived.
                mModelDialog.addChild(mDelayedModelProperties.get(i));
            }
            // Emptied so that the same atoms are not added twice; once mModelDialog is set,
            // addModelProperty stops collecting.
            mDelayedModelProperties.clear();
		}
		return mModelDialog;
	}
	
	private void leaveDialog() {
		// Moves the cursor out of the dialog, but only when it sits directly on the dialog
		// element; if any element below the dialog is current, nothing changes. Most non-dialog
		// commands call this first so they are created after the dialog rather than inside it.
		if (mModelDialog != null && mCurrentParent == mModelDialog) {
			mCurrentParent = mModelDialog.getParent();
		}
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleModelCall(de.dorrevia.mtext.resource.DocumentName,java.lang.String)
	 */
    public void handleModelCall(DocumentName modelName,
				                String parameters) {
		// A model call ends any dialog section, then records the called model together with its
		// raw parameter string wrapped as ModelParameters.
		leaveDialog();
		new AtomModelCallSyntax(mCurrentParent, getCurrentLine(), modelName,
                                new ModelParameters(parameters));
	}
	
	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleArc(java.lang.String)
	 */
	@Override
    public void handleArc(String description)
			throws MTextFormatException {
		// Like most content commands, an ARC first leaves the dialog so that its atom is created
		// beside the dialog rather than inside it.
		leaveDialog();
		new AtomArcSyntax(mCurrentParent, getCurrentLine(), description);
	}
	
	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleDescription(java.lang.String)
	 */
	@Override
    public void handleDescription(String description)
			throws MTextFormatException {
		// Created at the cursor without leaving the dialog, so a DSC line between dialog commands
		// stays inside the dialog.
		new AtomDscSyntax(mCurrentParent, getCurrentLine(), description);
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleDscTextHint(java.lang.String)
	 */
	@Override
    public void handleDscTextHint(String value) {
		// Created at the cursor as is; the hint value is stored without any parsing.
		new AtomDscTextHintSyntax(mCurrentParent, getCurrentLine(), value);
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleDscCur(de.dorrevia.mtext.editor.model.VariableName)
	 */
	@Override
    public void handleDscCur(VariableName targetVariable) throws MTextFormatException {
		// Going through getDialog creates the dialog if this is the first dialog command and moves
		// the cursor into it; otherwise the atom simply joins the existing dialog.
		new AtomDscCurSyntax(getDialog(), getCurrentLine(), targetVariable);
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleDscDpy(java.lang.String)
	 */
	@Override
    public void handleDscDpy(String description)
			throws MTextFormatException {
		// The parent comes from getModelPropertyParent: the cursor itself when a block encloses
		// it, otherwise the dialog if one exists, otherwise the cursor.
		AtomDscDpySyntax atom = new AtomDscDpySyntax(getModelPropertyParent(), getCurrentLine(), description);
        // Queued for the dialog only when neither a dialog nor an enclosing block exists yet; in
        // every other case the atom stays where it was created.
        addModelProperty(atom);
        // When a dialog already exists the atom gets the insert position SNIPPET_BOTTOM and sort
        // order 0; atoms that are queued for a later dialog do not get these settings here.
        if (mModelDialog != null) {
            atom.setInsertAt(InsertionPoint.SNIPPET_BOTTOM);
            atom.setSortOrder(0);
        }
    }

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleDscExplainMode(boolean)
	 */
	@Override
    public void handleDscExplainMode(boolean showDialogs)
			throws MTextFormatException {
		// Created at the cursor without leaving the dialog; the flag is passed on unchanged.
		new AtomDscExplainModeSyntax(mCurrentParent, getCurrentLine(), showDialogs);
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleDscForce()
	 */
	@Override
    public void handleDscForce()
			throws MTextFormatException {
		// A bare marker atom at the cursor; it carries only the snippet.
		new AtomDscForceSyntax(mCurrentParent, getCurrentLine());
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleDscGuiHide()
	 */
	@Override
    public void handleDscGuiHide() 
			throws MTextFormatException {
		// GUI hide is handled as a model property: getModelPropertyParent chooses the parent, and
		// addModelProperty queues it while no dialog and no block exist.
		addModelProperty(new AtomDscGuiHideSyntax(getModelPropertyParent(), getCurrentLine()));
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleDscGuiModelInfoColor(de.dorrevia.mtext.editor.device.Color)
	 */
	@Override
    public void handleDscGuiModelInfoColor(Color color) 
			throws MTextFormatException {
		// Same placement rules as the other model properties; the color is stored as given.
		addModelProperty(new AtomDscGuiModelInfoColorSyntax(getModelPropertyParent(), getCurrentLine(), color));
	}

    private ISyntaxElement getModelPropertyParent() {
        // Walks up from the cursor looking for any enclosing block. Inside a block the property
        // stays at the cursor, not at the block that was found; outside all blocks it goes to the
        // dialog when one exists and to the cursor otherwise.
        ISyntaxElement current = mCurrentParent;
        while (current != null) {
            if (current instanceof BlockCommandSyntax) {
                // Returns the cursor, not the block, so a property inside a nested element of the
                // block stays in that element.
                return mCurrentParent;
            }
            current = current.getParent();
        }
        // Outside all blocks: before the dialog exists the cursor is used, and addModelProperty
        // later moves the atom into the dialog.
        return (mModelDialog == null ? mCurrentParent : mModelDialog);
    }

    private void addModelProperty(AtomMTextSyntax e) {
        // The atom already has its parent from construction; here it is only remembered for the
        // later move into the dialog, and only when no dialog and no enclosing block exist.
        if (mModelDialog == null && getBlockParent() == null) {
            mDelayedModelProperties.add(e);
        }
    }

    public ISyntaxElement getBlockParent() {
        // Returns the nearest BlockCommandSyntax at or above the cursor, or null when the cursor
        // is outside every block; several handlers use a null result to decide that an atom
        // belongs in the dialog instead of at the cursor.
        ISyntaxElement current = mCurrentParent;
        while (current != null) {
            if (current instanceof BlockCommandSyntax) {
                return current;
            }
            current = current.getParent();
        }
        return null;
    }

    /*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleDscGuiModelInfoIcon(java.lang.String)
	 */
	@Override
    public void handleDscGuiModelInfoIcon(String iconName) 
			throws MTextFormatException {
		addModelProperty(new AtomDscGuiModelInfoIconSyntax(getModelPropertyParent(), getCurrentLine(), iconName));
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleDscGuiModelInfoShortcut(java.lang.String)
	 */
	@Override
    public void handleDscGuiModelInfoShortcut(String shortcut)
			throws MTextFormatException {
		addModelProperty(new AtomDscGuiModelInfoShortcutSyntax(getModelPropertyParent(), getCurrentLine(), shortcut));
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleDscGuiWrap(int)
	 */
	@Override
    public void handleDscGuiWrap(int value)
			throws MTextFormatException {
		// Leaves the dialog before adding the wrap atom, so it is not created inside the dialog
		// element.
		leaveDialog();
		new AtomDscGuiWrapSyntax(mCurrentParent, getCurrentLine(), value);
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleDscKey(java.lang.String)
	 */
	@Override
    public void handleDscKey(String key)
			throws MTextFormatException {
		// Leaves the dialog, then stores the key text at the cursor.
		leaveDialog();
		new AtomDscKeySyntax(mCurrentParent, getCurrentLine(), key);
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleDscLib(java.lang.String)
	 */
	@Override
    public void handleDscLib(String description) throws MTextFormatException {
		// Leaves the dialog, then stores the library description at the cursor.
		leaveDialog();
		new AtomDscLibSyntax(mCurrentParent, getCurrentLine(), description);
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleDscSet(de.dorrevia.mtext.editor.model.VariableName,
	 *                   java.lang.String)
	 */
	@Override
    public void handleDscSet(VariableName targetVariable,
			String value) throws MTextFormatException {
		// Outside every block the initial value belongs to the dialog, which is created if needed;
		// inside a block it stays at the cursor. The two slots that handleDscStg fills with start
		// and length are passed as null here.
		new AtomInitialFieldValueSyntax((getBlockParent() == null ? getDialog() : mCurrentParent),
                                        getCurrentLine(), targetVariable, null, null, value);
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleDscText(boolean)
	 */
	@Override
    public void handleDscText(boolean begin) {
        // Any open paragraph, vector graphic or dialog is closed first, so both the begin and the
        // end marker are handled at block level.
        leaveParagraph();
		if (begin) {
			// A begin creates a new preview element directly under the root, whatever the cursor
			// position is.
			ModelPreviewSyntax modelPreview = new ModelPreviewSyntax(mModelRoot, getSourceCode());
			new AtomDscTextSyntax(modelPreview, getCurrentLine(), begin);
            // If the last plain EOJ was created under the current cursor element, it is added as
            // the first child of the preview, so an EOJ right before DSC TEXT ends up at the front
            // of the preview.
            if (mLastEoj != null && mLastEoj.getParent() == mCurrentParent) {
                modelPreview.addChild(0, mLastEoj);
            }
			// Both the cursor and mGraf switch into the preview, so text and graphics inside it
			// are collected there.
			mCurrentParent = modelPreview;
            mGraf.pushAndSetParent(mCurrentParent);
		} else {
			// The end marker is created at the cursor before climbing out, so it ends up inside
			// the preview it closes.
			new AtomDscTextSyntax(mCurrentParent, getCurrentLine(), begin);
			// The cursor leaves only when it sits on the preview itself; popMGrafParent then
			// brings mGraf back in line with the new cursor.
			if (mCurrentParent instanceof ModelPreviewSyntax) {
				mCurrentParent = mCurrentParent.getParent();
                popMGrafParent();
			}
		}
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleDscVarDsc(de.dorrevia.mtext.editor.model.VariableName,
	 *                   java.lang.String)
	 */
	@Override
    public void handleDscVarDsc(VariableName targetVariable,
			String value) throws MTextFormatException {
		// Field descriptions belong to the dialog, which is created on demand if this is the first
		// dialog command.
		new AtomFieldDescriptionSyntax(getDialog(), getCurrentLine(),
									   targetVariable, value);
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleDscGuiVariable(de.dorrevia.mtext.editor.model.VariableName,
	 *                        java.lang.String)
	 */
	@Override
    public void handleDscGuiVariable(VariableName variableName, String variableDescription) throws MTextFormatException {
		// Created at the cursor without leaving the dialog; the variable name and its description
		// are stored as given.
		new AtomDscGuiVariable(mCurrentParent, getCurrentLine(), variableName,
                               variableDescription);
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleDscStg(de.dorrevia.mtext.editor.model.VariableName,
	 *                   java.lang.String)
	 */
	@Override
    public void handleDscStg(VariableName targetVariable,
			String expression) throws MTextFormatException {
		// The expression holds a start parameter, a length parameter and then the value; two calls
		// to EditSet.extractNextParameter read the two parameters in turn, each returning the
		// index just past what it read.
		StringBuilder buff = new StringBuilder();
		int index = EditSet.extractNextParameter(expression, 0, true, buff);
		String start = buff.toString();
		// The buffer is cleared between the calls so that the second parameter is not appended to
		// the first.
		buff.setLength(0);
		index = EditSet.extractNextParameter(expression, index, true, buff);
		String length = buff.toString();
		// Everything after the second parameter is the value; as with DSC SET, the atom goes to
		// the dialog outside blocks and to the cursor inside a block.
		new AtomInitialFieldValueSyntax((getBlockParent() == null ? getDialog() : mCurrentParent),
					                    getCurrentLine(), targetVariable,
					                    start, length, expression.substring(index));
	}
	
	/** {@inheritDoc} */
	@Override
    public void handleDscProperty(String key, String value)  {
		// Property key and value are stored at the cursor without leaving the dialog.
		new AtomDscPropertySyntax(mCurrentParent, getCurrentLine(), key, value);
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleFrmAtt(java.lang.String, boolean)
	 */
	@Override
    public void handleFrmAtt(String modelName, boolean hasParams) throws MTextFormatException {
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleFrmInt(java.lang.String, boolean)
	 */
	@Override
    public void handleFrmInt(String modelName, boolean hasParams) throws MTextFormatException {
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleFrmModel(boolean)
	 */
	@Override
    public void handleFrmModel(boolean modelStart) throws MTextFormatException {
	}

	/**
	 * Accepted without adding anything to the tree, like the other FRM handlers here, so its line
	 * stays unhandled.
	 */
	@Override
    public void handleFrmNgt() throws MTextFormatException {
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleFrmOut()
	 */
	@Override
    public void handleFrmOut() throws MTextFormatException {
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleFwdOn()
	 */
	@Override
    public void handleFwdOn() throws MTextFormatException {
		// Leaves the dialog, then records the forward marker at the cursor.
		leaveDialog();
		new AtomFwdSyntax(mCurrentParent, getCurrentLine());
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleFwdVariable(de.dorrevia.mtext.editor.model.VariableName)
	 */
	@Override
    public void handleFwdVariable(VariableName targetVariable) throws MTextFormatException {
		// Leaves the dialog, then records the forward variable at the cursor.
		leaveDialog();
		new AtomFwdVariableSyntax(mCurrentParent, getCurrentLine(), targetVariable);
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleKey(java.lang.String, java.lang.String,
	 *                de.dorrevia.mtext.api.editor.KeyValuePair.KeyScope)
	 */
	@Override
    public void handleKey(String aspect, String descriptor, KeyValuePair.KeyScope scope) throws MTextFormatException {
		// Keys are created at the cursor without leaving the dialog; aspect, descriptor and scope
		// are stored as given.
		new AtomKeySyntax(mCurrentParent, getCurrentLine(), aspect, descriptor,
                          scope);
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleNdl()
	 */
	@Override
    public void handleNdl() throws MTextFormatException {
		leaveDialog();
		// The dialog is left first, yet getModelPropertyParent still returns the dialog element
		// when one exists and no block encloses the cursor, so NDL ends up inside the dialog; it
		// is queued only while no dialog and no block exist.
		addModelProperty(new AtomNdlSyntax(getModelPropertyParent(), getCurrentLine()));
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleNgt()
	 */
	@Override
    public void handleNgt() throws MTextFormatException {
		leaveDialog();
		// Same placement rules as NDL.
		addModelProperty(new AtomNgtSyntax(getModelPropertyParent(), getCurrentLine()));
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handlePgm(java.lang.String,java.lang.String,boolean,boolean)
	 */
	@Override
    public void handlePgm(String program, String arguments,
			               boolean defaultArguments, boolean truncateVariables) throws MTextFormatException {
		// Leaves the dialog, then records the program, its arguments and both flags at the cursor.
		leaveDialog();
		new AtomPgmSyntax(mCurrentParent, getCurrentLine(), program, arguments,
		                  defaultArguments, truncateVariables);
	}

    @Override
    public void handleModelBrowser() throws MTextFormatException {
	    // The model browser is recorded as an ordinary PGM atom with a fixed program name, empty
	    // arguments and both flags false.
	    leaveDialog();
        new AtomPgmSyntax(mCurrentParent, getCurrentLine(), "ModelBrowser",
                          "", false, false);
    }

    @Override
    public void handleDbBrowser(boolean truncateVariables) throws MTextFormatException {
        // The database browser is likewise recorded as a PGM atom with a fixed name and empty
        // arguments; only the truncation flag comes from the command.
        leaveDialog();
        new AtomPgmSyntax(mCurrentParent, getCurrentLine(), "dbBrowser",
                          "", false, truncateVariables);
    }

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handlePgmHost(java.lang.String, java.lang.String)
	 */
	@Override
    public void handlePgmHost(String program, String arguments) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog; the atom receives false as its last constructor argument for every
		// PGM HOST line.
		new AtomPgmHostSyntax(mCurrentParent, getCurrentLine(), program, arguments, false);
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handlePgmJava(java.lang.String, java.lang.String)
	 */
	@Override
    public void handlePgmJava(String className, String arguments)	throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the class name and arguments at the cursor.
		new AtomPgmJavaSyntax(mCurrentParent, getCurrentLine(), className, arguments);
	}

	@Override
    public void handlePgmRemote(String program, String args, boolean truncateVariables)
			throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the program, arguments and truncation flag at the
		// cursor.
		new AtomPgmRemoteSyntax(mCurrentParent, getCurrentLine(), program, args, truncateVariables);
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handlePwd(java.lang.String)
	 */
	@Override
    public void handlePwd(String password) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the password at the cursor.
		new AtomPwdSyntax(mCurrentParent, getCurrentLine(), password);
	}
	
	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleSpaceBefore()
	 */
	@Override
    public void handleSpaceBefore() throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then adds the space-before marker at the cursor.
		new AtomDscGuiSpaceBeforeSyntax(mCurrentParent, getCurrentLine());
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler
	 *       #handleTableCellEnd()
	 */
	@Override
    public void handleTableCellEnd() throws MTextFormatException {
        // Closes any paragraph inside the cell first, then climbs to the nearest enclosing cell so
        // the end marker lands in the right cell.
        leaveParagraph();
		// If no cell encloses the cursor, findParent leaves the cursor unchanged and the end atom
		// is created wherever the cursor is.
		findParent(TableCellSyntax.class);
		new AtomTableCellEndSyntax(mCurrentParent, getCurrentLine());
        // The end atom is already inside the cell; only now does the cursor step up to the cell's
        // parent, which is the row the cell was opened under.
        if (mCurrentParent instanceof TableCellSyntax) {
            mCurrentParent = mCurrentParent.getParent();
        }
	}

    private void findParent(Class clazz) {
        // Moves the cursor to the nearest element at or above it that is an instance of clazz;
        // when none is found the cursor stays where it was, so callers must check the cursor's
        // type afterwards before leaving it.
        ISyntaxElement parent = mCurrentParent;
        while (parent != null) {
            if (clazz.isInstance(parent)) {
                mCurrentParent = parent;
                break;
            }
            parent = parent.getParent();
        }
    }

    private void findParent(Class[] clazzes) {
        // Same search with several accepted classes; the first element on the way up that matches
        // any of them wins, so the nearer of a table and a table header is chosen.
        ISyntaxElement parent = mCurrentParent;
        while (parent != null) {
            if (isInstance(parent, clazzes) != null) {
                mCurrentParent = parent;
                break;
            }
            parent = parent.getParent();
        }
    }

    private Class isInstance(Object instance, Class[] possibilities) {
        // Returns the first class in possibilities that instance belongs to, or null when none
        // matches or the array itself is null; findParent only tests the result for null.
        if (possibilities == null) {
            return null;
        }
        for (int index = 0; index < possibilities.length; index++) {
            if (possibilities[index].isInstance(instance)) {
                return possibilities[index];
            }
        }
        return null;
    }

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler
	 *       #handleTableCellStart(de.dorrevia.mtext.editor.model.TableBorderStyle, int,
	 *                             de.dorrevia.mtext.editor.model.Border,
	 *                             de.dorrevia.mtext.editor.model.Border,
	 *                             de.dorrevia.mtext.editor.model.Border,
	 *                             de.dorrevia.mtext.editor.model.Border,
	 *                             de.dorrevia.mtext.editor.device.Color,
	 *                             java.lang.String,
	 *                             de.dorrevia.mtext.editor.model.VerticalAlignment,
	 *                             java.lang.Integer,
	 *                             de.dorrevia.mtext.editor.model.ElementRoleType,
	 *                             java.lang.String)
	 */
	@Override
    public void handleTableCellStart(TableBorderStyle style,
													int innerWidth,
													Border leftBorder,
													Border topBorder,
													Border rightBorder,
													Border bottomBorder,
													Color backgroundColor,
													String parStyle,
													VerticalAlignment valign,
													Integer span,
                                                    ElementRoleType role, String id) throws MTextFormatException {
        // Any open paragraph in the previous cell is closed first, then the cursor climbs to the
        // nearest row so that the new cell becomes a child of that row.
        leaveParagraph();
		findParent(TableRowSyntax.class);
        // A width of zero or less means no explicit width and is stored as null; a width of 1440
        // becomes an internal-unit value of 1440.
        UnitValue widthValue = (innerWidth <= 0 ? null : new UnitValue(innerWidth, UnitValue.INTERNAL));
		// The cell atom is built without a parent and handed to the TableCellSyntax container,
		// which becomes the cursor so the cell's paragraphs nest inside it. The atom takes the
		// borders in left, right, top, bottom order, while this handler receives them as left,
		// top, right, bottom.
		mCurrentParent = new TableCellSyntax(mCurrentParent, getSourceCode(),
                                             new AtomTableCellSyntax(null, getCurrentLine(), style,
                                                                     widthValue, leftBorder, rightBorder,
                                                                     topBorder, bottomBorder, backgroundColor,
                                                                     parStyle, valign, span, role, id));
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler
	 *      #handleTableEnd()
	 */
	@Override
    public void handleTableEnd() throws MTextFormatException {
        // Closes any paragraph, then climbs to the nearest table so the end marker is created
        // inside the table it closes.
        leaveParagraph();
		findParent(TableSyntax.class);
		new AtomTableEndSyntax(mCurrentParent, getCurrentLine());
        // The cursor steps out of the table only if findParent actually reached one; otherwise it
        // stays where the end atom was created.
        if (mCurrentParent instanceof TableSyntax) {
            mCurrentParent = mCurrentParent.getParent();
        }
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler
	 *       #handleTableExtraEnd()
	 */
	@Override
    public void handleTableExtraEnd() throws MTextFormatException {
		// Table extra markers do not touch the table structure; they only leave the dialog and
		// attach at the cursor.
		leaveDialog();
		new AtomTableExtraEndSyntax(mCurrentParent, getCurrentLine());
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler
	 *       #handleTableExtraStart()
	 */
	@Override
    public void handleTableExtraStart() throws MTextFormatException {
		// Same placement as the extra end marker: the dialog is left and the atom is created at
		// the cursor.
		leaveDialog();
		new AtomTableExtraSyntax(mCurrentParent, getCurrentLine());
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler
	 *       #handleTableRowEnd()
	 */
	@Override
    public void handleTableRowEnd() throws MTextFormatException {
        // Closes any paragraph of the last cell, then climbs to the nearest row so the end marker
        // is created inside it.
        leaveParagraph();
		findParent(TableRowSyntax.class);
		new AtomTableRowEndSyntax(mCurrentParent, getCurrentLine());
        // The cursor steps out to the row's parent only when a row was found.
        if (mCurrentParent instanceof TableRowSyntax) {
            mCurrentParent = mCurrentParent.getParent();
        }
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler
	 *       #handleTableRowStart(
	 *       de.dorrevia.mtext.editor.model.TableBorderStyle,
     *       int,
     *       de.dorrevia.mtext.editor.device.Color,
     *       java.lang.String,
     *       java.lang.Boolean,
     *       java.lang.Boolean,
     *       de.dorrevia.mtext.editor.model.VerticalAlignment,
	 *       de.dorrevia.mtext.editor.model.ElementRoleType,
     *       java.lang.String)
	 */
	@Override
    public void handleTableRowStart(TableBorderStyle style,
													int cols,
													Color backgroundColor,
													String parStyle,
													Boolean keepWithPrevious,
													Boolean keepWithNext,
													VerticalAlignment valign,
													ElementRoleType role,
                                                    String id) throws MTextFormatException {
		leaveParagraph();
		// A row may sit under a table or a table header, whichever encloses the cursor more
		// closely.
		findParent(new Class[]{TableSyntax.class, TableHeaderSyntax.class});
		// The new row container becomes the cursor so the following cells attach to it; its atom
		// is built without a parent, like the cell atom.
		mCurrentParent = new TableRowSyntax(mCurrentParent, getSourceCode(),
                                            new AtomTableRowSyntax(null, getCurrentLine(), style, cols,
                                                                   backgroundColor, parStyle, keepWithPrevious,
                                                                   keepWithNext, valign, role, id));
	}

	private UnitValue[] convertWidths(int[] widths) {
		// Wraps each raw width as an internal-unit value in the same order, so {2000, 3000} gives
		// two values of 2000 and 3000; a null array yields an empty array rather than null, so
		// callers can always wrap the result.
		if (widths == null) {
            return new UnitValue[0];
        }
		ArrayList<UnitValue> result = new ArrayList<UnitValue>(widths.length);
		for (int i = 0; i < widths.length; i++) {
			result.add(new UnitValue(widths[i], UnitValue.INTERNAL));
		}
		return result.toArray(new UnitValue[result.size()]);
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler
	 *      #handleTableStart(de.dorrevia.mtext.editor.model.TableBorderStyle,
	 *                        int, int, int, int, int, int[],
	 *                        de.dorrevia.mtext.editor.device.Color,
	 *                        de.dorrevia.mtext.editor.device.Color[], java.lang.String,
	 *                        java.lang.String[], java.lang.Boolean, java.lang.Boolean,
     *                        de.dorrevia.mtext.editor.model.VerticalAlignment,
	 *                        int, de.dorrevia.mtext.editor.model.ElementRoleType,
	 *                        java.lang.String, java.lang.Boolean,
	 *                        java.lang.Integer, java.lang.Integer)
	 */
	@Override
    public void handleTableStart(TableBorderStyle style,
												 int left, int before, int after,
												 int cols, int rows,
												 int[] colWidths,
												 Color backgroundColor,
												 Color[] columnColors,
												 String paragraphStyle,
												 String[] columnStyles,
												 Boolean keepWithPrevious,
												 Boolean keepWithNext,
												 VerticalAlignment valign,
												 int minSpace,
                                                 ElementRoleType elementRole,
												 String id,
												 Boolean keep,
												 Integer widows, Integer orphans) throws MTextFormatException {
		// Tables start outside any paragraph, so a table never ends up inside a paragraph element.
		leaveParagraph();
        // A left indent of zero or less is stored as null, so only a positive indent is carried; a
        // left value of 300 becomes 300 internal units.
        UnitValue leftValue = (left <= 0 ? null : new UnitValue(left, UnitValue.INTERNAL));
        // Spacing equal to Constants.DEFAULT_TABLE_SPACE_BEFORE or DEFAULT_TABLE_SPACE_AFTER is
        // stored as null, so only values that differ from the default are carried.
        UnitValue spaceBefore = (before == Constants.DEFAULT_TABLE_SPACE_BEFORE ? null
                : new UnitValue(before, UnitValue.INTERNAL));
        UnitValue spaceAfter = (after == Constants.DEFAULT_TABLE_SPACE_AFTER ? null
                : new UnitValue(after, UnitValue.INTERNAL));
		// The table container becomes the cursor so rows, headers and footers can find it with
		// findParent. A minimum space of 0 is stored as null and any other value as internal
		// units; column widths, colors and styles are wrapped in their value classes.
		mCurrentParent = new TableSyntax(mCurrentParent, getSourceCode(),
                                         new AtomTableSyntax(null, getCurrentLine(), style,rows, cols, leftValue,
                                                             spaceBefore, spaceAfter,
                                                             new UnitValues(convertWidths(colWidths)),
                                                             backgroundColor, new ColorValues(columnColors),
                                                             paragraphStyle, new StringValues(columnStyles),
                                                             keepWithPrevious, keepWithNext, valign,
                                                             minSpace == 0 ? null : new UnitValue(minSpace, UnitValue.INTERNAL),
                                                             elementRole, id, keep, widows, orphans));
	}

    private void leaveParent(Class[] classes) {
        // Climbs while the cursor is an instance of any of the given classes, so nested matches
        // are left in one call; a vector graphic inside a paragraph inside the dialog is left in
        // up to three steps. One pass of the for loop can climb more than once, because later
        // classes are tested against the new cursor.
        while (mCurrentParent != null) {
            boolean changed = false;
            for (int i = 0; i < classes.length; i++) {
                if (classes[i].isInstance(mCurrentParent)) {
                    mCurrentParent = mCurrentParent.getParent();
                    changed = true;
                }
            }
            // Stops at the first element that matches none of the classes.
            if (!changed) {
                break;
            }
        }
        // mGraf's parent stack is resynchronised after every call, even when the cursor did not
        // move.
        popMGrafParent();
    }

    /**
     * Elements that a block-level command must not stay inside: paragraphs, the dialog and vector
     * graphics.
     */
    private static final Class[] LEAVE_PARAGRAPH_CLASSES = {
        ParagraphSyntax.class,
        ModelDialogSyntax.class,
        GrfVectorGraphicSyntax.class
    };

    private void leaveParagraph() {
        // Leaves the dialog, lets mGraf finish any graphic it is collecting, then climbs out of
        // paragraph, dialog and vector graphic elements; finishGraphic runs before the climb.
        leaveDialog();
        mGraf.finishGraphic();
        leaveParent(LEAVE_PARAGRAPH_CLASSES);
    }

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleTextLine(java.lang.String)
	 */
	@Override
    public void handleTextLine(String line) {
		// A text line ends any graphic being collected but does not close the paragraph, so
		// consecutive text lines accumulate in the current paragraph.
		leaveDialog();
		mGraf.finishGraphic();
		new AtomTextLineSyntax(mCurrentParent, getCurrentLine(), line);
	}

    @Override
    public String resolveVariables(MTextCommand command, String line) throws MTextFormatException {
        // Variables are not resolved while building the tree; the line is returned exactly as
        // written.
        return line;
    }

    @Override
    public EditSet.ResolveResult preprocessResolveVariables(MTextCommand command,
                                                    String line)
            throws MTextFormatException {
        // Wraps the unchanged line; the other two fields of the result are null and false.
        return new EditSet.ResolveResult(line, null, false);
    }

	/** {@inheritDoc} */
	@Override
    public void handleEtx() throws MTextFormatException {
		// ETX closes the dialog: the end atom goes into it, creating it if needed, and the cursor
		// moves to the element the dialog was created under. The snippet is read from the field
		// directly, so this path does not set mCurrentLineHandled.
		ModelDialogSyntax dialog = getDialog();
		new AtomEtxSyntax(dialog, mCurrentLine);
		mCurrentParent = dialog.getParent();
	}

	/** {@inheritDoc} */
	@Override
    public void handleImgBackground(Color color) throws MTextFormatException {
		// The IMG handlers build dialog controls and go through getDialog, so the first of them
		// opens the dialog. Those that read mCurrentLine directly, like this one, leave
		// mCurrentLineHandled unchanged.
		new AtomImgBackgroundColorSyntax(getDialog(), mCurrentLine, color);
	}

	/** {@inheritDoc} */
	@Override
    public void handleImgBackground(String filename,
			                        ImagePosition imagePosition)
			throws MTextFormatException {
		// The background image is stored with its file name and position in the dialog.
		new AtomImgBackgroundImageSyntax(getDialog(), mCurrentLine, filename,
				                         imagePosition);
	}

	/** {@inheritDoc} */
	@Override
    public void handleImgBevel(DialogUnitValue lin,
			                   DialogUnitValue col,
					           DialogUnitValue width,
					           DialogUnitValue height,
					           boolean lowered,
					           String fieldType) throws MTextFormatException {
		// Positions arrive as line and column but are stored as points with the column first, so
		// lin 3, col 10 becomes point (10, 3); the size point is (width, height). The lowered flag
		// selects BorderStyle.LOWERED, otherwise RAISED.
		AtomImgBevelSyntax img = new AtomImgBevelSyntax(null, mCurrentLine,
                new DialogUnitPoint(col, lin), new DialogUnitPoint(width, height),
                (lowered ? BorderStyle.LOWERED : BorderStyle.RAISED), fieldType);
		// The atom is created without a parent and wrapped in a BevelFieldSyntax that is placed in
		// the dialog.
		new BevelFieldSyntax(getDialog(), getSourceCode(), img);
	}

	/**
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handleImgCheckbox(de.dorrevia.mtext.editor.model.VariableName,
     *           de.dorrevia.mtext.editor.model.DialogUnitValue,
     *           de.dorrevia.mtext.editor.model.DialogUnitValue,
     *           de.dorrevia.mtext.editor.model.DialogUnitValue,
	 *                        java.lang.String, java.lang.String,
	 *                        java.lang.String, int, java.lang.String, 
	 *                        java.lang.String)
	 */
	@Override
    public void handleImgCheckbox(VariableName targetVariable,
			DialogUnitValue lin, DialogUnitValue col, DialogUnitValue len,
			String caption, String trueText, String falseText, int fontIndex,
			String fieldType, String bookmark) throws MTextFormatException {
		// Checkboxes are one row high, DialogUnitValue.ONE_ROW_WIDTH, with len as their width; the
		// position point again puts the column first.
		AtomImgCheckboxSyntax img = new AtomImgCheckboxSyntax(null, mCurrentLine,
				targetVariable, new DialogUnitPoint(col, lin),
                new DialogUnitPoint(len,
                                    DialogUnitValue.ONE_ROW_WIDTH),
                caption,
				trueText, falseText, fontIndex, fieldType, bookmark);
		// The checkbox field wrapper is created in the dialog, carrying the atom.
		new CheckboxFieldSyntax(getDialog(), getSourceCode(), img);
	}

	/**
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
     *      handleImgCombobox(de.dorrevia.mtext.editor.model.VariableName,
     *          de.dorrevia.mtext.editor.model.DialogUnitValue,
     *          de.dorrevia.mtext.editor.model.DialogUnitValue,
     *          de.dorrevia.mtext.editor.model.DialogUnitValue,
	 *                       int, java.lang.String, boolean, boolean, int,
	 *                       java.lang.String,
	 *                       de.dorrevia.mtext.editor.model.VariableName,
	 *                       de.dorrevia.mtext.editor.model.VariableName,
	 *                       java.lang.String)
	 */
	@Override
    public void handleImgCombobox(VariableName var,
			                      DialogUnitValue lin,
	                              DialogUnitValue col,
	                              DialogUnitValue width, int dropCount,
	                              String dataSource, boolean sorted,
	                              boolean editable, int maxLength,
	                              String fieldType,
								  VariableName valueNode,
	                              VariableName displayTextNode, String bookmark)
			throws MTextFormatException {
		// Comboboxes are one row high; the atom receives editable before sorted, the reverse of
		// this handler's parameter order.
		AtomImgComboboxSyntax img = new AtomImgComboboxSyntax(null, mCurrentLine, var,
                                                              new DialogUnitPoint(col, lin),
				                                              new DialogUnitPoint(width, DialogUnitValue.ONE_ROW_WIDTH),
                                                              dropCount, editable, sorted, dataSource, maxLength,
                                                              fieldType, valueNode, displayTextNode, bookmark);
		// Remembered as the open list so the following combo items attach to this field until a
		// list end clears it.
		mCurrentImgList = new ComboboxFieldSyntax(getDialog(), getSourceCode(), img);
	}

	/** {@inheritDoc} */
	@Override
    public void handleImgComboitem(String item,
			                       String displayText)
			throws MTextFormatException {
        // Items go to the open list; without one they are created at the cursor instead of being
        // dropped.
        if (mCurrentImgList != null) {
            new AtomImgComboItemSyntax(mCurrentImgList, getCurrentLine(),
                                       item, displayText);
        } else {
            new AtomImgComboItemSyntax(mCurrentParent, getCurrentLine(),
                                       item, displayText);
        }
	}

	/** {@inheritDoc} */
	@Override
    public void handleImgCur(VariableName var) throws MTextFormatException {
		// The focus variable is recorded in the dialog.
		new AtomImgFocusVariableSyntax(getDialog(), mCurrentLine, var);
	}

	/** {@inheritDoc} */
	@Override
    public void handleImgDate(VariableName var,
			                  DialogUnitValue lin,
			                  DialogUnitValue col,
			                  ImgEditFieldAttributes attr,
			                  DialogUnitValue len,
			                  String dateFormat,
			                  String fieldType,
			                  String bookmark) throws MTextFormatException {
		// Date fields are one row high with len as their width; the date format is stored as
		// given.
		AtomImgDateSyntax img = new AtomImgDateSyntax(null, mCurrentLine, var,
                                                      new DialogUnitPoint(col, lin),
                                                      new DialogUnitPoint(len, DialogUnitValue.ONE_ROW_WIDTH),
                                                      attr, dateFormat, fieldType, bookmark);
		// The date edit field wrapper is created in the dialog.
		new DateEditFieldSyntax(getDialog(), getSourceCode(), img);
	}

	/** {@inheritDoc} */
	@Override
    public void handleImgDefaultOrder(boolean defaultOrder)
			throws MTextFormatException {
		// The default order flag is recorded in the dialog.
		new AtomImgDefaultOrderSyntax(getDialog(), mCurrentLine, defaultOrder);
	}

	/**
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
     *               handleImgEdit(de.dorrevia.mtext.editor.model.VariableName,
     *                  de.dorrevia.mtext.editor.model.DialogUnitValue,
     *                  de.dorrevia.mtext.editor.model.DialogUnitValue,
     *                  de.dorrevia.mtext.editor.model.ImgEditFieldAttributes,
     *                  de.dorrevia.mtext.editor.model.DialogUnitValue,
	 *                  java.lang.String, int, java.lang.String)
	 */
	@Override
    public void handleImgEdit(VariableName var,
			                  DialogUnitValue lin,
			                  DialogUnitValue col,
			                  ImgEditFieldAttributes attr,
			                  DialogUnitValue width,
			                  String fieldType,
			                  int maxLenght,
			                  String bookmark) throws MTextFormatException {
		// Edit fields are one row high with the given width; the maximum length and field type are
		// passed to the atom.
		AtomImgEditSyntax img = new AtomImgEditSyntax(null, mCurrentLine, var,
                                                      new DialogUnitPoint(col, lin),
                                                      new DialogUnitPoint(width, DialogUnitValue.ONE_ROW_WIDTH),
                                                      attr, maxLenght, fieldType, bookmark);
		new EditFieldSyntax(getDialog(), getSourceCode(), img);
	}

	private ISourceCode getSourceCode() {
		// Every container element is created with the root's source code object, so the whole tree
		// shares one source.
		return mModelRoot.getSourceCode();
	}

	/**
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
     *           handleImgFont(int, java.lang.String, int, int,
     *                        de.dorrevia.mtext.editor.device.Color)
	 */
	@Override
    public void handleImgFont(int fontNr, String fontFace, int size, int attrs,
			Color color) throws MTextFormatException {
		// The font atom is created in the dialog and then registered there under fontNr with
		// putFont.
		AtomImgFontSyntax atomImgFontSyntax = new AtomImgFontSyntax(getDialog(),
                                                                    mCurrentLine, fontNr, fontFace, size, attrs,
                                                                    color);
		// getDialog is called a second time here; it returns the element that the first call
		// created or found.
		getDialog().putFont(fontNr, atomImgFontSyntax);
	}

	/**
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
     *           handleImgImage(de.dorrevia.mtext.editor.model.DialogUnitValue,
     *               de.dorrevia.mtext.editor.model.DialogUnitValue,
     *               de.dorrevia.mtext.editor.model.DialogUnitValue,
     *               de.dorrevia.mtext.editor.model.DialogUnitValue,
	 *                        java.lang.String,
	 *                        de.dorrevia.mtext.editor.device.ImagePosition,
	 *                        java.lang.String)
	 */
	@Override
    public void handleImgImage(DialogUnitValue lin,
			                   DialogUnitValue col,
			                   DialogUnitValue width,
			                   DialogUnitValue height,
			                   String fileName,
			                   ImagePosition position,
			                   String fieldType) throws MTextFormatException {
		// Only ImagePosition.STRETCHED sets the stretch flag; every other position, and null,
		// yields false.
		AtomImgImageSyntax img = new AtomImgImageSyntax(null, mCurrentLine, 
                new DialogUnitPoint(col, lin), new DialogUnitPoint(width, height), fileName,
                (ImagePosition.STRETCHED.equals(position)), fieldType);
		// The image field wrapper is created in the dialog.
		new ImageFieldSyntax(getDialog(), getSourceCode(), img);
	}

	/**
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
     *           handleImgLabel(de.dorrevia.mtext.editor.model.DialogUnitValue,
     *              de.dorrevia.mtext.editor.model.DialogUnitValue,
	 *                java.lang.String, int, java.lang.String, int, int,
	 *                java.lang.String, de.dorrevia.mtext.editor.model.VariableName)
	 */
	@Override
    public void handleImgLabel(DialogUnitValue lin,
			                   DialogUnitValue col,
			                   String attr,
			                   int len,
			                   String label,
			                   int fontNumber,
			                   int rotation,
			                   String fieldType,
							   VariableName focusControl) throws MTextFormatException {
		// The label is anchored at the point (col, lin) without a size and carries its text, font
		// number, rotation and focus control.
		AtomImgLabelSyntax labelsyntax = new AtomImgLabelSyntax(null, mCurrentLine,
                new DialogUnitPoint(col, lin), label, fontNumber, rotation, fieldType, focusControl);
		new LabelFieldSyntax(getDialog(), getSourceCode(), labelsyntax);
	}

	/**
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *    handleImgListbox(de.dorrevia.mtext.editor.model.VariableName,
	 *                     de.dorrevia.mtext.editor.model.DialogUnitValue,
	 *                     de.dorrevia.mtext.editor.model.DialogUnitValue,
	 *                     de.dorrevia.mtext.editor.model.DialogUnitValue,
	 *                     de.dorrevia.mtext.editor.model.DialogUnitValue,
	 *                     java.lang.String, boolean, java.lang.String,
	 *                     de.dorrevia.mtext.editor.model.VariableName,
	 *                     de.dorrevia.mtext.editor.model.VariableName,
	 *                     java.lang.String)
	 */
	@Override
    public void handleImgListbox(VariableName var,
			                     DialogUnitValue lin,
			                     DialogUnitValue col,
			                     DialogUnitValue width,
					             DialogUnitValue height,
					             String dataSource,
					             boolean sorted,
					             String fieldType,
					             VariableName valueNode,
					             VariableName displayTextNode,
					             String bookmark) throws MTextFormatException {
		// Listboxes take an explicit width and height rather than one row; data source, sorting
		// and the value and display nodes are passed through.
		AtomImgListboxSyntax img = new AtomImgListboxSyntax(null, mCurrentLine, var,
                                                            new DialogUnitPoint(col, lin),
				                                            new DialogUnitPoint(width, height), dataSource,
                                                            sorted, fieldType, valueNode, displayTextNode, bookmark);
		// Remembered as the open list so list items attach to it until a list end.
		mCurrentImgList = new ListboxFieldSyntax(getDialog(), getSourceCode(), img);
	}

	/** {@inheritDoc} */
	@Override
    public void handleImgListend() throws MTextFormatException {
        // The end marker joins the open list, or the cursor when no list is open.
        if (mCurrentImgList != null) {
            new AtomImgListEndSyntax(mCurrentImgList, getCurrentLine());
        } else {
            new AtomImgListEndSyntax(mCurrentParent, getCurrentLine());
        }
        // Cleared in both cases, so items that follow attach at the cursor again.
        mCurrentImgList = null;
	}

	/** {@inheritDoc} */
	@Override
    public void handleImgListitem(String item,
			                      String displayText)
			throws MTextFormatException {
        // List items attach to the open list, or at the cursor when none is open.
        if (mCurrentImgList != null) {
            new AtomImgListItemSyntax(mCurrentImgList, getCurrentLine(),
                                      item, displayText);
        } else {
            new AtomImgListItemSyntax(mCurrentParent, getCurrentLine(),
                                      item, displayText);
        }
	}

	/** {@inheritDoc} */
	@Override
    public void handleImgMessage(String message,
			                     String soundfile)
			throws MTextFormatException {
		// The message and its sound file are stored in the dialog.
		new AtomImgMessageSyntax(getDialog(), mCurrentLine, message, soundfile);	
	}

	/**
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
     *          handleImgMle(de.dorrevia.mtext.editor.model.VariableName,
     *               de.dorrevia.mtext.editor.model.DialogUnitValue,
     *               de.dorrevia.mtext.editor.model.DialogUnitValue,
	 *               de.dorrevia.mtext.editor.model.ImgEditFieldAttributes,
     *               de.dorrevia.mtext.editor.model.DialogUnitValue,
     *               de.dorrevia.mtext.editor.model.DialogUnitValue,
	 *               int, java.lang.String,
	 *               java.lang.Boolean, java.lang.String)
	 */
	@Override
    public void handleImgMle(VariableName var,
			                 DialogUnitValue lin,
			                 DialogUnitValue col,
			                 ImgEditFieldAttributes attr,
			                 DialogUnitValue width,
			                 DialogUnitValue height,
			                 int rows,
			                 String fieldType,
			                 Boolean variablePerLine,
			                 String bookmark) throws MTextFormatException {
		// Unlike most IMG handlers, this one takes the snippet through getCurrentLine, so the line
		// counts as handled.
		AtomImgMemoSyntax img = new AtomImgMemoSyntax(null, getCurrentLine(), var,
                                                      new DialogUnitPoint(col, lin),
                                                      new DialogUnitPoint(width, height), attr,
                                                      rows, fieldType, variablePerLine, bookmark);
		// The memo field wrapper is created in the dialog.
		new MemoFieldSyntax(getDialog(), getSourceCode(), img);
	}

	/**
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
     *             handleFieldType(java.lang.String, java.lang.String[],
     *                            java.lang.String[], java.lang.String[],
     *                            java.lang.String[])
	 */
	@Override
    public void handleFieldType(String fieldName,
                                String[] readGroups,
                                String[] writeGroups,
                                String[] denyReadGroups,
                                String[] denyWriteGroups) {
        // Each group array is wrapped in StringValues, and the field type atom is created in the
        // dialog.
        new AtomFieldTypeSyntax(getDialog(), getCurrentLine(), fieldName,
                                new StringValues(readGroups),
                                new StringValues(writeGroups),
                                new StringValues(denyReadGroups),
                                new StringValues(denyWriteGroups));
	}

	/** {@inheritDoc} */
	@Override
    public void handleImgPgm(String program,
			                 String arguments, boolean defaultArgs,
                             boolean truncateVariables) throws MTextFormatException {
		// The IMG PGM variants are created at the cursor rather than through getDialog, so they
		// sit inside the dialog only while the cursor is already there.
		new AtomImgPgmSyntax(mCurrentParent, getCurrentLine(), program,
							 arguments, defaultArgs, truncateVariables);
	}

    @Override
    public void handleImgDbBrowser(boolean truncateVariables) throws MTextFormatException {
        // The database browser for dialogs becomes an IMG PGM atom with a fixed name and empty
        // arguments.
        new AtomImgPgmSyntax(mCurrentParent, getCurrentLine(), "dbBrowser",
                "", false, truncateVariables);
    }

	/** {@inheritDoc} */
	@Override
    public void handleImgPgmHost(String program, 
			                     String arguments) throws MTextFormatException {
		// Created at the cursor with program and arguments.
		new AtomImgPgmHostSyntax(mCurrentParent, getCurrentLine(), program,
                                 arguments);
	}

	/** {@inheritDoc} */
	@Override
    public void handleImgPgmJava(String program,
			                     String arguments)
			throws MTextFormatException {
		// Created at the cursor with the Java program and its arguments.
		new AtomImgPgmJavaSyntax(mCurrentParent, getCurrentLine(), program,
                                 arguments);
	}

	/** {@inheritDoc} */
	@Override
    public void handleImgPgmRemote(String program,
			                       String arguments,
                                   boolean truncateVariables)
			throws MTextFormatException {
		// Created at the cursor with program, arguments and the truncation flag.
		new AtomImgPgmRemoteSyntax(mCurrentParent, getCurrentLine(), program,
                                   arguments, truncateVariables);
	}

	/**
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
     *          handleImgPushbutton(int, de.dorrevia.mtext.editor.model.DialogUnitValue,
     *              de.dorrevia.mtext.editor.model.DialogUnitValue,
     *              de.dorrevia.mtext.editor.model.DialogUnitValue,
     *              de.dorrevia.mtext.editor.model.DialogUnitValue,
	 *              java.lang.String, java.lang.String)
	 */
	@Override
    public void handleImgPushbutton(int key,
                                    DialogUnitValue lin,
                                    DialogUnitValue col,
                                    DialogUnitValue width,
                                    DialogUnitValue height,
                                    String text,
                                    String fieldType) throws MTextFormatException {
		// Push buttons take an explicit width and height; the key number and the caption are
		// passed to the atom.
		AtomImgPushButtonSyntax img = new AtomImgPushButtonSyntax(null, getCurrentLine(),
                                    new DialogUnitPoint(col, lin), new DialogUnitPoint(width, height),
				                                                  key, 
				                                                  text, fieldType);
		// The push button field wrapper is created in the dialog.
		new PushButtonFieldSyntax(getDialog(), getSourceCode(), img);
	}

	/** {@inheritDoc} */
	@Override
    public void handleImgRadioButton(String label)
			throws MTextFormatException {
        // Radio buttons join the open radio group, or the cursor when no group is open.
        if (mCurrentImgList != null) {
            new AtomImgRadioButtonSyntax(mCurrentImgList, getCurrentLine(), label);
        } else {
            new AtomImgRadioButtonSyntax(mCurrentParent, getCurrentLine(), label);
        }
	}

	/** {@inheritDoc} */
	@Override
    public void handleImgRadioEnd() throws MTextFormatException {
        // The end marker joins the open group, or the cursor when none is open.
        if (mCurrentImgList != null) {
            new AtomImgRadioEndSyntax(mCurrentImgList, getCurrentLine());
        } else {
            new AtomImgRadioEndSyntax(mCurrentParent, getCurrentLine());
        }
        // Cleared in both cases, so later items no longer attach to the group.
        mCurrentImgList = null;
	}

	/**
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
     *           handleImgRadiogroup(de.dorrevia.mtext.editor.model.VariableName,
     *               de.dorrevia.mtext.editor.model.DialogUnitValue,
     *               de.dorrevia.mtext.editor.model.DialogUnitValue,
     *               de.dorrevia.mtext.editor.model.DialogUnitValue,
     *               de.dorrevia.mtext.editor.model.DialogUnitValue,
	 *                        java.lang.String, int, boolean, int,
	 *                        java.lang.String, java.lang.String)
	 */
	@Override
    public void handleImgRadiogroup(VariableName var,
			                        DialogUnitValue lin,
			                        DialogUnitValue col,
			                        DialogUnitValue width,
			                        DialogUnitValue height,
			                        String title,
			                        int colNr,
			                        boolean returnIndex,
			                        int fontIndex,
			                        String fieldType,
			                        String bookmark) throws MTextFormatException {
		// Radio groups take an explicit width and height together with title, column count, index
		// flag and font.
		AtomImgRadioGroupSyntax img = new AtomImgRadioGroupSyntax(null, getCurrentLine(), var,
				new DialogUnitPoint(col, lin), new DialogUnitPoint(width, height), title,
				colNr, returnIndex, fontIndex, fieldType, bookmark);
		// Remembered as the open list so its radio buttons attach to it until a radio end.
		mCurrentImgList = new RadioGroupSyntax(getDialog(), getSourceCode(), img);
	}

	/** {@inheritDoc} */
	@Override
    public void handleLoc(VariableName loc) throws MTextFormatException {
		// Recorded in the dialog, which is created if needed.
		new AtomLocSyntax(getDialog(), getCurrentLine(), loc);
	}

	/** {@inheritDoc} */
	@Override
    public void handleMax(VariableName max) throws MTextFormatException {
		// Recorded in the dialog, which is created if needed.
		new AtomMaxSyntax(getDialog(), getCurrentLine(), max);
	}

	/** {@inheritDoc} */
	@Override
    public void handleTxt(VariableName var,
			              int length,
			              String description)
			throws MTextFormatException {
		// The variable, its length and its description are recorded in the dialog.
		new AtomTxtSyntax(getDialog(), getCurrentLine(), var, length,
                          description);
	}

	/** {@inheritDoc} */
	@Override
    public void handleXpl() throws MTextFormatException {
		// A bare marker atom in the dialog.
		new AtomXplSyntax(getDialog(), getCurrentLine());
	}

	/** {@inheritDoc} */
	@Override
    public void handleAli(String originalModel, String replacementModel)
			throws MTextFormatException {
		// Leaves the dialog, then records the original and replacement model names at the cursor.
		leaveDialog();
		new AtomAliSyntax(mCurrentParent, getCurrentLine(), originalModel,
                          replacementModel);
	}

	/** {@inheritDoc} */
	@Override
    public void handleBsm(String modelName,
			              boolean bottom,
			              boolean noMetadataUpdate,
			              String streamParam,
			              String onOffParam) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog; the atom receives the model name and the two flags, not the stream
		// and on/off parameters.
		new AtomBsmSyntax(mCurrentParent, getCurrentLine(), modelName, bottom,
                          noMetadataUpdate);
	}

	@Override
	public void handleChk(VariableName variable, ModelErrorType checkType) throws MTextFormatException {
        // Checks for the same variable on one line are merged: when the last CHK atom names this
        // variable, its checking set is replaced by the result of modify with checkType.
        if (mLastChkSyntax != null && mLastChkSyntax.getVariable().equals(variable)) {
            mLastChkSyntax.setCheckings(mLastChkSyntax.getCheckings().modify(checkType));
        } else if (getBlockParent() != null) {
            mLastChkSyntax = new AtomChkSyntax(mCurrentParent, getCurrentLine(), variable,
                                               new VariableValueCheckings(checkType));
        } else {
			// Outside any block the atom goes into the dialog, creating it if needed.
			mLastChkSyntax = new AtomChkSyntax(getDialog(), getCurrentLine(), variable, new VariableValueCheckings(checkType));
			// Only dialog-level checks are marked as modified.
			mLastChkSyntax.modified();
		}
	}
	
	@Override
	public void handleChkValues(VariableName variable, String[] values) throws MTextFormatException {
        // Same merge rule as handleChk, here adding the allowed values to the last atom for this
        // variable.
        if (mLastChkSyntax != null && mLastChkSyntax.getVariable().equals(variable)) {
            mLastChkSyntax.setCheckings(mLastChkSyntax.getCheckings().modify(values));
        } else if (getBlockParent() != null) {
            mLastChkSyntax = new AtomChkSyntax(mCurrentParent, getCurrentLine(), variable,
                                               new VariableValueCheckings(values));
		} else {
			// Outside blocks the value check goes into the dialog and is marked modified.
			mLastChkSyntax = new AtomChkSyntax(getDialog(), getCurrentLine(), variable, new VariableValueCheckings(values));
			mLastChkSyntax.modified();			
		}
	}

	@Override
	public void handleChkDateFormat(VariableName variable, String format) throws MTextFormatException {
        // Same merge rule, adding a date format check.
        if (mLastChkSyntax != null && mLastChkSyntax.getVariable().equals(variable)) {
            mLastChkSyntax.setCheckings(mLastChkSyntax.getCheckings().modify(format));
        } else if (getBlockParent() != null) {
            mLastChkSyntax = new AtomChkSyntax(mCurrentParent, getCurrentLine(), variable,
                                               new VariableValueCheckings(format));
		} else {
			// Outside blocks the date format check goes into the dialog and is marked modified.
			mLastChkSyntax = new AtomChkSyntax(getDialog(), getCurrentLine(), variable, new VariableValueCheckings(format));
			mLastChkSyntax.modified();
		}
	}

	@Override
	public void handleChkLength(VariableName variable, int maxLen) {
        // Same merge rule, adding a maximum length check; this variant declares no checked
        // exception.
        if (mLastChkSyntax != null && mLastChkSyntax.getVariable().equals(variable)) {
            mLastChkSyntax.setCheckings(mLastChkSyntax.getCheckings().modify(maxLen));
        } else if (getBlockParent() != null) {
            mLastChkSyntax = new AtomChkSyntax(mCurrentParent, getCurrentLine(), variable, new VariableValueCheckings(maxLen));
		} else {
			// Outside blocks the length check goes into the dialog and is marked modified.
			mLastChkSyntax = new AtomChkSyntax(getDialog(), getCurrentLine(), variable, new VariableValueCheckings(maxLen));
			mLastChkSyntax.modified();
		}
	}

	/** {@inheritDoc} */
	@Override
    public void handleConInclude(int section, boolean include)
			throws MTextFormatException {
		// Leaves the dialog, then records the section number and include flag at the cursor.
		leaveDialog();
		new AtomConIncludeSyntax(mCurrentParent, getCurrentLine(), section, include);
	}

	/** {@inheritDoc} */
	@Override
    public void handleConSection(int section, boolean start)
			throws MTextFormatException {
		// Leaves the dialog, then records the section number and start flag at the cursor.
		leaveDialog();
		new AtomConSectionSyntax(mCurrentParent, getCurrentLine(), section, start);
	}
	
    @Override
    public void handleCondition(MTextCommand command, VariableName variable, 
    					  ComparisionType comparision, String value)
            throws MTextFormatException {
        // Maps the command to its condition type first; the same atom class serves every condition
        // command.
        ConditionType type = ConditionType.fromMTextCommand(command);
        // When the cursor is a block with a parent, the condition is an extra clause of the
        // element that owns the block, so it is created there instead of opening a new block.
        if (mCurrentParent instanceof BlockCommandSyntax && mCurrentParent.getParent() != null) {
            new AtomConditionSyntax(mCurrentParent.getParent(), getCurrentLine(), type, variable, comparision, value);
        } else {
            // Otherwise a new deprecated-style conditional is opened with the condition atom as
            // its header.
            AtomConditionSyntax conditionSyntax = new AtomConditionSyntax(null, getCurrentLine(), type, variable,
                                                                          comparision, value);
            DeprecatedConditionSyntax syntax = new DeprecatedConditionSyntax(mCurrentParent, getSourceCode(),
                                                                             conditionSyntax);
            // The cursor and mGraf both move into the if-block of that conditional.
            mCurrentParent = syntax.getIfBlock();
            mGraf.pushAndSetParent(mCurrentParent);
        }
    }

	/** {@inheritDoc} */
	@Override
    public void handleEck() throws MTextFormatException {
		new AtomEckSyntax(getDialog(), mCurrentLine);
		// ECK puts its atom into the dialog and resets the cursor to the root directly, whatever
		// nesting was current.
		mCurrentParent = mModelRoot;
	}

	
	private void pushBlockSyntax(BlockCommandSyntax block) {
		// Pushes a block body so that ELS and END can find it later.
		mCurrentBlock.push(block);
	}
	
	private BlockCommandSyntax popBlockSyntax() {
		// Returns null on an empty stack instead of throwing, so an unmatched ELS or END still
		// gets an atom at the cursor.
		if (!mCurrentBlock.isEmpty()) {
			return mCurrentBlock.pop();
		}
		return null;
	}
	
	private BlockCommandSyntax peekBlockSyntax() {
		// Looks at the innermost block without removing it; null when no block is open.
		return (mCurrentBlock.isEmpty() ? null : mCurrentBlock.peek());
	}
	
	/**
	 * Handle the .ELS command.
	 */
	@Override
    public void handleEls() throws MTextFormatException {
		// Takes the innermost open block; for an IF this is its if-block.
		BlockCommandSyntax ifblock = popBlockSyntax();
		if (ifblock != null) {
			// The ELS atom goes to the element that owns that block, the conditional, not into the
			// if-block.
			if (ifblock.getParent() != null) {
				mCurrentParent = ifblock.getParent();
			}
			new AtomElsSyntax(mCurrentParent, getCurrentLine());
			// Only condition syntaxes provide an else block; for any other owner the cursor stays
			// on the owner and nothing is pushed.
			if (mCurrentParent instanceof AbstractConditionSyntax) {
                // The else block takes the if-block's place on the stack, so the matching END
                // closes the else block.
                BlockCommandSyntax elseBlock = ((AbstractConditionSyntax) mCurrentParent).getElseBlock();
                pushBlockSyntax(elseBlock);
				mCurrentParent = elseBlock;
			}
            // mGraf is brought in line with the new cursor, whether that is the else block or the
            // owner.
            popMGrafParent();
		} else {
			// With no open block the ELS is recorded where the cursor is and nothing else changes.
			new AtomElsSyntax(mCurrentParent, getCurrentLine());
		}
	}
	
	private ISyntaxElement getNonNullParent(ISyntaxElement kid) {
		// Returns the parent of kid, or kid itself when it has none, so repeated climbs stop at
		// the top instead of producing null.
		ISyntaxElement parent = kid.getParent();
		return (parent == null ? kid : parent);
	}

	/** {@inheritDoc} */
	@Override
    public void handleEnd() throws MTextFormatException {
		// Takes the innermost open block, which is the block this END closes.
		BlockCommandSyntax blockCommandSyntax = popBlockSyntax();
		if (blockCommandSyntax != null) {
            // A case block's END belongs to the element the case was created under: from the block
            // the cursor climbs two levels, past the case, to create the END atom, then one level
            // further out. This branch does not call popMGrafParent.
            if (blockCommandSyntax.getParent() instanceof AbstractCaseSyntax) {
                mCurrentParent = getNonNullParent(getNonNullParent(blockCommandSyntax));
                new AtomEndSyntax(mCurrentParent, getCurrentLine());
                mCurrentParent = getNonNullParent(mCurrentParent);
            } else {
                // For other blocks the END atom goes to the element that owns the block, such as
                // the conditional or loop, and the cursor then moves to that owner's parent.
                mCurrentParent = getNonNullParent(blockCommandSyntax);
                new AtomEndSyntax(mCurrentParent, getCurrentLine());
                mCurrentParent = getNonNullParent(mCurrentParent);
                // mGraf is brought back in line with the cursor after leaving the block.
                popMGrafParent();
            }
		} else {
			// With no open block the END is recorded at the cursor and the cursor stays put.
			new AtomEndSyntax(mCurrentParent, getCurrentLine());
		}
	}

    private void popMGrafParent() {
        // Pops mGraf's parent stack until its current parent equals the cursor or popParent
        // returns false; if no match was found, the cursor is pushed, so mGraf ends up on the
        // cursor either way.
        if (mGraf.getCurrentParent() != mCurrentParent) {
            while (mGraf.popParent() && mGraf.getCurrentParent() != mCurrentParent) ;
        }
        if (mGraf.getCurrentParent() != mCurrentParent) {
            mGraf.pushAndSetParent(mCurrentParent);
        }
    }

    /** {@inheritDoc} */
	@Override
    public void handleEoj() throws MTextFormatException {
        // A plain EOJ is created at block level after closing the paragraph and is remembered for
        // a later DSC TEXT begin.
        leaveParagraph();
		mLastEoj = new AtomEojSyntax(mCurrentParent, getCurrentLine());
	}

	/** {@inheritDoc} */
	@Override
    public void handleEoj(boolean keepVariables, boolean keepPrintResult)
			throws MTextFormatException {
		// The variant with options only leaves the dialog, does not close the paragraph and is not
		// remembered in mLastEoj.
		leaveDialog();
		new AtomEojReformatSyntax(mCurrentParent, getCurrentLine(),
                                  keepVariables, keepPrintResult);
	}

	/** {@inheritDoc} */
	@Override
    public void handleEojAll() throws MTextFormatException {
		leaveDialog();
		// EOJ ALL has no atom class of its own here and is kept as a plain text line with that
		// literal text.
		new AtomTextLineSyntax(mCurrentParent, getCurrentLine(), ".EOJ ALL");
	}

	/** {@inheritDoc} */
	@Override
    public void handleEojExplain() throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then adds the EOJ explain marker at the cursor.
		new AtomEojExplainSyntax(mCurrentParent, getCurrentLine());
	}

	/** {@inheritDoc} */
	@Override
    public void handleEojPrint(boolean printError)
			throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the print error flag at the cursor.
		new AtomEojPrintSyntax(mCurrentParent, getCurrentLine(), printError);
	}

	/** {@inheritDoc} */
	@Override
    public void handleGet() throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then adds the GET marker at the cursor.
		new AtomGetSyntax(mCurrentParent, getCurrentLine());
	}

	/** {@inheritDoc} */
	@Override
    public void handleGot(String label) throws MTextFormatException {
		// GOT is created at the cursor without leaving the dialog.
		new AtomGotSyntax(mCurrentParent, getCurrentLine(), label);
	}

	/** {@inheritDoc} */
	@Override
    public void handleHdr(boolean confirmed, String command)
			throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the confirmation flag and the command text.
		new AtomHdrSyntax(mCurrentParent, getCurrentLine(), confirmed, command);
	}

	/** {@inheritDoc} */
	@Override
    public void handleInc(String documentName, Boolean resolve)
			throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the included document name and the resolve flag, which
		// may be null.
		new AtomIncSyntax(mCurrentParent, getCurrentLine(), documentName, resolve);
	}

	/** {@inheritDoc} */
	@Override
    public void handleLab(String label) throws MTextFormatException {
		// LAB is created at the cursor without leaving the dialog, like GOT.
		new AtomLabSyntax(mCurrentParent, getCurrentLine(), label);
	}

	/** {@inheritDoc} */
	@Override
    public void handleMsg(VariableName targetVariable, String message)
			throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the target variable and the message.
		new AtomMsgSyntax(mCurrentParent, getCurrentLine(), targetVariable,
                          message);
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
     *      handleNew(java.lang.String, boolean, boolean,
     *                de.dorrevia.mtext.editor.model.CommandNewInsertPositionOption)
	 */
	@Override
    public void handleNew(String modelName, boolean clear,
			              boolean noMetadataUpdate,
                          CommandNewInsertPositionOption insertOption)
			throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the model name, both flags and the insert option.
		new AtomNewSyntax(mCurrentParent, getCurrentLine(), modelName, clear,
                          noMetadataUpdate, insertOption);
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *      handlePro(boolean,AllowedOperation[])
	 */
	@Override
    public void handlePro(boolean protection,
			              AllowedOperation[] allowedOperations)
			throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the protection flag and the allowed operations.
		new AtomProSyntax(mCurrentParent, getCurrentLine(), protection,
                          allowedOperations);
	}

	/** {@inheritDoc} */
	@Override
    public void handlePwi(String password) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the password at the cursor.
		new AtomPwiSyntax(mCurrentParent, getCurrentLine(), password);
	}

	/** {@inheritDoc} */
	@Override
    public void handleXOnOff(XOnOffValue xon) throws MTextFormatException {}

	/** {@inheritDoc} */
	@Override
    public void handleXCaret() throws MTextFormatException {}

	/**
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *               handleAstractSet(de.dorrevia.mtext.editor.model.MTextCommand,
	 *                                de.dorrevia.mtext.editor.model.VariableName,
     *                                java.lang.String)
	 */
	@Override
    public void handleAstractSet(MTextCommand command,
			                     VariableName targetVariable,
			                     String expression) throws MTextFormatException {
		leaveDialog();
		// Dispatches on the numeric command identifier; each listed identifier creates one
		// arithmetic or string atom at the cursor, and identifiers not listed add nothing.
		switch (command.getIdent()) {
			case 2:
				new AtomAdaSyntax(mCurrentParent, getCurrentLine(), targetVariable);
				break;
			case 3:
				new AtomAddSyntax(mCurrentParent, getCurrentLine(), targetVariable,
		                          expression);
				break;
			case 22:
				new AtomDivSyntax(mCurrentParent, getCurrentLine(), targetVariable,
		                          expression);	
				break;
			case 31:
				new AtomExpSyntax(mCurrentParent, getCurrentLine(), targetVariable);
				break;
			case 48:
				new AtomLenSyntax(mCurrentParent, getCurrentLine(), targetVariable,
		                    	  expression);
				break;
			case 52:
				new AtomLogSyntax(mCurrentParent, getCurrentLine(), targetVariable);
				break;
			case 53:
				// The atom's flag is true only when the expression is exactly N.
				new AtomLowSyntax(mCurrentParent, getCurrentLine(), targetVariable,
									"N".equals(expression));
				break;
			case 60:
				new AtomMulSyntax(mCurrentParent, getCurrentLine(), targetVariable,
						          expression);
				break;
			case 94:
                // For this identifier the atom normally goes to the cursor, but at root level with
                // an existing dialog it goes into the dialog when the expression itself parses as
                // a numeric variable name, that is when getNumericName() returns 0 or more.
                ISyntaxElement parent = mCurrentParent;
                if (parent == mModelRoot && mModelDialog != null) {
                    if (VariableName.newVariableName(expression, null).getNumericName() > -1) {
                        parent = mModelDialog;
                    }
                }
				new AtomSetSyntax(parent, getCurrentLine(), targetVariable,
						          expression);
				break;
			case 95:
				new AtomSinSyntax(mCurrentParent, getCurrentLine(), targetVariable);
				break;
			case 98:
				new AtomSqrSyntax(mCurrentParent, getCurrentLine(), targetVariable);
				break;
			case 100:
				// The STG form needs the start and length split, done in handleStg.
				handleStg(targetVariable, expression);
				break;
			case 103:
				new AtomSubSyntax(mCurrentParent, getCurrentLine(), targetVariable,
						          expression);
				break;
			case 108:
				new AtomUctSyntax(mCurrentParent, getCurrentLine(), targetVariable);
				break;
			case 113:
				// The ZON form needs its first parameter split off, done in handleZon.
				handleZon(targetVariable, expression);
				break;
			default:
				break;
		}
	}
	
	private void handleStg(VariableName targetVariable, String expression)
             throws MTextFormatException {
		 // Same parameter split as handleDscStg: start, then length, then the remaining value; the
		 // result is an ordinary STG atom at the cursor instead of a dialog value.
		 StringBuilder buff = new StringBuilder();
		 int index = EditSet.extractNextParameter(expression, 0, true, buff);
		 String start = buff.toString();
		 buff.setLength(0);
		 index = EditSet.extractNextParameter(expression, index, true, buff);
		 String length = buff.toString();
		 new AtomStgSyntax(mCurrentParent, getCurrentLine(), targetVariable, start,
                           length, expression.substring(index));
	}
	
	private void handleZon(VariableName targetVariable, String expression)
             throws MTextFormatException {
		 // Reads only one leading parameter; everything after it in the expression becomes the
		 // atom's last argument.
		 StringBuilder buff = new StringBuilder();
		 int index = EditSet.extractNextParameter(expression, 0, true, buff);
		 new AtomZonSyntax(mCurrentParent, getCurrentLine(), targetVariable,
                           buff.toString(), expression.substring(index));
	}	

	/** {@inheritDoc} */
	@Override
    public void handleDec(String expression)
             throws MTextFormatException {
		// The decimal separator is parsed from the expression by the document parser's static
		// helper before it is stored.
		leaveDialog();
		new AtomDecSyntax(mCurrentParent, getCurrentLine(),
												MTextDocumentSyntaxParser
												.parseDecimalSeparator(expression));
	}

	/** {@inheritDoc} */
	@Override
    public void handleDeprecated(MTextCommand command, String commandLine)
			throws MTextFormatException {
		// Deprecated commands are kept as unknown atoms holding the command and its full line, so
		// they remain in the tree.
		new AtomUnknownSyntax(mCurrentParent, getCurrentLine(), command,
                              commandLine);
	}

	/**
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *       handlePan(de.dorrevia.mtext.editor.model.MTextCommand)
	 */
	@Override
    public void handlePan(MTextCommand command) throws MTextFormatException {
		// The atom stores a 1-based offset from identifier 69: identifier 69 gives 1 and 70 gives
		// 2.
		leaveDialog();
		new AtomPanSyntax(mCurrentParent, getCurrentLine(),
				          command.getIdent() - 69
                          + 1);
	}

	/** {@inheritDoc} */
	@Override
    public void handlePlainText(boolean start) {
		leaveDialog();
		// Leaves the dialog, then records whether plain text starts or ends.
		new AtomPlainTextSyntax(mCurrentParent, getCurrentLine(), start);
	}

    /** {@inheritDoc} */
    @Override
    public void handleInlineStart(String modelName, String parameters) {
    }

    /** {@inheritDoc} */
    @Override
    public void handleInlineEnd() {
    }

    /**
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler
	 *      #handlePnn(de.dorrevia.mtext.editor.model.MTextCommand)
	 */
	@Override
    public void handlePnn(MTextCommand command) throws MTextFormatException {
		leaveDialog();
		// The atom stores a 1-based offset from identifier 79: identifier 79 gives 1 and 82 gives
		// 4.
		new AtomPnnSyntax(mCurrentParent, getCurrentLine(),
				          command.getIdent() - 79
                          + 1);
	}

	/** {@inheritDoc} */
	@Override
    public void handleAbs(int lineCnt, int lineCntPrev) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records both line counts at the cursor.
		new AtomAbsLinesSyntax(mCurrentParent, getCurrentLine(), lineCnt, lineCntPrev);
	}
	/** {@inheritDoc} */
	@Override
    public void handleAbsOnOff(boolean value) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the on/off value.
		new AtomAbsOnOffSyntax(mCurrentParent, getCurrentLine(), value);
	}
	/** {@inheritDoc} */
	@Override
    public void handleAbsRange(boolean begin, int previousWidows) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog; the atom receives only the begin flag.
		new AtomAbsSectionSyntax(mCurrentParent, getCurrentLine(), begin);
	}
	/** {@inheritDoc} */
	@Override
    public void handleBotExit(String modelName) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the exit model name.
		new AtomBotExitSyntax(mCurrentParent, getCurrentLine(), modelName);
	}
	/** {@inheritDoc} */
	@Override
    public void handleBotInline(boolean start) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records whether the inline section starts or ends.
		new AtomBotInlineSyntax(mCurrentParent, getCurrentLine(), start);
	}
	/** {@inheritDoc} */
	@Override
    public void handleBotModel(String modelName) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the bottom model name.
		new AtomBotSyntax(mCurrentParent, getCurrentLine(), modelName);
	}
	/** {@inheritDoc} */
	@Override
    public void handleBoxAuto(boolean value) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the automatic box flag.
		new AtomBoxAutoSyntax(mCurrentParent, getCurrentLine(), value);
	}
	/** {@inheritDoc} */
	@Override
    public void handleBoxBot() throws MTextFormatException {
		leaveDialog();
		new AtomBoxBotSyntax(mCurrentParent, getCurrentLine());
	}

	/** {@inheritDoc} */
	@Override
    public void handleBoxChr(char c1, char c2) throws MTextFormatException {
		// Only leaves the dialog; the two characters produce no atom, so the line stays unhandled.
		leaveDialog();
	}
	
	/** {@inheritDoc} */
	@Override
    public void handleBoxEnd() throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then adds the box end marker.
		new AtomBoxEndSyntax(mCurrentParent, getCurrentLine());
	}
	
	/** {@inheritDoc} */
	@Override
    public void handleBoxLine(String expression) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the box line expression as given.
		new AtomBoxLineSyntax(mCurrentParent, getCurrentLine(), expression);
	}
	
	/** {@inheritDoc} */
	@Override
    public void handleBoxTop() throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then adds the box top marker.
		new AtomBoxTopSyntax(mCurrentParent, getCurrentLine());
	}

	/** {@inheritDoc} */
	@Override
    public void handleCen(int position) throws MTextFormatException {
        // CEN opens a new paragraph carrying the centering atom; startParagraph first closes the
        // previous one.
        startParagraph(new AtomCenSyntax(null, getCurrentLine(),
                                         position));
    }

	/** {@inheritDoc} */
	@Override
    public void handleCenEnd() throws MTextFormatException {
		leaveDialog();
		// CEN END does not close the paragraph; its atom is created inside the current one.
		new AtomCenEndSyntax(mCurrentParent, getCurrentLine());			
	}

	/** {@inheritDoc} */
	@Override
    public void handleClm(int[] columnStarts) throws MTextFormatException {
		leaveDialog();
		// Column starts are wrapped as integer values using the TWIPSX conversion.
		new AtomClmSyntax(mCurrentParent, getCurrentLine(),
				          new IntegerValues(columnStarts, IntegerValues.MTextConversion.TWIPSX));			
	}

	/** {@inheritDoc} */
	@Override
    public void handleCol(boolean manualColumnBreak, int[] columnStarts) throws MTextFormatException {
		leaveDialog();
		// Reads the first two column starts, so the array must hold at least two values; a shorter
		// one throws ArrayIndexOutOfBoundsException.
		new AtomColSyntax(mCurrentParent, getCurrentLine(), columnStarts[0], columnStarts[1],
                          manualColumnBreak);
	}

	/** {@inheritDoc} */
	@Override
    public void handleCol2(int columnStart) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the single column start.
		new AtomCol2Syntax(mCurrentParent, getCurrentLine(), columnStart);
	}

	@Override
    public void handleClmBreak() throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then adds the column break marker.
		new AtomClmBreakSyntax(mCurrentParent, getCurrentLine());
	}
	/** {@inheritDoc} */
	@Override
    public void handleCom(boolean value) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the flag.
		new AtomComSyntax(mCurrentParent, getCurrentLine(), value);
	}
	/** {@inheritDoc} */
	@Override
    public void handleCop(int copies) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the number of copies.
		new AtomCopSyntax(mCurrentParent, getCurrentLine(), copies);
	}
	/** {@inheritDoc} */
	@Override
    public void handleDbl(int dbl) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the value.
		new AtomDblSyntax(mCurrentParent, getCurrentLine(), dbl);
	}
	/** {@inheritDoc} */
	@Override
    public void handleDup(String label) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the label.
		new AtomDupSyntax(mCurrentParent, getCurrentLine(), label);
	}
	/** {@inheritDoc} */
	@Override
    public void handleEst(int leftIndent) throws MTextFormatException {
        // EST opens a new paragraph with the left indent atom, closing the previous one first.
        startParagraph(new AtomEstSyntax(null, getCurrentLine(), leftIndent));
    }

	@Override
    public void handleFon(String mtextName,
						  double pointSize, 
						  FontCommandOption fontOption,
						  int fill, int dbl, int fontNr) throws MTextFormatException {
		 leaveDialog();
		 // Leaves the dialog; the atom receives name, option, point size, dbl and font number,
		 // with the option before the size.
		 new AtomFonSyntax(mCurrentParent, getCurrentLine(), mtextName, fontOption,
                           pointSize, dbl, fontNr);
	}

    @Override
    public void handleGrf(MGrafCommand command,
			              String remainingParams, String originalLine,
                          CommandParameterParser parameterParser) throws MTextFormatException {
        leaveDialog();
        // The current line is handed to mGraf before parsing, so the graphic atoms made from this
        // command use this snippet.
        mGraf.setCurrentLine(mCurrentLine);
        mGrafParser.parse(command, remainingParams, parameterParser);
        // mGraf may open or close graphic containers while parsing, so the cursor follows mGraf's
        // current parent afterwards.
        mCurrentParent = mGraf.getCurrentParent();
    }

	/** {@inheritDoc} */
	@Override
    public void handleGrfFile(String fileName, ImagePropertyMap bitmapProps, String id) throws MTextFormatException {
		leaveDialog();
        Point size = null;
        // The size is chosen by unit: CL units use the CL size as is, MGRAF units convert the
        // twips size on each axis with Constants.twipsToMGraf, and any other unit leaves the size
        // null.
        if (ImageProperty.SizeUnit.CL.equals(bitmapProps.getSizeUnit())) {
			size = bitmapProps.getSizeCL();
		} else if (ImageProperty.SizeUnit.MGRAF.equals(bitmapProps.getSizeUnit())) {
            Point temp = bitmapProps.getSize();
            // A new Point is built from the converted values, so the property map's own point is
            // left unchanged.
            size = new Point(new Point(Constants
                                               .twipsToMGraf(temp.getX()),
                                       Constants
                                               .twipsToMGraf(temp.getY())));
        }
        // Only an explicit TRUE counts as relative; null is treated as absolute.
        boolean relativePosition = (
                Boolean.TRUE.equals(bitmapProps.getPositionRelativeX()));
        Point position = bitmapProps.getPosition();
        // Relative placement uses the CL position in place of the plain position.
        if (relativePosition) {
            position = bitmapProps.getPositionCL();
        }
        AtomGrfBitmapSyntax bmp = new AtomGrfBitmapSyntax(
				null, getCurrentLine(), fileName,
                position, relativePosition,
                size, bitmapProps.getSizeUnit(),
                bitmapProps.getRotation(), id);

        AtomGrfPfrSyntax pfr = null;
        if (mGraf != null) {
            // A pending picture frame property is taken from mGraf and then removed, so it applies
            // to this bitmap only.
            pfr = (AtomGrfPfrSyntax) mGraf.useProperty("PROPERTY_PFR");
            mGraf.removePictureFrameProperty();
        }
		// The bitmap group is attached to the root, not the cursor, with the frame property, which
		// may be null, and the bitmap atom.
		new GrfBitmapSyntax(mModelRoot, mModelRoot.getSourceCode(), pfr, bmp);
	}

	/** {@inheritDoc} */
	@Override
    public void handleGrfMgraf(ImagePropertyMap props)
			throws MTextFormatException {
		leaveDialog();
        // The closing line is given to mGraf, which then closes the graphic with the given image
        // properties.
        mGraf.setCurrentLine(mCurrentLine);
        mGraf.close(props, mCurrentLine);
        // The cursor follows mGraf after the close.
        mCurrentParent = mGraf.getCurrentParent();
        // If mGraf has no parent left, the cursor falls back to the root, and the root is pushed
        // onto mGraf so both stay in step.
        if (mCurrentParent == null) {
            mCurrentParent = mModelRoot;
            mGraf.pushAndSetParent(mCurrentParent);
        }
	}

	/** {@inheritDoc} */
    @Override
    public void handleHyp(String value) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the hyphenation value.
		new AtomHypSyntax(mCurrentParent, getCurrentLine(), value);
	}
	/** {@inheritDoc} */
	@Override
    public void handleLin(int numberOfLines) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the number of lines.
		new AtomLinSyntax(mCurrentParent, getCurrentLine(), numberOfLines);
	}

	/** {@inheritDoc} */
	@Override
    public void handleMov(boolean absX, int x,
			              boolean absY, int y, String id)
			throws MTextFormatException {
        // MOV opens a text frame at block level: the paragraph is closed, a frame container
        // becomes the cursor, and the MOV atom is created as its first content.
        leaveParagraph();
		TextFrameSyntax textFrame = new TextFrameSyntax(mCurrentParent, getSourceCode());
		mCurrentParent = textFrame;
		new AtomMovSyntax(mCurrentParent, getCurrentLine(), absX, x, absY, y,
                          id);
	}

    /** {@inheritDoc} */
    @Override
    public void handleTextFrame(PropertyValues properties, String id)
            throws MTextFormatException {
        // Opens the same kind of frame container as MOV, described by properties instead of
        // coordinates.
        leaveParagraph();
        TextFrameSyntax textFrame = new TextFrameSyntax(mCurrentParent, getSourceCode());
        mCurrentParent = textFrame;
        Point position = properties.getValue(DocumentSectionProperty.TEXTFRAME_POSITION);
        UnitValue left = null;
        UnitValue top = null;
        // Without a position both left and top stay null; otherwise each coordinate becomes an
        // internal-unit value, so (1000, 2000) gives a left of 1000 and a top of 2000.
        if (position != null) {
            left = new UnitValue(position.getXFloat(), UnitValue.INTERNAL);
            top = new UnitValue(position.getYFloat(), UnitValue.INTERNAL);
        }
        // Width and height are optional; unset ones stay null.
        UnitValue width = extractUnitValueSectionProperty(properties, DocumentSectionProperty.TEXTFRAME_WIDTH);
        UnitValue height = extractUnitValueSectionProperty(properties, DocumentSectionProperty.TEXTFRAME_HEIGHT);
        Anchor anchorProperty = properties.getValue(DocumentSectionProperty.TEXTFRAME_ANCHOR);
        OverflowType verticalOverflow = properties.getValue(DocumentSectionProperty.TEXTFRAME_VERTICAL_OVERFLOW);
        OverflowType horizontalOverflow = properties.getValue(DocumentSectionProperty.TEXTFRAME_HORIZONTAL_OVERFLOW);
        Anchor.Horizontal anchorX = null;
        Anchor.Vertical anchorY = null;
        // The horizontal and vertical anchors are split from the single anchor property; without
        // one both stay null.
        if (anchorProperty != null) {
            anchorX = anchorProperty.getHorizontal();
            anchorY = anchorProperty.getVertical();
        }
        VerticalAlignment valign = properties.getValue(DocumentSectionProperty.TEXTFRAME_VERTICAL_ALIGNMENT);
        ElementRoleType role = properties.getValue(DocumentSectionProperty.ROLE);
        String style = properties.getValue(DocumentSectionProperty.PARAGRAPH_STYLE, false);
        Border frameTop = properties.getValue(DocumentSectionProperty.FRAME_TOP);
        Border frameBottom = properties.getValue(DocumentSectionProperty.FRAME_BOTTOM);
        Border frameLeft = properties.getValue(DocumentSectionProperty.FRAME_LEFT);
        Border frameRight = properties.getValue(DocumentSectionProperty.FRAME_RIGHT);
        Color frameBackgroundColor = properties.getValue(DocumentSectionProperty.FRAME_BACKGROUND_COLOR);
        // The frame atom is created inside the new frame container with all gathered values.
        new AtomTextFrameSyntax(mCurrentParent, getCurrentLine(), left, top, width, height,
                                anchorX, anchorY, valign, style, role, id,
                                frameTop, frameBottom, frameLeft, frameRight,
                                frameBackgroundColor, verticalOverflow, horizontalOverflow);
    }

    private UnitValue extractUnitValueSectionProperty(PropertyValues properties,
                                             DocumentSectionProperty<Integer> propName) {
        // Returns null for an unset property, else its integer as internal units; a width of 5000
        // becomes 5000 internal units.
        Integer widthProp = properties.getValue(propName);
        if (widthProp != null) {
            return new UnitValue(widthProp.intValue(), UnitValue.INTERNAL);
        }
        return null;
    }

	/** {@inheritDoc} */
	@Override
    public void handleMovEnd() throws MTextFormatException {
        // The end atom is created inside the frame after any paragraph is closed.
        leaveParagraph();
		new AtomMovEndSyntax(mCurrentParent, getCurrentLine());
        // Then leaveParent climbs out of the frame, and out of directly nested frames as well.
        leaveParent(TEXT_FRAME_CLASSES);
	}

    /** {@inheritDoc} */
    @Override
    public void handleTextFrameEnd() throws MTextFormatException {
        // Same order as MOV END: close the paragraph, add the end atom inside the frame, then
        // leave the frame.
        leaveParagraph();
        new AtomTextFrameEndSyntax(mCurrentParent, getCurrentLine());
        leaveParent(TEXT_FRAME_CLASSES);
	}

	/** {@inheritDoc} */
	@Override
    public void handleOcl(String params) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then stores the raw parameter string.
		new AtomOclSyntax(mCurrentParent, getCurrentLine(), params);
	}

	/** {@inheritDoc} */
	@Override
    public void handleOclBar(String barcode) throws MTextFormatException {
        // Only the first line of a barcode block closes the paragraph; later lines arrive while
        // mBarcodeParser is still set.
        if (mBarcodeParser == null) {
            leaveParagraph();
        }
        BarcodeLinesParserWriter parser = getBarcodeParser();
        // The parser's handler gets this line and the source before each parse so that its atoms
        // use this snippet.
        BarcodeSyntaxHandler handler = (BarcodeSyntaxHandler) parser.getHandler();
        handler.setCurrentLine(getCurrentLine());
        handler.setSourceCode(getSourceCode());
        byte[] bytes;
        // The barcode text is fed to the parser as UTF-8 bytes; the platform default encoding is
        // used only if UTF-8 is reported as unsupported.
        try {
            bytes = barcode.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = barcode.getBytes();
        }
        // parseLine returns true when the block is complete; dropping the parser makes the next
        // barcode line start a new block.
        if (parser.parseLine(new ByteBuffer(bytes))) {
            mBarcodeParser = null;
        }
        
	}

	/** {@inheritDoc} */
	@Override
    public void handleOclDbl(int dbl) throws MTextFormatException {
		leaveDialog();
		// The OCL handlers from here on only leave the dialog and record their value at the
		// cursor.
		new AtomOclDblSyntax(mCurrentParent, getCurrentLine(), dbl);
	}

	/** {@inheritDoc} */
	@Override
    public void handleOclLandscape(boolean landscape)
			throws MTextFormatException {
		leaveDialog();
		// Records the orientation flag.
		new AtomOclLandscapeSyntax(mCurrentParent, getCurrentLine(), landscape);
	}

	@Override
    public void handleOclPageControlCollate(boolean collate) throws MTextFormatException {
		leaveDialog();
		// Records the collate flag.
		new AtomOclCollateSyntax(mCurrentParent, getCurrentLine(), collate);
	}

	@Override
    public void handleOclPageControlDuplexMode(DuplexMode duplexMode) throws MTextFormatException {
		leaveDialog();
		// Records the duplex mode as given.
		new AtomOclDuplexModeSyntax(mCurrentParent, getCurrentLine(), duplexMode);
	}

	@Override
    public void handleOclPageControlOutputTray(String outputTray) throws MTextFormatException {
		leaveDialog();
		// Records the output tray name.
		new AtomOclOutputTraySyntax(mCurrentParent, getCurrentLine(), outputTray);
	}

	@Override
    public void handleOclPageControlPageCopy(int numCopies) throws MTextFormatException {
	    leaveDialog();
		// Records the number of page copies.
		new AtomOclPageCopySyntax(mCurrentParent, getCurrentLine(), numCopies);
	}

	@Override
    public void handleOclPageControlPageSide(PageSide pageSide) throws MTextFormatException {
		leaveDialog();
		// Records the page side.
		new AtomOclPageSideSyntax(mCurrentParent, getCurrentLine(), pageSide);
	}

	@Override
    public void handleOclPageControlPageSize(String pageSizeDefName) throws MTextFormatException {
		leaveDialog();
		// Records the name of the page size definition.
		new AtomOclPageSizeSyntax(mCurrentParent, getCurrentLine(), pageSizeDefName);
	}

	@Override
    public void handleOclPageControlPaperSource(String paperSource) throws MTextFormatException {
		leaveDialog();
		// Records the paper source name.
		new AtomOclPaperSourceSyntax(mCurrentParent, getCurrentLine(), paperSource);
	}

	@Override
    public void handleOclPageControlTextOffsetX(int offsetX) throws MTextFormatException {
		leaveDialog();
		// Records the horizontal text offset.
		new AtomOclTextOffsetXSyntax(mCurrentParent, getCurrentLine(), offsetX);
	}

	@Override
    public void handleOclPageControlTextOffsetY(int offsetY) throws MTextFormatException {
		leaveDialog();
		// Records the vertical text offset.
		new AtomOclTextOffsetYSyntax(mCurrentParent, getCurrentLine(), offsetY);
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *          handlePag(int, de.dorrevia.mtext.editor.model.BreakType)
	 */
	@Override
    public void handlePag(int pageSize, BreakType pageBreakType) throws MTextFormatException {
        // Page-level commands close the paragraph first, so they are created at block level.
        leaveParagraph();
		new AtomPagSyntax(mCurrentParent, getCurrentLine(), pageSize, pageBreakType);
	}
	
	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *          handlePagForce()
	 */
	@Override
    public void handlePagForce() throws MTextFormatException {
        // Closes the paragraph, then adds the forced page break marker.
        leaveParagraph();
		new AtomPagForceSyntax(mCurrentParent, getCurrentLine());
	}
	
	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *          handlePos(int)
	 */
	@Override
    public void handlePos(int leftInset) throws MTextFormatException {
        // Closes the paragraph, then records the left inset.
        leaveParagraph();
		new AtomPosSyntax(mCurrentParent, getCurrentLine(), leftInset);
	}
	
	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *          handlePsz(int)
	 */
	@Override
    public void handlePsz(int pageSize) throws MTextFormatException {
        leaveParagraph();
        // The page size is wrapped as a vertical twips value.
        new AtomPszSyntax(mCurrentParent, getCurrentLine(), new VerticalTwipsValue(pageSize));
	}
	
	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *          handlePut(int, boolean)
	 */
	@Override
    public void handlePut(int stackNr, boolean clean) throws MTextFormatException {
		leaveDialog();
		new AtomPutSyntax(mCurrentParent, getCurrentLine(), stackNr, clean);
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *          handleSiz(int)
	 */
	@Override
    public void handleSiz(int pageSize) throws MTextFormatException {
		leaveDialog();
		// SIZ only leaves the dialog and does not close the paragraph; the size is also wrapped as
		// vertical twips.
		new AtomSizSyntax(mCurrentParent, getCurrentLine(), new VerticalTwipsValue(pageSize));
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *          handleSpc(int)
	 */
	@Override
    public void handleSpc(int blankLines) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the number of blank lines.
		new AtomSpcSyntax(mCurrentParent, getCurrentLine(), blankLines);
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *          handleStf(int[])
	 */
	@Override
    public void handleStf(int[] values) throws MTextFormatException {
        // STF opens a new paragraph with its values wrapped as integers.
        startParagraph(new AtomStfSyntax(null, getCurrentLine(),
                                     new IntegerValues(values)));
    }

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *          handleStk(int)
	 */
	@Override
    public void handleStk(int stackNr) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the stack number.
		new AtomStkSyntax(mCurrentParent, getCurrentLine(), stackNr);
	}
	
	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *          handleStkClr()
	 */
	@Override
    public void handleStkClr() throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then adds the stack clear marker.
		new AtomStkClearSyntax(mCurrentParent, getCurrentLine());
	}
	
	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *          handleStkEnd()
	 */
	@Override
    public void handleStkEnd() throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then adds the stack end marker.
		new AtomStkEndSyntax(mCurrentParent, getCurrentLine());
	}

	/** {@inheritDoc} */
	@Override
    public void handleStr(int[] values) throws MTextFormatException {
        // STR opens a new paragraph with its values wrapped as integers.
        startParagraph(new AtomStrSyntax(null, getCurrentLine(),
                                     new IntegerValues(values)));
    }

    private Object checkClass(String property, Object value, Class expectedClass) {
        // Null passes through as null and a value of the expected class is returned unchanged; a
        // value of any other class is logged at debug level 3 and replaced by null, so one
        // mistyped property is dropped without failing the whole command.
        if (value == null) {
            return null;
        }
        if (expectedClass.isInstance(value)) {
            return value;
        }
        Debug.message("Encountered unexpected property value for " + property
                      + "(" + value.getClass() + ")", 3);
        return null;
    }

    private FontInformation getFontProperty(String property, Map<String, Object> properties) {
        // The typed getters below each read one key from the map, pass the value through
        // checkClass and cast the result, so a missing or mistyped key gives null.
        return (FontInformation) checkClass(property, properties.get(property),
                                            FontInformation.class);
    }

    private Integer getIntegerProperty(String property, Map<String, Object> properties) {
        return (Integer) checkClass(property, properties.get(property),
                                    Integer.class);
    }

    private String getStringProperty(String property, Map<String, Object> properties) {
        return (String) checkClass(property, properties.get(property),
                                   String.class);
    }

    private Character getCharacterProperty(String property, Map<String, Object> properties) {
        return (Character) checkClass(property, properties.get(property),
                                      Character.class);
    }

    private Locale getLocaleProperty(String property, Map<String, Object> properties) {
        return (Locale) checkClass(property, properties.get(property),
                                   Locale.class);
    }

    private Boolean getBooleanProperty(String property, Map<String, Object> properties) {
        return (Boolean) checkClass(property, properties.get(property),
                                    Boolean.class);
    }

    private BulletType getBulletTypeProperty(String property, Map<String, Object> properties) {
        return (BulletType) checkClass(property, properties.get(property),
                                       BulletType.class);
    }

    private GraphicsBulletData getGraphicsBulletDataProperty(String property, Map<String, Object> properties) {
        return (GraphicsBulletData) checkClass(property, properties.get(property),
                                               GraphicsBulletData.class);
    }

    private UnitValue extractUnitValue(String property, Map<String, Object> properties) {
        // An Integer property becomes internal units through getUnitValue; INDENT_LEFT = 720
        // becomes 720.0 internal units, and a missing or mistyped value gives null.
        return getUnitValue(getIntegerProperty(property, properties));
    }

    private UnitValue getUnitValue(Integer value) {
        // Converts through the double value and keeps null as null.
        return (value == null ? null : new UnitValue(value.doubleValue(), UnitValue.INTERNAL));
    }

    private BreakType getBreakTypeProperty(String property, Map<String, Object> properties) {
        return (BreakType) checkClass(property, properties.get(property),
                                      BreakType.class);
    }

    private Color getColorProperty(String property, Map<String, Object> properties) {
        return (Color) checkClass(property, properties.get(property),
                                  Color.class);
    }

    private Color getBackgroundColorProperty(String property, Map<String, Object> properties) {
        // Reads a Color the same way as getColorProperty.
        Color color = (Color) checkClass(property, properties.get(property),
                                         Color.class);
        return color;
    }

    private SpaceResolution getSpaceResolutionProperty(String property, Map<String, Object> properties) {
        return (SpaceResolution) checkClass(property, properties.get(property),
                                            SpaceResolution.class);
    }

    private CaseCorrectionType getCaseCorrectionProperty(String property, Map<String, Object> properties) {
        return (CaseCorrectionType) checkClass(property, properties.get(property),
                                               CaseCorrectionType.class);
    }

    private LineSpacing getLineSpacingProperty(String property, Map<String, Object> properties) {
        return (LineSpacing) checkClass(property, properties.get(property),
                                        LineSpacing.class);
    }

    private OnOffType getOnOffTypeProperty(String property, Map<String, Object> properties) {
        return (OnOffType) checkClass(property, properties.get(property),
                                      OnOffType.class);
    }

    private ElementRoleType getElementRoleTypeProperty(String property, Map<String, Object> properties) {
        return (ElementRoleType) checkClass(property, properties.get(property),
                                            ElementRoleType.class);
    }

    private Border getBorderProperty(String property, Map<String, Object> properties) {
        return (Border) checkClass(property, properties.get(property),
                                   Border.class);
    }

    /** {@inheritDoc} */
    @Override
    public void handlePar(String styleName, ParagraphAlign align, List<TabStop> tabs, Map<String, Object> properties)
            throws MTextFormatException {
        // A null tab list stays null rather than becoming an empty TabStopList.
        TabStopList tabList = (tabs == null ? null : new TabStopList(tabs));
        // Graphic bullet data supplies the bullet type, color and size together; without it all
        // three are null.
        GraphicsBulletData gb = getGraphicsBulletDataProperty("BULLET_GRAPHICS_DATA", properties);
        // The paragraph atom opens a new paragraph element, so startParagraph closes the preceding
        // one first.
        startParagraph(new AtomParSyntax(null, getCurrentLine(), styleName, align,
                            extractUnitValue("INDENT_FIRST", properties),
                            extractUnitValue("INDENT_LEFT", properties),
                            extractUnitValue("INDENT_RIGHT", properties),
                            extractUnitValue("SPACE_BEFORE", properties),
                            extractUnitValue("SPACE_AFTER", properties),
                            tabList,
                            getLocaleProperty("LOCALE", properties),
                            getBulletTypeProperty("BULLET_TYPE", properties),
                            getCharacterProperty("BULLET_CHAR", properties),
                            getStringProperty("BULLET_PREFIX", properties),
                            getStringProperty("BULLET_POSTFIX", properties),
                            getIntegerProperty("BULLET_NUMBER_VALUE", properties),
                            getIntegerProperty("BULLET_LEVEL", properties),
                            getFontProperty("BULLET_FONT", properties),
                            (gb == null ? null : gb.getType()),
                            (gb == null ? null : gb.getColor()),
                            getBackgroundColorProperty("BULLET_BG_COLOR", properties),
                            (gb == null ? null :
                                            Double.valueOf(gb.getSize())),
                            getBooleanProperty("FIRST_LEVEL_BULLET_DOT", properties),
                            getBooleanProperty("BIND_LINES", properties),
                            getBooleanProperty("BIND_WITH_NEXT", properties),
                            getBooleanProperty("BIND_WITH_PREVIOUS", properties),
                            extractUnitValue("MINIMUM_SPACE", properties),
                            getIntegerProperty("ORPHANS", properties),
                            getIntegerProperty("WIDOWS", properties),
                            getIntegerProperty("PREV_WIDOWS", properties),
                            getFontProperty("DEFAULT_FONT", properties),
                            getBooleanProperty("UNDERLINE_THROUGH_TABS", properties),
                            getBreakTypeProperty("BREAK_AFTER", properties),
                            getBreakTypeProperty("BREAK_BEFORE", properties),
                            extractUnitValue("TOP_LINE_DISTANCE", properties),
                            getColorProperty("DEFAULT_COLOR", properties),
                            getBackgroundColorProperty("BACKGROUND_COLOR", properties),
                            getSpaceResolutionProperty("SPACE_BEFORE_RESOLUTION", properties),
                            getSpaceResolutionProperty("SPACE_AFTER_RESOLUTION", properties),
                            getCaseCorrectionProperty("NEXT_CASE_CORRECTION", properties),
                            getBooleanProperty("REDUCE_MULTIPLE_BLANKS", properties),
                            getLineSpacingProperty("LINE_SPACING", properties),
                            getOnOffTypeProperty("HYPHENATION", properties),
                            getOnOffTypeProperty("SPELLCHECK", properties),
                            getElementRoleTypeProperty("ROLE", properties),
                            getStringProperty("ID", properties),
                            getBooleanProperty("REMOVE_BLANKS_INFRONT_PUNCTUATION", properties),
                            //BEGIN PARAGRAPH FRAME
                            getBorderProperty("FRAME_TOP", properties),
                            getBorderProperty("FRAME_BOTTOM", properties),
                            getBorderProperty("FRAME_LEFT", properties),
                            getBorderProperty("FRAME_RIGHT", properties),
                            getColorProperty("FRAME_BACKGROUND_COLOR", properties),
                            getBooleanProperty("FRAME_THROUGH_SPACING", properties),
                            getLinkStyleProperty("LINK_STYLE", properties)
                            //END PARAGRAPH FRAME
                                                         ));
    }

    /** {@inheritDoc} */
    @Override
    public void handleStyle(String styleName, String parentStyle, ParagraphAlign align,
                            List<TabStop> tabs, HashMap<String, Object> properties)
            throws MTextFormatException {
        // Unlike PAR, a style definition does not open a paragraph; it only leaves the dialog and
        // is recorded at the cursor.
        leaveDialog();
        TabStopList tabList = (tabs == null ? null : new TabStopList(tabs));
        GraphicsBulletData gb = getGraphicsBulletDataProperty("BULLET_GRAPHICS_DATA", properties);
		// Bullet color comes from the BULLET_COLOR key here, while handlePar takes it from the
		// graphic bullet data.
		new AtomStyleSyntax(mCurrentParent, getCurrentLine(), styleName,
                            parentStyle, align,
                            extractUnitValue("INDENT_FIRST", properties),
                            extractUnitValue("INDENT_LEFT", properties),
                            extractUnitValue("INDENT_RIGHT", properties),
                            extractUnitValue("SPACE_BEFORE", properties),
                            extractUnitValue("SPACE_AFTER", properties),
							tabList,
                            getLocaleProperty("LOCALE", properties),
                            getBulletTypeProperty("BULLET_TYPE", properties),
                            getCharacterProperty("BULLET_CHAR", properties),
                            getStringProperty("BULLET_PREFIX", properties),
                            getStringProperty("BULLET_POSTFIX", properties),
                            getIntegerProperty("BULLET_NUMBER_VALUE", properties),
                            getIntegerProperty("BULLET_LEVEL", properties),
                            getFontProperty("BULLET_FONT", properties),
                            (gb == null ? null : gb.getType()),
                            getColorProperty("BULLET_COLOR", properties),
                            getBackgroundColorProperty("BULLET_BG_COLOR", properties),
                            (gb == null ? null : Double.valueOf(gb.getSize())),
                            getBooleanProperty("FIRST_LEVEL_BULLET_DOT", properties),
                            getBooleanProperty("BIND_LINES", properties),
                            getBooleanProperty("BIND_WITH_NEXT", properties),
                            getBooleanProperty("BIND_WITH_PREVIOUS", properties),
                            extractUnitValue("MINIMUM_SPACE", properties),
                            getIntegerProperty("ORPHANS", properties),
                            getIntegerProperty("WIDOWS", properties),
                            getIntegerProperty("PREV_WIDOWS", properties),
                            getFontProperty("DEFAULT_FONT", properties),
                            getBooleanProperty("UNDERLINE_THROUGH_TABS", properties),
                            getBreakTypeProperty("BREAK_AFTER", properties),
                            getBreakTypeProperty("BREAK_BEFORE", properties),
                            extractUnitValue("TOP_LINE_DISTANCE", properties),
                            getColorProperty("DEFAULT_COLOR", properties),
                            getBackgroundColorProperty("BACKGROUND_COLOR", properties),
                            getSpaceResolutionProperty("SPACE_BEFORE_RESOLUTION", properties),
                            getSpaceResolutionProperty("SPACE_AFTER_RESOLUTION", properties),
                            getCaseCorrectionProperty("NEXT_CASE_CORRECTION", properties),
                            getBooleanProperty("REDUCE_MULTIPLE_BLANKS", properties),
                            getLineSpacingProperty("LINE_SPACING", properties),
                            getOnOffTypeProperty("HYPHENATION", properties),
                            getOnOffTypeProperty("SPELLCHECK", properties),
                            getElementRoleTypeProperty("ROLE", properties),
                            getStringProperty("ID", properties),
                            getBooleanProperty("REMOVE_BLANKS_INFRONT_PUNCTUATION", properties),
//BEGIN PARAGRAPH FRAME
                            getBorderProperty("FRAME_TOP", properties),
                            getBorderProperty("FRAME_BOTTOM", properties),
                            getBorderProperty("FRAME_LEFT", properties),
                            getBorderProperty("FRAME_RIGHT", properties),
                            getColorProperty("FRAME_BACKGROUND_COLOR", properties),
                            getBooleanProperty("FRAME_THROUGH_SPACING", properties),
                            getLinkStyleProperty("LINK_STYLE", properties)
//END PARAGRAPH FRAME
                                );
	}

    private LinkStyle getLinkStyleProperty(String property, Map<String, Object> properties) {
        // Same checked lookup as the other typed getters, for the link style.
        return (LinkStyle) checkClass(property, properties.get(property),
                                      LinkStyle.class);
    }

    private void startParagraph(AbstractAtomAlignSyntax atom) {
        // Closes the current paragraph, graphic and dialog, then wraps the given atom in a new
        // paragraph that becomes the cursor, so paragraphs are siblings rather than nested.
        leaveParagraph();
        mCurrentParent = new ParagraphSyntax(mCurrentParent, getSourceCode(), atom);
    }

	/** {@inheritDoc} */
	@Override
    public void handleSyn() throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then adds the SYN marker.
		new AtomSynSyntax(mCurrentParent, getCurrentLine());
	}

	/** {@inheritDoc} */
	@Override
    public void handleTab() throws MTextFormatException {
		leaveDialog();
		// TAB without stops is created at the cursor with a null stop list; TAB with stops opens a
		// paragraph instead.
		new AtomTabSyntax(mCurrentParent, getCurrentLine(), null);
	}

	/** {@inheritDoc} */
	@Override
    public void handleTab(TabStop[] stops)
			throws MTextFormatException {
        // The stops are wrapped in TabStopValues and open a new paragraph.
        startParagraph(new AtomTabSyntax(null, getCurrentLine(),
                                  new TabStopValues(stops)));
    }

	/** {@inheritDoc} */
	@Override
    public void handleTabTyp(int typ) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the tab type.
		new AtomTabTypeSyntax(mCurrentParent, getCurrentLine(), typ);
	}

	/** {@inheritDoc} */
	@Override
    public void handleTopExit(String modelName) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the exit model name.
		new AtomTopExitSyntax(mCurrentParent, getCurrentLine(), modelName);
	}

	/** {@inheritDoc} */
	@Override
    public void handleTopInline(boolean start) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records whether the inline section starts or ends.
		new AtomTopInlineSyntax(mCurrentParent, getCurrentLine(), start);
	}

	/** {@inheritDoc} */
	@Override
    public void handleTopModel(String modelName)
			throws MTextFormatException {
        // Leaves the dialog, then records the top model name.
        leaveDialog();
		new AtomTopSyntax(mCurrentParent, getCurrentLine(), modelName);
	}
	
	/** {@inheritDoc} */
	@Override
    public void handleBase(FolderName base) throws MTextFormatException {
		// BASE is attached to the root whatever the cursor position.
		new AtomBaseSyntax(mModelRoot, getCurrentLine(), base);
	}

	/** {@inheritDoc} */
	@Override
    public void handleImgProcessCancel(Boolean processCancel) throws MTextFormatException {
		// Recorded in the dialog, which is created if needed.
		new AtomImgProcessCancelSyntax(getDialog(), getCurrentLine(), processCancel);
	}

	/**
	 * Inform this handler that the prepared source code snippet is used
	 * and needs to be applied/assigned to a {@link ISourceSnippet}
	 * implementation element in the syntax tree.
	 * @return the prepared source code snippet
	 */
	private ISourceSnippet getCurrentLine() {
		mCurrentLineHandled = true;
		return mCurrentLine;
	}

	/** Sets the source snippet of the line that is parsed next. */
    public void setCurrentLine(ISourceSnippet currentLine) {
		// Clearing the last CHK atom limits CHK merging to one line.
		mLastChkSyntax = null;
		mCurrentLine = currentLine;
		mCurrentLineHandled = false;
        if (mCurrentLine != null) {
            // if current line handler changed, we can clean up the tag
            mCurrentLine.get(0).setTag(null);
        }
	}
	
	/**
	 * Indicator if the prepared source code snippet has been used
	 * by a {@link ISourceSnippet} implementation element in the syntax tree.
	 * @return indicator if the prepared source code snippet has been used
	 */
    public boolean isCurrentLineHandled() {
		return mCurrentLineHandled;
	}

	/** {@inheritDoc} */
	@Override
    public void handleOclIps(String name, int posX, int posY)
			throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records name and position.
		new AtomOclIpsSyntax(mCurrentParent, getCurrentLine(), name, posX, posY);
	}

	/** {@inheritDoc} */
	@Override
    public void handleOclOvl(String name, int posX, int posY)
			throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records name and position.
		new AtomOclOvlSyntax(mCurrentParent, getCurrentLine(), name, posX, posY);
	}

	/** {@inheritDoc} */
	@Override
    public void handleOclPageControlPagePosX(int offsetX) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the horizontal page position.
		new AtomOclPagePosXSyntax(mCurrentParent, getCurrentLine(), offsetX);
	}

	/** {@inheritDoc} */
	@Override
    public void handleOclPageControlPagePosY(int offsetY) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the vertical page position.
		new AtomOclPagePosYSyntax(mCurrentParent, getCurrentLine(), offsetY);
	}

	/** {@inheritDoc} */
	@Override
    public void handleOclImm(String name) throws MTextFormatException {
		leaveDialog();
		// Leaves the dialog, then records the name.
		new AtomOclImmSyntax(mCurrentParent, getCurrentLine(), name);
	}

	@Override
	public void handleDebug(IDebugger.MessageLevel level, String message) throws MTextFormatException {
	    new AtomDebugSyntax(mCurrentParent, getCurrentLine(), level, message);
	}

	@Override
	public void handleErr(String errorModel) throws MTextFormatException {
		new AtomErrSyntax(mCurrentParent, getCurrentLine(), errorModel);
	}
	
	@Override
    public void handleFixMe(String message) {
		new AtomFixmeSyntax(mCurrentParent, getCurrentLine(), message);
    }

	@Override
	public void handleToDo(String message) {
		new AtomTodoSyntax(mCurrentParent, getCurrentLine(), message);
	}

    @Override
	public void handleIf(Condition condition) throws MTextFormatException {
        // The IF atom is built without a parent and becomes the header of a new conditional at the
        // cursor.
        AtomIfSyntax conditionSyntax = new AtomIfSyntax(null, getCurrentLine(), condition);
        EnhancedConditionSyntax syntax = new EnhancedConditionSyntax(mCurrentParent, getSourceCode(),
                                                                         conditionSyntax);
        BlockCommandSyntax ifBlock = syntax.getIfBlock();
        // The if-block is pushed and becomes the cursor; ELS swaps it for the else block and END
        // closes it.
        pushBlockSyntax(ifBlock);
        mCurrentParent = ifBlock;
        // mGraf enters the block too, so graphics inside the branch attach there.
        mGraf.pushAndSetParent(mCurrentParent);
	}

    /** {@inheritDoc} */
    @Override
    public void handleWhile(Condition condition) throws MTextFormatException {
        // WHILE closes no paragraph but leaves the dialog, then opens a loop whose command block
        // is pushed and becomes the cursor.
        leaveDialog();
        AtomWhileSyntax loopSyntax = new AtomWhileSyntax(null, getCurrentLine(), condition);
        WhileSyntax whileSyntax = new WhileSyntax(mCurrentParent, getSourceCode(), loopSyntax);
        BlockCommandSyntax commandBlock = whileSyntax.getCommandBlock();
        pushBlockSyntax(commandBlock);
        mCurrentParent = commandBlock;
        mGraf.pushAndSetParent(mCurrentParent);
    }

	@Override
	public void handleBreak() throws MTextFormatException {
		// BREAK and CONTINUE are plain atoms at the cursor and do not touch the block stack.
		new AtomBreakSyntax(mCurrentParent, getCurrentLine());
	}

	@Override
	public void handleContinue() throws MTextFormatException {
		new AtomContinueSyntax(mCurrentParent, getCurrentLine());
	}

	@Override
    public void handleModel(MTextModelType modelType,
                            MTextModelSingletonType singletonType,
                            String title, boolean staticModel) {
        // The MODEL header is attached to the root whatever the cursor position.
        new AtomModelSyntax(mModelRoot, getCurrentLine(), modelType, singletonType, title,
                            staticModel);
	}

    /** {@inheritDoc} */
    @Override
    public Map<String, String> getDestinationFontNameAliases() {
        // Returns null; this builder supplies no destination aliases.
        return null;
    }

    /**
     * Gets the current used or creates a new used barcode parser.
     * 
     * @return The current used barcode parser.
     */
	private BarcodeLinesParserWriter getBarcodeParser() {
		if (mBarcodeParser == null) {
		    // The syntax handler is bound to the cursor at the moment the block starts, so every
		    // line of that block attaches under that element.
		    ISyntaxElement parent = mCurrentParent;
			mBarcodeParser = new BarcodeLinesParserWriter(new BarcodeSyntaxHandler(parent));
		}
		return mBarcodeParser;
	}

    /** {@inheritDoc} */
    @Override
    public void handleUses(String modelResource, String dataModel, VariableName provider,
                           UsesInstance usesKind, List<WithAlias> withAliases) {
        // A null alias list stays null; otherwise it is wrapped in WithAliases.
        WithAliases aliases = null;
        if (withAliases != null) {
            aliases = new WithAliases(withAliases);
        }
        // USES is attached to the root whatever the cursor position.
        new AtomUsesSyntax(mModelRoot, getCurrentLine(), modelResource, dataModel, provider, usesKind,
                           aliases);
    }

    /** {@inheritDoc} */
    @Override
    public void handleForeach(VariableName provider, VariableName loopVariable) {
        leaveDialog();
        // Same pattern as WHILE: the loop's command block is pushed, becomes the cursor and is
        // pushed onto mGraf.
        AtomForeachSyntax loopSyntax = new AtomForeachSyntax(null, getCurrentLine(),
                                                             provider, loopVariable);
        ForeachSyntax whileSyntax
            = new ForeachSyntax(mCurrentParent, getSourceCode(), loopSyntax);
        BlockCommandSyntax commandBlock = whileSyntax.getCommandBlock();
        pushBlockSyntax(commandBlock);
        mCurrentParent = commandBlock;
        mGraf.pushAndSetParent(mCurrentParent);
    }
    
    /** {@inheritDoc} */
    @Override
    public void handleWith(VariableName provider, VariableName loopVariable) {
        leaveDialog();
        // Same pattern for WITH: the command block is pushed and becomes the cursor.
        AtomWithSyntax atomWithSyntax = new AtomWithSyntax(null, getCurrentLine(),
                                                           provider, loopVariable);
        WithSyntax withSyntax = new WithSyntax(mCurrentParent, getSourceCode(), atomWithSyntax);
        BlockCommandSyntax blockSyntax = withSyntax.getCommandBlock();
        pushBlockSyntax(blockSyntax);
        mCurrentParent = blockSyntax;
        mGraf.pushAndSetParent(mCurrentParent);
    }
    
    /*
     * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#handleTableHeaderFooterEnd(boolean)
     */
	@Override
    public void handleTableHeaderFooterEnd(boolean isHeader) throws MTextFormatException {
        // Closes any paragraph of the header or footer before looking for it.
        leaveParagraph();
        // Climbs to the nearest header or to the nearest footer, depending on isHeader.
        findParent(isHeader ? TableHeaderSyntax.class : TableFooterSyntax.class);
        if (isHeader) {
            new AtomTableHeaderEndSyntax(mCurrentParent, getCurrentLine());
        } else {
            new AtomTableFooterEndSyntax(mCurrentParent, getCurrentLine());
        }
        // The cursor steps out only when the search reached a header or footer.
        if (mCurrentParent instanceof TableHeaderSyntax || mCurrentParent instanceof TableFooterSyntax) {
            mCurrentParent = mCurrentParent.getParent();
        }
	}

    /*
     * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#handleTableHeaderFooterStart(boolean, boolean)
     */
	@Override
    public void handleTableHeaderFooterStart(boolean isHeader, boolean onFirstLastPage) throws MTextFormatException {
        leaveParagraph();
        // Headers and footers hang directly from the nearest table.
        findParent(TableSyntax.class);
        if (isHeader) {
            // The new header or footer container becomes the cursor, so its rows attach to it.
            mCurrentParent = new TableHeaderSyntax(mCurrentParent, getSourceCode(),
                                                   new AtomTableHeaderSyntax(mCurrentParent, getCurrentLine(),
                                                                             onFirstLastPage));
        } else {
            mCurrentParent = new TableFooterSyntax(mCurrentParent, getSourceCode(),
                                                   new AtomTableFooterSyntax(mCurrentParent, getCurrentLine(),
                                                                             onFirstLastPage));
        }
	}

	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
	 *          handleWatermark(java.lang.String,int,int,de.dorrevia.mtext.editor.model.WatermarkLayerType)
	 */
	@Override
    public void handleWatermark(String model, int y, int x, WatermarkLayerType layer) throws MTextFormatException {
		leaveDialog();
        // When model is the empty string, both offsets are dropped; otherwise a negative offset is
        // stored as null, so y = -1 and x = 500 give no y and an x of 500.
        boolean none = "".equals(model);
        UnitValue yValue = (none || y < 0 ? null : new UnitValue(y, UnitValue.INTERNAL));
        UnitValue xValue = (none || x < 0 ? null : new UnitValue(x, UnitValue.INTERNAL));
        new AtomWatermarkSyntax(mCurrentParent, getCurrentLine(), model, yValue, xValue, layer);
	}	
	
	/*
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#handleSerial(de.dorrevia.mtext.editor.model.VariableName, de.dorrevia.mtext.editor.model.VariableName)
	 */
	@Override
    public void handleSerial(VariableName provider, VariableName loopVariable) {
		// Records the provider and loop variable at the cursor; no block is opened.
		new AtomSerialSyntax(mCurrentParent, getCurrentLine(), provider, loopVariable);
	}
	
	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#handleDscGuiStyleInfo(java.lang.String, de.dorrevia.mtext.editor.model.StyleDisplayInfo, boolean)
	 */
	@Override
    public void handleDscGuiStyleInfo(String name, StyleDisplayInfo info, boolean visible) throws MTextFormatException {
		// The style info fields are copied out of StyleDisplayInfo one by one.
		new AtomDscGuiStyleInfoSyntax(mCurrentParent, getCurrentLine(), name,
                                      info.getDisplayName(),
				                      visible, info.getApplyFont(),
				                      info.getApplyColor(),
				                      info.getInline());
	}
	
    private PageHeader getHeader(PropertyValues props) {
        // Three outcomes: an unset property gives null, a set property with a null value gives a
        // placeholder header named none, and otherwise the stored header is returned.
        if (props.isSet(DocumentSectionProperty.HEADER)) {
            PageHeader result = props.getValue(DocumentSectionProperty.HEADER, false);
            return (result == null ? new PageHeader("none") : result);
        }
        return null;
    }

    private PageFooter getFooter(PropertyValues props) {
        // Same three outcomes as getHeader, for the footer.
        if (props.isSet(DocumentSectionProperty.FOOTER)) {
            PageFooter result = props.getValue(DocumentSectionProperty.FOOTER, false);
            return (result == null ? new PageFooter("none") : result);
        }
        return null;
    }

    private Watermark getWatermark(PropertyValues props) {
        // Same three outcomes; the placeholder watermark is named none, with offsets 0 and 0 and a
        // null layer.
        if (props.isSet(DocumentSectionProperty.WATERMARK)) {
            Watermark result = props.getValue(DocumentSectionProperty.WATERMARK, false);
            return (result == null ? new Watermark("none", 0, 0, null) : result);
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void handleSection(PropertyValues props) {
        // Section properties are read one by one; integer measures are wrapped by getUnitValue so
        // unset ones stay null, column lefts go through convertWidths, and header, footer and
        // watermark use the placeholder rules above.
        leaveParagraph();
        new AtomSectionSyntax(mCurrentParent, getCurrentLine(),
                              props.getValue(DocumentSectionProperty.BREAK_AFTER, false),
                              props.getValue(DocumentSectionProperty.BREAK_BEFORE, false),
                              props.getValue(DocumentSectionProperty.COLLATE, false),
                              props.getValue(DocumentSectionProperty.COLUMN_COUNT, false),
                              getUnitValue(props.getValue(DocumentSectionProperty.COLUMN_GAP, false)),
                              new UnitValues(convertWidths(props.getValue(DocumentSectionProperty.COLUMN_LEFTS))),
                              getUnitValue(props.getValue(DocumentSectionProperty.COLUMNS_RIGHT_MARGIN, false)),
                              getUnitValue(props.getValue(DocumentSectionProperty.LOGICAL_PAGE_HEIGHT, false)),
                              props.getValue(DocumentSectionProperty.COPIES, false),
                              props.getValue(DocumentSectionProperty.DESCRIPTION, false),
                              props.getValue(DocumentSectionProperty.DUPLEX_MODE, false),
                              getFooter(props),
                              getHeader(props),
                              props.getValue(DocumentSectionProperty.LANDSCAPE, false),
                              getUnitValue(props.getValue(DocumentSectionProperty.LEFT_INSET, false)),
                              getUnitValue(props.getValue(DocumentSectionProperty.TOP_INSET, false)),
                              getUnitValue(props.getValue(DocumentSectionProperty.RIGHT_INSET, false)),
                              getUnitValue(props.getValue(DocumentSectionProperty.BOTTOM_INSET, false)),
                              props.getValue(DocumentSectionProperty.MEDIUM_MAP, false),
                              props.getValue(DocumentSectionProperty.OUTPUT_TRAY, false),
                              props.getValue(DocumentSectionProperty.PAGE_SIDE, false),
                              props.getValue(DocumentSectionProperty.PAPER_SOURCE, false),
                              props.getValue(DocumentSectionProperty.PAGE_SIZE, false),
                              getUnitValue(props.getValue(DocumentSectionProperty.PAGE_LEFT_INSET, false)),
                              getUnitValue(props.getValue(DocumentSectionProperty.PAGE_TOP_INSET, false)),
                              getWatermark(props),
                              getUnitValue(props.getValue(DocumentSectionProperty.HEADER_HEIGHT, false)),
                              getUnitValue(props.getValue(DocumentSectionProperty.FOOTER_HEIGHT, false)),
                              props.getValue(DocumentSectionProperty.OUTPUT_CONTROL_VALIDITY, false),
                              getUnitValue(props.getValue(DocumentSectionProperty.DEFAULT_TABSTOP, false)),
                              props.getValue(DocumentSectionProperty.PAGE_NUMBER_START, false),
                              props.getValue(DocumentSectionProperty.FOOTER_ON_LAST_PAGE, false),
                              props.getValue(DocumentSectionProperty.KEEP, false),
                              getUnitValue(props.getValue(DocumentSectionProperty.MIN_SPACE, false)),
                              props.getValue(DocumentSectionProperty.PARAGRAPH_STYLE, false),
                              props.getValue(DocumentSectionProperty.LAYOUT, false),
                              props.getValue(DocumentSectionProperty.ATTACHMENT_PAGE_RANGE, false),
                              props.getValue(DocumentSectionProperty.ATTACHMENT_URL, false),
                              props.getValue(DocumentSectionProperty.USE_ATTACHMENT_PAGE_SIZES, false),
                              props.getValue(DocumentSectionProperty.OPTIONAL, false),
                              props.getValue(DocumentSectionProperty.OPTIONAL_GROUP_ID, false),
                              props.getValue(DocumentSectionProperty.ID, false),
                              props.getValue(DocumentSectionProperty.ROLE, false),
                              props.getValue(DocumentSectionProperty.PRODUCE_ENDNOTES, false),
                              getUnitValue(props.getValue(DocumentSectionProperty.ATTACHMENT_LEFT, false)),
                              getUnitValue(props.getValue(DocumentSectionProperty.ATTACHMENT_TOP, false)),
                              getUnitValue(props.getValue(DocumentSectionProperty.ATTACHMENT_WIDTH, false)),
                              getUnitValue(props.getValue(DocumentSectionProperty.ATTACHMENT_HEIGHT, false)),
                              props.getValue(DocumentSectionProperty.ENDNOTE_SEPARATOR, false),
                              props.getValue(DocumentSectionProperty.FOOTNOTE_SEPARATOR, false),
                              props.getValue(DocumentSectionProperty.EMPTY_BACK_PAGE_LAYOUT,
                                                                     false),
                              props.getValue(DocumentSectionProperty.FOOTNOTE_NUMBER_START, false)
        );
    }

    public void handleImage(String uri, ImagePropertyMap bitmapProps, String id) throws MTextFormatException {
        // Inline images, unlike GRF files, are attached at the cursor.
        leaveDialog();
        Point size = bitmapProps.getSize();
        Integer bottom = bitmapProps.getBottom();
        // The position must be set, because both coordinates are read from it without a null
        // check; size, bottom and minimum space are optional and become null when missing, and
        // only an explicit TRUE relative X yields Anchor.Horizontal.RELATIVE.
        AtomImageSyntax bmp = new AtomImageSyntax(
                null, getCurrentLine(), uri,
 				bitmapProps.getBordered(),
				bitmapProps.getRotation(),
				bitmapProps.getHidden(),
				new UnitValue(bitmapProps.getPosition().getX(), UnitValue.INTERNAL),
                new UnitValue(bitmapProps.getPosition().getY(), UnitValue.INTERNAL),
                (size != null ? new UnitValue(size.getX(), UnitValue.INTERNAL) : null),
				(size != null ? new UnitValue(size.getY(), UnitValue.INTERNAL) : null),
                (bottom == null ? null : new UnitValue(bottom.intValue(), UnitValue.INTERNAL)),
				bitmapProps.getLayer(),
                bitmapProps.getWrap(),
				(Boolean.TRUE.equals(bitmapProps.getPositionRelativeX()) ? Anchor.Horizontal.RELATIVE : null),
				bitmapProps.getVerticalAnchor(),
        bitmapProps.getBreakBefore(),
        bitmapProps.getBreakAfter(),
        bitmapProps.getBindWithNext(),
        bitmapProps.getBindWithPrevious(),
				(bitmapProps.getMinimumSpace() == null ? null
                    : new UnitValue(bitmapProps.getMinimumSpace().intValue(), UnitValue.INTERNAL)),
                bitmapProps.getPrevWidows(),
				bitmapProps.getSpaceAfterResolution(),
				bitmapProps.getSpaceBeforeResolution(),
				bitmapProps.getRole(), id,
				bitmapProps.getDescription(),
				bitmapProps.getLink());
        // A null cursor falls back to the root, so the image always gets a parent.
        if (mCurrentParent == null) {
            mCurrentParent = mModelRoot;
        }
		new BitmapImageSyntax(mCurrentParent, getSourceCode(), bmp);
	}

	@Override
	public void handleInsertionPointStart(String definition,
                                          String originalLine) {
        AtomIPStartSyntax startSyntax = new AtomIPStartSyntax(null, getCurrentLine(), definition,
                                                              originalLine);
        // The start atom gets sort order 0 and the matching end atom gets 2.
        startSyntax.setSortOrder(0);
		InsertionPointSyntax ipSyntax = new InsertionPointSyntax(mCurrentParent, getSourceCode(),
                                                                 startSyntax);
        // Content between start and end goes into the insertion point's command block, and mGraf
        // follows; the insertion point is not pushed on mCurrentBlock.
        mCurrentParent = ipSyntax.getCommandBlock();
        mCurrentInsertionPoint = ipSyntax;
        mGraf.pushAndSetParent(mCurrentParent);
	}

	@Override
    public void handleInsertionPointEnd() {
		if (mCurrentInsertionPoint != null) {
            // The end atom is created under the insertion point element itself, then the cursor
            // returns to that element's parent and mGraf drops one level.
            AtomIPEndSyntax endSyntax = new AtomIPEndSyntax(mCurrentInsertionPoint, getCurrentLine());
            endSyntax.setSortOrder(2);
			mCurrentParent = mCurrentInsertionPoint.getParent();
			mGraf.popParent();
			mCurrentInsertionPoint = null;
		} else {
			// no open insertion point
			new AtomIPEndSyntax(mCurrentParent, getCurrentLine());
		}
	}

    @Override
    public void handleSplit(VariableName target, String splitOn, String expression) {
        // Records target, separator and expression at the cursor.
        new AtomSplitSyntax(mCurrentParent, getCurrentLine(), target, splitOn, expression);
    }

    @Override
    public void handleCase(String[] values) throws MTextFormatException {
        // Looks at the innermost block without popping it, to learn whether a previous case is
        // still open.
        BlockCommandSyntax prevBlock = peekBlockSyntax();
        // If so, findCaseParent closes it, so the new case becomes a sibling of the previous one.
        findCaseParent(prevBlock);
        CaseSyntax caseSyntax = new CaseSyntax(mCurrentParent, getSourceCode(), getCurrentLine(),
                                               new StringValues(values));
        BlockCommandSyntax caseBlock = caseSyntax.getBlockCommandSyntax();
        // The case block is pushed and becomes the cursor; END or the next case closes it.
        pushBlockSyntax(caseBlock);
        mCurrentParent = caseBlock;
    }

    @Override
    public void handleCaseDefault() throws MTextFormatException {
        BlockCommandSyntax prevBlock = peekBlockSyntax();
        // A default case closes an open previous case the same way before opening its own block.
        findCaseParent(prevBlock);
        CaseDefaultSyntax caseDefaultSyntax = new CaseDefaultSyntax(mCurrentParent,
                                                                    getSourceCode(), getCurrentLine());
        BlockCommandSyntax caseBlock = caseDefaultSyntax.getBlockCommandSyntax();
        pushBlockSyntax(caseBlock);
        mCurrentParent = caseBlock;
    }

    private void findCaseParent(BlockCommandSyntax prevBlock) {
        // Applies only when the cursor is not the switch itself and the innermost block belongs to
        // a CaseSyntax: the cursor moves to that case's parent and the block is popped. Blocks of
        // CaseDefaultSyntax do not match this test.
        if (!(mCurrentParent instanceof SwitchCaseSyntax) && prevBlock != null
                && prevBlock.getParent() instanceof CaseSyntax) {
            mCurrentParent = prevBlock.getParent().getParent();
            popBlockSyntax();
        }
    }

    @Override
    public void handleSwitch(SwitchCondition condition) throws MTextFormatException {
        AtomSwitchSyntax switchSyntax = new AtomSwitchSyntax(null, getCurrentLine(), condition);
        // The switch container becomes the cursor but is not pushed on mCurrentBlock; only its
        // case blocks are.
        mCurrentParent = new SwitchCaseSyntax(mCurrentParent, getSourceCode(), switchSyntax);
    }

    @Override
    public void handleDoneModelOptions(Boolean save, Boolean close, Boolean validationWarning) {
        // Records the three options, any of which may be null.
        new AtomDoneModelOptionsSyntax(mCurrentParent, getCurrentLine(), save, close, validationWarning);
    }

    @Override
    public void handleLayout(String layoutName, String layoutParent, PropertyValues props) {
        // Layouts close the paragraph and take the page-related subset of the section properties,
        // with the same placeholder rules for header, footer and watermark.
        leaveParagraph();
        new AtomLayoutSyntax(mCurrentParent, getCurrentLine(), layoutName, layoutParent,
                getUnitValue(props.getValue(DocumentSectionProperty.LOGICAL_PAGE_HEIGHT, false)),
                getFooter(props),
                getHeader(props),
                props.getValue(DocumentSectionProperty.LANDSCAPE, false),
                getUnitValue(props.getValue(DocumentSectionProperty.LEFT_INSET, false)),
                getUnitValue(props.getValue(DocumentSectionProperty.TOP_INSET, false)),
                getUnitValue(props.getValue(DocumentSectionProperty.RIGHT_INSET, false)),
                getUnitValue(props.getValue(DocumentSectionProperty.BOTTOM_INSET, false)),
                props.getValue(DocumentSectionProperty.MEDIUM_MAP, false),
                props.getValue(DocumentSectionProperty.OUTPUT_TRAY, false),
                props.getValue(DocumentSectionProperty.PAPER_SOURCE, false),
                props.getValue(DocumentSectionProperty.PAGE_SIZE, false),
                getWatermark(props),
                getUnitValue(props.getValue(DocumentSectionProperty.HEADER_HEIGHT, false)),
                getUnitValue(props.getValue(DocumentSectionProperty.FOOTER_HEIGHT, false)),
                props.getValue(DocumentSectionProperty.ENDNOTE_SEPARATOR, false),
                props.getValue(DocumentSectionProperty.FOOTNOTE_SEPARATOR, false)
        );
    }

    @Override
    public void handleSetContentStart(VariableName variableName) {
        // SET CONTENT start and end are plain markers at the cursor; neither moves it.
        new AtomSetContentStartSyntax(mCurrentParent, getCurrentLine(), variableName);
    }

    @Override
    public void handleSetContentEnd() {
        new AtomSetContentEndSyntax(mCurrentParent, getCurrentLine());
    }

    /** {@inheritDoc} */
    @Override
    public void handleFormField(FormFieldControlType type, Map<FormFieldProperty, Object> properties) {
        // CONTAINER_START opens a container at the cursor and creates its start atom inside it;
        // the controls that follow join it until CONTAINER_END.
        if (type == FormFieldControlType.CONTAINER_START) {
            mCurrentFormFieldContainer = new FormFieldContainerSyntax(mCurrentParent, getSourceCode());
            // Property values are cast directly, so each must be of the expected type or null; a
            // value of another type throws ClassCastException.
            Integer x = (Integer) properties.get(FormFieldProperty.X);
            Integer y = (Integer) properties.get(FormFieldProperty.Y);
            ImageProperty.Wrap wrapStyle = (ImageProperty.Wrap) properties.get(FormFieldProperty.WRAP);
            Anchor.Horizontal anchorX = (Anchor.Horizontal) properties.get(FormFieldProperty.ANCHORX);
            Anchor.Vertical anchorY = (Anchor.Vertical) properties.get(FormFieldProperty.ANCHORY);
            Boolean interactiveInOutputFormat = (Boolean) properties.get(FormFieldProperty.INTERACTIVEINOUTPUTFORMAT);
            Integer bottom = (Integer) properties.get(FormFieldProperty.BOTTOM);
            BreakType breakAfter = (BreakType) properties.get(FormFieldProperty.BREAKAFTER);
            BreakType breakBefore = (BreakType) properties.get(FormFieldProperty.BREAKBEFORE);
            Boolean keepWithPrevious = (Boolean) properties.get(FormFieldProperty.KEEPWITHPREVIOUS);
            Boolean keepWithNext = (Boolean) properties.get(FormFieldProperty.KEEPWITHNEXT);
            Integer minSpace = (Integer) properties.get(FormFieldProperty.MINSPACE);
            Integer prevWidows = (Integer) properties.get(FormFieldProperty.PREVWIDOWS);
            SpaceResolution spaceBeforeResolution = (SpaceResolution) properties.get(FormFieldProperty.SPACEBEFORERESOLUTION);
            SpaceResolution spaceAfterResolution = (SpaceResolution) properties.get(FormFieldProperty.SPACEAFTERRESOLUTION);
            new AtomFormFieldStartSyntax(mCurrentFormFieldContainer, getCurrentLine(),
                                         x == null ? null : new UnitValue(x.intValue(), UnitValue.INTERNAL),
                                         y == null ? null : new UnitValue(y.intValue(), UnitValue.INTERNAL),
                                         anchorX, anchorY, wrapStyle, interactiveInOutputFormat,
                                         bottom == null ? null : new UnitValue(bottom.intValue(), UnitValue.INTERNAL),
                                         breakBefore, breakAfter, keepWithPrevious, keepWithNext,
                                         minSpace == null ? null : new UnitValue(minSpace.intValue(), UnitValue.INTERNAL),
                                         prevWidows, spaceAfterResolution, spaceBeforeResolution
            );
        } else if (type == FormFieldControlType.CONTAINER_END) {
            // An end without a start creates a container flagged as auto-created, so the end atom
            // still has a parent.
            if (mCurrentFormFieldContainer == null) {
                // no open container, create one implicitly
                mCurrentFormFieldContainer = new FormFieldContainerSyntax(mCurrentParent, getSourceCode());
                mCurrentFormFieldContainer.setAutoCreated(true);
            }
            new AtomFormFieldEndSyntax(mCurrentFormFieldContainer, getCurrentLine());
            // The container is closed; the next control starts a new one.
            mCurrentFormFieldContainer = null;
        } else {
            // A control outside any container gets an implicit, auto-created container that stays
            // open for the controls that follow.
            if (mCurrentFormFieldContainer == null) {
                // no open container, create one implicitly
                mCurrentFormFieldContainer = new FormFieldContainerSyntax(mCurrentParent, getSourceCode());
                mCurrentFormFieldContainer.setAutoCreated(true);
            }
            Integer x = (Integer) properties.get(FormFieldProperty.X);
            Integer y = (Integer) properties.get(FormFieldProperty.Y);
            Boolean hidden = (Boolean) properties.get(FormFieldProperty.HIDDEN);
            Boolean readonly = (Boolean) properties.get(FormFieldProperty.READONLY);
            String name = (String) properties.get(FormFieldProperty.NAME);
            String alternateName = (String) properties.get(FormFieldProperty.ALTERNATENAME);
            // Each event is wrapped even when its script is absent, so the atom receives event
            // objects that may hold null.
            FormFieldEvent onFocus = new FormFieldEvent((String) properties.get(FormFieldProperty.ONFOCUS));
            FormFieldEvent onBlur = new FormFieldEvent((String) properties.get(FormFieldProperty.ONBLUR));
            FormFieldEvent onValidate = new FormFieldEvent((String) properties.get(FormFieldProperty.ONVALIDATE));
            FormFieldEvent onMousePressed = new FormFieldEvent((String) properties.get(FormFieldProperty.ONMOUSEPRESSED));
            FormFieldEvent onMouseReleased = new FormFieldEvent((String) properties.get(FormFieldProperty.ONMOUSERELEASED));
            FormFieldEvent onModify = new FormFieldEvent((String) properties.get(FormFieldProperty.ONMODIFY));
            FormFieldEvent onClick = new FormFieldEvent((String) properties.get(FormFieldProperty.ONCLICK));
            FormFieldEvent onFormat = new FormFieldEvent((String) properties.get(FormFieldProperty.ONFORMAT));
            Color color = (Color) properties.get(FormFieldProperty.COLOR);
            Color borderColor = (Color) properties.get(FormFieldProperty.BORDERCOLOR);
            Color backgroundColor = (Color) properties.get(FormFieldProperty.BACKGROUNDCOLOR);
            Boolean printable = (Boolean) properties.get(FormFieldProperty.PRINTABLE);
            Boolean required = (Boolean) properties.get(FormFieldProperty.REQUIRED);
            String editorValue = (String) properties.get(FormFieldProperty.EDITORVALUE);
            ApplyChangesOption applyChanges = (ApplyChangesOption) properties.get(FormFieldProperty.APPLYCHANGES);
            // All controls use the container's source code object.
            ISourceCode sourceCode = mCurrentFormFieldContainer.getSourceCode();
            // Each control type reads its own extra keys; a type not listed adds nothing beyond an
            // implicit container.
            switch (type) {
                case TEXTFIELD: {
                    // Text fields add text, size, length, alignment, transparency and comb
                    // settings to the common values.
                    String text = (String) properties.get(FormFieldProperty.TEXT);
                    Boolean multiline = (Boolean) properties.get(FormFieldProperty.MULTILINE);
                    Boolean doNotScroll = (Boolean) properties.get(FormFieldProperty.DONOTSCROLL);
                    Integer width = (Integer) properties.get(FormFieldProperty.WIDTH);
                    Integer height = (Integer) properties.get(FormFieldProperty.HEIGHT);
                    Integer maxLength = (Integer) properties.get(FormFieldProperty.MAXLENGTH);
                    AlignmentOption alignment = (AlignmentOption) properties.get(FormFieldProperty.ALIGNMENT);
                    Boolean transparent = (Boolean) properties.get(FormFieldProperty.TRANSPARENT);
                    Boolean comb = (Boolean) properties.get(FormFieldProperty.COMB);
                    new FormFieldTextFieldSyntax(mCurrentFormFieldContainer, sourceCode,
                            new AtomFormFieldTextfieldSyntax(null, getCurrentLine(),
                                    x != null ? new UnitValue(x.intValue(), UnitValue.INTERNAL) : null,
                                    y != null ? new UnitValue(y.intValue(), UnitValue.INTERNAL) : null,
                                    name, alternateName, backgroundColor, borderColor, color, hidden,
                                    readonly, printable, onFocus, onBlur, onValidate, onMousePressed,
                                    onMouseReleased, onModify, onClick, onFormat, editorValue, applyChanges, text,
                                    width != null ? new UnitValue(width.intValue(), UnitValue.INTERNAL) : null,
                                    height != null ? new UnitValue(height.intValue(), UnitValue.INTERNAL) : null,
                                    multiline, doNotScroll, maxLength, alignment,
                                    (FontInformation) properties.get(FormFieldProperty.FONT), transparent, comb,
                                    required
                            ));
                    break;
                }
                case COMBOBOX: {
                    // Comboboxes add size, the values string, the default value and the editable
                    // flag.
                    Integer width = (Integer) properties.get(FormFieldProperty.WIDTH);
                    Integer height = (Integer) properties.get(FormFieldProperty.HEIGHT);
                    String values = (String) properties.get(FormFieldProperty.VALUES);
                    String defaultValue = (String) properties.get(FormFieldProperty.DEFAULTVALUE);
                    Boolean editable = (Boolean) properties.get(FormFieldProperty.EDITABLE);
                    new FormFieldComboBoxSyntax(mCurrentFormFieldContainer, sourceCode,
                            new AtomFormFieldComboboxSyntax(null, getCurrentLine(),
                                    x != null ? new UnitValue(x.intValue(), UnitValue.INTERNAL) : null,
                                    y != null ? new UnitValue(y.intValue(), UnitValue.INTERNAL) : null,
                                    name, alternateName, backgroundColor, borderColor, color, hidden,
                                    readonly, printable, onFocus, onBlur, onValidate, onMousePressed,
                                    onMouseReleased, onModify, onClick, onFormat, editorValue, applyChanges,
                                    width != null ? new UnitValue(width.intValue(), UnitValue.INTERNAL) : null,
                                    height != null ? new UnitValue(height.intValue(), UnitValue.INTERNAL) : null,
                                    values, defaultValue, editable,
                                    (FontInformation) properties.get(FormFieldProperty.FONT),
                                    required
                            ));
                    break;
                }
                case CHECKBOX: {
                    // Checkboxes add the checked value and a square size in internal units.
                    String checked = (String) properties.get(FormFieldProperty.CHECKED);
                    Integer size = (Integer) properties.get(FormFieldProperty.SIZE);
                    new FormFieldCheckBoxSyntax(mCurrentFormFieldContainer, sourceCode,
                            new AtomFormFieldCheckboxSyntax(null, getCurrentLine(),
                                    x != null ? new UnitValue(x.intValue(), UnitValue.INTERNAL) : null,
                                    y != null ? new UnitValue(y.intValue(), UnitValue.INTERNAL) : null,
                                    name, alternateName, backgroundColor, borderColor, color, hidden,
                                    readonly, printable, onFocus, onBlur, onValidate, onMousePressed,
                                    onMouseReleased, onModify, onClick, onFormat, editorValue, applyChanges,
                                    checked,
                                    size != null ? new UnitValue(size.intValue(), UnitValue.INTERNAL) : null,
                                    required
                            ));
                    break;
                }
                case BUTTON: {
                    // Buttons add size, caption value and the active colors; they take no editor
                    // value or apply option.
                    Integer width = (Integer) properties.get(FormFieldProperty.WIDTH);
                    Integer height = (Integer) properties.get(FormFieldProperty.HEIGHT);
                    String value = (String) properties.get(FormFieldProperty.VALUE);
                    Color activeColor = (Color) properties.get(FormFieldProperty.ACTIVECOLOR);
                    Color activeBorderColor = (Color) properties.get(FormFieldProperty.ACTIVEBORDERCOLOR);
                    Color activeBackgroundColor = (Color) properties.get(FormFieldProperty.ACTIVEBACKGROUNDCOLOR);
                    Boolean transparent = (Boolean) properties.get(FormFieldProperty.TRANSPARENT);
                    new FormFieldButtonSyntax(mCurrentFormFieldContainer, sourceCode,
                            new AtomFormFieldButtonSyntax(null, getCurrentLine(),
                                    x != null ? new UnitValue(x.intValue(), UnitValue.INTERNAL) : null,
                                    y != null ? new UnitValue(y.intValue(), UnitValue.INTERNAL) : null,
                                    name, alternateName, backgroundColor, borderColor, color, hidden,
                                    readonly, printable, onFocus, onBlur, onValidate, onMousePressed,
                                    onMouseReleased, onModify, onClick, onFormat,
                                    width != null ? new UnitValue(width.intValue(), UnitValue.INTERNAL) : null,
                                    height != null ? new UnitValue(height.intValue(), UnitValue.INTERNAL) : null,
                                    value, activeBackgroundColor, activeBorderColor, activeColor,
                                    (FontInformation) properties.get(FormFieldProperty.FONT), transparent
                            ));
                    break;
                }
                case RADIOBUTTON: {
                    // Radio buttons add the checked value, group name and size.
                    String checked = (String) properties.get(FormFieldProperty.CHECKED);
                    Integer size = (Integer) properties.get(FormFieldProperty.SIZE);
                    String group = (String) properties.get(FormFieldProperty.GROUP);
                    new FormFieldRadioButtonSyntax(mCurrentFormFieldContainer, sourceCode,
                            new AtomFormFieldRadiobuttonSyntax(null, getCurrentLine(),
                                    x != null ? new UnitValue(x.intValue(), UnitValue.INTERNAL) : null,
                                    y != null ? new UnitValue(y.intValue(), UnitValue.INTERNAL) : null,
                                    name, alternateName, backgroundColor, borderColor, color, hidden,
                                    readonly, printable, onFocus, onBlur, onValidate, onMousePressed,
                                    onMouseReleased, onModify, onClick, onFormat, editorValue, applyChanges,
                                    checked, group,
                                    size != null ? new UnitValue(size.intValue(), UnitValue.INTERNAL) : null,
                                    required
                            ));
                    break;
                }

                case SIGNATURE: {
                    // Signature fields add size, transparency, the reason list and whether a
                    // reason is optional.
                    Integer width = (Integer) properties.get(FormFieldProperty.WIDTH);
                    Integer height = (Integer) properties.get(FormFieldProperty.HEIGHT);
                    Boolean transparent = (Boolean) properties.get(FormFieldProperty.TRANSPARENT);
                    new FormFieldSignatureSyntax(mCurrentFormFieldContainer, sourceCode,
                            new AtomFormFieldSignatureSyntax(null, getCurrentLine(),
                                    x != null ? new UnitValue(x.intValue(), UnitValue.INTERNAL) : null,
                                    y != null ? new UnitValue(y.intValue(), UnitValue.INTERNAL) : null,
                                    name, alternateName, backgroundColor, borderColor, color, hidden,
                                    readonly, printable, onFocus, onBlur, onValidate, onMousePressed,
                                    onMouseReleased, onModify, onClick, onFormat,
                                    width != null ? new UnitValue(width.intValue(), UnitValue.INTERNAL) : null,
                                    height != null ? new UnitValue(height.intValue(), UnitValue.INTERNAL) : null,
                                    transparent, (String[]) properties.get(FormFieldProperty.REASONS),
                                    (Boolean) properties.get(FormFieldProperty.REASONOPTIONAL), required,
                                    (FontInformation) properties.get(FormFieldProperty.FONT)
                            ));
                    break;
                }

                case RADIOGROUP: {
                    // A radio group is a single atom inside the container holding its name,
                    // alternate name and the print and interactive representations.
                    FormFieldProperty.PrintRepresentation printRepresentation
                            = (FormFieldProperty.PrintRepresentation)properties.get(
                                FormFieldProperty.PRINTREPRESENTATION);
                    FormFieldProperty.PrintRepresentation interactiveRepresentation
                            = (FormFieldProperty.PrintRepresentation)properties.get(
                                FormFieldProperty.INTERACTIVEREPRESENTATION);
                    new AtomFormFieldRadioGroupSyntax(mCurrentFormFieldContainer,
                                                      getCurrentLine(), name, alternateName,
                                                      printRepresentation, interactiveRepresentation);
                    break;
                }

                default:
                    break;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void handleNoteStart(NoteType type, String number, String id) {
        // Note start and end are plain markers at the cursor; neither moves it.
        new AtomNoteStartSyntax(mCurrentParent, getCurrentLine(), type, number, id);
    }

    /** {@inheritDoc} */
    @Override
    public void handleNoteEnd() {
        new AtomNoteEndSyntax(mCurrentParent, getCurrentLine());
    }

    @Override
    public void handleForm(Map<FormFieldProperty, Object> properties) {
        // Each form event script is read with a direct cast and may be null.
        new AtomFormSyntax(mCurrentParent, getCurrentLine(),
                           (String) properties.get(FormFieldProperty.ONLOAD),
                           (String) properties.get(FormFieldProperty.ONBEFORESAVE),
                           (String) properties.get(FormFieldProperty.ONAFTERSAVE),
                           (String) properties.get(FormFieldProperty.ONBEFORECLOSE),
                           (String) properties.get(FormFieldProperty.ONBEFOREPRINT),
                           (String) properties.get(FormFieldProperty.ONAFTERPRINT)
        );
    }

    @Override
    public void handleJS(String scriptResourceName, VariableName scriptProvider) {
        // Records the script resource name and its provider at the cursor.
        new AtomJSSyntax(mCurrentParent, getCurrentLine(), scriptResourceName, scriptProvider);
    }

    /*
     * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
     *      handleAssign(VariableName,Expression)
     */
    @Override
    public void handleAssign(VariableName targetVariable, Expression expression)
            throws MTextFormatException {
        // Leaves the dialog; only the original text of the expression is stored.
        leaveDialog();
        new AtomAssignSyntax(mCurrentParent, getCurrentLine(), targetVariable,
                             expression.getOriginalExpression());
    }

    /*
     * @see de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler#
     *      handleFragment(java.util.ArrayList)
     */
    @Override
    public void handleFragment(ArrayList<String> fragments) throws MTextFormatException {
        // The fragment list is copied into an array in list order.
        String[] fs = fragments.toArray(new String[fragments.size()]);
        new AtomFragmentSyntax(mCurrentParent, getCurrentLine(), fs);
    }
}
