/*
 * Binds a condition written as a single sql attribute plus its joining operator; unlike the other
 * condition classes, it names no parameter.
 */
package de.dorrevia.moms.mdo.configuration.model.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A condition given as SQL.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class SqlCondition {

    @XmlAttribute(name = "logicalOperator")
    protected BinaryLogicalOperator logicalOperator;

    /**
     * Stored exactly as read; nothing here parses or checks it, and it is null when the attribute
     * is absent.
     */
    @XmlAttribute(name = "sql")
    protected String sql;

    public BinaryLogicalOperator getLogicalOperator() {
        return logicalOperator;
    }

    public void setLogicalOperator(BinaryLogicalOperator value) {
        this.logicalOperator = value;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String value) {
        this.sql = value;
    }

}
