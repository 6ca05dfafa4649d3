package fr.evvizo.android.vvm.l;

/**
 * Immutable: every field is final and is set once in the constructor.
 */
public class ServerConfig {
    private final String dateFormat;
    private final ProtocolVersion userAgent;
    private final String serverAddress;
    /**
     * Port is a Java short, so it holds at most 32767; 5500 fits.
     */
    private final short port;
    private final String protocolVersion;

    public ServerConfig(final ProtocolVersion userAgent, final String dateFormat, final String serverAddress, final short port, final String protocolVersion) {
        super();
        this.userAgent = userAgent;
        this.dateFormat = dateFormat;
        this.serverAddress = serverAddress;
        this.port = port;
        this.protocolVersion = protocolVersion;
    }

    public String getUserAgent() {
        return this.dateFormat;
    }

    public String getDateFormat() {
        return this.protocolVersion;
    }

    public ProtocolVersion getProtocolVersion() {
        return this.userAgent;
    }

    public short getPort() {
        return this.port;
    }

    public String getServerAddress() {
        return this.serverAddress;
    }
}
