// Stand-in for Google Mobile Ads (not served here): com.google.android.gms.ads.RequestConfiguration.
// No real ads are requested here, so test device ids are taken and not used.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    private RequestConfiguration() {
    }

    public static final class Builder {
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
