/*
 * Checks DubboTraceFileAppender through a real log4j configuration writing into a temporary
 * folder. The configured file name carries an old date, and the appender is expected to write
 * under today's date instead. It rolls to the next index as each file passes MaxFileSize and stops
 * at MaxBackupIndex. getName is also tested on its own for its date and index rule.
 */
package com.cyriro.zsmart.dubbo.log;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DubboTraceFileAppenderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Same yyyyMMdd form as the date part of the file names.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

    @Test
    public void writesTodaysFileAndMovesOnAsFilesFill() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("log4j.logger.appenderJob", "INFO, trace");
        // Additivity off keeps these lines away from the root logger and any LogCapture attached
        // to it.
        properties.setProperty("log4j.additivity.appenderJob", "false");
        properties.setProperty("log4j.appender.trace", DubboTraceFileAppender.class.getName());
        properties.setProperty("log4j.appender.trace.File", folder.getRoot() + "/trace-20000101-0.log");
        properties.setProperty("log4j.appender.trace.MaxFileSize", "100");
        properties.setProperty("log4j.appender.trace.MaxBackupIndex", "2");
        properties.setProperty("log4j.appender.trace.layout", "org.apache.log4j.PatternLayout");
        properties.setProperty("log4j.appender.trace.layout.ConversionPattern", "%m%n");
        PropertyConfigurator.configure(properties);
        Logger logger = Logger.getLogger("appenderJob");
        // 60 bytes a line: a file passes 100 bytes at its second line; the last index, 2, keeps the rest.
        for (int i = 0; i < 7; i++) {
            logger.info(String.format("%059d", i));
        }
        // Removing the appenders also closes them, so the files are complete before they are read.
        logger.removeAllAppenders();

        String[] names = folder.getRoot().list();
        Arrays.sort(names);
        // Exactly three files, because MaxBackupIndex 2 caps the index.
        assertEquals(Arrays.asList("trace-" + today + "-0.log", "trace-" + today + "-1.log", "trace-" + today + "-2.log"),
                Arrays.asList(names));
        assertEquals(Arrays.asList(String.format("%059d", 0), String.format("%059d", 1)),
                Files.readAllLines(new File(folder.getRoot(), "trace-" + today + "-0.log").toPath(), StandardCharsets.UTF_8));
        assertEquals(Arrays.asList(String.format("%059d", 4), String.format("%059d", 5), String.format("%059d", 6)),
                Files.readAllLines(new File(folder.getRoot(), "trace-" + today + "-2.log").toPath(), StandardCharsets.UTF_8));
    }

    @Test
    public void anEarlierDateStartsTodaysFirstFile() {
        // An older date is replaced by today's and the index restarts at 0; today's date keeps its
        // index, here 3.
        assertEquals("logs/trace-" + today + "-0.log", DubboTraceFileAppender.getName("logs/trace-20000101-3.log", today));
        assertEquals("logs/trace-" + today + "-3.log", DubboTraceFileAppender.getName("logs/trace-" + today + "-3.log", today));
    }
}
