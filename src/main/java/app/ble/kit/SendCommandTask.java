/*
 * Runnable that encodes the connection's commandArg with its CommandSession and sends it;
 * scheduled 500 ms after notification setup.
 */
package app.ble.kit;

/**
 * 发送命令Task
 */
public class SendCommandTask implements Runnable {
    public final BleConnection client;

    public SendCommandTask(BleConnection client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.sendCommand(client.commandBuilder.encodeText(client.commandArg));
    }
}
