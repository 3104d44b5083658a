/*
 * Finds remote agents over UDP port 65402 and sends them configuration updates. buildList picks
 * local bind addresses and targets from ipType: 0 broadcasts from every local IPv4 address, 1
 * sends to one address, and 2 sends to hosts .1 to .254 of a /24. It sends a 14-byte request on
 * each socket, waits two seconds, then drains the replies and parses each one into an Agent added
 * to agentList. sendUpdate follows the same send, wait and drain order with a 57-byte request from
 * buildUpdateReq, sealed by adler16Sum; its replies are only logged.
 */
package ipconfig;

import IvUtil.Ip;
import IvUtil.Mac;

import Util.Butil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds agentList across calls; since Agent is a non-static inner class, agents can only be
 * created through a Probe instance.
 */
public class Probe {
    // an "agent" is the remote IV client
    public class Agent {
        /**
         * Interface count from reply byte 27. The getters show "(none)" for interfaces beyond it,
         * or not filled because the reply was too short for them.
         */
        int numIf;
        /**
         * True when reply byte 14 is non-zero.
         */
        public boolean isPlug;
        /**
         * Read by Butil.readInt from reply bytes 15 to 18.
         */
        public int version;
        public Mac mac1, mac2;
        public boolean dhcp1;
        public Ip ip1, netmask1;
        public boolean dhcp2;
        public Ip ip2, netmask2;
        public Ip gw, dns;
        /**
         * Read from the four bytes after the last declared interface entry, and only if the reply
         * is long enough for them.
         */
        public int seed;

        /**
         * The first-interface getters need numIf of at least 1 and a non-null field, which
         * buildList sets only for replies of 43 bytes or more.
         */
        public String getMac1 () {
            if (numIf < 1 || mac1 == null)
                return "(none)";
            return mac1.toString();
        }
        /**
         * The second-interface getters need numIf of at least 2 and a reply of 58 bytes or more.
         */
        public String getMac2 () {
            if (numIf < 2 || mac2 == null)
                return "(none)";
            return mac2.toString();
        }
        public String getIp1 () {
            if (numIf < 1 || ip1 == null)
                return "(none)";
            return ip1.toString();
        }
        public String getIp2 () {
            if (numIf < 2 || ip2 == null)
                return "(none)";
            return ip2.toString();
        }
        public String getNetmask1 () {
            if (numIf < 1 || netmask1 == null)
                return "(none)";
            return netmask1.toString();
        }
        public String getNetmask2 () {
            if (numIf < 2 || netmask2 == null)
                return "(none)";
            return netmask2.toString();
        }
        /**
         * No guard here, because buildList sets gw (bytes 19 to 22) and dns (bytes 23 to 26) for
         * every reply it parses.
         */
        public String getGw () {
            return gw.toString();
        }
        public String getDns () {
            return dns.toString();
        }
    }

    /**
     * buildList only appends to this list, so repeated calls on one Probe keep earlier results.
     */
    public List<Agent> agentList = new ArrayList<Agent>();
    int ipType = 0;
    String ipBase;

    /**
     * ipBase is the target address text in mode 1, or any address of the /24 to sweep in mode 2;
     * mode 0 ignores it.
     */
    public Probe (int ipType, String ipBase) {
        this.ipType = ipType;
        this.ipBase = ipBase;
    }

