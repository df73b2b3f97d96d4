/*
 * Keeps the ordered list of star numbers for one line and converts it to and from protobuf bytes.
 * Encoding writes the whole list as a single packed INT32 field under tag 1, followed by any kept
 * unknown bytes. Decode appends each INT32 read under tag 1 in turn, so drawing order survives a
 * round trip. The Builder collects the numbers, and build() hands them to the message constructor.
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
 * One constellation line: the Hipparcos numbers of the stars it joins, in drawing order.
 */
public final class ConstellationLine extends Message<ConstellationLine, ConstellationLine.Builder> {
    public static final ProtoAdapter<ConstellationLine> ADAPTER = new ConstellationLineAdapter();
    public static final long serialVersionUID = 0L;
    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#INT32",
            label = WireField.Label.REPEATED
    )
    public final List<Integer> hips;

    public ConstellationLine(List<Integer> hips) {
        this(hips, ByteString.EMPTY);
    }

    public ConstellationLine(List<Integer> hips, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        // Every construction path runs through here, including build() at the end of decode, so
        // hips is always set at this point.
        this.hips = Internal.immutableCopyOf("hips", hips);
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.hips = Internal.copyOf(this.hips);
        builder.addUnknownFields(this.unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof ConstellationLine)) return false;
        ConstellationLine o = (ConstellationLine) other;
        return unknownFields().equals(o.unknownFields()) &&
                hips.equals(o.hips);
    }

    @Override
    public int hashCode() {
        // The hash is cached in the base class field; a computed value of zero is not kept and is
        // worked out again on the next call.
        int result = super.hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + hips.hashCode();
            super.hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // With an empty list nothing is appended, and replace on the empty builder yields
        // "ConstellationLine{}"; otherwise the output reads "ConstellationLine{hips=[...]}".
        if (!hips.isEmpty()) builder.append(", hips=").append(hips);
        return builder.replace(0, 2, "ConstellationLine{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<ConstellationLine, Builder> {
        public List<Integer> hips = Internal.newMutableList();

        public Builder() {
        }

        public Builder hips(List<Integer> hips) {
            Internal.checkElementsNotNull(hips);
            // The caller's list itself is stored, so the caller's changes to it before build()
            // show up in the message.
            this.hips = hips;
            return this;
        }

        @Override
        public ConstellationLine build() {
            return new ConstellationLine(hips, super.buildUnknownFields());
        }
    }

    public static final class ConstellationLineAdapter extends ProtoAdapter<ConstellationLine> {
        public ConstellationLineAdapter() {
            super(FieldEncoding.LENGTH_DELIMITED, ConstellationLine.class, "type.googleapis.com/com.drabemex.proto.ConstellationLine");
        }

        @Override
        public ConstellationLine decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    // Each value read under tag 1 is appended, so numbers keep the order they have
                    // in the bytes.
                    case 1: builder.hips.add(ProtoAdapter.INT32.decode(reader)); break;
                    default: reader.readUnknownField(tag);
                }
            }
            builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
            return builder.build();
        }

        @Override
        public void encode(ProtoWriter writer, ConstellationLine value) throws IOException {
            // The packed form puts all values in one length-delimited record; for hips 3, 7 and
            // 130 that is 1 key byte, 1 length byte and value bytes 1 + 1 + 2, which makes 6 bytes
            // in all.
            ProtoAdapter.INT32.asPacked().encodeWithTag(writer, 1, value.hips);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public int encodedSize(ConstellationLine value) {
            // Must use the same packed form as encode, or a parent's length prefix would not match
            // the bytes actually written.
            return ProtoAdapter.INT32.asPacked().encodedSizeWithTag(1, value.hips)
                    + value.unknownFields().size();
        }

        @Override
        public ConstellationLine redact(ConstellationLine value) {
            Builder builder = value.newBuilder();
            // Only the unknown fields are dropped; the hips are carried over unchanged.
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
