package IvUtil;

/**
 * An IPv4 address of 4 bytes, shown as a dotted quad.
 */
public class Ip {
    byte[] b;

    public Ip (byte[] b) {
        this.b = b.clone();
    }

    /**
     * Reads a dotted quad; any other text throws IllegalArgumentException.
     */
    public static Ip createIp (String txt) {
        String[] part = txt.split ("\\.", -1);
        if (part.length != 4)
            throw new IllegalArgumentException ("not an IP address: " + txt);
        byte[] b = new byte[4];
        for (int i=0; i<4; i++) {
            if (!part[i].matches ("[0-9]{1,3}") || Integer.parseInt (part[i]) > 255)
                throw new IllegalArgumentException ("not an IP address: " + txt);
            b[i] = (byte) Integer.parseInt (part[i]);
        }
        return new Ip (b);
    }

    public byte[] asByteArray () {
        return b.clone();
    }

    public String toString () {
        return (b[0] & 0xFF) + "." + (b[1] & 0xFF) + "." + (b[2] & 0xFF) + "." + (b[3] & 0xFF);
    }
}