    public void buildList () {
        List<DatagramSocket> dsList = new ArrayList<DatagramSocket>();
        try {
            List<InetAddress> bindAddr = null;
            List<InetAddress> probeAddr = null;
            // Request type byte: 4 for unicast and sweep modes, replaced by 2 for broadcast.
            int reqType = 4;

            switch (ipType) {
                case 0:
                    bindAddr = findAllBindAddr();
                    probeAddr = new ArrayList<InetAddress>();
                    probeAddr.add(InetAddress.getByName("255.255.255.255"));
                    reqType = 2;
                    break;
                case 1:
                    bindAddr = new ArrayList<InetAddress>();
                    // The wildcard bind lets the OS choose the outgoing interface for a single
                    // unicast target.
                    bindAddr.add(InetAddress.getByName("0.0.0.0"));
                    probeAddr = new ArrayList<InetAddress>();
                    probeAddr.add(InetAddress.getByName(ipBase));
                    break;
                case 2:
                    bindAddr = new ArrayList<InetAddress>();
                    bindAddr.add(InetAddress.getByName("0.0.0.0"));
                    probeAddr = findAddressesInSubnet (Ip.createIp(ipBase));
                    break;
            }

            for (InetAddress bindIp : bindAddr) {
                // Port 0 asks the OS for a free ephemeral port, and replies come back to that
                // socket.
                DatagramSocket ds = new DatagramSocket (0, bindIp);
                dsList.add(ds);
            }


            for (DatagramSocket ds : dsList) {
                byte[] buf = new byte[1000];
                // buildReq writes type 2 at byte 13, and the next step overwrites it with reqType;
                // the length stays 14.
                int len = buildReq(buf);
                // hacky way to override original buildReq..
                buf[13] = (byte) reqType;
                ds.setBroadcast(true);
                for (InetAddress addr: probeAddr) {
                    InetSocketAddress adrs = new InetSocketAddress (addr, 65402);
                    DatagramPacket p = new DatagramPacket (buf, len, adrs);
                    ds.send(p);
                    // Paces the sends 5 ms apart; in sweep mode, 254 targets take about 1.3 s per
                    // socket.
                    Thread.sleep(5);
                }
            }



            // Replies wait in each socket's receive buffer during this pause, because nothing
            // reads them until it ends.
            Thread.sleep(2000);

            // now read responses
            for (DatagramSocket ds : dsList) {
                byte[] buf = new byte[1000];

                // With a 1 ms timeout, the loop ends at the first 1 ms with no queued datagram,
                // and SocketTimeoutException is the normal way out.
                ds.setSoTimeout(1);
                Map<Mac, Agent> mac2agent = new HashMap<Mac, Agent>();
                try {
                    while (true) {
                        DatagramPacket rp = new DatagramPacket (buf, buf.length);
                        ds.receive(rp);
                        String ipTxt = rp.getAddress().getHostAddress();
                        System.out.println ("probe response from agent at " + ipTxt);
                        Agent agent = new Agent();
                        // Reply layout: byte 14 plug flag, 15 to 18 version, 19 to 22 gateway, 23
                        // to 26 DNS, 27 interface count, then 15-byte entries from byte 28 (6 MAC,
                        // 1 DHCP flag, 4 IP, 4 netmask).
                        agent.isPlug = buf[14] != 0;
                        agent.version = Butil.readInt(buf, 15);
                        agent.gw = new Ip (Arrays.copyOfRange (buf, 19, 23));
                        agent.dns = new Ip (Arrays.copyOfRange (buf, 23, 27));
                        // Masking makes the count unsigned, so a byte of 0xC8 gives 200 rather
                        // than -56.
                        agent.numIf = 0xFF & buf[27];
                        // 43 is 28 + 15, the end of the first entry.
                        if (rp.getLength() >= 43 && agent.numIf > 0) {
                            agent.mac1 = new Mac (Arrays.copyOfRange (buf, 28, 34));
                            agent.dhcp1 = buf[34] != 0;
                            agent.ip1 = new Ip (Arrays.copyOfRange (buf, 35, 39));
                            agent.netmask1 = new Ip (Arrays.copyOfRange (buf, 39, 43));
                        }
                        if (rp.getLength() >= 58 && agent.numIf > 1) {
                            agent.mac2 = new Mac (Arrays.copyOfRange(buf, 43, 49));
                            agent.dhcp2 = buf[49] != 0;
                            agent.ip2 = new Ip (Arrays.copyOfRange (buf, 50, 54));
                            agent.netmask2 = new Ip (Arrays.copyOfRange (buf, 54, 58));
                        }
                        // The seed follows the declared entries: with numIf 2 the reply must be 62
                        // bytes long and the seed is read from byte 58; with numIf 0 it needs 32
                        // bytes and reads from byte 28.
                        if (rp.getLength() >= 32 + 15 * agent.numIf) {
                            agent.seed = Butil.readInt(buf, 28 + 15 * agent.numIf);
                        }
                        // Keying by mac1 lets a later reply with an equal key replace an earlier
                        // one; the map is per socket, so each socket adds its own entries.
                        mac2agent.put(agent.mac1, agent);
                    }
                }
                catch (SocketTimeoutException e) {
                    // Closing here is the normal path; the clear below then leaves nothing for the
                    // finally block to close again.
                    ds.close();
                    agentList.addAll(mac2agent.values());
                }
            } // ds
            dsList.clear();


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            // closes what an error other than the timeout left open
            for (DatagramSocket ds : dsList)
                ds.close();
        }
        // Counts every entry in agentList, including those from earlier calls on this Probe.
        System.out.println ("total intravue agents found = " + agentList.size());
    }

