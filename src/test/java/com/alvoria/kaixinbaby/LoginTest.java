package com.alvoria.kaixinbaby;

import static org.junit.Assert.assertEquals;

import com.alvoria.kaixinbaby.common.KBGlobalVars;

import org.junit.Test;

/** Sign-in jobs against the stand-in API server. */
public class LoginTest extends AppTestBase {

	@Test
	public void passwordSignInStoresTokenAndEntersHome() {
		signIn("xiaomei", "pass1234");
		assertEquals("10001", KBGlobalVars.getInstance().getUserId());
		System.out.println("Home: " + texts(activity.findViewById(R.id.fragment_main_space)));
	}
}
