/*
 * Checks that showToastShort4OtherThread, called from a worker thread, posts its toast to the main
 * looper instead of showing it at once.
 */
package com.daltaro.yinchuan_customer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UIUtilsTest {

    @Test
    public void toastFromOtherThreadShowsOnMainLooper() throws InterruptedException {
        Thread worker = new Thread(() -> UIUtils.showToastShort4OtherThread("已保存"));
        worker.start();
        // After join the call has returned, yet no toast exists until the main looper is idled.
        worker.join();
        assertNull(ShadowToast.getLatestToast());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }
}