    /**
     * Mode 2 is rejected before any socket opens; seed and auth are written as given, and the
     * reply contents are not parsed.
     */
    public static void sendUpdate (
            Mac mac,
            Ip gw, Ip dns,
            boolean dhcp0, Ip eth0_ip, Ip eth0_nm,
            boolean dhcp1, Ip eth1_ip, Ip eth1_nm,
            int seed,
            int auth,
            int ipType, String ipAdrs
        ) {

        List<DatagramSocket> dsList = new ArrayList<DatagramSocket>();
        try {
            List<InetAddress> bindAddr = null;
            InetAddress thisTarget = null;

            switch (ipType) {
                case 0:
                    bindAddr = findAllBindAddr();
                    thisTarget = InetAddress.getByName("255.255.255.255");
                    break;
                case 1:
                    bindAddr = new ArrayList<InetAddress>();
                    bindAddr.add(InetAddress.getByName("0.0.0.0"));
                    thisTarget = InetAddress.getByName(ipAdrs);
                    break;
                // Returning here leaves dsList empty, so the finally loop does nothing.
                case 2:
                    // not supported by update
                    return;
            }

            
            for (InetAddress bindIp : bindAddr) {
                DatagramSocket ds = new DatagramSocket (0, bindIp);
                dsList.add(ds);
            }

            for (DatagramSocket ds : dsList) {
                byte[] buf = new byte[1000];
                int len = buildUpdateReq (buf,
                    mac,
                    gw, dns,
                    dhcp0, eth0_ip, eth0_nm,
                    dhcp1, eth1_ip, eth1_nm,
                    seed, auth
                    );
                InetSocketAddress adrs = new InetSocketAddress (thisTarget, 65402);
                DatagramPacket p = new DatagramPacket (buf, len, adrs);
                ds.setBroadcast(true);
                ds.send(p);
                Thread.sleep(5);
            }

            Thread.sleep(2000);

            // now read responses
            for (DatagramSocket ds : dsList) {
                byte[] buf = new byte[1000];
                // Same 1 ms drain as in buildList: each reply queued during the two-second wait is
                // printed, and the first timeout closes the socket.
                ds.setSoTimeout(1);
                try {
                    // drain responses until the timeout hits
                    while (true) {
                        DatagramPacket rp = new DatagramPacket (buf, buf.length);
                        ds.receive(rp);
                        String ipTxt = rp.getAddress().getHostAddress();
                        System.out.println ("update response from agent at " + ipTxt);
                    }
                }
                catch (SocketTimeoutException e)
                {
                    ds.close();
                }
            }
            dsList.clear();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            for (DatagramSocket ds : dsList)
                ds.close();
        }
    }

    /**
     * Writes the 13 ASCII bytes of the magic text, then the type byte, for a 14-byte request.
     */
    int buildReq (byte[] buf) {
        byte[] x = "ipconfRequest".getBytes();
        System.arraycopy (x, 0, buf, 0, 13);
        buf[13] = 2;
        return 14;
    }

    /**
     * Same header as buildReq, but with type byte 0.
     */
    int buildReq_old (byte[] buf) {
        byte[] x = "ipconfRequest".getBytes();
        System.arraycopy (x, 0, buf, 0, 13);
        buf[13] = 0;
        return 14;
    }

