/*
 * Fallback handler for any job type without a handler of its own: it logs the type and id as a
 * warning and returns an unsupported result naming the type.
 */
package com.valsarix.connector.jobs.handlers;

import com.valsarix.connector.jobs.EdgeJob;
import com.valsarix.connector.jobs.JobResult;

import java.util.logging.Logger;

public final class UnsupportedJobHandler implements JobHandler {
  private static final Logger log = Logger.getLogger("com.valsarix.connector.jobs");

  @Override
  public JobResult handle(EdgeJob job) {
    log.warning("Unsupported job type received: " + job.getJobType()
      + " (id=" + job.getJobId() + ")");
    return JobResult.unsupported(job.getJobType());
  }
}
