/*
 * Stand-in for the AEM workflow API (AEM is not available here): only the members this bundle calls.
 */
package com.day.cq.workflow.metadata;

import java.util.Map;

public interface MetaDataMap extends Map<String, Object> {

    <T> T get(String name, T defaultValue);
}
