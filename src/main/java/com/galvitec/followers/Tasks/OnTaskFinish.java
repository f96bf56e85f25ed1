package com.galvitec.followers.Tasks;

/**
 * Called on the UI thread when a task ends.
 */
public interface OnTaskFinish {
    void run(TaskResponse taskResponse);
}
