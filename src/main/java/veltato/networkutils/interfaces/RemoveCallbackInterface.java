package veltato.networkutils.interfaces;

/**
 * It has a single abstract method, so a lambda can implement it.
 */
public interface RemoveCallbackInterface {
    /**
     * Removes the callback, so that no further updates are delivered to it.
     */
    void RemoveCallback();
}
