package com.tibco.ep.dtm.logappenders.logtail;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.tibco.ep.dtm.logging.LoggingHelpers;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LogTailAppender implements a Logback appender that connects to a local port
 * and pushes the log messages, prefixed with the engine name, over the socket.
 */
public class LogTailAppender extends AppenderBase<ILoggingEvent>
{
  /** The Constant LOG_TAIL_FORMAT_PATTERN. */
  private static final String LOG_TAIL_FORMAT_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS}000%d{Z} [%thread] %-5level %logger: %msg%n";

  /** The log tail server port. */
  private final int serverPort;

  /** The engine name used when writing log entries. */
  private final String engineName;

  /**
   * The log tail socket to which log entries are written once the appender has
   * been started.
   */
  private Socket logTailSocket;

  /**
   * A PrintStream associated with
   * {@link LogTailAppender#logTailSocket logTailSocket} through which log
   * entries will be written.
   */
  private PrintStream printStream;

  /** The layout used for this appender. */
  private PatternLayout patternLayout;

  /**
   * Instantiates a new log tail appender.
   * 
   * @param appenderName
   *          the name of the appender.
   * @param engineName
   *          the engine name used when writing log entries.
   * @param logTailServerPort
   *          the server port to which log entries are written once the appender
   *          has been started.
   */
  public LogTailAppender(
      final String appenderName,
      final String engineName,
      final int logTailServerPort)
  {
    super();
    this.engineName = engineName;
    this.serverPort = logTailServerPort;
    setName(appenderName);
    // Each appender gets its own new LoggerContext, which start() also passes to the pattern
    // layout and which receives addError status.
    setContext(new LoggerContext());
  }

  /**
   * Instantiates a new log tail appender.
   * <p>
   * The engineName is null and the serverPort is 0, so this constructor is
   * private. Only the 'other' constructor should be used.
   * </p>
   */
  private LogTailAppender()
  {
    serverPort = 0;
    engineName = null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * ch.qos.logback.core.AppenderBase#append(java.lang.Object)
   */
  @Override
  protected void append(final ILoggingEvent eventObject)
  {
    // The socket is null until a successful start() and again after stop(), so entries in those
    // periods are silently dropped.
    if (logTailSocket == null)
      return;

    // The pattern pads milliseconds with a literal 000 and appends the zone offset, giving
    // "engine:...12.345000+0000 [thread] ..." per line.
    final String logMessage = engineName + ":" + patternLayout.doLayout(eventObject);
    printStream.print(logMessage);
    // PrintStream swallows IOExceptions, so a broken socket shows up only here; stopping also
    // detaches the appender, and it never reconnects.
    if (printStream.checkError())
      stop();
  }

  /**
   * Start the log tail appender and connect to the specified log tail server.
   * If the connection cannot be made, this method issues an error and no log
   * entries are written to the {@link #logTailSocket logTailSocket}.
   */
  @Override
  public void start()
  {
    boolean failed = true;

    try
    {
      // Connects only to the loopback address, so the log tail server must listen locally on
      // serverPort.
      logTailSocket = new Socket(InetAddress.getLoopbackAddress(), serverPort);
      printStream = new PrintStream(logTailSocket.getOutputStream());
      patternLayout = new PatternLayout();
      patternLayout.setPattern(LOG_TAIL_FORMAT_PATTERN);
      patternLayout.setContext(getContext());
      patternLayout.start();
      failed = false;
    }
    catch (final IOException e)
    {
      addError(
          MessageFormat.format(
              LogTailMessageBundle.LT_APPENDER_CONNECTION_ERROR,
              getName(),
              LoggingHelpers.throwableToString(e, true, null)));
    }

    // super.start() runs only after a full setup, so a failed connection leaves the appender not
    // started and AppenderBase skips append().
    if (!failed)
      super.start();
  }

  /*
   * (non-Javadoc)
   * 
   * @see ch.qos.logback.core.AppenderBase#stop()
   */
  @Override
  public void stop()
  {
    if (logTailSocket != null)
    {
      try
      {
        logTailSocket.close();
      }
      catch (final IOException e)
      {
        // Do nothing
      }
      finally
      {
        // Cleared even when close() throws, so append() stops writing either way.
        logTailSocket = null;
      }
    }

    super.stop();

    // stop() also removes this instance from the root logger, so it is not left attached after an
    // error stop.
    final Logger rootLogger = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
    final ch.qos.logback.classic.Logger logBackLogger = (ch.qos.logback.classic.Logger) rootLogger;
    logBackLogger.detachAppender(this);
  }

  /**
   * Add this appender to the root logger.
   */
  public void install()
  {
    final Logger rootLogger = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
    final ch.qos.logback.classic.Logger logBackLogger = (ch.qos.logback.classic.Logger) rootLogger;
    logBackLogger.addAppender(this);
  }

  /**
   * Uninstall the named log appender.
   * 
   * @param appenderName
   *          the name of the appender to uninstall.
   */
  public static void uninstall(final String appenderName)
  {
    final Logger rootLogger = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
    final ch.qos.logback.classic.Logger logBackLogger = (ch.qos.logback.classic.Logger) rootLogger;
    logBackLogger.detachAppender(appenderName);
  }
}
