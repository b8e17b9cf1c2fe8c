/*
 * Decodes the bytes received from one device into P54 messages and logs the receipt to the TCP or
 * UDP incoming logger. It then registers the device's reply channel and passes each message to the
 * processor service. The TCP and UDP Netty handlers both call handle, each with its own channel
 * handler wrapping the context. The USN of the first decoded message keys the connection in
 * DeviceCommandSendService, so commands can later be sent back over the same channel. For each
 * message, a response is sent before the message is processed.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.handler;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.coders.MessageP54Decoder;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.device.channel.DeviceCommandSendService;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.device.channel.IDeviceChannelHandler;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.helpers.InputProtocol;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.processors.IMessageProcessorService;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;
import com.dordelia.uprox.consoleunified.utils.Lazy;

import java.net.InetSocketAddress;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class MessageP54Handler {

    private final static Logger tcpLogger = LoggerFactory.getLogger("TcpIncomingLogger");
    private final static Logger udpLogger = LoggerFactory.getLogger("UdpIncomingLogger");

    private final DeviceCommandSendService deviceCommandSendService;
    private final IMessageProcessorService messageProcessorService;

    public void handle(final InetSocketAddress sender, final byte[] content, final InputProtocol inputProtocol,
                       final IDeviceChannelHandler deviceChannelHandler) {
        List<MessageP54> messages = MessageP54Decoder.decodeMessages(content);
        switch (inputProtocol) {
            case TCP -> logIncomingData(sender, content, tcpLogger, messages.size());
            // Covers UDP, the only other InputProtocol value.
            default -> logIncomingData(sender, content, udpLogger, messages.size());
        }
        // When decoding yields no messages, the receipt is still logged, but no connection is
        // registered and nothing is answered.
        if (!messages.isEmpty()) {
            // Only the first message's USN is used; later messages in the same buffer never change
            // the registration, even if their USN differs.
            long usn = messages.getFirst().getMessageP54Information().getUsn();
            deviceCommandSendService.putDeviceConnection(usn, deviceChannelHandler);
            // An exception from either call stops the loop, so the remaining messages in the
            // buffer are neither answered nor processed.
            messages.forEach(messageP54 -> {
                messageProcessorService.sendResponseForMessage(messageP54, deviceChannelHandler);
                messageProcessorService.processMessage(messageP54);
            });
        }
    }

    private void logIncomingData(InetSocketAddress sender, byte[] content, Logger log, int messagesSize) {
        // The last placeholder receives the count of decoded messages, not their content.
        log.trace( "Message: {}, device id {}, port {}, decoded message {}",
                Lazy.of(() -> BytesOperations.bytesToHex(content)),
                Lazy.of(() -> BytesOperations.convertIpAddress(sender.getAddress().getAddress())),
                sender.getPort(),
                messagesSize);
    }
}
