// Stand-in for firebase-encoders (not served): where an object encoder writes its fields.
package com.google.firebase.encoders;

public interface ObjectEncoderContext {
}
