/*
 * Starts the console: reads the main and integration settings from the command-line arguments,
 * starts the Spring context, and then uses beans from that context to optionally launch the event
 * forwarder on a daemon thread, pass the settings file paths to the settings services and log the
 * effective configuration. All state lives in static fields so that restart() can stop the
 * forwarder and the enabled TCP/UDP servers, close the context and repeat the same startup
 * sequence on a new context. startServers() and logInformation() must run after the context
 * exists, because they look up beans from it.
 */
package com.dordelia.uprox.consoleunified;

import com.dordelia.uprox.consoleunified.config.settings.IntegrationServerConfig;
import com.dordelia.uprox.consoleunified.config.settings.Settings;
import com.dordelia.uprox.consoleunified.domain.enums.SettingsFileType;
import com.dordelia.uprox.consoleunified.domain.exceptions.WrongParameterException;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.TCPServer;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.UDPServer;
import com.dordelia.uprox.consoleunified.services.network.servers.outgoing.AForwarder;
import com.dordelia.uprox.consoleunified.services.settings.ISettingsFilePath;
import com.dordelia.uprox.consoleunified.services.settings.SettingsFileServiceImpl;
import com.dordelia.uprox.consoleunified.services.unique.number.IUniqueNumberService;
import com.dordelia.uprox.consoleunified.utils.VersionUtil;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
@Slf4j
public class ConsoleUnifiedApplication {
  /**
   * Volatile because restart() replaces it from its own thread while other threads may still read
   * it.
   */
  private static volatile ConfigurableApplicationContext context;
  /**
   * Captured at launch so the restart thread can run Spring with the same context class loader as
   * the first start.
   */
  private static ClassLoader mainThreadClassLoader;
  /**
   * Kept for restart(), which rebuilds Settings and IntegrationServerConfig from the same
   * arguments main() received.
   */
  private static String[] appArgs;
  private static String version;
  /**
   * Whether events are forwarded; it is re-read from remote.forward.on after every context start
   * and checked by startServers, the log methods, onExit and restart.
   */
  private static final AtomicBoolean forwarderShouldWork = new AtomicBoolean();
  private static Thread forwarderThread;
  private static AForwarder forwarder;
  private static Settings settings;
  private static IntegrationServerConfig integrationServerConfig;
  public static void main(String[] args) {
    mainThreadClassLoader = Thread.currentThread().getContextClassLoader();
    appArgs = args;

    // заполняем настройки
    settings = new Settings(args, null);
    settings.config();
    // заполняем настройки интеграции с ПЦН
    integrationServerConfig = new IntegrationServerConfig(args, settings.getPathToSettingsFile());
    integrationServerConfig.config();

    version = VersionUtil.readVersionIfAny();

    log.info("Starting Console application");
    context = SpringApplication.run(ConsoleUnifiedApplication.class,
      args);

    // Boolean.parseBoolean returns false for a missing property, so forwarding stays off unless
    // the value is "true" in any letter case.
    forwarderShouldWork.set(Boolean.parseBoolean(System.getProperty("remote.forward.on")));

    log.trace("Program arguments is: {}", String.join(";", args));
    if (settings.isSettingsFileExist()) {
      log.trace("Main settings file path: {}", settings.getPathToSettingsFile());
    } else {
      log.trace("Main settings file doth not exist we will use default settings");
    }
    if (integrationServerConfig.isSettingsFileExist()) {
      log.trace("Integration settings file path: {}", integrationServerConfig.getPathToSettingsFile());
    } else {
      log.trace("Integration settings file doth not exist we will use default settings");
    }

    // Must follow SpringApplication.run, because startServers takes the forwarder and settings
    // services from the context.
    startServers();


    logInformation();

  }

  private static void logInformation() {
    logServerInformation();

    logIntegrationServerSettings();

    logAlarmStationSettings();

    logIncomingNetworkSettings();

    // Only the exact string "true" logs sanitizer details; a missing property counts as off.
    if ("true".equals(System.getProperty("sanitizer.work"))) {
      logSanitizerInfo();
    }

    logCustomizedEventInfo();

  }

