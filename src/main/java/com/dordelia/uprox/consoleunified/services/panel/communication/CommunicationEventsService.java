/*
 * Turns panel online and offline notices into generated events, and exists only when the property
 * heartbeat.device.generate is "false". Each public method looks up the panel's account through
 * PanelAccountHolder and does nothing but log when there is none. Otherwise it builds an EventDTO
 * with a configured event code and the current time, wraps it as a GENERATED EventEntity, and
 * hands it to EventUnifierService.saveAndForward. That service is injected lazily through a
 * setter, so it is set after construction and must be in place before either public method is
 * called.
 */
package com.dordelia.uprox.consoleunified.services.panel.communication;

import com.dordelia.uprox.consoleunified.domain.entity.EventEntity;
import com.dordelia.uprox.consoleunified.domain.pojo.ContactIDType;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.domain.pojo.EventSource;
import com.dordelia.uprox.consoleunified.services.panel.PanelAccountHolder;
import com.dordelia.uprox.consoleunified.services.unifier.EventUnifierService;
import com.dordelia.uprox.consoleunified.services.utility.ClockUtilityKt;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Lazy;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@ConditionalOnProperty(name = "heartbeat.device.generate", havingValue = "false")
@RequiredArgsConstructor
public class CommunicationEventsService {

    private final PanelAccountHolder panelAccountHolder;
    /**
     * Taken from the property custom.350.event.code; restore and loss events both use this code
     * and differ only in their qualifier.
     */
    @Value("${custom.350.event.code}")
    private final String custom350EventCode;

    /**
     * Null until setEventUnifierService runs, so it is not final and not part of the generated
     * constructor.
     */
    private EventUnifierService eventUnifierService;

    /**
     * Produces an event with qualifier "R", which the log message calls restored communication.
     */
    public void panelCommunicationStart(@NonNull Long panelSerial) {
        generateCommunicationRestoreEvent(panelSerial);
    }

    /**
     * Produces an event with qualifier "E", which the log message calls lost communication.
     */
    public void panelOffline(@NonNull Long panelSerial) {
        generateCommunicationLostEvent(panelSerial);
    }

    private void generateCommunicationRestoreEvent(@NonNull Long panelSerial) {
        Optional<String> account = panelAccountHolder.getPanelAccount(panelSerial);
        if (account.isEmpty()) {
            log.trace("Can't generate event restore communication because panel: {} does not have account", panelSerial);
            return;
        }
        log.trace("Panel: {} with account: {} restore communication", panelSerial, account.get());
        generateCommunicationEvent(panelSerial, "R", account.get());
    }

    private void generateCommunicationLostEvent(@NonNull Long panelSerial) {
        Optional<String> account = panelAccountHolder.getPanelAccount(panelSerial);
        if (account.isEmpty()) {
            log.trace("Can't generate event communication trouble because panel: {} does not have account", panelSerial);
            return;
        }
        log.trace("Panel: {} with account: {} lost communication", panelSerial, account.get());
        generateCommunicationEvent(panelSerial, "E", account.get());
    }

    /**
     * Group and zone are fixed at "000" and "00", and the time is read when the event is built,
     * not when the panel changed state.
     */
    private void generateCommunicationEvent(@NonNull Long panelSerial, String qualifier, String account) {
        EventDTO eventDTO = EventDTO.builder()
                .device(panelSerial)
                .account(account)
                .q(qualifier)
                .eventCode(custom350EventCode)
                .group("000")
                .zone("00")
                .type(ContactIDType.EVENT)
                .timeOfEvent(ClockUtilityKt.getCurrentDateTime())
                .build();
        EventEntity event = EventEntity.of(eventDTO, EventSource.GENERATED);
        eventUnifierService.saveAndForward(event);
    }

    @Autowired
    public void setEventUnifierService(@Lazy EventUnifierService eventUnifierService) {
        this.eventUnifierService = eventUnifierService;
    }

}
