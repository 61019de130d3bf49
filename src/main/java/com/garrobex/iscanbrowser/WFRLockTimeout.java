/*
 * Lazily created singleton that fires a one-time alarm: the scheduled task cancels itself and its
 * timer on its first run, then calls the callback. startTimer stops any earlier timer before
 * scheduling a new one, so at most one alarm is pending through it.
 */
package com.garrobex.iscanbrowser;

import java.util.Timer;
import java.util.TimerTask;

public class WFRLockTimeout {
  private static WFRLockTimeout m_instance = null;

  public static WFRLockTimeout getInstance() {
    if (m_instance == null) {
      m_instance = new WFRLockTimeout();
    }
    return m_instance;
  }

  public interface IWFRLockTimeout {
    void alarm();
  }

  private TimerTask m_task = null;
  private Timer m_timer = null;
  private IWFRLockTimeout m_AlarmCallback = null;

  public void startTimer(final IWFRLockTimeout wfrAlarmCallback, int during, int period) {
    if (m_timer != null) {
      stopTimer();
    }
    m_AlarmCallback = wfrAlarmCallback;
    final Timer timer = new Timer();
    m_task = new TimerTask() {
      @Override
      public void run() {
        cancel();
        timer.cancel();
        wfrAlarmCallback.alarm();
      }
    };
    m_timer = timer;
    // during is the delay in milliseconds before the single run; period never takes effect because
    // the first run cancels the timer.
    m_timer.scheduleAtFixedRate(m_task, during, period);
  }

  public void stopTimer() {
    // Needs an earlier startTimer call, since the task and timer are only set there.
    m_task.cancel();
    m_timer.cancel();
    m_timer.purge();
  }
}
