/*
 * Lists the three transport kinds a connection can use, each with a readable label.
 */
package cn.selronia.getty;

/**
 * 连接的方式
 */
public enum Connect {
    TCP("tcp socket"),
    WEBSOCKET("websocket"),
    UDP("udp socket");

    Connect(String name) {
        this.name = name;
    }

    final String name;
}
