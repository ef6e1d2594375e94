/*
 * Maps an event's type to one shared factory that builds and matches events of that type. Calls
 * and messages each get a single instance, created when the class loads, and every other type gets
 * no factory.
 */
package unique.packagename.events.factory;

import unique.packagename.events.data.EventData;

/**
 * The factory of each stored event type.
 */
public class EventFactoryProvider {

    private static final IEventFactory CALLS = new CallEventFactory();
    private static final IEventFactory MESSAGES = new MessageEventFactory();

    /**
     * @return the type's factory, or null for a type that is not stored
     */
    public static IEventFactory getFactoryByType(int type, int subtype) {
        switch (type) {
            case EventData.TYPE_CALL:
                return CALLS;
            case EventData.TYPE_MESSAGE:
                return MESSAGES;
            default:
                return null;
        }
    }
}
