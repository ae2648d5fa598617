/*
 * Formats each log4j event as one line: the base class's cached timestamp, a fixed
 * time-zone/application/pid prefix, a request id from the MDC, host and level, an optional
 * customer and remote-address block, thread, optional NDC, logger name or location, message,
 * exception text, and trailing MDC pairs. The MDC key names come from the setters and are looked
 * up on every event, so they can change between events. The base constructor calls the overriding
 * setTimeZone with "GMT", so the prefix is built before any event is formatted.
 */
package amazon.platform.logging;

import amazon.platform.config.AppConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;

import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggingEvent;

/** Layout class for Amazon logging.
 * 
 * timestamp timezone app pid-req_id@machine:0 [LEVEL] &lt;customerID@remoteAddr&gt; (thread) logger: message
 */
public class AmznLayout extends AmznLayoutBase {
	/**
	 * Has no initializer, so the value set by setTimeZone during base construction is not
	 * overwritten afterwards.
	 */
	private String zoneAppPidPrefix_;
	/**
	 * Built once at class load, so a host name that AppConfig supplies later is not picked up; it
	 * also opens the bracket that the level fills.
	 */
	private final static String MACHINE_PREFIX = "@" + getHostName() + ":0 [";

	private String requestIdMDCField_ = "requestId";
	private String requestIdFallbackMDCField_ = "RequestId";
	private String customerIdMDCField_ = "customerId";
	private String remoteAddressMDCField_ = "remoteAddress";
	private String sessionIdMDCField_ = "sessionId";
	private String marketplaceIdMDCField_ = "marketplaceId";
	private boolean useLocationInfo = false;
	private boolean includeNDC = false;

	public void setRequestIdMDCField(String name) {
		requestIdMDCField_ = name;
	}

	public void setRequestIdFallbackMDCField(String name) {
		requestIdFallbackMDCField_ = name;
	}

	public void setCustomerIdMDCField(String name) {
		customerIdMDCField_ = name;
	}

	public void setRemoteAddressMDCField(String name) {
		remoteAddressMDCField_ = name;
	}

	public void setSessionIdMDCField(String name) {
		sessionIdMDCField_ = name;
	}
	
	public void setMarketplaceIdMDCField(String name) {
		marketplaceIdMDCField_ = name;
	}

	public void setUseLocationInfo(boolean useLocationInfo) {
		this.useLocationInfo = useLocationInfo;
	}
	
	public void setIncludeNDC(boolean includeNDC) {
		this.includeNDC = includeNDC;
	}

	public String format(LoggingEvent event) {
		StringBuffer sbuf = new StringBuffer();
		format(event, sbuf);
		return sbuf.toString();
	}

	protected void format(LoggingEvent event, StringBuffer sbuf) {
		addPrefix(sbuf);
		sbuf.append(event.getLevel().toString());

		Object customerId = MDC.get(customerIdMDCField_);
		Object remoteAddress = MDC.get(remoteAddressMDCField_);

		// With customer "C1" and no address this yields "] <C1> ("; with neither value it yields
		// "] (" and the angle block is left out.
		if (customerId == null && remoteAddress == null) {
			sbuf.append("] (");
		} else {
			sbuf.append("] <");
			if (customerId != null) {
				sbuf.append(customerId);
			}
			if (remoteAddress != null) {
				sbuf.append("@").append(remoteAddress);
			}
			sbuf.append("> (");
		}

		sbuf.append(Thread.currentThread().getName());
		sbuf.append(") ");
		
		if (includeNDC && event.getNDC() != null) {
			sbuf.append("<").append(event.getNDC()).append("> ");
		}

		if (useLocationInfo) {
			sbuf.append(event.getLocationInformation().fullInfo);
		} else {
			sbuf.append(event.getLoggerName());
		}

		sbuf.append(": ");
		sbuf.append(event.getRenderedMessage());
		addException(event, sbuf);
		addRTLAData(sbuf);
		sbuf.append(LINE_SEP);
	}

	public void setTimeZone(String tz) {
		super.setTimeZone(tz);

		// With time zone "GMT", application "app" and pid 42 this gives " GMT app 42-", to which
		// addPrefix appends the request id.
		zoneAppPidPrefix_ = " " + getTimeZone()
			+ " " + getApplicationName()
			+ " " + getPid() + "-";
	}

	protected void addPrefix(StringBuffer sbuf) {

		sbuf.append(formatTimestamp());
		sbuf.append(zoneAppPidPrefix_);

		Object requestId = null;

		if (requestIdMDCField_ != null) {
			requestId = MDC.get(requestIdMDCField_);
		}

		// The fallback key is read only when the primary key is unset or holds no value; if both
		// come up empty, "0" is used.
		if (requestId == null && requestIdFallbackMDCField_ != null) {
			requestId = MDC.get(requestIdFallbackMDCField_);
		}

		if (requestId == null) {
			requestId = "0";
		}

		sbuf.append(requestId);

		sbuf.append(MACHINE_PREFIX);
	}

	/**
	 * Produces "Www Mmm dd hh:mm:ss yyyy" in the configured zone; the base class caches the result
	 * per whole second.
	 */
	protected StringBuffer formatTimestampImpl(Calendar calendar, StringBuffer sbuf) {
		addWeekday(sbuf, calendar).append(' ');
		addMonth(sbuf, calendar).append(' ');
		addDayOfMonth(calendar, sbuf).append(' ');
		addTimeOfDay(calendar, sbuf).append(' ');
		addYear(calendar, sbuf);
		return sbuf;
	}

	private static String getHostName() {
		if (AppConfig.isInitialized()) {
			return AppConfig.getMachine();
		}
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException unhe) {
			// Best attempt failed.
			unhe.printStackTrace();
			return "unknown-host";
		}
	}

	private static String getApplicationName() {
		if (AppConfig.isInitialized()) {
			return AppConfig.getApplicationName();
		}
		String result = System.getProperty("app");
		if (result == null)
			result = "unknown-app";
		return result;
	}

	/**
	 * Each pair is appended only when its MDC value is non-null.
	 */
	private void addRTLAData(StringBuffer sbuf) {
		// RID is only logged when a session id is present
		if (MDC.get(sessionIdMDCField_) != null) {
			appendMDC(", RID=", requestIdMDCField_, sbuf);
		}
		appendMDC(", SESSION=", sessionIdMDCField_, sbuf);
		appendMDC(", MARKETPLACE=", marketplaceIdMDCField_, sbuf);
	}

	private void appendMDC(String prefix, String MDCKey, StringBuffer sbuf) {
		Object value = MDC.get(MDCKey);
		if (value != null) {
			sbuf.append(prefix);
			sbuf.append(value);
		}
	}
}
