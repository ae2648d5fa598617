package amazon.platform.os;

/**
 * An exception thrown if an attempt is made to perform an operation that
 * is unsupported by the current operating system.
 *
 */
public class NonportableException extends Exception
{
    /**
     * Carries only the message; ProcessInfo puts the reported OS name in it.
     */
    public NonportableException(String s)
    {
        super(s);
    }
}
