/*
 * Declares panel storage operations: saving a serial with its account, listing all panels,
 * deleting by a list of serials, and setting the connected flag by serial or by account.
 */
package com.dordelia.uprox.consoleunified.services.panel;

import com.dordelia.uprox.consoleunified.domain.entity.PanelEntity;

import java.util.List;

import org.springframework.lang.NonNull;

public interface IPanelDaoService {

    void savePanelInformation(@NonNull Long serial, @NonNull String account);

    List<PanelEntity> getAllPanelsInfo();

    void deletePanelsIfExists(@NonNull List<Long> panels);

    void changeConnectedStatus(@NonNull Long serial, @NonNull Boolean connected);

    void changeConnectedStatus(@NonNull String account, @NonNull Boolean connected);

}
