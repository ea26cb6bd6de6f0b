/*
 * Queues presence subscriptions for contacts and keeps sending them through the SIPProvider until
 * each one is removed. run waits for the contact book, then queues either the whole book in
 * size-limited batches or only the changes since lastContacts, and enters sendLoop. sendLoop
 * resends every queued entry in id order every three seconds. subscribe adds entries from another
 * thread and interrupts the loop so they go out without waiting out the sleep, unsubscribe drops
 * an entry by id, and stopThread ends the loop and joins. When the queue is empty, the loop saves
 * the current contact keys to LAST_CONTACT.txt through the shared DialerService.lastContacts.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public final class SubscriptionThread extends Thread
{
    /**
     * Last id handed out. Every insert uses 1 + nextId++, so ids start at 1 and rise by one, and
     * the sorted map yields entries in insertion order.
     */
    private int nextId;
    /**
     * Pending subscriptions keyed by id. The map is synchronized because subscribe is called from
     * another thread (it interrupts this one) while sendLoop copies the map.
     */
    private SortedMap subscriptions = Collections.synchronizedSortedMap(new TreeMap());
    private volatile boolean running = false;
    private SIPProvider provider;

    public SubscriptionThread(SIPProvider provider)
    {
        this.provider = provider;
    }

    /**
     * Removes the entry with this id, which stops sendLoop from resending it on later passes. An
     * unknown id leaves the map unchanged.
     */
    final void unsubscribe(int paramInt)
    {
        this.subscriptions.remove(Integer.valueOf(paramInt));

        Log.i("kavi", "kavi: removing sub " + paramInt);
    }

    final void subscribe(int paramInt, String paramString)
    {
        this.subscriptions.put(Integer.valueOf(1 + this.nextId++), new Subscription(this, paramInt, paramString));
        // The interrupt ends sendLoop's current sleep with an InterruptedException, which its
        // catch absorbs, so the new entry goes out on the next pass at once.
        if (this.running)
            interrupt();
    }

    @Override
    public final void run()
    {
        this.running = true;
        // Polls every 100 ms until DialerService publishes the contact book. An interrupt here is
        // only printed, and the wait goes on.
        while (DialerService.contactBook == null)
        {
            try
            {
                synchronized (DialerService.contactLock)
                {
                    DialerService.contactLock.wait(100L);
                }
            }
            catch (InterruptedException localInterruptedException)
            {
                localInterruptedException.printStackTrace();
            }
        }

        // A non-empty lastContacts means an earlier state exists, so only the difference is
        // queued. Otherwise every key is batched and recorded as the new state.
        if ((DialerService.lastContacts != null) && (DialerService.lastContacts.size() != 0))
            queueUpdates();
        else
        {
            DialerService.lastContacts = new ArrayList(DialerService.contactBook.getKeys());
            queueBatches(DialerService.contactBook.getKeys());
            // queueBatches adds nothing for an empty key set, so the catch-all "*" entry is added
            // here only when the book had no keys and no subscribe call came first.
            if (this.subscriptions.size() == 0)
                this.subscriptions.put(Integer.valueOf(1 + this.nextId++), new Subscription(this, 0, "*"));
        }
        sendLoop();
    }

    /**
     * Queues a catch-all "*" subscription, then the diff between the book and lastContacts,
     * keeping lastContacts in step. Example: last [A, B] and book [B, C]. C is batched as type 0
     * and added, giving [A, B, C]. A is found removed, dropped to leave [B, C], queued as type 1
     * and taken out of presenceStore.
     */
    private void queueUpdates()
    {
        this.subscriptions.put(Integer.valueOf(1 + this.nextId++), new Subscription(this, 0, "*"));

        ArrayList addedContacts = new ArrayList(DialerService.contactBook.getKeys());
        ArrayList removedContacts = new ArrayList(DialerService.lastContacts);
        addedContacts.removeAll(DialerService.lastContacts);
        queueBatches(new HashSet(addedContacts));
        DialerService.lastContacts.addAll(addedContacts);
        removedContacts.removeAll(DialerService.contactBook.getKeys());
        DialerService.lastContacts.removeAll(removedContacts);

        for (int i = 0; i < removedContacts.size(); i++) {
            this.subscriptions.put(Integer.valueOf(1 + this.nextId++), new Subscription(this, 1, (String) removedContacts.get(i)));

            if (provider.presenceStore.contains(removedContacts.get(i))) {
                provider.presenceStore.remove(removedContacts.get(i));
            }
        }
    }

    /**
     * Packs buildSubscriptionList entries, each followed by ";", into strings kept under 375
     * chars, queuing one type 0 subscription per string. Example: a 350-char batch plus a 30-char
     * entry makes 380, which is not under 375, so the batch is queued and the entry starts the
     * next one. An entry of 375 chars or more queues the current batch even when it is empty, and
     * sendLoop skips empty content. The last partial batch is queued when the iterator runs out.
     */
    private void queueBatches(Set paramSet)
    {
        StringBuilder batch = new StringBuilder();

        Iterator localIterator = paramSet.iterator();
        while (true)
        {
            if (!localIterator.hasNext())
            {
                if (batch.length() == 0)
                    break;
                this.subscriptions.put(Integer.valueOf(1 + this.nextId++), new Subscription(this, 0, batch.toString()));
                break;
            }
            String str = (String)localIterator.next();
            StringBuilder entry = buildSubscriptionList(str, DialerService.contactBook.getValues(str));
            if (batch.length() + entry.length() < 375)
                batch.append(entry).append(";");
            else {
                this.subscriptions.put(Integer.valueOf(1 + this.nextId++), new Subscription(this, 0, batch.toString()));
                batch.setLength(0);
                batch.append(entry).append(";");
            }
        }
    }

    /**
     * Lists the values quoted and comma-separated, then the key in angle brackets. Example: key k
     * with values a and b gives "a","b"<k>, and an empty list gives <k>. On an exception, the text
     * built so far is returned.
     */
    private static StringBuilder buildSubscriptionList(String paramString, List paramList)
    {
        StringBuilder localStringBuilder = new StringBuilder();
        try
        {
            Iterator localIterator = paramList.iterator();
            while (true)
            {
                if (!localIterator.hasNext())
                {
                    localStringBuilder.append("<").append(paramString).append(">");
                    break;
                }
                String str = (String)localIterator.next();
                if (localStringBuilder.length() != 0)
                    localStringBuilder.append(",");
                localStringBuilder.append("\"").append(str).append("\"");
            }
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
        return localStringBuilder;
    }

    private void sendLoop()
    {
        while (this.running)
            try
            {
                // When the provider is not registered, the pass is delayed one second and then
                // runs anyway.
                if (!SIPProvider.registered)
                    Thread.sleep(1000L);

                // Iterating a copy lets subscribe and unsubscribe change the shared map during a
                // pass.
                SortedMap localSortedMap = new TreeMap(this.subscriptions);
                if (localSortedMap.size() == 0)
                {
                    // nothing pending: remember the current contacts
                    DialerService.lastContacts.clear();
                    DialerService.lastContacts.addAll(DialerService.contactBook.getKeys());

                    // MODE_PRIVATE replaces the file on each write. The stream is closed even when
                    // the write fails.
                    try (ObjectOutputStream localObjectOutputStream = new ObjectOutputStream(this.provider.dialerService.openFileOutput("LAST_CONTACT.txt", Context.MODE_PRIVATE)))
                    {
                        localObjectOutputStream.writeObject(DialerService.lastContacts);
                    }
                    catch (Exception localException)
                    {
                        localException.printStackTrace();
                    }
                }

                Iterator localIterator = localSortedMap.entrySet().iterator();
                while (localIterator.hasNext())
                {
                    Map.Entry localEntry = (Map.Entry)localIterator.next();
                    // stopThread can clear running in the middle of a pass. This check stops any
                    // further sends.
                    if (!this.running)
                        break;

                    Integer localInteger = (Integer)localEntry.getKey();
                    Subscription localSubscription = (Subscription)localEntry.getValue();
                    // Entries with empty content are never sent but stay queued.
                    if (localSubscription.content.length() != 0)
                    {
                        // The map key goes out as the id, the same value unsubscribe later takes
                        // to drop the entry. Consecutive sends are spaced 30 ms apart.
                        this.provider.sendSubscribe(localSubscription.content, localSubscription.type, localInteger.intValue());

                        Log.i("kavi", "kavi testing sending subscription" + localSubscription.content + " and type "+ localSubscription.type);

                        Thread.sleep(30L);
                        Log.i("kavi", "kavi: sending sub " + localInteger);
                    }
                }
                // Interrupts from subscribe or stopThread end this wait early. The catch below
                // absorbs them, and the while re-checks running.
                Thread.sleep(3000L);
            }
            catch (Exception localException1)
            {
                localException1.printStackTrace();
            }
    }
    /**
     * Clears running, interrupts any sleep and waits with join for run to return. Calls made once
     * running is false do nothing. If the caller is interrupted while joining, only the message is
     * logged.
     */
    public final synchronized void stopThread()
    {
        if (this.running)
        {
            this.running = false;
            interrupt();
            try
            {
                join();
                Log.d("MobileDialer", getName() + " exited successully.");
                return;
            }
            catch (InterruptedException localInterruptedException)
            {
                Log.e("kavi", localInterruptedException.getMessage());
            }
        }
    }
}
