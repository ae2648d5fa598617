package amazon.platform.logging;

import amazon.platform.config.AppConfig;
import amazon.platform.os.ProcessInfo;

import java.util.Calendar;
import java.util.TimeZone;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * Layout class to handle Amazon logging. Prefixes log messages with common
 * fields that include time, log level, etc. Subclass to format the message
 * itself.
 * 
 */
public abstract class AmznLayoutBase extends Layout {
    private static final String PID_SYSTEM_KEY = "pid";
    protected boolean omitStackTraces_;
    private boolean isStacktraceSet_ = false;
    protected String stackTraceSeparator_ = " | ";

    private long lastTime_;
    private StringBuffer lastTimeString_ = new StringBuffer (40);
    private final Object timeLock_ = new Object();

    // Cache calendar in use to minimize number of allocations
    private Calendar calendar_;

    // Cache the time zone id as a string
    private String timezone_ = null;
    
    private static final String STACK_TRACE_SEPARATOR_MODE = "log4j.multiline-stacktrace";

    /**
     * By default, the layout formats timestamps in the GMT timezone.
     * Call {@link #setTimeZone(String)} to override this behavior.
     */
    protected AmznLayoutBase() {
        // setTimeZone is overridable, so this call runs a subclass override before that subclass's
        // own fields are initialized.
        setTimeZone("GMT");
    }

    protected void setTimeZone(String tz) {
        // TimeZone.getTimeZone returns GMT for an id it does not recognise. timezone_ therefore
        // holds the id actually in use, which need not equal tz.
        calendar_ = Calendar.getInstance(TimeZone.getTimeZone(tz));
        timezone_ = calendar_.getTimeZone().getID();
    }

    public void setOmitStackTraces(boolean value) {
        omitStackTraces_ = value;
    }

    /**
     * The default format separates stack trace elements with " | ". This
     * option tells the layout or logging library to use newlines instead.
     */
    public void setMultilineStackTraces(boolean value) {
        if (value) {
            setStackTraceSeparator("\n    ");
        } else {
            setStackTraceSeparator(" | ");
        }
    }

    /**
     * Returns the separator used between stack trace elements. On first use
     * the multiline setting is read from AppConfig, if configured there.
     */
    protected String getStackTraceSeparator() {
        // The AppConfig setting is read once, on first use. When the key is present it overrides
        // any earlier setMultilineStackTraces call, while later calls still take effect.
        if (!isStacktraceSet_){
            if (AppConfig.isInitialized()) {
                if (null != AppConfig.findObject(STACK_TRACE_SEPARATOR_MODE)) {
                    boolean stackTraceMode = AppConfig.findBoolean(STACK_TRACE_SEPARATOR_MODE);
                    setMultilineStackTraces(stackTraceMode);
                }
            }  
            isStacktraceSet_ = true;        
        }

        return stackTraceSeparator_;
    }

    /**
     * The default format separates stack trace elements with " | ". This
     * method lets that string be tuned explicitly.
     */
    protected void setStackTraceSeparator(String stackTraceSeparator) {
        stackTraceSeparator_ = stackTraceSeparator;
    }

    /**
     * Returns StringBuffer containing current time
     */
    protected final StringBuffer formatTimestamp() {

        // Rounds down to the whole second so the text is rebuilt at most once per second. Example:
        // now = 5123 gives millis = 123 and lt = 5000, and any time from 5000 to 5999 reuses the
        // cached text.
        final long now = System.currentTimeMillis();
        final int millis = (int)(now % 1000);
        final long lt = now - millis;
        
        // Guards lastTime_, the shared calendar and the cached buffer, which every caller uses.
        synchronized (timeLock_) {
            if (lt != lastTime_) {
                lastTime_ = lt;

                final Calendar calendar = setCalendar(now);

                lastTimeString_.setLength(0);
                formatTimestampImpl(calendar, lastTimeString_);
            }

            // The caller receives the cached buffer itself, not a copy, and the next rebuild
            // overwrites its contents.
            return lastTimeString_;
        }
    }
    
    private Calendar setCalendar(long now)
    {
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(now);
        return calendar;
    }
    
    /**
     * Get the calendar instance
     * @return
     */
    protected Calendar getCalendar()
    {
        return calendar_;
    }

    /**
     * returns the time zone
     * @return
     */
    protected String getTimeZone(){
        return timezone_;
    }
    
    protected static String getPid()
    {
        //The pid may be supplied as a system property
        String pid = System.getProperty(PID_SYSTEM_KEY);
        
        // A "pid" system property takes precedence and is used exactly as given.
        if( pid == null )
        {
            //Use the ProcessInfo, but bubble exceptions as '???' because this is
            //a logging method, and we don't want it as part of the application
            //flow.
            try
            {
                pid = String.valueOf( new ProcessInfo().get_pid() );
            }
            catch(Exception e)
            {
                // Any failure, including NonportableException on a platform other than Linux,
                // becomes "???" instead of reaching the caller.
                pid = "???";
            }
        }
        
        return pid;
    }

    /**
     * The default timestamp is the time of day only; subclasses override this to add date parts.
     */
    protected StringBuffer formatTimestampImpl(Calendar calendar, StringBuffer buf)
    {
        addTimeOfDay(calendar, buf);
        return buf;
    }

