package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver holding the Radio94519 instance it reports to in activity.
 */
public class Radio94519$AudioCacheServiceReceiver
   extends BroadcastReceiver
{

   Radio94519 activity;

   @Override
   public void onReceive(Context context, Intent intent)
   {
   }
}
