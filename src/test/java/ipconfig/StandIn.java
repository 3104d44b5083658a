package ipconfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs stubs/PlugStandIn.java as a child process, in the test JVM's own network namespace, and
 * reads the seed that it prints once it listens.
 */
public class StandIn {
    public final String mac1;
    public final int seed;
    final Process process;

    public StandIn (String ip, String mac1, String mac2, String ip2) throws Exception {
        this.mac1 = mac1;
        process = new ProcessBuilder ("java", "stubs/PlugStandIn.java", ip, mac1, mac2, ip2)
            .redirectErrorStream (true).start();
        String line = new BufferedReader (new InputStreamReader (process.getInputStream())).readLine();
        seed = Integer.parseInt (line.substring (line.lastIndexOf (' ') + 1));
    }

    public void stop () throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
