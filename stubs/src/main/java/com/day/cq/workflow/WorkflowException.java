/*
 * Stand-in for the AEM workflow API (AEM is not available here): only the members this bundle calls.
 */
package com.day.cq.workflow;

public class WorkflowException extends Exception {

    public WorkflowException(String message) {
        super(message);
    }
}
