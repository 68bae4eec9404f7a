// Stand-in for the ad service's set-up: it keeps the configuration it is given and serves no ad.
package net.calteno;

import android.content.Context;

public class AdSdk {
    private static Config config;

    public static void init(Context context, Config config) {
        AdSdk.config = config;
    }

    public static class Config {
        private final String channel;
        private final Class<?> launchActivity;

        private Config(Builder builder) {
            channel = builder.channel;
            launchActivity = builder.launchActivity;
        }

        public static class Builder {
            private String channel;
            private Class<?> launchActivity;

            public Builder setChannel(String channel) {
                this.channel = channel;
                return this;
            }

            public Builder setLaunchActivity(Class<?> launchActivity) {
                this.launchActivity = launchActivity;
                return this;
            }

            public Config build() {
                return new Config(this);
            }
        }
    }
}
