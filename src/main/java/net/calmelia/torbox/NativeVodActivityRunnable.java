/*
 * Packages one recovered-playback dispatch as a Runnable so it can be posted or deferred with its
 * values fixed at construction.
 */
package net.calmelia.torbox;

import org.json.JSONObject;

/**
 * Captures its arguments and forwards them unchanged to
 * NativeVodActivity.dispatchRecoveredPlayback when run.
 */
public final class NativeVodActivityRunnable implements Runnable {
    /**
     * Holds the activity strongly until the runnable runs or is dropped.
     */
    public final NativeVodActivity activity; public final int generation; public final JSONObject current, response; public final long resumeMs; public final boolean sourceFailure;
    public NativeVodActivityRunnable(NativeVodActivity activity, int generation, JSONObject current, JSONObject response, long resumeMs, boolean sourceFailure){this.activity=activity;this.generation=generation;this.current=current;this.response=response;this.resumeMs=resumeMs;this.sourceFailure=sourceFailure;}
    @Override public final void run(){NativeVodActivity.dispatchRecoveredPlayback(activity,generation,current,response,resumeMs,sourceFailure);}
}
