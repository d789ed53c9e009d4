/*
 * ObjectEncoder shared through INSTANCE that hands the object and its encoder context to
 * JsonDataEncoderBuilder.b.
 */
package app.json.encode;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

public final class UnsupportedObjectEncoder implements ObjectEncoder {

    public static final UnsupportedObjectEncoder INSTANCE = new UnsupportedObjectEncoder();

    private UnsupportedObjectEncoder() {
    }

    @Override // com.google.firebase.encoders.ObjectEncoder
    public final void encode(Object obj, Object obj2) {
        JsonDataEncoderBuilder.b(obj, (ObjectEncoderContext) obj2);
        // If that call returns, throw null raises NullPointerException, so encode never completes
        // normally.
        throw null;
    }
}
