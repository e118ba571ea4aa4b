// Stand-in for the VPN core library libbox (outside code): a boxed string.
package libbox;

public final class StringBox {
    private final String value;

    StringBox(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
