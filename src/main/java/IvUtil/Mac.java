package IvUtil;

import java.util.Arrays;

/**
 * A 6-byte MAC address, shown as six hex pairs joined by ':'. Equal bytes give equal Macs.
 */
public class Mac {
    byte[] b;

    public Mac (byte[] b) {
        this.b = b.clone();
    }

    /**
     * Reads the form toString gives; any other text throws IllegalArgumentException.
     */
    public static Mac createMac (String txt) {
        String[] part = txt.split (":", -1);
        if (part.length != 6)
            throw new IllegalArgumentException ("not a MAC address: " + txt);
        byte[] b = new byte[6];
        for (int i=0; i<6; i++) {
            if (!part[i].matches ("[0-9A-Fa-f]{2}"))
                throw new IllegalArgumentException ("not a MAC address: " + txt);
            b[i] = (byte) Integer.parseInt (part[i], 16);
        }
        return new Mac (b);
    }

    public byte[] asByteArray () {
        return b.clone();
    }

    public boolean equals (Object o) {
        return o instanceof Mac && Arrays.equals (b, ((Mac) o).b);
    }

    public int hashCode () {
        return Arrays.hashCode (b);
    }

    public String toString () {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<6; i++)
            sb.append (String.format (i == 0 ? "%02X" : ":%02X", b[i]));
        return sb.toString();
    }
}
