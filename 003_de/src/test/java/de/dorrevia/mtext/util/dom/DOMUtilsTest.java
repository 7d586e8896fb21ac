package de.dorrevia.mtext.util.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DOMUtilsTest
{
    @Test
    void neighbouringElementsAreSwapped() throws Exception
    {
        Document doc = DOMUtils.createNewDocument();
        Element root = doc.createElement("r");
        doc.appendChild(root);
        Element a = doc.createElement("a");
        Element b = doc.createElement("b");
        root.appendChild(a);
        root.appendChild(b);
        root.appendChild(doc.createElement("c"));

        DOMUtils.swapElements(a, b);
        assertEquals("bac", names(root));

        DOMUtils.swapElements(a, b);
        assertEquals("abc", names(root));
    }

    private static String names(Element parent)
    {
        StringBuilder result = new StringBuilder();
        for (Element e : DOMUtils.resolveChildElements(parent))
        {
            result.append(e.getNodeName());
        }
        return result.toString();
    }
}
