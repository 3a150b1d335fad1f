// Stand-in for the unserved Cloud Firestore library: a sentinel write value that increments a stored number.
package com.google.firebase.firestore;

public final class FieldValue {
    final long amount;

    private FieldValue(long amount) {
        this.amount = amount;
    }

    public static FieldValue increment(long n) {
        return new FieldValue(n);
    }
}
