/*
 * Tests runtime support classes on their own, without the app around them. They cover an event
 * loop and its ring task queue, continuation and suspend helpers, and a chained data store used as
 * a coroutine context element. They also cover a system-property range reader, a serial task
 * dispatcher, and small value types and helpers. Each test builds the pieces directly and asserts
 * on return codes, execution order, identity of context elements and exact messages.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuntimeFragmentsTest {
    /**
     * Reports the test thread as the worker, so calls made from the test count as coming from the
     * loop's own thread.
     */
    static final class Loop extends SingleThreadEventLoop {
        final Thread worker = Thread.currentThread();

        @Override
        public Thread getWorkerThread() {
            return worker;
        }
    }

    static List<Integer> range(int n) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < n; i++) list.add(i);
        return list;
    }

    @Test
    public void eventLoopRunsInOrderThenHandsLaterTasksToFallback() throws Exception {
        Loop loop = new Loop();
        List<Integer> ran = new ArrayList<>();
        // processNextEvent returns Long.MAX_VALUE when nothing is queued and 0 after running a
        // task, so the while below drains the queue.
        assertEquals(Long.MAX_VALUE, loop.processNextEvent());
        // 20 tasks need the ring to grow 8 -> 16 -> 32.
        for (int i = 0; i < 20; i++) { int n = i; loop.enqueue(() -> ran.add(n)); }
        while (loop.processNextEvent() == 0);
        assertEquals(range(20), ran);
        // dispatch and enqueue feed the same queue, and shutdown runs what is queued before
        // closing, as range(22) shows.
        loop.dispatch(EmptyCoroutineContext.INSTANCE, () -> ran.add(20));
        loop.enqueue(() -> ran.add(21));
        loop.shutdown();
        assertEquals(range(22), ran);
        assertEquals(Long.MAX_VALUE, loop.processNextEvent());
        String[] name = new String[1];
        CountDownLatch late = new CountDownLatch(1);
        // After shutdown, enqueue hands the task to a thread named FallbackExecutor, so the latch
        // waits for another thread and ran does not grow.
        loop.enqueue(() -> { name[0] = Thread.currentThread().getName(); late.countDown(); });
        assertTrue(late.await(2, TimeUnit.SECONDS));
        assertEquals("FallbackExecutor", name[0]);
        assertEquals(22, ran.size());
    }

    @Test
    public void closedEmptyLoopAndFallbackRunEveryTask() throws Exception {
        Loop loop = new Loop();
        // Even a loop closed while empty passes all 50 later tasks to the fallback.
        loop.shutdown();
        assertEquals(Long.MAX_VALUE, loop.processNextEvent());
        CountDownLatch done = new CountDownLatch(50);
        for (int i = 0; i < 50; i++) loop.enqueue(done::countDown);
        assertTrue(done.await(2, TimeUnit.SECONDS));
    }

    @Test
    public void ringFreezesWhenFullAndSuccessorKeepsOrderAndClosedBit() {
        // add returns 0 when the task is queued, 1 when the ring is full and has frozen, and 2
        // when the ring is closed. A ring of 8 takes 7 tasks; the eighth add freezes it, and poll
        // then returns the FROZEN marker.
        RingTaskQueue q = new RingTaskQueue(8, true);
        Runnable[] tasks = new Runnable[7];
        for (int i = 0; i < 7; i++) { tasks[i] = () -> { }; assertEquals(0, q.add(tasks[i])); }
        Runnable extra = () -> { };
        assertEquals(1, q.add(extra));
        assertSame(RingTaskQueue.FROZEN, q.poll());
        // next creates the successor once and then returns the same one. The successor holds the
        // frozen ring's tasks in order, but not the refused task, which must be added again.
        RingTaskQueue next = q.next();
        assertSame(next, q.next());
        for (Runnable t : tasks) assertSame(t, next.poll());
        assertNull(next.poll());
        assertEquals(0, next.add(extra));
        next.close();
        assertEquals(2, next.add(extra));
        assertSame(extra, next.poll());
        // The closed bit carries over to a successor: grown refuses with 2, and the task it polls
        // is the one added before close.
        RingTaskQueue closed = new RingTaskQueue(2, true);
        closed.add(extra);
        closed.close();
        RingTaskQueue grown = closed.next();
        assertEquals(2, grown.add(extra));
        assertSame(extra, grown.poll());
    }

    @Test
    public void continuationsSuspendThenResumeOnceIntoCompletion() throws Exception {
        List<Object> got = new ArrayList<>();
        // sink records each value that reaches it, so got shows which continuations completed and
        // in what order.
        BaseContinuationImpl sink = new BaseContinuationImpl(null) {
            @Override
            public Object invokeSuspend(Object r) { got.add(r); return r; }
        };
        SuspendHelper s = new SuspendHelper();
        SuspendContinuation sc = new SuspendContinuation(s, sink);
        SuspendStateMachine sm = new SuspendStateMachine(s, sc);
        ResumeContinuation rc = new ResumeContinuation(s, sink);
        ContinuationImpl ci = new ContinuationImpl(sink);
        // Each start returns the SUSPENDED marker instead of a result. Resuming each once passes
        // the value through to sink, and a second resume throws IllegalStateException.
        assertSame(SuspendHelper.SUSPENDED, SuspendHelper.execute(s, false, sc));
        assertSame(SuspendHelper.SUSPENDED, SuspendHelper.execute(s, sm));
        assertSame(SuspendHelper.SUSPENDED, SuspendHelper.resumeWith(s, false, rc));
        assertSame(SuspendHelper.SUSPENDED, SuspendHelper.call(null, null, null, ci));
        assertEquals("a", sm.resumeWith("a")); // through sc into sink
        assertEquals("b", rc.resumeWith("b"));
        assertEquals("c", ci.resumeWith("c"));
        assertEquals(Arrays.asList("a", "b", "c"), got);
        for (Continuation c : new Continuation[] {sc, sm, rc, ci}) {
            assertThrows(IllegalStateException.class, () -> c.resumeWith("again"));
        }
        // invoke rethrows the wrapped checked exception unchanged.
        assertThrows(IOException.class, () -> new ThrowingResult(new IOException("x")).invoke(null, null));
    }

    @Test
    public void dataStoreRefusesNestedUpdateAndFormsContexts() {
        SuspendHelper s = new SuspendHelper();
        // outer chains to inner; checkNotUpdating throws for the SuspendHelper held by a store in
        // the chain, here inner's, and passes for a fresh one.
        ChainedDataStore inner = new ChainedDataStore(null, s);
        ChainedDataStore outer = new ChainedDataStore(inner, new SuspendHelper());
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> outer.checkNotUpdating(s));
        assertTrue(e.getMessage().startsWith("Calling updateData inside updateData"));
        outer.checkNotUpdating(new SuspendHelper());
        UncaughtPreHandler h = new UncaughtPreHandler();
        // Store plus handler forms a two-element context. Adding inner replaces outer under
        // DATA_STORE, so there are still two elements. Removing the store's own key leaves the
        // empty context, and adding the empty context on either side returns the store itself.
        CoroutineContext both = outer.plus(h);
        assertSame(h, both.get(Status.EXCEPTION_HANDLER));
        assertSame(outer, both.get(Status.DATA_STORE));
        assertSame(h, both.minusKey(Status.DATA_STORE));
        assertSame(inner, both.plus(inner).get(Status.DATA_STORE));
        assertEquals(2, both.plus(inner).fold(0, (acc, el) -> (Integer) acc + 1));
        assertSame(EmptyCoroutineContext.INSTANCE, outer.minusKey(Status.DATA_STORE));
        assertSame(outer, outer.plus(EmptyCoroutineContext.INSTANCE));
        assertSame(outer, EmptyCoroutineContext.INSTANCE.plus(outer));
    }

    @Test
    public void preHandlerIsKeyedAndIdleOnThisSdk() throws Exception {
        UncaughtPreHandler h = new UncaughtPreHandler();
        assertSame(Status.EXCEPTION_HANDLER, h.getKey());
        // The test only requires that this returns without throwing.
        h.invokePreHandler(new RuntimeException());
    }

    @Test
    public void channelBufferDefaultAndPropertyRange() {
        assertEquals(64, ChannelDefaults.DEFAULT_BUFFER_SIZE);
        String name = "kotlinx.coroutines.channels.defaultBuffer";
        try {
            System.setProperty(name, "0");
            IllegalStateException e = assertThrows(IllegalStateException.class,
                    () -> SystemProps.readLongProperty(name, 64L, 1L, 2147483646L));
            assertEquals("System property '" + name + "' should be in range 1..2147483646, but is '0'", e.getMessage());
            System.setProperty(name, "2147483646");
            assertEquals(2147483646L, SystemProps.readLongProperty(name, 64L, 1L, 2147483646L));
        } finally {
            System.clearProperty(name);
        }
    }

    @Test
    public void taskDispatcherRunsOneAtATimeInOrder() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        // Although the pool has four threads, the dispatcher runs one task at a time in dispatch
        // order; most records the highest number of tasks running at once, and the park leaves
        // room for a second to overlap.
        TaskDispatcher d = new TaskDispatcher(pool);
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger active = new AtomicInteger(), most = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(200);
        for (int i = 0; i < 200; i++) {
            int n = i;
            d.dispatch(() -> {
                most.accumulateAndGet(active.incrementAndGet(), Math::max);
                LockSupport.parkNanos(500_000); // room for a second runner
                order.add(n);
                active.decrementAndGet();
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        pool.shutdown();
        assertEquals(range(200), order);
        assertEquals(1, most.get());
    }

    @Test
    public void valueTypesTablesAndHelpers() throws Exception {
        // ClosedCause is equal by its cause, and toString wraps the cause as Closed(...).
        assertEquals(new ClosedCause(null), new ClosedCause(null));
        IOException cause = new IOException("c");
        assertNotEquals(new ClosedCause(null), new ClosedCause(cause));
        assertEquals("Closed(" + cause + ")", new ClosedCause(cause).toString());
        PropertyReference a = new PropertyReference("r", String.class, "length", "length()I") { };
        PropertyReference b = new PropertyReference("r", String.class, "length", "length()I") { };
        assertEquals(a, b);
        assertNotEquals(a, new PropertyReference("q", String.class, "length", "length()I") { });
        // hashCode folds owner class, name and signature with factor 31. For example the first
        // argument, "r" or "q", is absent from the hash but still separates the objects in equals.
        assertEquals((String.class.hashCode() * 31 + "length".hashCode()) * 31 + "length()I".hashCode(), a.hashCode());
        assertEquals("property length (Kotlin reflection is not available)", b.toString());
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> HandlerFactory.throwIllegalArgument("m"));
        assertEquals("m", e.getMessage());
        Config cfg = new Config();
        // createHandler returns a DefaultHandler holding the very Config passed in.
        DefaultHandler handler = (DefaultHandler) new HandlerFactory(7).createHandler(null, cfg);
        assertSame(cfg, handler.params);
        assertArrayEquals(new int[] {1, 2, 4, 5, 6, 7, 3, 8, 9}, EnumSwitchMap.MAPPING);
        assertSame(PrimaryDefault.INSTANCE, Defaults.DEFAULT_PRIMARY);
        assertSame(SecondaryDefault.INSTANCE, Defaults.DEFAULT_SECONDARY);
        assertTrue(new EmptyBaseSubclass() instanceof BaseClass);
        // Bytes outside printable ASCII become three-digit octal, 7 and 11 become \a and \v, and
        // backslash, both quotes and newline gain a backslash, while space and ~ pass unchanged.
        assertEquals("a\\001\\a\\v\\\\\\'\\\"\\n\\377 ~",
                TextEscaper.escape(new ByteString(new byte[] {'a', 1, 7, 11, '\\', '\'', '"', '\n', (byte) 0xff, ' ', '~'})));
    }
}
