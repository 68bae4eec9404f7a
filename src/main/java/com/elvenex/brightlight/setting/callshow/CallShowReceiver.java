/*
 * Listens for phone-state broadcasts and starts or stops CallShowService to match. On ringing it
 * checks three things: the saved "ledshine_open" switch, the overlay app-op and an incoming number
 * in the broadcast. If all pass, it waits 500 ms and starts the service with that number. On idle
 * or off-hook it stops the service. The serviceIntent field keeps the last intent built and is
 * logged with each state.
 */
package com.elvenex.brightlight.setting.callshow;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

import net.calteno.TorchLog;
import net.calteno.TorchPreferences;

public class CallShowReceiver extends BroadcastReceiver
{
  private Intent serviceIntent;

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Other actions are ignored, and the null check keeps a broadcast with no action from
    // throwing.
    String action = intent.getAction();
    if ((action != null) && (action.equals("android.intent.action.PHONE_STATE"))) {
      handleCallState(context, intent);
    }
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  public boolean hasAlertWindowPermission(Context context)
  {
    boolean hasPermission = false;
    try
    {
      // checkOp is reached through reflection, so any failure in the lookup or the call lands in
      // the catch and leaves the result false.
      Object appOps = context.getSystemService(Context.APP_OPS_SERVICE);
      if (appOps != null)
      {
        Method method = appOps.getClass().getMethod("checkOp", new Class[] { Integer.TYPE, Integer.TYPE, String.class });
        // Any mode but MODE_ALLOWED counts as no permission.
        if (method != null)
          hasPermission = (Integer) method.invoke(appOps, 24, Binder.getCallingUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Also false when the app-ops service is missing.
    return hasPermission;
  }

  public void handleCallState(Context context, Intent intent)
  {
    TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null)
    {
      // The state is read from TelephonyManager rather than from the broadcast extras, so it is
      // the state at the moment of handling.
      int callState = manager.getCallState();
      TorchLog.e("CallState=" + callState + ";mServiceIntent="
          + serviceIntent);
      switch (callState)
      {
      case TelephonyManager.CALL_STATE_RINGING:
        // This switch is written by InCallShowActivity. When it is off, a ringing call starts
        // nothing.
        boolean callShowOpen = TorchPreferences.getBoolean(context, "ledshine_open", false);
        TorchLog.e("onReceive callShowOpen state=" + callShowOpen);
        if (!callShowOpen)
          return;
        if (hasAlertWindowPermission(context))
        {
          // A ringing broadcast without this extra starts nothing.
          String phoneNumber = intent.getStringExtra("incoming_number");
          TorchLog.e("phoneNumber=" + phoneNumber);
          if (phoneNumber != null)
          {
            serviceIntent = new Intent(context, CallShowService.class);
            serviceIntent.putExtra("incoming_number", phoneNumber);
            // Blocks the receiver's thread for 500 ms before the service is started.
            SystemClock.sleep(500L);
            context.startService(serviceIntent);
          }
        }
        else {
          TorchLog.e("no Alert Windows Permission");
        }
        break;
      case TelephonyManager.CALL_STATE_IDLE:
        // A fresh intent naming the same component is enough to stop the service. Stopping a
        // service that is not running has no effect.
        serviceIntent = new Intent(context, CallShowService.class);
        context.stopService(serviceIntent);
        break;
      // Answering the call removes the overlay the same way going idle does.
      case TelephonyManager.CALL_STATE_OFFHOOK:
        serviceIntent = new Intent(context, CallShowService.class);
        context.stopService(serviceIntent);
      }
    }
  }
}
