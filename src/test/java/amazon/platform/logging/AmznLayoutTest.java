/*
 * Runs the layout through log4j: configure builds a new configuration for each case and hands back
 * the writer that appender X writes to. setUp fixes the app and pid properties and empties the MDC
 * and NDC, so each expected line is known in full; tearDown undoes them. Each test logs an event
 * and matches the whole output against TIME followed by the literal expected text.
 */
package amazon.platform.logging;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.NDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * AmznLayout as log4j runs it: named in properties, options set by
 * PropertyConfigurator, events logged through Logger, MDC and NDC.
 */
public class AmznLayoutTest {
    /**
     * Matches a three-letter day and month, a two-digit day, hh:mm:ss and a four-digit year, then
     * a space, the same shape that now() formats.
     */
    static final String TIME = "\\w{3} \\w{3} \\d{2} \\d{2}:\\d{2}:\\d{2} \\d{4} ";

    private final Logger logger = Logger.getLogger("test.logger");
    private String host;

    /**
     * Configures the root logger with a WriterAppender over the returned
     * writer, its layout AmznLayout with the given option/value pairs.
     */
    public static StringWriter configure(String... options) {
        // Options come in pairs, name then value, so an odd count throws
        // ArrayIndexOutOfBoundsException at options[i + 1].
        Properties props = new Properties();
        props.setProperty("log4j.rootLogger", "DEBUG, X");
        props.setProperty("log4j.appender.X", "org.apache.log4j.WriterAppender");
        props.setProperty("log4j.appender.X.layout", "amazon.platform.logging.AmznLayout");
        for (int i = 0; i < options.length; i += 2) {
            props.setProperty("log4j.appender.X.layout." + options[i], options[i + 1]);
        }
        // Drops the appenders of any earlier configure, so only the new X writes to the returned
        // buffer.
        LogManager.resetConfiguration();
        PropertyConfigurator.configure(props);
        StringWriter out = new StringWriter();
        ((WriterAppender) Logger.getRootLogger().getAppender("X")).setWriter(out);
        return out;
    }

    /** The stack trace of t as printStackTrace gives it, its lines joined by separator. */
    static String trace(Throwable t, String separator) {
        // With " | " and two frames this gives "java.lang.IllegalStateException: boom | at a | at
        // b".
        StringBuilder sbuf = new StringBuilder(t.toString());
        for (StackTraceElement element : t.getStackTrace()) {
            sbuf.append(separator).append("at ").append(element);
        }
        return sbuf.toString();
    }

    /** Asserts that out holds one line: a timestamp, then expected. */
    private static void assertLine(StringWriter out, String expected) {
        String text = out.toString();
        // Pattern.quote makes brackets, dots and braces literal, and matches() needs the whole
        // text, so extra lines fail.
        assertTrue(text, text.matches(TIME + Pattern.quote(expected) + "\n"));
    }

