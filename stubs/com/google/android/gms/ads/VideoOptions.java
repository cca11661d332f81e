package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads (not served): only the members the app calls. Ads never fill.
public class VideoOptions {
    public static class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
