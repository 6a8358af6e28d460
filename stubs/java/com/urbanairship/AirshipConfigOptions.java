// Stand-in for the Urban Airship SDK (the real SDK is not available here): see the class comment.
package com.urbanairship;

/**
 * Stand-in for Urban Airship's configuration options: the app key and secret of each mode, the
 * mode, the GCM sender, the default notification icon and the log levels.
 */
public class AirshipConfigOptions
{
    /**
     * This stub holds only these nine options, while Urban Airship's real AirshipConfigOptions has
     * more, such as its analytics settings and server URLs.
     */
    public final String developmentAppKey;
    public final String developmentAppSecret;
    public final String productionAppKey;
    public final String productionAppSecret;
    public final boolean inProduction;
    public final String gcmSender;
    public final int notificationIcon;
    public final int developmentLogLevel;
    public final int productionLogLevel;

    private AirshipConfigOptions(Builder builder)
    {
        developmentAppKey = builder.developmentAppKey;
        developmentAppSecret = builder.developmentAppSecret;
        productionAppKey = builder.productionAppKey;
        productionAppSecret = builder.productionAppSecret;
        inProduction = builder.inProduction;
        gcmSender = builder.gcmSender;
        notificationIcon = builder.notificationIcon;
        developmentLogLevel = builder.developmentLogLevel;
        productionLogLevel = builder.productionLogLevel;
    }

    public String getAppKey()
    {
        return inProduction ? productionAppKey : developmentAppKey;
    }

    public String getAppSecret()
    {
        return inProduction ? productionAppSecret : developmentAppSecret;
    }

    public int getLoggerLevel()
    {
        return inProduction ? productionLogLevel : developmentLogLevel;
    }

    // The options can take off only with a key and a secret for the mode in use.
    public boolean isValid()
    {
        return getAppKey() != null && !getAppKey().isEmpty() && getAppSecret() != null && !getAppSecret().isEmpty();
    }

    public static class Builder
    {
        private String developmentAppKey;
        private String developmentAppSecret;
        private String productionAppKey;
        private String productionAppSecret;
        private boolean inProduction;
        private String gcmSender;
        private int notificationIcon;
        private int developmentLogLevel = android.util.Log.DEBUG;
        private int productionLogLevel = android.util.Log.ERROR;

        public Builder setDevelopmentAppKey(String key)
        {
            developmentAppKey = key;
            return this;
        }

        public Builder setDevelopmentAppSecret(String secret)
        {
            developmentAppSecret = secret;
            return this;
        }

        public Builder setProductionAppKey(String key)
        {
            productionAppKey = key;
            return this;
        }

        public Builder setProductionAppSecret(String secret)
        {
            productionAppSecret = secret;
            return this;
        }

        public Builder setInProduction(boolean inProduction)
        {
            this.inProduction = inProduction;
            return this;
        }

        public Builder setGcmSender(String sender)
        {
            gcmSender = sender;
            return this;
        }

        public Builder setNotificationIcon(int icon)
        {
            notificationIcon = icon;
            return this;
        }

        public Builder setDevelopmentLogLevel(int level)
        {
            developmentLogLevel = level;
            return this;
        }

        public Builder setProductionLogLevel(int level)
        {
            productionLogLevel = level;
            return this;
        }

        public AirshipConfigOptions build()
        {
            return new AirshipConfigOptions(this);
        }
    }
}
