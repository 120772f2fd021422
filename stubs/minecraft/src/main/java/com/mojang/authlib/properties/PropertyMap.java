// Stand-in for Mojang authlib's property map.
package com.mojang.authlib.properties;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Map;

public record PropertyMap(Multimap<String, Property> properties) {
    public Collection<Map.Entry<String, Property>> entries() { return properties.entries(); }
}
