// Stand-in for firebase-encoders-json (not served): the fallback for a type no encoder is
// registered for.
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class JsonDataEncoderBuilder {
    private JsonDataEncoderBuilder() {
    }

    public static void b(Object value, ObjectEncoderContext context) {
        throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    }
}
