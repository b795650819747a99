/*
 * Stand-in for the phone operator's billing service that the trial version's purchase check asks.
 * The service itself is not rebuilt: this stand-in answers as an unpaid copy, always. A purchase
 * request is counted and refused; nothing here makes the copy paid.
 */
package billing;

public class Billing {

    /** How many purchases were asked for. */
    public static int requests;

    /** Asks to buy the full version; the stand-in refuses. */
    public static boolean purchase() {
        requests++;
        return false;
    }

    /** Whether the full version was bought: never, here. */
    public static boolean isPaid() {
        return false;
    }
}
