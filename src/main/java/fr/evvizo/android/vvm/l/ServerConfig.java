/*
 * Immutable holder for one server's connection settings: protocol version, user agent, address,
 * port and date pattern. Every field is final and is set only by the constructor. The constructor
 * checks nothing, so nulls pass straight through to the getters. ServerConfigs builds the
 * instances.
 */
package fr.evvizo.android.vvm.l;

public class ServerConfig {
    private final String userAgent;
    private final ProtocolVersion protocolVersion;
    private final String serverAddress;
    private final short port;
    private final String dateFormat;

    public ServerConfig(final ProtocolVersion protocolVersion, final String userAgent, final String serverAddress, final short port, final String dateFormat) {
        super();
        this.protocolVersion = protocolVersion;
        this.userAgent = userAgent;
        this.serverAddress = serverAddress;
        this.port = port;
        this.dateFormat = dateFormat;
    }

    public String getUserAgent() {
        return this.userAgent;
    }

    public String getDateFormat() {
        return this.dateFormat;
    }

    public ProtocolVersion getProtocolVersion() {
        return this.protocolVersion;
    }

    public short getPort() {
        return this.port;
    }

    public String getServerAddress() {
        return this.serverAddress;
    }
}
