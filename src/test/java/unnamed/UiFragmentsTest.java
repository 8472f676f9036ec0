/*
 * Robolectric checks for small UI-side pieces that each work alone: tint lists by drawable id,
 * cached color filters, activity-result routing to process-text plugins, packing of MotionEvents
 * into fixed-size little-endian pointer records, a one-shot frame listener, text printing of
 * proto-like messages, window-info and insets helpers, and parcel and exception formatting. Each
 * test builds its own objects. The only shared state the tests rely on across calls is
 * class-level, such as EventQueue.instance.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.*;
import android.content.res.ColorStateList;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.view.*;

import androidx.versionedparcelable.ParcelImpl;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

import java.nio.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class UiFragmentsTest {
  /**
   * Creates, starts and resumes a plain Activity through Robolectric for each caller.
   */
  static Activity act() {
    return Robolectric.buildActivity(Activity.class).setup().get();
  }

  @Test
  public void tintListsForEveryIdGroup() {
    Activity a = act();
    ActivityResultRouter r = new ActivityResultRouter();
    // Each pair is a drawable id and the default color its tint list must have. For 2131165186
    // that default is 0.
    int[][] cases = {{2131165204, 0xFF43A047}, {2131165254, 0xFF00897B}, {2131165251, 0xFF8E24AA},
        {2131165248, 0xFFFB8C00}, {2131165208, 0xFF546E7A}, {2131165255, 0xFF757575}, {2131165194, 0xFF1E88E5},
        {2131165192, 0xFFBDBDBD}, {2131165191, 0xFFE53935}, {2131165186, 0}, {2131165253, 0xFFFAFAFA}};
    for (int[] c : cases) {
      assertEquals(c[1], r.getTintListForDrawableRes(a, c[0]).getDefaultColor());
    }
    // Ids of the groups never searched.
    for (int id : new int[]{2131165267, 2131165264, 2131165239, 0}) {
      assertNull(r.getTintListForDrawableRes(a, id));
    }
    // Disabled comes first, the empty set last.
    int on = android.R.attr.state_enabled, pr = android.R.attr.state_pressed, ch = android.R.attr.state_checked;
    ColorStateList b = r.getTintListForDrawableRes(a, 2131165192);
    // A state set without state_enabled falls to the first, disabled entry: the base color with
    // alpha 0x42, so 0xFFBDBDBD becomes 0x42BDBDBD.
    assertEquals(0x42BDBDBD, b.getColorForState(new int[]{pr}, 1));
    // Enabled plus pressed matches a darker pressed color before the plain enabled entry is
    // reached.
    assertEquals(0xFF8D8D8D, b.getColorForState(new int[]{on, pr}, 1));
    assertEquals(0xFFBDBDBD, b.getColorForState(new int[]{on}, 1));
    ColorStateList t = r.getTintListForDrawableRes(a, 2131165253);
    assertEquals(0x42FAFAFA, t.getColorForState(new int[]{ch}, 1));
    // For this group, enabled plus checked gives a separate accent color rather than the base
    // 0xFFFAFAFA.
    assertEquals(0xFF3949AB, t.getColorForState(new int[]{on, ch}, 1));
  }

  @Test
  public void colorFilterCachedPerColorAndMode() {
    ColorDrawable d1 = new ColorDrawable(), d2 = new ColorDrawable();
    // A null mode gets the same filter object as SRC_IN for the same color, so both calls hit one
    // cache entry.
    ActivityResultRouter.applyColorFilter(d1, Color.RED, null);
    ActivityResultRouter.applyColorFilter(d2, Color.RED, PorterDuff.Mode.SRC_IN);
    assertNotNull(d1.getColorFilter());
    assertSame(d1.getColorFilter(), d2.getColorFilter());
    // The same color with another mode must give a new filter object.
    ActivityResultRouter.applyColorFilter(d2, Color.RED, PorterDuff.Mode.MULTIPLY);
    assertNotSame(d1.getColorFilter(), d2.getColorFilter());
  }

  @Test
  public void activityResultAnswersEachHolderOnce() {
    ActivityResultRouter r = new ActivityResultRouter(null, null);
    List<Object> got = new ArrayList<>();
    MethodResult res = new MethodResult() {
      public void success(Object o) { got.add(o); }
      public void error(String c, String m, Object d) {}
      public void notImplemented() {}
    };
    ProcessTextPlugin p1 = new ProcessTextPlugin(), p2 = new ProcessTextPlugin();
    // Both plugins wait on request code 7, and only p2 waits on 8, so one result can answer more
    // than one holder.
    p1.pendingResults.put(7, res);
    p2.pendingResults.put(7, res);
    p2.pendingResults.put(8, res);
    ((HashSet<Object>) r.resultListeners).addAll(Arrays.asList(p1, p2));
    Intent in = new Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, "hi");
    assertTrue(r.handleActivityResult(7, Activity.RESULT_OK, in));
    // The first call removed both holders of 7, so nothing handles it again and false comes back.
    assertFalse(r.handleActivityResult(7, Activity.RESULT_OK, in));
    // RESULT_CANCELED still counts as handled but answers null instead of the text.
    assertTrue(r.handleActivityResult(8, Activity.RESULT_CANCELED, in));
    assertEquals(Arrays.asList("hi", "hi", null), got);
    p1.pendingResults.put(9, res);
    // RESULT_OK with a null Intent also answers null, which lands at index 3 of got.
    assertTrue(r.handleActivityResult(9, Activity.RESULT_OK, null));
    assertNull(got.get(3));
  }

  /**
   * Builds a one-pointer event with the given action, tool type and position at eventTime 1500 ms.
   * Axis 9 is AXIS_VSCROLL, and tool type 3 (TOOL_TYPE_MOUSE) gets SOURCE_MOUSE as its source.
   */
  static MotionEvent ev(int action, int tool, float x, float y, float scroll) {
    MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
    pp.toolType = tool;
    MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
    pc.x = x;
    pc.y = y;
    pc.setAxisValue(9, scroll);
    return MotionEvent.obtain(0, 1500, action, 1, new MotionEvent.PointerProperties[]{pp},
        new MotionEvent.PointerCoords[]{pc}, 0, 0, 1, 1, 0, 0,
        tool == 3 ? InputDevice.SOURCE_MOUSE : 0, 0);
  }

  static ByteBuffer pack(PointerEventPacker p, MotionEvent e, int change) {
    // The tests read the 288 bytes back as 8-byte longs and doubles at multiples of 8, giving 36
    // slots.
    ByteBuffer b = ByteBuffer.allocate(288).order(ByteOrder.LITTLE_ENDIAN);
    p.packPointerData(e, 0, change, 0, new Matrix(), b, null);
    return b;
  }

  @Test
  public void pointerRecordAndTrackedCopy() {
    int[] kinds = {4, 6, 5, 0, -1, 4, 6, 3, 3, -1};
    for (int i = 0; i < kinds.length; i++) {
      assertEquals(kinds[i], PointerEventPacker.mapPointerKind(i));
    }
    // true turns on tracking: a packed record then carries a nonzero id at byte 0 that
    // EventQueue.instance maps back to the event. A packer built with false leaves byte 0 at 0.
    PointerEventPacker p = new PointerEventPacker(null, true);
    MotionEvent down = ev(0, 1, 10, 20, 0);
    ByteBuffer b = pack(p, down, 4);
    // A full record advances the buffer by exactly 288 bytes.
    assertEquals(288, b.position());
    // The eventTime of 1500 ms is written at byte 8 in microseconds: 1500 * 1000 = 1500000.
    assertEquals(1500000, b.getLong(8));
    // Byte 16 echoes the change argument, 4. Byte 24 is 0 for this finger event, and byte 56 holds
    // x, 10.0.
    assertEquals(4, b.getLong(16));
    assertEquals(0, b.getLong(24));
    assertEquals(10.0, b.getDouble(56), 0);
    assertNotNull(EventQueue.instance.eventsById.get(b.getLong(0)));
    assertEquals(0, pack(new PointerEventPacker(null, false), down, 4).getLong(0));
    // A change of -1 writes nothing, leaving the position at 0.
    assertEquals(0, pack(p, down, -1).position());
    // A scroll action (8) with a vertical scroll of 1 sets byte 32 to 1 and puts -48.0 at byte
    // 224.
    ByteBuffer s = pack(p, ev(8, 1, 0, 0, 1), 3);
    assertEquals(1, s.getLong(32));
    assertEquals(-48.0, s.getDouble(224), 0);
  }

  @Test
  public void panZoomKeepsStartPointUntilEnd() {
    PointerEventPacker p = new PointerEventPacker(null, false);
    // A mouse down (tool 3) passed with change 4 is packed with change 7, and byte 24 is set to 4,
    // with the start point at (100, 50).
    ByteBuffer d = pack(p, ev(0, 3, 100, 50, 0), 4);
    assertEquals(7, d.getLong(16));
    assertEquals(4, d.getLong(24));
    // The move keeps the start x of 100 at byte 56 and writes its offset from the start at bytes
    // 232 and 240: 130 - 100 = 30 and 40 - 50 = -10. Its change becomes 8.
    ByteBuffer m = pack(p, ev(2, 3, 130, 40, 0), 5);
    assertEquals(8, m.getLong(16));
    assertEquals(100.0, m.getDouble(56), 0);
    assertEquals(30.0, m.getDouble(232), 0);
    assertEquals(-10.0, m.getDouble(240), 0);
    // A hover move (action 7) in the middle of the gesture packs nothing.
    assertEquals(0, pack(p, ev(7, 3, 130, 40, 0), 3).position());
    // The up (action 1) is packed with change 9 and empties lastPointerPositions. A later move
    // with no start point therefore keeps its change of 5.
    assertEquals(9, pack(p, ev(1, 3, 130, 40, 0), 6).getLong(16));
    assertTrue(p.lastPointerPositions.isEmpty());
    assertEquals(5, pack(p, ev(2, 3, 130, 40, 0), 5).getLong(16));
  }

  @Test
  public void frameRunnerRunsThenLeavesRenderer() {
    int[] ran = {0};
    RendererHost h = new RendererHost();
    FrameRunnerListener l = new FrameRunnerListener(h, () -> ran[0]++);
    // With no renderer yet, onUiDisplayed still runs the callback, so ran becomes 1.
    l.onUiDisplayed();
    h.renderer = new FlutterRenderer();
    h.renderer.listeners.add(l);
    // With a renderer holding the listener, the second call runs the callback again and removes
    // the listener from the renderer's list.
    l.onUiDisplayed();
    assertEquals(2, ran[0]);
    assertTrue(h.renderer.listeners.isEmpty());
  }

  /**
   * A minimal message for ProtoTextPrinter. Its getters give the field values, the setters do
   * nothing because the tests assign fields directly, and dispatch always answers DEFAULT.
   */
  static final class Msg extends ProtoMessage {
    static final Msg DEFAULT = new Msg();
    String fullName = "";
    List<String> tags = Collections.emptyList();
    Map<String, Integer> attrs = Collections.emptyMap();
    Msg child;
    int count;
    boolean hasCount;
    public String getFullName() { return fullName; }
    public void setFullName(String v) {}
    public List<String> getTagsList() { return tags; }
    public Map<String, Integer> getAttrsMap() { return attrs; }
    /**
     * An unset child reads as DEFAULT, so DEFAULT's own child is DEFAULT. Printing it still gives
     * empty text, which shows the printer skips the default instance instead of recursing into it.
     */
    public Msg getChild() { return child == null ? DEFAULT : child; }
    public void setChild(Msg v) {}
    public int getCount() { return count; }
    public void setCount(int v) {}
    public boolean hasCount() { return hasCount; }
    public Object dispatch(int method) { return DEFAULT; }
  }

  static String print(Msg m) {
    StringBuilder sb = new StringBuilder();
    ProtoTextPrinter.printMessage(m, sb, 0);
    return sb.toString();
  }

  @Test
  public void protoTextInNameOrder() {
    Msg m = new Msg();
    // The value holds a quote and a newline, and the expected text shows each escaped with a
    // backslash.
    m.fullName = "a\"b\n";
    m.tags = Arrays.asList("x", "y");
    m.attrs = Collections.singletonMap("k", 1);
    m.child = new Msg();
    m.child.fullName = "c";
    // One unknown field with tag 42 prints after the named fields as field number 42 >> 3 = 5.
    m.unknownFields = new UnknownFieldSet(1, new int[]{42}, new Object[]{7L});
    // Fields come in name order with getter names in snake case. Map entries print as key/value
    // blocks, each list element prints on its own line, and nested fields are indented two spaces.
    assertEquals("\nattrs {\n  key: \"k\"\n  value: 1\n}\nchild {\n  full_name: \"c\"\n}"
        + "\nfull_name: \"a\\\"b\\n\"\ntags: \"x\"\ntags: \"y\"\n5: 7", print(m));
  }

  @Test
  public void protoDefaultsLeftOut() {
    assertEquals("", print(Msg.DEFAULT));
    // A has-method decides alone; a message is default only as the default instance.
    Msg z = new Msg();
    z.hasCount = true;
    z.child = new Msg();
    // count prints despite being 0 because hasCount is true. child prints as an empty block
    // because it is a new Msg, not DEFAULT.
    assertEquals("\nchild {\n}\ncount: 0", print(z));
  }

  @Test
  public void windowInfoTrackersShareOneBackend() {
    Context app = RuntimeEnvironment.getApplication();
    // Two getOrCreate calls on the same application give trackers that share one backend object.
    // That backend's extension is null here.
    WindowInfoTrackerImpl t1 = WindowInfoTrackerFactory.getOrCreate(app), t2 = WindowInfoTrackerFactory.getOrCreate(app);
    assertSame(t1.backend, t2.backend);
    assertNull(((ProviderCache) t1.backend).extension);
  }

  @Test
  public void insetsFragments() {
    // Even a bare Activity yields insets with platformInsets set.
    assertNotNull(WindowInsetsProvider.INSTANCE.getWindowInsets(act()).platformInsets);
    View v = new View(RuntimeEnvironment.getApplication());
    WindowInsets in = new WindowInsets.Builder().build();
    InsetsListener l = new InsetsListener(v, null);
    // The listener returns the insets it got unchanged and keeps them, wrapped as a
    // WindowInsetsCompat, in lastInsets.
    assertSame(in, l.onApplyWindowInsets(v, in));
    assertEquals(new WindowInsetsCompat(in), l.lastInsets);
    v.setOnApplyWindowInsetsListener(l);
    // Installed on the view, the listener leaves dispatch returning the same insets object.
    assertSame(in, v.dispatchApplyWindowInsets(in));
    GestureInsetsWindowInsets g = new GestureInsetsWindowInsets(null, new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemGestures(), Insets.of(1, 2, 3, 4)).build());
    // Only the systemGestures insets are set, to 1, 2, 3, 4, and they come back in left, top,
    // right, bottom order. The second call returns the cached object.
    CompatInsets s = g.getSystemGestureInsets();
    assertArrayEquals(new int[]{1, 2, 3, 4}, new int[]{s.left, s.top, s.right, s.bottom});
    assertSame(s, g.getSystemGestureInsets());
  }

  @Test
  public void layoutInfoParcelAndResourceMessage() {
    WindowLayoutInfo w = new WindowLayoutInfo(Arrays.asList("fold", "hinge"));
    // toString lists the features inside DisplayFeatures[...]. Equality compares list contents,
    // not list classes.
    assertEquals("WindowLayoutInfo{ DisplayFeatures[fold, hinge] }", w.toString());
    assertEquals(w, new WindowLayoutInfo(new ArrayList<>(Arrays.asList("fold", "hinge"))));
    Parcel p = Parcel.obtain();
    p.writeValue("payload");
    p.setDataPosition(0);
    ParcelImplCreator c = new ParcelImplCreator();
    // setDataPosition(0) rewinds the parcel, so the creator reads back into a ParcelImpl the value
    // just written with writeValue.
    assertEquals("payload", ((ParcelImpl) c.createFromParcel(p)).value);
    assertEquals(3, c.newArray(3).length);
    // The message names the missing resource, the names searched and what was found instead.
    assertEquals("Could not find 'x'. Looked for: [a, b], but only found: [c].",
        new ResourceNotFoundException("x", new String[]{"a", "b"}, new String[]{"c"}).getMessage());
  }
}
