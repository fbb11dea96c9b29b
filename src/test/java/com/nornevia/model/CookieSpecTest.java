/*
 * Checks that a Set-Cookie header line splits into its title and value, and that the cookie inside
 * that value gives its key and value with the options after the semicolon dropped.
 */
package com.nornevia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The header and cookie parsing that LoginTask reads the portal session with. */
public class CookieSpecTest {
	@Test
	public void headerSplitsAtTheColonAndCookieAtEqualsBeforeItsOptions() {
		TitleValue header = new TitleValue("Set-Cookie: trubb_trportal=42-9f3a; path=/; HttpOnly");
		assertEquals("Set-Cookie", header.getTitle());
		KeyValueSpec cookie = new KeyValueSpec(header.getValue());
		assertEquals("trubb_trportal", cookie.getKey());
		assertEquals("42-9f3a", cookie.getValue());
	}

	@Test
	public void cookieWithoutValueHasNone() {
		// A bare name followed by options and a name with nothing after the equals sign must both
		// give a null value, not an empty string.
		assertNull(new KeyValueSpec("trubb_trportal; expires=Thu, 01 Jan 1970 00:00:00 GMT").getValue());
		assertNull(new KeyValueSpec("trubb_trportal=").getValue());
	}
}
