// Stand-in for the IronSource mediation SDK (com.ironsource.sdk:mediationsdk): why an ad failed.
// Stand-in banners always load, so nothing builds one.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    public String getErrorMessage() {
        return null;
    }
}
