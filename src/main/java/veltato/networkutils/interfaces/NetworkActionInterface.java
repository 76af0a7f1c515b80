package veltato.networkutils.interfaces;

import android.os.Bundle;

import veltato.networkutils.UpdateCallbackHolder;

/**
 * Network work whose results leave only through the callback holder, since the method returns
 * void.
 */
public interface NetworkActionInterface {
    /**
     * Performs the network action.
     *
     * @param input           bundle which has been passed to the action
     * @param updateCallbacks callback to be used while the action is working
     */
    void InThreadAction(Bundle input, UpdateCallbackHolder updateCallbacks);
}
