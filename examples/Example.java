import amazon.platform.config.AppConfig;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.NDC;

/**
 * An application that logs through log4j 1.2, which loads examples/log4j.properties
 * (-Dlog4j.configuration) and so AmznLayout.
 *
 * Run with no arguments, or with: application machine settings-file, to
 * initialize AppConfig first.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Exactly three arguments are needed: the application name, the machine and the settings
        // file. Any other count skips AppConfig and leaves the layout to its own defaults.
        if (args.length == 3) {
            // Before the first Logger: AmznLayout reads the machine name when it loads
            Properties config = new Properties();
            try (InputStream in = new FileInputStream(args[2])) {
                config.load(in);
            }
            AppConfig.initialize(args[0], args[1], config);
        }

        Logger logger = Logger.getLogger(Example.class);
        logger.info("started");

        MDC.put("requestId", "req-42");
        MDC.put("customerId", "customer-7");
        MDC.put("remoteAddress", "192.0.2.10");
        MDC.put("sessionId", "session-9");
        MDC.put("marketplaceId", "marketplace-1");
        NDC.push("checkout");
        logger.warn("cart is almost full");
        // Popping and clearing empty this thread's context again, so the error below is logged
        // without request fields or NDC.
        NDC.pop();
        MDC.clear();

        try {
            // This always throws, so the error line carries a stack trace.
            Integer.parseInt("forty-two");
        } catch (NumberFormatException e) {
            logger.error("could not read the quantity", e);
        }
    }
}
