package amazon.platform.os;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
      This class contains
      system information about a given process
      id.   The constructor constructs ProcessInfo object about
      itself, but you can give it any process id you
      like to get info about some other running
      process.  As an alternative to specifying one,
      you can give it <code>self</code> as the process
      id, and it returns a ProcessInfo object about the
      current process.
<p>
      This class relies on information in <code>/proc/[process-id]/stat</code>.
      The pre-Linux-2.2 process statistics file format is not supported.

<p>
      <i>Portability status: this code runs on Linux only,
      all other operating systems will result in a
      {@link NonportableException} being thrown.</i>
*/
public class ProcessInfo
{
  /**
   * All fields are final and set once in the constructor, so an instance is a snapshot of the stat
   * file at construction time.
   */
  private final int    m_pid;
  private final String m_command;
  private final char   m_state;
  private final int    m_ppid;
  private final int    m_pgrp;
  private final int    m_session;
  private final int    m_tty;
  private final int    m_tpgid;
  private final BigInteger m_flags;
  private final BigInteger m_minflt;
  private final BigInteger m_cminflt;
  private final BigInteger m_majflt;
  private final BigInteger m_cmajflt;
  private final BigInteger m_utime;
  private final BigInteger m_stime;
  private final BigInteger m_cutime;
  private final BigInteger m_cstime;
  private final BigInteger m_counter;
  private final int    m_priority;
  private final BigInteger m_timeout;
  private final BigInteger m_itrealvalue;
  private final BigInteger m_starttime;
  private final BigInteger m_vsize;
  private final BigInteger m_rss;
  private final BigInteger m_rlim;
  private final BigInteger m_startcode;
  private final BigInteger m_endcode;
  private final BigInteger m_startstack;
  private final BigInteger m_kstkesp;
  private final BigInteger m_kstkeip;
  private final int    m_signal;
  private final int    m_blocked;
  private final int    m_sigignore;
  private final int    m_sigcatch;
  private final BigInteger m_wchan;

  public ProcessInfo()
      throws IOException, FileNotFoundException, NonportableException
  {
    // "self" makes the path /proc/self/stat, which the kernel resolves to the calling process.
    this( "self" );
  }

  public ProcessInfo(String aPid)
      throws IOException,FileNotFoundException,NonportableException
  {
    String osName = System.getProperty( "os.name" );

    // Requires os.name to be exactly "Linux". Any other value, including null, throws before the
    // file is opened.
    if( !("Linux".equals(osName))  )
    {
      throw new NonportableException ("ProcessInfo is Linux only.(This OS appears to be '" + osName + "')");
    }

    //we know we're running on Linux so we can proceed with confidence.
    //Open the stat file and read in the info.

    BufferedReader in = null;


    try
    {
      //open the stat file
      FileInputStream fis = new FileInputStream( "/proc/" + aPid + "/stat");
      in = new BufferedReader( new InputStreamReader(fis) );
      // Only the first line of the file is read.
      String line         = in.readLine();
      //the command stands in parentheses and may hold spaces itself
      int commandStart    = line.indexOf( '(' );
      // lastIndexOf is used because the command may itself contain ')'. Example: "123 (my (app)) S
      // 1 ..." gives commandStart 4 and commandEnd 14. The pid is then "123", the command is "(my
      // (app))" with its parentheses, and tokenizing starts at " S 1 ...".
      int commandEnd      = line.lastIndexOf( ')' ) + 1;
      StringTokenizer source = new StringTokenizer( line.substring( commandEnd ), " " );

      //read in the attributes
      m_pid        = Integer.parseInt( line.substring( 0, commandStart ).trim() );
      m_command    = line.substring( commandStart, commandEnd );
      // Fields are read strictly in file order, so inserting, dropping or reordering a line shifts
      // every later field. Too few tokens throws NoSuchElementException. A non-numeric or
      // out-of-range token throws NumberFormatException.
      m_state      = (source.nextToken()).charAt(0);
      m_ppid       = Integer.parseInt( source.nextToken() );
      m_pgrp       = Integer.parseInt( source.nextToken() );
      m_session    = Integer.parseInt( source.nextToken() );
      m_tty        = Integer.parseInt( source.nextToken() );
      m_tpgid      = Integer.parseInt( source.nextToken() );
      // BigInteger holds fields that may exceed the range of a signed long, such as unsigned
      // 64-bit values.
      m_flags      = new BigInteger (source.nextToken());
      m_minflt     = new BigInteger (source.nextToken());
      m_cminflt    = new BigInteger (source.nextToken());
      m_majflt     = new BigInteger (source.nextToken());
      m_cmajflt    = new BigInteger (source.nextToken());
      m_utime      = new BigInteger (source.nextToken());
      m_stime      = new BigInteger (source.nextToken());
      m_cutime     = new BigInteger (source.nextToken());
      m_cstime     = new BigInteger (source.nextToken());
      m_counter    = new BigInteger (source.nextToken());
      m_priority   = Integer.parseInt( source.nextToken() );
      m_timeout    = new BigInteger (source.nextToken());
      m_itrealvalue= new BigInteger (source.nextToken());
      m_starttime  = new BigInteger (source.nextToken());
      m_vsize      = new BigInteger (source.nextToken());
      m_rss        = new BigInteger (source.nextToken());
      m_rlim       = new BigInteger (source.nextToken());
      m_startcode  = new BigInteger (source.nextToken());
      m_endcode    = new BigInteger (source.nextToken());
      m_startstack = new BigInteger (source.nextToken());
      m_kstkesp    = new BigInteger (source.nextToken());
      m_kstkeip    = new BigInteger (source.nextToken());
      m_signal     = Integer.parseInt( source.nextToken() );
      m_blocked    = Integer.parseInt( source.nextToken() );
      m_sigignore  = Integer.parseInt( source.nextToken() );
      m_sigcatch   = Integer.parseInt( source.nextToken() );
      m_wchan      = new BigInteger (source.nextToken());

    }
    catch (FileNotFoundException e)
    {
        // Only a missing stat file is logged, at fatal level, before being rethrown. Other
        // failures propagate without logging.
        Logger logger = Logger.getLogger( ProcessInfo.class );
        logger.fatal(e);
        throw e;
    }

    finally
    {
      // in stays null if the file could not be opened, in which case there is nothing to close.
      if( in != null )
      {
        in.close();
      }
    }
  }


