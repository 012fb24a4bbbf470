package com.dravato.face.pay.alipay;

import java.util.Map;

/**
 * The result map of Alipay's PayTask.payV2; the app reads resultStatus ("9000" = paid).
 */
public class PayResult {
    private final String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        String value = rawResult.get("resultStatus");
        resultStatus = value == null ? "" : value;
    }

    /** The status code; "" when the map has none. */
    public String getResultStatus() {
        return resultStatus;
    }
}
