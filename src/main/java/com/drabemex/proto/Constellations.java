/*
 * Carries a list of Constellation messages as one immutable protobuf message whose only field is
 * repeated under tag 1. Decoding goes through the nested adapter: every tag-1 record is decoded by
 * Constellation.ADAPTER and appended to a Builder, other tags are kept as unknown bytes, and build
 * produces the message. Encoding writes each element under tag 1 and then the unknown bytes, and
 * encodedSize totals the same pieces. A message is changed by taking newBuilder, editing the
 * builder's list and calling build again.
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

public final class Constellations extends Message<Constellations, Constellations.Builder> {
    public static final ProtoAdapter<Constellations> ADAPTER = new ConstellationsAdapter();
    public static final long serialVersionUID = 0L;
    /**
     * The string names the element adapter by class and static field, so it has to follow any
     * rename of Constellation.ADAPTER.
     */
    @WireField(
            tag = 1,
            adapter = "com.drabemex.proto.Constellation#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<Constellation> constellations;

    public Constellations(List<Constellation> constellations) {
        // Uses ByteString.EMPTY, so a message built this way starts with no unknown fields.
        this(constellations, ByteString.EMPTY);
    }

    public Constellations(List<Constellation> constellations, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.constellations = Internal.immutableCopyOf("constellations", constellations);
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        // The builder receives the result of Internal.copyOf for its list, so edits made through
        // the builder are meant to leave this message's list as it is.
        builder.constellations = Internal.copyOf(this.constellations);
        builder.addUnknownFields(this.unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        else if (!(other instanceof Constellations)) return false;
        else {
            Constellations o = (Constellations) other;
            return !(!this.unknownFields().equals(o.unknownFields()) || !this.constellations.equals(o.constellations));
        }
    }

    @Override
    public int hashCode() {
        int result = this.hashCode;
        if (result == 0) {
            // The result is cached in the inherited hashCode field, and 0 means not yet computed.
            // Example: an unknown-fields hash of 4 and a list hash of 9 give 4*37+9 = 157.
            result = unknownFields().hashCode() * 37 + this.constellations.hashCode();
            this.hashCode = result;
        }

        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // When the list is empty the builder stays empty, and replace(0, 2, ...) then just inserts
        // the prefix, so the output is "Constellations{}".
        if (!this.constellations.isEmpty()) builder.append(", constellations=").append(this.constellations);

        return builder.replace(0, 2, "Constellations{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<Constellations, Constellations.Builder> {
        public List<Constellation> constellations = Internal.newMutableList();

        public Builder() {
        }

        public Builder constellations(List<Constellation> constellations) {
            Internal.checkElementsNotNull(constellations);
            // The list object passed in is stored as it is, so later edits by the caller to the
            // same list affect what build produces.
            this.constellations = constellations;
            return this;
        }

        @Override
        public Constellations build() {
            return new Constellations(constellations, super.buildUnknownFields());
        }
    }

    public static final class ConstellationsAdapter extends ProtoAdapter<Constellations> {
        public ConstellationsAdapter() {
            super(
                    FieldEncoding.LENGTH_DELIMITED,
                    Constellations.class,
                    "type.googleapis.com/com.drabemex.proto.Constellations"
            );
        }

        @Override
        public Constellations decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();

            long token = reader.beginMessage();

            // The loop ends when nextTag returns -1. Repeated tag-1 records each add one element,
            // keeping their wire order.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: {
                        builder.constellations.add(Constellation.ADAPTER.decode(reader));
                        break;
                    }
                    default: {
                        reader.readUnknownField(tag);
                    }
                }
            }

            // The token from beginMessage must be passed back here so the reader ends this message
            // and returns the unknown fields it buffered.
            builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
            return builder.build();
        }

        @Override
        public void encode(ProtoWriter writer, Constellations value) throws IOException {
            Constellation.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.constellations);
            // Unknown bytes are appended after the known field so that data from fields this class
            // does not declare survives a decode and re-encode cycle.
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public int encodedSize(Constellations value) {
            // This has to count the same tag and adapter as encode, or a length prefix computed
            // from it would not match the bytes written.
            return Constellation.ADAPTER.asRepeated().encodedSizeWithTag(1, value.constellations) +
                    value.unknownFields().size();
        }

        @Override
        public Constellations redact(Constellations value) {
            Builder builder = value.newBuilder();
            // Each element goes through Constellation's own redaction, and unknown fields are
            // cleared before build.
            Internal.redactElements(builder.constellations, Constellation.ADAPTER);
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
