/*
 * Checks a ServersInfo request before it is used. The account and the server list are checked
 * first, then each server's IP, port, number and domain, in that order. The first failed check
 * logs and throws DataValidationException carrying a message key, and no later check runs. The
 * exception names ServerInfo for IP errors and ServersInfo for every other error.
 */
package com.dordelia.uprox.consoleunified.services.network.backcommands;

import com.google.common.net.InetAddresses;
import com.dordelia.uprox.consoleunified.domain.exceptions.DataValidationException;
import com.dordelia.uprox.consoleunified.rest.model.ServerInfo;
import com.dordelia.uprox.consoleunified.rest.model.ServersInfo;
import com.dordelia.uprox.consoleunified.utils.Utils;

import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Service
@Log4j2
public class BackCommandsValidationServiceImpl implements IBackCommandsValidationService {

    @Override
    public void validateServersInfo(ServersInfo info) throws DataValidationException {
        // The account is checked before the list, so a request with no account fails before any
        // server is looked at.
        if(Utils.isEmptyString(info.getAccount())){
            log.error("Account can't be empty");
            throw new DataValidationException(ServersInfo.class.getName(), "errors.servers.account");
        }

        // A null list and an empty list are rejected the same way.
        if (info.getServersInfo() == null || info.getServersInfo().isEmpty()){
            log.error("Servers information can't be empty");
            throw new DataValidationException(ServersInfo.class.getName(), "errors.servers.info.empty");
        }

        // Servers are checked in list order, so only the first bad server is reported.
        for (ServerInfo server : info.getServersInfo()) {
            validateServerInfo(server);
        }
    }

    /**
     * A server with several bad fields reports only the first one in this order: IP, port, number,
     * domain.
     */
    public void validateServerInfo(ServerInfo info) throws DataValidationException {
        validateIp(info.getIp());
        validatePort(info.getPort());
        validateServerNumber(info.getNumber());
        validateDomainName(info.getDomain());
    }

    private void validateDomainName(String domain) throws DataValidationException {
        if (Utils.isEmptyString(domain)) {
            return; // Don't validate if empty
        }

        // The limit counts characters, so a 32-character domain passes and a 33-character one
        // fails.
        if (domain.length() > 32) {
            log.error("Domain name is too long {}", domain);
            throw new DataValidationException(ServersInfo.class.getName(), "errors.servers.domain.length");
        }

    }


    private void validateServerNumber(Integer number) throws DataValidationException {
        // Only 0 and 1 pass, and null is rejected. For example, 2 makes compareTo(1) return a
        // positive value and is rejected.
        if(number == null || number.compareTo(0) < 0 || number.compareTo(1) > 0){
            log.error("Server number is in wrong format {}", number);
            throw new DataValidationException(ServersInfo.class.getName(), "errors.servers.server.number.wrong");
        }
    }

    private void validatePort(Integer port) throws DataValidationException {
        // Both bounds are inclusive, so port 0 and port 65535 are accepted.
        if(port == null || port.compareTo(0) < 0 || port.compareTo(65535) > 0){
            log.error("Port is in wrong format {}", port);
            throw new DataValidationException(ServersInfo.class.getName(), "errors.servers.server.port.wrong");
        }
    }

    private void validateIp(String ip) throws DataValidationException {
        if(Utils.isEmptyString(ip)){
            log.error("ip can't be empty {}", ip);
            throw new DataValidationException(ServerInfo.class.getName(), "errors.servers.server.if.empty");
        }

        if(!InetAddresses.isInetAddress(ip)){
            log.error("ip in wrong format {}", ip);
            throw new DataValidationException(ServerInfo.class.getName(), "errors.servers.server.ip.wrong");
        }
    }
}
