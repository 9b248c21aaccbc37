/*
 * Tests the Java up-calls the native engine makes for name lookups and network state. startDns
 * runs a small UDP DNS server on loopback that answers from the zone list and points dnsjava's
 * default resolver at it, so parseNAPTR and parseSRV, called through reflection by ask, read
 * records the test chose; stopDns closes the socket, which ends the server thread. The second test
 * checks address lookup and then the reachability line told to the engine after a connectivity
 * broadcast.
 */
package com.garnelio.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.garnelio.AppRun;
import com.garnelio.AppTestRunner;
import com.garnelio.HomeActivity;
import com.garnelio.host.Engine;
import com.garnelio.host.Hosts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The engine's network questions: DNS lookups answered by a DNS server on this machine, IPv6, reachability. */
@RunWith(AppTestRunner.class)
public class DnsTest {

    /**
     * Records the server answers from; filled before startDns is called.
     */
    private final List<Record> zone = new ArrayList<>();
    private DatagramSocket dns;

    @After
    public void stopDns() {
        if (dns != null) {
            dns.close();
        }
    }

    /** A DNS server on this machine answering from {@link #zone}; dnsjava is pointed at it. */
    private void startDns() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the resolver.
        dns = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // One buffer serves every query; the copy below keeps only the bytes received this
            // time.
            byte[] buffer = new byte[512];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    dns.receive(packet);
                    Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                    Record question = query.getQuestion();
                    // The reply carries the query's id so the resolver can match it to its
                    // question.
                    Message answer = new Message(query.getHeader().getID());
                    answer.getHeader().setFlag(Flags.QR);
                    answer.getHeader().setFlag(Flags.AA);
                    answer.addRecord(question, Section.QUESTION);
                    // NXDOMAIN unless some record has the asked name; a known name without the
                    // asked type gives NOERROR with an empty answer.
                    answer.getHeader().setRcode(Rcode.NXDOMAIN);
                    for (Record record : zone) {
                        if (record.getName().equals(question.getName())) {
                            answer.getHeader().setRcode(Rcode.NOERROR);
                            if (record.getType() == question.getType()) {
                                answer.addRecord(record, Section.ANSWER);
                            }
                        }
                    }
                    byte[] wire = answer.toWire();
                    dns.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
                }
            } catch (Exception e) {
                // closed
            }
        });
        // A daemon thread, so a server blocked in receive never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
        // The resolver config and the default Lookup are then rebuilt, so lookups after this go to
        // this server.
        System.setProperty("dns.server", "127.0.0.1:" + dns.getLocalPort());
        ResolverConfig.refresh();
        org.xbill.DNS.Lookup.refreshDefault();
    }

    /** The engine's up-call, made as the native side makes it. */
    private static String ask(String method, Object... args) throws Exception {
        // The parameter types follow the argument count: two mean (String, int), one means
        // (String), none an empty list; ask("parseAddrInfo", "localhost", 3000) thus looks up
        // parseAddrInfo(String, int).
        Class<?>[] types = args.length == 2 ? new Class<?>[]{String.class, int.class} : args.length == 1
                ? new Class<?>[]{String.class} : new Class<?>[0];
        Method upCall = PhoneJNI.class.getDeclaredMethod(method, types);
        // setAccessible lets the call go through even if the method is not public.
        upCall.setAccessible(true);
        return (String) upCall.invoke(PhoneJNI.instance(), args);
    }

    private static List<String> sorted(String records) {
        // Records come joined by ";"; sorting makes the check independent of their order.
        List<String> list = new ArrayList<>(Arrays.asList(records.split(";")));
        Collections.sort(list);
        return list;
    }

    @Test
    public void naptrAndSrvQuestionsAreAnsweredFromTheNetworksDnsServer() throws Exception {
        Name domain = Name.fromString("pbx.lan.");
        Name udp = Name.fromString("_sip._udp.pbx.lan.");
        // Two NAPTR records for pbx.lan: order 10 pointing to the UDP service and order 20 to TCP,
        // both with preference 50.
        zone.add(new NAPTRRecord(domain, DClass.IN, 60, 10, 50, "s", "SIP+D2U", "", udp));
        zone.add(new NAPTRRecord(domain, DClass.IN, 60, 20, 50, "s", "SIP+D2T", "", Name.fromString("_sip._tcp.pbx.lan.")));
        // SRV fields run priority, weight, port: sip1 has priority 10, weight 60, port 5060,
        // reported as weight=60&pref=10&port=5060.
        zone.add(new SRVRecord(udp, DClass.IN, 60, 10, 60, 5060, Name.fromString("sip1.pbx.lan.")));
        zone.add(new SRVRecord(udp, DClass.IN, 60, 20, 40, 5062, Name.fromString("sip2.pbx.lan.")));
        startDns();
        Hosts.contacts();
        AppRun.home();

        assertEquals(Arrays.asList("host=_sip._tcp.pbx.lan.&service=SIP+D2T&order=20&pref=50",
                "host=_sip._udp.pbx.lan.&service=SIP+D2U&order=10&pref=50"), sorted(ask("parseNAPTR", "pbx.lan")));
        assertEquals(Arrays.asList("host=sip1.pbx.lan.&weight=60&pref=10&port=5060",
                "host=sip2.pbx.lan.&weight=40&pref=20&port=5062"), sorted(ask("parseSRV", "_sip._udp.pbx.lan")));
        // a name the server does not know, and a type the name has not
        assertEquals("", ask("parseSRV", "_sip._tcp.other.lan"));
        assertEquals("", ask("parseNAPTR", "_sip._udp.pbx.lan"));
    }

    @Test
    public void addressesAndReachabilityAreTold() throws Exception {
        Hosts.contacts();
        HomeActivity home = AppRun.home().get();
        String addresses = ask("parseAddrInfo", "localhost", 3000);
        assertTrue(addresses, addresses.contains("AF_INET4=127.0.0.1;"));
        assertTrue(addresses, addresses.matches("(AF_INET[46]=[0-9a-f.:]+;)+"));
        // this machine has no wlan or rmnet interface, and loopback is never listed
        assertTrue(ask("guiCallBackINET6Address").matches("((WLAN|RMNET)=[0-9a-f:]+;)*"));

        // Reads and drops what the engine has been told so far, so the check below sees only what
        // the broadcast caused.
        Engine.told();
        // With no active network, the connectivity broadcast must tell the engine
        // setNetworkReachable 0 and nothing else.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.idle(100);
        assertEquals("setNetworkReachable 0\n", Engine.told());
    }
}
