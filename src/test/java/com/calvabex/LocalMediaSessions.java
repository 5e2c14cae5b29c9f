/*
 * Stands in for the platform's media session service inside the test process by shadowing
 * MediaSessionManager.createSession. Each created session gets two dynamic proxies that share one
 * state map and one listener list: an ISession proxy the session side writes to, and an
 * ISessionController proxy that controllers read from and send commands through. Session setters
 * store their value and push it to every registered controller callback, and controller getters
 * read the stored value back. Controller commands are matched by name to the session's callback
 * stub and invoked through reflection.
 */
package com.calvabex;

import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's media session service, in process (robolectric.properties): a controller's commands reach the
 * session's callback as the system would pass them, and the session's state reaches the controllers.
 */
@Implements(MediaSessionManager.class)
public class LocalMediaSessions extends ShadowMediaSessionManager {

    @Implementation
    protected Object createSession(@org.robolectric.annotation.ClassName("android.media.session.MediaSession$CallbackStub") Object callback,
                                   String tag, Bundle info) throws Exception {
        // The hidden ISession and ISessionController interfaces are loaded from the same class
        // loader as MediaController, so the proxies implement exactly the types the framework code
        // casts to.
        ClassLoader cl = MediaController.class.getClassLoader();
        Class<?> sessionType = cl.loadClass("android.media.session.ISession");
        Class<?> controllerType = cl.loadClass("android.media.session.ISessionController");
        // Shared by both proxies: the session proxy writes to it and the controller proxy reads
        // from it, keyed by "flags" or by a getter's name without its "get" prefix.
        Map<String, Object> state = new HashMap<>();
        List<Object> listeners = new ArrayList<>();
        // Each binder is created once per session, so repeated asBinder calls return the same
        // identity, which binder-keyed lookups rely on.
        Binder controllerBinder = new Binder(), sessionBinder = new Binder();
        Object controller = Proxy.newProxyInstance(cl, new Class<?>[]{controllerType}, (p, m, args) -> {
            String name = m.getName();
            switch (name) {
                case "asBinder": return controllerBinder;
                // The listener is the call's second argument, while unregisterCallback removes its
                // first argument.
                case "registerCallback": listeners.add(args[1]); return null;
                case "unregisterCallback": listeners.remove(args[0]); return null;
                case "getPackageName": return RuntimeEnvironment.getApplication().getPackageName();
                case "getTag": return tag;
                // setFlags stores a boxed Integer, so it is unboxed to int and then widened to
                // long; before any setFlags the answer is 0.
                case "getFlags": return state.containsKey("flags") ? (long) (int) state.get("flags") : 0L;
                case "getMetadata": case "getPlaybackState": case "getLaunchPendingIntent": case "getExtras":
                    // The state key is the method name minus "get", e.g. getPlaybackState reads
                    // "PlaybackState", which setPlaybackState wrote.
                    return state.get(name.substring(3));
            }
            // Any other getter, a call without arguments, or one whose first argument is not a
            // String is not a command and gets the default value of its return type.
            if (name.startsWith("get") || args == null || !(args[0] instanceof String)) return empty(m);
            // Commands map to callback names: sendCommand to onCommand, sendCustomAction to
            // onCustomAction, otherwise "on" plus the capitalised name, e.g. play becomes onPlay
            // and seekTo becomes onSeekTo.
            String target = name.equals("sendCommand") ? "onCommand" : name.equals("sendCustomAction") ? "onCustomAction"
                    : "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (Method cm : callback.getClass().getMethods()) {
                // The callback variant takes two more parameters than the command, e.g.
                // seekTo(String, long) with 2 arguments matches a 4-parameter onSeekTo.
                if (cm.getName().equals(target) && cm.getParameterCount() == args.length + 2) {
                    Object[] all = new Object[args.length + 2];
                    all[0] = args[0];
                    all[1] = Process.myPid();
                    all[2] = Process.myUid();
                    // The remaining arguments go after the pid and uid: for seekTo("pkg", 5000L)
                    // the callback receives ("pkg", pid, uid, 5000L).
                    System.arraycopy(args, 1, all, 3, args.length - 1);
                    cm.invoke(callback, all);
                }
            }
            return empty(m);
        });
        return Proxy.newProxyInstance(cl, new Class<?>[]{sessionType}, (p, m, args) -> {
            String name = m.getName();
            switch (name) {
                case "asBinder": return sessionBinder;
                case "getController": return controller;
                // A fresh binder on every call; nothing is kept for the queue.
                case "getBinderForSetQueue": return new Binder();
                case "setFlags": state.put("flags", args[0]); return null;
                case "setLaunchPendingIntent": state.put("LaunchPendingIntent", args[0]); return null;
                // Each of these setters records the value for later getter calls and also tells
                // current listeners, so both polling and listening controllers see the change.
                case "setExtras": state.put("Extras", args[0]); tell(listeners, "onExtrasChanged", args[0]); return null;
                case "setMetadata": state.put("Metadata", args[0]); tell(listeners, "onMetadataChanged", args[0]); return null;
                case "setPlaybackState": state.put("PlaybackState", args[0]); tell(listeners, "onPlaybackStateChanged", args[0]); return null;
                // Every argument of sendEvent is passed on unchanged to each listener's onEvent of
                // the same arity.
                case "sendEvent": for (Object l : new ArrayList<>(listeners)) call(l, "onEvent", args); return null;
            }
            return empty(m);
        });
    }

    /**
     * Iterates over a copy so that a listener which unregisters during the callback cannot cause a
     * ConcurrentModificationException.
     */
    private static void tell(List<Object> listeners, String method, Object value) {
        for (Object l : new ArrayList<>(listeners)) call(l, method, new Object[]{value});
    }

    /**
     * Invokes every public method with that name and argument count; a callback that throws fails
     * the calling test with a RuntimeException.
     */
    private static void call(Object target, String method, Object[] args) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.invoke(target, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * A proxy handler that returns null for a primitive return type makes the proxy throw
     * NullPointerException, so the zero of that type is returned instead; reference types get
     * null.
     */
    private static Object empty(Method m) {
        Class<?> t = m.getReturnType();
        if (t == boolean.class) return false;
        if (t == long.class) return 0L;
        if (t == int.class) return 0;
        return t == float.class ? (Object) 0f : null;
    }

    /** Lets MediaController's own code run (it talks to the session above) in place of Robolectric's stand-in. */
    @Implements(MediaController.class)
    public static class RealController {
    }
}
