/*
 * Routes an ioctl reply to a handler chosen by the sub-command byte in the message's information
 * payload. Log notifications go to IoNotifyLogProcessor, state replies to
 * IoReplyGetStateProcessor, and session and EEPROM replies to IoctlReplySubCommandsProcessor.
 * Reply-log and unknown-command sub-commands are only logged. Any other SubCommandsM8648 value
 * throws IllegalArgumentException, which leaves through CommandProcessorImpl to its caller.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.processors;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54;
import com.dordelia.uprox.consoleunified.domain.p54.constants.CmdIoReplyConstants;
import com.dordelia.uprox.consoleunified.domain.p54.constants.SubCommandsM8648;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.processors.subcommands.IoNotifyLogProcessor;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.processors.subcommands.IoReplyGetStateProcessor;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.processors.subcommands.IoctlReplySubCommandsProcessor;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;
import com.dordelia.uprox.consoleunified.utils.Lazy;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Service
@Log4j2
@RequiredArgsConstructor
public class IoctlReplyProcessorImpl implements IIoctlReplyProcessor {

    private final IoctlReplySubCommandsProcessor subCommandsProcessor;
    private final IoReplyGetStateProcessor getStateProcessor;
    private final IoNotifyLogProcessor notifyLogProcessor;

    @Override
    public void processIoctlReply(MessageP54 messageP54) {
        final byte[] logData = messageP54.getMessageP54Information().getInfo();
        // The info array must be longer than SUB_COMMAND_POSITION; a shorter one throws
        // ArrayIndexOutOfBoundsException before anything is logged or dispatched.
        final SubCommandsM8648 subCommand = SubCommandsM8648.getSubCommand(logData[CmdIoReplyConstants.SUB_COMMAND_POSITION]);

        log.trace( "We received from device {} command {}, subcommand {} with packet id {}, info {}",
                messageP54.getMessageP54Information().getUsn(),
                messageP54.getMessageP54Information().getCommand(),
                subCommand,
                messageP54.getPacketId(),
                Lazy.of(() -> BytesOperations.bytesToHex(logData)));
        switch (subCommand) {
            case IO_NOTIFY_LOG -> notifyLogProcessor.processIoNotifyLog(messageP54);
            case IO_NOTIFY_LOG_EX1 -> notifyLogProcessor.processIoNotifyLogEx1(messageP54);
            // Accepted but only traced, so these replies are dropped without error.
            case IO_REPLY_LOG -> log.trace("Does not have processor for this command");
            case IO_REPLY_SESSION_ID -> subCommandsProcessor.processReplySessionId(messageP54);
            case IO_NOTIFY_SESSION_KEY -> subCommandsProcessor.processNotifySessionKey(messageP54);
            case IO_REPLY_STATE -> getStateProcessor.handleIoReplyState(messageP54);
            case IO_REPLY_EEPROM -> subCommandsProcessor.processReplyEEPROM(messageP54);
            // Logged at error level but not thrown, unlike the default branch, so processing of
            // later messages continues.
            case IO_COMMAND_UNKNOWN -> log.error("Can't process UNKNOWN COMMAND");
            // Reached by any enum constant not listed above; the exception ends handling of this
            // message and rises to the caller.
            default -> {
                log.error("Unknown subcommand {}", subCommand);
                throw new IllegalArgumentException("Can't process device log for subCommand " + subCommand);
            }
        }
    }
}
