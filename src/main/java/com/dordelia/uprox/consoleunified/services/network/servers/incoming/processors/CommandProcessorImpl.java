/*
 * Delegating implementation of ICommandProcessor. Heartbeats go to the cloud HeartBeatProcessor,
 * OK and fail replies to IMainCommandProcessor, and ioctl replies to IIoctlReplyProcessor. It adds
 * no logic, logging or error handling of its own, so any exception from a delegate reaches the
 * caller unchanged. Spring injects the three delegates through the generated constructor.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.processors;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54;
import com.dordelia.uprox.consoleunified.services.cloud.processor.HeartBeatProcessor;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Service
@Log4j2
@RequiredArgsConstructor
public class CommandProcessorImpl implements ICommandProcessor {

    private final IMainCommandProcessor baseCommandProcessor;
    private final HeartBeatProcessor heartBeatProcessor;
    private final IIoctlReplyProcessor iIoctlReplyProcessor;

    @Override
    public void processHeartbeat(MessageP54 messageP54) {
        heartBeatProcessor.processDeviceHeartbeat(messageP54);
    }

    @Override
    public void processOk(MessageP54 messageP54) {
        baseCommandProcessor.processOk(messageP54);
    }

    @Override
    public void processFail(MessageP54 messageP54) {
        baseCommandProcessor.processFail(messageP54);
    }

    @Override
    public void processIoctlReply(MessageP54 messageP54) {
        iIoctlReplyProcessor.processIoctlReply(messageP54);
    }
}
