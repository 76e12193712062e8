package com.tibco.ep.dtm.logappenders.logtail;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Messages used by the log tail appender.
 */
public class LogTailMessageBundle extends MessageBundle
{
  public static String LT_APPENDER_CONNECTION_ERROR;

  // Initializes the message fields of this class.
  static
  {
    // Fills LT_APPENDER_CONNECTION_ERROR, formatted with the appender name and exception text.
    initializeMessages(LogTailMessageBundle.class);
  }
}
