package com.torneno.expr.server.environment.epex.history.filewriter;

import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEventJson;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Reads the local history event log: the {@code .log} files of the folder {@code historyEventLogFolder}
 * (EPEx settings), one history event a line in its JSON form ({@link EPExHistoryEventJson}).
 */
public final class EPExProcessHistoryEventLogFileReader {
  private static final Logger LOG = Logger.getLogger(EPExProcessHistoryEventLogFileReader.class);

  private EPExProcessHistoryEventLogFileReader() {}

  /** The events of the process in the log files, in file name and line order; unreadable lines are skipped. */
  public static List<EPExHistoryEvent> scanFilesForHistoryEventsUsingProcessRuntimeUuid(String processRuntimeUuid) {
    // The folder comes from the EPEx configuration on every call, so a changed setting applies to
    // the next scan.
    Path folder = Path.of(ConfigurationFactory.getConfiguration(EPExConfiguration.class).getHistoryEventLogFolder());
    List<EPExHistoryEvent> events = new ArrayList<>();
    // A missing folder, or a path that is not a directory, gives an empty list rather than an
    // error.
    if (!Files.isDirectory(folder)) {
      return events;
    }
    try (Stream<Path> files = Files.list(folder)) {
      // Only names ending in ".log" are read, in path order. Each file is read whole into memory.
      // An IOException on any file stops the whole scan as an UncheckedIOException.
      for (Path file : files.filter(f -> f.toString().endsWith(".log")).sorted().toList()) {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
          // Only lines that name the process are parsed
          if (line.isBlank() || !line.contains(processRuntimeUuid)) {
            continue;
          }
          try {
            EPExHistoryEvent event = EPExHistoryEventJson.fromJson(line);
            // The contains check above only filters cheaply, since the UUID may appear in another
            // field. The parsed event's own UUID must still match exactly.
            if (processRuntimeUuid.equals(event.processRuntimeUuid())) {
              events.add(event);
            }
          } catch (RuntimeException e) {
            // A malformed line is logged and skipped; the rest of the file is still read.
            LOG.warn("Skipping an unreadable history event line of " + file, e);
          }
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return events;
  }
}
