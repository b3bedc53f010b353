/*
 * Generic background-task result: success flag, a result object and a fromTimer flag.
 */
package com.selnetia.publishersdk.interfaces;

public interface TaskCallback {
    void onTaskDone(boolean success, Object result, boolean fromTimer);
}
