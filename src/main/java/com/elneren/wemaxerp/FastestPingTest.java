/*
 * Picks the quickest-answering host from a list by timing one reachability probe per host, one
 * host after another. pingHost times InetAddress.isReachable and returns -1 on a timeout or on any
 * exception, including a failed name lookup. findFastestHost keeps the lowest non-negative time it
 * sees. Each unreachable host can hold the calling thread for about the two-second timeout.
 */
package com.elneren.wemaxerp;

import java.net.InetAddress;

public class FastestPingTest {
    public static long pingHost(String host, int timeout) {
        try {
            InetAddress inetAddress = InetAddress.getByName(host);
            // The clock starts after the name lookup, so only the probe itself is timed.
            long startTime = System.currentTimeMillis();
            boolean reachable = inetAddress.isReachable(timeout);
            long endTime = System.currentTimeMillis();
            if (reachable) {
                return endTime - startTime;
            }
        } catch (Exception e) {
        }
        return -1; // Return -1 if unreachable
    }

    public static PingResult findFastestHost(String[] hosts) {
        String fastestHost = "";
        long minPingTime = Long.MAX_VALUE;

        for (String host : hosts) {
            long pingTime = pingHost(host, 2000); // 2-second timeout
            System.out.println("Ping " + host + ": " + pingTime + " ms");

            // The strict less-than means a tie keeps the host that comes earlier in the array.
            if (pingTime >= 0 && pingTime < minPingTime) {
                minPingTime = pingTime;
                fastestHost = host;
            }
        }

        // An empty name means no host answered, which includes an empty array; the result then
        // carries a time of -1.
        if (fastestHost.isEmpty()) {
            return new PingResult("", -1);
        }
        return new PingResult(fastestHost, minPingTime);
    }

    static class PingResult {
        String host;
        long timeMs;

        PingResult(String host, long timeMs) {
            this.host = host;
            this.timeMs = timeMs;
        }
    }
}
