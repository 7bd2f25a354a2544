/*
 * Records a settlement and lets callers block on await; each reject overload calls the
 * four-argument form.
 */
package com.mivevik.stubs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the promise that JS hands a native method: records whether it resolved, with what,
 * or why it was rejected.
 */
public class JsPromise implements Promise {

    private final CountDownLatch settled = new CountDownLatch(1);
    public volatile boolean resolved;
    public volatile Object value;
    public volatile Throwable rejection;

    /** Waits up to timeoutMs for the promise to settle; true once it has. */
    public boolean await(long timeoutMs) throws InterruptedException {
        return settled.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void resolve(Object value) {
        this.value = value;
        resolved = true;
        settled.countDown();
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        // Code and userInfo are dropped unless code becomes the message, unlike RN's PromiseImpl,
        // which sends both to JS.
        rejection = throwable != null ? throwable : new RuntimeException(message != null ? message : code);
        settled.countDown();
    }

    @Override
    public void reject(String code, String message) {
        reject(code, message, null, null);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        reject(code, null, throwable, null);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        reject(code, message, throwable, null);
    }

    @Override
    public void reject(Throwable throwable) {
        reject(null, null, throwable, null);
    }

    @Override
    public void reject(Throwable throwable, WritableMap userInfo) {
        reject(null, null, throwable, userInfo);
    }

    @Override
    public void reject(String code, WritableMap userInfo) {
        reject(code, null, null, userInfo);
    }

    @Override
    public void reject(String code, Throwable throwable, WritableMap userInfo) {
        reject(code, null, throwable, userInfo);
    }

    @Override
    public void reject(String code, String message, WritableMap userInfo) {
        reject(code, message, null, userInfo);
    }

    @Override
    public void reject(String message) {
        reject(null, message, null, null);
    }
}
