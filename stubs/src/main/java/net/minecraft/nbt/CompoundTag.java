// Stand-in for the game, which no registry here serves: a named tag map, read both as the older getters and the newer ones with a default.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Object> tags = new HashMap<>();

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public void putLong(String key, long value) {
        tags.put(key, value);
    }

    public void putString(String key, String value) {
        tags.put(key, value);
    }

    public long getLongOr(String key, long fallback) {
        return tags.get(key) instanceof Long value ? value : fallback;
    }

    public String getStringOr(String key, String fallback) {
        return tags.get(key) instanceof String value ? value : fallback;
    }

    public long getLong(String key) {
        return getLongOr(key, 0L);
    }

    public String getString(String key) {
        return getStringOr(key, "");
    }
}