  /** Get the value for pid. */
  public int get_pid()
  {
    return m_pid;
  }

  /** Get the value for command. */
  public String get_command()
  {
    return m_command;
  }

  /** Get the value for state. */
  public char get_state()
  {
    return m_state;
  }

  /** Get the value for ppid. */
  public int get_ppid()
  {
    return m_ppid;
  }

  /** Get the value for pgrp. */
  public int get_pgrp()
  {
    return m_pgrp;
  }

  /** Get the value for session. */
  public int get_session()
  {
    return m_session;
  }

  /** Get the value for tty. */
  public int get_tty()
  {
    return m_tty;
  }

  /** Get the value for tpgid. */
  public int get_tpgid()
  {
    return m_tpgid;
  }

  /** Get the value for flags. */
  public BigInteger get_flags()
  {
    return m_flags;
  }

  /** Get the value for minflt. */
  public BigInteger get_minflt()
  {
    return m_minflt;
  }

  /** Get the value for cminflt. */
  public BigInteger get_cminflt()
  {
    return m_cminflt;
  }

  /** Get the value for majflt. */
  public BigInteger get_majflt()
  {
    return m_majflt;
  }

  /** Get the value for cmajflt. */
  public BigInteger get_cmajflt()
  {
    return m_cmajflt;
  }

  /** Get the value for utime. */
  public BigInteger get_utime()
  {
    return m_utime;
  }

  /** Get the value for stime. */
  public BigInteger get_stime()
  {
    return m_stime;
  }

  /** Get the value for cutime. */
  public BigInteger get_cutime()
  {
    return m_cutime;
  }

  /** Get the value for cstime. */
  public BigInteger get_cstime()
  {
    return m_cstime;
  }

/**
Get the value for counter.
<p>
The remaining fields in the statstruct don't exist in
the  old  stat structure in the kernel; and because of
that, it only makes sense to consider it completely in
terms of the <code>/proc/pid/stat</code>  file.
Nevertheless, for the sake of completeness, we
indicate here with which field of the new
<code>proc_pid_stat</code> structure the stat
file entry corresponds.
<p>
counter %ld  (2.0.35-2.4.0-test7)  p->counter:
The current maximum size in jiffies of the
process's next timeslice, or what is
the same, the remaining timeslice of
the current one.  Since the kernel
looks at it only for a not running
process (that is, a process currently
occupying  its  timeslice is running)
it is the work you get if you
suspend it now.
*/
  public BigInteger get_counter()
  {
    return m_counter;
  }

  /** Get the value for priority. */
  public int get_priority()
  {
    return m_priority;
  }

  /**
  Get the value for timeout.
  <p>
  timeout %lu  (3.5.4-2.2.0)
  p->it_{real,virt,prof}_value: These correspond-
  ingly to the  process's  timeout,
  ITIMER_VIRT and ITIMER_PROF's val-
  ues.
  Since 2.0.35 this field is also
  divided by HZ (see item 4).
  */
  public BigInteger get_timeout()
  {
    return m_timeout;
  }

  /** Get the value for itrealvalue. */
  public BigInteger get_itrealvalue()
  {
    return m_itrealvalue;
  }

  /** Get the value for starttime. */
  public BigInteger get_starttime()
  {
    return m_starttime;
  }

  /** Get the value for vsize. */
  public BigInteger get_vsize()
  {
    return m_vsize;
  }

  /** Get the value for rss. */
  public BigInteger get_rss(){
    return m_rss;
  }

  /** Get the value for rlim. */
  public BigInteger get_rlim(){
    return m_rlim;
  }

  /** Get the value for startcode. */
  public BigInteger get_startcode(){
    return m_startcode;
  }

  /** Get the value for endcode. */
  public BigInteger get_endcode(){
    return m_endcode;
  }

  /** Get the value for startstack. */
  public BigInteger get_startstack(){
    return m_startstack;
  }

  /** Get the value for kstkesp. */
  public BigInteger get_kstkesp(){
    return m_kstkesp;
  }

  /** Get the value for kstkeip. */
  public BigInteger get_kstkeip(){
    return m_kstkeip;
  }

  /** Get the value for signal. */
  public int get_signal(){
    return m_signal;
  }

  /** Get the value for blocked. */
  public int get_blocked(){
    return m_blocked;
  }

  /** Get the value for sigignore. */
  public int get_sigignore(){
    return m_sigignore;
  }

  /** Get the value for sigcatch. */
  public int get_sigcatch(){
    return m_sigcatch;
  }

  /** Get the value for wchan. */
  public BigInteger get_wchan(){
    return m_wchan;
  }

}
