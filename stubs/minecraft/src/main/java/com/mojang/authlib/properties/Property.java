// Stand-in for Mojang authlib's profile property.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
}
