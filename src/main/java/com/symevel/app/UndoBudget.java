package com.symevel.app;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Undo/redo stacks bounded by total bytes (undo and redo combined), trimmed
 * oldest-first. Also tracks a once-per-image trim toast flag.
 *
 * <p>Pure java.util: no Android imports. The generic Sizer lets callers size
 * their snapshot records without the record types leaking here.
 */
public final class UndoBudget<T> {

    /** Shared snapshot budget: 120 MB total. */
    public static final long MAX_BYTES = 120L * 1024 * 1024;

    /** Bytes of one packed-ARGB pixel buffer w×h. */
    public static long bytesFor(int w, int h) {
        // Long arithmetic avoids int overflow. For example, 4000×3000 is 48,000,000 bytes, so two
        // such frames fit under MAX_BYTES (125,829,120) and a third forces a trim.
        return (long) w * h * 4;
    }

    public interface Sizer<T> {
        /**
         * Must return the same size for a given item every time, because totals are decremented by
         * asking the sizer again on removal.
         */
        long bytes(T t);
    }

    private final ArrayDeque<T> undo = new ArrayDeque<>();
    private final ArrayDeque<T> redo = new ArrayDeque<>();
    private final Sizer<T> sizer;
    private long undoBytes = 0, redoBytes = 0;
    private boolean trimToastArmed = true;
    private boolean lastTrimDroppedUndo = false;

    public UndoBudget(Sizer<T> sizer) {
        this.sizer = sizer;
    }

    /**
     * Pushes never trim, so totals may exceed MAX_BYTES until trimToBudget runs. ArrayDeque
     * rejects null.
     */
    public void pushUndo(T t) {
        undo.push(t);
        undoBytes += sizer.bytes(t);
    }

    public void pushRedo(T t) {
        redo.push(t);
        redoBytes += sizer.bytes(t);
    }

    public T popUndo() {
        T t = undo.poll();
        if (t != null) {
            undoBytes -= sizer.bytes(t);
        }
        return t;
    }

    public T popRedo() {
        T t = redo.poll();
        if (t != null) {
            redoBytes -= sizer.bytes(t);
        }
        return t;
    }

    public boolean undoEmpty() {
        return undo.isEmpty();
    }

    public boolean redoEmpty() {
        return redo.isEmpty();
    }

    public int undoCount() {
        return undo.size();
    }

    public int redoCount() {
        return redo.size();
    }

    public long totalBytes() {
        return undoBytes + redoBytes;
    }

    public long undoBytes() {
        return undoBytes;
    }

    public long redoBytes() {
        return redoBytes;
    }

    /** Snapshot of the undo stack, top (newest) first. */
    public List<T> undoEntries() {
        return new ArrayList<>(undo);
    }

    /** Snapshot of the redo stack, top (newest) first. */
    public List<T> redoEntries() {
        return new ArrayList<>(redo);
    }

    /**
     * Trim oldest-first until total ≤ MAX_BYTES — undo before redo. Returns
     * every dropped snapshot so the caller can release it.
     */
    public List<T> trimToBudget() {
        List<T> dropped = new ArrayList<>();
        lastTrimDroppedUndo = false;
        while (totalBytes() > MAX_BYTES) {
            if (!undo.isEmpty()) {
                // removeLast takes the oldest frame, because push adds at the head.
                T t = undo.removeLast();
                undoBytes -= sizer.bytes(t);
                dropped.add(t);
                lastTrimDroppedUndo = true;
                continue;
            }
            // Redo frames are dropped only once the undo stack is empty.
            if (!redo.isEmpty()) {
                T t = redo.removeLast();
                redoBytes -= sizer.bytes(t);
                dropped.add(t);
                continue;
            }
            break;
        }
        return dropped;
    }

    /** Whether the last trimToBudget dropped any undo frames (trimmed redo
     *  frames don't count). */
    public boolean trimDroppedUndo() {
        return lastTrimDroppedUndo;
    }

    /** True exactly once until re-armed by resetForNewImage. */
    public boolean consumeTrimToast() {
        // This flag is independent of trimming, so callers decide when a trim warrants the toast.
        if (!trimToastArmed) {
            return false;
        }
        trimToastArmed = false;
        return true;
    }

    /** Re-arm the once-per-image toast for a fresh image. */
    public void resetForNewImage() {
        // Only re-arms the toast; both stacks are left as they are.
        trimToastArmed = true;
    }

    /** Drop all undo frames. Returns them so the caller can release the
     *  buffers. */
    public List<T> clearUndo() {
        List<T> out = new ArrayList<>(undo);
        undo.clear();
        undoBytes = 0;
        return out;
    }

    /** Drop all redo frames. Returns them for release. */
    public List<T> clearRedo() {
        List<T> out = new ArrayList<>(redo);
        redo.clear();
        redoBytes = 0;
        return out;
    }

    /** Drop both stacks. */
    public void clearAll() {
        clearUndo();
        clearRedo();
    }
}
