/*
 * Stand-in for the AEM workflow API (AEM is not available here): only the members this bundle calls.
 */
package com.day.cq.workflow.exec;

public interface WorkItem {

    WorkflowData getWorkflowData();

    Workflow getWorkflow();
}
