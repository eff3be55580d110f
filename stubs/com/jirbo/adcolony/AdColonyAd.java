// Stands in for the AdColony SDK's ad type, passed to its listeners.
package com.jirbo.adcolony;

public class AdColonyAd {
}
