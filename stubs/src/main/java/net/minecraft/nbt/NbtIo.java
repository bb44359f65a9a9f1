// Stand-in for Minecraft's NbtIo: gzip-compressed and raw binary NBT compounds.
package net.minecraft.nbt;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

public final class NbtIo {
    private NbtIo() {}

    /**
     * Ignores the accounter, so no size or depth limit applies, unlike Minecraft.
     */
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new GZIPInputStream(in)));
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    /**
     * Finishes the gzip stream but leaves out open; Minecraft closes the stream it is given.
     */
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        GZIPOutputStream gz = new GZIPOutputStream(new BufferedOutputStream(out));
        DataOutputStream data = new DataOutputStream(gz);
        write(tag, data);
        data.flush();
        gz.finish();
        gz.flush();
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    static CompoundTag read(DataInputStream in) throws IOException {
        if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound");
        in.readUTF();
        return CompoundTag.read(in);
    }

    static void write(CompoundTag tag, DataOutputStream out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static void writeToBuf(ByteBuf buf, CompoundTag tag) {
        try {
            write(tag, new DataOutputStream(new ByteBufOutputStream(buf)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static CompoundTag readFromBuf(ByteBuf buf) {
        try {
            return read(new DataInputStream(new ByteBufInputStream(buf)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
