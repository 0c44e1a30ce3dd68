// Stand-in for the gateway host's log codes: each gives a log line with its parameters.
package com.esri.gw.logging;

import java.util.Arrays;

public enum GWLogCode {
    UNABLE_TO_CLEAR_CACHE,
    ENTITLEMENTS_SCHEDULER_CANNOT_BE_CONFIGURED,
    FAILED_TO_REGISTER_ACCOUNT_EXCEEDED_LICENSE,
    FAILED_TO_SIGN_IN_MEMBER_EXCEEDED_LICENSE,
    FAILED_TO_APPLY_SCHEDULED_ENTITLEMENTS,
    ENTITLEMENTS_EFFECTIVE_WERE_SUCCESSFULLY_APPLIED;

    public String params(Object... params) {
        return name() + ' ' + Arrays.toString(params);
    }
}
