package support.collect;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A map that (unlike {@link java.util.LinkedHashMap}) allows removal of entries whilst iterating.
 * Entries are kept in a doubly linked list of {@link Node}s, and the live iterators are tracked
 * in a WeakHashMap so they can be told about removals.
 */
public class SafeIterableMap implements Iterable {

    /**
     * head and tail are both null when empty; otherwise head has no prev and tail has no next.
     */
    Node head;
    private Node tail;

    /*
     * WeakHashMap is used so SafeIterableMap doesn't leak anything.
     */
    private final WeakHashMap iterators = new WeakHashMap<>();
    /**
     * Counts linked nodes. Changed only by append and remove.
     */
    private int size = 0;

    public Map.Entry eldest() {
        return head;
    }

    /**
     * Linear scan from head. A null key is never matched.
     */
    protected Node find(Object key) {
        Node target = head;
        while (target != null && !target.key.equals(key)) {
            target = target.next;
        }
        return target;
    }

    /**
     * Walks from tail to head. It is registered so that remove() can adjust it.
     */
    public Iterator descendingIterator() {
        DescendingIterator iterator = new DescendingIterator(tail, head);
        iterators.put(iterator, false);
        return iterator;
    }

    /**
     * Compares the specified object with this map for equality. Returns
     * {@code true} if the given object is also a SafeIterableMap and the two maps
     * hold equal entries in the same order.
     *
     * @param other object to be compared for equality with this map
     * @return {@code true} if the specified object is equal to this map
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap that = (SafeIterableMap) other;
        if (this.size() != that.size()) {
            return false;
        }
        Iterator thisIterator = this.iterator();
        Iterator thatIterator = that.iterator();
        while (thisIterator.hasNext() && thatIterator.hasNext()) {
            Map.Entry thisNext = (Map.Entry) thisIterator.next();
            Object thatNext = thatIterator.next();
            if ((thisNext == null && thatNext != null)
                    || (thisNext != null && !thisNext.equals(thatNext))) {
                return false;
            }
        }
        return !thisIterator.hasNext() && !thatIterator.hasNext();
    }

    /**
     * Returns the hash code value for this map, the sum of the hash codes
     * of each entry in the map.
     *
     * @return the hash code value for this map
     * @see Map.Entry#hashCode()
     * @see #equals(Object)
     */
    @Override
    public int hashCode() {
        int h = 0;
        Iterator i = iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            h += entry.hashCode();
        }
        return h;
    }

    /**
     * Unlike iterator(), this reads head and next links live, so it also visits entries appended
     * after it was created.
     */
    public IteratorWithAdditions iteratorWithAdditions() {
        IteratorWithAdditions iterator = new IteratorWithAdditions();
        iterators.put(iterator, false);
        return iterator;
    }

    @Override
    public Iterator iterator() {
        // Iteration ends at the tail as it was now; entries appended later are not visited.
        AscendingIterator iterator = new AscendingIterator(head, tail);
        iterators.put(iterator, false);
        return iterator;
    }

    public Map.Entry newest() {
        return tail;
    }

    /**
     * No duplicate check and no iterator notice. Callers wanting unique keys go through
     * putIfAbsent.
     */
    Node append(Object key, Object value) {
        Node newNode = new Node(key, value);
        size++;
        if (tail == null) {
            head = newNode;
            tail = newNode;
            return newNode;
        }

        tail.next = newNode;
        newNode.prev = tail;
        tail = newNode;
        return newNode;
    }

    public Object putIfAbsent(Object key, Object value) {
        Node current = find(key);
        // An existing entry is never replaced, and its value is returned. null means the entry was
        // added.
        if (current != null) {
            return current.value;
        }
        append(key, value);
        return null;
    }

    public Object remove(Object key) {
        Node toRemove = find(key);
        if (toRemove == null) {
            return null;
        }
        size--;
        // Iterators are told before unlinking because they step using the removed node's prev and
        // next links.
        if (!iterators.isEmpty()) {
            for (Object iter : iterators.keySet()) {
                ((SupportRemover) iter).onRemoved(toRemove);
            }
        }

        if (toRemove.prev != null) {
            toRemove.prev.next = toRemove.next;
        } else {
            head = toRemove.next;
        }

        if (toRemove.next != null) {
            toRemove.next.prev = toRemove.prev;
        } else {
            tail = toRemove.prev;
        }

        // Clearing the links keeps a detached node from pointing back into the list.
        toRemove.next = null;
        toRemove.prev = null;

        return toRemove.value;
    }

    public int size() {
        return size;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            builder.append(((Map.Entry) iterator.next()).toString());
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    public abstract static class SupportRemover {
        abstract void onRemoved(Node entry);
    }

    public class IteratorWithAdditions extends SupportRemover implements Iterator {
        private boolean beforeStart = true;
        private Node current;

        IteratorWithAdditions() {
        }

        @Override
        void onRemoved(Node entry) {
            if (entry == current) {
                current = current.prev;
                beforeStart = current == null;
            }
        }

        @Override
        public Map.Entry next() {
            // Returns null instead of throwing once exhausted.
            if (beforeStart) {
                beforeStart = false;
                current = head;
            } else {
                current = current != null ? current.next : null;
            }
            return current;
        }

        @Override
        public boolean hasNext() {
            if (beforeStart) {
                return head != null;
            }
            return current != null && current.next != null;
        }
    }

    /**
     * cursor is the next node to return, and end is the last node this iterator will return.
     */
    private abstract static class LinkedIterator extends SupportRemover implements Iterator {
        Node cursor;
        Node end;

        LinkedIterator(Node start, Node expectedEnd) {
            this.end = expectedEnd;
            this.cursor = start;
        }

        @Override
        public void onRemoved(Node entry) {
            // Removing the only node left to visit ends the iteration.
            if (end == entry && entry == cursor) {
                cursor = null;
                end = null;
            }

            // end moves first so that nextNode() below sees the new bound.
            if (end == entry) {
                end = prevOf(end);
            }

            if (cursor == entry) {
                cursor = nextNode();
            }
        }

        @Override
        public Map.Entry next() {
            Node current = cursor;
            cursor = nextNode();
            return current;
        }

        @Override
        public boolean hasNext() {
            return cursor != null;
        }

        private Node nextNode() {
            if (cursor == end || end == null) {
                return null;
            }
            return nextOf(cursor);
        }

        abstract Node prevOf(Node ofNode);

        abstract Node nextOf(Node ofNode);
    }

    /**
     * Key and value are fixed and must be non-null, because equals and hashCode call methods on
     * both.
     */
    static class Node implements Map.Entry {
        final Object key;
        final Object value;
        Node next;
        Node prev;

        Node(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Compares the specified object with this entry for equality. Returns
         * {@code true} if the given object is also a Node with an equal key and value.
         *
         * @param other object to be compared for equality with this entry
         * @return {@code true} if the specified object is equal to this entry
         */
        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            if (!(other instanceof Node)) {
                return false;
            }
            Node that = (Node) other;
            return this.key.equals(that.key) && this.value.equals(that.value);
        }

        @Override
        public Object getKey() {
            return key;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public Object setValue(Object o) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @NonNull
        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    static class AscendingIterator extends LinkedIterator {
        AscendingIterator(Node start, Node expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node prevOf(Node ofNode) {
            return ofNode.prev;
        }

        @Override
        Node nextOf(Node ofNode) {
            return ofNode.next;
        }
    }

    /**
     * prev and next are swapped so the shared logic walks from tail to head.
     */
    private static class DescendingIterator extends LinkedIterator {

        DescendingIterator(Node start, Node expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node prevOf(Node ofNode) {
            return ofNode.next;
        }

        @Override
        Node nextOf(Node ofNode) {
            return ofNode.prev;
        }
    }
}
