package veltato.networkutils.interfaces;

import android.os.Bundle;

/**
 * With two abstract methods, implementations need a class rather than a lambda.
 */
public interface UpdateAndFinishCallbackInterface {

    /**
     * Callback method to be invoked on each update
     *
     * @param bundle operation result
     */
    void OnUpdated(Bundle bundle);

    /**
     * Callback method to be invoked when the action has finished.
     */
    void OnFinished();
}
