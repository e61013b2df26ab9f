/*
 * Hands out one shared CommandService, creating it the first time getInstance is called.
 */
package cn.com.privador.android.payment.device.elvotro;

public class GetConmmonService {
    static CommandService command;

    public static CommandService getInstance() {
        if (command == null) {
            command = new CommandService();
        }
        return command;
    }

}
