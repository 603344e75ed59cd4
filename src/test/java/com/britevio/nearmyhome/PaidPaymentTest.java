package com.britevio.nearmyhome;

import static org.junit.Assert.assertEquals;

import com.alipay.sdk.app.PayTask;
import com.britevio.nearmyhome.activity.AlipayActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** When the payment service answers paid, the app reports it and the order moves to state 2. */
@Config(shadows = PaidPaymentTest.PaidPayTask.class, instrumentedPackages = "com.alipay.sdk")
public class PaidPaymentTest extends AppTest {

    /** The payment service answering paid, which only a test can arrange. */
    @Implements(PayTask.class)
    public static class PaidPayTask {
        @Implementation
        protected String pay(String orderInfo, boolean showLoading) {
            return "resultStatus={9000};memo={};result={}";
        }
    }

    @Test
    public void paidOrderMovesToState2() throws Exception {
        String shop = OrderJobsTest.seller("s" + System.nanoTime(), 5, 50, 60)[0];
        String buyer = OrderJobsTest.buyer();
        login(buyer, OrderJobsTest.PASS);
        OrderJobsTest.addToCart(shop);
        AlipayActivity pay = OrderJobsTest.checkOutOnline("60.0元");
        click(pay, R.id.pay);
        OrderJobsTest.waitForClose(pay, "支付成功");
        assertEquals(2, OrderJobsTest.orders(buyer, 1).getJSONObject(0).getInt("state"));
    }
}
