package com.zallavio.wordsinapic.util;

/** Test-only switch of the billing stand-in: paid on, or back to unpaid with nothing owned. */
public final class PaidBilling {
    public static void set(boolean paid) {
        IabHelper.paid = paid;
        IabHelper.owned.clear();
    }
}
