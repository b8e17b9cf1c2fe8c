/*
 * Holds one event, with getters, value equality and a builder. @Jacksonized makes Jackson
 * deserialize through that builder, so there are no public setters. Every field is a wrapper type
 * and may be null.
 */
package com.dordelia.uprox.consoleunified.domain.dto;

import java.io.Serializable;
import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;

@Builder
@Jacksonized
@Getter
@ToString
@EqualsAndHashCode
public class Event implements Serializable {
    private Long timestamp;
    private Integer code;
    private Integer scope;
    private Long device;
    private Long deviceAccount;
    private String initiator;
    private Integer initiatorIndex;
    private String target;
    private Integer targetIndex;
    private String info;
    private Long infoValue;
    private Map<String, Object> extra;
}
