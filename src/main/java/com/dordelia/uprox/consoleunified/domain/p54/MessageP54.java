/*
 * Immutable P54 packet holding header bytes, flags, page and packet id, length, checksums, the
 * encoded and plain body, and derived information. Instances are created through the Lombok
 * builder.
 */
package com.dordelia.uprox.consoleunified.domain.p54;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Builder
@ToString
@Data
public final class MessageP54 {
    private final byte magicByte;
    @EqualsAndHashCode.Exclude
    private final byte destination;
    @EqualsAndHashCode.Exclude
    private final byte source;

    private final byte flags;
    private final boolean hasF_Encrypt;
    private final boolean hasF_UIN;

    private final short pageNumb;
    private final long packetId;
    @EqualsAndHashCode.Exclude
    private final short messageLength;

    @EqualsAndHashCode.Exclude
    private final short crcHead;

    @EqualsAndHashCode.Exclude
    private final byte[] messageEncoded;

    @EqualsAndHashCode.Exclude
    private final short crcMessage;

    @EqualsAndHashCode.Exclude
    private final byte[] body;

    private final MessageP54Information messageP54Information;
}
