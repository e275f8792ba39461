/*
 * Runs voice search through MainActivity with Robolectric's speech recognizer shadow, calling the
 * activity's startVoiceSearch through Host and reading the JSON events it sends back. It checks
 * partial and final results, the refusal of a second start, recognizer error codes, and the
 * permission request when recording is not granted.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {
  private static Bundle hypotheses(String... texts) {
    Bundle bundle = new Bundle();
    // RESULTS_RECOGNITION is the key under which recognition results carry their list of candidate
    // texts.
    bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
    return bundle;
  }

  private static MainActivity granted() {
    // The permission is granted before the activity is built, so that startVoiceSearch can start
    // the recognizer.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test public void aSearchReportsPartialAndFinalTextAndRefusesASecondStart() throws Exception {
    MainActivity main = granted();
    assertEquals(true, Host.call(main, "startVoiceSearch", "q1"));
    SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    Host.run(0.01);
    // A second start while q1 is still running returns false.
    assertEquals(false, Host.call(main, "startVoiceSearch", "q2"));
    shadowOf(recognizer).triggerOnPartialResults(hypotheses("star", "stair"));
    JSONObject partial = Host.lastEvent(main);
    assertEquals("voice-partial", partial.getString("type"));
    assertEquals("q1", partial.getString("requestId"));
    // Of the two candidates, only the first, star, is sent.
    assertEquals("star", partial.getString("text"));
    shadowOf(recognizer).triggerOnResults(hypotheses(" star wars "));
    JSONObject done = Host.lastEvent(main);
    assertEquals("voice-done", done.getString("type"));
    // The final text is trimmed, and the error is empty.
    assertEquals("star wars", done.getString("text"));
    assertEquals("", done.getString("error"));
    // The recognizer is destroyed once a final result has arrived.
    assertEquals(true, shadowOf(recognizer).isDestroyed());
  }

  @Test public void recognizerErrorsAndAMissingPermissionReachThePageAsCodes() throws Exception {
    MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Without the permission the call returns false, the page gets the insufficient-permissions
    // code, and the activity requests RECORD_AUDIO.
    assertEquals(false, Host.call(denied, "startVoiceSearch", "q0"));
    assertEquals("insufficient-permissions", Host.lastEvent(denied).getString("error"));
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);

    MainActivity main = granted();
    assertEquals(true, Host.call(main, "startVoiceSearch", "q3"));
    Host.run(0.01);
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    JSONObject done = Host.lastEvent(main);
    assertEquals("q3", done.getString("requestId"));
    // ERROR_NO_MATCH reaches the page as no-match, with the request id of that search.
    assertEquals("no-match", done.getString("error"));
  }
}
