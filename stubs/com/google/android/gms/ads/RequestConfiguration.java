package com.google.android.gms.ads;

import java.util.List;

// Stand-in for Google Mobile Ads (not served): only the members the app calls. Ads never fill.
public class RequestConfiguration {
    public static class Builder {
        public Builder setTestDeviceIds(List<String> ids) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
