// Stand-in for Minecraft 1.20.1's net.minecraft.client.Options: only what Squall and its example call.
package net.minecraft.client;

/** The game's options; Squall only passes them on to the screens it opens. */
public class Options {
}
