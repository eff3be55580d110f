// Stands in for AdMob's legacy com.google.ads.mediation.MediationAdRequest: the adapters only pass it on.
package com.google.ads.mediation;

public class MediationAdRequest {
}
