/*
 * Builds command objects whose getDocumentOffset always returns a fixed position given at
 * creation, passing null as the first two constructor arguments. createCommandField chooses the
 * command class from the command type's ident; the local-variable, with, uses and script methods
 * each build one fixed type. Each new object is registered with the factory's shared mCommandList.
 * Local variables go in through addLocalVariable under their name; the other commands go in
 * through add and are first given mDocument. mDocument, mCommandList, mConfiguration,
 * mTemporaryCommands and mIgnoreCommandsInOutput are not declared in this class, so they come from
 * CommandFactory.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.databinding.DataProvider;

public class ExplainCommandFactory extends CommandFactory {
    /**
     * Returns false unconditionally, whatever commands this factory has built.
     */
    @Override
    public boolean isInsertCommands() {
        return false;
    }

    /**
     * Several idents share one class, and those shared classes (arithmetic, paragraph numbering)
     * also receive commandType, while one-ident classes get only the variable and expressions. For
     * example, ident 94 yields a CommandSet holding targetVariable and optionalExpression, whose
     * offset is position and whose configuration is this factory's.
     */
    @Override
    public Command createCommandField(final int position, FontData font, MTextCommand commandType,
            VariableName targetVariable, String optionalExpression, String optionalExression2) {
        // Every branch that does not throw assigns result, so it is definitely set when the
        // registration steps after the switch run.
        Command result;
        // Cases are the command type idents
        switch (commandType.getIdent()) {
        case 2:
        case 18:
        case 19:
        case 31:
        case 52:
        case 53:
        case 95:
        case 98:
        case 108:
            // The anonymous subclass pins the offset to the captured final position and reads the
            // configuration through ExplainCommandFactory.this, which names the factory's field
            // rather than one of the inner object's own; every case below repeats this pattern.
            result = new CommandAritmNoOperand(null, null, commandType, targetVariable, optionalExpression) {
                @Override
                public int getDocumentOffset() {
                    return position;
                }

                @Override
                MTextConfiguration getMTextConfiguration() {
                    return ExplainCommandFactory.this.mConfiguration;
                }
            };
            break;

        case 3:
        case 22:
        case 60:
        case 103:
            result = new CommandAritmWithOperand(null, null, commandType, targetVariable, optionalExpression) {
                @Override
                public int getDocumentOffset() {
                    return position;
                }

                @Override
                MTextConfiguration getMTextConfiguration() {
                    return ExplainCommandFactory.this.mConfiguration;
                }
            };
            break;

        case 21:
            result = new CommandChangeDecimalSeparator(null, null, optionalExpression) {
                @Override
                public int getDocumentOffset() {
                    return position;
                }

                @Override
                MTextConfiguration getMTextConfiguration() {
                    return ExplainCommandFactory.this.mConfiguration;
                }
            };
            break;

        case 48:
            result = new CommandLen(null, null, targetVariable, optionalExpression) {
                @Override
                public int getDocumentOffset() {
                    return position;
                }

                @Override
                MTextConfiguration getMTextConfiguration() {
                    return ExplainCommandFactory.this.mConfiguration;
                }
            };
            break;

        // The run jumps from 77 to 79, so ident 78 is not matched here and falls through to the
        // default branch.
        case 69:
        case 70:
        case 71:
        case 72:
        case 73:
        case 74:
        case 75:
        case 76:
        case 77:
        case 79:
        case 80:
        case 81:
        case 82:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
            result = new CommandParagraphNumbering(null, null, commandType, targetVariable, optionalExpression) {
                @Override
                public int getDocumentOffset() {
                    return position;
                }

                @Override
                MTextConfiguration getMTextConfiguration() {
                    return ExplainCommandFactory.this.mConfiguration;
                }
            };
            break;

        case 94:
            result = new CommandSet(null, null, targetVariable, optionalExpression) {
                @Override
                public int getDocumentOffset() {
                    return position;
                }

                @Override
                MTextConfiguration getMTextConfiguration() {
                    return ExplainCommandFactory.this.mConfiguration;
                }
            };
            break;

        case 100:
            result = new CommandStg(null, null, targetVariable, optionalExpression) {
                @Override
                public int getDocumentOffset() {
                    return position;
                }

                @Override
                MTextConfiguration getMTextConfiguration() {
                    return ExplainCommandFactory.this.mConfiguration;
                }
            };
            break;

        case 113:
            result = new CommandZon(null, null, targetVariable, optionalExpression) {
                @Override
                public int getDocumentOffset() {
                    return position;
                }

                @Override
                MTextConfiguration getMTextConfiguration() {
                    return ExplainCommandFactory.this.mConfiguration;
                }
            };
            break;

        // CommandSplit takes both expressions along with the target variable.
        case 145:
            result = new CommandSplit(null, null, targetVariable, optionalExpression, optionalExression2) {
                @Override
                public int getDocumentOffset() {
                    return position;
                }

                @Override
                MTextConfiguration getMTextConfiguration() {
                    return ExplainCommandFactory.this.mConfiguration;
                }
            };
            break;

        // CommandPlainText receives both expressions but no target variable.
        case 140:
            result = new CommandPlainText(null, null, optionalExpression, optionalExression2) {
                @Override
                public int getDocumentOffset() {
                    return position;
                }

                @Override
                MTextConfiguration getMTextConfiguration() {
                    return ExplainCommandFactory.this.mConfiguration;
                }
            };
            break;

        // Any ident not listed throws here, before setDocument and add, so nothing is registered
        // for it.
        default:
            throw new RuntimeException("Unexpected command type");
        }
        // Unlike setupCommand, this path sets only the document and does not apply the temporary
        // or ignored-in-output settings.
        result.setDocument(mDocument);
        mCommandList.add(result, true);
        return result;
    }

    /**
     * Creates an unresolved value holding the raw string, attaches no document, and registers it
     * by name through addLocalVariable rather than through add.
     */
    @Override
    public LocalVariableValue createLocalVariable(final int position, FontData font, VariableName varName,
            String value, boolean defaultLocalVariable) {
        LocalVariableValue result = new LocalVariableValueUnresolved(null, null, varName, value, defaultLocalVariable) {
            @Override
            public int getDocumentOffset() {
                return position;
            }
        };
        mCommandList.addLocalVariable(varName.getName(), result);
        return result;
    }

    /**
     * The CommandWith is returned as a DataProvider, keeping both the parent provider and the
     * given provider, and is registered through setupCommand.
     */
    @Override
    public DataProvider createWithProvider(final int documentPosition, FontData font, DataProvider parentProvider,
            DataProvider provider, final VariableName withExpression, final VariableName providerName,
            VariableName asVariable, CommandWith.Foreach fromForeach, boolean insert) {
        CommandWith result = new CommandWith(null, font, parentProvider, provider, withExpression, providerName,
                asVariable, fromForeach) {
            @Override
            public int getDocumentOffset() {
                return documentPosition;
            }
        };
        setupCommand(result);
        return result;
    }

    /**
     * Gives the command the shared document, copies the factory's current temporary and
     * ignore-in-output settings onto it, then adds it to mCommandList with true, the same second
     * argument createCommandField passes.
     */
    private void setupCommand(Command result) {
        result.setDocument(mDocument);
        result.setTemporary(mTemporaryCommands);
        result.setIgnoredInOutput(mIgnoreCommandsInOutput);
        mCommandList.add(result, true);
    }

    /**
     * Anchors a CommandUses for usesDef at documentPosition and registers it through setupCommand.
     */
    @Override
    public CommandUses createUsesCommand(final int documentPosition, FontData font, UsesDef usesDef) {
        CommandUses result = new CommandUses(null, font, usesDef) {
            @Override
            public int getDocumentOffset() {
                return documentPosition;
            }
        };
        setupCommand(result);
        return result;
    }

    /**
     * Anchors a CommandScript for scriptDef at documentPosition and registers it through
     * setupCommand.
     */
    @Override
    public CommandScript createScriptCommand(final int documentPosition, FontData font, ScriptDef scriptDef) {
        CommandScript result = new CommandScript(null, font, scriptDef) {
            @Override
            public int getDocumentOffset() {
                return documentPosition;
            }
        };
        setupCommand(result);
        return result;
    }
}
