/*
 * Checks that ProcessInfo reads the pid, the command in parentheses and the parent pid from /proc,
 * both for the JVM itself and for a pid given as a decimal string. It also checks that a pid with
 * no /proc entry logs a FATAL line through log4j and throws FileNotFoundException, and that a
 * non-Linux os.name throws NonportableException. These cases need /proc and /bin/sleep.
 */
package amazon.platform.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import amazon.platform.logging.AmznLayoutTest;

public class ProcessInfoTest {
    @Test
    public void readsStatOfItselfAndOfAnyPid() throws Exception {
        ProcessHandle self = ProcessHandle.current();
        ProcessInfo info = new ProcessInfo();
        assertEquals(self.pid(), info.get_pid());
        // Expects the JVM launcher to be named java.
        assertEquals("(java)", info.get_command());
        long parent = self.parent().get().pid();
        assertEquals(parent, info.get_ppid());

        ProcessInfo parentInfo = new ProcessInfo(String.valueOf(parent));
        assertEquals(parent, parentInfo.get_pid());

        // a command name with a space in it
        Path command = Files.createSymbolicLink(Files.createTempDirectory("proc").resolve("my sleep"), Paths.get("/bin/sleep"));
        // The link named "my sleep" runs /bin/sleep, so the command field holds a space and must
        // still be read whole.
        Process child = new ProcessBuilder(command.toString(), "60").start();
        try {
            ProcessInfo childInfo = new ProcessInfo(String.valueOf(child.pid()));
            assertEquals("(my sleep)", childInfo.get_command());
            // The child's parent must be this JVM.
            assertEquals(self.pid(), childInfo.get_ppid());
        } finally {
            // Stops sleep 60 from outliving the test.
            child.destroy();
        }
    }

    @Test
    public void pidWithoutProcEntryLogsFatalAndThrows() throws Exception {
        // Captures log output so the FATAL line can be checked.
        StringWriter out = AmznLayoutTest.configure();
        try {
            // Integer.MAX_VALUE, a pid expected to have no /proc entry.
            new ProcessInfo("2147483647");
            fail("no /proc entry");
        } catch (FileNotFoundException e) {
            assertTrue(out.toString(), out.toString().contains(
                "[FATAL] (main) amazon.platform.os.ProcessInfo: java.io.FileNotFoundException: /proc/2147483647/stat"));
        }
    }

    @Test(expected = NonportableException.class)
    public void otherOsThrowsNonportable() throws Exception {
        String osName = System.getProperty("os.name");
        // finally puts back the real name, since system properties are shared by every later test.
        System.setProperty("os.name", "Mac OS X");
        try {
            new ProcessInfo();
        } finally {
            System.setProperty("os.name", osName);
        }
    }
}
