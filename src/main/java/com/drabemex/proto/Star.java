/*
 * Describes one catalogue star with five required values and converts it to and from protobuf
 * bytes. Builder.build() throws while any of the five is null, and decode ends in build(), so
 * bytes lacking any of tags 1 to 5 fail to decode. Encoding writes the tags in order 1 to 5 and
 * then the unknown bytes kept from decoding. encodedSize must add up exactly those pieces, because
 * a parent list such as Stars uses it as the length prefix for each entry.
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
 * One catalogue star: Hipparcos number, name ("" for none), right ascension in hours, declination
 * in degrees and visual magnitude.
 */
public final class Star extends Message<Star, Star.Builder> {
    /**
     * Shared adapter that parent messages reach through the Star#ADAPTER reference in their field
     * annotations.
     */
    public static final ProtoAdapter<Star> ADAPTER = new StarAdapter();
    public static final long serialVersionUID = 0L;
    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#INT32",
            label = WireField.Label.REQUIRED
    )
    public final Integer hip;
    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#STRING",
            label = WireField.Label.REQUIRED
    )
    public final String name;
    @WireField(
            tag = 3,
            adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
            label = WireField.Label.REQUIRED
    )
    public final Double right_ascension;
    @WireField(
            tag = 4,
            adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
            label = WireField.Label.REQUIRED
    )
    public final Double declination;
    @WireField(
            tag = 5,
            adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
            label = WireField.Label.REQUIRED
    )
    public final Float magnitude;

    /**
     * Shorthand for a star with no unknown fields.
     */
    public Star(Integer hip, String name, Double right_ascension, Double declination, Float magnitude) {
        this(hip, name, right_ascension, declination, magnitude, ByteString.EMPTY);
    }

    /**
     * No null checks here; only Builder.build() enforces the five required fields.
     */
    public Star(Integer hip, String name, Double right_ascension, Double declination, Float magnitude, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.hip = hip;
        this.name = name;
        this.right_ascension = right_ascension;
        this.declination = declination;
        this.magnitude = magnitude;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.hip = this.hip;
        builder.name = this.name;
        builder.right_ascension = this.right_ascension;
        builder.declination = this.declination;
        builder.magnitude = this.magnitude;
        builder.addUnknownFields(this.unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Star)) return false;
        Star o = (Star) other;
        // Relies on every field being non-null, which build() ensures; Double.equals and
        // Float.equals treat NaN as equal to NaN and tell 0.0 from -0.0.
        return unknownFields().equals(o.unknownFields()) &&
                hip.equals(o.hip) &&
                name.equals(o.name) &&
                right_ascension.equals(o.right_ascension) &&
                declination.equals(o.declination) &&
                magnitude.equals(o.magnitude);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode;
        // Zero means not yet computed: the hash is folded over the unknown fields and the five
        // values with factor 37 and stored in the base class field, and a result of zero is
        // recomputed next time.
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + (hip != null ? hip.hashCode() : 0);
            result = result * 37 + (name != null ? name.hashCode() : 0);
            result = result * 37 + (right_ascension != null ? right_ascension.hashCode() : 0);
            result = result * 37 + (declination != null ? declination.hashCode() : 0);
            result = result * 37 + (magnitude != null ? magnitude.hashCode() : 0);
            super.hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (hip != null) builder.append(", hip=").append(hip);
        // The name goes through sanitize; an empty name still prints, as "name=" with nothing
        // after it.
        if (name != null) builder.append(", name=").append(Internal.sanitize(name));
        if (right_ascension != null) builder.append(", right_ascension=").append(right_ascension);
        if (declination != null) builder.append(", declination=").append(declination);
        if (magnitude != null) builder.append(", magnitude=").append(magnitude);
        // The first ", " becomes "Star{", e.g. "Star{hip=..., name=..., right_ascension=...,
        // declination=..., magnitude=...}".
        return builder.replace(0, 2, "Star{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<Star, Builder> {
        public Integer hip;
        public String name;
        public Double right_ascension;
        public Double declination;
        public Float magnitude;

        public Builder() {
        }

        public Builder hip(Integer hip) {
            this.hip = hip;
            return this;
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

        public Builder magnitude(Float magnitude) {
            this.magnitude = magnitude;
            return this;
        }

        @Override
        public Star build() {
            // All five values are checked at once, so missingRequiredFields is handed every value
            // with its name and can report each absent field, e.g. a builder with only hip and
            // name set fails on the other three.
            if (hip == null || name == null || right_ascension == null || declination == null || magnitude == null) {
                throw Internal.missingRequiredFields(hip, "hip", name, "name", right_ascension, "right_ascension", declination, "declination", magnitude, "magnitude");
            }
            return new Star(hip, name, right_ascension, declination, magnitude, super.buildUnknownFields());
        }
    }

    public static final class StarAdapter extends ProtoAdapter<Star> {
        public StarAdapter() {
            super(FieldEncoding.LENGTH_DELIMITED, Star.class, "type.googleapis.com/com.drabemex.proto.Star");
        }

        @Override
        public Star decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    // A repeated tag overwrites the earlier value through its setter, so the last
                    // value in the bytes wins.
                    case 1: builder.hip(ProtoAdapter.INT32.decode(reader)); break;
                    case 2: builder.name(ProtoAdapter.STRING.decode(reader)); break;
                    case 3: builder.right_ascension(ProtoAdapter.DOUBLE.decode(reader)); break;
                    case 4: builder.declination(ProtoAdapter.DOUBLE.decode(reader)); break;
                    case 5: builder.magnitude(ProtoAdapter.FLOAT.decode(reader)); break;
                    default: reader.readUnknownField(tag);
                }
            }
            builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
            // The required-field check runs here, so a record lacking any of the five tags makes
            // decode throw.
            return builder.build();
        }

        @Override
        public void encode(ProtoWriter writer, Star value) throws IOException {
            // A negative hip, being INT32, is written as a ten-byte varint, while values below 128
            // take a single byte.
            ProtoAdapter.INT32.encodeWithTag(writer, 1, value.hip);
            // Written even when empty, because only a null value would be skipped; an empty name
            // costs 2 bytes (key and zero length).
            ProtoAdapter.STRING.encodeWithTag(writer, 2, value.name);
            ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.right_ascension);
            ProtoAdapter.DOUBLE.encodeWithTag(writer, 4, value.declination);
            // FLOAT takes one key byte plus four value bytes.
            ProtoAdapter.FLOAT.encodeWithTag(writer, 5, value.magnitude);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public int encodedSize(Star value) {
            // For hip 100, an empty name and any coordinates and magnitude: 2 + 2 + 9 + 9 + 5 = 27
            // bytes, plus any unknown bytes.
            return ProtoAdapter.INT32.encodedSizeWithTag(1, value.hip)
                    + ProtoAdapter.STRING.encodedSizeWithTag(2, value.name)
                    + ProtoAdapter.DOUBLE.encodedSizeWithTag(3, value.right_ascension)
                    + ProtoAdapter.DOUBLE.encodedSizeWithTag(4, value.declination)
                    + ProtoAdapter.FLOAT.encodedSizeWithTag(5, value.magnitude)
                    + value.unknownFields().size();
        }

        @Override
        public Star redact(Star value) {
            // No field here is marked for redaction, so only the unknown fields are dropped and
            // all five values stay.
            Builder builder = value.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
