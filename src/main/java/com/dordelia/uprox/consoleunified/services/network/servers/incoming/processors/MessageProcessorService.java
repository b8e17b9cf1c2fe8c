/*
 * Handles each message decoded from a device in two separate steps. processMessage rejects
 * messages with no information or no command. For a non-zero usn it records the device type and a
 * DIRECT status event. It then dispatches heartbeat, OK, FAIL and ioctl-reply commands to the
 * command processor. sendResponseForMessage decides on its own whether to answer with CMD_OK over
 * the device channel: always for heartbeats, and for ioctl replies only when their subcommand is
 * in the acknowledged list. Neither method depends on the other having run.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.processors;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54;
import com.dordelia.uprox.consoleunified.domain.p54.MessageP54Information;
import com.dordelia.uprox.consoleunified.domain.p54.constants.CmdIoReplyConstants;
import com.dordelia.uprox.consoleunified.domain.p54.constants.CommandsM8648;
import com.dordelia.uprox.consoleunified.domain.p54.constants.SubCommandsM8648;
import com.dordelia.uprox.consoleunified.domain.pojo.EventSource;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.coders.MessageP54Encoder;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.device.channel.IDeviceChannelHandler;
import com.dordelia.uprox.consoleunified.services.panel.IPanelTypeService;
import com.dordelia.uprox.consoleunified.services.panel.PanelStatusTracker;
import com.dordelia.uprox.consoleunified.utils.Lazy;

import java.time.Instant;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Dispatches incoming messages to the command processor by command and sends CMD_OK replies
 * back to the device where one is needed.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MessageProcessorService implements IMessageProcessorService {
    /**
     * Receives the four commands this service dispatches; all other commands are only logged.
     */
    private final ICommandProcessor commandHandler;
    private final IPanelTypeService panelTypeService;
    private final PanelStatusTracker panelStatusTracker;
    /**
     * Injected from the server.usn property and placed as the sender usn in every CMD_OK this
     * service builds.
     */
    @Value("${server.usn}")
    private Long serverUsn;


    /**
     * Ioctl subcommands that get a CMD_OK back; any other subcommand gets no reply.
     * IO_COMMAND_UNKNOWN is included, so a subcommand that getSubCommand maps to it is
     * acknowledged as well.
     */
    private final List<SubCommandsM8648> ioctlSubcommandsThatNeedResponse = List.of(SubCommandsM8648.IO_NOTIFY_LOG,
            SubCommandsM8648.IO_NOTIFY_SESSION_KEY,
            SubCommandsM8648.IO_NOTIFY_LOG_EX1,
            SubCommandsM8648.IO_COMMAND_UNKNOWN
    );

    /**
     * process received MessageP54Information and take information from panel
     * @param messageP54 - received MessageP54Information from panel
     */
    @Override
    public void processMessage(MessageP54 messageP54) {

        // The null command check is needed because a switch on a null enum throws
        // NullPointerException.
        if (messageP54 == null || messageP54.getMessageP54Information() == null
                || messageP54.getMessageP54Information().getCommand() == null) {
            log.error("Received empty messageP54Information and can't decode it {}", messageP54);
            return;
        }
        // A usn of 0 is kept out of both the panel type registry and the status tracker.
        if (messageP54.getMessageP54Information().getUsn() != 0
                && messageP54.getMessageP54Information().getDeviceType() != null) {
            panelTypeService.putPanelType(messageP54.getMessageP54Information().getUsn(),
                    messageP54.getMessageP54Information().getDeviceType());
        }
        log.trace("Message received from Device {} PacketId {} Command {}",
                Lazy.of(() -> messageP54.getMessageP54Information().getUsn()),
                Lazy.of(messageP54::getPacketId),
                Lazy.of(() -> messageP54.getMessageP54Information().getCommand()));

        if (messageP54.getMessageP54Information().getUsn() != 0) {
            // Records the time of receipt in epoch milliseconds, marked as a direct contact from
            // the device.
            panelStatusTracker.trackEvent(
                    messageP54.getMessageP54Information().getUsn(),
                    Instant.now().toEpochMilli(),
                    EventSource.DIRECT);
        }

        // Both type registration and tracking have already run by this point, so even unsupported
        // commands count as activity from the device.
        switch (messageP54.getMessageP54Information().getCommand()) {
            case CMD_HEARTBEAT -> commandHandler.processHeartbeat(messageP54);
            case CMD_OK -> commandHandler.processOk(messageP54);
            case CMD_FAIL -> commandHandler.processFail(messageP54);
            case CMD_IOCTL_REPLY -> commandHandler.processIoctlReply(messageP54);
            default ->
                    log.error("Can't process messageP54Information we does not have realization {}",messageP54.getMessageP54Information());
        }
    }

    /**
     * Sends a CMD_OK reply to the device for heartbeats and for ioctl replies that need one.
     * @param messageP54 - incomming messageP54
     * @param deviceChannelHandler - channel for send response to the uprox8648
     */
    @Override
    public void sendResponseForMessage(MessageP54 messageP54, IDeviceChannelHandler deviceChannelHandler) {
        if (messageP54 == null || messageP54.getMessageP54Information() == null
                || messageP54.getMessageP54Information().getCommand() == null) {
            return;
        }
        // Stays null for commands that need no reply, and then nothing is sent.
        byte[] response = null;
        switch (messageP54.getMessageP54Information().getCommand()) {
            case CMD_HEARTBEAT -> {
                log.trace("Send response to device {}, packetId {},  command {}",
                        Lazy.of(() -> messageP54.getMessageP54Information().getUsn()),
                        Lazy.of(messageP54::getPacketId),
                        Lazy.of(() -> messageP54.getMessageP54Information().getCommand()));
                // The reply is built from the incoming message and uses the same three byte
                // payload as the ioctl acknowledgement.
                response = MessageP54Encoder.replyMessageWithCommand(messageP54,
                        new MessageP54Information(CommandsM8648.CMD_OK,
                                serverUsn,
                                new byte[]{1,-2,-3}));
            }
            case CMD_IOCTL_REPLY -> response = formResponseForIoctlReply(messageP54);
            default -> { }
        }

        // A send failure is logged and not rethrown; because the exception is the last argument,
        // SLF4J logs it with its stack trace.
        try {
            if (response != null) {
                deviceChannelHandler.sendToDevice(response);
            }
        } catch (Exception e) {
            log.error("Unable to send message back to device. Message: {}, usn {} | ", messageP54,
                    messageP54.getMessageP54Information().getUsn(), e);
        }

    }

    private byte[] formResponseForIoctlReply(MessageP54 messageP54) {
        byte[] response = null;
        byte[] data = messageP54.getMessageP54Information().getInfo();
        // Info shorter than 3 bytes is treated as having no subcommand, and no reply is produced.
        if (data == null || data.length < 3) {
            log.error("Received ioctl reply without subcommand from device {}",
                    messageP54.getMessageP54Information().getUsn());
            return null;
        }
        SubCommandsM8648 subCommand = SubCommandsM8648.getSubCommand(data[CmdIoReplyConstants.SUB_COMMAND_POSITION]);
        // A CMD_OK is built only for listed subcommands; otherwise null is returned and
        // sendResponseForMessage sends nothing.
        if (ioctlSubcommandsThatNeedResponse.contains(subCommand)) {
            response = MessageP54Encoder.replyMessageWithCommand(messageP54,
                    new MessageP54Information(CommandsM8648.CMD_OK, serverUsn, new byte[]{1,-2,-3}));
            log.trace("Send response to device {}, packetId{}, command {}, subcommand {}",
                    Lazy.of(() -> messageP54.getMessageP54Information().getUsn()), Lazy.of(messageP54::getPacketId),
                    Lazy.of(() -> messageP54.getMessageP54Information().getCommand()), subCommand);
        }
        return response;
    }
}
