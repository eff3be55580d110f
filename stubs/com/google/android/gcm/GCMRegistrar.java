// Stands in for the GCM client library's GCMRegistrar: registering needs no network here; the
// app gets a generated registration id through the same broadcast GCM would send.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    public static void register(Context context, String... senderIds) {
        context.sendBroadcast(new Intent(REGISTRATION).setPackage(context.getPackageName())
                .addCategory(context.getPackageName())
                .putExtra("registration_id", UUID.randomUUID().toString()));
    }
}
