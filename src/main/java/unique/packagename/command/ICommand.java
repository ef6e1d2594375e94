package unique.packagename.command;

import android.content.Context;

/**
 * A command the server sends as an event.
 */
public interface ICommand {

    /**
     * @param data "kind:json", e.g. "blocked:{\"blocked\":\"48600100200\"}"
     */
    void processCommand(Context context, String number, String data);
}
