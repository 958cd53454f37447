/*
 * Contract for a handler that runs one job type and returns its result.
 */
package com.valsarix.connector.jobs.handlers;

import com.valsarix.connector.jobs.EdgeJob;
import com.valsarix.connector.jobs.JobResult;

/** Executes one job type. */
public interface JobHandler {
    JobResult handle(EdgeJob job) throws Exception;
}
