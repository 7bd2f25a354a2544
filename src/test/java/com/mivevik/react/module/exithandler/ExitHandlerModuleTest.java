/*
 * Checks that the ExitHandler module's exit finishes the current activity and kills the app's own
 * process, which ShadowProcess records.
 */
package com.mivevik.react.module.exithandler;

import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.mivevik.react.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class ExitHandlerModuleTest extends Host {

    @Test
    public void exitFinishesTheActivityAndKillsTheProcess() {
        this.<ExitHandlerModule>module("ExitHandler").exit();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
