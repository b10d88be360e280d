/*
 * Runs the installer's proxy settings window in a child JVM on a private Xvfb display and checks
 * the config it leaves behind. The test starts Xvfb, reads the display number it picks, then
 * launches this class's main with server.home set to a temp folder. main opens the window and
 * clicks Next on the event thread. An exit code of 0 means the window ended the JVM itself,
 * because main otherwise falls through to exit 3.
 */
package com.calvodex.dsp.casb.install;

import com.calvodex.dsp.casb.conf.AgentConf;

import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The proxy settings window, opened from its main on an Xvfb display in its own JVM (it ends the
 * JVM): Next with "Direct Connection" creates the conf with a new install key and exits 0.
 */
class ProxySettingsWindowTest {

    @Test
    void directConnectionCreatesTheConf() throws Exception {
        // The test is skipped, not failed, on hosts without Xvfb.
        assumeTrue(new File("/usr/bin/Xvfb").canExecute(), "Xvfb is not installed");
        // With -displayfd 1, Xvfb picks a free display and writes its number to stdout, so no
        // fixed display can clash; stderr is discarded so the child never blocks on a full pipe.
        Process xvfb = new ProcessBuilder("/usr/bin/Xvfb", "-displayfd", "1", "-screen", "0", "1024x768x24", "-nolisten", "tcp")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // Blocks until Xvfb has written its display number.
            String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
            Path home = Files.createTempDirectory("W1-pset");
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "--add-exports", "java.base/sun.net.www.protocol.http=ALL-UNNAMED",
                    "-Dserver.home=" + home, "-cp", System.getProperty("java.class.path"), ProxySettingsWindowTest.class.getName());
            pb.environment().put("DISPLAY", ":" + display.trim());
            Process window = pb.redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
            assertTrue(window.waitFor(120, TimeUnit.SECONDS));
            // The child's combined output file is the failure message.
            assertEquals(0, window.exitValue(), Files.readString(home.resolve("out.txt")));
            AgentConf conf = new AgentConf(home.resolve("conf/agent-config.xml").toString());
            // The new install key must be exactly 64 lowercase hex characters.
            assertTrue(conf.getAgentInstallkey().matches("[0-9a-f]{64}"));
            assertNull(conf.getProxyHost());
        } finally {
            xvfb.destroy();
        }
    }

    /** In the window's JVM: opens it as the installer does and clicks Next. */
    public static void main(String[] args) throws Exception {
        InstallationProxySettings.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> {
            for (Frame frame : Frame.getFrames()) {
                // Every frame is cast to JFrame, and only buttons placed directly in a content
                // pane are searched, not nested ones.
                for (Component c : ((JFrame) frame).getContentPane().getComponents()) {
                    if (c instanceof JButton && ((JButton) c).getText().equals("Next")) {
                        ((JButton) c).doClick();
                    }
                }
            }
        });
        // Reached only if clicking Next did not end the JVM; exit 3 makes the test fail on the
        // exit value.
        System.exit(3);
    }
}
