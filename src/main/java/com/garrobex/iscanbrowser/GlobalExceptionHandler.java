/*
 * Uncaught-exception handler that logs the thread ID, the message and the full stack trace to the
 * app logger. It then starts ForceCloseActivity with the device ID and log file name, and ends the
 * process. The activity is requested before the process is killed, so the crash screen comes up in
 * a new process.
 */
package com.garrobex.iscanbrowser;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context myContext;
    public GlobalExceptionHandler(Context context) {
        myContext = context;
    }
    public void uncaughtException(Thread thread, Throwable throwable) {

        MobileList.gLogger.putt("CustomUncaughtExceptionHandler.uncaughtException: \n" +
                "\tThread %d \n" +
                "\tMessage %s\r\n",
                thread.getId(), throwable.getMessage());
        MobileList.gLogger.putt("Stack trace:\r\n%s\n", Log.getStackTraceString(throwable));

        Intent intent = new Intent(myContext, ForceCloseActivity.class);
        intent.putExtra("deviceid", MobileList.m_strDeviceID);
        intent.putExtra("logname", MobileList.gLogger.getFilename());
        // the handler may hold the application context, which starts activities only in a new task
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(intent);

        // Runs only after the activity start has been requested. The exit code 10 is used if the
        // process is still alive after the kill.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
