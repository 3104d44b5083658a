// Stand-in for one plug, a device on the plant network: answers the configurator's probes and
// takes its updates on UDP port 65402. It serves no web pages and never moves to a new address.
// Run: java stubs/PlugStandIn.java ADDRESS MAC1 MAC2 IP2   (ADDRESS, a loopback address, is IP 1)

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

public class PlugStandIn {
    static DatagramSocket own;
    static byte[] mac1, mac2;
    static boolean dhcp1, dhcp2;
    static byte[] ip1, netmask1, ip2, netmask2, gw, dns;
    static int seed = new Random().nextInt();

    public static void main (String[] args) throws Exception {
        System.setProperty ("java.net.preferIPv4Stack", "true");
        mac1 = mac (args[1]);
        mac2 = mac (args[2]);
        ip1 = InetAddress.getByName (args[0]).getAddress();
        netmask1 = new byte[] { (byte) 255, 0, 0, 0 };
        ip2 = InetAddress.getByName (args[3]).getAddress();
        netmask2 = new byte[] { (byte) 255, (byte) 255, (byte) 255, 0 };
        gw = new byte[] { 127, 0, 0, 1 };
        dns = new byte[] { 127, 0, 0, 1 };
        own = new DatagramSocket (new InetSocketAddress (args[0], 65402));
        // On Linux a socket bound to the broadcast address receives only broadcasts; with
        // SO_REUSEADDR every stand-in gets them.
        DatagramSocket bcast = new DatagramSocket (null);
        bcast.setReuseAddress (true);
        bcast.bind (new InetSocketAddress ("255.255.255.255", 65402));
        new Thread (() -> serve (bcast)).start();
        System.out.println ("plug " + args[0] + " seed " + seed);
        serve (own);
    }

    static byte[] mac (String txt) {
        byte[] b = new byte[6];
        for (int i=0; i<6; i++)
            b[i] = (byte) Integer.parseInt (txt.split (":")[i], 16);
        return b;
    }

    static String quad (byte[] b) {
        return (b[0] & 0xFF) + "." + (b[1] & 0xFF) + "." + (b[2] & 0xFF) + "." + (b[3] & 0xFF);
    }

    static void serve (DatagramSocket ds) {
        try {
            byte[] buf = new byte[1000];
            while (true) {
                DatagramPacket p = new DatagramPacket (buf, buf.length);
                ds.receive (p);
                ByteBuffer reply = answer (ByteBuffer.wrap (Arrays.copyOf (buf, p.getLength())));
                if (reply != null)
                    own.send (new DatagramPacket (reply.array(), reply.position(), p.getSocketAddress()));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the reply to a request, or null for a request it ignores.
     */
    static synchronized ByteBuffer answer (ByteBuffer req) {
        if (req.limit() < 14 || !"ipconfRequest".equals (new String (Arrays.copyOf (req.array(), 13)))) {
            System.out.println ("ignored: not an ipconfRequest");
            return null;
        }
        byte type = req.get (13);
        ByteBuffer r = ByteBuffer.allocate (62).put (req.array(), 0, 14);
        if (type == 2 || type == 4) {
            r.put ((byte) 1).putInt (1).put (gw).put (dns).put ((byte) 2);
            r.put (mac1).put ((byte) (dhcp1 ? 1 : 0)).put (ip1).put (netmask1);
            r.put (mac2).put ((byte) (dhcp2 ? 1 : 0)).put (ip2).put (netmask2);
            return r.putInt (seed);
        }
        if (type != 3 || req.limit() < 57) {
            System.out.println ("ignored: request type " + type);
            return null;
        }
        if (!Arrays.equals (mac1, Arrays.copyOfRange (req.array(), 14, 20)) || req.getInt (47) != seed) {
            System.out.println ("ignored: update for another MAC or seed");
            return null;
        }
        req.position (20);
        req.get (gw).get (dns).get();
        dhcp1 = req.get() != 0;
        req.get (ip1).get (netmask1);
        dhcp2 = req.get() != 0;
        req.get (ip2).get (netmask2);
        System.out.println ("took update: dhcp1 " + dhcp1 + " ip1 " + quad (ip1) + "/" + quad (netmask1)
            + ", dhcp2 " + dhcp2 + " ip2 " + quad (ip2) + "/" + quad (netmask2)
            + ", gateway " + quad (gw) + ", dns " + quad (dns));
        return r;
    }
}
