/*
 * Queues events whose target JSON names a picture set, then forwards them with their pictures once
 * a picture server reports the whole set ready. putEventForProcessing stamps each event with the
 * current UTC time and adds it to the first queue. One scheduled task checks each queued event's
 * age and readiness, and then drops it, requeues it or moves it with its picture list to the ready
 * queue. A second scheduled task drains the ready queue and either downloads every picture into
 * one event (XML) or sends one event per picture carrying a link (SIA_DC_09). Nothing is queued
 * unless forwarding is on, picture forwarding is allowed and the format is one of those two.
 */
package com.dordelia.uprox.consoleunified.services.pictures;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dordelia.uprox.consoleunified.domain.dto.PirCamPictureInfo;
import com.dordelia.uprox.consoleunified.domain.dto.PirCamPictureSetInfo;
import com.dordelia.uprox.consoleunified.domain.entity.EventEntity;
import com.dordelia.uprox.consoleunified.domain.enums.PictureFormat;
import com.dordelia.uprox.consoleunified.domain.exceptions.NoSuchEntityException;
import com.dordelia.uprox.consoleunified.domain.exceptions.ServiceErrorException;
import com.dordelia.uprox.consoleunified.domain.pojo.EncoderType;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.services.forwarder.IForwarderService;
import com.dordelia.uprox.consoleunified.utils.Tuple;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class PicturesForwardingServiceImpl implements IPicturesForwardingService {
    private final EncoderType encoderType;
    private final Boolean forwardingOn;
    /**
     * Gate checked before anything is queued, so when false both queues stay empty and the
     * schedulers do no work.
     */
    private final Boolean shouldBeProcessed;
    private final IPicturesRestApiService picturesRestApiService;
    private final IForwarderService forwarderService;
    /**
     * Counter shared by all picture series; it is read and advanced only inside the synchronized
     * formRowNumber.
     */
    private final AtomicLong rowNumber;
    /**
     * Minimum number of seconds an event waits after first being queued before the picture server
     * is asked about it.
     */
    private final Integer pictureTimeout;
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Each entry pairs the event with the UTC time it was first queued; requeuing keeps that time,
     * so the age checks count from the first arrival.
     */
    private final ConcurrentLinkedQueue<Tuple<EventEntity, LocalDateTime>> queue = new ConcurrentLinkedQueue<>();
    /**
     * Holds events whose pictures were all reported ready, with one processing entry per picture.
     */
    private final ConcurrentLinkedQueue<Tuple<EventEntity, List<PirCamPictureProcessingInfo>>> readyQueue = new ConcurrentLinkedQueue<>();

    @Autowired
    public PicturesForwardingServiceImpl(@Value("${remote.events.format}") String remoteEventsFormat,
                                         @Value("${remote.forward.on}") boolean remoteForwardOn,
                                         @Value("${pictures.forward.allowed}") boolean forwardPictures,
                                         @Value("${picture.timeout.seconds}") Integer pictureTimeout,
                                         IPicturesRestApiService picturesRestApiService,
                                         IForwarderService forwarderService) {
        this.picturesRestApiService = picturesRestApiService;
        this.forwarderService = forwarderService;
        // A format string that matches no constant falls back to SURGARD, which leaves processing
        // off.
        this.encoderType = getEncoderType(remoteEventsFormat);
        this.forwardingOn = remoteForwardOn;
        // For example, forwarding on, pictures allowed and format "XML" gives true, while format
        // "SURGARD" gives false whatever the flags.
        this.shouldBeProcessed = forwardingOn && forwardPictures && (EncoderType.XML.equals(encoderType) || EncoderType.SIA_DC_09.equals(encoderType));
        this.rowNumber = new AtomicLong(1);

        log.trace("Encoder type: {}, Forwarding on: {}, Processing on {}", encoderType, forwardingOn, shouldBeProcessed);

        this.pictureTimeout = pictureTimeout;
    }

    @Override
    public void putEventForProcessing(@NonNull EventEntity eventWithPictureSet) {
        if(!shouldBeProcessed)
            return;

        // UTC is used here and in both age checks so the comparisons never mix zones.
        queue.add(new Tuple<>(eventWithPictureSet, LocalDateTime.now(ZoneOffset.UTC)));
    }

    /**
     * Requeues the same tuple, keeping its first-queued time.
     */
    private void reprocess(@NonNull Tuple<EventEntity, LocalDateTime> event) {
        if(!shouldBeProcessed)
            return;

        queue.add(event);
    }

    /**
     * Takes the events queued when the run starts; one put back during the run waits for the next
     * run, which starts 5 seconds after this one ends.
     */
    @Scheduled(fixedDelay = 5000, initialDelay = 2000)
    public void processPicturesEventsScheduler() {
        for (int count = queue.size(); count > 0; count--) {
            // Only this method polls queue, and other threads can only add to it, so the snapshot
            // count never over-polls into null.
            processEvent(queue.poll());
        }
    }

    /**
     * Also a fixed delay, so the sleeps in the download path push the next run back.
     */
    @Scheduled(fixedDelay = 5000, initialDelay = 2000)
    public void downloadPicturesScheduler() {
        // Events re-added after a failed download are beyond the snapshot count and wait for the
        // next run.
        for (int count = readyQueue.size(); count > 0; count--) {
            Tuple<EventEntity, List<PirCamPictureProcessingInfo>> event = readyQueue.poll();
            // Entries for any other encoder would be dropped here, but the gate keeps them from
            // being queued at all.
            if(EncoderType.XML.equals(encoderType))
                downloadPicturesAndPrepareEventForSendingWithBinary(event);
            else
            if (EncoderType.SIA_DC_09.equals(encoderType))
                addLinkToThePictureAndPrepareForSending(event);
        }
    }

    /**
     * Sends a separate event per picture, with the picture's link as string data of type "V".
     */
    private void addLinkToThePictureAndPrepareForSending(Tuple<EventEntity, List<PirCamPictureProcessingInfo>> event) {
        List<EventDTO> readyPackets = new ArrayList<>();
        for(PirCamPictureProcessingInfo picture : event.second) {
            EventDTO dto = event.first.getEventDTO();
            dto.setStringData(picturesRestApiService.formLinkToThePhoto(picture.uuid, picture.pictureNumber, picture.pictureFormat));
            dto.setStringDataType("V");
            readyPackets.add(dto);

            log.trace("Link for picture in UUID: {}, with number: {} formed", picture.uuid, picture.pictureNumber);
        }
        // All links are formed before any event is sent, so a failure while forming a link sends
        // none of them.
        for(EventDTO dto : readyPackets) {
            forwarderService.forwardEvent(dto);
            log.trace("EventDTO with photo forwarded. {}", dto);
        }
    }

    /**
     * Sends a single event with code 770 that carries the bytes of every picture in picture order.
     */
    private void downloadPicturesAndPrepareEventForSendingWithBinary(Tuple<EventEntity, List<PirCamPictureProcessingInfo>> event) {
        EventDTO dto = event.first.getEventDTO();
        dto.setEventCode("770");
        for(PirCamPictureProcessingInfo picture : event.second) {
            try {
                ByteArrayResource pictureInBytes = picturesRestApiService.getPictureInformation(picture.uuid, picture.pictureNumber);
                // The data list is created on first use so picture bytes can be appended.
                if (dto.getDataList() == null)
                    dto.setDataList(new ArrayList<>());
                dto.getDataList().add(pictureInBytes.getByteArray());
                log.trace("Picture in UUID: {}, with number: {} downloaded", picture.uuid, picture.pictureNumber);
            } catch (ServiceErrorException e) {
                log.error("Can't get response from file server | ", e);
                // The whole event is requeued and retried from its first picture on a later run;
                // the sleep blocks this scheduler thread for 5 seconds.
                readyQueue.add(event);
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ignored) {
                }
                return;
            }
        }
        // Reached only when every picture was downloaded.
        forwarderService.forwardEvent(dto);
    }


    private void processEvent(Tuple<EventEntity, LocalDateTime> event) {
        // Events first queued more than 15 minutes ago are dropped without contacting the server.
        if (eventIsOld(event)) {
            log.trace("Event is old. We will skip it. {}", event);
            return;
        }

        // With pictureTimeout 30, an event queued at 12:00:00 is requeued when checked at 12:00:20
        // and processed when checked at 12:00:35.
        if(eventIsYoung(event)) {
            reprocess(event);
            return;
        }

        // A cheap substring test before parsing; an event whose target is null or lacks the key is
        // dropped without logging.
        if (event.first.getTarget() != null && event.first.getTarget().contains("pictureSetUUID")) {
            log.trace("Process event with pictureSetUUID: {}", event.first.getTarget());
            try {
                HashMap<String, Object> data = mapper.readValue(
                        event.first.getTarget(),
                        new TypeReference<HashMap<String, Object>>() {
                        });
                if (!data.containsKey("pictureSetUUID"))
                    return;

                String uuid = (String) data.get("pictureSetUUID");
                if (uuid == null || uuid.isEmpty())
                    return;
                PirCamPictureSetInfo res = picturesRestApiService.getFullPicturesSetInformation(uuid);

                // An empty or incomplete answer means the server has not yet registered the set,
                // so the event is retried later.
                if (res.getPicturesCount() == null || res.getPictures() == null || res.getPictures().isEmpty()) {
                    log.trace("Receive empty response for UUID: {}. we will reprocess it", uuid);
                    reprocess(event);
                    return;
                }

                // For example, picturesCount 3 with only 2 pictures listed waits for the full
                // list.
                if (!res.getPicturesCount().equals(res.getPictures().size())) {
                    log.trace("Wrong pictures in response. Wait for full list: {}.", res);
                    reprocess(event);
                    return;
                }

                // Only a set of more than one picture counts as a series and gets a shared row
                // number.
                boolean isSeries = res.getPicturesCount() > 1;
                boolean allReady = true;
                List<PirCamPictureProcessingInfo> pictures = new ArrayList<>();
                for (PirCamPictureInfo info : res.getPictures()) {
                    // Scanning stops at the first picture not ready, and the partial list is
                    // discarded.
                    if(info.notIsReady()) {
                        allReady = false;
                        break;
                    }
                    pictures.add(new PirCamPictureProcessingInfo(info, uuid, isSeries));
                }

                if(!allReady) {
                    // The requeued event waits for the next run, and this thread first pauses 1
                    // second.
                    putEventForReprocessingAndWait(event, 1000L);
                    return;
                }

                // Every picture in a series carries the same row number; a single picture keeps a
                // null row number.
                if (isSeries) {
                    long rowNumber = formRowNumber();
                    for (PirCamPictureProcessingInfo info : pictures)
                        info.setRowNumber(rowNumber);
                }
                readyQueue.add(new Tuple<>(event.first, pictures));
                log.trace("Pictures: {} are ready for downloading: {}", pictures.size(), pictures);
            } catch (JsonProcessingException e) {
                // An unparsable target or a missing picture set drops the event; only a server
                // error below requeues it.
                log.error("Can't convert picture set: {} |  ", event.first.getTarget(), e);
            } catch (NoSuchEntityException e) {
                log.error("Can't find picture set on file server | ", e);
            } catch (ServiceErrorException e) {
                log.error("Can't get information from File Server | ", e);
                putEventForReprocessingAndWait(event, 5000L);
            }
        }
    }

    private boolean eventIsYoung(Tuple<EventEntity, LocalDateTime> event) {
        // Young while first-queued time plus pictureTimeout seconds is still after now.
        return event.second.plusSeconds(pictureTimeout).isAfter(LocalDateTime.now(ZoneOffset.UTC));
    }

    // Row numbers wrap back to 1 once they leave the unsigned 32-bit range
    private synchronized long formRowNumber() {
        // Synchronization keeps the read and the following write together, so two series cannot
        // get the same number.
        long res = rowNumber.get();
        // For example, a stored 4294967296 returns 1 and stores 2, while a stored 7 returns 7 and
        // stores 8.
        if (res > 4294967295L || res < 1) {
            res = 1;
        }
        rowNumber.set(res + 1);
        return res;
    }

    private boolean eventIsOld(Tuple<EventEntity, LocalDateTime> event) {
        // Old once 15 minutes have passed since the event was first queued.
        return event.second.plusMinutes(15L).isBefore(LocalDateTime.now(ZoneOffset.UTC));
    }

    private EncoderType getEncoderType(String format) {
        try {
            // valueOf needs the exact constant name, case included.
            return EncoderType.valueOf(format);
        } catch (IllegalArgumentException ex) {
            return EncoderType.SURGARD;
        }
    }

    /**
     * Unlike reprocess, this does not check the gate; it is reached only from processEvent on
     * events already admitted. An interrupt during the sleep is swallowed and the call returns
     * early.
     */
    private void putEventForReprocessingAndWait(@NonNull Tuple<EventEntity, LocalDateTime> event, @NonNull Long waitTime) {
        queue.add(event);
        try {
            Thread.sleep(waitTime);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Per-picture data carried from the readiness check to the download or link step.
     */
    @AllArgsConstructor
    @Getter
    @Setter
    @EqualsAndHashCode
    private static class PirCamPictureProcessingInfo implements Comparable<PirCamPictureProcessingInfo> {
        public final int pictureNumber;
        public final PictureFormat pictureFormat;
        public final int receivedPercentage;
        public final String uuid;
        private final boolean isSeries;
        /**
         * Set only for series; stays null for a single picture.
         */
        private Long rowNumber;

        public PirCamPictureProcessingInfo(int pictureNumber, PictureFormat pictureFormat, int receivedPercentage, String uuid, boolean isSeries) {
            this.pictureNumber = pictureNumber;
            this.pictureFormat = pictureFormat;
            this.receivedPercentage = receivedPercentage;
            this.uuid = uuid;
            this.rowNumber = null;
            this.isSeries = isSeries;
        }

        public PirCamPictureProcessingInfo(PirCamPictureInfo info, String uuid, boolean isSeries) {
            this(info.getNumber(), info.getFormat(), info.getReceivedPercentage(), uuid, isSeries);
        }

        @Override
        public int compareTo(@NonNull PirCamPictureProcessingInfo o) {
            // Orders by picture number alone, so two holders from different sets with the same
            // number compare equal.
            return Integer.compare(pictureNumber, o.pictureNumber);
        }
    }
}
