package veltato.networkutils;

import android.os.Bundle;

import veltato.networkutils.interfaces.NetworkActionInterface;
import veltato.networkutils.interfaces.RemoveCallbackInterface;
import veltato.networkutils.interfaces.UpdateAndFinishCallbackInterface;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Runs NetworkActionInterface.InThreadAction on a new thread, keyed by actionName. ActionsInWork
 * and ActionsInQueue are guarded by the class lock.
 */
public class UniversalActionWithCallback implements Runnable, RemoveCallbackInterface{
	
	//////////////////////////////////
	///CALL 'PerformAction' metods AFTER 'super()' to avoid conflicts BETWEEN 2 threads
	///TODO 'MARK' FUNCTIONALITY?
	///TODO 'OnNotTried' etc in 'PerformActionIfNotPerforming'? 
	/////////////////////////////////////
	
	
	private static HashSet<String> ActionsInWork = new HashSet<String>(); //Actions in progress.
	private static HashMap<String, UniversalActionWithCallback> ActionsInQueue = new HashMap<String, UniversalActionWithCallback>(); //links to current queue element 
	
	NetworkActionInterface singletoneActionInterface;
	Bundle query;
	UpdateCallbackHolder callbackHolder;
	String actionName;
	
	/////////////////////////////////////////////////////////////////	
	/////////////////Static logic, work with it instead//////////////
	/////////////////////////////////////////////////////////////////
	
	public static RemoveCallbackInterface PerformActionIfNotPerforming(NetworkActionInterface singletoneActionInterface, Bundle query, UpdateAndFinishCallbackInterface callbackInterface, String actionName)
	{
		synchronized (UniversalActionWithCallback.class) {
			UniversalActionWithCallback universalAction = null;
			if (!ActionsInWork.contains(actionName)) {
				ActionsInWork.add(actionName);
				universalAction = InnerPerformAction(
						singletoneActionInterface, query, 
						new UpdateCallbackHolder(callbackInterface), actionName);
				
			}
			return universalAction;
		}
	}
	
	
	//cancels all another actions
	public static RemoveCallbackInterface PerformAction(NetworkActionInterface singletoneActionInterface, Bundle query, UpdateAndFinishCallbackInterface callbackInterface, String actionName)
	{
		// If the name is busy, a new thread is started at once and also recorded in
		// ActionsInQueue, replacing any earlier entry.
		UniversalActionWithCallback universalAction = null;
		synchronized (UniversalActionWithCallback.class) {
			if (!ActionsInWork.contains(actionName)) {
				ActionsInWork.add(actionName);
				universalAction = InnerPerformAction(
						singletoneActionInterface, query,
						new UpdateCallbackHolder(callbackInterface),
						actionName);
						
			}
			else
			{
				ActionsInQueue.remove(actionName);
				universalAction = InnerPerformAction(
						singletoneActionInterface, query,
						new UpdateCallbackHolder(
								callbackInterface),
						actionName);				
				ActionsInQueue.put(actionName, universalAction);					
			}
			return universalAction;
		}
	}
	
	private static UniversalActionWithCallback InnerPerformAction(NetworkActionInterface singletoneActionInterface, Bundle query, UpdateCallbackHolder callbackHolder, String actionName)
	{
		UniversalActionWithCallback universalAction = new UniversalActionWithCallback(singletoneActionInterface, query, callbackHolder, actionName);
		Thread thread = new Thread(universalAction);
		thread.start();
		return universalAction;
	}
	
	////////////////////////////////////////////////////////////////////////////	
	//////////////// NEVER CALL CONSTRUCTOR MANUALLY//////////////
	////////////////////////////////////////////////////////////////////////////
	
	public UniversalActionWithCallback(NetworkActionInterface singletoneActionInterface, Bundle query, UpdateCallbackHolder callbackHolder, String actionName) {
		super();
		this.singletoneActionInterface = singletoneActionInterface;
		this.query = query;
		this.callbackHolder = callbackHolder;
		this.actionName = actionName;
	}
	
	/**
	 * Only detaches the callback; the thread keeps running.
	 */
	@Override
	public void RemoveCallback() {
		callbackHolder.CancelCallback();
	}
	
	/**
	 * A run that finds a queue entry skips OnFinished, clears the entry and starts one more run
	 * with its own query and holder, the name staying in ActionsInWork. OnFinished runs while
	 * holding the class lock with the name still in ActionsInWork, so
	 * PerformActionIfNotPerforming called from the callback returns null.
	 */
	@Override
	public void run() {		
		singletoneActionInterface.InThreadAction(query, callbackHolder);
		synchronized(UniversalActionWithCallback.class){
			//If action NOT in queue, then finishing
			if(!ActionsInQueue.containsKey(actionName)) {
				callbackHolder.OnFinished();
				ActionsInWork.remove(actionName);
			}
			
			if(ActionsInQueue.containsKey(actionName)){
				ActionsInQueue.remove(actionName);
				InnerPerformAction(singletoneActionInterface, query, callbackHolder, actionName);
			}			
		}
	}
}
