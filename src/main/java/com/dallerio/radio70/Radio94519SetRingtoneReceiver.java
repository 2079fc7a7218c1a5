/*
 * Holds the owning Radio94519 activity and matches each broadcast's action against the
 * ringtone-set and error actions of SetRingtoneService; neither branch changes any state, so both
 * broadcasts leave the screen as it was.
 */
package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio94519SetRingtoneReceiver extends BroadcastReceiver {

      final Radio94519 activity;

      public Radio94519SetRingtoneReceiver(Radio94519 radio) {
          super();
          activity = radio;
      }

      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if ("com.dallerio.radio70.SetRingtoneService.RINGTONE_SET".equals(action)) {
          } else if ("com.dallerio.radio70.SetRingtoneService.ERROR".equals(action)) {
          }
      }
  }
