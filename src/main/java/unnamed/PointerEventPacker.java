/*
 * Packs one pointer of an Android MotionEvent into a fixed sequence of longs and doubles in a
 * ByteBuffer. mapPointerKind turns a masked action into a change code, and packPointerData writes
 * one record for that change, or nothing when the code is -1. A mouse-source press with no buttons
 * starts a pan-zoom gesture: its start position is stored per device id in lastPointerPositions,
 * later events of that id are written as pan-zoom with a delta against it, and up or cancel ends
 * the gesture and removes the entry. When tracking is on, each packed event is also copied into
 * the shared EventQueue under a fresh id, and that id is the record's first field.
 */
package unnamed;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Build;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

import java.nio.ByteBuffer;
import java.util.HashMap;

public final class PointerEventPacker {
    public static final Matrix identityMatrix = new Matrix();
    /**
     * Cached listPreferredItemHeight in pixels. A value of 0 means it has not been resolved yet;
     * getListItemHeight fills it.
     */
    public int listItemHeight;
    /**
     * Start position of an active pan-zoom gesture per packed device id. The presence of a key is
     * what marks later events of that device as pan-zoom.
     */
    public final HashMap<Integer, float[]> lastPointerPositions = new HashMap<>();
    public final EventQueue eventQueue;
    public final FlutterRenderer renderer;
    public final boolean trackEvents;
    public PointerEventPacker(FlutterRenderer renderer, boolean trackMotionEvents) {
        this.renderer = renderer;
        // The instance is created lazily with 15, and every packer then shares the same queue.
        if (EventQueue.instance == null) {
            EventQueue.instance = new EventQueue(15);
        }
        this.eventQueue = EventQueue.instance;
        this.trackEvents = trackMotionEvents;
    }
    /**
     * Maps a masked action to a change code: down and pointer-down 4, move 5, up and pointer-up 6,
     * hover-move and scroll 3, cancel 0, and -1 for anything else.
     */
    public static int mapPointerKind(int action) {
        if (action == MotionEvent.ACTION_UP) {
            return 6;
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            return 4;
        }
        if (action == MotionEvent.ACTION_POINTER_UP) {
            return 6;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            return 5;
        }
        if (action == MotionEvent.ACTION_HOVER_MOVE || action == MotionEvent.ACTION_SCROLL) {
            return 3;
        }
        return action == MotionEvent.ACTION_CANCEL ? 0 : -1;
    }


