package de.dorrevia.mtext.jms;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.jms.JMSException;
import jakarta.jms.Topic;
import jakarta.jms.TopicConnectionFactory;
import jakarta.jms.TopicSession;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Utilityklasse, die {@link TopicConnectionFactory} und {@link Topic}-Objekte liefert.
 */
public class TopicConnectionFactoryProvider implements AutoCloseable
{
  private final Map<?, ?> mConfig;

  /**
   * Created on the first lookup and then reused by every later lookup until close.
   */
  private InitialContext mInitialContext;

  public TopicConnectionFactoryProvider(Map<?, ?> config)
  {
    mConfig = config;
  }

  private InitialContext getInitialContext() throws NamingException
  {
    if (mInitialContext == null)
    {
      Hashtable<?, ?> environment = getInitialContextEnvironment();
      mInitialContext = new InitialContext(environment);
    }
    return mInitialContext;
  }

  /**
   * Liefert eine {@link Hashtable}, die für die Erzeugung eines {@link InitialContext} verwendet wird.
   * @return Umgebung für InitialContext oder <code>null</code>, wenn keine gesetzt werden soll.
   */
  protected Hashtable<?, ?> getInitialContextEnvironment()
  {
    if (mConfig == null)
      return null;
    // A Hashtable configuration is passed to InitialContext as is, not copied.
    if (mConfig instanceof Hashtable)
      return (Hashtable<?, ?>) mConfig;
    // Other maps are copied, because InitialContext only takes a Hashtable environment.
    Hashtable<Object, Object> environment = new Hashtable<>();
    environment.putAll(mConfig);
    return environment;
  }

  /**
   * Liefert eine {@link TopicConnectionFactory}.
   * <p/>
   * Schlägt die Suche fehl und beginnt <code>connectionFactoryName</code> mit "java:/jms/" oder "java:jms/", wird
   * ein zweiter Versuch unter "java:jboss/exported/jms/" unternommen.
   * @param connectionFactoryName JNDI-Name der ConnectionFactory
   * @return ConnectionFactory
   * @throws IllegalStateException wenn die ConnectionFactory nicht gefunden werden kann
   */
  @SuppressFBWarnings("SECLDAPI")
  public TopicConnectionFactory provideConnectionFactory(String connectionFactoryName)
  {
    InitialContext iniCtx = null;
    try
    {
      iniCtx = getInitialContext();
      // An object of another type surfaces as ClassCastException, not IllegalStateException.
      return (TopicConnectionFactory) iniCtx.lookup(connectionFactoryName);
    }
    catch (NamingException e)
    {
      String startsWith = startsWith(connectionFactoryName, "java:/jms/", "java:jms/");
      // iniCtx is null when creating the context failed, and then no second lookup is tried.
      if (iniCtx != null && startsWith != null)
      {
        // Example: "java:jms/Foo" becomes "java:jboss/exported/jms/Foo"; only the matched prefix
        // is replaced.
        connectionFactoryName = "java:jboss/exported/jms/" + connectionFactoryName.substring(startsWith.length());
        try
        {
          return (TopicConnectionFactory) iniCtx.lookup(connectionFactoryName);
        }
        catch (NamingException ignore)
        {
          // Der ursprüngliche Fehler wird geworfen.
        }
      }
      throw new IllegalStateException(e);
    }
  }

  /**
   * Returns the first alternative that value starts with, or null if none matches.
   */
  private String startsWith(String value, String... alternatives)
  {
    for (String alternative: alternatives)
    {
      if (value.startsWith(alternative))
        return alternative;
    }
    return null;
  }

  /**
   * Liefert das unter <code>topicName</code> per JNDI gefundene {@link Topic}.
   * @param session wird nicht verwendet
   * @param topicName Name des Topics (JNDI)
   * @return Topic
   * @throws NamingException bei Fehler in JNDI 
   * @throws JMSException bei Fehler bei JMS
   */
  @SuppressFBWarnings("SECLDAPI")
  public Topic provideTopic(TopicSession session, String topicName) throws JMSException, NamingException
  {
    InitialContext iniCtx = getInitialContext();
    return (Topic) iniCtx.lookup(topicName);
  }

  @Override
  public void close() throws NamingException
  {
    // Nothing to close if no lookup ever created the context.
    if (mInitialContext != null)
      mInitialContext.close();
  }
}
