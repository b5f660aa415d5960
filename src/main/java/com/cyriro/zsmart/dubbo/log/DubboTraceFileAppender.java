package com.cyriro.zsmart.dubbo.log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j appender that writes each day's trace log to "<prefix>-<yyyyMMdd>-<index>.log" and moves
 * to a higher index as files fill.
 */
public class DubboTraceFileAppender extends RollingFileAppender {
    private long nextRollover = 0;

    // Instead of renaming backups, switches output to the file with the next index.
    public void rollOver() {
        if (this.qw != null) {
            long size = ((CountingQuietWriter)this.qw).getCount();
            LogLog.debug("rolling over count=" + size);
            // Sets the size threshold for the next rollover to one maxFileSize beyond the current
            // count, e.g. count 10 MB with max 10 MB gives 20 MB.
            this.nextRollover = size + this.maxFileSize;
        }
        LogLog.debug("maxBackupIndex=" + this.maxBackupIndex);
        boolean deleteSucceeded = true;

        if (this.maxBackupIndex > 0) {
            // The highest index is deleted first so the loop below only runs while that delete
            // succeeded or the file was absent; the file being written is kept and reopened.
            File file = new File(getRollingFileName(this.fileName,maxBackupIndex));

            if (file.exists() && !file.equals(new File(this.fileName)))
                deleteSucceeded = file.delete();

            // Scans from the highest index down and opens the file after the first existing one;
            // at most one file is switched to per call.
            for (int i = maxBackupIndex - 1; i >= 0 && deleteSucceeded; i--) {
                file = new File(getRollingFileName(this.fileName,i));
                if (file.exists()) {
                    File target = new File(getRollingFileName(this.fileName,i+1));
                    LogLog.debug("Renaming file " + file + " to " +target);
                    try {
                        setFile(getRollingFileName(this.fileName,i+1), true, this.bufferedIO, this.bufferSize);
                        // setFile appends, so the count restarts at the file's length: a file under
                        // maxFileSize is next checked against maxFileSize alone, a full one grows on.
                        if (((CountingQuietWriter)this.qw).getCount() < this.maxFileSize)
                            this.nextRollover = 0;
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // Replaces the first "-<number>." part of the file name with the given index.
    private String  getRollingFileName(String fileName,int index){
        // Only the first "-digits." match is replaced, so a date segment followed by "." would be
        // rewritten instead of the index.
        Pattern p = Pattern.compile("-\\d+\\.");
        Matcher m = p.matcher(fileName);
        return m.replaceFirst(String.format("-%d.", index));
    }

    @Override
    public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String dateString = format.format(new Date(System.currentTimeMillis()));
        // A name from an earlier day is reset to index 0 of today before opening.
        fileName = getName(fileName,dateString);
        // getName leaves no format specifiers in normal names, so this format call passes the name
        // through unchanged.
        String temp = String.format(fileName, dateString);

        super.setFile(temp, append, bufferedIO, bufferSize);
    }

    @Override
    protected void subAppend(LoggingEvent event) {
        super.subAppend(event);

        if (fileName != null && qw != null) {
            long size = ((CountingQuietWriter) qw).getCount();
            // Both limits must be reached, so a rollover that failed to switch files does not
            // retry on every event.
            if (size >= maxFileSize && size >= nextRollover) {
                rollOver();
            }
        }
    }

    // Expects names like "<prefix>-<date>-<index>.log"; on a new date restarts at "<prefix>-<date>-0.log".
    protected static String getName(String logFileName, String dateString) {
        String fileName = "";
        String suffix = "0.log";
        // Throws StringIndexOutOfBoundsException if the name has fewer than two "-" characters.
        String name = logFileName.substring(0, logFileName.lastIndexOf("-"));
        String prefix = name.substring(0, name.lastIndexOf("-"));
        name = name.substring(name.lastIndexOf("-") + 1, name.length());
        // Example: "trace-20240101-3.log" with date "20240102" becomes "trace-20240102-0.log".
        if (!name.equals(dateString)) {
            fileName = prefix + "-" + dateString + "-" + suffix;
        } else {
            fileName = logFileName;
        }
        return fileName;
    }
}
