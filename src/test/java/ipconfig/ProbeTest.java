package ipconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import IvUtil.Ip;
import IvUtil.Mac;

import java.util.Arrays;
import org.junit.Test;

public class ProbeTest {
    @Test
    public void updateRequestPutsEachFieldAtItsOffset () {
        byte[] buf = new byte[100];
        int len = Probe.buildUpdateReq (buf, Mac.createMac ("01:02:03:04:05:06"),
            Ip.createIp ("127.0.0.1"), Ip.createIp ("127.0.0.2"),
            true, Ip.createIp ("127.0.0.3"), Ip.createIp ("255.0.0.0"),
            false, Ip.createIp ("127.0.0.4"), Ip.createIp ("255.255.0.0"),
            0x01020304, 7);
        // 13 bytes of text, 42 of fields and a 2-byte checksum give 57.
        assertEquals (57, len);
        assertEquals ("ipconfRequest", new String (buf, 0, 13));
        assertArrayEquals (new byte[] {3, 1, 2, 3, 4, 5, 6, 127, 0, 0, 1, 127, 0, 0, 2, 2,
            1, 127, 0, 0, 3, -1, 0, 0, 0, 0, 127, 0, 0, 4, -1, -1, 0, 0, 1, 2, 3, 4, 0, 0, 0, 7},
            Arrays.copyOfRange (buf, 13, 55));
        // The checksum covers the 55 bytes before it.
        assertArrayEquals (Probe.adler16Sum (buf, 55), Arrays.copyOfRange (buf, 55, 57));
        assertArrayEquals (new byte[] {3, 5}, Probe.adler16Sum (new byte[] {1, 2}, 2));
    }

    @Test
    public void oneMac1GivesOneAgent () throws Exception {
        StandIn plug1 = new StandIn ("127.0.1.4", "00:00:00:00:00:D1", "00:00:00:00:00:D2", "0.0.0.0");
        StandIn plug2 = new StandIn ("127.0.1.5", "00:00:00:00:00:D1", "00:00:00:00:00:E2", "0.0.0.0");
        try {
            Probe probe = new Probe (2, "127.0.1.1");
            probe.buildList();
            assertEquals (1, probe.agentList.size());
            assertEquals ("00:00:00:00:00:D1", probe.agentList.get(0).getMac1());
        }
        finally {
            plug1.stop();
            plug2.stop();
        }
    }
}
