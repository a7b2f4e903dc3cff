package com.lansanex.prochrono.app.utils;

import java.io.Serializable;

/**
 * Two values kept together, such as a custom attribute's name and value. Serializable because
 * shot lists carry their attributes as pairs.
 */
public class Pair<F, S> implements Serializable {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