    public final void packPointerData(MotionEvent event, int pointerIndex, int pointerChange, int viewId, Matrix matrix, ByteBuffer packet, Context context) {
        int kind;
        long eventId;
        double rangeMax;
        double rangeMin;
        double verticalScale;
        // A change of -1 writes nothing to the packet.
        if (pointerChange != -1) {
            int pointerId = event.getPointerId(pointerIndex);
            // Example: pointer id 2 with a stylus (tool type 2) gives 2 << 3 | 2 = 18, so each
            // pointer and tool pair gets its own id.
            int id = pointerId << 3;
            int toolType = event.getToolType(pointerIndex) & 7;
            // Pointer id in the upper bits, tool type in the lowest three
            int deviceId = id | toolType;
            switch (event.getToolType(pointerIndex)) {
                case MotionEvent.TOOL_TYPE_FINGER:
                    kind = 0;
                    break;
                case MotionEvent.TOOL_TYPE_STYLUS:
                    kind = 2;
                    break;
                case MotionEvent.TOOL_TYPE_MOUSE:
                    kind = 1;
                    break;
                case MotionEvent.TOOL_TYPE_ERASER:
                    kind = 3;
                    break;
                default:
                    kind = 5;
                    break;
            }
            float[] pos = new float[]{event.getX(pointerIndex), event.getY(pointerIndex)};
            // Coordinates go through the caller's matrix first, so stored pan-zoom starts are in
            // the same space as later moves.
            matrix.mapPoints(pos);
            long buttons = 0;
            if (kind == 1) {
                // A mouse keeps the low five button-state bits, and a stylus takes bits 4 to 7
                // shifted down.
                buttons = event.getButtonState() & 0x1f;
                // The source must equal SOURCE_MOUSE exactly, so combined sources never start a
                // pan-zoom.
                if (buttons == 0 && event.getSource() == InputDevice.SOURCE_MOUSE && pointerChange == 4) {
                    this.lastPointerPositions.put(deviceId, pos);
                }
            } else if (kind == 2) {
                buttons = (event.getButtonState() >> 4) & 15;
            }
            // This is checked after the put above, so the starting press is itself already
            // reported as pan-zoom.
            boolean isPanZoom = this.lastPointerPositions.containsKey(deviceId);
            int pointerChange1 = -1;
            // For pan-zoom, down becomes 7, move 8, and up or cancel 9, and the kind is written as
            // 4. Any other change, such as hover, returns without writing anything.
            if (isPanZoom) {
                if (pointerChange == 4) {
                    pointerChange1 = 7;
                } else if (pointerChange == 5) {
                    pointerChange1 = 8;
                } else if (pointerChange == 6 || pointerChange == 0) {
                    pointerChange1 = 9;
                }
                if (pointerChange1 == -1) {
                    return;
                }
            }
            if (this.trackEvents) {
                // The queue owns the copy under a fresh id from the shared counter, and that same
                // id is written below. With tracking off, the id is 0.
                long eventNum = DispatchIds.counter.incrementAndGet();
                MotionEvent copy = MotionEvent.obtain(event);
                this.eventQueue.eventsById.put(eventNum, copy);
                this.eventQueue.pendingIds.add(eventNum);
                eventId = eventNum;
            } else {
                eventId = 0;
            }
            boolean isScroll = event.getActionMasked() == MotionEvent.ACTION_SCROLL;
            // Event time is in milliseconds; times 1000 it is microseconds, so 1500 ms becomes
            // 1500000.
            long timestamp = event.getEventTime() * 1000;
            packet.putLong(eventId);
            packet.putLong(timestamp);
            if (isPanZoom) {
                packet.putLong(pointerChange1);
                packet.putLong(4);
            } else {
                packet.putLong(pointerChange);
                packet.putLong(kind);
            }
            packet.putLong(isScroll ? 1 : 0);
            packet.putLong(deviceId);
            packet.putLong(0);
            if (isPanZoom) {
                // Pan-zoom records carry the gesture's start position here; the movement since
                // then goes in the delta fields further down.
                float[] lastPos = this.lastPointerPositions.get(deviceId);
                packet.putDouble((double) lastPos[0]);
                packet.putDouble((double) lastPos[1]);
            } else {
                packet.putDouble((double) pos[0]);
                packet.putDouble((double) pos[1]);
            }
            packet.putDouble(0.0d);
            packet.putDouble(0.0d);
            packet.putLong(buttons);
            packet.putLong(0);
            packet.putLong(0);
            packet.putDouble((double) event.getPressure(pointerIndex));
            InputDevice.MotionRange pressureRange;
            // The pressure range comes from the device's pressure axis when it reports one;
            // otherwise 0 to 1 is written.
            if (event.getDevice() != null && (pressureRange = event.getDevice().getMotionRange(MotionEvent.AXIS_PRESSURE)) != null) {
                rangeMin = (double) pressureRange.getMin();
                rangeMax = (double) pressureRange.getMax();
            } else {
                rangeMin = 0.0d;
                rangeMax = 1.0d;
            }
            packet.putDouble(rangeMin);
            packet.putDouble(rangeMax);
            // Only a stylus reports AXIS_DISTANCE; other kinds write zeros.
            if (kind == 2) {
                packet.putDouble(event.getAxisValue(MotionEvent.AXIS_DISTANCE, pointerIndex));
                packet.putDouble(0.0d);
            } else {
                packet.putDouble(0.0d);
                packet.putDouble(0.0d);
            }
            packet.putDouble((double) event.getSize(pointerIndex));
            packet.putDouble((double) event.getToolMajor(pointerIndex));
            packet.putDouble((double) event.getToolMinor(pointerIndex));
            packet.putDouble(0.0d);
            packet.putDouble(0.0d);
            packet.putDouble(event.getAxisValue(MotionEvent.AXIS_ORIENTATION, pointerIndex));
            if (kind == 2) {
                packet.putDouble(event.getAxisValue(MotionEvent.AXIS_TILT, pointerIndex));
            } else {
                packet.putDouble(0.0d);
            }
            packet.putLong(viewId);
            // Scroll deltas multiply the axis value by a scroll factor and flip its sign. With a
            // factor of 64 and VSCROLL 1, the vertical delta is -64.
            if (isScroll) {
                double scaleAmount;
                if (context != null) {
                    // Below API 26 both factors fall back to the theme's list item height. Without
                    // a context, both are 48.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        scaleAmount = (double) ViewConfiguration.get(context).getScaledHorizontalScrollFactor();
                    } else {
                        scaleAmount = (double) getListItemHeight(context);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        verticalScale = (double) ViewConfiguration.get(context).getScaledVerticalScrollFactor();
                    } else {
                        verticalScale = (double) getListItemHeight(context);
                    }
                } else {
                    scaleAmount = 48.0d;
                    verticalScale = 48.0d;
                }
                double scrollDeltaX = scaleAmount * (-event.getAxisValue(MotionEvent.AXIS_HSCROLL, pointerIndex));
                double scrollDeltaY = verticalScale * (-event.getAxisValue(MotionEvent.AXIS_VSCROLL, pointerIndex));
                packet.putDouble(scrollDeltaX);
                packet.putDouble(scrollDeltaY);
            } else {
                packet.putDouble(0.0d);
                packet.putDouble(0.0d);
            }
            if (isPanZoom) {
                float[] lastPos2 = this.lastPointerPositions.get(deviceId);
                // Example: a start of (100, 200) and a current position of (130, 190) give a pan
                // delta of (30, -10).
                packet.putDouble((double) (pos[0] - lastPos2[0]));
                packet.putDouble((double) (pos[1] - lastPos2[1]));
            } else {
                packet.putDouble(0.0d);
                packet.putDouble(0.0d);
            }
            packet.putDouble(0.0d);
            packet.putDouble(0.0d);
            packet.putDouble(1.0d);
            packet.putDouble(0.0d);
            packet.putLong(0);
            // The entry is removed only after the end record is written, because that record still
            // reads the start position.
            if (isPanZoom && pointerChange1 == 9) {
                this.lastPointerPositions.remove(Integer.valueOf(deviceId));
            }
        }
    }

    public final int getListItemHeight(Context context) {
        // The height is resolved once and cached. If the theme lacks the attribute, 48 is returned
        // on each call and nothing is cached, so the lookup repeats.
        if (this.listItemHeight == 0) {
            TypedValue typedValue = new TypedValue();
            if (!context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true)) {
                return 48;
            }
            // getDimension converts the attribute to pixels with the display metrics, and the cast
            // drops the fraction.
            this.listItemHeight = (int) typedValue.getDimension(context.getResources().getDisplayMetrics());
        }
        return this.listItemHeight;
    }
}
