// Stands in for Fabric's DedicatedServerModInitializer: what a mod's "server" entrypoint (named in
// its fabric.mod.json) implements; the loader builds it and calls onInitializeServer once.
package net.fabricmc.api;

public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
