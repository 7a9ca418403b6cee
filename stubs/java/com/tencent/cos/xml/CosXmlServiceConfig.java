/*
 * Stand-in for the Tencent COS SDK (com.tencent.cos.xml): a small working replacement holding only
 * the members this app calls, not the vendor's code. Uploads are copied into a local folder.
 */
package com.tencent.cos.xml;

/**
 * Service settings. The stand-in keeps them but stores files locally whatever they say.
 */
public class CosXmlServiceConfig {

    private final String region;
    private final boolean isHttps;

    private CosXmlServiceConfig(Builder builder) {
        this.region = builder.region;
        this.isHttps = builder.isHttps;
    }

    public static class Builder {
        private String region;
        private boolean isHttps;

        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        public Builder isHttps(boolean isHttps) {
            this.isHttps = isHttps;
            return this;
        }

        public CosXmlServiceConfig builder() {
            return new CosXmlServiceConfig(this);
        }
    }
}
