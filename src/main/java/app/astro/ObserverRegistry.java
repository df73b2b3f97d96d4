/*
 * Minimal publish and subscribe registry: listeners declare the sources they depend on, register
 * adds them to a static per-source list, and notifyChanged calls each listener registered for that
 * source. ObservableValue keeps its value in a static map keyed by the instance and notifies only
 * when the value really changes. None of the static maps is synchronized.
 */
package app.astro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ObserverRegistry {
    public interface Source {
    }

    public interface Dependent {
        Set<Source> getSources();
    }

    public interface Listener extends Dependent {
        void onChanged(Source source);
    }

    /**
     * The sources are fixed at construction. register reads this field directly, so every
     * registered listener must extend this class.
     */
    public static abstract class BaseListener implements Listener {
        public final Set<Source> sources;

        public BaseListener(Source... sources) {
            this.sources = setOf(sources);
        }

        public BaseListener(Source source) {
            sources = Collections.singleton(source);
        }

        /**
         * Keeps the given set itself rather than a copy.
         */
        public BaseListener(Set<Source> sources) {
            this.sources = sources;
        }

        @Override
        public Set<Source> getSources() {
            return sources;
        }
    }

    public static final HashMap<Source, List<Listener>> listeners = new HashMap<>();

    public static abstract class ObservableValue implements Source {
        public static final HashMap<Source, Object> values = new HashMap<>();

        public void setValue(Object value) {
            // put returns the previous value, so no separate lookup is needed. A notification
            // fires when exactly one side is null or the two differ by equals; writing null over
            // null, or an equal value, stays silent.
            Object oldValue = values.put(this, value);
            if ((value != null) || (oldValue != null)) {
                if ((value == null) || (!value.equals(oldValue))) {
                    notifyChanged(this);
                }
            }
        }

        public Object getValue() {
            return values.get(this);
        }
    }

    public static void register(Listener listener) {
        // The cast makes a Listener that does not extend BaseListener throw ClassCastException. A
        // listener is added at most once per source, even if registered again.
        for (Source source: ((BaseListener) listener).sources) {
            List<Listener> targetListiners = listeners.get(source);
            if (targetListiners == null) {
                targetListiners = new ArrayList<>();
                listeners.put(source, targetListiners);
            }

            if (!targetListiners.contains(listener)) {
                targetListiners.add(listener);
            }
        }
    }

    /**
     * Removes the listener from each of its source lists; lists left empty remain in the map.
     */
    public static void unregister(Listener listener) {
        for (Source source: listener.getSources()) {
            List<Listener> targetListiners = listeners.get(source);
            if (targetListiners != null) {
                targetListiners.remove(listener);
            }
        }
    }

    public static void notifyChanged(Source source) {
        List<Listener> targetListeners = listeners.get(source);
        if (targetListeners != null) {
            // Iterating a snapshot lets a listener register or unregister from inside onChanged
            // without a ConcurrentModificationException.
            Listener[] dependentsCopy = targetListeners.toArray(new Listener[0]);
            for (Listener dependent: dependentsCopy) {
                dependent.onChanged(source);
            }
        }
    }

    public static Set<Source> singleton(Source source) {
        return java.util.Collections.singleton(source);
    }

    public static Set<Source> setOf(Source... sources) {
        return new HashSet<>(Arrays.asList(sources));
    }
}
