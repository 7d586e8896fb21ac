package de.dorrevia.mtext.workbench.product.intro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.workbench.product.Product;

import java.io.StringReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.ui.intro.config.IIntroAction;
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

   /**
    * Each link of the Welcome page runs an intro action of this bundle (the intro loads the
    * link's class from the bundle that pluginId names) on a new wizard that plugin.xml registers.
    */
   @Test
   void theWelcomePageLinksRunThisBundlesIntroActions() throws Exception
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      NodeList wizards = factory.newDocumentBuilder().parse(Path.of("plugin.xml").toFile()).getElementsByTagName("wizard");
      Set<String> wizardIds = new HashSet<>();
      for (int i = 0; i < wizards.getLength(); i++)
      {
         wizardIds.add(((Element) wizards.item(i)).getAttribute("id"));
      }
      NodeList links = factory.newDocumentBuilder().parse(Path.of("intro/root.xhtml").toFile()).getElementsByTagName("a");
      assertEquals(4, links.getLength());
      for (int i = 0; i < links.getLength(); i++)
      {
         URI href = URI.create(((Element) links.item(i)).getAttribute("href"));
         assertEquals("org.eclipse.ui.intro/runAction", href.getHost() + href.getPath());
         Properties params = new Properties();
         params.load(new StringReader(href.getQuery().replace('&', '\n')));
         assertEquals(Product.PLUGIN_ID, params.getProperty("pluginId"));
         Class<?> action = Class.forName(params.getProperty("class"), false, getClass().getClassLoader());
         assertTrue(IIntroAction.class.isAssignableFrom(action), action + " is no intro action");
         String wizardId = params.getProperty("wizardId");
         assertTrue(wizardId == null || wizardIds.contains(wizardId), wizardId + " is not registered");
      }
   }
}
