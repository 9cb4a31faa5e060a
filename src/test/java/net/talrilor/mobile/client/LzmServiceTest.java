/*
 * Checks that LzmService holds its Wi-Fi lock from creation until destroy, reading the
 * package-visible wifiLock field directly.
 */
package net.talrilor.mobile.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LzmServiceTest {

	@Test
	public void wifiLockIsHeldWhileServiceRuns() {
		ServiceController<LzmService> controller = Robolectric.buildService(LzmService.class).create();
		LzmService service = controller.get();
		assertTrue(service.wifiLock.isHeld());

		// Destroy alone, with no start command, must release the lock.
		controller.destroy();

		assertFalse(service.wifiLock.isHeld());
	}
}
