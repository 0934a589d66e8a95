package com.dalvato.widget;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded map that drops the least recently used entry.
 */
public class MapCache<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;
	private final int _max;

	public MapCache(int a_Max) {
		super(16, 0.75f, true);
		_max = a_Max;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> a_Eldest) {
		return size() > _max;
	}
}