    private static void mdc(String... keysAndValues) {
        // Clears first so keys from an earlier call do not leak into this event.
        MDC.clear();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            MDC.put(keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    private static String now(String zone) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(new Date());
    }

    @Before
    public void setUp() throws Exception {
        // The expected text after "@" when AppConfig is not initialized.
        host = InetAddress.getLocalHost().getHostName();
        System.setProperty("app", "test-app");
        System.setProperty("pid", "4242");
        MDC.clear();
        NDC.remove();
    }

    @After
    public void tearDown() {
        System.clearProperty("app");
        System.clearProperty("pid");
        MDC.clear();
        NDC.remove();
    }

    @Test
    public void writesOneLineInGmtOrTheNamedTimeZone() {
        // Index 1 is appender X with a Tokyo layout. Index 0 gets a GMT layout, added after
        // configure so the reset inside it does not drop that layout.
        StringWriter[] outs = {new StringWriter(), configure("TimeZone", "Asia/Tokyo")};
        // a second layout, in GMT, beside the first
        Logger.getRootLogger().addAppender(new WriterAppender(new AmznLayout(), outs[0]));
        String[] zones = {"GMT", "Asia/Tokyo"};
        // The output must start with the time read before or after logging, which covers a second
        // boundary passed while the event is written.
        String[] before = {now(zones[0]), now(zones[1])};
        logger.info("hello");
        for (int i = 0; i < zones.length; i++) {
            String after = now(zones[i]);
            String text = outs[i].toString();
            assertTrue(text, text.startsWith(before[i]) || text.startsWith(after));
            assertLine(outs[i], zones[i] + " test-app 4242-0@" + host + ":0 [INFO] (main) test.logger: hello");
        }
    }

    @Test
    public void takesRequestAndCustomerFieldsFromTheMdc() {
        StringWriter out = configure();
        // requestId becomes the pid suffix, customerId and remoteAddress form <c1@addr1>, and RID,
        // SESSION and MARKETPLACE follow the message.
        mdc("requestId", "r1", "customerId", "c1", "remoteAddress", "addr1", "sessionId", "s1", "marketplaceId", "m1");
        logger.warn("hello");
        String expected = "GMT test-app 4242-r1@" + host + ":0 [WARN] <c1@addr1> (main) test.logger: hello"
            + ", RID=r1, SESSION=s1, MARKETPLACE=m1";
        assertLine(out, expected);

        // The MDCField options rename the keys read, and the same line results.
        out = configure("RequestIdMDCField", "rid", "CustomerIdMDCField", "cid",
            "RemoteAddressMDCField", "ip", "SessionIdMDCField", "sid", "MarketplaceIdMDCField", "mid");
        mdc("rid", "r1", "cid", "c1", "ip", "addr1", "sid", "s1", "mid", "m1");
        logger.warn("hello");
        assertLine(out, expected);
    }

    @Test
    public void requestIdFallsBackAndPartialFieldsStayOut() {
        StringWriter out = configure();
        // With no requestId, RequestId supplies the suffix r2, and a customer with no address
        // gives <c1>.
        mdc("RequestId", "r2", "customerId", "c1");
        logger.info("a");
        assertLine(out, "GMT test-app 4242-r2@" + host + ":0 [INFO] <c1> (main) test.logger: a");

        out = configure();
        // An address without a customer still gives <@addr1>, and the marketplace is written
        // alone.
        mdc("requestId", "r1", "remoteAddress", "addr1", "marketplaceId", "m1");
        logger.info("b");
        // no RID without a session id
        assertLine(out, "GMT test-app 4242-r1@" + host + ":0 [INFO] <@addr1> (main) test.logger: b, MARKETPLACE=m1");

        // Pointing the fallback at another key stops RequestId from being read, so the suffix is
        // 0.
        out = configure("RequestIdFallbackMDCField", "fallback");
        mdc("RequestId", "r2");
        logger.info("c");
        assertLine(out, "GMT test-app 4242-0@" + host + ":0 [INFO] (main) test.logger: c");
    }

    @Test
    public void addsNdcAndLocationInfo() {
        // IncludeNDC adds the stack in angle brackets, outermost first and joined by spaces;
        // UseLocationInfo puts class.method(file:line) in place of the logger name.
        StringWriter out = configure("IncludeNDC", "true", "UseLocationInfo", "true");
        NDC.push("outer");
        NDC.push("inner");
        // Takes this line's number plus one, so the logging call must stay on the very next line.
        int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
        logger.info("hello");
        assertLine(out, "GMT test-app 4242-0@" + host + ":0 [INFO] (main) <outer inner> "
            + "amazon.platform.logging.AmznLayoutTest.addsNdcAndLocationInfo(AmznLayoutTest.java:" + line + "): hello");
    }

    @Test
    public void appendsThrowableJoinedMultilineOrOmitted() {
        Exception e = new IllegalStateException("boom");
        // The throwable goes after the message, between "{ " and " }".
        String start = "GMT test-app 4242-0@" + host + ":0 [ERROR] (main) test.logger: failed { ";

        StringWriter out = configure();
        logger.error("failed", e);
        assertLine(out, start + trace(e, " | ") + " }");

        out = configure("MultilineStackTraces", "true");
        logger.error("failed", e);
        // Frames are joined by a newline and four spaces, and the event still ends with a single
        // newline.
        assertLine(out, start + trace(e, "\n    ") + " }");

        out = configure("OmitStackTraces", "true");
        logger.error("failed", e);
        // Only toString() of the throwable is kept.
        assertLine(out, start + "java.lang.IllegalStateException: boom }");
    }

    @Test
    public void namesTheApplicationUnknownWithoutAppProperty() {
        System.clearProperty("app");
        StringWriter out = configure();
        logger.info("hello");
        assertLine(out, "GMT unknown-app 4242-0@" + host + ":0 [INFO] (main) test.logger: hello");
    }

    @Test
    public void takesPidFromPropertyElseProcessElseUnknown() {
        // With no pid property, the pid of the running process is expected.
        System.clearProperty("pid");
        StringWriter out = configure();
        logger.info("hello");
        assertLine(out, "GMT test-app " + ProcessHandle.current().pid() + "-0@" + host + ":0 [INFO] (main) test.logger: hello");

        String osName = System.getProperty("os.name");
        // With os.name SunOS and no pid property, the pid reads ???; finally puts back the real
        // name, since the property is JVM-wide.
        System.setProperty("os.name", "SunOS");
        try {
            // A new layout made after os.name changed.
            out = configure();
            logger.info("hello");
            assertLine(out, "GMT test-app ???-0@" + host + ":0 [INFO] (main) test.logger: hello");
        } finally {
            System.setProperty("os.name", osName);
        }
    }
}
