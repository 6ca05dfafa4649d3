package fr.evvizo.android.vvm.util;

/**
 * Marker for the objects handed out by the fetcher factory; callers cast to the concrete type.
 */
public interface EmptyMarker {
}
