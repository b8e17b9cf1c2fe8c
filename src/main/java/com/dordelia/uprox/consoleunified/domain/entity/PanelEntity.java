/*
 * Maps a panel_info row keyed by panel serial, holding the panel's account and a connected flag.
 * No equals or hashCode is declared, so instances compare by identity.
 */
package com.dordelia.uprox.consoleunified.domain.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serial;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "panel_info")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class PanelEntity implements Serializable {

    @Serial
    private static final long serialVersionUID = -3915155814046704493L;

    @Id
    @Column(name = "panel_serial")
    private Long serial;

    @Column(name = "account")
    private String account;

    @Column(name = "connected")
    private Boolean connected;

    /**
     * Builds a panel from serial and account only, leaving connected null.
     */
    public PanelEntity(Long serial, String account) {
        this.serial = serial;
        this.account = account;
    }
}
