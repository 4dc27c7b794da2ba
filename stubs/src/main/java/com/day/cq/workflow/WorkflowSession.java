/*
 * Stand-in for the AEM workflow API (AEM is not available here): only the members this bundle calls.
 */
package com.day.cq.workflow;

import javax.jcr.Session;

public interface WorkflowSession {

    Session getSession();
}
