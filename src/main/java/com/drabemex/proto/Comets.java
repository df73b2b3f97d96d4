/*
 * Holds an ordered list of Comet messages under repeated tag 1 and converts it to and from
 * protobuf bytes through the nested adapter. Decoding fills a Builder, appends one Comet per tag 1
 * record, keeps every other tag as unknown fields and then builds the immutable message. Encoding
 * writes the list back followed by those unknown bytes, so a round trip keeps fields this code
 * does not know.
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
 * The comet list of the comet cache file: Comet messages under repeated tag 1.
 */
public final class Comets extends Message<Comets, Comets.Builder> {
    /**
     * Shared adapter used by the Message base class when encoding and by any parent message that
     * embeds Comets.
     */
    public static final ProtoAdapter<Comets> ADAPTER = new CometsAdapter();
    public static final long serialVersionUID = 0L;
    @WireField(
            tag = 1,
            adapter = "com.drabemex.proto.Comet#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<Comet> comets;

    public Comets(List<Comet> comets) {
        this(comets, ByteString.EMPTY);
    }

    public Comets(List<Comet> comets, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        // Every construction path ends here, including build() after decode, so the list is set
        // once and then read by equals, hashCode, toString and encode.
        this.comets = Internal.immutableCopyOf("comets", comets);
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.comets = Internal.copyOf(this.comets);
        builder.addUnknownFields(this.unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Comets)) return false;
        Comets o = (Comets) other;
        return unknownFields().equals(o.unknownFields()) &&
                comets.equals(o.comets);
    }

    @Override
    public int hashCode() {
        // The base class field doubles as a cache where zero means not computed yet, so a hash
        // that happens to work out to zero is recomputed on each call.
        int result = super.hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + comets.hashCode();
            super.hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (!comets.isEmpty()) builder.append(", comets=").append(comets);
        // Each appended part starts with ", ", so replacing the first two characters turns ",
        // comets=[...]" into "Comets{comets=[...]}"; with an empty list nothing is appended and
        // the result is "Comets{}".
        return builder.replace(0, 2, "Comets{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<Comets, Builder> {
        public List<Comet> comets = Internal.newMutableList();

        public Builder() {
        }

        public Builder comets(List<Comet> comets) {
            Internal.checkElementsNotNull(comets);
            // The caller's list itself is stored, so changes the caller makes to it before build()
            // still reach the message.
            this.comets = comets;
            return this;
        }

        @Override
        public Comets build() {
            return new Comets(comets, super.buildUnknownFields());
        }
    }

    public static final class CometsAdapter extends ProtoAdapter<Comets> {
        public CometsAdapter() {
            super(FieldEncoding.LENGTH_DELIMITED, Comets.class, "type.googleapis.com/com.drabemex.proto.Comets");
        }

        @Override
        public Comets decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            // nextTag returns -1 once this message's bytes are used up; every tag 1 record appends
            // another Comet, keeping the order found in the bytes.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: builder.comets.add(Comet.ADAPTER.decode(reader)); break;
                    // The reader skips and records the unknown field, and the recorded bytes are
                    // attached to the builder after the loop.
                    default: reader.readUnknownField(tag);
                }
            }
            // Must run after the loop with the token from beginMessage, which closes this
            // message's bounds in the reader.
            builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
            return builder.build();
        }

        @Override
        public void encode(ProtoWriter writer, Comets value) throws IOException {
            // Writes each Comet as its own tag 1 record in list order; an empty list writes
            // nothing.
            Comet.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.comets);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public int encodedSize(Comets value) {
            // Must count the same fields as encode, because a parent writes this size as the
            // length prefix before calling encode.
            return Comet.ADAPTER.asRepeated().encodedSizeWithTag(1, value.comets)
                    + value.unknownFields().size();
        }

        @Override
        public Comets redact(Comets value) {
            Builder builder = value.newBuilder();
            // Each Comet is redacted with its own adapter, and then the unknown fields are
            // dropped.
            Internal.redactElements(builder.comets, Comet.ADAPTER);
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
