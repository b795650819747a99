import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 6: buying in the trial asks the billing service, which answers unpaid; the locked parts stay locked. */
public class TrialUnlockTest extends GameHarness {

    static int itemState(int item) {
        return ((short[]) get("stateFlags"))[1827 + 4 * item + 2];
    }

    /** Job 6: "Buy" (item 16) calls GameMidlet.requestUnlock; nothing passes the check. */
    @Test
    public void buyAsksTheBillingServiceAndTheTrialStaysLocked() throws Exception {
        int requests = billing.Billing.requests;
        select(16);
        assertEquals(requests + 1, billing.Billing.requests);
        assertFalse(is("unlocked"));
        // The buy item stays listed and enabled, Extras (item 30) stays disabled: down from the
        // challenge (item 28, label "Challenge (trial)", string 23) skips it.
        assertEquals(0, topMenu());
        assertEquals(0, itemState(16));
        assertEquals(1, itemState(30));
        assertEquals(23, ((short[]) get("stateFlags"))[1827 + 4 * 28 + 3]);
        press(DOWN);
        assertEquals(28, selectedItemId());
        press(DOWN);
        assertEquals(3, selectedItemId());
    }
}
