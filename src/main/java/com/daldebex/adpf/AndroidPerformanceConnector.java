/*
 * Connects Android thermal and performance-hint services to native code. InitializePowerManager
 * registers a listener that passes each thermal status change to the native onThermalStatusUpdated
 * on the activity's main executor. UpdateThermalStatusHeadRoom reads a forecast headroom on API
 * level R and above, and otherwise scales the current thermal status.
 * InitializePerformanceHintManager creates two hint sessions, one for the game thread and one for
 * the render and GPU threads. The two Update methods feed those sessions with measured work
 * durations, and they do nothing until that initializer has created a session on API level S or
 * above.
 */
package com.daldebex.adpf;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.PerformanceHintManager;
import android.os.PowerManager;
import android.util.Log;

public class AndroidPerformanceConnector
{
  /**
   * Forecast horizon in seconds passed to getThermalHeadroom.
   */
  int headroomForecast = 1;
  /**
   * One sixtieth of a second in nanoseconds (1,000,000,000 / 60 ≈ 16,666,666), used as the first
   * target work duration of both sessions.
   */
  long defaultTargetFpsNanos = 16666666L;
  /**
   * Overwritten after each session is created, so it ends up holding the value read after the
   * render session; it is only logged.
   */
  long preferredUpdateRateNanos = 0;
  PerformanceHintManager.Session hintGameSession = null;
  PerformanceHintManager.Session hintRenderSession = null;
  /**
   * Implemented in native code; the thermal listener calls it on the main executor's thread.
   */
  public native void onThermalStatusUpdated(int status);

  public void InitializePowerManager(Activity act)
  {
    PowerManager powerManager = (PowerManager)act.getSystemService(Context.POWER_SERVICE);
    PowerManager.OnThermalStatusChangedListener thermalStatusListener = new PowerManager.OnThermalStatusChangedListener()
    {
      @Override
      public void onThermalStatusChanged(int status)
      {
        onThermalStatusUpdated(status);
        Log.d("AndroidPerformance","thermalStatusChanged: "+status);
      }
    };
    powerManager.addThermalStatusListener(act.getMainExecutor(),thermalStatusListener);
    Log.d("AndroidPerformance","thermalStatusListener: Added");
  }
  public float UpdateThermalStatusHeadRoom(Context context)
  {
    float headRoom = 0.0f;
    PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    {
      // Asks for the headroom expected headroomForecast seconds from now.
      headRoom = powerManager.getThermalHeadroom(headroomForecast);
      Log.d("AndroidPerformance","UpdateThermalStatusHeadRoom: " + headRoom);
    }
    else
    {
      // Without getThermalHeadroom the integer thermal status is scaled instead, e.g. status 2
      // gives 0.66 and status 3 gives 0.99.
      headRoom = GetThermalStatus(context) * 0.33f;
      Log.d("AndroidPerformance","UpdateThermalStatusHeadRoom:Fallback: "+headRoom);
    }
    return headRoom;
  }
  public int GetThermalStatus(Context context)
  {
    PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    // Returns one of the PowerManager THERMAL_STATUS constants, which the headroom fallback
    // scales.
    return powerManager.getCurrentThermalStatus();
  }
  public void InitializePerformanceHintManager(Activity act, int gameThrId, int renderThrId, int gpuThrId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      PerformanceHintManager performanceHintManager = (PerformanceHintManager) act.getSystemService(Context.PERFORMANCE_HINT_SERVICE);
      int[] gameThrIds = { gameThrId };
      // Both sessions start with the same target; a null session makes UpdatePerfHintGameSession
      // return at once.
      hintGameSession = performanceHintManager.createHintSession(gameThrIds, defaultTargetFpsNanos);
      if (hintGameSession != null)
      {
        preferredUpdateRateNanos = performanceHintManager.getPreferredUpdateRateNanos();
        Log.d("AndroidPerformance","InitializePerformanceHintManager: "+preferredUpdateRateNanos);
      }
      // The render and GPU threads share one session, so their work is reported as one duration.
      int[] renderThrIds = { renderThrId,gpuThrId };
      hintRenderSession = performanceHintManager.createHintSession(renderThrIds, defaultTargetFpsNanos);
      if (hintRenderSession != null)
      {
        preferredUpdateRateNanos = performanceHintManager.getPreferredUpdateRateNanos();
        Log.d("AndroidPerformance","InitializePerformanceHintManager: "+preferredUpdateRateNanos);
      }
    }else
    {
      Log.d("AndroidPerformance","InitializePerformanceHintManager: Not Supported");
    }
  }
  public void UpdatePerfHintGameSession(long workNano, boolean hasTargetFps, long fps)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || hintGameSession == null) {
      return;
    }
    hintGameSession.reportActualWorkDuration(workNano);
    if (hasTargetFps)
    {
      Log.d("AndroidPerformance","UpdatePerfHintGameSession: "+fps);
      // The value named fps is passed unchanged as the target duration, so the caller must give
      // nanoseconds per frame, e.g. 33,333,333 for 30 frames per second.
      hintGameSession.updateTargetWorkDuration(fps);
    }
  }

  public void UpdatePerfHintRenderSession(long workNano, boolean hasTargetFps, long fps)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || hintRenderSession == null) {
      return;
    }
    // The render session receives the same kind of nanosecond duration as the game session.
    hintRenderSession.reportActualWorkDuration(workNano);
    if (hasTargetFps)
    {
      Log.d("AndroidPerformance","UpdatePerfHintRenderSession: "+fps);
      hintRenderSession.updateTargetWorkDuration(fps);
    }
  }
}
