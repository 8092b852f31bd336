package com.apptimize;

import java.util.ArrayList;

public class RingBuffer<T> {

    private Object[] buffer;
    private boolean full = false;
    private int head = 0;

    public RingBuffer(int size) {
        this.buffer = new Object[size];
    }

    public synchronized void add(T msg) {
        this.buffer[this.head] = msg;
        this.head += 1;
        if (this.head == this.buffer.length) {
            this.full = true;
            this.head = 0;
        }
    }

    public synchronized ArrayList<T> snapshot() {
        ArrayList<T> items = new ArrayList<>();

        // This gets items little weird if full is true and the head points to 0
        // since the last loop sends head - 1, which will be the final element
        // and send all the rest.
        if (!this.full || this.head == 0) {
            final int finalIndex = this.full ? this.buffer.length : this.head;
            for (int i = 0; i != finalIndex; i++) {
                items.add((T)this.buffer[i]);
            }
            return items;
        }

        for (int i = this.head; i != this.head - 1; i++) {
            if (i == this.buffer.length) {
                i = 0;
                if (i == this.head - 1) break;
            }
            items.add((T)this.buffer[i]);
        }
        items.add((T)this.buffer[this.head - 1]);

        return items;
    }

    private synchronized void reset() {
        this.head = 0;
        this.full = false;
    }

    public synchronized ArrayList<T> drain() {
        ArrayList<T> items = snapshot();
        reset();
        return items;
    }
}
