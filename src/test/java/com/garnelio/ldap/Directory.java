/*
 * Starts a local in-memory LDAP server holding a small set of person entries, and points the app's
 * LDAP settings at it. Tests call `start` first and then `pointAt` with the returned server,
 * because `pointAt` reads the listening port from it.
 */
package com.garnelio.ldap;

import com.garnelio.connect.NvramJNI;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

/** A directory on this machine (UnboundID's in-memory server) with the entries the LDAP tests use. */
public final class Directory {

    public static final String BASE = "dc=example,dc=com";
    public static final String ADMIN = "cn=admin,dc=example,dc=com";

    private Directory() {
    }

    /** Bob 1001, Carol 1002 (mobile 5551002), Dave with no number; binding needs ADMIN / "secret". */
    public static InMemoryDirectoryServer start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // With no schema, the server accepts custom attributes such as CallerIDName and
        // AccountNumber without defining them.
        config.setSchema(null);
        config.addAdditionalBindCredentials(ADMIN, "secret");
        // Searches require a bound connection, so the app has to log in with ADMIN and "secret"
        // before it can find entries.
        config.setAuthenticationRequiredOperationTypes(com.unboundid.ldap.sdk.OperationType.SEARCH);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: " + BASE, "objectClass: domain", "dc: example");
        server.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
        server.add("dn: cn=Bob,ou=people," + BASE, "objectClass: person", "CallerIDName: Bob Stone", "AccountNumber: 1001");
        server.add("dn: cn=Carol,ou=people," + BASE, "objectClass: person", "CallerIDName: Carol (Sales)",
                "AccountNumber: 1002", "MobileNumber: 5551002");
        // Dave sits directly under BASE rather than under ou=people, and he has no number
        // attribute.
        server.add("dn: cn=Dave," + BASE, "objectClass: person", "CallerIDName: Dave");
        server.startListening();
        return server;
    }

    /** Points the app at the server through its nvram settings, plus the given key/value pairs; the rest at their defaults. */
    public static void pointAt(InMemoryDirectoryServer server, String... more) {
        for (int key = 8020; key <= 8039; key++) {
            // This unsets keys 8020 through 8039, so values from an earlier test do not carry
            // over.
            NvramJNI.nvramUnset(String.valueOf(key));
        }
        NvramJNI.nvramSet(LDAPManager.NVRAM_LDAP_SERVER_ADDRESS, "127.0.0.1");
        NvramJNI.nvramSet(LDAPManager.NVRAM_LDAP_PORT, String.valueOf(server.getListenPort()));
        NvramJNI.nvramSet(LDAPManager.NVRAM_LDAP_BASE, BASE);
        NvramJNI.nvramSet(LDAPManager.NVRAM_LDAP_USER, ADMIN);
        NvramJNI.nvramSet(LDAPManager.NVRAM_LDAP_PASSWD, "secret");
        // The extra arguments are read as key/value pairs. An odd count makes the last `more[i +
        // 1]` go out of bounds.
        for (int i = 0; i < more.length; i += 2) {
            NvramJNI.nvramSet(more[i], more[i + 1]);
        }
        // The LDAP manager rereads its configuration only after every value has been set, so this
        // call must stay last.
        LDAPManager.instance(RuntimeEnvironment.getApplication()).initFromNvram();
    }
}
