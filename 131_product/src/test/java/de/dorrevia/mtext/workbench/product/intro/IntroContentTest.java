package de.dorrevia.mtext.workbench.product.intro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Welcome page: the intro resolves a page's content against the folder of the intro content
 * file that plugin.xml names, so each page lies in the bundle there.
 */
class IntroContentTest
{
   @Test
   void theWelcomePageLiesBesideTheIntroContent() throws Exception
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      Element config = (Element) factory.newDocumentBuilder().parse(Path.of("plugin.xml").toFile())
         .getElementsByTagName("config").item(0);
      Path content = Path.of(config.getAttribute("content"));
      NodeList pages = factory.newDocumentBuilder().parse(content.toFile()).getElementsByTagName("page");
      assertEquals(1, pages.getLength());
      Path page = content.resolveSibling(((Element) pages.item(0)).getAttribute("content"));
      assertTrue(Files.isRegularFile(page), page + " is not in the bundle");
   }
}
