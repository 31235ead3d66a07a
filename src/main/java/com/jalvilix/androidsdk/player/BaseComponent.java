/*
 * Gives player parts a shared lifecycle. onNextItem calls reset before each item, and release
 * calls shutdown and then close, which marks the component closed. Subclasses override the empty
 * hooks, and the closed flag is volatile so other threads see it.
 */
package com.jalvilix.androidsdk.player;

/**
 * A part of the player that lives as long as the player: it is reset before each item, shut
 * down and then closed when the player closes.
 */
public abstract class BaseComponent {

    private volatile boolean closed = false;

    protected BaseComponent() {
    }

    protected boolean isClosed() {
        return closed;
    }

    /** Called before every new item. */
    protected void onNextItem() {
        reset();
    }

    protected void reset() {
    }

    protected void shutdown() {
    }

    protected void close() {
        closed = true;
    }

    /** Shuts the component down, then closes it. */
    protected void release() {
        shutdown();
        close();
    }
}
