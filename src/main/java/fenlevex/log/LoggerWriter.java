/*
 * Appends lines to the file of the current day and opens a new file when the short date string
 * changes. Each method locks the writer, so lines from several threads do not interleave and a
 * flush cannot run during a write. I/O errors go to the console instead of to the caller.
 */
package fenlevex.log;

import fenlevex.util.DateTime;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/** The buffered daily file of one log id: &lt;dir&gt;/yyyyMMdd.log, flushed by LoggerFactory. */
public class LoggerWriter {

    private final File dir;

    private String day;

    private Writer out;

    LoggerWriter(File dir) {
        this.dir = dir;
    }

    public synchronized void println(String line) {
        try {
            String today = DateTime.getShortDateString();
            // day is null at first and after close, so the first line opens a file.
            if (!today.equals(day)) {
                close();
                dir.mkdirs();
                // Append mode keeps the lines already written that day.
                out = new BufferedWriter(new FileWriter(new File(dir, today + ".log"), true));
                day = today;
            }
            out.write(line);
            out.write(System.lineSeparator());
        } catch (IOException e) {
            LoggerFactory.console.println("<f:LoggerWriter> " + dir + " " + e);
        }
    }

    synchronized void flush() {
        try {
            if (out != null) {
                out.flush();
            }
        } catch (IOException e) {
            LoggerFactory.console.println("<f:LoggerWriter> " + dir + " " + e);
        }
    }

    synchronized void close() {
        flush();
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            LoggerFactory.console.println("<f:LoggerWriter> " + dir + " " + e);
        }
        out = null;
        // A null day makes the next println reopen the file.
        day = null;
    }
}
