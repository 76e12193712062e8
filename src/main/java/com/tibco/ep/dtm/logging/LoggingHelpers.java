/*
 * Formats a throwable as text for a log entry: either its one-line toString or its full
 * printStackTrace output, optionally with a prefix placed before every line.
 */
package com.tibco.ep.dtm.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;

/**
 * Helpers used when writing log entries.
 */
public final class LoggingHelpers
{
  /**
   * Not instantiated: all members are static.
   */
  private LoggingHelpers()
  {
  }

  /**
   * Returns the text of a throwable.
   * 
   * @param throwable
   *          the throwable to describe.
   * @param includeStackTrace
   *          whether the stack trace and causes follow, as printStackTrace
   *          writes them; otherwise only throwable.toString() is returned.
   * @param prefix
   *          the text that begins each line, or null for none.
   * @return the throwable's text.
   */
  public static String throwableToString(
      final Throwable throwable,
      final boolean includeStackTrace,
      final String prefix)
  {
    String text = throwable.toString();
    if (includeStackTrace)
    {
      final StringWriter writer = new StringWriter();
      // printStackTrace starts with the same toString line, so its output replaces the short text
      // rather than being appended to it.
      throwable.printStackTrace(new PrintWriter(writer));
      text = writer.toString();
    }

    // (?m) lets ^ match at the start of each line, but not after a final line break, so no prefix
    // dangles at the end; quoteReplacement keeps $ and \ in the prefix literal. Example: prefix ">
    // " turns "a\nb\n" into "> a\n> b\n".
    return prefix == null ? text : text.replaceAll("(?m)^", Matcher.quoteReplacement(prefix));
  }
}