    /**
     * Formats the time of day in the form of hh:mm:ss
     * @param calendar calendar input to convert to strings
     * @param sbuf StringBuffer object to append the timestamp to
     * @return will return sbuf with the timestamp appended
     */
    protected StringBuffer addTimeOfDay(Calendar calendar, StringBuffer sbuf)
    {
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Pads to two digits, so hour 7 prints as "07". Minutes and seconds are padded the same
        // way.
        if (hour < 10) {
            sbuf.append('0');
        }

        sbuf.append(hour);
        sbuf.append(':');

        int mins = calendar.get(Calendar.MINUTE);

        if (mins < 10) {
            sbuf.append('0');
        }

        sbuf.append(mins);
        sbuf.append(':');

        int secs = calendar.get(Calendar.SECOND);

        if (secs < 10) {
            sbuf.append('0');
        }

        sbuf.append(secs);

        return sbuf;
    }

    /**
     * Formats a day of week as in Sun
     * @param calendar calendar input to convert to strings
     * @param sbuf StringBuffer object to append the timestamp to
     * @return will return sbuf with the timestamp appended
     */
    protected StringBuffer addWeekday(StringBuffer sbuf, Calendar calendar)
    {
        String wday;

        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
        case Calendar.SUNDAY:
            wday = "Sun";
            break;

        case Calendar.MONDAY:
            wday = "Mon";
            break;

        case Calendar.TUESDAY:
            wday = "Tue";
            break;

        case Calendar.WEDNESDAY:
            wday = "Wed";
            break;

        case Calendar.THURSDAY:
            wday = "Thu";
            break;

        case Calendar.FRIDAY:
            wday = "Fri";
            break;

        case Calendar.SATURDAY:
            wday = "Sat";
            break;

        // Reached only if the calendar returns a value outside SUNDAY..SATURDAY.
        default:
            wday = "???";
        }

        sbuf.append(wday);
        return sbuf;
    }

    /**
     * Formats a month as in Mar
     * @param calendar calendar input to convert to strings
     * @param sbuf StringBuffer object to append the timestamp to
     * @return will return sbuf with the timestamp appended
     */
    protected StringBuffer addMonth(StringBuffer sbuf, Calendar calendar)
    {
        String month;

        switch (calendar.get(Calendar.MONTH)) {
        case Calendar.JANUARY:
            month = "Jan";
            break;

        case Calendar.FEBRUARY:
            month = "Feb";
            break;

        case Calendar.MARCH:
            month = "Mar";
            break;

        case Calendar.APRIL:
            month = "Apr";
            break;

        case Calendar.MAY:
            month = "May";
            break;

        case Calendar.JUNE:
            month = "Jun";
            break;

        case Calendar.JULY:
            month = "Jul";
            break;

        case Calendar.AUGUST:
            month = "Aug";
            break;

        case Calendar.SEPTEMBER:
            month = "Sep";
            break;

        case Calendar.OCTOBER:
            month = "Oct";
            break;

        case Calendar.NOVEMBER:
            month = "Nov";
            break;

        case Calendar.DECEMBER:
            month = "Dec";
            break;

        default:
            month = "???";
        }

        sbuf.append(month);
        return sbuf;
    }

    /**
     * Formats the day of the month as two digits. If the day of month is less
     * than 10, a leading 0 is appended first, i.e. the 2nd is represented as 02
     * @param calendar calendar input to convert to strings
     * @param sbuf StringBuffer object to append the timestamp to
     * @return will return sbuf with the timestamp appended
     */
    protected StringBuffer addDayOfMonth(Calendar calendar, StringBuffer sbuf)
    {
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        if (day < 10) {
            sbuf.append('0');
        }

        sbuf.append(day);
        return sbuf;
    }

    /**
     * Formats the year as in 2015
     * @param calendar calendar input to convert to strings
     * @param sbuf StringBuffer object to append the timestamp to
     * @return will return sbuf with the timestamp appended
     */
    protected StringBuffer addYear(Calendar calendar, StringBuffer sbuf)
    {
        int year = calendar.get(Calendar.YEAR);
        sbuf.append(year);
        return sbuf;
    }

    /**
     * Formats the exception information to the message
     * @param event LoggingEvent object to fetch
     * @param sbuf StringBuffer object to append exception info to
     * @return will return sbuf with exception info appended
     */
    protected StringBuffer addException(LoggingEvent event, StringBuffer sbuf) {
        ThrowableInformation ti = event.getThrowableInformation();
        
        if (ti != null) {
            sbuf.append(" { ");

            // With stack traces omitted, only the throwable's toString appears, e.g. "{
            // java.io.IOException: msg }".
            if (omitStackTraces_) {
                sbuf.append(String.valueOf(ti.getThrowable()));
            } else {
                // Each line is trimmed and joined by the separator. For example,
                // "java.io.IOException: msg" and "\tat a.B.c(B.java:1)" give "{
                // java.io.IOException: msg | at a.B.c(B.java:1) }". A null line prints as "null".
                String[] lines = ti.getThrowableStrRep();
                for (int i = 0; i < lines.length; i++) {
                    if (i > 0) {
                        sbuf.append(getStackTraceSeparator());
                    }
                    sbuf.append(String.valueOf(lines[i]).trim());
                }
            }

            sbuf.append(" }");
        }

        return sbuf;
    }

    /**
     * Returning false tells log4j that this layout writes the throwable itself, so appenders do
     * not print it a second time.
     */
    public boolean ignoresThrowable() {
        return false;
    }

    /**
     * Nothing to activate, since every option takes effect when its setter runs.
     */
    public void activateOptions() {
    }
}
