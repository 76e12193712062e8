/*
 * Tests the log tail appender against a loopback ServerSocket: streamed line format, a refused
 * connection, a broken connection, stop and uninstall. Each test starts an appender, then accepts
 * its connection, because the appender dials out to the server. Every test uses its own appender
 * name, since uninstall looks appenders up by name.
 */
package com.tibco.ep.dtm.logappenders.logtail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.core.status.Status;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests of the log tail appender, each with a loopback ServerSocket in place
 * of the log tail server.
 */
class LogTailAppenderTest
{
  private static ch.qos.logback.classic.Logger rootLogger()
  {
    return (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
  }

  private static ServerSocket logTailServer() throws Exception
  {
    // Port 0 picks a free port; backlog 1 and loopback keep the test server local and
    // single-client.
    return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
  }

  private static LogTailAppender startAppender(final String name, final int port)
  {
    // Every streamed line begins with the engine name "engine-A" given here.
    final LogTailAppender appender = new LogTailAppender(name, "engine-A", port);
    appender.install();
    appender.start();
    return appender;
  }

  @Test
  void streamsEachEntryWithTheEngineName() throws Exception
  {
    try (ServerSocket server = logTailServer())
    {
      // Started before accept, so accept returns once the appender has connected.
      final LogTailAppender appender = startAppender("streaming", server.getLocalPort());
      try (Socket peer = server.accept();
          BufferedReader reader = new BufferedReader(new InputStreamReader(peer.getInputStream())))
      {
        LoggerFactory.getLogger("first.logger").info("hello");
        LoggerFactory.getLogger("second.logger").warn("world");
        // Expected prefix: engine name, colon, timestamp whose fraction is three millisecond
        // digits then a literal 000, zone offset, then the logging thread's name in brackets. The
        // name is quoted because it may hold regex characters.
        final String prefix = "engine-A:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}000[+-]\\d{4} \\["
            + Pattern.quote(Thread.currentThread().getName()) + "\\] ";
        // The level is padded to five characters, so "INFO" and "WARN" are followed by two spaces.
        assertTrue(reader.readLine().matches(prefix + "INFO  first\\.logger: hello"));
        assertTrue(reader.readLine().matches(prefix + "WARN  second\\.logger: world"));
      }
      finally
      {
        appender.stop();
      }
    }
  }

  @Test
  void reportsAFailedConnection() throws Exception
  {
    final int port;
    // The server is closed after its port is read, so nothing listens there and the connection is
    // refused.
    try (ServerSocket server = logTailServer())
    {
      port = server.getLocalPort();
    }
    final LogTailAppender appender = startAppender("failing", port);
    LoggerFactory.getLogger("after.failure").info("dropped");
    LogTailAppender.uninstall("failing");

    assertFalse(appender.isStarted());
    // The appender reports the failure as an ERROR status in its logback context rather than
    // throwing.
    final Status error = appender.getContext().getStatusManager().getCopyOfStatusList().stream()
        .filter(status -> status.getLevel() == Status.ERROR).findFirst().orElseThrow();
    final String message = error.getMessage();
    // Formatting with an empty second argument yields the text that comes before whatever the
    // appender put in that slot.
    assertTrue(message.startsWith(MessageFormat.format(LogTailMessageBundle.LT_APPENDER_CONNECTION_ERROR, "failing", "")));
    assertTrue(message.contains("java.net.ConnectException"));
    // A tab followed by "at " shows that the stack trace was included, not just the exception
    // name.
    assertTrue(message.contains("\tat "));
  }

  @Test
  void stopsAndDetachesWhenTheConnectionBreaks() throws Exception
  {
    try (ServerSocket server = logTailServer())
    {
      final LogTailAppender appender = startAppender("broken", server.getLocalPort());
      // The accepted socket is closed at once, so the appender's connection breaks from the far
      // end.
      server.accept().close();
      // Writes to a closed peer can succeed until the reset is seen, so entries are logged up to
      // 200 times, about 2 seconds, until the appender notices.
      for (int i = 0; i < 200 && appender.isStarted(); i++)
      {
        LoggerFactory.getLogger("after.close").info("entry " + i);
        Thread.sleep(10);
      }

      assertFalse(appender.isStarted());
      assertFalse(rootLogger().isAttached(appender));
    }
  }

  @Test
  void stopClosesTheConnectionAndDetaches() throws Exception
  {
    try (ServerSocket server = logTailServer())
    {
      final LogTailAppender appender = startAppender("stopping", server.getLocalPort());
      try (Socket peer = server.accept())
      {
        appender.stop();

        // -1 means end of stream, showing that stop closed the appender's side of the socket.
        assertEquals(-1, peer.getInputStream().read());
        assertFalse(rootLogger().isAttached(appender));
      }
    }
  }

  @Test
  void uninstallDetachesByName() throws Exception
  {
    try (ServerSocket server = logTailServer())
    {
      final LogTailAppender appender = startAppender("uninstalled", server.getLocalPort());
      try (Socket peer = server.accept();
          BufferedReader reader = new BufferedReader(new InputStreamReader(peer.getInputStream())))
      {
        LogTailAppender.uninstall("uninstalled");
        assertFalse(rootLogger().isAttached(appender));

        // After uninstall the entry no longer reaches the appender; the null from readLine after
        // stop proves nothing was written.
        LoggerFactory.getLogger("after.uninstall").info("never sent");
        appender.stop();
        assertNull(reader.readLine());
      }
    }
  }
}
