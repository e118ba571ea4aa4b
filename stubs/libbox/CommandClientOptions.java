// Stand-in for the VPN core library libbox (outside code): the commands a client subscribes to.
package libbox;

import java.util.ArrayList;
import java.util.List;

public final class CommandClientOptions {
    final List<Integer> commands = new ArrayList<>();

    public void addCommand(int command) {
        commands.add(command);
    }
}
