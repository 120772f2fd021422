// Stand-in for the game's named binary tag compound: longs, doubles, strings and compounds by name.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag {
    final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> keySet() { return values.keySet(); }

    public void putLong(String key, long value) { values.put(key, value); }

    public void putDouble(String key, double value) { values.put(key, value); }

    public void putString(String key, String value) { values.put(key, value); }

    public void put(String key, CompoundTag value) { values.put(key, value); }

    /**
     * A value stored under another numeric type gives the fallback here, whereas the game converts
     * any numeric tag.
     */
    public long getLongOr(String key, long fallback) { return values.get(key) instanceof Long value ? value : fallback; }

    public double getDoubleOr(String key, double fallback) { return values.get(key) instanceof Double value ? value : fallback; }

    public String getStringOr(String key, String fallback) { return values.get(key) instanceof String value ? value : fallback; }

    public CompoundTag getCompoundOrEmpty(String key) { return values.get(key) instanceof CompoundTag value ? value : new CompoundTag(); }
}
