/*
 * A broadcast receiver whose onReceive does nothing with any intent it receives.
 */
package com.daldavan.betrandpeto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver
{
	@Override
    public void onReceive(Context context, Intent receiveIntent)
    {
    	
    }
}
