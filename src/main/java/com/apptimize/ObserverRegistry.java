package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds observers and, on the first attach only, submits each one to the event manager as a
 * batched request; later attach calls change nothing.
 */
public class ObserverRegistry {

    private List<Observer<?, ?>> observers = new ArrayList<>();
    private EventManager target;

    public synchronized void attach(EventManager target) {
        if (this.target == null) {
            this.target = target;
            for (Observer<?, ?> observer : this.observers) {
                target.prepareAndSubmit(observer, RequestType.BATCHED);
            }
        }
    }

}
