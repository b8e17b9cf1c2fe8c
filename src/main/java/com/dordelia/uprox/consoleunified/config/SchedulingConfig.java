/*
 * Declares the two shared thread pools used by scheduled and asynchronous work: a 20-thread
 * scheduler named mainScheduler and a task executor named mainTaskExecutor.
 */
package com.dordelia.uprox.consoleunified.config;

import java.util.concurrent.Executor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@EnableScheduling
public class SchedulingConfig {
  /**
   * Size of the scheduler pool; the executor's core size is derived from it (20 - 5 = 15).
   */
  private static final int THREADS_COUNT = 20;

  @Bean("mainScheduler")
  public TaskScheduler taskScheduler(){
    ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
    threadPoolTaskScheduler.setPoolSize(THREADS_COUNT);
    threadPoolTaskScheduler.setThreadNamePrefix("MAIN-SCHEDULER-");
    return threadPoolTaskScheduler;
  }

  @Bean("mainTaskExecutor")
  public Executor taskExecutor(){
    ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
    // Only the core size is set here, so the executor runs 15 core threads.
    executor.setCorePoolSize(THREADS_COUNT - 5);
    executor.setThreadNamePrefix("taskExecutor - ");
    return executor;
  }
}
