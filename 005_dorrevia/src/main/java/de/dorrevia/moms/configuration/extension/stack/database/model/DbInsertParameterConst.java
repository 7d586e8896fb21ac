/*
 * Pairs a table column name with a fixed string value to insert into it. Both can be given to the
 * constructor or set later, and the no-argument constructor leaves both null.
 * DbInsertParameterMoms reuses the column name from here.
 */
package de.dorrevia.moms.configuration.extension.stack.database.model;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;

public class DbInsertParameterConst extends Node implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nameOfColumn;
    private String value;
    
    public DbInsertParameterConst() {
        super();
    }

    /**
     * Stores both arguments without checks; null or empty strings are kept as given.
     */
    public DbInsertParameterConst(String _nameOfColumn, String _value) {
        super();
        nameOfColumn = _nameOfColumn;
        value        = _value;
    }
    
    public void setNameOfColumn(String _nameOfColumn) {
        nameOfColumn = _nameOfColumn;
    }

    public String getNameOfColumn() {
        return nameOfColumn;
    }

    public void setValue(String _value) {
        value = _value;
    }

    public String getValue() {
        return value;
    }

}
