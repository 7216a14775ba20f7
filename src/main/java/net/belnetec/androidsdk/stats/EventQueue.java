/*
 * Buffers statistics events in memory and sends finished ones to the server in batches. Adding an
 * event can start a background flush. Both flush paths move every event that is not a running
 * timed event into a batch and leave running ones for a later flush. A failed send writes the
 * batch to a backup file, which SendEventService uploads later.
 */
package net.belnetec.androidsdk.stats;

import java.io.IOException;
import java.util.ArrayList;

import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;
import net.belnetec.androidsdk.stats.send.BackupFileManager;
import net.belnetec.androidsdk.stats.send.ConnectionEventSender;

import org.json.JSONArray;

public class EventQueue {

    /**
     * Reaching thirty pending events triggers flushAsync. Running timed events stay behind, so the
     * list can stay this large, and every add then flushes again.
     */
    private static final int MaxQueueSize = 30;
    private ArrayList<Event> _list = new ArrayList<Event>();

    public void add(Event event) {
        _list.add(event);
        if (_list.size() >= MaxQueueSize) {
            flushAsync();
        }
    }

    /**
     * Scans newest first, so among events with the same name the latest one wins; returns null
     * when none matches.
     */
    public Event findLast(String name) {
        for (int i=_list.size()-1; i >= 0; i--) {
            Event event = _list.get(i);
            if (event.getName().equals(name)) {
                return event;
            }
        }
        return null;
    }

    public void flush() {
        Log.d("Flush. Event queue size: " + _list.size());
        ArrayList<Event> toSend = new ArrayList<Event>();

        int i = 0;
        // The index advances only on a skip, because each removal shifts the later events left.
        // For [A, running T, B]: A is taken with i at 0, T is skipped so i becomes 1, then B is
        // taken, leaving [T].
        while (i < _list.size()) {
            Event event = _list.get(i);
            if (event instanceof TimedEvent && ((TimedEvent) event).isRunning()) {
                // skip. This event will be sent on the next flush
                i++;
                continue;
            }
            // send to the server
            toSend.add(event);
            _list.remove(i);
        }

        // Blocks the caller until the send thread ends, including any write to a backup file.
        sendToServer(toSend);
    }

    public void flushAsync() {
        ArrayList<Event> toSend = new ArrayList<Event>();

        int i = 0;
        while (i < _list.size()) {
            Event event = _list.get(i);
            if (event instanceof TimedEvent && ((TimedEvent) event).isRunning()) {
                // skip. This event will be sent on the next flush
                i++;
                continue;
            }
            // send to the server
            toSend.add(event);
            _list.remove(i);
        }

        sendToServerAsync(toSend);
    }


    /**
     * The blocking send runs on its own thread so the caller returns at once; the batch has
     * already left the queue.
     */
    private void sendToServerAsync(final ArrayList<Event> events) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendToServer(events);
            }
        }).start();
    }

    private void sendToServer(final ArrayList<Event> events) {
        Log.d("Sending " + events.size() + " events");
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray jarray = new JSONArray();
                for (Event event : events) {
                    jarray.put(event.toJson());
                }
                ConnectionEventSender sender = new ConnectionEventSender();
                try {
                    sender.sendJsonArray(jarray);
                } catch (IOException ex) {
                    Log.w("Exception when sending events", ex);
                    // Each failure kind saves the same array, so the batch is kept on disk instead
                    // of being lost.
                    BackupFileManager.saveEventsToFile(jarray, CurrentContextStorage.getAppContext());
                } catch (ServerSideException ex) {
                    Log.w("Exception when sending events", ex);
                    BackupFileManager.saveEventsToFile(jarray, CurrentContextStorage.getAppContext());
                } catch (ClientSideException ex) {
                    Log.w("Exception when sending events", ex);
                    BackupFileManager.saveEventsToFile(jarray, CurrentContextStorage.getAppContext());
                }
            }
        });
        thr.start();
        try {
            // Joining makes sendToServer synchronous. If the waiting thread is interrupted, it
            // returns while the worker keeps running.
            thr.join();
        } catch (InterruptedException ex) {
            return;
        }
    }

}
