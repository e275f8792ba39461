/*
 * Checks how server base URLs are normalized, and that only the fixed default server's base is
 * ever saved.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerEndpointsTest {
  @Test public void basesAreTrimmedAndGetADefaultScheme() {
    // null falls back to the DKTV constant.
    assertEquals(ServerEndpoints.DKTV, ServerEndpoints.normalizeBase(null));
    // Surrounding spaces and trailing slashes are removed, and https is added when no scheme is
    // given; an explicit http scheme and port are kept.
    assertEquals("https://tv.streaming.example", ServerEndpoints.normalizeBase("  tv.streaming.example// "));
    assertEquals("http://box.local:8080", ServerEndpoints.normalizeBase("http://box.local:8080/"));
  }

  @Test public void onlyTheDktvServerIsEverSaved() {
    Context context = RuntimeEnvironment.getApplication();
    assertEquals("", ServerEndpoints.getSavedBase(context));
    ServerEndpoints.saveBase(context, "https://other.example", "Other");
    // Another host is not saved, so the read still gives an empty string.
    assertEquals("", ServerEndpoints.getSavedBase(context));
    ServerEndpoints.saveBase(context, "tv.streaming.example/", "Anything");
    // A form that normalizes to the default is stored as the constant.
    assertEquals(ServerEndpoints.DKTV, ServerEndpoints.getSavedBase(context));
    // The label stored is fixed, whatever label was passed to saveBase.
    assertEquals("dkTV", context.getSharedPreferences("skmedia_server", Context.MODE_PRIVATE).getString("server_label", ""));
  }
}
