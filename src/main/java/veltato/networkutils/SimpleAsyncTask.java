/*
 * Tracks progress as a fraction from 0 to 1 and publishes it as an integer percent; a value not
 * above the current one instead creeps forward by 5% of the remaining gap, e.g. 0.6 becomes 0.62
 * and publishes 62.
 */
package veltato.networkutils;

import android.os.AsyncTask;
import android.os.Bundle;

public abstract class SimpleAsyncTask extends AsyncTask<Bundle, Integer, Long>{	
	
	private float currentProgress = 0;
	public void PublishProgress(float p)
	{
		if(p > currentProgress)
		{
			currentProgress = p;
			publishProgress( (int) (currentProgress * 100));
		}
		else
		{
			PublishMoreProgress();
		}
	}
	
	public void PublishMoreProgress()
	{
		float value_to_add = (1 - currentProgress)*0.05f; 
		currentProgress += value_to_add;
		publishProgress( (int) (currentProgress * 100));		
	}
	
	public void PublishLittleMoreProgress()
	{
		float value_to_add = (1 - currentProgress)*0.01f; 
		currentProgress += value_to_add;
		publishProgress( (int) (currentProgress * 100));		
	}
	
	///IMPLEMENT THIS!!!!
	public void ReloadDatabaseContent()
	{
		//database functionality goes here
	}
}
