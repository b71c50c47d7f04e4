/*
 * Bound service that exposes a sync adapter's binder to the system. One SyncAdapterService is
 * shared by all instances. It is created on the first onCreate, under a lock and with the
 * application context, so the static field holds no service instance. onBind relies on onCreate
 * having run first.
 */
package com.brarano.finmonitor.core.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.SyncAdapterService;

public class SyncService extends Service {
  private static SyncAdapterService syncAdapter = null;

  private static final Object lock = new Object();


  @Override
  public void onCreate() {
    super.onCreate();
    synchronized (lock) {
      if (syncAdapter == null) {
        syncAdapter = new SyncAdapterService(getApplicationContext(), true, false);
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return syncAdapter.getSyncAdapterBinder();
  }
}
