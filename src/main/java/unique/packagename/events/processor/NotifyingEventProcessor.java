/*
 * Posts a system notification for each downloaded event that is incoming, new and not deleted.
 * Messages get a chat icon and their body; any other type gets a missed-call icon and text. On
 * Android 8 and later the channel is set up first, because every notification there must name one.
 */
package unique.packagename.events.processor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import unique.packagename.R;
import unique.packagename.events.data.EventData;
import unique.packagename.events.sync.EventDataMap;

/**
 * Tells the user of each new incoming call or message, one notification per server event.
 */
public class NotifyingEventProcessor implements IEventProcessor {

    /**
     * Channel id shared by the channel created in process and by every builder on Android 8 and
     * later.
     */
    static final String CHANNEL = "events";

    @Override
    public void process(Context context, EventDataMap events) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Runs on every call; asking again for an existing channel id does not create a second
            // channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.events_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        for (EventData event : events.getSourceIdMap().values()) {
            if (event.isIncoming() && event.isNew() && !event.isDeleted()) {
                boolean message = event.getType() == EventData.TYPE_MESSAGE;
                String name = event.getData("name");
                Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                        ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
                // The title falls back to the number when the name is empty or missing, and a
                // message's text comes from its data1 field.
                builder.setSmallIcon(message ? android.R.drawable.stat_notify_chat : android.R.drawable.stat_notify_missed_call)
                        .setContentTitle(TextUtils.isEmpty(name) ? event.getNumber() : name)
                        .setContentText(message ? event.getData("data1") : context.getString(R.string.missed_call))
                        .setAutoCancel(true);
                // The server id is the notification id, so a later notification for the same event
                // replaces the earlier one instead of adding another.
                manager.notify(event.getSourceId(), builder.build());
            }
        }
    }
}
