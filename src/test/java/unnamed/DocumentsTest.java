/*
 * Drives the "documents" channel of an AppHarness under Robolectric and plays the user at the
 * system file picker. Each test makes a call, answers the picker it started through
 * onActivityResult with a Uri or a cancel, and checks the Reply. Only one picker may wait at a
 * time. create yields a string handle that later write calls use. Destroying the activity answers
 * waiting calls with "closed" and forgets every handle.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
  final AppHarness h = new AppHarness();

  AppHarness.Reply call(String method, Object args) {
    return h.call("documents", method, args);
  }

  /** The user picks file in the picker that the last call opened; answers that picker's request code. */
  int pick(File file) {
    return pick(Uri.fromFile(file));
  }

  int pick(Uri uri) {
    // Takes the oldest picker start not yet consumed, so each pick answers exactly one earlier
    // open or create. Answering under that start's own request code is how the activity matches
    // the result to the waiting call.
    ShadowActivity.IntentForResult started = shadowOf(h.activity).getNextStartedActivityForResult();
    h.activity.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(uri));
    return started.requestCode;
  }

  @Test
  public void openAsBytesOrTextAndCancel() throws Exception {
    File doc = File.createTempFile("doc", ".txt");
    Files.write(doc.toPath(), "héllo".getBytes("UTF-8"));
    AppHarness.Reply bytes = call("open", null);
    assertEquals(3011, pick(doc));
    assertArrayEquals("héllo".getBytes("UTF-8"), (byte[]) bytes.await().value);
    AppHarness.Reply text = call("open", Collections.singletonMap("mode", 1));
    pick(doc);
    assertEquals("héllo", text.await().value);
    AppHarness.Reply cancelled = call("open", null);
    // A cancel carries no intent, yet the call is still answered exactly once, with a null value.
    h.activity.onActivityResult(3011, Activity.RESULT_CANCELED, null);
    assertEquals(1, cancelled.count);
    assertEquals(null, cancelled.value);
  }

  @Test
  public void createThenWriteByHandle() throws Exception {
    ByteArrayOutputStream doc = new ByteArrayOutputStream();
    Uri uri = Uri.parse("content://docs/new.bin");
    // The shadow resolver hands this in-memory stream to whoever opens the Uri for writing, so the
    // write can be checked byte for byte.
    shadowOf(h.activity.getContentResolver()).registerOutputStream(uri, doc);
    AppHarness.Reply created = call("create", MapUtils.mapOf(new KeyValue("name", "a.bin"), new KeyValue("mime", "x/y")));
    // Peeks rather than takes, so the pick below still finds this picker start.
    Intent intent = shadowOf(h.activity).peekNextStartedActivityForResult().intent;
    assertEquals("a.bin", intent.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals(3012, pick(uri));
    String handle = (String) created.value;
    AppHarness.Reply written = call("write", MapUtils.mapOf(new KeyValue("handle", handle), new KeyValue("bytes", new byte[] {7, 8})));
    assertEquals(1, written.count);
    assertEquals(null, written.code);
    assertArrayEquals(new byte[] {7, 8}, doc.toByteArray());
  }

  @Test
  public void onePickerAtATimeAndHandleLifetime() throws Exception {
    AppHarness.Reply first = call("create", Collections.singletonMap("name", "a"));
    // While create's picker is pending, a second picker call is refused with "busy" and does not
    // replace the first.
    assertEquals("busy", call("open", null).code);
    pick(File.createTempFile("hnd", ".bin"));
    String handle = (String) first.value;
    assertEquals("document_failed", call("write", MapUtils.mapOf(new KeyValue("handle", "nope"), new KeyValue("bytes", new byte[1]))).code);
    h.controller.pause().stop().destroy();
    AppHarness.Reply late = call("write", MapUtils.mapOf(new KeyValue("handle", handle), new KeyValue("bytes", new byte[1])));
    assertEquals("Unknown document handle", late.message);
    assertEquals("closed", call("open", null).code);
  }

  @Test
  public void destroyAnswersEachWaitingResultOnce() throws Exception {
    File doc = File.createTempFile("doc", ".txt");
    AppHarness.Reply reading = call("open", null);
    AppHarness.Reply importing = h.call("app-updates", "import", null);
    h.controller.pause().stop().destroy();
    // A picker result after destroy is dropped.
    h.activity.onActivityResult(3011, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
    h.activity.onActivityResult(3041, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
    // Runs queued main-looper work, so any answer the late results might post has happened before
    // the counts are checked.
    AppHarness.idle();
    assertEquals(1, reading.count);
    assertEquals("closed", reading.code);
    assertEquals(1, importing.count);
    assertEquals("closed", importing.code);
  }
}
