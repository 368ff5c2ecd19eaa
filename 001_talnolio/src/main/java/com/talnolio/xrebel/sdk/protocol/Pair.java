package com.talnolio.xrebel.sdk.protocol;

/**
 * A name and its value, e.g. one header or one query parameter.
 */
public class Pair {

    public final String name;
    public final String value;

    public Pair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
