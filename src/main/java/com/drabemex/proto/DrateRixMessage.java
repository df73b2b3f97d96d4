/*
 * Holds one record of twelve protobuf fields: eight required ones under tags 1 to 8 (two int32,
 * two strings, a float and three booleans) and four optional ones under tags 9 to 12. The nested
 * adapter decodes tags into a Builder whose build method throws when any required field is still
 * null. It encodes in tag order followed by retained unknown bytes, and encodedSize sums the same
 * per-tag sizes. newBuilder copies every field and the unknown bytes into a Builder so a message
 * can be changed and rebuilt, while equals and hashCode treat required fields as non-null and
 * optional ones as possibly null.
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

public final class DrateRixMessage extends Message<DrateRixMessage, DrateRixMessage.Builder> {
    public static final ProtoAdapter<DrateRixMessage> ADAPTER = new DrateRixMessageAdapter();
    public static final Integer DEFAULT_ID = 0;
    public static final Integer DEFAULT_CATEGORY = 0;
    public static final String DEFAULT_NAME = "";
    public static final String DEFAULT_TLE = "";
    public static final Float DEFAULT_MAGNITUDE = 0.0F;
    public static final Boolean DEFAULT_IS_VISIBLE = false;
    public static final Boolean DEFAULT_IS_HAM = false;
    public static final Boolean DEFAULT_IS_IRIDIUM = false;
    public static final String DEFAULT_UPLINK = "";
    public static final String DEFAULT_DOWNLINK = "";
    public static final Float DEFAULT_MAX_MAGNITUDE = -100.0F;
    public static final String DEFAULT_ALTERNATIVE_NAMES = "";
    public static final long serialVersionUID = 0L;
    /**
     * Tags 1 to 8 carry the REQUIRED label. Builder.build refuses to produce a message while any
     * of them is null, and equals and hashCode depend on that when they call methods on these
     * fields directly.
     */
    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#INT32",
            label = WireField.Label.REQUIRED
    )
    public final Integer id;
    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#INT32",
            label = WireField.Label.REQUIRED
    )
    public final Integer category;
    @WireField(
            tag = 3,
            adapter = "com.squareup.wire.ProtoAdapter#STRING",
            label = WireField.Label.REQUIRED
    )
    public final String name;
    @WireField(
            tag = 4,
            adapter = "com.squareup.wire.ProtoAdapter#STRING",
            label = WireField.Label.REQUIRED
    )
    public final String tle;
    @WireField(
            tag = 5,
            adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
            label = WireField.Label.REQUIRED
    )
    public final Float magnitude;
    @WireField(
            tag = 6,
            adapter = "com.squareup.wire.ProtoAdapter#BOOL",
            label = WireField.Label.REQUIRED
    )
    public final Boolean is_visible;
    @WireField(
            tag = 7,
            adapter = "com.squareup.wire.ProtoAdapter#BOOL",
            label = WireField.Label.REQUIRED
    )
    public final Boolean is_ham;
    @WireField(
            tag = 8,
            adapter = "com.squareup.wire.ProtoAdapter#BOOL",
            label = WireField.Label.REQUIRED
    )
    public final Boolean is_iridium;
    /**
     * Tags 9 to 12 have no label, so they are optional and may be null in a built message. Readers
     * of uplink, downlink, max_magnitude and alternative_names must check for null.
     */
    @WireField(
            tag = 9,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String uplink;
    @WireField(
            tag = 10,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String downlink;
    @WireField(
            tag = 11,
            adapter = "com.squareup.wire.ProtoAdapter#FLOAT"
    )
    public final Float max_magnitude;
    @WireField(
            tag = 12,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String alternative_names;

    /**
     * Passes ByteString.EMPTY for unknown fields. Neither constructor checks the required fields;
     * that check is only in Builder.build.
     */
    public DrateRixMessage(Integer id, Integer category, String name, String tle, Float magnitude, Boolean is_visible, Boolean is_ham, Boolean is_iridium, String uplink, String downlink, Float max_magnitude, String alternative_names) {
        this(id, category, name, tle, magnitude, is_visible, is_ham, is_iridium, uplink, downlink, max_magnitude, alternative_names, ByteString.EMPTY);
    }

    public DrateRixMessage(Integer id, Integer category, String name, String tle, Float magnitude, Boolean is_visible, Boolean is_ham, Boolean is_iridium, String uplink, String downlink, Float max_magnitude, String alternative_names, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.id = id;
        this.category = category;
        this.name = name;
        this.tle = tle;
        this.magnitude = magnitude;
        this.is_visible = is_visible;
        this.is_ham = is_ham;
        this.is_iridium = is_iridium;
        this.uplink = uplink;
        this.downlink = downlink;
        this.max_magnitude = max_magnitude;
        this.alternative_names = alternative_names;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.id = this.id;
        builder.category = this.category;
        builder.name = this.name;
        builder.tle = this.tle;
        builder.magnitude = this.magnitude;
        builder.is_visible = this.is_visible;
        builder.is_ham = this.is_ham;
        builder.is_iridium = this.is_iridium;
        builder.uplink = this.uplink;
        builder.downlink = this.downlink;
        builder.max_magnitude = this.max_magnitude;
        builder.alternative_names = this.alternative_names;
        // Unknown fields are carried into the builder as well, so a decoded message that is
        // rebuilt still writes them back out.
        builder.addUnknownFields(this.unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        else if (!(other instanceof DrateRixMessage)) return false;
        else {
            DrateRixMessage o = (DrateRixMessage) other;
            // Required fields are compared with equals directly, and optional ones through
            // Internal.equals so that two nulls match. Float.equals compares bit patterns, so two
            // NaN magnitudes are equal while 0.0f and -0.0f are not.
            return !(!this.unknownFields().equals(o.unknownFields())
                    || !this.id.equals(o.id)
                    || !this.category.equals(o.category)
                    || !this.name.equals(o.name)
                    || !this.tle.equals(o.tle)
                    || !this.magnitude.equals(o.magnitude)
                    || !this.is_visible.equals(o.is_visible)
                    || !this.is_ham.equals(o.is_ham)
                    || !this.is_iridium.equals(o.is_iridium)
                    || !Internal.equals(this.uplink, o.uplink)
                    || !Internal.equals(this.downlink, o.downlink)
                    || !Internal.equals(this.max_magnitude, o.max_magnitude)
                    || !Internal.equals(this.alternative_names, o.alternative_names));
        }
    }

    @Override
    public int hashCode() {
        // Uses the cached value in the inherited hashCode field, where 0 means not computed yet.
        // Each step multiplies the running value by 37 and adds the next field's hash, and a null
        // optional field adds 0. Example: a running value of 3 followed by id 5 (Integer's hash is
        // its value) gives 3*37+5 = 116.
        int result = this.hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + this.id.hashCode();
            result = result * 37 + this.category.hashCode();
            result = result * 37 + this.name.hashCode();
            result = result * 37 + this.tle.hashCode();
            result = result * 37 + this.magnitude.hashCode();
            result = result * 37 + this.is_visible.hashCode();
            result = result * 37 + this.is_ham.hashCode();
            result = result * 37 + this.is_iridium.hashCode();
            result = result * 37 + (this.uplink != null ? this.uplink.hashCode() : 0);
            result = result * 37 + (this.downlink != null ? this.downlink.hashCode() : 0);
            result = result * 37 + (this.max_magnitude != null ? this.max_magnitude.hashCode() : 0);
            result = result * 37 + (this.alternative_names != null ? this.alternative_names.hashCode() : 0);
            this.hashCode = result;
        }

        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Required fields are always appended, so the text always starts with ", id=". The final
        // replace(0, 2, ...) turns that into a prefix: id 5 gives output beginning
        // "DrateRixMessage{id=5, category=".
        builder.append(", id=").append(this.id);
        builder.append(", category=").append(this.category);
        // String fields go through Internal.sanitize before being appended, while numbers and
        // booleans are appended as they are.
        builder.append(", name=").append(Internal.sanitize(this.name));
        builder.append(", tle=").append(Internal.sanitize(this.tle));
        builder.append(", magnitude=").append(this.magnitude);
        builder.append(", is_visible=").append(this.is_visible);
        builder.append(", is_ham=").append(this.is_ham);
        builder.append(", is_iridium=").append(this.is_iridium);
        // Optional fields are printed only when non-null, so a message with none of them set ends
        // right after is_iridium.
        if (this.uplink != null) builder.append(", uplink=").append(Internal.sanitize(this.uplink));
        if (this.downlink != null) builder.append(", downlink=").append(Internal.sanitize(this.downlink));
        if (this.max_magnitude != null) builder.append(", max_magnitude=").append(this.max_magnitude);
        if (this.alternative_names != null) builder.append(", alternative_names=").append(Internal.sanitize(this.alternative_names));

        return builder.replace(0, 2, "DrateRixMessage{").append('}').toString();
    }

    /**
     * All builder fields are public and start as null. The setters below only assign and return
     * this, so nothing is validated until build.
     */
    public static final class Builder extends Message.Builder<DrateRixMessage, Builder> {
        public Integer id;
        public Integer category;
        public String name;
        public String tle;
        public Float magnitude;
        public Boolean is_visible;
        public Boolean is_ham;
        public Boolean is_iridium;
        public String uplink;
        public String downlink;
        public Float max_magnitude;
        public String alternative_names;

        public Builder() {
        }

        public Builder id(Integer id) {
            this.id = id;
            return this;
        }

        public Builder category(Integer category) {
            this.category = category;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder tle(String tle) {
            this.tle = tle;
            return this;
        }

        public Builder magnitude(Float magnitude) {
            this.magnitude = magnitude;
            return this;
        }

        public Builder is_visible(Boolean is_visible) {
            this.is_visible = is_visible;
            return this;
        }

        public Builder is_ham(Boolean is_ham) {
            this.is_ham = is_ham;
            return this;
        }

        public Builder is_iridium(Boolean is_iridium) {
            this.is_iridium = is_iridium;
            return this;
        }

        public Builder uplink(String uplink) {
            this.uplink = uplink;
            return this;
        }

        public Builder downlink(String downlink) {
            this.downlink = downlink;
            return this;
        }

        public Builder max_magnitude(Float max_magnitude) {
            this.max_magnitude = max_magnitude;
            return this;
        }

        public Builder alternative_names(String alternative_names) {
            this.alternative_names = alternative_names;
            return this;
        }

        @Override
        public DrateRixMessage build() {
            // Tests all eight required fields at once. missingRequiredFields is given each value
            // paired with its name so the exception can report the ones that are still null.
            // Optional fields are passed on unchecked, whether null or not.
            if (this.id == null || this.category == null || this.name == null || this.tle == null || this.magnitude == null || this.is_visible == null || this.is_ham == null || this.is_iridium == null) {
                throw Internal.missingRequiredFields(this.id, "id", this.category, "category", this.name, "name", this.tle, "tle", this.magnitude, "magnitude", this.is_visible, "is_visible", this.is_ham, "is_ham", this.is_iridium, "is_iridium");
            }
            else {
                return new DrateRixMessage(this.id, this.category, this.name, this.tle, this.magnitude, this.is_visible, this.is_ham, this.is_iridium, this.uplink, this.downlink, this.max_magnitude, this.alternative_names, super.buildUnknownFields());
            }
        }
    }

    /**
     * LENGTH_DELIMITED is the wire type for a message, which is written as length-prefixed bytes
     * when nested. The last argument is the type URL for this message.
     */
    public static final class DrateRixMessageAdapter extends ProtoAdapter<DrateRixMessage> {
        public DrateRixMessageAdapter() {
            super(
                    FieldEncoding.LENGTH_DELIMITED,
                    DrateRixMessage.class,
                    "type.googleapis.com/com.drabemex.proto.DrateRixMessage"
            );
        }

        @Override
        public DrateRixMessage decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();

            long token = reader.beginMessage();

            // nextTag returns -1 when this message's bytes are used up. If the same tag appears
            // twice, the setter overwrites the earlier value, so the last occurrence wins.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: {
                        builder.id(ProtoAdapter.INT32.decode(reader));
                        break;
                    }
                    case 2: {
                        builder.category(ProtoAdapter.INT32.decode(reader));
                        break;
                    }
                    case 3: {
                        builder.name(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 4: {
                        builder.tle(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 5: {
                        builder.magnitude(ProtoAdapter.FLOAT.decode(reader));
                        break;
                    }
                    case 6: {
                        builder.is_visible(ProtoAdapter.BOOL.decode(reader));
                        break;
                    }
                    case 7: {
                        builder.is_ham(ProtoAdapter.BOOL.decode(reader));
                        break;
                    }
                    case 8: {
                        builder.is_iridium(ProtoAdapter.BOOL.decode(reader));
                        break;
                    }
                    case 9: {
                        builder.uplink(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 10: {
                        builder.downlink(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    case 11: {
                        builder.max_magnitude(ProtoAdapter.FLOAT.decode(reader));
                        break;
                    }
                    case 12: {
                        builder.alternative_names(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    default: {
                        // Tags above 12 or otherwise unknown are buffered by the reader instead of
                        // being discarded, and are gathered at endMessageAndGetUnknownFields.
                        reader.readUnknownField(tag);
                    }
                }
            }

            builder.addUnknownFields(reader.endMessageAndGetUnknownFields(token));
            // build applies the required-field check, so input missing any of tags 1 to 8 makes
            // decode throw instead of returning a partial message.
            return builder.build();
        }

        @Override
        public void encode(ProtoWriter writer, DrateRixMessage value) throws IOException {
            // Fields are written in ascending tag order from 1 to 12, and the unknown bytes come
            // last, after the declared fields.
            ProtoAdapter.INT32.encodeWithTag(writer, 1, value.id);
            ProtoAdapter.INT32.encodeWithTag(writer, 2, value.category);
            ProtoAdapter.STRING.encodeWithTag(writer, 3, value.name);
            ProtoAdapter.STRING.encodeWithTag(writer, 4, value.tle);
            ProtoAdapter.FLOAT.encodeWithTag(writer, 5, value.magnitude);
            ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.is_visible);
            ProtoAdapter.BOOL.encodeWithTag(writer, 7, value.is_ham);
            ProtoAdapter.BOOL.encodeWithTag(writer, 8, value.is_iridium);
            ProtoAdapter.STRING.encodeWithTag(writer, 9, value.uplink);
            ProtoAdapter.STRING.encodeWithTag(writer, 10, value.downlink);
            ProtoAdapter.FLOAT.encodeWithTag(writer, 11, value.max_magnitude);
            ProtoAdapter.STRING.encodeWithTag(writer, 12, value.alternative_names);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public int encodedSize(DrateRixMessage value) {
            // Must name the same adapter and tag for every field as encode does. A length prefix
            // for a nested message computed from a different total would not match the bytes
            // written.
            return ProtoAdapter.INT32.encodedSizeWithTag(1, value.id)
                    + ProtoAdapter.INT32.encodedSizeWithTag(2, value.category)
                    + ProtoAdapter.STRING.encodedSizeWithTag(3, value.name)
                    + ProtoAdapter.STRING.encodedSizeWithTag(4, value.tle)
                    + ProtoAdapter.FLOAT.encodedSizeWithTag(5, value.magnitude)
                    + ProtoAdapter.BOOL.encodedSizeWithTag(6, value.is_visible)
                    + ProtoAdapter.BOOL.encodedSizeWithTag(7, value.is_ham)
                    + ProtoAdapter.BOOL.encodedSizeWithTag(8, value.is_iridium)
                    + ProtoAdapter.STRING.encodedSizeWithTag(9, value.uplink)
                    + ProtoAdapter.STRING.encodedSizeWithTag(10, value.downlink)
                    + ProtoAdapter.FLOAT.encodedSizeWithTag(11, value.max_magnitude)
                    + ProtoAdapter.STRING.encodedSizeWithTag(12, value.alternative_names)
                    + value.unknownFields().size();
        }

        @Override
        public DrateRixMessage redact(DrateRixMessage value) {
            // No declared field is hidden or cleared here. Only unknown fields are removed, and
            // build runs the required-field check again on the copied values.
            Builder builder = value.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
