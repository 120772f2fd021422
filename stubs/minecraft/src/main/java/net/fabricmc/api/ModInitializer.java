// Stand-in for Fabric Loader's common ("main") entrypoint type.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
