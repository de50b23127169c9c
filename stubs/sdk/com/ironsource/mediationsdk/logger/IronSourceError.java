// Stand-in for the IronSource mediation SDK (com.ironsource.sdk:mediationsdk): why an ad failed.
// Stand-in banners always load, so only a test builds one.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    private final String errorMessage;

    public IronSourceError(int errorCode, String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
