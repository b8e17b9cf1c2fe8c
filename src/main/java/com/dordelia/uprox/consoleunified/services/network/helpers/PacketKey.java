/*
 * Immutable pair of packetId and usn used as a map key. equals and hashCode compare both fields
 * and treat null as equal to null, so keys built from the same values find the same entry.
 * @ConstructorProperties names the constructor arguments for bean-mapping tools.
 */
package com.dordelia.uprox.consoleunified.services.network.helpers;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"packetId", "usn"})))
@Getter
@ToString
public class PacketKey {
    private final Long packetId;
    private final Long usn;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PacketKey packetKey = (PacketKey) o;
        if (packetId != null ? !packetId.equals(packetKey.packetId) : packetKey.packetId != null) return false;
        return usn != null ? usn.equals(packetKey.usn) : packetKey.usn == null;
    }

    @Override
    public int hashCode() {
        int result = packetId != null ? packetId.hashCode() : 0;
        result = 31 * result + (usn != null ? usn.hashCode() : 0);
        return result;
    }
}