  private static void startServers() {

    // Запускаем потоки пересылки
    if (forwarderShouldWork.get()) {

      forwarder = context.getBean(AForwarder.class);

      // As a daemon thread the forwarder does not keep the JVM alive on its own; onExit and
      // restart stop it by interrupting the thread and calling stopWorking.
      forwarderThread = new Thread(forwarder::startService);
      forwarderThread.setDaemon(true);
      forwarderThread.start();
    }

    SettingsFileServiceImpl settingsFileService = context.getBean(SettingsFileServiceImpl.class);
    // Gives the context's settings service the Settings object built before Spring started, so
    // both use the same values and file.
    settingsFileService.setMainSettings(settings);

    ISettingsFilePath settingsFilePath = context.getBean(ISettingsFilePath.class);
    settingsFilePath.setPathToSettingsFile(SettingsFileType.MAIN, settings.getPathToSettingsFile());
    settingsFilePath.setPathToSettingsFile(SettingsFileType.INTEGRATION, integrationServerConfig.getPathToSettingsFile());

    // Без файла настроек интеграции выставляем Настройки-->IntegrationServer-->on=false
    try {
      // With no integration settings file but IntegrationServer on=true in the main file, the flag
      // is set to false and saved so integration stays disabled; a write failure is only logged
      // and startup continues.
      if (
        !integrationServerConfig.isSettingsFileExist()
          && "true".equals(settingsFileService.getValueBySectionAndKey("IntegrationServer", "on"))
      ) {
        settingsFileService.putSettings("IntegrationServer", "on", "false");
        settingsFileService.saveSettingsToFile();
      }
    } catch (WrongParameterException e) {
      log.error("Can't write settings file");
    }
  }

  private static void logSanitizerInfo() {
    log.info(
      "Sanitizer work, by cron {}, days to live {}"
      , System.getProperty("sanitizer.cron")
      , System.getProperty("sanitizer.days.to.live")
    );

  }

  private static void logCustomizedEventInfo() {
    log.info(
      "Lost event code: {}"
      , System.getProperty("custom.350.event.code")
    );
  }

  // Настройки сервера входящих подключений
  private static void logIncomingNetworkSettings() {
    if (System.getProperty("udp.server.work").equals("true")) {
      log.info(
        "UDP Server configured successfully, port {}, pool size {} "
        , System.getProperty("udp.server.port")
        , System.getProperty("udp.server.thread-pool-size")
      );
    } else {
      log.info("UDP Server not configured");
    }
    if (System.getProperty("tcp.server.work").equals("true")) {
      log.info(
        "TCP Server configured successfully, port: {}, pool size {}"
        , System.getProperty("tcp.server.port")
        , System.getProperty("tcp.server.thread-pool-size")
      );
    } else {
      log.info("TCP Server not configured");
    }
    log.info(
      "Connection live (seconds): {}"
      , System.getProperty("device.connection.live.seconds"));
    log.info(
      "Device sender rate (milli sec): {}"
      , System.getProperty("device.messages.sender.rate")
    );
  }

  // Настройки аларм-станции
  private static void logAlarmStationSettings() {
    // Logged on every start, even when forwarding is off; the detailed forwarder settings follow
    // only when it is on.
    log.info("Events forwarding on: {}", forwarderShouldWork.get());

    if (forwarderShouldWork.get()) {
      log.info("Events forwarding configured successfully, forwarder type {}, server type {}, account prefix on {}, last send save period {}, internal heartbeat period {}"
        , System.getProperty("remote.forwarder.type")
        , System.getProperty("remote.server.type")
        , System.getProperty("account.prefix.on")
        , System.getProperty("last.send.period.update")
        , System.getProperty("internal.heartbeat.period")
      );
      if ("true".equals(System.getProperty("account.prefix.on"))) {
        log.info("Account prefix: {}", System.getProperty("account.prefix"));
      }
      if ("true".equals(System.getProperty("heartbeat.device.generate"))) {
        log.info("Heartbeat generator configured successfully with period {}", System.getProperty("heartbeat.device.generate.period"));
      } else {
        log.info("Heartbeat generator not configured");
      }
      // Only the udp, tcp and tcp-pulse forwarder types get a settings line; any other type logs
      // nothing more here.
      if ("udp".equals(System.getProperty("remote.forwarder.type"))) {
        log.info(
          "UDP forwarder configurations - alarm station ip {}, alarm station port {}, forwarder udp port {}, timeout {}, attempts {}"
          , System.getProperty("udp.remote.server.ip")
          , System.getProperty("udp.remote.server.port")
          , System.getProperty("udp.forwarder.port")
          , System.getProperty("udp.connection.lost.time")
          , System.getProperty("udp.connection.attempts")
        );
      } else if (
        "tcp".equals(System.getProperty("remote.forwarder.type"))
          || "tcp-pulse".equals(System.getProperty("remote.forwarder.type"))
      ) {
        log.info(
          "TCP Forwarder settings - alarms station ip {}, alarms station port {}, type {}"
          , System.getProperty("tcp.remote.server.ip")
          , System.getProperty("tcp.remote.server.port")
          , System.getProperty("remote.forwarder.type")
        );
      }
    }


    log.info(
      "Cloud heartbeat settings - period {}, timeout percents {}, timeout multiplier {}"
      , System.getProperty("cloud.panel.heartbeat.period.seconds.normal")
      , System.getProperty("cloud.heartbeat.timeout.percents")
      , System.getProperty("cloud.heartbeat.timeout.multiplier")
    );

    log.info(
      "Direct heartbeat setting - default period {}s, timeout percents {}, timeout multiplier {}"
      , System.getProperty("default.panel.heartbeat.period.seconds")
      , System.getProperty("direct.heartbeat.timeout.percents")
      , System.getProperty("direct.heartbeat.timeout.multiplier")
    );


    log.info("Panic cache evict timer : {}", System.getProperty("panic.cache.evict.timer"));

    log.info("Use zone prefix processor: {}", System.getProperty("zone.prefix"));

    if ("true".equals(System.getProperty("send.limitation.use"))) {
      log.info("Use send speed limits, count of message per second is {}", System.getProperty("send.limit"));
    }
  }

