/*
 * Runs background requests for the app through the RoboSpice SpiceService base class. Its request
 * manager gets one factory, and that factory hands back the application's shared data service for
 * every requested data type. The remaining overrides cap the worker threads, supply a default
 * request cache and build a minimal-priority sync notification.
 */
package com.brarano.finmonitor.core.network;

import android.app.Application;
import android.app.Notification;
import android.support.v4.app.NotificationCompat;

import com.brarano.finmonitor.FinmonitorApp;
import com.octo.android.robospice.SpiceService;

import unnamed.BaseServiceFactory;
import unnamed.DataService;
import unnamed.DefaultRequestCache;
import unnamed.RequestCache;
import unnamed.RequestManager;

public class ApiService extends SpiceService {
    @Override
    public RequestManager a(Application application) {
        RequestManager requestManager = new RequestManager();
        requestManager.addFactory(new DataServiceFactory(application));
        return requestManager;
    }

    @Override
    public int a() {
        // Four threads per core, capped at eight: 1 core gives 4, 2 cores give 8, and 4 cores give
        // min(16, 8) = 8.
        return Math.min(Runtime.getRuntime().availableProcessors() * 4, 8);
    }

    @Override
    protected RequestCache b() {
        return new DefaultRequestCache();
    }

    @Override
    public Notification c() {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "service");
        notificationBuilder.setSmallIcon(android.R.drawable.stat_notify_sync);
        notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        return notificationBuilder.build();
    }

    public static class DataServiceFactory extends BaseServiceFactory {

        public DataServiceFactory(Application application) {
            super(application);
        }

        @Override
        public <DATA> DataService<DATA> createService(Class<DATA> clazz) {
            // The clazz argument is ignored, so every type shares one DataService. The cast fails
            // unless the running Application is a FinmonitorApp.
            return ((FinmonitorApp) getApplication()).getDataService();
        }
    }
}
