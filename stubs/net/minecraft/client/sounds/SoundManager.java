// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.SoundManager: only what Squall and its example call.
package net.minecraft.client.sounds;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays no audio: it records what is played, keeps the playing instances, and ticks the tickable
 * ones. A one-shot has no length here, so it plays until the next {@link #tick}.
 */
public class SoundManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoundManager.class);

    /** Every instance that started playing, in order. */
    public final List<SoundInstance> played = new ArrayList<>();
    private final Set<SoundInstance> playing = new LinkedHashSet<>();
    /** Event paths each namespace's sounds.json defines, read once per namespace. */
    private final Map<String, Set<String>> defined = new HashMap<>();

    /** play: like the game, an event no sounds.json defines, or a silent start, is not played. */
    public void m_120367_(SoundInstance sound) {
        ResourceLocation id = sound.location();
        if (!id.getNamespace().equals("minecraft") && !defined(id.getNamespace()).contains(id.getPath())) {
            LOGGER.warn("Unknown sound event {}, not played", id);
            return;
        }
        if (sound.m_7769_() == 0.0F && !sound.m_7784_()) {
            return;
        }
        played.add(sound);
        playing.add(sound);
    }

    /** isActive */
    public boolean m_120403_(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** stop */
    public void m_120399_(SoundInstance sound) {
        playing.remove(sound);
    }

    /** Once a client tick: ticks the tickable sounds, drops stopped ones and finished one-shots. */
    public void tick() {
        // A copy, so a sound's tick may play or stop sounds.
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.m_7801_()) {
                    tickable.m_7788_();
                }
                if (tickable.m_7801_()) {
                    playing.remove(sound);
                }
            } else if (!sound.looping()) {
                playing.remove(sound);
            }
        }
    }

    private Set<String> defined(String namespace) {
        return defined.computeIfAbsent(namespace, ns -> {
            Optional<Resource> file = ResourceProvider.classpath().getResource(new ResourceLocation(ns, "sounds.json"));
            if (file.isEmpty()) {
                return Set.of();
            }
            try (Reader in = new InputStreamReader(file.get().open(), StandardCharsets.UTF_8)) {
                JsonObject events = JsonParser.parseReader(in).getAsJsonObject();
                return Set.copyOf(events.keySet());
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Could not read assets/{}/sounds.json", ns, e);
                return Set.of();
            }
        });
    }
}
