package com.calvodex.dsp.casb.gateway.utils;

import java.util.AbstractMap;

/**
 * A key and a value (the value may be null), as the JDK's immutable map entry holds them.
 */
public class Pair<K, V> extends AbstractMap.SimpleImmutableEntry<K, V> {

    public Pair(K key, V value) {
        super(key, value);
    }
}
