/*
 * Represents a comet record as an immutable Wire protobuf message with four required fields, a
 * Builder to assemble one and an adapter for the wire format. decode feeds tags into a Builder,
 * and build rejects a record that lacks any field. encode writes tags 1 to 4 and then the
 * preserved unknown bytes; encodedSize sums exactly the same parts. Unknown fields survive
 * decoding and re-encoding, and they count in equality and hashing.
 */
package com.drabemex.proto;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;

import okio.ByteString;

/**
 * A comet: name, right ascension in hours, declination in degrees and current visual magnitude.
 */
public final class Comet extends Message<Comet, Comet.Builder> {
    /**
     * Created during class initialisation and passed to every instance through the Message
     * constructor.
     */
    public static final ProtoAdapter<Comet> ADAPTER = new CometAdapter();
    public static final long serialVersionUID = 0L;
    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#STRING",
            label = WireField.Label.REQUIRED
    )
    public final String name;
    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
            label = WireField.Label.REQUIRED
    )
    public final Double right_ascension;
    @WireField(
            tag = 3,
            adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
            label = WireField.Label.REQUIRED
    )
    public final Double declination;
    @WireField(
            tag = 4,
            adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
            label = WireField.Label.REQUIRED
    )
    public final Double current_magnitude;

    public Comet(String name, Double right_ascension, Double declination, Double current_magnitude) {
        // Records made through this constructor carry no unknown fields.
        this(name, right_ascension, declination, current_magnitude, ByteString.EMPTY);
    }

    /**
     * Values are stored as given; only Builder.build checks the required fields.
     */
    public Comet(String name, Double right_ascension, Double declination, Double current_magnitude, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.name = name;
        this.right_ascension = right_ascension;
        this.declination = declination;
        this.current_magnitude = current_magnitude;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.name = this.name;
        builder.right_ascension = this.right_ascension;
        builder.declination = this.declination;
        builder.current_magnitude = this.current_magnitude;
        // Copying the unknown fields keeps them when a record is modified and rebuilt.
        builder.addUnknownFields(this.unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Comet)) return false;
        Comet o = (Comet) other;
        // Double.equals compares bit patterns, so 0.0 and −0.0 differ while NaN equals NaN; the
        // unknown fields must match byte for byte.
        return unknownFields().equals(o.unknownFields()) &&
                name.equals(o.name) &&
                right_ascension.equals(o.right_ascension) &&
                declination.equals(o.declination) &&
                current_magnitude.equals(o.current_magnitude);
    }

    @Override
    public int hashCode() {
        // The hash is cached in the base class field, and 0 means it has not been computed yet, so
        // a record whose hash really is 0 recomputes it on every call. Each step multiplies by 37
        // and adds the next field's hash, counting null as 0.
        int result = super.hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + (name != null ? name.hashCode() : 0);
            result = result * 37 + (right_ascension != null ? right_ascension.hashCode() : 0);
            result = result * 37 + (declination != null ? declination.hashCode() : 0);
            result = result * 37 + (current_magnitude != null ? current_magnitude.hashCode() : 0);
            super.hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (name != null) builder.append(", name=").append(Internal.sanitize(name));
        if (right_ascension != null) builder.append(", right_ascension=").append(right_ascension);
        if (declination != null) builder.append(", declination=").append(declination);
        if (current_magnitude != null) builder.append(", current_magnitude=").append(current_magnitude);
        // Each present field is appended with a leading ", "; replacing those first two characters
        // turns ", name=x" into "Comet{name=x" before the closing brace.
        return builder.replace(0, 2, "Comet{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<Comet, Builder> {
        public String name;
        public Double right_ascension;
        public Double declination;
        public Double current_magnitude;

        public Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder right_ascension(Double right_ascension) {
            this.right_ascension = right_ascension;
            return this;
        }

        public Builder declination(Double declination) {
            this.declination = declination;
            return this;
        }

        public Builder current_magnitude(Double current_magnitude) {
            this.current_magnitude = current_magnitude;
            return this;
        }

        @Override
        public Comet build() {
            // Throws with the names of the missing fields, so every decoded record has all four.
            if (name == null || right_ascension == null || declination == null || current_magnitude == null) {
                throw Internal.missingRequiredFields(name, "name", right_ascension, "right_ascension", declination, "declination", current_magnitude, "current_magnitude");
            }
            return new Comet(name, right_ascension, declination, current_magnitude, super.buildUnknownFields());
        }
    }

    public static final class CometAdapter extends ProtoAdapter<Comet> {
        public CometAdapter() {
            // Length-delimited encoding lets Comet nest inside other messages; the string is the
            // adapter's type URL.
            super(FieldEncoding.LENGTH_DELIMITED, Comet.class, "type.googleapis.com/com.drabemex.proto.Comet");
        }

        @Override
        public Comet decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            // nextTag returns −1 at the end of this message. A tag seen twice keeps its last
            // value, and any other tag is kept as an unknown field.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: builder.name(ProtoAdapter.STRING.decode(reader)); break;
                    case 2: builder.right_ascension(ProtoAdapter.DOUBLE.decode(reader)); break;
                    case 3: builder.declination(ProtoAdapter.DOUBLE.decode(reader)); break;
                    case 4: builder.current_magnitude(ProtoAdapter.DOUBLE.decode(reader)); break;
                    default: reader.readUnknownField(tag);
                }
            }
            // The unknown bytes gathered while reading are attached before build, so encode writes
            // them out again.
            builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
            return builder.build();
        }

        @Override
        public void encode(ProtoWriter writer, Comet value) throws IOException {
            // Fields go out in tag order, each as tag plus value, with the unknown fields appended
            // raw at the end.
            ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name);
            ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.right_ascension);
            ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.declination);
            ProtoAdapter.DOUBLE.encodeWithTag(writer, 4, value.current_magnitude);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public int encodedSize(Comet value) {
            // This must add up the same parts as encode, because the length prefix of an enclosing
            // message is taken from it.
            return ProtoAdapter.STRING.encodedSizeWithTag(1, value.name)
                    + ProtoAdapter.DOUBLE.encodedSizeWithTag(2, value.right_ascension)
                    + ProtoAdapter.DOUBLE.encodedSizeWithTag(3, value.declination)
                    + ProtoAdapter.DOUBLE.encodedSizeWithTag(4, value.current_magnitude)
                    + value.unknownFields().size();
        }

        @Override
        public Comet redact(Comet value) {
            // Drops only the unknown fields; none of the four declared fields is marked for
            // redaction, so all are kept.
            Builder builder = value.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