    /**
     * Layout: 0 to 12 magic, 13 type 3, 14 to 19 MAC, 20 to 27 gateway and DNS, 28 count 2, then
     * two 9-byte entries with no MAC (DHCP flag, IP, netmask) at 29 and 38, seed at 47, auth at
     * 51, and checksum at 55 and 56.
     */
    static int buildUpdateReq (byte[] buf,
            Mac mac,
            Ip gw, Ip dns,
            boolean dhcp0, Ip eth0_ip, Ip eth0_nm,
            boolean dhcp1, Ip eth1_ip, Ip eth1_nm,
            int seed,
            int auth) {
        byte[] x = "ipconfRequest".getBytes();
        System.arraycopy (x, 0, buf, 0, 13);
        buf[13] = 3;

        System.arraycopy (mac.asByteArray(), 0, buf, 14, 6);
        System.arraycopy (gw.asByteArray(), 0, buf, 20, 4);
        System.arraycopy (dns.asByteArray(), 0, buf, 24, 4);

        // number of interfaces
        buf[28] = 2;

        buf[29] = (byte) (dhcp0 ? 1 : 0);
        System.arraycopy (eth0_ip.asByteArray(), 0, buf, 30, 4);
        System.arraycopy (eth0_nm.asByteArray(), 0, buf, 30+4, 4);

        buf[38] = (byte) (dhcp1 ? 1 : 0);
        System.arraycopy (eth1_ip.asByteArray(), 0, buf, 39, 4);
        System.arraycopy (eth1_nm.asByteArray(), 0, buf, 39+4, 4);

        Butil.writeInt (buf, 47, seed);
        Butil.writeInt (buf, 51, auth);

        // The checksum covers bytes 0 to 54 and is stored right after them, so the packet is 57
        // bytes.
        byte[] crc = adler16Sum (buf, 55);
        System.arraycopy (crc, 0, buf, 55, 2);

        return 55+2;
    }

    /**
     * Both sums wrap modulo 256, because compound assignment narrows to byte. r[0] adds the bytes,
     * and r[1] weights byte i by i+1; for bytes {1, 2}, r[0] is 3 and r[1] is 1*1 + 2*2 = 5.
     */
    static byte[] adler16Sum (byte[] buf, int len) {
        byte[] r = new byte[2];
        for (int i=0; i<len; i++) {
            r[0] += buf[i];
            r[1] += (i+1) * buf[i];
        }
        return r;
    }

    /**
     * getBroadcast gives null for IPv6 and for interfaces without broadcast, and instanceof drops
     * those nulls along with IPv6 addresses.
     */
    static List<InetAddress> findAllBroadcastAddr()
    {
        Set<InetAddress> allAddr = new HashSet<InetAddress>();
        try {
            Enumeration<NetworkInterface> enumIf = NetworkInterface.getNetworkInterfaces();
            while (enumIf.hasMoreElements()) {
                NetworkInterface iFace = enumIf.nextElement();
                for (InterfaceAddress ifAddr : iFace.getInterfaceAddresses()) {
                    InetAddress addr = ifAddr.getBroadcast();
                    // add only IPv4 address
                    if (addr instanceof Inet4Address)
                        allAddr.add(addr);
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // copy all for distinctness
        return new ArrayList<InetAddress>(allAddr);
    }

    /**
     * Takes at most one IPv4 address per interface, the first one listed, and the set removes
     * duplicates. If enumeration fails, it returns whatever it collected before the failure.
     */
    static List<InetAddress> findAllBindAddr()
    {
        Set<InetAddress> allAddr = new HashSet<InetAddress>();
        try {
            Enumeration<NetworkInterface> enumIf = NetworkInterface.getNetworkInterfaces();
            while (enumIf.hasMoreElements()) {
                NetworkInterface iFace = enumIf.nextElement();
                for (InterfaceAddress ifAddr : iFace.getInterfaceAddresses()) {
                    InetAddress ipaddr = ifAddr.getAddress();
                    // pick first IPv4 address to bind
                    if (ipaddr instanceof Inet4Address) {
                        allAddr.add(ipaddr);
                        break;
                    }
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // copy all for distinctness
        return new ArrayList<InetAddress>(allAddr);
    }

    static List<InetAddress> findAddressesInSubnet (Ip ip) {
        List<InetAddress> allAddr = new ArrayList<InetAddress>();
        try {

            byte[] b = ip.asByteArray();

            // only the last byte in the quad is varied
            for (int i=1; i<=254; i++) {
                // Values above 127 become negative bytes (254 becomes -2), but getByAddress reads
                // the raw bits, so the address still ends in .254.
                b[3] = (byte) i;
                allAddr.add (InetAddress.getByAddress(b));
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return allAddr;
    }
}
