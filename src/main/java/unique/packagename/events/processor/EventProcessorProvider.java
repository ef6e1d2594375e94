/*
 * Holds the fixed list of processors run on downloaded events. It has one entry, the notifying
 * processor, and the list cannot be changed.
 */
package unique.packagename.events.processor;

import java.util.Collections;
import java.util.List;

public class EventProcessorProvider {

    private static final List<IEventProcessor> PROCESSORS =
            Collections.<IEventProcessor>singletonList(new NotifyingEventProcessor());

    public static List<IEventProcessor> getProcessorList() {
        return PROCESSORS;
    }
}
