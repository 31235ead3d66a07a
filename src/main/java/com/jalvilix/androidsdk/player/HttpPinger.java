/*
 * Runs a small pool of background threads that perform HTTP pings requested through ping-request
 * updates. onVideoUpdate queues a reason/URL pair in pendingRequests and notifies one waiter. Each
 * PingerThread takes the oldest request under the queue's lock, fetches the URL outside it, and on
 * a non-null response dispatches a ping-complete update carrying the reason. The running flag
 * stops every thread, while reset marks the current threads as dropped, starts a fresh pool of the
 * same size and empties the queue.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.JalvilixCoreSDK;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class HttpPinger extends BaseComponent implements JalvilixCoreSDK.JalvilixVideoEventListener {

    final private String logTag = "HttpPinger";
    /**
     * Numbers thread names and indexes across every HttpPinger instance.
     */
    private static int nextPingerId = 0;

    /**
     * Thread count used both at construction and when reset rebuilds the pool.
     */
    int poolSize;
    ArrayList pingers;
    ArrayList pendingRequests;
    /**
     * Volatile so workers see shutdown; it is checked on every loop pass and after every timed
     * wait.
     */
    volatile boolean running;

    public HttpPinger() {
        this(2);
    }

    public HttpPinger(int numThreads) {
        poolSize = numThreads;
        pingers = new ArrayList();
        pendingRequests = new ArrayList();
        running = true;

        createPingerThreads(poolSize);
    }

    @Override
    public void shutdown() {
    	// Cleared first so waiting threads exit on their next 300 ms wake-up; each live thread is
    	// then given up to one second to finish.
    	running = false;
        super.shutdown();
        
        for (Iterator iter = pingers.iterator(); iter.hasNext();) {
            PingerThread pinger = (PingerThread) iter.next();

            if (pinger.isAlive()) {
                try {
                    pinger.join(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void reset() {
        if (isClosed()) {
            AnvtLog.e(logTag, getClass().toString() + " is called after being closed.");
        } else {
            // The dropped threads are stopped: each leaves its loop within one 300 ms wait.
            for (Iterator iter = pingers.iterator(); iter.hasNext();) {
                ((PingerThread) iter.next()).dropped = true;
            }
            pingers.clear();

            createPingerThreads(poolSize);

            // And clear up the queue.
            synchronized (pendingRequests) {
                pendingRequests.clear();
            }
        }
    }

    @Override
    public boolean onVideoEvent(JalvilixCoreSDK.VideoEvent event, Bundle extra) {
        return false;
    }

    @Override
    public boolean onVideoUpdate(JalvilixCoreSDK.VideoUpdate update, Bundle extra) {
        if (update == JalvilixCoreSDK.VideoUpdate.EVENT_PING_REQUEST) {
            String reason = extra.getString("reason");
            String pingUrl = extra.getString("url");

            // Requests missing either key are dropped without notice.
            if (reason != null && pingUrl != null) {

                PingRequest req = new PingRequest(reason, pingUrl);

                synchronized (pendingRequests) {
                    pendingRequests.add(req);
                    // notify wakes a single waiting thread; the others still wake every 300 ms on
                    // their own.
                    pendingRequests.notify();
                }
            }
        }
        return false;
    }

    private void createPingerThreads(int num) {
        for (int i = 0; i < num; i++) {
            pingers.add(new PingerThread());
        }
    }

    private class PingerThread extends Thread {
        int index;
        // Set by reset(), which replaces this thread with a new one.
        volatile boolean dropped;

        /**
         * Takes the next id for its name and index, then starts itself, so adding one to the pool
         * is enough to launch it.
         */
        public PingerThread() {
            super("Pinger: " + nextPingerId);
            index = nextPingerId++;

            AnvtLog.d(logTag, "Pinger thread" + index + " is created");

            start();
        }

        public void run() {
            while (running && !dropped) {
                PingRequest req = null;

                synchronized (pendingRequests) {
                    // The timed wait rechecks the flags at least every 300 ms even without a
                    // notify; an interrupt just loops back.
                    while (pendingRequests.size() == 0 && running && !dropped) {
                        try {
                            pendingRequests.wait(300);
                        } catch (InterruptedException e) {
                        }
                    }

                    if (!running || dropped) {
                        AnvtLog.d(logTag, "Pinger " + index  + "is terminated.");
                        return;
                    }

                    // FIFO order: the oldest request is taken.
                    req = (PingRequest)pendingRequests.get(0);
                    pendingRequests.remove(0);
                }

                if (req == null) {
                    AnvtLog.w(logTag, "Req is NULL???");
                    continue;
                }

                long start = new Date().getTime();

                // The network call runs outside the lock so other threads can take requests
                // meanwhile. A null result counts as a failed ping, and no update is sent.
                String result = JalvilixNetwork.wgetText(req.url, 3);
                long end = new Date().getTime();
                long elapsed = end-start;

                if (result == null) {
                    AnvtLog.i("PingerThread", "PINGING FAILED. " + req.reason + " ==> " + req.url);
                } else {
                    // 'Index update' pings succeed without a log line but still dispatch
                    // completion.
                    if (!req.reason.equalsIgnoreCase("Index update"))
                        AnvtLog.i("PingerThread", "Pinged for " + req.reason + " in " + elapsed + " ms: " + req.url);

                    Bundle extra = new Bundle();
                    extra.putString("reason", req.reason);

                    VideoPlayer.dispatchUpdate(JalvilixCoreSDK.VideoUpdate.EVENT_PING_COMPLETE, extra);
                }
            }

            AnvtLog.d(logTag, "Pingger " + index  + "is terminated.");
        }
    }

    private class PingRequest {
        protected String reason;
        protected String url;

        public PingRequest(String r, String u) {
            reason = r;
            url = u;
        }
    }
}
