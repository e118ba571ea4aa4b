// Stand-in for the VPN core library libbox (outside code): a network interface the platform reports.
package libbox;

public final class NetworkInterface {
    String name;
    int index;
    int mtu;
    int type;
    StringIterator addresses;
    StringIterator dnsServer;
    int flags;
    boolean metered;

    public void setName(String value) { name = value; }
    public void setIndex(int value) { index = value; }
    public void setMTU(int value) { mtu = value; }
    public void setType(int value) { type = value; }
    public void setAddresses(StringIterator value) { addresses = value; }
    public void setDNSServer(StringIterator value) { dnsServer = value; }
    public void setFlags(int value) { flags = value; }
    public void setMetered(boolean value) { metered = value; }
}
