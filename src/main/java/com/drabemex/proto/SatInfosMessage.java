/*
 * Wraps the satellite list as repeated DrateRixMessage entries under tag 1 and moves it between
 * objects and protobuf bytes. The adapter's decode collects entries into a Builder in the order
 * read and keeps any other tag as unknown fields. build() then passes both to the constructor.
 * encode and encodedSize walk the same list and add the kept unknown bytes, so the two must change
 * together.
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
 * The cached satellite list: one DrateRixMessage per satellite under repeated tag 1.
 */
public final class SatInfosMessage extends Message<SatInfosMessage, SatInfosMessage.Builder> {
    /**
     * Shared adapter used by the Message base class when encoding and by anything that decodes
     * this list.
     */
    public static final ProtoAdapter<SatInfosMessage> ADAPTER = new SatInfosMessageAdapter();
    public static final long serialVersionUID = 0L;
    @WireField(
            tag = 1,
            adapter = "com.drabemex.proto.DrateRixMessage#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<DrateRixMessage> info;

    public SatInfosMessage(List<DrateRixMessage> info) {
        this(info, ByteString.EMPTY);
    }

    public SatInfosMessage(List<DrateRixMessage> info, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        // Every construction path ends here, so info is always set before equals, hashCode or
        // encode read it.
        this.info = Internal.immutableCopyOf("info", info);
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.info = Internal.copyOf(this.info);
        builder.addUnknownFields(this.unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof SatInfosMessage)) return false;
        SatInfosMessage o = (SatInfosMessage) other;
        return unknownFields().equals(o.unknownFields()) &&
                info.equals(o.info);
    }

    @Override
    public int hashCode() {
        // Zero means the hash has not been computed; once worked out from the unknown fields and
        // the list, it is stored in the base class field for later calls.
        int result = super.hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + info.hashCode();
            super.hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (!info.isEmpty()) builder.append(", info=").append(info);
        // The first ", " is replaced, giving "SatInfosMessage{info=[...]}", or "SatInfosMessage{}"
        // when the list is empty and nothing was appended.
        return builder.replace(0, 2, "SatInfosMessage{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<SatInfosMessage, Builder> {
        public List<DrateRixMessage> info = Internal.newMutableList();

        public Builder() {
        }

        public Builder info(List<DrateRixMessage> info) {
            Internal.checkElementsNotNull(info);
            // Stores the caller's list as is, so changes the caller makes to it before build() are
            // picked up.
            this.info = info;
            return this;
        }

        @Override
        public SatInfosMessage build() {
            return new SatInfosMessage(info, super.buildUnknownFields());
        }
    }

    public static final class SatInfosMessageAdapter extends ProtoAdapter<SatInfosMessage> {
        public SatInfosMessageAdapter() {
            super(FieldEncoding.LENGTH_DELIMITED, SatInfosMessage.class, "type.googleapis.com/com.drabemex.proto.SatInfosMessage");
        }

        @Override
        public SatInfosMessage decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            // Stops when nextTag returns -1 at the end of this message; each tag 1 record adds one
            // entry.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: builder.info.add(DrateRixMessage.ADAPTER.decode(reader)); break;
                    // Unknown tags are skipped by the reader but recorded, and are attached to the
                    // builder once the loop ends.
                    default: reader.readUnknownField(tag);
                }
            }
            // Pairs with beginMessage and must come after the loop, since it ends this message's
            // region in the reader.
            builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
            return builder.build();
        }

        @Override
        public void encode(ProtoWriter writer, SatInfosMessage value) throws IOException {
            // Each entry is written as its own tag 1 record in list order; an empty list writes
            // nothing.
            DrateRixMessage.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.info);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public int encodedSize(SatInfosMessage value) {
            // Has to match encode byte for byte, since a parent writes this number as the length
            // prefix ahead of the encoded bytes.
            return DrateRixMessage.ADAPTER.asRepeated().encodedSizeWithTag(1, value.info)
                    + value.unknownFields().size();
        }

        @Override
        public SatInfosMessage redact(SatInfosMessage value) {
            Builder builder = value.newBuilder();
            // Applies DrateRixMessage's own redaction to each entry before the unknown fields are
            // cleared.
            Internal.redactElements(builder.info, DrateRixMessage.ADAPTER);
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
