/*
 * Base for one connection endpoint (host, protocol, port, optional key) plus its measured quality.
 * updateDelay turns a success rate and average speed into a single delay figure, and compareTo
 * orders endpoints by that figure. Subclasses only fill the address fields.
 */
package co.mellevel.lib.model;

import java.io.Serializable;

public abstract class ConnectParams implements Serializable, Comparable<ConnectParams> {
    public long avgSpeed;
    public boolean connected;
    /**
     * -1 marks an endpoint with no usable measurement; compareTo pushes such entries to the end.
     */
    public long delay = -1;
    public String host;
    public String key;
    public int port;
    public String proto;
    public int success;

    // Estimated delay: average speed scaled up by the failure rate, with an extra penalty for TCP.
    public void updateDelay(int success, long avgSpeed) {
        this.success = success;
        this.avgSpeed = avgSpeed;
        if (success <= 0 || avgSpeed <= 0) {
            this.delay = -1;
            return;
        }
        // Example: success 80 and avgSpeed 100 give score 1.2 and delay 100 × 1.44 = 144; over tcp
        // the score becomes 1.3 and the delay 169.
        double score = ((double) (100 - success)) / 100.0d + 1.0d;
        if ("tcp".equalsIgnoreCase(this.proto)) {
            score += 0.1d;
        }
        this.delay = (long) (((double) avgSpeed) * score * score);
    }

    public String toString() {
        return "Port [host=" + this.host + ", proto=" + this.proto + ", port=" + this.port + ", key=" + this.key + ", isConnect=" + this.connected + ", success=" + this.success + ", avgSpeed=" + this.avgSpeed + ", delay=" + this.delay + "]";
    }

    /**
     * Lowest non-negative delay sorts first. Equal delays compare as 0, and negative delays sort
     * after all measured ones.
     */
    public int compareTo(ConnectParams connectParams) {
        if (this.delay == connectParams.delay) {
            return 0;
        }
        if (this.delay < 0) {
            return 1;
        }
        if (connectParams.delay < 0) {
            return -1;
        }
        return this.delay <= connectParams.delay ? -1 : 1;
    }
}
