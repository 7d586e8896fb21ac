/*
 * Supplies the platform's default XPath factory to AbstractXPathEvaluator by overriding its
 * factory method.
 */
package de.dorrevia.mtext.util.dom;

import javax.xml.xpath.XPathFactory;

public class DefaultXPathEvaluator extends AbstractXPathEvaluator
    {
    protected XPathFactory newXPathFactory()
        {
        return XPathFactory.newInstance();
        }
    }
