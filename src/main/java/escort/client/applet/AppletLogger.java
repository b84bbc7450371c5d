package escort.client.applet;

/**
 * Interface for applet's loggers. Logs WARNING, ERROR, INFO and DEBUG messages.
 *
 */
public interface AppletLogger
{
    /**
     * Level DEBUG
     */
    public char DEBUG = 'd';

    /**
     * Level INFO
     */
    public char INFO = 'i';

    /**
     * Level WARN
     */
    public char WARN = 'w';

    /**
     * Level ERROR
     */
    public char ERROR = 'e';

    /**
     * All levels, most to least severe
     */
    char[] LEVELS = new char[] {
        ERROR,
        WARN,
        INFO,
        DEBUG
    };

    /**
     * Logs the message with the level.
     *
     * @param message - message to log
     * @param level - level of the log
     */
    public void log( String message, char level );

    /**
     * Shows crit error in the UI.
     *
     * @param errorMessage - crit error message
     */
    public void showError(String errorMessage);
}
