package com.calvabex.loginmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calvabex.database.ContentTable;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Checks a section's or a content item's subscription off the main thread. The Boolean result
 * (true = may play/open) is posted to the main thread, to the Observable the call returns and to
 * the observers added on this manager before the call. Those are one-shot: each hears the result
 * of the next validation only (callers add one per request and never remove it), so an old
 * request is never replayed. When access is refused to a user who is not logged in, the login
 * page is shown.
 */
public class SubscriptionManager extends Observable {
    private static SubscriptionManager instance = null;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SubscriptionCheck");
        t.setDaemon(true);
        return t;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Observer> waiting = new ArrayList<>();

    private static class Result extends Observable {
        void publish(Boolean valid) {
            setChanged();
            notifyObservers(valid);
        }
    }

    public static synchronized SubscriptionManager getInstance() {
        if (instance == null)
            instance = new SubscriptionManager();
        return instance;
    }

    @Override
    public synchronized void addObserver(Observer o) {
        if (o != null && !waiting.contains(o))
            waiting.add(o);
    }

    public Observable validateSubscription(Context context, SectionHandler.NewsSection section) {
        return validate(context, () -> Subscription.getStatus(section));
    }

    public Observable validateSubscription(Context context, ContentTable.ContentItem item) {
        return validate(context, () -> Subscription.getStatus(context, item));
    }

    private Observable validate(Context context, Callable<Integer> status) {
        Result result = new Result();
        final List<Observer> mine;
        synchronized (this) {
            mine = new ArrayList<>(waiting);
            waiting.clear();
        }
        executor.execute(() -> {
            boolean valid;
            try {
                valid = status.call() == Subscription.STATUS_SUBSCRIBED;
            } catch (Exception e) {
                e.printStackTrace();
                valid = false;
            }
            final boolean granted = valid;
            mainHandler.post(() -> {
                result.publish(granted);
                for (Observer o : mine)
                    o.update(SubscriptionManager.this, granted);
                if (!granted && !LoginManager.isLoggedIn() && context instanceof Activity)
                    LoginManager.showLoginPage((Activity) context, false);
            });
        });
        return result;
    }
}
