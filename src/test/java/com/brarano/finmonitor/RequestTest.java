package com.brarano.finmonitor;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.brarano.finmonitor.core.network.ApiService;
import com.octo.android.robospice.persistence.exception.SpiceException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.CurrencyColumns;
import unnamed.InsertResult;
import unnamed.InsertTask;
import unnamed.RequestListener2;
import unnamed.SpiceServiceBinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A task run through the request service delivers its result, or its failure, to its listener on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    /**
     * Records what the service delivered and on which thread. The thread is set on either outcome,
     * so a non-null thread also means an answer came.
     */
    static class Listener<T> implements RequestListener2<T> {
        T result;
        SpiceException failure;
        Thread thread;

        @Override
        public void onRequestSuccess(T result) {
            this.result = result;
            thread = Thread.currentThread();
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            failure = spiceException;
            thread = Thread.currentThread();
        }
    }

    /** Lets the main looper run until the listener has heard back. */
    static void await(Listener<?> listener) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 seconds. The task runs off the main thread, so the
        // sleep gives it time, and idle() runs the callback once it has been posted to the main
        // looper.
        for (int i = 0; i < 500 && listener.thread == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer from the request", listener.thread);
        // Both success and failure must reach the listener on the main looper's thread, not on the
        // worker's.
        assertSame(Looper.getMainLooper().getThread(), listener.thread);
    }

    @Test
    public void insertTaskDeliversItsResultOnTheMainThread() throws Exception {
        SpiceServiceBinder binder = new SpiceServiceBinder(ApiService.class);
        binder.start(RuntimeEnvironment.getApplication());
        Listener<InsertResult> listener = new Listener<>();
        binder.execute(new InsertTask(CurrencyColumns.CONTENT_URI, ProviderTest.values("remoteId", "USD", "code", "USD",
                "name", "Dollar", "symbol", "$", "color", 1), null), listener);
        await(listener);

        assertNotNull(listener.result);
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(CurrencyColumns.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }

        Listener<InsertResult> failing = new Listener<>();
        // The test expects the insert on this path to fail, so the listener must receive a failure
        // rather than a result.
        binder.execute(new InsertTask(Uri.parse("content://com.brarano.finmonitor.provider/nothing"),
                ProviderTest.values("name", "x"), null), failing);
        await(failing);
        assertTrue(failing.failure != null);
        binder.stop();
    }
}
