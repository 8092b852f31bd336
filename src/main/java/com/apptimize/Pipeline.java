/*
 * Builds a RequestChain from two inner chains: ChainHandler with the given ConfigSource, and
 * ChainRunner with ChainFinalizer. register() appends steps and returns this so calls can be
 * chained.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class Pipeline
    extends RequestChain {

    List<RequestStep<?, ?>> entries = new ArrayList<>();

    public Pipeline(ConfigSource connectionHandler) {

        super(null, null);
        sourceChain = new RequestChain(new ChainHandler(this), connectionHandler);
        sinkChain = new RequestChain(new ChainRunner(this), new ChainFinalizer());
    }

    public Pipeline register(RequestStep<?, ?> entry) {

        entries.add(entry);
        return this;
    }

}
