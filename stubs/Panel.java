/*
 * Stand-in for one alarm panel (a device), not a real panel: it talks P54 to the server over TCP
 * or UDP, building and reading frames with the project's own MessageP54Encoder and
 * MessageP54Decoder. It sends a heartbeat with its account every few seconds, sends an event log
 * when asked on standard input, and answers the server's commands as a panel does: session id,
 * state pages, EEPROM reads and writes on an image it holds in memory, session key, CMD_OK (or,
 * with --fail, CMD_FAIL) for the rest. It prints what it receives.
 *
 *   java -cp "$CP" stubs/Panel.java HOST PORT tcp|udp USN ACCOUNT [--fail]
 *   e.g. 127.0.0.1 5050 tcp 0x00089B000001 1234
 * Standard input: "log NUMBER QEEE GG ZZZ" (IO_NOTIFY_LOG), "logex NUMBER QEEE GG ZZZ" (EX1).
 */

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54;
import com.dordelia.uprox.consoleunified.domain.p54.MessageP54Information;
import com.dordelia.uprox.consoleunified.domain.p54.constants.CommandsM8648;
import com.dordelia.uprox.consoleunified.domain.p54.constants.SubCommandsM8648;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.coders.MessageP54Decoder;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.coders.MessageP54Encoder;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class Panel {
    static long usn;
    static String account;
    static boolean fail;
    static OutputStream tcpOut;
    static DatagramSocket udp;
    static InetSocketAddress server;
    static final AtomicLong packetIds = new AtomicLong(1);
    static final AtomicLong heartbeats = new AtomicLong();
    static final byte[] eeprom = new byte[65536];

    public static void main(String[] args) throws Exception {
        server = new InetSocketAddress(args[0], Integer.parseInt(args[1]));
        usn = Long.decode(args[3]);
        account = args[4];
        fail = args.length > 5 && args[5].equals("--fail");
        byte[] accountBytes = BytesOperations.convertHexStringToByteArray(account);
        // The account is kept in the EEPROM image at bytes 2 and 3.
        System.arraycopy(accountBytes, 0, eeprom, 2, 2);

        if (args[2].equals("tcp")) {
            Socket socket = new Socket(server.getAddress(), server.getPort());
            tcpOut = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            daemon(() -> {
                byte[] buffer = new byte[65536];
                for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                    received(Arrays.copyOf(buffer, read));
                }
                System.out.println("CLOSED");
            });
        } else {
            udp = new DatagramSocket();
            daemon(() -> {
                byte[] buffer = new byte[65536];
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udp.receive(packet);
                    received(Arrays.copyOf(buffer, packet.getLength()));
                }
            });
        }
        daemon(() -> {
            while (true) {
                heartbeat();
                Thread.sleep(5000);
            }
        });
        System.out.println("STARTED usn=" + usn + " account=" + account);
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        for (String line = stdin.readLine(); line != null; line = stdin.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("log") || words[0].equals("logex")) {
                eventLog(words[0].equals("logex"), Long.parseLong(words[1]), words[2], Integer.parseInt(words[3]), Integer.parseInt(words[4]));
            }
        }
        Thread.sleep(Long.MAX_VALUE);
    }

    interface Body {
        void run() throws Exception;
    }

    static void daemon(Body body) {
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                System.out.println("ERROR " + e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    static synchronized void send(byte[] frame) throws Exception {
        if (tcpOut != null) {
            tcpOut.write(frame);
            tcpOut.flush();
        } else {
            udp.send(new DatagramPacket(frame, frame.length, server));
        }
    }

    static void request(CommandsM8648 command, byte[] info) throws Exception {
        send(MessageP54Encoder.createRequestToDevice(new MessageP54Information(command, usn, info), packetIds.getAndIncrement()));
    }

    static void heartbeat() throws Exception {
        byte[] accountBytes = BytesOperations.convertHexStringToByteArray(account);
        long counter = heartbeats.incrementAndGet();
        // communicator id, 4-byte counter, current server, 2 unused, period in seconds, account
        // (little-endian)
        request(CommandsM8648.CMD_HEARTBEAT, new byte[]{1, (byte) counter, (byte) (counter >> 8), 0, 0, 0, 0, 0, 30,
                accountBytes[1], accountBytes[0]});
    }

    static void eventLog(boolean ex1, long number, String event, int group, int zone) throws Exception {
        byte[] accountBytes = BytesOperations.convertHexStringToByteArray(ex1 ? "0000".substring(account.length() - 4) + account : account);
        byte[] eventBytes = BytesOperations.convertHexStringToByteArray(event);
        byte[] info = new byte[8 + accountBytes.length + 5];
        info[2] = (ex1 ? SubCommandsM8648.IO_NOTIFY_LOG_EX1 : SubCommandsM8648.IO_NOTIFY_LOG).getId();
        for (int i = 0; i < 4; i++) {
            info[4 + i] = (byte) (number >> (8 * i));
        }
        int at = 8;
        System.arraycopy(accountBytes, 0, info, at, accountBytes.length);
        at += accountBytes.length;
        info[at++] = eventBytes[0];
        info[at++] = eventBytes[1];
        info[at++] = (byte) group;
        info[at++] = (byte) (zone >> 8);
        info[at] = (byte) zone;
        request(CommandsM8648.CMD_IOCTL_REPLY, info);
        System.out.println("SENT log " + number + " " + event);
    }

    static void received(byte[] data) throws Exception {
        for (MessageP54 message : MessageP54Decoder.decodeMessages(data)) {
            MessageP54Information information = message.getMessageP54Information();
            byte[] in = information.getInfo() == null ? new byte[0] : information.getInfo();
            String sub = information.getCommand() == CommandsM8648.CMD_IOCTL && in.length > 2
                    ? " " + SubCommandsM8648.getSubCommand(in[2]) : "";
            System.out.println("RECEIVED " + information.getCommand() + sub + " packet " + message.getPacketId()
                    + " info " + BytesOperations.bytesToHex(in));
            if (information.getCommand() == CommandsM8648.CMD_OK || information.getCommand() == CommandsM8648.CMD_FAIL) {
                continue;
            }
            answer(message, in);
        }
    }

    static void answer(MessageP54 message, byte[] in) throws Exception {
        SubCommandsM8648 sub = information(message) == CommandsM8648.CMD_IOCTL && in.length > 2
                ? SubCommandsM8648.getSubCommand(in[2]) : SubCommandsM8648.IO_COMMAND_UNKNOWN;
        switch (sub) {
            case IO_GET_SESSION_ID -> reply(message, CommandsM8648.CMD_IOCTL_REPLY,
                    new byte[]{in[0], in[1], SubCommandsM8648.IO_REPLY_SESSION_ID.getId(), 0x5A, (byte) 0xA5});
            case IO_GET_STATE -> {
                // Two pages: the first names page 1 as the next one, the second ends with 0, 0.
                boolean first = in[3] == 0 && in[4] == 0;
                reply(message, CommandsM8648.CMD_IOCTL_REPLY, new byte[]{in[0], in[1], SubCommandsM8648.IO_REPLY_STATE.getId(),
                        (byte) (first ? 1 : 0), 0,
                        1, 2, 1, 0,       // zones: count 2 from zone 1, all normal
                        4, 2, 1, 0,       // logical zones: count 2 from 1, all normal
                        2, 1, 0,          // groups: 1, disarmed
                        3, 0, 0, 0, 0, 0, // troubles: none
                        5, 20});          // GSM level
            }
            case IO_GET_EEPROM -> {
                int address = (in[3] & 0xFF) | (in[4] & 0xFF) << 8;
                int count = in[5] & 0xFF;
                byte[] info = new byte[6 + count];
                System.arraycopy(in, 0, info, 0, 6);
                info[2] = SubCommandsM8648.IO_REPLY_EEPROM.getId();
                System.arraycopy(eeprom, address, info, 6, count);
                reply(message, CommandsM8648.CMD_IOCTL_REPLY, info);
            }
            case IO_SET_EEPROM -> {
                int address = (in[4] & 0xFF) | (in[5] & 0xFF) << 8;
                System.arraycopy(in, 7, eeprom, address, in.length - 7);
                ok(message);
            }
            case IO_GET_SESSION_KEY -> {
                ok(message);
                reply(message, CommandsM8648.CMD_IOCTL_REPLY,
                        new byte[]{in[0], in[1], SubCommandsM8648.IO_NOTIFY_SESSION_KEY.getId(), 1, 2, 3, 4});
            }
            default -> {
                if (fail) {
                    reply(message, CommandsM8648.CMD_FAIL, new byte[]{0x02});
                } else {
                    ok(message);
                }
            }
        }
    }

    static CommandsM8648 information(MessageP54 message) {
        return message.getMessageP54Information().getCommand();
    }

    static void ok(MessageP54 message) throws Exception {
        reply(message, CommandsM8648.CMD_OK, new byte[]{1, -2, -3});
    }

    static void reply(MessageP54 message, CommandsM8648 command, byte[] info) throws Exception {
        send(MessageP54Encoder.replyMessageWithCommand(message, new MessageP54Information(command, usn, info)));
        System.out.println("ANSWERED " + command + (info.length > 2 && command == CommandsM8648.CMD_IOCTL_REPLY
                ? " " + SubCommandsM8648.getSubCommand(info[2]) : ""));
    }
}
