/*
 * Shared store of tracked MotionEvent copies, looked up by id, together with a priority queue of
 * pending ids.
 */
package unnamed;

import android.util.LongSparseArray;
import android.view.MotionEvent;

import java.util.PriorityQueue;

/** Tracked MotionEvent copies by id, shared by every PointerEventPacker. */
public final class EventQueue {
    public static EventQueue instance;
    public final LongSparseArray<MotionEvent> eventsById;
    public final PriorityQueue<Long> pendingIds;

    public EventQueue(int capacity) {
        this.eventsById = new LongSparseArray<>(capacity);
        // The capacity only sizes the initial storage. pendingIds yields the smallest id first.
        this.pendingIds = new PriorityQueue<>(capacity);
    }
}
