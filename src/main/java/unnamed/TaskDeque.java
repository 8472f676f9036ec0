package unnamed;

import java.util.ArrayDeque;

/**
 * A double-ended queue of pending work items (tasks or services waiting to be resolved).
 */
public final class TaskDeque extends ArrayDeque<Object> {
}
