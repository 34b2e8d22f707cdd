package com.pelviza.dms.alarms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/**
 * Singleton that runs alarm actions on one timer. Each schedule call adds one AlarmTask under its
 * key; a key may hold several tasks. A task stays registered until it has run (AlarmTask removes
 * itself) or is cancelled.
 */
public class AlarmsManager
{
    /**
     * Created lazily in getInstance, under the class lock.
     */
    private static AlarmsManager instance = null;

    /**
     * Made on the first schedule, and again after terminate.
     */
    private Timer timer = null;

    /**
     * Key to the List of its pending AlarmTasks.
     */
    private HashMap tasks = new HashMap();

    private AlarmsManager()
    {
    }

    public static synchronized AlarmsManager getInstance()
    {
        if (instance == null)
            instance = new AlarmsManager();
        return instance;
    }

    /**
     * Runs the actions once, after delaySeconds seconds.
     */
    public synchronized void schedule(String key, Collection actions, long delaySeconds)
    {
        AlarmTask task = new AlarmTask(key, actions);
        List keyTasks = (List) tasks.get(key);
        if (keyTasks == null)
        {
            keyTasks = new ArrayList();
            tasks.put(key, keyTasks);
        }
        keyTasks.add(task);
        if (timer == null)
            timer = new Timer("AlarmsManager", true);
        // Seconds to milliseconds, e.g. 30 becomes 30000; Timer rejects a negative delay.
        timer.schedule(task, delaySeconds * 1000L);
    }

    public synchronized boolean hasScheduledTasks(String key)
    {
        List keyTasks = (List) tasks.get(key);
        return keyTasks != null && !keyTasks.isEmpty();
    }

    /**
     * Cancels and forgets every pending task under the key.
     */
    public synchronized void cancel(String key)
    {
        // Removed before cancelling, so hasScheduledTasks answers false from here on, even while a
        // task of the key is running.
        List keyTasks = (List) tasks.remove(key);
        if (keyTasks == null)
            return;
        Iterator i = keyTasks.iterator();
        while (i.hasNext())
            ((AlarmTask) i.next()).cancel();
    }

    /**
     * Cancels one task and removes it from its key.
     */
    public synchronized void cancel(String key, AlarmTask task)
    {
        // Cancelled even when the key no longer lists it, e.g. after cancel(key) or terminate.
        task.cancel();
        List keyTasks = (List) tasks.get(key);
        if (keyTasks == null)
            return;
        keyTasks.remove(task);
        // Empty lists are dropped so hasScheduledTasks only has to check for a missing key or an
        // empty list.
        if (keyTasks.isEmpty())
            tasks.remove(key);
    }

    /**
     * Stops the timer and drops every pending task. A later schedule makes a new timer.
     */
    public synchronized void terminate()
    {
        if (timer != null)
        {
            // A cancelled Timer takes no new tasks; nulling it lets schedule make a fresh one.
            timer.cancel();
            timer = null;
        }
        tasks.clear();
    }
}
