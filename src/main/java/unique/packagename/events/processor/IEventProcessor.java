/*
 * Lets a step read or change the batch of downloaded events, keyed by server id, with a context
 * for reaching system services.
 */
package unique.packagename.events.processor;

import android.content.Context;

import unique.packagename.events.sync.EventDataMap;

/**
 * Acts on downloaded events before they are stored.
 */
public interface IEventProcessor {
    void process(Context context, EventDataMap events);
}
