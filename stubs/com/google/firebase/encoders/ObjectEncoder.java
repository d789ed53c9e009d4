// Stand-in for firebase-encoders (not served): encodes one object into an object context.
package com.google.firebase.encoders;

public interface ObjectEncoder<T> extends Encoder<T, ObjectEncoderContext> {
}
