// Stand-in for Minecraft's particle engine: makes particles through the registered providers, ticks them and records each one made.
package net.minecraft.client.particle;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import standin.Recorder;

public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final Queue<Particle> particlesToAdd = new ArrayDeque<>();
    protected ClientLevel level;

    public void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
        particlesToAdd.clear();
    }

    // The sprite set is read from assets/<ns>/particles/<path>.json ("textures": [ids]).
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        // Reads the texture list at registration and throws if it is absent; Minecraft reads these
        // files on resource reload and throws then.
        ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        InputStream in = ParticleEngine.class.getClassLoader()
                .getResourceAsStream("assets/" + id.getNamespace() + "/particles/" + id.getPath() + ".json");
        if (in == null) throw new IllegalStateException("Missing texture list for particle " + id);
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("textures")) {
                sprites.add(new TextureAtlasSprite(ResourceLocation.parse(e.getAsString())));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        providers.put(type, registration.create((age, lifetime) -> sprites.get(age * (sprites.size() - 1) / lifetime)));
    }

    @SuppressWarnings("unchecked")
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(options.getType());
        Particle p = provider == null ? null : provider.createParticle(options, level, x, y, z, xd, yd, zd);
        Recorder.record(String.format(Locale.ROOT, "particle %s at (%.2f, %.2f, %.2f)%s",
                BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType()), x, y, z, p == null ? ""
                        : String.format(Locale.ROOT, " size %.2f life %d motion (%.3f, %.3f, %.3f)",
                                p instanceof TextureSheetParticle t ? t.quadSize : 0.0F, p.lifetime, p.xd, p.yd, p.zd)));
        if (p != null) add(p);
        return p;
    }

    public void add(Particle particle) { particlesToAdd.add(particle); }

    public void tick() {
        particles.removeIf(p -> {
            p.tick();
            return !p.isAlive();
        });
        // No limit here; Minecraft caps each render type at 16384 particles and drops the oldest.
        for (Particle p; (p = particlesToAdd.poll()) != null; ) particles.add(p);
    }

    public String countParticles() { return String.valueOf(particles.size()); }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
