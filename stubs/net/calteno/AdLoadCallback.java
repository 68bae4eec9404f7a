// Part of the ad service stand-in: told when an ad has loaded, which the stand-in never does.
package net.calteno;

public interface AdLoadCallback<T> {
    void onLoaded(T item);
}
