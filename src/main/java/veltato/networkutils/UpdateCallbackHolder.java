/*
 * Wraps a callback so it can be detached: CancelCallback sets it to null, and because all three
 * methods lock the holder, no OnFinished or OnUpdated reaches the callback once CancelCallback has
 * returned.
 */
package veltato.networkutils;

import android.os.Bundle;

import veltato.networkutils.interfaces.UpdateAndFinishCallbackInterface;

//callbacks are synchronized, so they may be called from any thread
public class UpdateCallbackHolder{
	
	UpdateAndFinishCallbackInterface updateCallbackInterface;
	
	public UpdateCallbackHolder(UpdateAndFinishCallbackInterface updateCallbackInterface) {
		super();
		this.updateCallbackInterface = updateCallbackInterface;
	}
	
	synchronized public void OnFinished(){
		if(updateCallbackInterface != null)
			updateCallbackInterface.OnFinished();
	}
	
	synchronized public void OnUpdated(Bundle result){
		if(updateCallbackInterface != null)
			updateCallbackInterface.OnUpdated(result);
	}
	
	synchronized public void CancelCallback()
	{
		updateCallbackInterface = null;
	}
}
