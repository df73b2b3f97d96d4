/*
 * Holds the star catalogue as repeated Star entries under tag 1 and moves it between objects and
 * protobuf bytes. decode collects each Star into a Builder in the order read, keeps any other tag
 * as unknown fields and finishes with build(). A single Star missing a required field makes the
 * whole decode throw. encode and encodedSize walk the same list and both add the kept unknown
 * bytes, so the two must change together.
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
import java.util.List;

import okio.ByteString;

/**
 * The star catalogue: Star messages under repeated tag 1.
 */
public final class Stars extends Message<Stars, Stars.Builder> {
    public static final ProtoAdapter<Stars> ADAPTER = new StarsAdapter();
    public static final long serialVersionUID = 0L;
    @WireField(
            tag = 1,
            adapter = "com.drabemex.proto.Star#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<Star> stars;

    public Stars(List<Star> stars) {
        this(stars, ByteString.EMPTY);
    }

    public Stars(List<Star> stars, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        // Every construction path ends here, so stars is set before equals, hashCode or encode
        // read it.
        this.stars = Internal.immutableCopyOf("stars", stars);
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.stars = Internal.copyOf(this.stars);
        builder.addUnknownFields(this.unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Stars)) return false;
        Stars o = (Stars) other;
        return unknownFields().equals(o.unknownFields()) &&
                stars.equals(o.stars);
    }

    @Override
    public int hashCode() {
        // Zero means not computed; the hash is built from the unknown fields and the list, then
        // stored in the base class field for later calls.
        int result = super.hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + stars.hashCode();
            super.hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (!stars.isEmpty()) builder.append(", stars=").append(stars);
        // Replacing the first ", " gives "Stars{stars=[...]}", or "Stars{}" when nothing was
        // appended for an empty list.
        return builder.replace(0, 2, "Stars{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<Stars, Builder> {
        public List<Star> stars = Internal.newMutableList();

        public Builder() {
        }

        public Builder stars(List<Star> stars) {
            Internal.checkElementsNotNull(stars);
            // Keeps the caller's list itself, so the caller's changes before build() are included.
            this.stars = stars;
            return this;
        }

        @Override
        public Stars build() {
            return new Stars(stars, super.buildUnknownFields());
        }
    }

    public static final class StarsAdapter extends ProtoAdapter<Stars> {
        public StarsAdapter() {
            super(FieldEncoding.LENGTH_DELIMITED, Stars.class, "type.googleapis.com/com.drabemex.proto.Stars");
        }

        @Override
        public Stars decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            // Loops until nextTag returns -1 at the end of this message, appending one Star per
            // tag 1 record.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    // Throws if the embedded Star lacks a required field, which aborts decoding of
                    // the whole catalogue.
                    case 1: builder.stars.add(Star.ADAPTER.decode(reader)); break;
                    default: reader.readUnknownField(tag);
                }
            }
            // Must come after the loop, using the token from beginMessage, to close this message
            // and collect the unknown bytes.
            builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
            return builder.build();
        }

        @Override
        public void encode(ProtoWriter writer, Stars value) throws IOException {
            // Writes each Star as its own length-prefixed tag 1 record; the prefix comes from
            // Star's encodedSize.
            Star.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.stars);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public int encodedSize(Stars value) {
            // Must match encode exactly, since a parent would use it as this message's length
            // prefix.
            return Star.ADAPTER.asRepeated().encodedSizeWithTag(1, value.stars)
                    + value.unknownFields().size();
        }

        @Override
        public Stars redact(Stars value) {
            Builder builder = value.newBuilder();
            // Runs Star's own redaction on each entry, then the unknown fields are cleared.
            Internal.redactElements(builder.stars, Star.ADAPTER);
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
