// The host's network: each payload is encoded with its STREAM_CODEC into a buffer and decoded on
// the other side before its handler runs; enqueueWork runs on that side's next tick.
package standin;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class Net {
    private record Registration(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> client,
                                IPayloadHandler<?> server) {}

    private static final Map<ResourceLocation, Registration> REGISTRATIONS = new HashMap<>();
    static final Queue<Runnable> SERVER_WORK = new ArrayDeque<>();
    static final Queue<Runnable> CLIENT_WORK = new ArrayDeque<>();
    private static ServerPlayer connected;
    public static boolean trace;

    private Net() {}

    public static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                                IPayloadHandler<?> client, IPayloadHandler<?> server) {
        Registration old = REGISTRATIONS.get(type.id());
        REGISTRATIONS.put(type.id(), new Registration(codec, client != null ? client : old == null ? null : old.client,
                server != null ? server : old == null ? null : old.server));
    }

    public static void connect(ServerPlayer player) { connected = player; }

    public static boolean isConnected(ServerPlayer player) {
        return connected != null && player != null && connected.getUUID().equals(player.getUUID()) && Minecraft.getInstance().player != null;
    }

    public static void toServer(CustomPacketPayload payload) {
        if (connected == null) throw new IllegalStateException("No connection to a server");
        deliver(payload, false, context(connected, SERVER_WORK));
    }

    public static void toClient(CustomPacketPayload payload) {
        deliver(payload, true, context(Minecraft.getInstance().player, CLIENT_WORK));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(CustomPacketPayload payload, boolean toClient, IPayloadContext ctx) {
        Registration r = REGISTRATIONS.get(payload.type().id());
        IPayloadHandler handler = r == null ? null : toClient ? r.client : r.server;
        if (handler == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent to the "
                    + (toClient ? "client" : "server"));
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(RegistryAccess.BUILTIN);
        ((StreamCodec) r.codec).encode(buf, payload);
        Object decoded = ((StreamCodec) r.codec).decode(buf);
        if (buf.isReadable()) throw new IllegalStateException("Payload " + payload.type().id() + " left unread bytes");
        if (trace) Recorder.record((toClient ? "S->C " : "C->S ") + payload.type().id());
        handler.handle(decoded, ctx);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void particlesToClient(ParticleOptions options, double x, double y, double z, int count, double dx, double dy,
                                         double dz, double speed) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        ParticleType type = options.getType();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(RegistryAccess.BUILTIN);
        type.streamCodec().encode(buf, options);
        ParticleOptions decoded = (ParticleOptions) type.streamCodec().decode(buf);
        if (count == 0) {
            mc.level.addParticle(decoded, x, y, z, dx * speed, dy * speed, dz * speed);
            return;
        }
        java.util.Random r = new java.util.Random();
        for (int i = 0; i < count; i++) {
            mc.level.addParticle(decoded, x + r.nextGaussian() * dx, y + r.nextGaussian() * dy, z + r.nextGaussian() * dz,
                    r.nextGaussian() * speed, r.nextGaussian() * speed, r.nextGaussian() * speed);
        }
    }

    private static IPayloadContext context(Player player, Queue<Runnable> work) {
        return new IPayloadContext() {
            public Player player() { return player; }

            // The task runs only when runWork drains this queue on that side's tick, and if the
            // task throws, the returned future is never completed, whereas NeoForge completes it
            // exceptionally.
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                CompletableFuture<Void> f = new CompletableFuture<>();
                work.add(() -> {
                    task.run();
                    f.complete(null);
                });
                return f;
            }
        };
    }

    static void runWork(Queue<Runnable> work) {
        for (int n = work.size(); n > 0 && !work.isEmpty(); n--) work.poll().run();
    }
}
