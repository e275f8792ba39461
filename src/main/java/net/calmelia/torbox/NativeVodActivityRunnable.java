package net.calmelia.torbox;

import org.json.JSONObject;

/**
 * Captures its arguments and forwards them unchanged to NativeVodActivity.dispatch when run.
 */
public final class NativeVodActivityRunnable implements Runnable {
    public final NativeVodActivity activity; public final int index; public final JSONObject first, second; public final long timestamp; public final boolean flag;
    public NativeVodActivityRunnable(NativeVodActivity activity, int index, JSONObject first, JSONObject second, long timestamp, boolean flag){this.activity=activity;this.index=index;this.first=first;this.second=second;this.timestamp=timestamp;this.flag=flag;}
    @Override public final void run(){NativeVodActivity.dispatch(activity,index,first,second,timestamp,flag);}
}
