package com.velvovik.sdk.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A list of listeners kept as a singly linked chain of nodes. Listeners are walked from
 * {@link #getRoot()}; reading the next node before calling a listener lets a listener remove
 * itself during the walk.
 */
public final class CASEvent<T> {

    public static final class Node {
        private final Object value;
        @Nullable
        volatile Node next;

        Node(@NonNull Object value) {
            this.value = value;
        }

        @NonNull
        public Object getValue() {
            return value;
        }

        @Nullable
        public Node getNext() {
            return next;
        }
    }

    @Nullable
    private volatile Node root;

    @Nullable
    public Node getRoot() {
        return root;
    }

    /** Adds the listener at the end of the chain; a listener already added is not added twice. */
    public synchronized void add(@NonNull T listener) {
        Node node = root;
        if (node == null) {
            root = new Node(listener);
            return;
        }
        while (true) {
            if (node.value == listener) return;
            Node next = node.next;
            if (next == null) break;
            node = next;
        }
        node.next = new Node(listener);
    }

    public synchronized void remove(@NonNull T listener) {
        Node prev = null;
        Node node = root;
        while (node != null) {
            if (node.value == listener) {
                if (prev == null) root = node.next;
                else prev.next = node.next;
                return;
            }
            prev = node;
            node = node.next;
        }
    }

    public synchronized void clear() {
        root = null;
    }
}
