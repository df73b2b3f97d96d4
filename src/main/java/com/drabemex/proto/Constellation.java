/*
 * Carries one constellation label with a name and two sky coordinates, and its adapter turns it
 * into and out of protobuf bytes. All three fields are required: Builder.build() refuses to create
 * a message while any of them is null, and decode also ends in build(), so bytes that lack any of
 * tags 1 to 3 fail to decode. Encoding writes tags 1, 2 and 3 in order, then the unknown bytes
 * kept from decoding, and encodedSize must add up the same pieces.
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
 * A constellation name placed at a right ascension in hours and a declination in degrees.
 */
public final class Constellation extends Message<Constellation, Constellation.Builder> {
    public static final ProtoAdapter<Constellation> ADAPTER = new ConstellationAdapter();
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

    /**
     * Shorthand for a message with no unknown fields.
     */
    public Constellation(String name, Double right_ascension, Double declination) {
        this(name, right_ascension, declination, ByteString.EMPTY);
    }

    /**
     * This constructor performs no null checks; only Builder.build() enforces the required fields.
     */
    public Constellation(String name, Double right_ascension, Double declination, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.name = name;
        this.right_ascension = right_ascension;
        this.declination = declination;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.name = this.name;
        builder.right_ascension = this.right_ascension;
        builder.declination = this.declination;
        builder.addUnknownFields(this.unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Constellation)) return false;
        Constellation o = (Constellation) other;
        // Relies on all three fields being non-null, which build() ensures; Double.equals treats
        // two NaN values as equal and treats 0.0 and -0.0 as different.
        return unknownFields().equals(o.unknownFields()) &&
                name.equals(o.name) &&
                right_ascension.equals(o.right_ascension) &&
                declination.equals(o.declination);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode;
        // Zero marks the hash as not yet worked out, so it is computed once from the unknown
        // fields and the three values and then stored in the base class field.
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + (name != null ? name.hashCode() : 0);
            result = result * 37 + (right_ascension != null ? right_ascension.hashCode() : 0);
            result = result * 37 + (declination != null ? declination.hashCode() : 0);
            super.hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Only the name goes through sanitize; the two Double values print as plain numbers.
        if (name != null) builder.append(", name=").append(Internal.sanitize(name));
        if (right_ascension != null) builder.append(", right_ascension=").append(right_ascension);
        if (declination != null) builder.append(", declination=").append(declination);
        // The leading ", " of the first part is replaced, giving "Constellation{name=...,
        // right_ascension=..., declination=...}".
        return builder.replace(0, 2, "Constellation{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<Constellation, Builder> {
        public String name;
        public Double right_ascension;
        public Double declination;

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

        @Override
        public Constellation build() {
            // If any value is null, build throws the exception from missingRequiredFields, which
            // is given each value with its field name so it can report the absent ones; a builder
            // with only name set fails on right_ascension and declination.
            if (name == null || right_ascension == null || declination == null) {
                throw Internal.missingRequiredFields(name, "name", right_ascension, "right_ascension", declination, "declination");
            }
            return new Constellation(name, right_ascension, declination, super.buildUnknownFields());
        }
    }

    public static final class ConstellationAdapter extends ProtoAdapter<Constellation> {
        public ConstellationAdapter() {
            super(FieldEncoding.LENGTH_DELIMITED, Constellation.class, "type.googleapis.com/com.drabemex.proto.Constellation");
        }

        @Override
        public Constellation decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            // A tag that appears twice overwrites the earlier value through the setter, so the
            // last one in the bytes wins.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: builder.name(ProtoAdapter.STRING.decode(reader)); break;
                    case 2: builder.right_ascension(ProtoAdapter.DOUBLE.decode(reader)); break;
                    case 3: builder.declination(ProtoAdapter.DOUBLE.decode(reader)); break;
                    default: reader.readUnknownField(tag);
                }
            }
            builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
            // Throws here, through the required-field check, when the bytes lacked any of the
            // three tags.
            return builder.build();
        }

        @Override
        public void encode(ProtoWriter writer, Constellation value) throws IOException {
            // Each field is written under its own tag key; a DOUBLE takes one key byte plus eight
            // value bytes, so 9 bytes each for tags 2 and 3.
            ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name);
            ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.right_ascension);
            ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.declination);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public int encodedSize(Constellation value) {
            // For a name of 5 ASCII characters the total is (1 key + 1 length + 5) + 9 + 9 = 25
            // bytes plus any unknown bytes; a parent writes this as the length prefix, so it must
            // agree with encode.
            return ProtoAdapter.STRING.encodedSizeWithTag(1, value.name)
                    + ProtoAdapter.DOUBLE.encodedSizeWithTag(2, value.right_ascension)
                    + ProtoAdapter.DOUBLE.encodedSizeWithTag(3, value.declination)
                    + value.unknownFields().size();
        }

        @Override
        public Constellation redact(Constellation value) {
            // No field here is marked for redaction, so the copy keeps all three values and only
            // loses the unknown fields.
            Builder builder = value.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
