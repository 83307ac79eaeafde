// Stand-in for Minecraft's ClientConnection: the player's address and latency.
package net.minecraft;

import java.net.SocketAddress;

public class class_2535 {
    final SocketAddress address;
    final int latency;

    public class_2535(SocketAddress address, int latency) {
        this.address = address;
        this.latency = latency;
    }
}
