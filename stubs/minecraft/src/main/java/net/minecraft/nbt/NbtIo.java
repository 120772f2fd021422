// Stand-in for the game's NBT files: a gzip stream of typed, named values. Reading charges every byte to the accounter.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final int END = 0, LONG = 4, DOUBLE = 6, STRING = 8, COMPOUND = 10;

    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(output);
        // The entries are written bare, with no root type byte and empty name before them as the
        // game writes, so the game cannot read these files and this stub cannot read the game's.
        write(tag, new DataOutputStream(gzip));
        gzip.finish();
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream output = Files.newOutputStream(file)) {
            writeCompressed(tag, output);
        }
    }

    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        InputStream counted = new FilterInputStream(new GZIPInputStream(input)) {
            @Override
            public int read() throws IOException {
                int value = super.read();
                if (value >= 0) accounter.accountBytes(1);
                return value;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int count = super.read(buffer, offset, length);
                if (count > 0) accounter.accountBytes(count);
                return count;
            }
        };
        // Every decompressed byte is charged here, while the game charges its own per-tag size
        // estimates and also limits how deeply compounds may nest.
        return read(new DataInputStream(counted));
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            return readCompressed(input, accounter);
        }
    }

    private static void write(CompoundTag tag, DataOutputStream data) throws IOException {
        for (Map.Entry<String, Object> entry : tag.values.entrySet()) {
            Object value = entry.getValue();
            int type = value instanceof Long ? LONG : value instanceof Double ? DOUBLE
                : value instanceof String ? STRING : COMPOUND;
            data.writeByte(type);
            data.writeUTF(entry.getKey());
            switch (type) {
                case LONG -> data.writeLong((Long) value);
                case DOUBLE -> data.writeDouble((Double) value);
                case STRING -> data.writeUTF((String) value);
                default -> write((CompoundTag) value, data);
            }
        }
        data.writeByte(END);
    }

    private static CompoundTag read(DataInputStream data) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (int type; (type = data.readByte()) != END; ) {
            String key = data.readUTF();
            tag.values.put(key, switch (type) {
                case LONG -> data.readLong();
                case DOUBLE -> data.readDouble();
                case STRING -> data.readUTF();
                case COMPOUND -> read(data);
                // Only end, long, double, string and compound tags are known here; the game also
                // reads bytes, ints, lists, arrays and the other tag types.
                default -> throw new IOException("Unknown NBT tag type " + type);
            });
        }
        return tag;
    }
}
