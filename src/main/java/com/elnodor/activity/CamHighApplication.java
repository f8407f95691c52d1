/*
 * Application subclass that starts Bugly crash reporting once, when the app process is created.
 */
package com.elnodor.activity;

import android.app.Application;

import com.tencent.bugly.crashreport.CrashReport;

public class CamHighApplication extends Application{
	@Override
	public void onCreate() {
		super.onCreate();
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID" ,false);
	}
}
