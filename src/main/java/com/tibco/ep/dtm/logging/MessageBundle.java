/*
 * Fills a bundle class's public static String fields from a properties resource named after the
 * class's simple name. Each field's name is the key, so a field and its message match only when
 * the names agree exactly.
 */
package com.tibco.ep.dtm.logging;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * Base class of message bundles. A bundle declares a public static String
 * field for each message, filled from the properties resource named after the
 * bundle class and placed beside it.
 */
public class MessageBundle
{
  /**
   * Sets each public static String field of the bundle class to the value
   * under the field's name in the bundle's properties resource.
   * 
   * @param bundleClass
   *          the message bundle class.
   */
  protected static void initializeMessages(final Class<?> bundleClass)
  {
    final Properties messages = new Properties();

    // A relative resource name resolves in the bundle class's own package, so Foo.properties must
    // sit beside Foo.
    try (InputStream input = bundleClass.getResourceAsStream(bundleClass.getSimpleName() + ".properties"))
    {
      messages.load(input);
      // getFields returns only public fields, including inherited ones, so non-public message
      // fields are never filled.
      for (final Field field : bundleClass.getFields())
      {
        // Instance fields and non-String fields are skipped; a field with no matching key is set
        // to null.
        if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class)
          field.set(null, messages.getProperty(field.getName()));
      }
    }
    catch (final IOException | IllegalAccessException e)
    {
      // Both the load failure and the reflection failure are wrapped unchecked, so callers need
      // not declare them.
      throw new IllegalStateException("Cannot load the messages of " + bundleClass.getName(), e);
    }
  }
}
