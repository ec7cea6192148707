/*
 * Copies each value set on the Builder into public final fields at build(), where a test reads
 * them.
 */
package com.helpshift.support;

/**
 * Stand-in for the Helpshift support SDK's settings for one FAQ screen; the service has its own
 * server. It keeps what it is handed.
 */
public class ApiConfig {
    public final boolean requireEmail;
    public final Support.EnableContactUs enableContactUs;
    public final boolean showConversationResolutionQuestion;
    public final Metadata customMetadata;

    private ApiConfig(Builder builder) {
        requireEmail = builder.requireEmail;
        enableContactUs = builder.enableContactUs;
        showConversationResolutionQuestion = builder.showConversationResolutionQuestion;
        customMetadata = builder.customMetadata;
    }

    public static class Builder {
        private boolean requireEmail;
        private Support.EnableContactUs enableContactUs;
        private boolean showConversationResolutionQuestion;
        private Metadata customMetadata;

        public Builder setRequireEmail(boolean requireEmail) {
            this.requireEmail = requireEmail;
            return this;
        }

        public Builder setEnableContactUs(Support.EnableContactUs enableContactUs) {
            this.enableContactUs = enableContactUs;
            return this;
        }

        public Builder setShowConversationResolutionQuestion(boolean show) {
            this.showConversationResolutionQuestion = show;
            return this;
        }

        public Builder setCustomMetadata(Metadata metadata) {
            this.customMetadata = metadata;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(this);
        }
    }
}
