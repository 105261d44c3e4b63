/*
 * Checks the EapConf lifecycle and its two text exports: Create succeeds only once until Destroy,
 * the user export is empty before anything is set, and the AKA settings and data come out as an
 * "[aka]" section of key=value lines, with booleans written as 1 or 0.
 */
package com.dallenia.EapConf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class EapConfTest
{
	@Test
	public void exportHoldsWhatWasSet()
	{
		EapConf eapConf = new EapConf();
		assertTrue(eapConf.Create());
		assertFalse(eapConf.Create());
		assertEquals(0, eapConf.ExportEapUser().length);

		// Traced against the expected export, the six arguments fill fast_reauth,
		// max_reauth_count, pseudonym, result_indication, checkcodes and aka_prime_downgrade in
		// that order: true→1, 0, false→0, true→1, true→1, false→0.
		assertTrue(eapConf.SetAkaConf(true, 0, false, true, true, false));
		assertTrue(eapConf.SetAkaData("@example.test", ""));
		String conf = new String(eapConf.ExportEapConf(), StandardCharsets.UTF_8);
		String user = new String(eapConf.ExportEapUser(), StandardCharsets.UTF_8);
		eapConf.Destroy();

		assertEquals("[aka]\nfast_reauth=1\nmax_reauth_count=0\npseudonym=0\nresult_indication=1\n"
				+ "checkcodes=1\naka_prime_downgrade=0\n", conf);
		assertEquals("[aka]\nrealm=@example.test\nchv=\n", user);
		assertTrue(eapConf.Create());
		eapConf.Destroy();
	}
}
