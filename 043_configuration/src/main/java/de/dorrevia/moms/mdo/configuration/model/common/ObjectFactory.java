/*
 * Pairs each condition element name with the class that carries its attributes: BinaryCondition
 * for the eight comparisons, UnaryCondition for the two null tests, BetweenCondition for the range
 * pair, MultiValueCondition for In and NotIn, and SqlCondition for SQL. Each create method wraps
 * its argument in a new JAXBElement carrying the element's qualified name. Compound's element
 * references resolve against these same declarations when reading. Code that builds conditions by
 * hand adds the wrapped result to a Compound's list, because the wrapper, not the value, records
 * which comparison applies.
 */
package de.dorrevia.moms.mdo.configuration.model.common;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * Declares the condition elements of the types namespace, so that a select's conditions are read
 * as JAXBElements whose name tells the comparison.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Must stay equal to the namespace in package-info and in Compound's element references, or
     * the declared elements no longer match the ones Compound refers to.
     */
    private static final String NAMESPACE = "http://www.dorrevia.de/moms.mdo/conf/types";

    public ObjectFactory() {
    }

    /**
     * Compound needs no wrapper, since it carries its own root element name.
     */
    public Compound createCompound() {
        return new Compound();
    }

    /**
     * The null scope argument declares the element as global, matching the plain element names
     * Compound refers to. Example: createEqual(c) and createNotEqual(c) on the same
     * BinaryCondition differ only in the QName, Equal versus NotEqual.
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "Equal")
    public JAXBElement<BinaryCondition> createEqual(BinaryCondition value) {
        return new JAXBElement<BinaryCondition>(new QName(NAMESPACE, "Equal"), BinaryCondition.class, null, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "NotEqual")
    public JAXBElement<BinaryCondition> createNotEqual(BinaryCondition value) {
        return new JAXBElement<BinaryCondition>(new QName(NAMESPACE, "NotEqual"), BinaryCondition.class, null, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "Less")
    public JAXBElement<BinaryCondition> createLess(BinaryCondition value) {
        return new JAXBElement<BinaryCondition>(new QName(NAMESPACE, "Less"), BinaryCondition.class, null, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "LessEqual")
    public JAXBElement<BinaryCondition> createLessEqual(BinaryCondition value) {
        return new JAXBElement<BinaryCondition>(new QName(NAMESPACE, "LessEqual"), BinaryCondition.class, null, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "Greater")
    public JAXBElement<BinaryCondition> createGreater(BinaryCondition value) {
        return new JAXBElement<BinaryCondition>(new QName(NAMESPACE, "Greater"), BinaryCondition.class, null, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "GreaterEqual")
    public JAXBElement<BinaryCondition> createGreaterEqual(BinaryCondition value) {
        return new JAXBElement<BinaryCondition>(new QName(NAMESPACE, "GreaterEqual"), BinaryCondition.class, null, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "Like")
    public JAXBElement<BinaryCondition> createLike(BinaryCondition value) {
        return new JAXBElement<BinaryCondition>(new QName(NAMESPACE, "Like"), BinaryCondition.class, null, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "NotLike")
    public JAXBElement<BinaryCondition> createNotLike(BinaryCondition value) {
        return new JAXBElement<BinaryCondition>(new QName(NAMESPACE, "NotLike"), BinaryCondition.class, null, value);
    }

    /**
     * The null tests wrap UnaryCondition, which has no value attribute at all.
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "IsNull")
    public JAXBElement<UnaryCondition> createIsNull(UnaryCondition value) {
        return new JAXBElement<UnaryCondition>(new QName(NAMESPACE, "IsNull"), UnaryCondition.class, null, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "IsNotNull")
    public JAXBElement<UnaryCondition> createIsNotNull(UnaryCondition value) {
        return new JAXBElement<UnaryCondition>(new QName(NAMESPACE, "IsNotNull"), UnaryCondition.class, null, value);
    }

    /**
     * Between and NotBetween share BetweenCondition, so the element name is the only difference
     * between the two.
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "Between")
    public JAXBElement<BetweenCondition> createBetween(BetweenCondition value) {
        return new JAXBElement<BetweenCondition>(new QName(NAMESPACE, "Between"), BetweenCondition.class, null, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "NotBetween")
    public JAXBElement<BetweenCondition> createNotBetween(BetweenCondition value) {
        return new JAXBElement<BetweenCondition>(new QName(NAMESPACE, "NotBetween"), BetweenCondition.class, null, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "In")
    public JAXBElement<MultiValueCondition> createIn(MultiValueCondition value) {
        return new JAXBElement<MultiValueCondition>(new QName(NAMESPACE, "In"), MultiValueCondition.class, null, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "NotIn")
    public JAXBElement<MultiValueCondition> createNotIn(MultiValueCondition value) {
        return new JAXBElement<MultiValueCondition>(new QName(NAMESPACE, "NotIn"), MultiValueCondition.class, null, value);
    }

    /**
     * SQL wraps SqlCondition, the only condition class here without a parameterName.
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "SQL")
    public JAXBElement<SqlCondition> createSQL(SqlCondition value) {
        return new JAXBElement<SqlCondition>(new QName(NAMESPACE, "SQL"), SqlCondition.class, null, value);
    }
}
