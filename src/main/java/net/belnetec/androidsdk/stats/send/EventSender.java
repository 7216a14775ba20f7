/*
 * Declares a sender of single events, with init and dispose methods alongside sendEvent.
 */
package net.belnetec.androidsdk.stats.send;

import java.io.IOException;

import net.belnetec.androidsdk.common.exceptions.ServerSideException;
import net.belnetec.androidsdk.stats.Event;

/**
 * Interface for classes that can send events
 */

public interface EventSender {
    public void init();
    public void dispose();
    public void sendEvent(Event event) throws ServerSideException, IOException;
}
