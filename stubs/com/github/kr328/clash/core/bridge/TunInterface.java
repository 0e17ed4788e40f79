/*
 * Stand-in for the native Clash core's tunnel callback (the real core is native code that no
 * registry serves): the calls the core makes back into the VPN service.
 */
package com.github.kr328.clash.core.bridge;

public interface TunInterface {
    void markSocket(int fd);

    int querySocketUid(int network, String local, String remote);
}
