/*
 * Checks DigestAuthenticateUtil and InputStreamCacher directly, with no server involved. It covers
 * the Authorization header built for a Digest challenge, the challenges the util turns down with
 * null, and a cached body that can be read from its start more than once.
 */
package com.garnelio.settings.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnelio.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Scanner;

/** The rules provisioning rests on: the Digest answer and the fetched body kept for two reads. */
@RunWith(AppTestRunner.class)
public class ProvisionRulesTest {

    private static final String CHALLENGE = "Digest realm=\"testrealm@host.com\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\"";

    @Test
    public void digestAnswersAKnownChallenge() {
        String header = DigestAuthenticateUtil.getDigestNamePair(CHALLENGE + ", opaque=\"5ccc\"",
                "/dir/index.html", "Mufasa", "Circle Of Life").getValue();
        assertTrue(header.startsWith("Digest username=\"Mufasa\", realm=\"testrealm@host.com\""));
        assertTrue(header.contains("uri=\"/dir/index.html\""));
        // Without qop no client nonce enters the hash, so this fixed challenge, URI, user and
        // password give this one response value.
        assertTrue(header.contains("response=\"670fd8c2df070c60b045671b8b24ff02\""));
        assertTrue(header.contains("opaque=\"5ccc\""));

        String withQop = DigestAuthenticateUtil.getDigestNamePair(CHALLENGE + ", qop=\"auth,auth-int\"",
                "/dir/index.html", "Mufasa", "Circle Of Life").getValue();
        // With qop offering both auth and auth-int, the answer picks auth with count 00000001 and
        // a client nonce. The nonce varies, so only the text before it is checked.
        assertTrue(withQop.contains("qop=auth, nc=00000001, cnonce=\""));
        // Null comes back when qop offers only auth-int, when the challenge has no nonce, and when
        // the user name is empty.
        assertNull(DigestAuthenticateUtil.getDigestNamePair(CHALLENGE + ", qop=\"auth-int\"", "/", "Mufasa", "x"));
        assertNull(DigestAuthenticateUtil.getDigestNamePair("Digest realm=\"r\"", "/", "Mufasa", "x"));
        assertNull(DigestAuthenticateUtil.getDigestNamePair(CHALLENGE, "/", "", "x"));
    }

    @Test
    public void fetchedBodyIsReadTwiceFromItsStart() throws Exception {
        InputStreamCacher cacher = new InputStreamCacher(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream("P270=Office\nP47=sip.example\n".getBytes("UTF-8")));
        assertEquals("P270=Office", firstLine(cacher.getInputStream()));
        // A second getInputStream starts again at the first line.
        assertEquals("P270=Office", firstLine(cacher.getInputStream()));
    }

    private static String firstLine(InputStream in) {
        // The Scanner reads the stream as UTF-8, the charset the body was encoded in.
        return new Scanner(in, "UTF-8").nextLine();
    }
}
