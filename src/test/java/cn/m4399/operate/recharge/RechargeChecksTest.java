/*
 * Runs each refusal through the base class's recharge and awaitResult on one activity. The player
 * signs in only after the first check, so code 7 is seen before any other check applies.
 * openPayPage leaves a recharge running, which is why the next recharge is refused. Destroying
 * that page through its controller then ends the running recharge.
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testsupport.RechargeTestBase;
import testsupport.Sdk;

/**
 * The checks of a recharge before anything is paid: no player signed in (7), money out of range,
 * a mark too long or with characters the server refuses, and a second recharge while one runs
 * (5); a recharge that passes them opens the pay page, and closing it cancels the recharge (1).
 */
public class RechargeChecksTest extends RechargeTestBase {
    @Test
    public void badRechargesAreAnsweredWithTheirCodes() throws Exception {
        activity = Sdk.start();
        recharge(10, "m1");
        assertEquals("false 7", awaitResult());

        login("alice");
        recharge(0, "m1");
        assertEquals("false 5", awaitResult());
        // A mark of 34 characters is refused as too long.
        recharge(10, "0123456789012345678901234567890123");
        assertEquals("false 5", awaitResult());
        // The space is the character refused here.
        recharge(10, "a b");
        assertEquals("false 5", awaitResult());

        openPayPage(10, "m1");
        recharge(10, "m2");
        assertEquals("false 5", awaitResult());
        // Taking the pay page through pause, stop and destroy closes it as if the player left,
        // which cancels the running recharge with 1.
        pageController.pause().stop().destroy();
        assertEquals("false 1", awaitResult());
    }
}
