/*
 * Queues scanned data strings and runs each through the profile's workflow rules on a background
 * thread. putData starts the worker when it is not running and appends to a synchronized pool; the
 * worker takes the oldest entry about every 50 ms, sets it as the profile's raw data and executes
 * the profile. stop raises the static m_bStopThread flag and spins until the worker clears it on
 * exit. The profile is loaded from and saved to "iSB.wfr", or built with defaults by
 * loadDefaultProfile.
 */
package com.garrobex.iscanbrowser;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WFREngine {
  /**
   * Static and volatile, so the stopping thread sees the worker clear it while spinning.
   */
  static volatile boolean m_bStopThread;
  public ProfileInfo m_profile = new ProfileInfo();
  Handler m_Handler = null;
  /**
   * Used as a FIFO queue: items are appended at the end and taken from index 0.
   */
  List<String> m_pool = Collections.synchronizedList(new ArrayList<>());
  ExecuteThread executeThread = null;
  boolean isExecuteThreadRunning = false;
  Context context = null;

  public WFREngine(Context context, Handler handler) {
    // The handler is stored statically in BaseWFR, which is where the rules get the handler they
    // post messages to.
    BaseWFR.setHandler(context, handler);
    m_Handler = handler;
    // Keeps the application context, so the engine holds no reference to the calling activity.
    this.context = context.getApplicationContext();
  }

  public boolean loadProfile() {
    MobileList.gLogger.putt("WFREngine.loadMGAP\n");
    return (ProfileJSONHandler.loadProfile(m_profile, "iSB.wfr"));
  }

  public void saveProfile() {
    ProfileJSONHandler.saveProfile(m_profile, "iSB.wfr");
  }

  public void loadDefaultProfile() {
    ArrayList<BaseWFR> wfrList = new ArrayList<>();

    // The default profile holds a single active field post rule with an empty URL, no quantity
    // prompt and a null quantity control id.
    wfrList.add(new WFRActiveFieldPost("", false, false, null));
    m_profile.setName("Default profile");
    m_profile.setVersion("1.0");
    m_profile.setPlatform("Android");
    m_profile.setAppVersion(MobileList.VER_NAME);
    m_profile.setApplication("iScanBrowser");
    m_profile.setDefaultHomePage("https://www.serialio.com/iscanbrowser-landing-android");
    m_profile.setDefaultHomePageEnable(true);
    m_profile.setWFRs(wfrList);
    ProfileJSONHandler.loadDefaultProfile(context, m_profile);
  }

  public void start() {
    MobileList.gLogger.putt("WFREngine.start\n");
    m_bStopThread = false;
    // Set before the thread starts, so isRunning is true as soon as the thread is alive.
    isExecuteThreadRunning = true;
    executeThread = new ExecuteThread();
    executeThread.start();
  }

  public void stop() {
    MobileList.gLogger.putt("WFREngine.stop\n");
    if (isLocked()) unlock();
    if (executeThread != null && executeThread.isAlive() && !m_bStopThread) {
      MobileList.gLogger.putt("engine thread launched. stop it\n");
      ProfileInfo.stop();
      // The flag is raised only once the worker has been started. isRunning needs the thread
      // set, alive and marked as running.
      if (isRunning()) {
        m_bStopThread = true;
        // the worker thread clears the flag when it exits
        while (m_bStopThread) ;
      }
      MobileList.gLogger.putt("MGAP thread stopped\n");
    }
  }

  public void putData(String strData) {
    // Also restarts a worker that has already exited, so queued data is never left without a
    // consumer.
    if (!isRunning()) {
      MobileList.gLogger.putt("WFREngine putData thread not running.start it\n");
      start();
    }
    m_pool.add(strData);
  }

  public void setWfrExecuteResult(boolean result) {
    m_profile.setWfrResult(result);
  }

  public BaseWFR getCurrentWFR() {
    return (m_profile.getCurrentWFR());
  }

  public void lock() {
    BaseWFR.lock();
    MobileList.gLogger.putt("wfr locked\n");
  }

  public void unlock() {
    BaseWFR.unlock();
    MobileList.gLogger.putt("wfr unlocked\n");
  }

  public boolean isLocked() {
    return (BaseWFR.isLocked());
  }

  public boolean getAlwaysShowAddressBar() {
    return (m_profile.getShowAddressBar());
  }

  public String getDefaultHomePage() {
    return (m_profile.getDefaultHomePage());
  }

  public boolean getDefaultHomePageEnabled() {
    return (m_profile.getDefaultHomePageEnable());
  }

  private boolean execute(String strData) {
    m_profile.setRawData(strData);
    return (m_profile.execute());
  }

  public boolean isRunning() {
    if (executeThread != null && executeThread.isAlive() && isExecuteThreadRunning)
      return true;
    return false;
  }

  private class ExecuteThread
      extends Thread {
    @Override
    public void run() {
      while (!m_bStopThread) {
        isExecuteThreadRunning = true;
        // Only one item is taken per pass, so five queued strings need at least five 50 ms sleeps
        // to drain.
        if (!m_pool.isEmpty()) {
          String strData = m_pool.remove(0);
          execute(strData);
        }
        try {
          sleep(50);
        } catch (InterruptedException e) {
          MobileList.gLogger.putt("executeThread sleep error: %s\n", e.toString());
          // The loop keeps going after an interrupt; the next pass sets the flag back to true.
          isExecuteThreadRunning = false;
        }
      }
      isExecuteThreadRunning = false;
      // Clearing the flag releases the wait in stop and lets a later start run its loop again.
      m_bStopThread = false;
      MobileList.gLogger.putt("exit from MGAP thread\n");
    }
  }
}
