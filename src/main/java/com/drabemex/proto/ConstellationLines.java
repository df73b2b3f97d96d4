/*
 * Wraps a list of ConstellationLine messages as an immutable protobuf message with a single
 * repeated field under tag 1. The nested adapter decodes by appending one element per tag-1 record
 * to a Builder and then calling build. It encodes by writing every element under tag 1 and then
 * the retained unknown-field bytes, and encodedSize adds up the same two parts so the size matches
 * what encode writes. newBuilder and build move data between the immutable message and the mutable
 * Builder, and unknown fields travel with it in both directions.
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

import java.util.List;

public final class ConstellationLines extends Message<ConstellationLines, ConstellationLines.Builder> {
    public static final ProtoAdapter<ConstellationLines> ADAPTER = new ConstellationLinesAdapter();
    public static final long serialVersionUID = 0L;
    /**
     * The element adapter is named by a string of class and static field rather than a reference,
     * so renaming ConstellationLine.ADAPTER means changing this string too.
     */
    @WireField(
            tag = 1,
            adapter = "com.drabemex.proto.ConstellationLine#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<ConstellationLine> lines;

    public ConstellationLines(List<ConstellationLine> lines) {
        this(lines, ByteString.EMPTY);
    }

    public ConstellationLines(List<ConstellationLine> lines, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.lines = Internal.immutableCopyOf("lines", lines);
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.lines = Internal.copyOf(this.lines);
        builder.addUnknownFields(this.unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        else if (!(other instanceof ConstellationLines)) return false;
        else {
            ConstellationLines o = (ConstellationLines) other;
            return !(!this.unknownFields().equals(o.unknownFields()) || !this.lines.equals(o.lines));
        }
    }

    @Override
    public int hashCode() {
        // hashCode is the cache inherited from Message, where 0 means not computed yet, so a
        // message whose real hash is 0 is recomputed on every call. Example: an unknown-fields
        // hash of 2 and a list hash of 5 give 2*37+5 = 79, which is stored for later calls.
        int result = this.hashCode;
        if (result == 0) {
            result = unknownFields().hashCode() * 37 + this.lines.hashCode();
            this.hashCode = result;
        }

        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // With an empty list nothing is appended, and replace(0, 2, ...) on the empty builder only
        // inserts the prefix, giving "ConstellationLines{}"; otherwise the leading ", " is swapped
        // for the prefix.
        if (!this.lines.isEmpty()) builder.append(", lines=").append(this.lines);

        return builder.replace(0, 2, "ConstellationLines{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<ConstellationLines, ConstellationLines.Builder> {
        public List<ConstellationLine> lines = Internal.newMutableList();

        public Builder() {
        }

        public Builder lines(List<ConstellationLine> lines) {
            Internal.checkElementsNotNull(lines);
            // The builder keeps the given list object itself, so changes the caller makes to that
            // list afterwards show up in the next build.
            this.lines = lines;
            return this;
        }

        @Override
        public ConstellationLines build() {
            return new ConstellationLines(lines, super.buildUnknownFields());
        }
    }

    public static final class ConstellationLinesAdapter extends ProtoAdapter<ConstellationLines> {
        public ConstellationLinesAdapter() {
            super(
                    FieldEncoding.LENGTH_DELIMITED,
                    ConstellationLines.class,
                    "type.googleapis.com/com.drabemex.proto.ConstellationLines"
            );
        }

        @Override
        public ConstellationLines decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();

            long token = reader.beginMessage();

            // nextTag returns -1 at the end of this message's bytes. Each tag-1 record adds one
            // element, so repeated records build up in the order they appear on the wire.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: {
                        builder.lines.add(ConstellationLine.ADAPTER.decode(reader));
                        break;
                    }
                    default: {
                        // Unrecognised tags are read and buffered by the reader, then handed back
                        // by endMessageAndGetUnknownFields with the token from beginMessage, so
                        // re-encoding keeps them.
                        reader.readUnknownField(tag);
                    }
                }
            }

            builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
            return builder.build();
        }

        @Override
        public void encode(ProtoWriter writer, ConstellationLines value) throws IOException {
            ConstellationLine.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.lines);
            // Unknown bytes come after the known field, so a decoded message re-encodes data this
            // class does not model.
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public int encodedSize(ConstellationLines value) {
            return ConstellationLine.ADAPTER.asRepeated().encodedSizeWithTag(1, value.lines) +
                    value.unknownFields().size();
        }

        @Override
        public ConstellationLines redact(ConstellationLines value) {
            Builder builder = value.newBuilder();
            // Each element is redacted through its own adapter, and unknown fields are dropped
            // before rebuilding, so unmodelled bytes cannot get through redaction.
            Internal.redactElements(builder.lines, ConstellationLine.ADAPTER);
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
