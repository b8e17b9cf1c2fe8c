/*
 * Holds one event's device, account, qualifier, code, group, zone, type, time and optional extra
 * data, with Lombok generating the accessors, equality, string form, all-args constructor and
 * builder. The setter and the builder's q method both pass the qualifier through processQ, so
 * numeric codes 1, 3 and 6 are stored as letters. The nine-argument constructor and the all-args
 * constructor store q as given. getRevertQ maps a letter back to its number. Events sort by time
 * of event, with a null time first.
 */
package com.dordelia.uprox.consoleunified.domain.pojo;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.lang.NonNull;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder(toBuilder = true)
public class EventDTO implements Comparable<EventDTO> {

    private Long device;
    private String account;
    /**
     * Lombok's setter is turned off so that the hand-written setQ below handles writes.
     */
    @Setter(AccessLevel.NONE)
    private String q;
    private String eventCode;
    private String group;
    private String zone;
    private ContactIDType type;
    private LocalDateTime timeOfEvent;
    private String stringData;
    private String stringDataType;
    private Long rowNumber;
    private Integer seriesNumber;
    /**
     * Left out of toString only; it still counts in equals and hashCode.
     */
    @ToString.Exclude
    private List<byte[]> dataList;

    private EventExtra extra;

    public EventDTO(Long device, String account, String q, String eventCode, String group,
                    String zone, ContactIDType type, LocalDateTime timeOfEvent,
                    EventExtra extra) {
        super();

        this.device = device;
        this.account = account;
        this.q = q;
        this.eventCode = eventCode;
        this.group = group;
        this.zone = zone;
        this.type = type;
        this.timeOfEvent = timeOfEvent;
        this.extra = extra;
    }

    // Maps numeric qualifier codes to their letter form
    private static String processQ(String q) {
        // String.valueOf turns a null q into "null", which falls to the default branch and returns
        // null unchanged; for example "3" becomes "R" and "E" stays "E".
        return switch (String.valueOf(q)) {
            case "1" -> "E";
            case "3" -> "R";
            case "6" -> "P";
            default -> q;
        };
    }

    // Maps letter qualifiers back to their numeric form
    public String getRevertQ() {
        // Inverse of processQ; any other value, including null or an unmapped number, is returned
        // as is.
        return switch (String.valueOf(q)) {
            case "E" -> "1";
            case "R" -> "3";
            case "P" -> "6";
            default -> q;
        };
    }

    public void setQ(String q) {
        this.q = processQ(q);
    }

    @Override
    public int compareTo(@NonNull EventDTO o) {
        // A null time sorts before any non-null time, and two null times compare as equal.
        if (o.timeOfEvent == null) {
            return timeOfEvent == null ? 0 : 1;
        }
        if (timeOfEvent == null) {
            return -1;
        }
        return this.timeOfEvent.compareTo(o.timeOfEvent);

    }

    /**
     * Lombok fills in the rest of this builder and keeps this q method in place of its own, so
     * built events also get the converted qualifier.
     */
    public static class EventDTOBuilder {
        public EventDTOBuilder q(String q) {
            this.q = EventDTO.processQ(q);
            return this;
        }
    }
}
