/*
 * Holds two untyped, public and mutable values, f1 and f2.
 */
package com.jalvilix.androidsdk.util;

/**
 * A plain pair of values.
 */
public class Duple {
    public Object f1;
    public Object f2;

    public Duple(Object f1, Object f2) {
        this.f1 = f1;
        this.f2 = f2;
    }
}
