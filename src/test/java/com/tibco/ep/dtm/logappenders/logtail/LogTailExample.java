package com.tibco.ep.dtm.logappenders.logtail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Example: streams each argument after the first, logged through SLF4J, to a
 * loopback ServerSocket that stands in for the log tail server, then prints
 * the lines that the server received. The first argument is the engine name.
 */
public final class LogTailExample
{
  public static void main(final String[] args) throws IOException
  {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      final LogTailAppender appender = new LogTailAppender("example", args[0], server.getLocalPort());
      appender.install();
      // Start before accept, because the appender opens the connection that accept waits for.
      appender.start();
      try (Socket peer = server.accept();
          BufferedReader reader = new BufferedReader(new InputStreamReader(peer.getInputStream())))
      {
        final Logger logger = LoggerFactory.getLogger(LogTailExample.class);
        for (int i = 1; i < args.length; i++)
          logger.info(args[i]);
        // Stopping first closes the connection, so the read loop below ends at end of stream
        // instead of waiting for more lines.
        appender.stop();

        String line;
        while ((line = reader.readLine()) != null)
          System.out.println("log tail server received: " + line);
      }
    }
  }
}
