/*
 * Maps an event's command type to the object that carries out the command.
 */
package unique.packagename.command;

public class CommandProvider {

    /**
     * Commands of the event history, which carry no type of their own.
     */
    public static final int SERVER_COMMAND = -1;

    /**
     * One shared instance serves every server command.
     */
    private static final ICommand SERVER = new ServerCommand();

    /**
     * @return the command for the type, or null for an unknown one
     */
    public static ICommand getCommand(int type) {
        // Only SERVER_COMMAND is known; every other type gives null.
        return type == SERVER_COMMAND ? SERVER : null;
    }
}
