/*
 * Writes diagnostic dumps of this JVM. These are a text thread dump with each thread's state,
 * stack and lock, and an hprof heap dump through the HotSpot diagnostic MXBean, reached by
 * reflection. Before each write, cleanDumpFolder runs on the target folder with a limit of 20
 * thread dumps or 2 heap dumps and deletes the oldest once the limit is reached. File names carry
 * a timestamp from getFileCreationTime, which lets an alphabetical sort find the oldest file.
 */
package com.calvodex.dsp.casb.gateway.utils;

import com.calvodex.dsp.casb.constants.CasbPath;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.management.MBeanServer;

public class CpAnalyserTool {

    /**
     * Writes a dump of all JVM threads to the thread dump folder, removing the oldest dump once the limit is reached.
     */
    public static void createThreadDump() throws Exception {

        StringBuilder dump = new StringBuilder();
        Long time = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd  HH:mm:ss ");
        String lastmod = format.format(new Date(time));
        dump.append("$ Log is generated at " + lastmod);

        ThreadMXBean threadmxbean = ManagementFactory.getThreadMXBean(); //management interface of the JVM
        // Integer.MAX_VALUE requests each thread's full stack. An entry is null for a thread that
        // ended after getAllThreadIds, hence the skip below.
        ThreadInfo[] threadinfos = threadmxbean.getThreadInfo(threadmxbean.getAllThreadIds(), Integer.MAX_VALUE);

        for (ThreadInfo threadinfo : threadinfos) {

            if (threadinfo == null) {
                continue;
            }
            dump.append("\n\nThread Name:");
            dump.append('"');
            dump.append(threadinfo.getThreadName());
            dump.append("\" ");
            dump.append("\nThread ID:");
            dump.append('"');
            dump.append(threadinfo.getThreadId());
            dump.append("\" ");
            dump.append("\n java.lang.Thread.State: ");
            Thread.State state = threadinfo.getThreadState();
            dump.append(state);

            StackTraceElement[] stacktraceElements = threadinfo.getStackTrace();

            for (StackTraceElement stacktraceElement : stacktraceElements) {
                dump.append("\n       at ");
                dump.append(stacktraceElement);
            }

            String lockOwnername = threadinfo.getLockOwnerName() != null ? threadinfo.getLockOwnerName() : "-";
            String lockName = threadinfo.getLockName() != null ? threadinfo.getLockName() : "-";
            dump.append("\n Lock Owner Name:" + lockOwnername);
            dump.append("\n Lock Name:" + lockName);
            dump.append("\n\n");
        }

        // cleanDumpFolder always returns true, so the dump is always written. With 20 .txt files
        // present, the oldest is removed first, leaving 20 after the write.
        if ( cleanDumpFolder(CasbPath.threadDumpDir, 20, ".txt") ) {

            // false overwrites a file of the same name, which happens when two dumps fall in the
            // same second.
            try (FileWriter write = new FileWriter(CasbPath.threadDumpDir + "Thread_Dump_" + getFileCreationTime() + ".txt", false)) {
                write.write(dump.toString());
            }

        }

    }

    /**
     * Dump the heap in hprof binary format.
     */
    public static void createHeapDump() throws Exception {

        final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";
        Class clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        Object hotspotMBean = ManagementFactory.newPlatformMXBeanProxy(server, HOTSPOT_BEAN_NAME, clazz);
        String fileTime = getFileCreationTime();
        String fileName = CasbPath.heapDumpDir + "Heap_Dump_" + fileTime + ".hprof";
        // true makes HotSpot dump only objects that are still reachable.
        boolean live = true;
        Method m = clazz.getMethod("dumpHeap", String.class, boolean.class);

        if ( cleanDumpFolder(CasbPath.heapDumpDir, 2, ".hprof") ) {
            m.invoke(hotspotMBean, fileName, live);
        }

    }

    /**
     * Deletes the oldest dump of the given type when the folder holds at least the given number of them.
     *
     * @return always true
     */
    public static boolean cleanDumpFolder(String folderPath, int fileLimit, String fileType) {

        File folder = new File(folderPath);
        // list returns null when the folder is missing, so the folder must exist before either
        // dump is taken.
        String[] fileList = folder.list();
        Arrays.sort(fileList);
        List<String> dumpFile = new LinkedList<>();

        for (String fileName : fileList) {
            if (fileName.contains(fileType)) {
                dumpFile.add(fileName);
            }
        }

        if (dumpFile.size() >= fileLimit) {

            // The base name before the first dot is taken from the oldest file, and every file
            // whose name contains it is deleted. Only one dump is removed per call, so a folder
            // already above the limit stays above it.
            String oldFileName = dumpFile.get(0).split("\\.")[0];

            for (String fileName : fileList) {

                if (fileName.contains(oldFileName)) {
                    File oldFile = new File(folderPath + fileName);
                    oldFile.delete();
                }

            }
            return true;

        } else {
            return true;
        }

    }

    public static String getFileCreationTime() {
        Long time = System.currentTimeMillis();
        // Zero-padded fields from year down to second keep alphabetical and chronological order
        // the same. The trailing space in the pattern ends up in file names just before the
        // extension.
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss ");
        return format.format(new Date(time));
    }

}
