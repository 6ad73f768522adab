/*
 * Stands in for the map service's reading of uploads: decodes an upload body in the runtime's wire
 * format (big-endian integers, strings as a uint16 byte count then UTF-8) and lists its fields.
 */
package app.fenvevo.stubs.mapservice;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

final class Upload {
    private final ByteBuffer in;
    private final StringBuilder out = new StringBuilder();
    private int depth = 1;

    private Upload(byte[] body) { in = ByteBuffer.wrap(body); }

    /** The fields of one upload answering [operation], one line per record, nested records indented. */
    static String describe(String operation, byte[] body) {
        Upload upload = new Upload(body);
        upload.line();
        try {
            upload.decode(operation);
            if (upload.in.hasRemaining()) upload.line().append("trailing ").append(upload.in.remaining()).append(" bytes");
        } catch (RuntimeException e) {
            upload.line().append("undecodable at byte ").append(upload.in.position()).append(": ").append(e);
        }
        return upload.out.toString();
    }

    private void decode(String operation) {
        switch (operation) {
            case "region" -> {
                if (u8("status") != 0) return;
                long length = i64("length");
                i64("modTimeMillis");
                blob("file", length);
                u8("trailer");
            }
            case "assets" -> {
                u8("status");
                int end = i32("listingBytes") + in.position();
                listing();
                if (in.position() != end) line().append("listing ends at ").append(in.position()).append(", not ").append(end);
                if (in.hasRemaining()) {
                    line();
                    blob("bundle", in.remaining());
                }
            }
            case "migration" -> {
                byte[] json = new byte[in.remaining()];
                in.get(json);
                field("json", new String(json, StandardCharsets.UTF_8));
            }
            default -> {
                u8("status");
                switch (operation) {
                    case "inventory" -> listing();
                    case "players" -> list("players", in.getShort() & 0xffff, () -> {
                        str("name"); str("uuid"); str("dimension"); f64("x"); f64("y"); f64("z");
                    });
                    case "time" -> list("times", in.getShort() & 0xffff, () -> {
                        str("dimension"); i64("dayTime"); bits("flags", "cycling", "fixed");
                    });
                    case "stats" -> {
                        str("dimension");
                        list("regions", in.getShort() & 0xffff, () -> {
                            i32("x"); i32("z");
                            int status = u8("status");
                            i64("length"); i64("modTimeMillis");
                            if (status == 2) hex("digest", 32);
                        });
                    }
                    case "dimensions" -> list("dimensions", in.getShort() & 0xffff, () -> {
                        str("id"); bits("flags", "regions", "ceilingKnown", "ceiling", "boundsKnown", "spawnKnown");
                        i32("minY"); i32("height"); i32("logicalHeight"); i32("spawnX"); i32("spawnY"); i32("spawnZ");
                    });
                    case "markers" -> {
                        int status = u8("markersStatus");
                        bits("flags", "truncated");
                        i64("revision");
                        if (status == 0) list("layers", in.getShort() & 0xffff, () -> {
                            str("id"); str("label"); i32("priority");
                            list("markers", in.getInt(), this::marker);
                        });
                    }
                    case "luminance" -> list("entries", in.getShort() & 0xffff, () -> { str("key"); u8("level"); });
                    case "backends" -> list("backends", in.getShort() & 0xffff, () -> {
                        str("name"); str("address"); bits("flags", "reachableKnown", "reachable");
                    });
                    default -> blob("body", in.remaining());
                }
            }
        }
    }

    /** An assets-begin listing: the inventory, or the bundle's namespaces. */
    private void listing() {
        u8("listingStatus"); u8("mode"); u32("totalLength"); i32("fileCount"); hex("digest", 32);
        list("namespaces", in.getShort() & 0xffff, () -> { str("name"); i32("blockstates"); u32("bytes"); });
    }

    private void marker() {
        int kind = in.get() & 0xff;
        field("kind", kind < 4 ? new String[] {"point", "area", "line", "circle"}[kind] : kind);
        boolean height = (bits("flags", "height") & 1) != 0;
        str("id"); str("world"); str("label"); str("detail");
        switch (kind) {
            case 0 -> { str("icon"); str("color"); f64("x"); f64("y"); f64("z"); }
            case 1 -> { str("stroke"); u8("strokeWidth"); str("fill"); f64("minY"); f64("maxY"); corners(false); }
            case 2 -> { str("stroke"); u8("strokeWidth"); corners(height); }
            case 3 -> {
                str("stroke"); u8("strokeWidth"); str("fill"); f64("x"); f64("y"); f64("z"); f64("radiusX"); f64("radiusZ");
            }
            default -> throw new IllegalStateException("unknown marker kind");
        }
    }

    private void corners(boolean withHeight) {
        int n = in.getShort() & 0xffff;
        StringBuilder value = new StringBuilder("[");
        for (int i = 0; i < n; i++) {
            value.append(i > 0 ? " " : "").append('(').append(in.getDouble());
            if (withHeight) value.append(',').append(in.getDouble());
            value.append(',').append(in.getDouble()).append(')');
        }
        field("corners", value.append(']'));
    }

    private void list(String name, int count, Runnable record) {
        field(name, "[" + count + "]");
        depth++;
        for (int i = 0; i < count; i++) {
            line();
            record.run();
        }
        depth--;
    }

    private StringBuilder line() {
        return out.append('\n').append("  ".repeat(depth));
    }

    private void field(String name, Object value) {
        if (out.charAt(out.length() - 1) != ' ') out.append(' ');
        out.append(name).append('=').append(value);
    }

    private int u8(String name) { int v = in.get() & 0xff; field(name, v); return v; }
    private int i32(String name) { int v = in.getInt(); field(name, v); return v; }
    private void u32(String name) { field(name, Integer.toUnsignedLong(in.getInt())); }
    private long i64(String name) { long v = in.getLong(); field(name, v); return v; }
    private void f64(String name) { field(name, in.getDouble()); }

    private void str(String name) {
        byte[] bytes = new byte[in.getShort() & 0xffff];
        in.get(bytes);
        field(name, Json.write(new String(bytes, StandardCharsets.UTF_8)));
    }

    private void hex(String name, int length) {
        byte[] bytes = new byte[length];
        in.get(bytes);
        field(name, HexFormat.of().formatHex(bytes));
    }

    /** A flags byte shown by the names of its set bits (bit 0 first). */
    private int bits(String name, String... names) {
        int v = in.get() & 0xff;
        StringBuilder set = new StringBuilder();
        for (int bit = 0; bit < 8; bit++) {
            if ((v & (1 << bit)) == 0) continue;
            set.append(set.length() > 0 ? "|" : "").append(bit < names.length ? names[bit] : "bit" + bit);
        }
        field(name, set.length() > 0 ? set : "0");
        return v;
    }

    /** Raw bytes, shown by count and SHA-256. */
    private void blob(String name, long length) {
        if (length < 0 || length > in.remaining()) throw new IllegalStateException(name + " of " + length + " bytes runs past the body");
        byte[] bytes = new byte[(int) length];
        in.get(bytes);
        try {
            field(name, length + " bytes sha256=" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
