/*
 * Checks that once AppConfig is initialized, the logged line takes its application and host names
 * from AppConfig and ignores the app property and the local host name. The multiline-stacktrace
 * setting chooses how the stack trace is joined. The configure, trace and TIME helpers come from
 * AmznLayoutTest.
 */
package amazon.platform.logging;

import static amazon.platform.logging.AmznLayoutTest.TIME;
import static amazon.platform.logging.AmznLayoutTest.configure;
import static amazon.platform.logging.AmznLayoutTest.trace;
import static org.junit.Assert.assertTrue;

import amazon.platform.config.AppConfig;

import java.io.StringWriter;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AmznLayout in an application that initialized AppConfig before the layout
 * loaded (this class runs in a JVM of its own).
 */
public class AmznLayoutAppConfigTest {
    private final Logger logger = Logger.getLogger("test.logger");

    /**
     * Runs before the test and sets both AppConfig and the app property, so the expected
     * config-app shows that AppConfig wins; pid still comes from the 4242 property.
     */
    @BeforeClass
    public static void initializeAppConfig() {
        Properties config = new Properties();
        config.setProperty("log4j.multiline-stacktrace", "true");
        AppConfig.initialize("config-app", "config-host", config);
        System.setProperty("app", "property-app");
        System.setProperty("pid", "4242");
    }

    @Test
    public void takesNamesAndStackTraceModeFromAppConfig() {
        Exception e = new IllegalStateException("boom");
        StringWriter out = configure();
        logger.error("failed", e);
        // The 0 after the pid stands where a request id goes when the MDC has none.
        String start = "GMT config-app 4242-0@config-host:0 [ERROR] (main) test.logger: failed { ";
        String text = out.toString();
        assertTrue(text, text.matches(TIME + Pattern.quote(start + trace(e, "\n    ") + " }") + "\n"));

        // without the setting the trace stays on one line
        AppConfig.initialize("config-app", "config-host", new Properties());
        // A fresh layout reads the now empty settings, where findBoolean parses a missing key as
        // false, so frames are joined by " | ".
        out = configure();
        logger.error("failed", e);
        text = out.toString();
        assertTrue(text, text.matches(TIME + Pattern.quote(start + trace(e, " | ") + " }") + "\n"));
    }
}