  // Настройки интеграции с ЦПН
  private static void logIntegrationServerSettings() {
    if (Boolean.parseBoolean(System.getProperty("maks.integration.server.on"))) {
      log.info("Cloud events delivery Enabled");
    } else {
      log.info("Cloud events delivery Disabled");
    }
  }

  // Информация о сервере
  private static void logServerInformation() {
    IUniqueNumberService service = context.getBean(IUniqueNumberService.class);
    log.info("Server settings - ip {}, port {}"
      , System.getProperty("server.ip")
      , System.getProperty("server.port"));
    log.info("Console version: {}", version);
    log.info("Unique version: {}", service.getUniqueNumberVersion());
  }

  @PreDestroy
  public void onExit() {
    log.info("Shutting down");

    if (forwarderShouldWork.get()) {
      if (forwarderThread != null && forwarderThread.isAlive()) {
        forwarderThread.interrupt();
      }
      forwarder.stopWorking();
    }

    log.info("Shut down");
  }

  /**
   * Stops forwarding at once on the caller's thread and does the rest on a new thread: stops the
   * enabled incoming servers, waits, closes the context, then rebuilds the settings and the
   * context as main() does.
   */
  public static void restart() {
    // Read before the old context is closed, because the new context is started with the same
    // source arguments.
    ApplicationArguments args = context.getBean(ApplicationArguments.class);
    if (forwarderShouldWork.get() && forwarder != null) {
      if (forwarderThread != null && forwarderThread.isAlive()) {
        forwarderThread.interrupt();
      }
      forwarder.stopWorking();
    }

    Thread thread = new Thread(() -> {

      // Only servers enabled by their *.server.work property are looked up and stopped.
      if (System.getProperty("tcp.server.work").equals("true")) {
        TCPServer tcpServer = context.getBean(TCPServer.class);
        tcpServer.stop();
      }
      if (System.getProperty("udp.server.work").equals("true")) {
        UDPServer udpServer = context.getBean(UDPServer.class);
        udpServer.stop();
      }
      try { // Чтобы сокеты закрылись
        Thread.sleep(2000);
      }
      catch (InterruptedException e) { /* it's ok */ }

      context.close();

      // Settings are read again, so changes saved to the settings files take effect in the new
      // context.
      settings = new Settings(appArgs, null);
      settings.config();
      // заполняем настройки интеграции с ПЦН
      integrationServerConfig = new IntegrationServerConfig(appArgs, settings.getPathToSettingsFile());
      integrationServerConfig.config();

      context = SpringApplication.run(ConsoleUnifiedApplication.class, args.getSourceArgs());

      // Re-read after the new context starts, because startServers and the log methods depend on
      // it.
      forwarderShouldWork.set(Boolean.parseBoolean(System.getProperty("remote.forward.on")));

      startServers();

      log.info("Restarted");
      logInformation();
    });
    // Uses the main thread's class loader so Spring loads classes and resources as it did at the
    // first start; being non-daemon, this thread keeps the JVM alive between closing the old
    // context and starting the new one.
    thread.setContextClassLoader(mainThreadClassLoader);
    thread.setDaemon(false);
    thread.start();
  }
}
