// Stand-in for the Alipay SDK's PayTask, a payment service that is not rebuilt here: every pay
// answers that the order was not paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        return "unpaid";
    }
}
