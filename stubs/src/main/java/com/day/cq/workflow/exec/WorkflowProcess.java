/*
 * Stand-in for the AEM workflow API (AEM is not available here): only the members this bundle calls.
 */
package com.day.cq.workflow.exec;

import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.metadata.MetaDataMap;

public interface WorkflowProcess {

    void execute(WorkItem item, WorkflowSession session, MetaDataMap args) throws WorkflowException;
}
